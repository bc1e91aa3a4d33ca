// Stand-in for the AnyChart Android library (com.anychart), which Maven Central does not serve.
// A cartesian chart that keeps its settings, axes and series in plain fields.
package com.anychart.charts;

import com.anychart.core.axes.Linear;
import com.anychart.core.cartesian.series.JumpLine;
import com.anychart.core.cartesian.series.Spline;
import com.anychart.core.cartesian.series.StepLine;
import com.anychart.core.ui.Tooltip;
import com.anychart.data.Mapping;
import com.anychart.data.Set;

import java.util.ArrayList;
import java.util.List;

public class Cartesian {
    public final String type;
    public Boolean animation;
    public String title;
    public Boolean labels;
    public Boolean xAxisEnabled;
    public Boolean yAxisEnabled;
    public final List<Linear> xAxes = new ArrayList<>();
    public final List<Linear> yAxes = new ArrayList<>();
    public final Tooltip tooltip = new Tooltip();
    public final com.anychart.scales.Linear yScale = new com.anychart.scales.Linear();
    public final List<Object> series = new ArrayList<>();

    public Cartesian(String type) {
        this.type = type;
    }

    public Cartesian animation(Boolean enabled) {
        animation = enabled;
        return this;
    }

    public Cartesian title(String text) {
        title = text;
        return this;
    }

    public Cartesian labels(Boolean enabled) {
        labels = enabled;
        return this;
    }

    public Cartesian xAxis(Boolean enabled) {
        xAxisEnabled = enabled;
        return this;
    }

    public Cartesian yAxis(Boolean enabled) {
        yAxisEnabled = enabled;
        return this;
    }

    public Linear xAxis(Number index) {
        return axis(xAxes, index.intValue());
    }

    public Linear yAxis(Number index) {
        return axis(yAxes, index.intValue());
    }

    private static Linear axis(List<Linear> axes, int index) {
        while (axes.size() <= index) {
            axes.add(new Linear());
        }
        return axes.get(index);
    }

    public Tooltip tooltip() {
        return tooltip;
    }

    public com.anychart.scales.Linear yScale() {
        return yScale;
    }

    public JumpLine jumpLine(Mapping data) {
        JumpLine jumpLine = new JumpLine(data);
        series.add(jumpLine);
        return jumpLine;
    }

    /**
     * The csvSettings argument is ignored in this stub, and stepLine below does the same; AnyChart
     * instead passes it with the data to the series it creates.
     */
    public Spline spline(Set data, String csvSettings) {
        Spline spline = new Spline(data);
        series.add(spline);
        return spline;
    }

    public StepLine stepLine(Set data, String csvSettings) {
        StepLine stepLine = new StepLine(data);
        series.add(stepLine);
        return stepLine;
    }
}
