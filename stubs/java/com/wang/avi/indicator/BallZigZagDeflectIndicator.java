/*
 * Stand-in for the AVLoadingIndicatorView library's BallZigZagDeflectIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 2 circles in a row.
 */
package com.wang.avi.indicator;

public class BallZigZagDeflectIndicator extends BaseIndicatorController {

    public BallZigZagDeflectIndicator() {
        super(2, CIRCLE, ROW);
    }
}
