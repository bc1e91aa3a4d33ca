// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A step line series over a data set: keeps its data.
package com.anychart.core.cartesian.series;

import com.anychart.data.Set;

public class StepLine {
    public final Set data;

    public StepLine(Set data) {
        this.data = data;
    }
}
