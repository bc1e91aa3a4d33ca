// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Tooltip display modes.
package com.anychart.enums;

public enum TooltipDisplayMode {
    UNION
}
