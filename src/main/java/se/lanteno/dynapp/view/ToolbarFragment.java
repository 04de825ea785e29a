/*
 * Fills a horizontal toolbar with one view per menu item, parsed from the JSON array stored under
 * this fragment's content reference. Each item becomes an icon when its image is available in the
 * data provider, or else a text label. It is attached only when an action handler accepts its
 * action, and a tap hands the item to its own handler. With one or two items the layout from the
 * item templates is overridden, and the whole bar is rebuilt on every group change.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.menu.MenuItem;

public class ToolbarFragment extends DynappBaseFragment {
	/**
	 * Places the toolbar in the detail position by default.
	 */
	public static class Creator implements ViewCreator {
	    @Override
	    public ToolbarFragment create(Action action) {
	        return prepareFragment(new ToolbarFragment(), action);
	    }
	    
	    @Override
	    public ViewAffinity defaultAffinity() {
	        return ViewAffinity.DETAIL;
	    }
	}

	private static final String TAG = ToolbarFragment.class.getSimpleName();
	
    /**
     * Toolbar row from the inflated layout. It is set in onCreateView, which has to run before
     * updateToolbar.
     */
    private LinearLayout parent;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
		View superView = super.onCreateView(inflater, parentViewGroup, savedInstanceState);
		View toolbarView = inflater.inflate(R.layout.toolbar, (ViewGroup) superView.findViewById(R.id.content), true);
		
		parent = (LinearLayout) toolbarView.findViewById(R.id.toolbar);
		
		UI.setBackground(parent, getTheme().getBackground(getActivity(), "toolbarBackground"));
	
		updateToolbar();
		
        return addHeaderAndFooter(superView);
    }
	
	@Override
	public void onGroupChanged(String group) {
		Log.d(TAG, "Reloading image");

		updateToolbar();
	}

    private void updateToolbar() {
		// Starts from empty so a rebuild never leaves old items behind. Any failure, including bad
		// JSON, is logged and keeps whatever was added so far.
		parent.removeAllViews();

		try {
			List<MenuItem> menuItems = MenuItem.parse(getActivity(),
			                                          new JSONArray(getDataProvider().getString(getContentReference())));
			// Work with the number of items
			for (int i=0; i < menuItems.size(); i++) {
				// addMenuItem can return a view that was never added, or null when the item has
				// neither an icon nor a title. A null view is skipped so the rest of the toolbar
				// is still shown.
				View view = addMenuItem(menuItems.get(i));
				if (view == null) {
					continue;
				}
				// The cast holds because addMenuItem inflates against the LinearLayout parent,
				// which gives the view LinearLayout parameters. With three or more items these
				// parameters from the item layouts apply unchanged.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				
				// Special case, 1 or 2 items
				if (menuItems.size() == 1) {
					// Setup a single left aligned, vertically centered toolbar item
					params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					params.weight = 0;
					params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					view.setLayoutParams(params);
				} else if (menuItems.size() == 2) {
					params.weight = 0;

					if (i == 0) {
						// First view, add spacer view
						View spacer = new View(getActivity());
						spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
						// Added right after the first item, so the order is item, spacer, item,
						// and the spacer's weight of 1 pushes the two items to opposite ends.
						parent.addView(spacer, parent.getChildCount());
					}
							
					// Check the type of the view
					if (view instanceof ImageView) {
						// Icons get a fixed 64 dp width here; text keeps its natural width.
						params.width = UI.dpToPx(getActivity(), 64);
					} else {
						params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					}
					view.setLayoutParams(params);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not reload toolbar", e);
		}
	}

    /**
     * Prefers an icon over the title; an item with neither produces null.
     */
    private View addMenuItem(final MenuItem item) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = null;
        
        // Try to find an icon or fallback to text
        if (item.getIcon() != null && getDataProvider().available(item.getIcon())) {
	        // Inflated with the parent but not attached, so the layout parameters come from the
	        // toolbar while adding stays conditional below.
	        ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.toolbar_image_item,
	                                                                 parent,
	                                                                 false);
	        
	        view = imageView;
	        try {
                imageView.setImageURI(getDataProvider().getUri(item.getIcon()));
                imageView.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                Log.e(TAG, "Could not load image", e);
                // Remove view again
                parent.removeView(view);
            }
        } else if (item.getTitle() != null) {
        	// Fallback to using a text
        	TextView textView = (TextView) layoutInflater.inflate(R.layout.toolbar_text_item,
        														  parent,
        														  false);
        	textView.setText(item.getTitle());
			view = textView;
			
			textView.setTextColor(getTheme().getColor("toolbarText"));
			getTheme().setFont(textView, "toolbarText");
			
			textView.setVisibility(View.VISIBLE);
        } else {
        	// Nothing to add
        }
        
        // Add the view to the toolbar, unless action not handled
        if (view != null &&
                ActionHandlerFactory.getInstance(getActivity()).canHandle(getActivity(),
                                                                          item.getAction())) {
        	// Appended at the end, so items keep the order of the JSON array.
        	parent.addView(view, parent.getChildCount());
        
        	view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item handles its own action, given this fragment's origin affinity.
                    item.handle(getActivity(), getOriginAffinity());
                }
                
            });
        }
        
        return view;
    }

}
