/*
 * A tab bar that picks its own layout after every layout pass and can tint per-tab icons. When all
 * tabs at the platform's minimum scrollable width would not fit the view's width, the tabs become
 * scrollable and centered. Otherwise they are fixed and fill the width. addIcons pairs icon i with
 * tab i, so the tabs must already exist, for example after setupWithViewPager, or the icon is
 * skipped.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;

import java.util.List;

import se.lanteno.dynapp.R;

public class DynappTabLayout extends TabLayout {
    /**
     * Icon edge length in dp. Callers convert it to pixels before requesting icon bitmaps.
     */
    public static final int ICON_SIZE = 24; // in dp

    public DynappTabLayout(Context context) {
        super(context);
    }

    public DynappTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynappTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Compares the width all tabs would need at minimum width with the actual width. For
        // example, 5 tabs at 160 px need 800 px, which is more than a 720 px view, so the tabs
        // scroll. 4 tabs need 640 px and fit, so they are fixed and filled.
        float minWidth = getResources().getDimension(R.dimen.design_tab_scrollable_min_width);
        float tabsWidth = getTabCount() * minWidth;

        int mode = getTabMode();
        int gravity = getTabGravity();

        if (tabsWidth > getWidth()) {
            setTabGravity(GRAVITY_CENTER);
            setTabMode(MODE_SCROLLABLE);
        } else {
            setTabGravity(GRAVITY_FILL);
            setTabMode(MODE_FIXED);
        }
    }

    /**
     * Does nothing for a null or empty list. A null entry leaves that tab without an icon, but the
     * indexes still line up with tab positions.
     */
    public void addIcons(List<Drawable> icons, int color, int selectedColor) {
        if (icons != null && !icons.isEmpty()) {
            int[] colors = new int[] {
                    color,
                    selectedColor
            };

            for (int i = 0; i < icons.size(); i++) {
                Drawable icon = icons.get(i);
                if (icon != null) {
                    // Each icon gets its own state list: color when unselected, selectedColor when
                    // selected.
                    DrawableCompat.setTintList(icon, getIconStateList(colors));
                    addIcon(icon, i);
                }
            }
        }
    }

    private ColorStateList getIconStateList(int[] colors) {
        // The row order must match the colors array. The negated attribute matches views that are
        // not selected, so index 0 pairs with color and index 1 with selectedColor.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_selected },
                new int[] { android.R.attr.state_selected }
        };

        return new ColorStateList(states, colors);
    }

    private void addIcon(Drawable icon, int position) {
        Tab tab = getTabAt(position);
        if (tab != null) {
            tab.setIcon(icon);
        }
    }
}
