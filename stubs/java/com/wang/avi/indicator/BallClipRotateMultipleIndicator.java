/*
 * Stand-in for the AVLoadingIndicatorView library's BallClipRotateMultipleIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 2 circles in a ring.
 */
package com.wang.avi.indicator;

public class BallClipRotateMultipleIndicator extends BaseIndicatorController {

    public BallClipRotateMultipleIndicator() {
        super(2, CIRCLE, RING);
    }
}
