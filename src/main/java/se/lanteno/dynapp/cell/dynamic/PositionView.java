/*
 * Contract for a view that accepts an x and y position as doubles.
 */
package se.lanteno.dynapp.cell.dynamic;

public interface PositionView {
    public void setPosition(double x, double y);
}
