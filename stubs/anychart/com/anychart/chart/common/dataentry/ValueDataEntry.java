// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A data point with an x and a value.
package com.anychart.chart.common.dataentry;

public class ValueDataEntry extends DataEntry {
    public final Number x;
    public final Number value;

    public ValueDataEntry(Number x, Number value) {
        this.x = x;
        this.value = value;
    }
}
