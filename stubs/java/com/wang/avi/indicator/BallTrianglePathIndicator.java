/*
 * Stand-in for the AVLoadingIndicatorView library's BallTrianglePathIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 3 circles in a ring.
 */
package com.wang.avi.indicator;

public class BallTrianglePathIndicator extends BaseIndicatorController {

    public BallTrianglePathIndicator() {
        super(3, CIRCLE, RING);
    }
}
