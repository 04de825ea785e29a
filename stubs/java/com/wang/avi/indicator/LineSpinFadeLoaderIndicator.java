/*
 * Stand-in for the AVLoadingIndicatorView library's LineSpinFadeLoaderIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 8 lines in a ring.
 */
package com.wang.avi.indicator;

public class LineSpinFadeLoaderIndicator extends BaseIndicatorController {

    public LineSpinFadeLoaderIndicator() {
        super(8, LINE, RING);
    }
}
