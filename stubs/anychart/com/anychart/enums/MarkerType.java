// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Marker shapes.
package com.anychart.enums;

public enum MarkerType {
    CIRCLE
}
