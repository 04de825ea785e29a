/*
 * Stand-in for the AVLoadingIndicatorView library's BallScaleIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 1 circle in a ring.
 */
package com.wang.avi.indicator;

public class BallScaleIndicator extends BaseIndicatorController {

    public BallScaleIndicator() {
        super(1, CIRCLE, RING);
    }
}
