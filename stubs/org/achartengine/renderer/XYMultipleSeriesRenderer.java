/*
 * Stand-in for AChartEngine's chart renderer: keeps the settings that Pillbox makes and draws each
 * series' points joined by a line, scaled to the view inside the margins.
 */
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the settings callers make, and draw paints the margin colour, an optional plot
 * background, the axes, one midline as the grid, end date labels with the min and max values, and
 * then each series as points joined by lines. Series and renderers pair by index, and any extras
 * on either side are skipped. In AChartEngine the chart classes do the drawing, and the grid has a
 * line per label.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private boolean applyBackgroundColor;
    private int backgroundColor;
    private int axesColor;
    private int marginsColor;
    private float pointSize = 3;
    /**
     * These pan, zoom and in-scroll flags are only stored; nothing in this stub reads them.
     */
    private boolean panX, panY, zoomX, zoomY, inScroll;
    private int[] margins = {20, 30, 10, 20};
    private boolean showAxes = true, showGrid, showLegend = true, showLabels = true;
    private float xLabelsPadding, yLabelsPadding;
    private float labelsTextSize = 10;

    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public void setAxesColor(int color) { axesColor = color; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setPointSize(float size) { pointSize = size; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public void setShowAxes(boolean show) { showAxes = show; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setShowLabels(boolean show) { showLabels = show; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }
    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }

    /** Draws the chart; margins are top, left, bottom, right. */
    public void draw(Canvas canvas, XYMultipleSeriesDataset dataset, String format, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(marginsColor);
        float left = margins[1], top = margins[0], right = width - margins[3], bottom = height - margins[2];
        if (applyBackgroundColor) {
            paint.setColor(backgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (org.achartengine.model.TimeSeries series : dataset.getSeries()) {
            for (double[] p : series.getPoints()) {
                minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
            }
        }
        paint.setColor(axesColor);
        paint.setTextSize(labelsTextSize);
        if (showAxes) {
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        if (showGrid) {
            canvas.drawLine(left, (top + bottom) / 2, right, (top + bottom) / 2, paint);
        }
        if (minX > maxX) {
            return;
        }
        if (showLabels) {
            SimpleDateFormat dates = new SimpleDateFormat(format);
            String first = dates.format(new Date((long) minX)), last = dates.format(new Date((long) maxX));
            String high = Double.toString(maxY), low = Double.toString(minY);
            canvas.drawText(first, left, bottom + labelsTextSize + xLabelsPadding, paint);
            canvas.drawText(last, right - paint.measureText(last), bottom + labelsTextSize + xLabelsPadding, paint);
            canvas.drawText(high, Math.max(0, left - yLabelsPadding - paint.measureText(high)), top + labelsTextSize, paint);
            canvas.drawText(low, Math.max(0, left - yLabelsPadding - paint.measureText(low)), bottom, paint);
        }
        for (int i = 0; i < dataset.getSeries().size() && i < renderers.size(); i++) {
            XYSeriesRenderer r = renderers.get(i);
            paint.setColor(r.color);
            paint.setStrokeWidth(r.lineWidth);
            paint.setStyle(r.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
            float lastX = Float.NaN, lastY = Float.NaN;
            for (double[] p : dataset.getSeries().get(i).getPoints()) {
                float x = left + (float) ((p[0] - minX) / Math.max(maxX - minX, 1) * (right - left));
                float y = bottom - (float) ((p[1] - minY) / Math.max(maxY - minY, 1) * (bottom - top));
                if (!Float.isNaN(lastX)) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                if (r.pointStyle == PointStyle.CIRCLE) {
                    canvas.drawCircle(x, y, pointSize, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
