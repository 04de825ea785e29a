/*
 * Holds one menu entry parsed from a JSON object: display texts, the fields describing its action,
 * and an optional badge. Icon, title and subtitle are resolved through ValueResolver when parsed,
 * while action, parameter, configuration, content and affinity are stored as given and only
 * resolved when build assembles an Action. handle builds that action and runs it, which is how
 * both the menu fragments and the options-menu handler trigger an entry.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.binder.ValueResolver;

public class MenuItem {

    private static final String TAG = MenuItem.class.getSimpleName();
    private String icon;
    private String title;
    private String subtitle;
    private String action;
    private String parameter;
    private String config;
    private String content;
    private String affinity;
    private String confirm;
    private BadgeType badgeType;
    private String badgeValue;
    private String badgeOverride;

    /**
     * Array elements that are not JSON objects are logged and skipped, so the result can be
     * shorter than the array and list indexes then no longer match array indexes; an empty array
     * gives an empty list.
     */
    public static List<MenuItem> parse(Context context, JSONArray items) {
        List<MenuItem> list = new ArrayList<MenuItem>();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                list.add(new MenuItem(context, item));
            } catch (JSONException ex) {
                Log.e(TAG, "Unable to parse menu item", ex);
            }
        }
        return list;
    }

    public MenuItem(Context context, JSONObject item) {
        icon = ValueResolver.getValue(context, item.optString("icon"), null);
        title = ValueResolver.getValue(context, item.optString("title"), null);
        subtitle = ValueResolver.getValue(context, item.optString("subtitle"), null);
        // action and parameter fall back to an empty string when absent, while config, content,
        // affinity and confirm fall back to null.
        action = item.optString("action");
        parameter = item.optString("parameter");
        config = item.optString("config", null);
        content = item.optString("content", null);
        affinity = item.optString("affinity", null);
        confirm = item.optString("confirm", null);
        
        JSONObject badge = item.optJSONObject("badge");
        // Without a badge object badgeValue stays null, so hasBadge is false. With one, a missing
        // value still becomes an empty string through optString, so hasBadge then depends only on
        // the resolved type being non-null.
        if (badge != null) {
            badgeType = BadgeType.resolve(badge.optString("type"));
            badgeValue = badge.optString("value");
            badgeOverride = badge.optString("override");
        } else {
            badgeType = BadgeType.NONE;
        }
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAction() {
        return action;
    }

    public String getParameter() {
        return parameter;
    }

    public boolean hasBadge() {
        return badgeType != null && badgeValue != null;
    }
    
    public BadgeType getBadgeType() {
        return badgeType;
    }
    
    public String getBadgeValue() {
        return badgeValue;
    }

    public String getBadgeOverride() {
        return badgeOverride;
    }

    /**
     * Creates an action for this menu item using its configured affinity
     * 
     * @param origin affinity of the view the action originates from
     * @return clicking action
     */
    public Action build(Context context, ViewAffinity origin) {
    	return new Action.Builder()
                .setTitle(title)
                .setAction(context, action, null)
                .setParameter(context, parameter, null)
                .setConfiguration(context, config, null)
                .setOriginAffinity(origin)
                .setConfirm(context, confirm)
                .setContent(context, content, null)
                .setAffinity(context, affinity, null)
                .build(context);
    }

    /**
     * Creates an action for this menu item and the specified target affinity
     * 
     * @param origin affinity of the view the action originates from
     * @param target affinity of the view to open
     * @return clicking action
     */
    public Action build(Context context, ViewAffinity origin, ViewAffinity target) {
    	// Differs from the other build only in setting the target affinity directly, so the item's
    	// configured affinity string is ignored.
    	return new Action.Builder()
                .setTitle(title)
                .setAction(context, action, null)
                .setParameter(context, parameter, null)
                .setConfiguration(context, config, null)
                .setOriginAffinity(origin)
                .setConfirm(context, confirm)
                .setContent(context, content, null)
                .setAffinity(target)
                .build(context);
    }

    /**
     * oldAffinity becomes the origin affinity, and the result is whatever the built Action's
     * handle reports.
     */
    public boolean handle(Context context, ViewAffinity oldAffinity) {
        return build(context, oldAffinity).handle(context);
    }

}
