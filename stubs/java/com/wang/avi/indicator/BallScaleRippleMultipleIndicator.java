/*
 * Stand-in for the AVLoadingIndicatorView library's BallScaleRippleMultipleIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 3 circles in a ring.
 */
package com.wang.avi.indicator;

public class BallScaleRippleMultipleIndicator extends BaseIndicatorController {

    public BallScaleRippleMultipleIndicator() {
        super(3, CIRCLE, RING);
    }
}
