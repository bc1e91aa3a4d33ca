// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A linear value scale: its minimum.
package com.anychart.scales;

public class Linear {
    public Number minimum;

    public Linear minimum(Number minimum) {
        this.minimum = minimum;
        return this;
    }
}
