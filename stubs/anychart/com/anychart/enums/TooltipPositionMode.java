// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Tooltip positions.
package com.anychart.enums;

public enum TooltipPositionMode {
    POINT
}
