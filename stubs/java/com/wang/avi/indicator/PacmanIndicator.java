/*
 * Stand-in for the AVLoadingIndicatorView library's PacmanIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 4 circles in a row.
 */
package com.wang.avi.indicator;

public class PacmanIndicator extends BaseIndicatorController {

    public PacmanIndicator() {
        // Four plain circles here; the library draws a pacman and its balls.
        super(4, CIRCLE, ROW);
    }
}
