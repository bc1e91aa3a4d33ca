// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// The chart factories ProbeActivity calls; each gives an empty chart that keeps what it is given.
package com.anychart;

import com.anychart.charts.Cartesian;

public class AnyChart {
    public static Cartesian vertical() {
        return new Cartesian("vertical");
    }

    public static Cartesian verticalLine() {
        return new Cartesian("verticalLine");
    }
}
