// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Marker settings of a series.
package com.anychart.core.ui;

import com.anychart.enums.MarkerType;

public class MarkersFactory {
    public Boolean enabled;
    public MarkerType type;
    public Number size;

    public MarkersFactory enabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public MarkersFactory type(MarkerType type) {
        this.type = type;
        return this;
    }

    public MarkersFactory size(Number size) {
        this.size = size;
        return this;
    }
}
