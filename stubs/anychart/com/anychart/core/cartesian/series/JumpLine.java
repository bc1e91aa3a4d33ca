// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A jump line series over a mapped data set: keeps its data, stroke and markers.
package com.anychart.core.cartesian.series;

import com.anychart.core.ui.MarkersFactory;
import com.anychart.data.Mapping;

public class JumpLine {
    public final Mapping data;
    public String stroke;
    public final MarkersFactory markers = new MarkersFactory();

    public JumpLine(Mapping data) {
        this.data = data;
    }

    public JumpLine stroke(String settings) {
        stroke = settings;
        return this;
    }

    public MarkersFactory markers() {
        return markers;
    }
}
