// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Tooltip settings of a chart.
package com.anychart.core.ui;

import com.anychart.enums.TooltipDisplayMode;
import com.anychart.enums.TooltipPositionMode;

public class Tooltip {
    public TooltipDisplayMode displayMode;
    public TooltipPositionMode positionMode;
    public String unionFormat;

    public Tooltip displayMode(TooltipDisplayMode mode) {
        displayMode = mode;
        return this;
    }

    public Tooltip positionMode(TooltipPositionMode mode) {
        positionMode = mode;
        return this;
    }

    public Tooltip unionFormat(String format) {
        unionFormat = format;
        return this;
    }
}
