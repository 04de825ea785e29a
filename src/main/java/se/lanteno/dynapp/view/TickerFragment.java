/*
 * Scrolls a horizontal strip of content cells from right to left in an endless loop. onCreateView
 * reads the configuration and content list. tick then waits for the strip to be laid out, so the
 * cell width can be derived from its width. It fills the strip with enough cells to cover the
 * screen and starts one animation that slides every cell left by one cell width. When that
 * animation ends, the first cell is dropped and tick runs again, topping the strip up from
 * currentIndex, which wraps around the list; a background task started with each animation builds
 * the next cell in advance, and onGroupChanged marks the strip for a full rebuild at the next
 * animation end.
 */
package se.lanteno.dynapp.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.util.UIUtil;

public class TickerFragment extends DynappBaseFragment {
	/**
	 * Builds the fragment for an action through prepareFragment and places it in the master
	 * position by default.
	 */
	public static class Creator implements ViewCreator {
	    @Override
	    public TickerFragment create(Action action) {
	        return prepareFragment(new TickerFragment(), action);
	    }
	    
	    @Override
	    public ViewAffinity defaultAffinity() {
	        return ViewAffinity.MASTER;
	    }
	}

	private static final String CELL_WIDTH = "cellwidth";

    private static final String PERIOD = "period";

    private static final String TAG = TickerFragment.class.getSimpleName();
	
	private static final double DEFAULT_PERIOD = 5.0;
	
	/**
	 * Index into items of the next cell to build. It advances modulo items.size(), so with 4 items
	 * it runs 0, 1, 2, 3, 0.
	 */
	private int currentIndex = 0;
	
	private LinearLayout tickerContainer = null;
	private ContentList items = null;
	private String detailAction = null;
	private String detailParameter = null;
	private ContentBinder itemBinder = null;
    private LinearLayout containerView = null;
	private double period = DEFAULT_PERIOD;
	private String detailConfirm;
    /**
     * Set in onResume and cleared in onPause; the animation end listener only restarts the cycle
     * while it is true.
     */
    private boolean continueRunning = false;
    private View reusableCell = null;
    /**
     * Cell built ahead of time by PrepareViewTask; fillContainer takes it and clears the field.
     */
    private View preparedView = null;
    private int cellWidth;
    private String cell;
    /**
     * Set by onGroupChanged so that the next animation end removes every cell instead of just the
     * first.
     */
    private Boolean needsFullRefresh = false;
    private AnimatorSet currentAnimatorSet = null;
    private LinearLayout.LayoutParams cellParams;
    private String detailConfig;
    /**
     * Cell width in dp, relative to a container 320 dp wide; it is scaled to pixels in
     * scheduleReconfigurationOnLayout.
     */
    private float requestedCellWidth = 320;
    private String detailContent;
    private boolean forwardContent;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    private void reloadConfiguration() {
        // Restarting at 0 makes the new content begin with its first item.
        currentIndex = 0;
        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            Log.e(TAG, "Unable to load configuration/content");
        } else {
            items = getContentList();
            detailAction = configuration.optString("detailaction");
            detailParameter = configuration.optString("detailparameter");
            detailConfirm = configuration.optString("detailconfirm");
            // Unlike the other detail keys, these two default to null when absent and are passed
            // on as null to the Action builder on a click.
            detailConfig = configuration.optString("detailconfig", null);
            detailContent = configuration.optString("detailcontent", null);
            forwardContent = configuration.optBoolean("forwardcontent", false);
            
            // Period is the number of seconds one cell takes to slide out of view.
            period = configuration.optDouble(PERIOD, DEFAULT_PERIOD);
            requestedCellWidth = configuration.optInt(CELL_WIDTH, 320);
            
            if (configuration.has("layout")) {
                JSONObject layoutconfig = configuration.optJSONObject("layout");
                if (layoutconfig != null) {
                    cell = layoutconfig.optString("cell");
                }
            }
            

            if (configuration.has("itembindings")) {
                try {
                    itemBinder = new ContentBinder(configuration.getJSONArray("itembindings"));
                    itemBinder.setOriginAffinity(getOriginAffinity());
                } catch (JSONException e) {
                    Log.e(TAG, "Could not load binder", e);
                }
            }           
        }
    }
    
    /**
     * Resumes scrolling only if the view exists and content was loaded; otherwise nothing moves
     * until a later tick.
     */
    @Override
    public void onResume() {
        super.onResume();
        continueRunning = true;
        if (tickerContainer != null && items != null) {
            tick();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Cleared before cancel because cancelling the set also fires onAnimationEnd, and the
        // listener must then leave the cells alone.
        continueRunning = false;
        if (currentAnimatorSet != null) {
        	currentAnimatorSet.cancel();
        }
    }

    /**
     * Before the container has a width, cellWidth and cellParams are not known yet, so the first
     * real fill waits for a layout pass. With no items the strip stays empty and no animation
     * starts.
     */
    public void tick() {
    	if (tickerContainer == null || tickerContainer.getWidth() == 0) {
    		scheduleReconfigurationOnLayout();
    	} else if (items.size() > 0) {
	    	fillContainer();
	    	
	    	if (tickerContainer.getChildCount() > 0) {
	    		setupAnimations();
	    	}
    	}
    }

	private void setupAnimations() {
		final Set<Animator> animations = new HashSet<Animator>();
		for (int i=0; i < tickerContainer.getChildCount(); i++) {
			// Every cell moves by exactly one cell width. Once the first cell is removed, the rest
			// shift left by that width in the layout, and the next animation starts them back at
			// translation 0. On screen they therefore carry on from where they stopped.
			ObjectAnimator animator = ObjectAnimator.ofFloat(tickerContainer.getChildAt(i), "translationX", new float[] {0, -cellWidth});
			animations.add(animator);
		}
		
		currentAnimatorSet = new AnimatorSet();
		currentAnimatorSet.playTogether(animations);
		currentAnimatorSet.setInterpolator(new LinearInterpolator());
		
		// millisecs
		currentAnimatorSet.setDuration((long)(period*1000));
		currentAnimatorSet.addListener(new AnimatorListenerAdapter() {
		    @Override
		    public void onAnimationStart(Animator animation) {
		    	// Builds the next cell while the strip slides, so that if it is ready in time,
		    	// fillContainer can add it instead of building one at the end of the animation.
		    	new PrepareViewTask().execute();
		    }
		    
			@Override
			public void onAnimationEnd(Animator animation) {
				if (needsFullRefresh && continueRunning) {
					needsFullRefresh = false;
				    // currentIndex was reset to 0 by reloadConfiguration, so the rebuilt strip
				    // begins with the first new item.
				    tickerContainer.removeAllViews();
					tick();
				} else if (continueRunning) {
					// remove first child
					tickerContainer.removeViewAt(0);
					tick();
				}
			}
			
		});
		
		currentAnimatorSet.start();
	}

	private void fillContainer() {
		// TODO remove extra views in case of window resize
		
		
		// Fill enough views to reach full screen
		int cells = (int) (Math.ceil((float)UI.getScreenSize(getActivity()).x / cellWidth) + 1);
		cells -= tickerContainer.getChildCount();
		
		for (int i=0; i < cells; i++) {
			try {
			    View cell;
			    // The prepared cell was built from currentIndex, so advancing the index below
			    // stays in step whichever branch supplied the cell.
			    if (preparedView != null) {
			        cell = preparedView;
			        preparedView = null;
			    } else {
			        cell = createCell(currentIndex);
			    }
				tickerContainer.addView(cell);
			} catch (JSONException e) {
				Log.e(TAG, "Could not create cell", e);
				// Keep trying to fill the screen with cells
				i--;
			}
			
			// Increment counter
			currentIndex = (currentIndex+1) % items.size();
		}
	}

	/**
	 * Builds the view for item i through UIBuilderFactory from the cell layout, binder and content
	 * item. It tags the view with its content so the click handler reads the item from the view
	 * itself.
	 */
	private View createCell(int i) throws JSONException {
		Content contentItem = items.get(i);

		View cellView = null;
		if (reusableCell != null) {
		    cellView = reusableCell;
		    reusableCell = null;
		} else {
		    cellView = UIBuilderFactory.getInstance(getActivity()).createView(getActivity(),
		                                                                      tickerContainer,
		                                                                      cell,
		                                                                      R.layout.page_ticker_image,
		                                                                      itemBinder,
		                                                                      contentItem,
		                                                                      null);
		}
		
		// Add tag to view
		cellView.setTag(contentItem);
		
		if (detailAction != null) {
	        cellView.setOnClickListener(new View.OnClickListener() {           
	            @Override
	            public void onClick(View v) {
	                // Extract item from view
	                Content item = (Content)v.getTag();
	                
                    Action.Builder builder = new Action.Builder();
                    // With forwardcontent, the whole list is passed on as content; otherwise
                    // detailcontent is resolved against the tapped item.
                    if (forwardContent) {
                        builder.setContent(items);
                    } else {
                        builder.setContent(getActivity(), detailContent, item);
                    }
                    builder.setAction(getActivity(), detailAction, item)
                            .setParameter(getActivity(), detailParameter, item)
                            
                            .setConfirm(getActivity(), detailConfirm, item)
                            .setConfiguration(getActivity(), detailConfig, item)
                            .setSelection(item)
                            .buildAndHandle(getActivity());
	            }
	        });
		}
		
		// Set layout params
        cellView.setLayoutParams(cellParams);
		
		return cellView;
	}
	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View superView = super.onCreateView(inflater, parent, savedInstanceState);
		// Inflated into the base fragment's content frame.
		View contentView = inflater.inflate(R.layout.ticker, (ViewGroup) superView.findViewById(R.id.content), true);
		
		tickerContainer = (LinearLayout) contentView.findViewById(R.id.tickerContainer);
		
		// Loaded before the view is returned; the first tick comes from onResume.
		reloadConfiguration();

        return addHeaderAndFooter(superView);
    }

    // Ensure that the animation is not started before the ticker container
    // has been laid out
	private void scheduleReconfigurationOnLayout() {
	    if (tickerContainer != null) {
	        tickerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
	            public void onGlobalLayout() {
	                // Remove ourself again immediately after the first layout
	                UIUtil.removeOnGlobal(tickerContainer.getViewTreeObserver(), this);
	                
    			    // Read the width of the laid out container
	                int containerWidth = tickerContainer.getWidth();

	                // Calculate the width of a cell using an assumed layout (res/layout/page_ticker_image.xml)
	                // Requested width (in dp) is relative to the assumed standard width of 320 dp
	                // Calculate according to actual display size
	                cellWidth = (int) (requestedCellWidth * (containerWidth / 320.0f));
	                
	                // Example: a requested width of 320 on a 1080 px container gives 320 × 3.375 =
	                // 1080 px, one cell per screen. The cells fill the container's height.
	                cellParams = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT);
	                
	                // Start animation
	                tick();
	            }
	        });
	    }
	}
	
    @Override
    public void onGroupChanged(String group) {
        // The current cells keep scrolling until the animation ends; only then are they all
        // replaced.
        needsFullRefresh = true;
        reloadConfiguration();
    }
    
    /**
     * Builds the next cell on the UI thread after a background round trip, starting from currentIndex and skipping items whose
     * cells fail, trying each item at most once. Gives null if all fail, and fillContainer then
     * builds a cell itself.
     */
    private class PrepareViewTask extends AsyncTask<Void, Void, View> {
        @Override
        protected View doInBackground(Void... params) {
            // Cells touch views and shared state, so they are built in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(View result) {
            View cell = null;
            for (int i=0; i < items.size(); i++) {
                try {
                    cell = createCell(currentIndex);
                    // Use this cell
                    break;
                } catch (JSONException e) {
                    // Advancing only on failure leaves currentIndex at the item that was built,
                    // and fillContainer advances it after adding the cell.
                    currentIndex = (currentIndex+1) % items.size();
                    // Try again
                }
            }

            // Use the prepared view
            preparedView = cell;
        }
    
    }
}
