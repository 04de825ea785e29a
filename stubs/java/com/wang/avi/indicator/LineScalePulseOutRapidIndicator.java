/*
 * Stand-in for the AVLoadingIndicatorView library's LineScalePulseOutRapidIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 5 lines in a row.
 */
package com.wang.avi.indicator;

public class LineScalePulseOutRapidIndicator extends BaseIndicatorController {

    public LineScalePulseOutRapidIndicator() {
        super(5, LINE, ROW);
    }
}
