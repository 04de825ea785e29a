/*
 * Stand-in for the AVLoadingIndicatorView library's BallRotateIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 3 circles in a ring.
 */
package com.wang.avi.indicator;

public class BallRotateIndicator extends BaseIndicatorController {

    public BallRotateIndicator() {
        super(3, CIRCLE, RING);
    }
}
