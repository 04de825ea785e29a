/*
 * Stand-in for the AVLoadingIndicatorView library's TriangleSkewSpinIndicator, which no package
 * registry serves here: the shared BaseIndicatorController drawing, 1 square in a ring.
 */
package com.wang.avi.indicator;

public class TriangleSkewSpinIndicator extends BaseIndicatorController {

    public TriangleSkewSpinIndicator() {
        // A square here; the library draws a triangle.
        super(1, SQUARE, RING);
    }
}
