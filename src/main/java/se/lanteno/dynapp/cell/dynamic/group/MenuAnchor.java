/*
 * Lets a view carry the menu width that MenuAnchorViewAttributes sets on it.
 */
package se.lanteno.dynapp.cell.dynamic.group;

public interface MenuAnchor {
    void setMenuWidth(int menuWidth);

    int getMenuWidth();
}
