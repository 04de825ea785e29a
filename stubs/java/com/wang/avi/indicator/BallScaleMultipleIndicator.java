/*
 * Stand-in for the AVLoadingIndicatorView library's BallScaleMultipleIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 3 circles in a ring.
 */
package com.wang.avi.indicator;

public class BallScaleMultipleIndicator extends BaseIndicatorController {

    public BallScaleMultipleIndicator() {
        super(3, CIRCLE, RING);
    }
}
