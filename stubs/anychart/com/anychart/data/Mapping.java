// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A view of a data set through a field mapping.
package com.anychart.data;

public class Mapping {
    public final Set set;
    public final String mapping;

    public Mapping(Set set, String mapping) {
        this.set = set;
        this.mapping = mapping;
    }
}
