// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A chart axis: its title and label settings.
package com.anychart.core.axes;

import com.anychart.core.ui.LabelsFactory;

public class Linear {
    public String title;
    public final LabelsFactory labels = new LabelsFactory();

    public Linear title(String text) {
        title = text;
        return this;
    }

    public LabelsFactory labels() {
        return labels;
    }
}
