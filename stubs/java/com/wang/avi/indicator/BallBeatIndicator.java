/*
 * Stand-in for the AVLoadingIndicatorView library's BallBeatIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 3 circles in a row.
 */
package com.wang.avi.indicator;

public class BallBeatIndicator extends BaseIndicatorController {

    public BallBeatIndicator() {
        super(3, CIRCLE, ROW);
    }
}
