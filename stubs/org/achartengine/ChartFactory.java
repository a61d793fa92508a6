/*
 * Stand-in for AChartEngine (a chart renderer, not served by the registries here): only the
 * members that Pillbox calls.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer, format);
    }
}
