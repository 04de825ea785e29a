/*
 * Stand-in for the AVLoadingIndicatorView library's BallPulseSyncIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 3 circles in a row.
 */
package com.wang.avi.indicator;

public class BallPulseSyncIndicator extends BaseIndicatorController {

    public BallPulseSyncIndicator() {
        super(3, CIRCLE, ROW);
    }
}
