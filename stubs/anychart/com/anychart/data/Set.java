// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Keeps the data points a chart is given.
package com.anychart.data;

import com.anychart.chart.common.dataentry.DataEntry;

import java.util.List;

public class Set {
    public List<DataEntry> data;

    public static Set instantiate() {
        return new Set();
    }

    public void data(List<DataEntry> data) {
        this.data = data;
    }

    public Mapping mapAs(String mapping) {
        return new Mapping(this, mapping);
    }
}
