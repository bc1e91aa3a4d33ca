// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A plain view that keeps the chart set on it; it draws nothing of the chart.
package com.anychart;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.anychart.charts.Cartesian;

public class AnyChartView extends FrameLayout {
    public Cartesian chart;

    public AnyChartView(Context context) {
        super(context);
    }

    public AnyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChart(Cartesian chart) {
        this.chart = chart;
    }
}
