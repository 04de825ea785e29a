package se.lanteno.dynapp;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Fills and themes the badge of a cell: the view with id badge and its TextView badgeText.
 */
public final class BadgeHelper {

    private static final int CORNER_RADIUS = 10;

    private BadgeHelper() {
    }

    /**
     * Shows the unread count the badge type and value name, or hides the badge when there is none.
     * A non-empty override is shown instead of the number.
     */
    public static void update(View container, BadgeType type, String value, String override) {
        View badge = container.findViewById(R.id.badge);
        TextView badgeText = (TextView) container.findViewById(R.id.badgeText);
        if (badge == null || badgeText == null) {
            return;
        }
        int count = 0;
        if (!TextUtils.isEmpty(value)) {
            UnreadCountManager manager = UnreadCountManager.getInstance(container.getContext());
            if (BadgeType.UNREAD_COUNT.equals(type)) {
                count = manager.getUnreadCount(value);
            }
        }
        if (count > 0) {
            badgeText.setText(TextUtils.isEmpty(override) ? String.valueOf(count) : override);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Colours the badge with the theme's menu badge colours.
     */
    public static void theme(View container, Theme theme) {
        View badge = container.findViewById(R.id.badge);
        TextView badgeText = (TextView) container.findViewById(R.id.badgeText);
        if (badge == null || badgeText == null) {
            return;
        }
        badgeText.setTextColor(theme.getColor(Theme.MENU_BADGE_TEXT, badgeText.getCurrentTextColor()));
        if (theme.hasColor(Theme.MENU_BADGE_BACKGROUND)) {
            int color = theme.getColor(Theme.MENU_BADGE_BACKGROUND);
            UI.setBackground(badge, ThemeHelper.roundRectBorderDrawable(container.getContext(), color, color,
                    UI.dpToPx(container.getContext(), CORNER_RADIUS)));
        }
    }
}
