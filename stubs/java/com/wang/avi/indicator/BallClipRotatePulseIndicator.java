/*
 * Stand-in for the AVLoadingIndicatorView library's BallClipRotatePulseIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 2 circles in a row.
 */
package com.wang.avi.indicator;

public class BallClipRotatePulseIndicator extends BaseIndicatorController {

    public BallClipRotatePulseIndicator() {
        super(2, CIRCLE, ROW);
    }
}
