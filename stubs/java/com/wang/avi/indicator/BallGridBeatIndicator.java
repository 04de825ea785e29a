/*
 * Stand-in for the AVLoadingIndicatorView library's BallGridBeatIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 9 circles in a grid.
 */
package com.wang.avi.indicator;

public class BallGridBeatIndicator extends BaseIndicatorController {

    public BallGridBeatIndicator() {
        super(9, CIRCLE, GRID);
    }
}
