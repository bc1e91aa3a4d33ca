// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A smooth line series over a data set: keeps its data, stroke and markers.
package com.anychart.core.cartesian.series;

import com.anychart.core.ui.MarkersFactory;
import com.anychart.data.Set;

public class Spline {
    public final Set data;
    public String stroke;
    public final MarkersFactory markers = new MarkersFactory();

    public Spline(Set data) {
        this.data = data;
    }

    public Spline stroke(String settings) {
        stroke = settings;
        return this;
    }

    public MarkersFactory markers() {
        return markers;
    }
}
