/*
 * Stand-in for the AVLoadingIndicatorView library's BallPulseIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 3 circles in a row.
 */
package com.wang.avi.indicator;

public class BallPulseIndicator extends BaseIndicatorController {

    public BallPulseIndicator() {
        super(3, CIRCLE, ROW);
    }
}
