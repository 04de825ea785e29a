/*
 * Stand-in for the AVLoadingIndicatorView library's BallZigZagIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 2 circles in a row.
 */
package com.wang.avi.indicator;

public class BallZigZagIndicator extends BaseIndicatorController {

    public BallZigZagIndicator() {
        super(2, CIRCLE, ROW);
    }
}
