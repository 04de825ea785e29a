/*
 * Stand-in for the AVLoadingIndicatorView library's CubeTransitionIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 2 squares in a row.
 */
package com.wang.avi.indicator;

public class CubeTransitionIndicator extends BaseIndicatorController {

    public CubeTransitionIndicator() {
        super(2, SQUARE, ROW);
    }
}
