// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// One data point of a chart.
package com.anychart.chart.common.dataentry;

public class DataEntry {
}
