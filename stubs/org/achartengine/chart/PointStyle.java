/*
 * Stand-in for AChartEngine's point styles: the one that Pillbox uses.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
