/*
 * Stand-in for the AVLoadingIndicatorView library's LineScaleIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 5 lines in a row.
 */
package com.wang.avi.indicator;

public class LineScaleIndicator extends BaseIndicatorController {

    public LineScaleIndicator() {
        super(5, LINE, ROW);
    }
}
