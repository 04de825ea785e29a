/*
 * Stacks child fragments from top to bottom inside a scroll view, following the "views" array of
 * the layout configuration. An entry is used when its action starts with "view-" and it has a
 * height. It becomes either a fragment built from that entry with contained affinity, or an
 * existing child fragment found by its tag, wrapped in a FragmentSubView. Entries are separated by
 * the configured spacing, and their heights are stretched in landscape by the screen's aspect
 * ratio.
 */
package se.lanteno.dynapp.view;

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
import se.lanteno.dynapp.view.layout.FragmentSubView;
import se.lanteno.dynapp.view.layout.SubView;

public class VerticalLayoutFragment extends DynappBaseFragment {
    public static class Creator implements ViewCreator {
        @Override
        public VerticalLayoutFragment create(Action action) {
            return prepareFragment(new VerticalLayoutFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.MASTER;
        }
    }
    
    private static final String TAG = VerticalLayoutFragment.class.getSimpleName();
	private FrameLayout contentFrame;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);

		FrameLayout innerContainer = (FrameLayout) contentView.findViewById(R.id.content);
		
		// Kept so refresh can clear and rebuild it.
		contentFrame = innerContainer; 
		
		refresh();

		return addHeaderAndFooter(contentView);
	}

	private void refresh() {
		// Clearing first keeps a rebuild from stacking a second scroll view. A JSONException part
		// way through leaves the sub views built before it in place.
		contentFrame.removeAllViews();
		
		final JSONObject configuration = getConfiguration();

        try {
            constructLayout(configuration);
        } catch (JSONException e) {
            Log.e(TAG, "Could not load views", e);
        }
	}

	private void constructLayout(JSONObject configuration) throws JSONException {
		// Construct the view hierarchy
		if (configuration != null) {
		    // Create vertical linear layout
		    JSONArray views = getLayoutConfiguration().getJSONArray("views");
		    // Spacing is given in dp and becomes the bottom margin of every entry but the last.
		    // With three entries and a spacing of 8, the first two get the pixels for 8 dp and the
		    // last gets 0.
		    int spacing = UI.dpToPx(getActivity(), getLayoutConfiguration().optDouble("spacing", 0));
            
		    ScrollView scrollView = new ScrollView(getActivity());
		    // Lets the inner layout stretch to the viewport when its content is shorter, so
		    // weighted entries can take the free height.
		    scrollView.setFillViewport(true);
		    scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
	                                                                FrameLayout.LayoutParams.MATCH_PARENT));
		    contentFrame.addView(scrollView);
		    
		    LinearLayout innerContainer = new LinearLayout(getActivity());
		    innerContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		                                                                FrameLayout.LayoutParams.MATCH_PARENT));
		    innerContainer.setOrientation(LinearLayout.VERTICAL);
		    innerContainer.setGravity(Gravity.TOP);
		    scrollView.addView(innerContainer);
        
		    for (int i=0; i < views.length(); i++) {
		        JSONObject subViewParams = views.getJSONObject(i);
		        SubView subView = createSubView(subViewParams);
		        // Entries that give no sub view are skipped, and the next one still gets its
		        // normal margin.
		        if (subView != null) {
		            subView.addToViewGroup(innerContainer, layoutParamsForSubView(subViewParams, i < (views.length()-1) ? spacing : 0));
		        }
		    }
		}
	}

    // To avoid replacing an existing sub view, specify a 'tag' parameter
    // to the view confs
	private SubView createSubView(JSONObject subViewParams) throws JSONException {
		SubView subView = null;
		Fragment innerFragment = null;
		
		// getString throws when "action" is missing, which aborts the whole layout in refresh.
		if (subViewParams.getString("action").startsWith("view-")) {
			int height = subViewParams.optInt("height", -1);
			if (height != -1) {
			    String tag = subViewParams.optString("tag", null);
			    if (tag != null) {
			        // Try to use the existing fragment
			        innerFragment = getChildFragmentManager().findFragmentByTag(tag);
			    }
			    
			    if (innerFragment == null) {
			        UIBuilder factory = UIBuilderFactory.getInstance(getActivity());
    				Action innerAction = new Action.Builder().fromJson(getActivity(),
    				                                                   subViewParams,
    				                                                   null).setAffinity(ViewAffinity.CONTAINED).build(getActivity());
    				innerFragment = factory.createFragment(innerAction);
    				if (innerFragment == null) {
    					return subView;
    				}
			    } else {
			        // Remove it from the ChildFragmentManger
			        getChildFragmentManager().beginTransaction().remove(innerFragment).commit();
			        getChildFragmentManager().executePendingTransactions();
			    }
				
				subView = new FragmentSubView(getChildFragmentManager(), innerFragment, tag);
			}
		}
		
		return subView;
	}

	/**
	 * Height and weight default to 0. The height is taken as dp and converted to pixels after any
	 * landscape scaling.
	 */
	private ViewGroup.LayoutParams layoutParamsForSubView(JSONObject subViewParams,
                                                          int bottomMargin) {
		LinearLayout.LayoutParams params = null;

		int height = subViewParams.optInt("height", 0);
		int weight = subViewParams.optInt("weight", 0);
		
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Point size = UI.getScreenSize(getActivity());
			
			// Scale height according to landscape aspect ratio
			float aspectRatio = (float) size.x / size.y;
			// Example: a height of 200 on a 1920 × 1080 screen gives a ratio of 1.78 and a height
			// of 355 dp.
			height = (int) (height * aspectRatio);
		}
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									           UI.dpToPx(getActivity(), height),
									           weight);
		params.bottomMargin = bottomMargin;
		return params;
	}

}
