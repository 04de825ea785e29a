/*
 * Builds a screen of sub-layouts from a JSON configuration, taking the "layoutland" or "layout"
 * object by orientation and reading its "children" array. Each child is a sub-layout whose "views"
 * entries become plain views or nested fragments through the UI builder. constructLayout compares
 * the screen extent along the main orientation with the summed minimum child sizes plus margins.
 * If the screen is larger, each sub-layout gets its own scroll container side by side; otherwise
 * all views are flattened, sorted by priority, into one scrolling list. onCreateView must run
 * first because it assigns the content frame that refresh clears and refills, and onGroupChanged
 * rebuilds through the same refresh.
 */
package se.lanteno.dynapp.view.layout;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.view.DynappBaseFragment;

/**
 * Fragment for displaying a layout with linear layout options.
 */
public class LinearLayoutFragment extends DynappBaseFragment {
    private static final String TAG = LinearLayoutFragment.class.getSimpleName();

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * Assigned only in onCreateView; refresh dereferences it, so refresh and onGroupChanged depend
     * on the view having been created.
     */
    private FrameLayout contentFrame;

    /**
     * In landscape, "layoutland" is used when present as an object, and any other case falls back
     * to "layout". A missing "layout" yields null, and a null configuration yields an empty
     * object.
     */
    @Override
    protected JSONObject getLayoutConfiguration() {
        JSONObject configuration = getConfiguration();
        JSONObject layoutConfiguration;
        if (configuration != null) {
            final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                try {
                    layoutConfiguration = configuration.getJSONObject("layoutland");
                } catch (JSONException e) {
                    layoutConfiguration = configuration.optJSONObject("layout");
                }
            } else {
                layoutConfiguration = configuration.optJSONObject("layout");
            }
        } else {
            layoutConfiguration = new JSONObject();
        }
        return layoutConfiguration;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must contain a FrameLayout with id content, which becomes the target of
        // every rebuild.
        final View containerView = super.onCreateView(inflater, container, savedInstanceState);

        // Main frame.
        contentFrame = (FrameLayout) containerView.findViewById(R.id.content);

        // The layout is built before the header and footer wrap the container, so the returned
        // view already holds the content.
        refresh();

        return addHeaderAndFooter(containerView);
    }

    private void refresh() {
        // Clearing first lets repeated refreshes replace earlier content rather than append to it.
        contentFrame.removeAllViews();
        try {
            constructLayout(contentFrame);
        } catch (JSONException e) {
            // Any JSON error, such as a layout object without a "children" array, leaves the frame
            // empty instead of half built.
            contentFrame.removeAllViews();
            Log.e(TAG, "Could not construct view from layout");
        }
    }

    private void constructLayout(FrameLayout contentFrame) throws JSONException {
        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            JSONArray children = new JSONArray();

            JSONObject layoutConfiguration = getLayoutConfiguration();
            if ((layoutConfiguration != null) && (layoutConfiguration.getJSONArray("children") != null)) {
                children = layoutConfiguration.getJSONArray("children");
            }

            int viewMargin = getConfiguration().optInt("viewmargin", 0);

            Point screenSize = UI.getScreenSize(getActivity());
            int size;
            // The available size is measured along the outer orientation, the same axis
            // calculateMinSize sums over.
            if (ConfigUtil.getOrientation(getConfiguration()) == LinearLayout.HORIZONTAL) {
                size = screenSize.x;
            } else {
                size = screenSize.y;
            }

            // viewMargin is in dp here, like the child sizes, so the sum is converted to pixels
            // once; e.g. 2 children of 100dp with margin 8dp gives 200+24 then dpToPx of 224.
            int requiredSize = UI.dpToPx(getActivity(), calculateMinSize(children, viewMargin));

            // The comparison is strict, so a screen exactly equal to the required size still gets
            // the collapsed form.
            if (size > requiredSize) {
                buildFullUI(contentFrame, children);
            } else {
                buildCollapsedUI(contentFrame, children);

            }
        }
    }

    /**
     * Flattens every sub-layout's views into one list, ordered by each sub-layout's integer
     * "priority". If sorting fails, the error is logged and the original order is kept. No margins
     * are applied in this form.
     */
    private void buildCollapsedUI(final FrameLayout contentFrame, JSONArray children) throws JSONException {
        try {
            children = JSONUtil.integerSort(children, "priority");
        } catch (JSONException e) {
            Log.e(TAG, "Could not sort", e);
        }

        final int orientation = ConfigUtil.getOrientation(getConfiguration());

        ViewGroup scroll;
        // The axis is flipped: a horizontal configuration becomes a vertical ScrollView holding a
        // vertical list, and a vertical one becomes a horizontal strip.
        if (orientation == LinearLayout.HORIZONTAL) {
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.setFillViewport(true);
            scroll = scrollView;
        } else {
            HorizontalScrollView hscrollView = new HorizontalScrollView(getActivity());
            hscrollView.setFillViewport(true);
            scroll = hscrollView;
        }
        scroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout masterLayout = new LinearLayout(getActivity());
        masterLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        masterLayout.setOrientation(orientation == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        masterLayout.setGravity(Gravity.TOP);

        scroll.addView(masterLayout);

        contentFrame.addView(scroll);

        for (int i = 0; i < children.length(); ++i) {
            JSONArray views = children.getJSONObject(i).optJSONArray("views");

            if (views != null) {
                for (int j = 0; j < views.length(); ++j) {
                    JSONObject child = views.getJSONObject(j);

                    SubView subView = createSubView(masterLayout, child);

                    if (subView != null) {
                        subView.addToViewGroup(masterLayout, layoutParamsForSubView(child));
                    }
                }

            }
        }
    }

    /**
     * Places each sub-layout side by side along the configured orientation, with the top-level
     * "viewmargin" converted to pixels for spacing between them.
     */
    private void buildFullUI(final FrameLayout contentFrame, JSONArray children) throws JSONException {
        LinearLayout masterLayout = new LinearLayout(getActivity());
        masterLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        masterLayout.setOrientation(ConfigUtil.getOrientation(getConfiguration()));
        masterLayout.setGravity(ConfigUtil.resolveGravity(getConfiguration()));

        contentFrame.addView(masterLayout);

        int viewMargin = UI.dpToPx(getActivity(), getConfiguration().optInt("viewmargin", 0));

        for (int i = 0; i < children.length(); ++i) {
            // Only the first sub-layout is flagged, so it alone receives the leading margin.
            addSubLayout(masterLayout, children.getJSONObject(i), viewMargin, i == 0);
        }
    }

    /**
     * Each sub-layout gets a scroll container that scrolls across the main axis. The container
     * uses the size and weight from layoutParamsForSubLayout plus the outer margins, while the
     * inner LinearLayout stretches along the container and wraps across it.
     */
    private void addSubLayout(LinearLayout master, JSONObject subLayout, int viewMargin, boolean firstLayout) throws JSONException {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(ConfigUtil.getInnerOrientation(getConfiguration()));
        layout.setGravity(ConfigUtil.resolveGravity(subLayout));
        LinearLayout.LayoutParams layoutParams = layoutParamsForSubLayout(subLayout);
        int orientation = ConfigUtil.getOrientation(getConfiguration());

        // For a horizontal outer orientation, the inner layout is full width and wraps its height,
        // so it can grow inside the vertical ScrollView; the vertical case is the mirror image.
        ViewGroup.MarginLayoutParams layoutParams2 = new FrameLayout.LayoutParams(orientation == LinearLayout.HORIZONTAL ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT, orientation == LinearLayout.HORIZONTAL ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT);
        // Margins go on the container's parameters, not on the inner layout's, because the
        // container is what sits in the master layout.
        addMargins(orientation, viewMargin, firstLayout, layoutParams);

        layout.setLayoutParams(layoutParams2);
        layout.setMinimumWidth(subLayout.optInt("minwidth", 0));

        if (orientation == LinearLayout.HORIZONTAL) {
            ScrollView scroll = new ScrollView(getActivity());
            scroll.setLayoutParams(layoutParams);
            scroll.addView(layout);
            scroll.setFillViewport(true);
            master.addView(scroll);
        } else {
            HorizontalScrollView hScroll = new HorizontalScrollView(getActivity());
            hScroll.setLayoutParams(layoutParams);
            hScroll.addView(layout);
            hScroll.setFillViewport(true);
            master.addView(hScroll);
        }

        JSONArray views = subLayout.optJSONArray("views");

        if (views != null) {
            // The sub-layout's own "viewmargin" spaces its views along the inner orientation,
            // again with a leading margin only on the first view.
            int viewMargin2 = subLayout.optInt("viewmargin", 0);
            for (int i = 0; i < views.length(); ++i) {
                JSONObject child = views.getJSONObject(i);

                SubView subView = createSubView(layout, child);

                if (subView != null) {
                    LinearLayout.LayoutParams layoutParamsForSubView = layoutParamsForSubView(child);
                    addMargins(ConfigUtil.getInnerOrientation(getConfiguration()), viewMargin2, i == 0, layoutParamsForSubView);
                    subView.addToViewGroup(layout, layoutParamsForSubView);
                }
            }
        }
    }

    /**
     * Every item gets a trailing margin and only the first also a leading one, so n items produce
     * n+1 gaps, matching the (n+1) term in calculateMinSize.
     */
    private void addMargins(int orientation, int viewMargin, boolean firstLayout, ViewGroup.MarginLayoutParams layoutParams2) {
        if (orientation == LinearLayout.HORIZONTAL) {
            layoutParams2.setMargins(firstLayout ? viewMargin : 0, 0, viewMargin, 0);
        } else {
            layoutParams2.setMargins(0, firstLayout ? viewMargin : 0, 0, viewMargin);
        }
    }

    /**
     * Returns null when the view type cannot be built, so callers skip that entry. Names starting
     * with "view-" become fragments, and every other name goes through createView with the
     * celldefault layout.
     */
    private SubView createSubView(final ViewGroup parent, final JSONObject child) throws JSONException {
        final String view = child.getString("view");
        final JSONObject config = ConfigUtil.loadConfig(getDataProvider(), child.optString("config"));
        UIBuilder uiBuilder = UIBuilderFactory.getInstance(getActivity());

        SubView subView;
        if (view.startsWith("view-")) {
            int innerOrientation = ConfigUtil.getInnerOrientation(getConfiguration());
            String requiredDimension;
            if (innerOrientation == LinearLayout.HORIZONTAL) {
                requiredDimension = WIDTH;
            } else {
                requiredDimension = HEIGHT;
            }

            // A fragment view must declare its size along the inner axis ("width" when the inner
            // orientation is horizontal, otherwise "height"); without it the entry is dropped.
            if (child.optInt(requiredDimension, -1) == -1) {
                subView = null;
            } else {
                final String tag = child.optString("tag", null);
                Fragment fragment = null;
                // A tagged fragment already held by the child fragment manager is reused instead
                // of being created again.
                if (tag != null) {
                    fragment = getChildFragmentManager().findFragmentByTag(tag);
                }

                if (fragment == null) {
                    fragment = uiBuilder.createFragment(view, child.optString("config"), null, ViewAffinity.CONTAINED);

                    if (fragment == null) {
                        return null;
                    }
                } else {
                    // The old fragment is detached, and the pending transaction is executed
                    // immediately, so the removal has completed before the instance is handed to
                    // FragmentSubView.
                    getChildFragmentManager().beginTransaction().remove(fragment).commit();
                    getChildFragmentManager().executePendingTransactions();
                }

                subView = new FragmentSubView(getChildFragmentManager(), fragment, tag);
            }
        } else {
            if (uiBuilder.canCreateView(getActivity(), view)) {
                subView = new ViewSubView(uiBuilder.createView(getActivity(), parent, view, R.layout.celldefault, null, null, config));
            } else {
                Log.w(TAG, "Could not create view: " + child);
                subView = null;
            }
        }
        return subView;
    }

    /**
     * Along the outer axis the size comes from the sub-layout's "width" or "height" in dp, with 0
     * when absent, and weight then decides the share. The other axis fills the parent.
     */
    private LinearLayout.LayoutParams layoutParamsForSubLayout(final JSONObject subLayout) {
        boolean horizontal = ConfigUtil.getOrientation(getConfiguration()) == LinearLayout.HORIZONTAL;

        int width = horizontal ? UI.dpToPx(getActivity(), subLayout.optInt("width", 0)) : FrameLayout.LayoutParams.MATCH_PARENT;

        int height = horizontal ? FrameLayout.LayoutParams.MATCH_PARENT : UI.dpToPx(getActivity(), subLayout.optInt("height", 0));

        int weight = subLayout.optInt("weight", 0);

        return new LinearLayout.LayoutParams(width, height, weight);
    }

    /**
     * Along the inner axis a view wraps its content unless it gives a size in dp. The cross axis
     * always matches the parent.
     */
    private LinearLayout.LayoutParams layoutParamsForSubView(final JSONObject subView) {
        boolean horizontal = ConfigUtil.getInnerOrientation(getConfiguration()) == LinearLayout.HORIZONTAL;

        int width = horizontal ? resolveSize(subView, WIDTH, FrameLayout.LayoutParams.WRAP_CONTENT) : FrameLayout.LayoutParams.MATCH_PARENT;

        int height = horizontal ? FrameLayout.LayoutParams.MATCH_PARENT : resolveSize(subView, HEIGHT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int weight = subView.optInt("weight", 0);

        return new LinearLayout.LayoutParams(width, height, weight);
    }

    /**
     * Only an explicit value is converted from dp to pixels. For example, "width": 50 becomes
     * dpToPx(50), while a missing key stays WRAP_CONTENT; an explicit value equal to the default
     * is also left unconverted.
     */
    private int resolveSize(final JSONObject subView, String key, int defaultValue) {
        int size = subView.optInt(key, defaultValue);
        if (size != defaultValue) {
            size = UI.dpToPx(getActivity(), size);
        }
        return size;
    }

    /**
     * Sums each child's "minwidth" or "minheight", falling back to "width" or "height" when the
     * minimum is 0 or absent, and adds one margin more than the child count. For example, children
     * {width 120} and {minwidth 80} with margin 8 give 120 + 80 + 3 * 8 = 224 dp.
     */
    private int calculateMinSize(JSONArray children, int viewMargin) throws JSONException {
        boolean horizontal = ConfigUtil.getOrientation(getConfiguration()) == LinearLayout.HORIZONTAL;
        String relevantKey = horizontal ? WIDTH : HEIGHT;
        int total = 0;

        for (int i = 0; i < children.length(); ++i) {
            JSONObject child = children.getJSONObject(i);
            int size = child.optInt("min" + relevantKey, 0);
            if (size == 0) {
                size = child.optInt(relevantKey);
            }

            total += size;
        }
        return total + ((children.length() + 1) * viewMargin);
    }

    @Override
    public void onGroupChanged(String group) {
        super.onGroupChanged(group);
        // A group change rebuilds the whole content, including the choice between full and
        // collapsed layout.
        refresh();
    }

    /**
     * Factory that can instantiate this view.
     */
    public static class Creator implements ViewCreator {
        @Override
        public LinearLayoutFragment create(Action action) {
            // The new fragment is passed through prepareFragment with the action before being
            // returned.
            return prepareFragment(new LinearLayoutFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.FULLSCREEN;
        }
    }
}
