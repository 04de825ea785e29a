/*
 * Helpers that tooltip views rely on: parsing optional content lists, building a literal data
 * binding for icon and message, choosing layout gravity and slide animations from "position",
 * wiring tap, delay, close-button and on-show actions, and rate-limiting tooltips. Show counts,
 * reset times and rotation positions are kept per tooltip key. They live in a lazily built static
 * map of TooltipElement entries, backed by the "tooltips.usage" SharedPreferences. shouldShow and
 * getNextDisplayedIndex share those entries and write them back after each change.
 */
package se.lanteno.dynapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.JSONContentList;

/**
 * Contains data binding specific for tooltips.
 */
public class TooltipHelper {

    private static final String TAG = TooltipHelper.class.getSimpleName();
    /**
     * Close-icon dimensions, in dp, converted to pixels through UI.dpToPx in addDismissButton.
     */
    public static final int CLOSE_ICON_SIZE = 48;
    public static final int CLOSE_ICON_BOTTOM_LEFT_PADDING = 15;
    public static final int CLOSE_ICON_TOP_RIGHT_PADDING = 5;

    public static final String TOOLTIP_DAY = "day";
    public static final String TOOLTIP_WEEK = "week";
    public static final String TOOLTIP_MONTH = "month";
    public static final String TOOLTIP_ONCE = "once";
    public static final String TOOLTIP_SHOWCOUNT = "showcount";
    public static final String TOOLTIP_SHOWFREQUENCY = "showfrequency";
    public static final String TOOLTIP_MESSAGE = "message";
    public static final String TOOLTIP_ICON = "icon";
    public static final String TOOLTIP_POSITION = "position";
    public static final String TOOLTIP_SELECTION = "selection";
    public static final String TOOLTIP_RANDOM = "random";
    public static final String TOOLTIP_KEY = "key";

    /// Data structure to maintain count of tooltip count and next date to reset.
    private static Map<String, TooltipElement> tooltipsUsed;

    /**
     * Suffixes added to a tooltip key to form its three SharedPreferences entries, so several
     * tooltips can share one preferences file.
     */
    public static final String LAST_RESET_POSTFIX = "_RESERVED_USE_LAST_RESET";
    public static final String COUNT_POSTFIX = "_RESERVED_USE_COUNT";
    public static final String LAST_INDEX_POSTFIX = "_RESERVED_USE_LAST_INDEX";
    public static final String TOOLTIPS_USAGE = "tooltips.usage";

    /**
     * Holds the in-memory usage state for one tooltip key. Every setter marks the entry changed,
     * so persist writes only when something differs from what was loaded.
     */
    private static class TooltipElement {
        private int count;
        private long lastReset;
        private boolean changed;
        private int lastIndexUsed;

        public int getCount() {
            return count;
        }

        public long getLastReset() {
            return lastReset;
        }

        public void setCount(int count) {
            changed = true;
            this.count = count;
        }

        public void setLastReset(long lastReset) {
            changed = true;
            this.lastReset = lastReset;
        }

        public void setLastIndexUsed(int lastIndexUsed) {
            this.lastIndexUsed = lastIndexUsed;
            changed = true;
        }

        public int getLastIndexUsed() {
            return lastIndexUsed;
        }

        public TooltipElement(SharedPreferences tooltimePersisted,
                              String key) {
            // With no stored count the entry has never been saved, so it starts as changed and the
            // first persist writes its defaults.
            if (tooltimePersisted.contains(key + COUNT_POSTFIX)) {
                changed = false;
            } else {
                changed = true;
            }
            try {
                // A stored value of the wrong type raises ClassCastException. Each field then
                // falls back to its default, not failing the whole entry.
                count = tooltimePersisted.getInt(key + COUNT_POSTFIX, 0);
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                count = 0;
            }
            try {
                // A tooltip never seen before treats "now" as its last reset, so the first period
                // runs from first use.
                lastReset = tooltimePersisted.getLong(key + LAST_RESET_POSTFIX, System.currentTimeMillis());
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                lastReset = System.currentTimeMillis();
            }
            try {
                // Starting at -1 means the first ordered pick in getNextDisplayedIndex is index 0.
                lastIndexUsed = tooltimePersisted.getInt(key + LAST_INDEX_POSTFIX, -1);
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                lastIndexUsed = -1;
            }
        }

        /**
         * Writes count, lastReset and lastIndexUsed, so the ordered position survives a restart.
         */
        public void persist(Context context, String key) {
            if (changed) {
                SharedPreferences tooltimePersisted = context.getSharedPreferences(TOOLTIPS_USAGE, Context.MODE_PRIVATE);
                tooltimePersisted.edit().putInt(key + COUNT_POSTFIX, count)
                        .putLong(key + LAST_RESET_POSTFIX, lastReset)
                        .putInt(key + LAST_INDEX_POSTFIX, lastIndexUsed)
                        .commit();
                changed = false;
            }
        }
    }

    /**
     * Interpret a String to a ContentList.
     */
    public static ContentList interpretStringAsContentList(String tooltipData, String contentKey) throws JSONException {

        // Content file is a JSONObject
        if (tooltipData.startsWith("{")) { // It is a JSONObject
            // The first character decides the format, so input with leading whitespace is treated
            // as not JSON and gives null.
            JSONObject data = new JSONObject(tooltipData);
            if (!TextUtils.isEmpty(contentKey)) {
                JSONArray jsonArray = data.optJSONArray(contentKey);
                if (jsonArray != null) {
                    return new JSONContentList(jsonArray);
                }
            }
            // An object is accepted only if contentKey names an array inside it; any other case is
            // an error, not a null.
            throw new JSONException("Could not read content");
        }
        // Content file is a JSONArray
        else if (tooltipData.startsWith("[")) {
            return new JSONContentList(new JSONArray(tooltipData));
        }
        // Null means the string is not inline JSON, and the caller then treats it as a resource
        // path.
        return null;
    }

    /**
     * Optionally extract content data for the tooltip.
     */
    public static ContentList loadTooltipContent(JSONObject tooltipJson, DataProvider dataProvider) {
        // "content" may hold inline JSON or the path of a data resource, so inline is tried first
        // and the resource is read only when that returns null.
        String contentUri = tooltipJson.optString("content");
        // Load content data if available
        if (!TextUtils.isEmpty(contentUri)) {
            try {
                // Get key to list if content file is JSONObject
                String contentKey = tooltipJson.optString("itemcontentkey", "items");

                ContentList contentList = interpretStringAsContentList(contentUri, contentKey);
                // Read Content file containing the JSON data
                if (contentList == null) {
                    String tooltipData = dataProvider.getString(contentUri);
                    contentList = interpretStringAsContentList(tooltipData, contentKey);
                }
                return contentList;
            } catch (JSONException e) {
                Log.e(TAG, "Could not read content for tooltip", e);
            } catch (IOException e) {
                Log.e(TAG, "Could not read data resource " + contentUri, e);
            }
        }
        // Null covers both "no content configured" and "content could not be read or parsed"; both
        // kinds of failure are logged.
        return null;
    }

    /**
     * Get the default tooltip binder, binding the icon (unless a theme icon is needed) and the message.
     */
    public static ContentBinder getDefaultTooltipBinder(
            Context context,
            Content contentItem,
            JSONObject jsonGroupsItem,
            boolean needThemeIcon,
            String themeIcon) {
        ContentBinder binder;
        try {
            // Each binding entry maps a view id to a literal value, in the form {"view": id,
            // "source": {"type": "literal", "value": v}}.
            JSONArray binding = new JSONArray();
            // The icon entry is added only when needThemeIcon is false, and it then carries the
            // given themeIcon string.
            if (!needThemeIcon) {
                JSONObject icon = new JSONObject();
                icon.put("view", TOOLTIP_ICON);
                JSONObject source = new JSONObject();
                source.put("type", "literal");
                source.put("value", themeIcon);
                icon.put("source", source);

                binding.put(icon);
            }
            JSONObject message = new JSONObject();
            message.put("view", TOOLTIP_MESSAGE);
            JSONObject source = new JSONObject();
            source.put("type", "literal");
            // The message text goes through ValueResolver with the content item, so values can be
            // drawn from that item.
            String tooltipText = ValueResolver.getValue(context, jsonGroupsItem.optString(TOOLTIP_MESSAGE), contentItem);
            source.put("value", tooltipText);
            message.put("source", source);
            binding.put(message);
            binder = new ContentBinder(binding);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create binding for tooltip", e);
            // On a JSON error an empty binding is returned, so the caller still gets a usable
            // binder, just with nothing bound.
            binder = new ContentBinder(new JSONArray());
        }
        return binder;
    }

    /**
     * Get GRAVITY of tooltip based on json.
     */
    public static int getTooltipLayoutGravity(JSONObject jsonObject) {
        String position = getTooltipPosition(jsonObject);
        // Only "bottom" places the tooltip at the bottom; any other or missing position gives top,
        // centred horizontally in both cases.
        return "bottom".equals(position) ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Get position of tooltip.
     */
    private static String getTooltipPosition(JSONObject jsonObject) {
        return jsonObject.optString(TOOLTIP_POSITION);
    }

    /**
     * Sets actions for the tooltip.
     */
    public static void setTooltipActions(
            final Context context,
            final JSONObject jsonObject,
            final Content contentItem,
            boolean needThemeIcon,
            final View tooltipLayout,
            final ViewGroup runnable) {

        String dismisstype = jsonObject.optString("dismisstype");
        boolean tapToClose = true;
        // "delay" dismissal turns off tap-to-close and hides the tooltip after "delaytimeout"
        // seconds (default 15, so 15000 ms). The tick interval equals the total, so onTick does no
        // work.
        if ("delay".equals(dismisstype)) {
            tapToClose = false;
            int delaytimeout = jsonObject.optInt("delaytimeout", 15);
            delaytimeout = delaytimeout * 1000;
            CountDownTimer timer = new CountDownTimer(delaytimeout, delaytimeout) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    slideOutWithAnimation(runnable, jsonObject);
                }
            };
            timer.start();

        }
        // Set click action on tooltip?
        final boolean shouldTapToClose = tapToClose;
        final JSONObject clickAction = jsonObject.optJSONObject("action");
        // When a tap runs an action it can no longer close the tooltip, so a separate close button
        // is added for tap-to-close tooltips.
        if (shouldTapToClose && clickAction != null) {
            addDismissButton(context, runnable, jsonObject);
        }
        tooltipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run action
                if (clickAction != null) {
                    // A configured action always takes priority over closing. Tapping only slides
                    // the tooltip out when there is no action and delay dismissal is off.
                    Action.Builder actionBuilder = new Action.Builder();
                    actionBuilder.fromJson(context, clickAction, contentItem).buildAndHandle(v.getContext());
                } else {
                    if (shouldTapToClose) {
                        // Slide out
                        slideOutWithAnimation(runnable, jsonObject);
                    }
                }
            }
        });
        // If onShow is set run it.
        JSONObject onShowAction = jsonObject.optJSONObject("onshow");
        if (onShowAction != null) {
            // The on-show action runs immediately, as part of this setup call.
            new Action.Builder().fromJson(context, onShowAction, contentItem)
                    .buildAndHandle(context);
        }
    }

    /**
     * Adds the dismiss button to the tooltip
     */
    private static void addDismissButton(final Context context, final ViewGroup runnable, final JSONObject jsonObject) {
        ImageView imageView = new ImageView(context);
        // If the theme image cannot be loaded the button stays blank, but it is still added and
        // still closes the tooltip.
        Theme theme = ThemeBuilder.getInstance(context);
        try {
            Drawable drawable = theme.getThemeImage(context, "tooltipCloseIcon");
            imageView.setImageDrawable(drawable);
        } catch (IOException e) {
            Log.e(TAG, "Could not load image for key: tooltipCloseIcon", e);
        }
        // Sizes are in dp.
        int dp = UI.dpToPx(context, CLOSE_ICON_SIZE);
        int dpPadding = UI.dpToPx(context, CLOSE_ICON_BOTTOM_LEFT_PADDING);
        int dpPaddingSmall = UI.dpToPx(context, CLOSE_ICON_TOP_RIGHT_PADDING);
        // A 48 dp square pinned to the top-right corner of the tooltip container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                dp, dp, Gravity.RIGHT | Gravity.TOP);
        imageView.setLayoutParams(layoutParams);
        // Padding is 15 dp on the left and bottom and 5 dp on the top and right, which pushes the
        // icon toward the corner while keeping a larger touch area.
        imageView.setPadding(dpPadding, dpPaddingSmall, dpPaddingSmall, dpPadding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        runnable.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideOutWithAnimation(runnable, jsonObject);
            }
        });
    }

    /**
     * Get TooltipElement containing status for the tooltip specified by key.
     */
    private static TooltipElement get(Context context, String key) {
        // The cache is static, so every caller in the process shares one TooltipElement per key,
        // and that element is loaded from preferences at most once.
        if (tooltipsUsed == null) {
            tooltipsUsed = new HashMap<>();
        }
        SharedPreferences tooltimePersisted = context.getSharedPreferences(TOOLTIPS_USAGE, Context.MODE_PRIVATE);
        if (!tooltipsUsed.containsKey(key)) {
            tooltipsUsed.put(key, new TooltipElement(tooltimePersisted, key));
        }
        return tooltipsUsed.get(key);
    }

    /**
     * Should tooltip be displayed?
     *
     * @return true if showing is ok, otherwise false
     */
    public static boolean shouldShow(Context context, String key, int showMaxCount, String showFrequency) {
        // Is tooltip displayed to the user more than x times during a certain period of time

        TooltipElement lastTimeUsed = get(context, key);

        // "once" skips the period reset entirely, so the count only grows and showMaxCount becomes
        // a lifetime limit.
        if (!TOOLTIP_ONCE.equals(showFrequency)) {
            // Check if data must be reset
            Calendar previousDate = Calendar.getInstance();

            if (TOOLTIP_MONTH.equals(showFrequency)) {
                // reset monthly
                previousDate.add(Calendar.MONTH, -1);
            } else if (TOOLTIP_WEEK.equals(showFrequency)) {
                previousDate.add(Calendar.DAY_OF_YEAR, -7);
            } else if (TOOLTIP_DAY.equals(showFrequency)) {
                previousDate.add(Calendar.DAY_OF_YEAR, -1);
            } else {
                Log.e(TAG, "Invalid value for key: " + TOOLTIP_SHOWFREQUENCY);
                // An unknown frequency is refused without touching or saving the count.
                return false;
            }
            Calendar calendar = Calendar.getInstance();
            long timeInMillis = System.currentTimeMillis();

            // This equals previousDate moved forward by the few milliseconds between the two
            // Calendar snapshots, which gives the start of the current window in epoch
            // milliseconds.
            long resetDate = timeInMillis - calendar.getTimeInMillis() + previousDate.getTimeInMillis();

            // A last reset older than the window start begins a new period. For example, with
            // "week" and a last reset 8 days ago, the count returns to 0 and the reset time
            // becomes now.
            if (lastTimeUsed.getLastReset() < resetDate) {
                lastTimeUsed.setLastReset(timeInMillis);
                lastTimeUsed.setCount(0);
            }
        }
        boolean retValue;
        // With showMaxCount 3, calls with counts 0, 1 and 2 return true and raise the count; the
        // fourth returns false until the next reset. A max of 0 or less never shows.
        if (lastTimeUsed.getCount() < showMaxCount) {
            // Increase tooltip display count only if we have not reached the limit
            lastTimeUsed.setCount(lastTimeUsed.getCount() + 1);
            retValue = true;
            lastTimeUsed.persist(context, key);
        } else {
            // Saved on the refusal path too, so a period reset made above is not lost.
            lastTimeUsed.persist(context, key);
            retValue = false;
        }
        return retValue;
    }

    /**
     * Get index of next tooltip set to be displayed.
     */
    public static int getNextDisplayedIndex(
            Context context,
            JSONObject jsonObject,
            int templatesSize) {
        // Select tooltip
        String mode = jsonObject.optString(TOOLTIP_SELECTION);

        // Every selection value other than "random", including a missing one, means ordered
        // rotation.
        boolean ordered = !TOOLTIP_RANDOM.equals(mode);

        String key = jsonObject.optString(TOOLTIP_KEY);
        if (TextUtils.isEmpty(key)) {
            // Without an explicit "key", the message text serves as the identity for usage
            // tracking.
            key = jsonObject.optString(TooltipHelper.TOOLTIP_MESSAGE);
        }

        int nextIndex;
        if (!ordered) {
            // Randomize
            Random r = new Random();
            // templatesSize must be positive here, since Random.nextInt rejects 0.
            nextIndex = r.nextInt(templatesSize);
        } else if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "No key for tooltip!");
            // Without a key there is nothing to track the rotation by, so ordered mode always
            // shows the first template.
            nextIndex = 0;
        } else {
            TooltipElement lastTimeUsed = get(context, key);
            int lastIndexUsed = lastTimeUsed.getLastIndexUsed();
            // If there were 3 tooltips the index would be incremented like this:
            // 0-1-2-0-1-2, ...
            nextIndex = lastIndexUsed + 1;
            // Wrapping also covers a template list that has shrunk: a stored 3 with 2 templates
            // gives 4, which resets to 0.
            if (nextIndex >= templatesSize) {
                nextIndex = 0;
            }
            lastTimeUsed.setLastIndexUsed(nextIndex);
            lastTimeUsed.persist(context, key);
        }
        return nextIndex;
    }

    /**
     * Slides out the tooltip in the specified direction.
     */
    private static void slideOutWithAnimation(final ViewGroup runnable, JSONObject jsonObject) {
        TranslateAnimation translateAnimation;
        // Moves the container by its own height, down for "bottom" and up otherwise, so it leaves
        // through the edge it is attached to.
        if ("bottom".equals(getTooltipPosition(jsonObject))) {
            translateAnimation = new TranslateAnimation(0, 0, 0, runnable.getHeight());
        } else {
            translateAnimation = new TranslateAnimation(0, 0, 0, -runnable.getHeight());
        }
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // No fill-after is set, so the view would snap back when the animation ends;
                // hiding it here prevents that flash.
                runnable.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        runnable.startAnimation(translateAnimation);
    }

    /**
     * Slides in the view in the given direction.
     */
    public static void slideInWithAnimation(ViewGroup runnable, JSONObject jsonObject) {
        TranslateAnimation translateAnimation;
        if ("bottom".equals(getTooltipPosition(jsonObject))) {
            // Starts one view height off-screen on the attached edge and moves to the resting
            // position; fill-after keeps the final frame.
            translateAnimation = new TranslateAnimation(0, 0, runnable.getHeight(), 0);
        } else {
            translateAnimation = new TranslateAnimation(0, 0, -runnable.getHeight(), 0);
        }
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        runnable.startAnimation(translateAnimation);
    }
}
