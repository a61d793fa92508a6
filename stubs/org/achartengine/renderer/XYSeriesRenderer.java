/*
 * Stand-in for AChartEngine's series renderer: how one series' points and line are drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    int color = Color.BLUE;
    PointStyle pointStyle;
    float lineWidth = 1;
    boolean fillPoints;

    public void setColor(int color) { this.color = color; }
    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
}
