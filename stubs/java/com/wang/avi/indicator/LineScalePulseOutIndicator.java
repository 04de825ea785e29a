/*
 * Stand-in for the AVLoadingIndicatorView library's LineScalePulseOutIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 5 lines in a row.
 */
package com.wang.avi.indicator;

public class LineScalePulseOutIndicator extends BaseIndicatorController {

    public LineScalePulseOutIndicator() {
        super(5, LINE, ROW);
    }
}
