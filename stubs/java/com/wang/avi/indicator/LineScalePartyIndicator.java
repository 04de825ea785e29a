/*
 * Stand-in for the AVLoadingIndicatorView library's LineScalePartyIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 4 lines in a row.
 */
package com.wang.avi.indicator;

public class LineScalePartyIndicator extends BaseIndicatorController {

    public LineScalePartyIndicator() {
        super(4, LINE, ROW);
    }
}
