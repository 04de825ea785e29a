/*
 * Cycles through a content list on a timer, fading between two views in a ViewSwitcher. Without a
 * "layout" cell, each entry is an image path shown in an ImageView; with a cell, each item is
 * rendered into a FrameLayout. onCreateView loads the configuration before the switcher creates
 * its views, because makeView picks the view type from layoutCell. onResume starts a Timer whose
 * task posts nextHeaderImage to a main-thread Handler, and onPause cancels it. Item binders are
 * built once for each bindings key and kept in itemBinders.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.util.JSONUtil;

public class SlideshowFragment extends DynappBaseFragment implements ViewSwitcher.ViewFactory {
	private static final String TAG = SlideshowFragment.class.getSimpleName();

	private Timer timer;
	private Handler switcherHandler;

	private ViewSwitcher imageSwitcher;
	/**
	 * Seconds between switches, read from "period".
	 */
	private int period = 10;
	/**
	 * Index of the next item to show; it wraps modulo the list size.
	 */
	private int currentIndex = 0;
	private DataProvider provider;
	private ContentList contentArray;

    private ContentBinder contentBinder;
    private Map<String, ContentBinder> itemBinders;
    private String layoutCell;
    /**
     * Source value that, resolved against each item, names the configuration key holding that
     * item's bindings.
     */
    private JSONObject itemBindingsBinding;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        provider = new DataProvider(getActivity(), contentGroup);

        itemBinders = new HashMap<>();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the schedule with no initial delay, so the next item shows as soon as the
		// fragment resumes.
		switchHeaderImage();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
		}
	}

	/*
	 * Creator
	 */
	public static class Creator implements ViewCreator {
        @Override
		public ViewAffinity defaultAffinity() {
			return ViewAffinity.DETAIL;
		}

        @Override
		public SlideshowFragment create(Action action) {
			SlideshowFragment f = new SlideshowFragment();
			return prepareFragment(f, action);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		View content = inflater.inflate(R.layout.slideshow, (ViewGroup) v.findViewById(R.id.content), true);

        try {
            // On failure, including an empty list, this returns before the switcher, timer and
            // Handler are set up. The timer task then finds switcherHandler null and posts
            // nothing.
            loadConfiguration();
        } catch (Exception e) {
            Log.e(TAG, "Unable to load configuration " + getParameter(), e);

            return v;
        }

		Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		
		imageSwitcher = (ImageSwitcher) content.findViewById(R.id.imageSwitcher);
		// setFactory makes the switcher create its two children through makeView, so layoutCell
		// must already be loaded at this point.
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(in);
		imageSwitcher.setOutAnimation(out);

		timer = new Timer();
		switcherHandler = new Handler();

        v = addHeaderAndFooter(v);

		return v;
	}

    private void loadConfiguration() throws Exception {
        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            // The key defaults to "itembindings" and is converted once here, then resolved for
            // each item in getItemBinder.
            itemBindingsBinding = ValueResolver.convertSourceFormat(configuration.optString("itembindingskey", "itembindings"));

            period = configuration.optInt("period", 10);

            // Itemviews
            JSONArray itemBindings = configuration.optJSONArray("itembindings");
            // Reset on every load, so a reload without "itembindings" does not keep the previous
            // binder.
            contentBinder = null;
            if (itemBindings != null) {
                contentBinder = new ContentBinder(itemBindings);
            }

            JSONObject layout = configuration.optJSONObject("layout");
            if (layout != null) {
                layoutCell = layout.optString("cell");
            }
        }

        // Update array
        contentArray = getContentList();
        // A missing list is treated as empty, and an empty list throws, so both callers log the
        // error and skip the slideshow.
        if (contentArray == null) {
            contentArray = new JSONContentList("[]");
        }

        if (contentArray.size() < 1) {
            throw new Exception("No images in slideshow");
        }
    }

	public void switchHeaderImage() {
		if(timer != null) {
			// The old timer is cancelled first, so only one switching task runs at a time.
			timer.cancel();
		}
		
		timer = new Timer();
		TimerTask switchImageTask = new TimerTask() {
			@Override
			public void run() {
				if(switcherHandler != null) {
					// TimerTask runs on the timer's own thread, so the switch is posted to the
					// Handler created in onCreateView before any views are touched.
					switcherHandler.post(new Runnable() {
						@Override
						public void run() {
							nextHeaderImage();
						}
					});
				}
			}
		};
		
		// The period is converted to milliseconds; for example, 10 gives one switch every 10000
		// ms.
		timer.schedule(switchImageTask, 0, period * 1000);
	}

	public void nextHeaderImage() {
		// While detached, the index still advances on each tick, so the slideshow resumes further
		// along instead of restarting.
		if (getActivity() == null) {
			// Not ready yet, increase index
			currentIndex = (currentIndex + 1) % contentArray.size();
		} else if (contentArray == null || contentArray.size() < 1) {
			// Nothing to show
		} else if (!TextUtils.isEmpty(layoutCell)) {
            // Cell mode: the cell name is resolved for this item, and the cell is built into the
            // hidden frame, which showNext then fades in.
            Content item = contentArray.get(currentIndex);
            String itemCell = ValueResolver.getValue(getActivity(), layoutCell, item);

            JSONObject configuration = null;
            FrameLayout layout = (FrameLayout) imageSwitcher.getNextView();

            View cellView = UIBuilderFactory.getInstance(getActivity()).createView(
                    getActivity(),
                    layout,
                    itemCell,
                    R.layout.celldefault,
                    getItemBinder(item),
                    item,
                    configuration);

            // The two frames are reused in turn, so the old cell is removed before the new one is
            // added.
            layout.removeAllViews();
            layout.addView(cellView);

            imageSwitcher.showNext();
            currentIndex = (currentIndex + 1) % contentArray.size();
        } else {
            try {
                // Only a JSONContentList is shown in image mode; for any other list the index
                // advances with nothing displayed.
                if (contentArray instanceof JSONContentList) {
                    JSONArray imgArr = contentArray.toJsonArray();
                    String imagePath = imgArr.optString(currentIndex);

                    if (imagePath != null && provider.available(imagePath)) {
                        ImageView nextImage = (ImageView) imageSwitcher.getNextView();
                        nextImage.setImageURI(provider.getUri(imagePath));
                        imageSwitcher.showNext();
                    } else {
                        Log.w(TAG, "Slideshow image " + imagePath + " + not found.");
                        // Returning here skips the index update, so the same missing path is tried
                        // again on the next tick.
                        return;
                    }
                }
                currentIndex = (currentIndex + 1) % contentArray.size();
            } catch (IOException e) {
                Log.w(TAG, "Failed to open slideshow image.", e);
            }
        }
    }
				

    /**
     * The key is resolved for each item, and a binder is built once per distinct key, then reused.
     * An empty key or a key with no array gives ContentBinder.DUMMY, which is not cached, so a
     * missing array is looked up again for each such item.
     */
    private ContentBinder getItemBinder(Content c) {
        String itemBindingsKey = ValueResolver.getValue(getActivity(), itemBindingsBinding, c);
        ContentBinder itemBinder;
        if (TextUtils.isEmpty(itemBindingsKey)) {
            Log.w(TAG, "No item bindings key for item " + c);
            itemBinder = ContentBinder.DUMMY;
        } else {
            itemBinder = itemBinders.get(itemBindingsKey);
            if (itemBinder == null) {
                JSONArray itemBindings = JSONUtil.getJSONArray(getConfiguration(), itemBindingsKey);
                if (itemBindings == null) {
                    Log.w(TAG, "No item bindings for item " + c);
                    itemBinder = ContentBinder.DUMMY;
                } else {
                    itemBinder = new ContentBinder(itemBindings);
                    itemBinder.setOriginAffinity(getOriginAffinity());
                    itemBinders.put(itemBindingsKey, itemBinder);
                }
            }
        }
        return itemBinder;
    }

	@Override
	public View makeView() {
        View view;
        if (!TextUtils.isEmpty(layoutCell)) {
            FrameLayout layout = new FrameLayout(getActivity());
            layout.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            view = layout;
        } else {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
                    ImageSwitcher.LayoutParams.MATCH_PARENT,
                    ImageSwitcher.LayoutParams.MATCH_PARENT));
            view = imageView;
        }
		return view;
	}

    @Override
    public void onGroupChanged(String group) {
        try {
            loadConfiguration();
            currentIndex = 0;
            nextHeaderImage();
        } catch (Exception e) {
            Log.e(TAG, "Unable to load configuration " + getParameter(), e);
        }
    }
}
