/*
 * Lays out two child fragments, configured under "mainview" and "accessoryview", beside or above
 * each other with a thin separator between them. onCreateView finds the three views, then reload
 * colours the separator, positions the views with RelativeLayout rules and replaces the child
 * fragment in each container. A group change runs reload again, so the layout and both children
 * are rebuilt from the current configuration.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;

public class SplitFragment extends DynappBaseFragment {
	/**
	 * Separator thickness in dp along the split axis.
	 */
	public static final int SPLIT_SIZE = 1;
	private static final String TAG = SplitFragment.class.getSimpleName();
	/**
	 * Accessory size in dp used when "splitoffset" is missing or not an integer.
	 */
	private static final int DEFAULT_OFFSET = 320;
	private View splitView;
	private FrameLayout mainView, accessoryView;

	/*
	 * Creator
	 */
	public static class Creator implements ViewCreator {
        @Override
		public ViewAffinity defaultAffinity() {
			return ViewAffinity.FULLSCREEN;
		}

        @Override
		public SplitFragment create(Action action) {
			SplitFragment f = new SplitFragment();
			return prepareFragment(f, action);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.split, (ViewGroup) v.findViewById(R.id.content), true);

        mainView = (FrameLayout) content.findViewById(R.id.mainview);
        accessoryView = (FrameLayout) content.findViewById(R.id.accessoryview);
        splitView = content.findViewById(R.id.splitview);

        // Must run after the three views are found, since every step of reload works on them.
        reload();

        v = addHeaderAndFooter(v);

		return v;
	}

    private void reload() {
        applyTheme();
        configureLayout();
        loadViews();
    }

    @Override
    public void onGroupChanged(String group) {
        super.onGroupChanged(group);
        reload();
    }

    private void applyTheme() {
        // The separator takes its colour from the theme key "viewSeparator".
        getTheme().setBackgroundColor(getActivity(), splitView, "viewSeparator");
    }

	private void loadViews() {
		loadView("mainview", R.id.mainview);
		loadView("accessoryview", R.id.accessoryview);
	}

	/**
	 * Builds the child for one container from its configuration entry and puts it in with the
	 * entry key as tag. Each call replaces whatever that container held, so repeated reloads swap
	 * children instead of stacking them.
	 */
	private void loadView(String key, int id) {
        Action action;

        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            try {
                JSONObject viewConfig = configuration.getJSONObject(key);
                // This fragment's content object is passed on, so the child configuration can bind
                // against it.
                Action.Builder builder = new Action.Builder().fromJson(getActivity(), viewConfig, this.getContentObject());
                action = builder.build(getActivity());
            } catch (JSONException e) {
                // A missing or non-object entry for the key gives an empty view in that container
                // only.
                Log.w(TAG, "No configuration for " + key + " using empty view");
                action = new Action.Builder().setAction("view-empty").build(getActivity());
            }
        } else {
            // No configuration
            Log.w(TAG, "No configuration using empty view");
            action = new Action.Builder().setAction("view-empty").build(getActivity());
        }

        // Create a fragment for it
        Fragment fragment = UIBuilderFactory.getInstance(getActivity()).createFragment(action);
        // "view-empty" is no registered view, so the empty view is made here.
        if (fragment == null) {
            fragment = EmptyFragment.newInstance(action.getAffinity());
        }

        // Replace it in sub fragment manager
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(id, fragment, key);
        transaction.commit();
	}

	/**
	 * Without configuration the layout from the XML stays as inflated.
	 */
	private void configureLayout() {
        // Check the desired position
        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "No configuration for split");
            return;
        }

		// The accessory gets a fixed size along the split axis, the separator sits next to it, and
		// the main view fills the rest. For example, "bottom" with offset 320 puts the accessory
		// full width and 320 dp tall at the bottom, the separator above it, and the main view
		// above that.
		int size = resolveOffset();
		String position = configuration.optString("splitposition", null);
		
		RelativeLayout.LayoutParams accessoryParams;
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams splitParams;
		
		// Any value other than "top", "bottom" or "right" lays out as "left".
		boolean vertical = "top".equals(position) || "bottom".equals(position);
		if (vertical) {
			accessoryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, size);
			splitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UI.dpToPx(getActivity(), SPLIT_SIZE));
		} else {
			// "left", "right" or unset
			accessoryParams = new RelativeLayout.LayoutParams(size, RelativeLayout.LayoutParams.MATCH_PARENT);
			splitParams = new RelativeLayout.LayoutParams(UI.dpToPx(getActivity(), SPLIT_SIZE), RelativeLayout.LayoutParams.MATCH_PARENT);
		}
	
		if ("top".equals(position)) {
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			splitParams.addRule(RelativeLayout.BELOW, R.id.accessoryview);
			mainParams.addRule(RelativeLayout.BELOW, R.id.splitview);
		} else if ("bottom".equals(position)) {
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			splitParams.addRule(RelativeLayout.ABOVE, R.id.accessoryview);
			mainParams.addRule(RelativeLayout.ABOVE, R.id.splitview);
		} else if ("right".equals(position)) {
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			splitParams.addRule(RelativeLayout.LEFT_OF, R.id.accessoryview);
			mainParams.addRule(RelativeLayout.LEFT_OF, R.id.splitview);
		} else {
			// "left" or unset
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			splitParams.addRule(RelativeLayout.RIGHT_OF, R.id.accessoryview);
			mainParams.addRule(RelativeLayout.RIGHT_OF, R.id.splitview);
		}
		
		mainView.setLayoutParams(mainParams);
		accessoryView.setLayoutParams(accessoryParams);
		splitView.setLayoutParams(splitParams);
	}

    @Override
    protected boolean displayBehindActionbar() {
        return true;
    }

	/**
	 * "splitoffset" is resolved against the content object, parsed as a whole number of dp and
	 * converted to pixels. For example, "200" gives dpToPx(200), while "abc" logs a warning and
	 * uses 320 dp.
	 */
	private int resolveOffset() {
		int offset = DEFAULT_OFFSET;
		try {
            String sOffset = ValueResolver.getValue(getActivity(), getConfigString("splitoffset"), getContentObject());
			if (!TextUtils.isEmpty(sOffset)) {
				offset = Integer.parseInt(sOffset);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "Could not parse split offset", e);
		}
		
		return UI.dpToPx(getActivity(), offset);
	}
}
