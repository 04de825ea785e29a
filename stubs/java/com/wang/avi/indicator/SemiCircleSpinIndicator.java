/*
 * Stand-in for the AVLoadingIndicatorView library's SemiCircleSpinIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 1 circle in a ring.
 */
package com.wang.avi.indicator;

public class SemiCircleSpinIndicator extends BaseIndicatorController {

    public SemiCircleSpinIndicator() {
        super(1, CIRCLE, RING);
    }
}
