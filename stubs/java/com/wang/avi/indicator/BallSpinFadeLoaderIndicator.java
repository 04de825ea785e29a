/*
 * Stand-in for the AVLoadingIndicatorView library's BallSpinFadeLoaderIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 8 circles in a ring.
 */
package com.wang.avi.indicator;

public class BallSpinFadeLoaderIndicator extends BaseIndicatorController {

    public BallSpinFadeLoaderIndicator() {
        super(8, CIRCLE, RING);
    }
}
