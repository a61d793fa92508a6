/*
 * Stand-in for AChartEngine's time series: (time in milliseconds, value) points in time order.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public void add(Date x, double y) {
        int i = points.size();
        while (i > 0 && points.get(i - 1)[0] > x.getTime()) {
            i--;
        }
        points.add(i, new double[] {x.getTime(), y});
    }

    public List<double[]> getPoints() {
        return points;
    }
}
