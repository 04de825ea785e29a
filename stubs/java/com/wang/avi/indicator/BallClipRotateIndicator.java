/*
 * Stand-in for the AVLoadingIndicatorView library's BallClipRotateIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 1 circle in a ring.
 */
package com.wang.avi.indicator;

public class BallClipRotateIndicator extends BaseIndicatorController {

    public BallClipRotateIndicator() {
        super(1, CIRCLE, RING);
    }
}
