/*
 * Stand-in for the AVLoadingIndicatorView library's BallGridPulseIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 9 circles in a grid.
 */
package com.wang.avi.indicator;

public class BallGridPulseIndicator extends BaseIndicatorController {

    public BallGridPulseIndicator() {
        super(9, CIRCLE, GRID);
    }
}
