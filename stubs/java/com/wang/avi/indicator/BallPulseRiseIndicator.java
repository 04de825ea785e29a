/*
 * Stand-in for the AVLoadingIndicatorView library's BallPulseRiseIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 5 circles in a row.
 */
package com.wang.avi.indicator;

public class BallPulseRiseIndicator extends BaseIndicatorController {

    public BallPulseRiseIndicator() {
        super(5, CIRCLE, ROW);
    }
}
