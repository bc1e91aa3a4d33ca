// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// Keeps the view that the next chart is meant for.
package com.anychart;

public class APIlib {
    private static final APIlib instance = new APIlib();

    public AnyChartView activeView;

    public static APIlib getInstance() {
        return instance;
    }

    public void setActiveAnyChartView(AnyChartView view) {
        activeView = view;
    }
}
