/*
 * Stand-in for the AVLoadingIndicatorView library's SquareSpinIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 1 square in a ring.
 */
package com.wang.avi.indicator;

public class SquareSpinIndicator extends BaseIndicatorController {

    public SquareSpinIndicator() {
        super(1, SQUARE, RING);
    }
}
