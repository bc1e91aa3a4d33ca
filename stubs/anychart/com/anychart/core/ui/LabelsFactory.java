// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Label settings of an axis.
package com.anychart.core.ui;

public class LabelsFactory {
    public String format;

    public LabelsFactory format(String token) {
        format = token;
        return this;
    }
}
