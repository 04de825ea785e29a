/*
 * Stand-in for the AVLoadingIndicatorView library's BallScaleRippleIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 1 circle in a ring.
 */
package com.wang.avi.indicator;

public class BallScaleRippleIndicator extends BaseIndicatorController {

    public BallScaleRippleIndicator() {
        super(1, CIRCLE, RING);
    }
}
