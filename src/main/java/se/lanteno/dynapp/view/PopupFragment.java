package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellLayoutChangedHandler;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;

/**
 * Fragment that cycles through the configured popups in one container, alternating a hidden period
 * and a shown period by chaining two animations with two one-shot timers.
 */
public class PopupFragment extends DynappBaseFragment
		implements CellLayoutChangedHandler.OnCellLayoutChangedListener {
	private static final String TAG = PopupFragment.class.getSimpleName();

	// Default configuration
	private double upPeriod = 5.0;
	/**
	 * Periods are in seconds and may be overridden by "upperiod" and "downperiod" in the
	 * configuration; they are multiplied by 1000 to get timer milliseconds, so 2.0 gives 2000 ms.
	 */
	private double downPeriod = 2.0;

	private CellLayoutChangedHandler cellLayoutChangedHandler;

	protected Animation popDownAnimation;
	protected Animation popUpAnimation;
	private CountDownTimer popUpTimer;
	private CountDownTimer popDownTimer;
	private FrameLayout popupContainer;

	private List<Popup> popups;
	/**
	 * Index of the popup to show next; it wraps modulo the list size and is reset to 0 only in
	 * reload().
	 */
	private int currentPopup = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cellLayoutChangedHandler = new CellLayoutChangedHandler(getActivity(), this);

		loadConfiguration();
	}

	private void loadConfiguration() {
		// The list is replaced before the null check, so a missing configuration leaves an empty
		// list rather than null, and the size checks elsewhere stay valid.
		popups = new ArrayList<>();

		JSONObject configuration = this.getConfiguration();
		if (configuration == null) {
			return;
		}

		// Populate popup configuration from configuration
		upPeriod = configuration.optDouble("upperiod", upPeriod);
		downPeriod = configuration.optDouble("downperiod", downPeriod);

		JSONArray popups;
		try {
			// Check for general popup field
			popups = configuration.getJSONArray("popups");
		} catch (JSONException e) {
			Log.e(TAG, "Failed to load popup configuration");
			return;
		}

		// A popup entry that fails to parse is logged and skipped, so the list can be shorter than
		// the "popups" array.
		for (int i = 0; i < popups.length(); i++) {
			// Read popup content
			try {
				JSONObject jsonContent = popups.getJSONObject(i);

				JSONObject jsonPopup = popups.getJSONObject(i);

				// Get cell from layout object
				JSONObject layout = jsonPopup.optJSONObject("layout");
				if (layout != null) {
					String cell = layout.optString("cell");
					// Every cell named in a layout is registered so that a change to its layout
					// triggers onCellLayoutChanged and a full reload.
					cellLayoutChangedHandler.addCell(cell);
				}

				// Extract content
				String contentString = ValueResolver.getValue(getActivity(),
						jsonContent.optString("content"), null);

				ContentList contentList = getContentList(contentString,
						jsonPopup.optString("itemcontentkey", null));

				// Create popup
				this.popups.add(
						new Popup(getActivity(), contentList, jsonPopup, getOriginAffinity()));
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse popup", e);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		cancelTimers();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Make sure we show next popup from position we left
		nextPopup();

		// popUpAnimation is created in setUpPopups from onCreateView, so this relies on the view
		// existing before onResume.
		if (popups.size() > 0) {
			popupContainer.startAnimation(popUpAnimation);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup contentFrame = (ViewGroup) contentView.findViewById(R.id.content);
		View view = inflater.inflate(R.layout.popup, contentFrame, true);

		popupContainer = (FrameLayout) view.findViewById(R.id.popupContainer);

		// Registration is paired with unregister() in onDestroyView, so it follows the view
		// lifecycle rather than the fragment lifecycle.
		cellLayoutChangedHandler.register();
		setUpPopups();

		return addHeaderAndFooter(contentView);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		cellLayoutChangedHandler.unregister();
	}

	/**
	 * Loads the popup animations and sets up the timers that chain them:
	 * the popup stays hidden for downPeriod seconds and visible for upPeriod seconds.
	 */
	private void setUpPopups() {
		// Prime viewscope from start
		if (popups.size() > 0) {
			// Visibility is set before the animations are loaded, so an empty list keeps the
			// container gone and no animation is started for it.
			popupContainer.setVisibility(View.VISIBLE);
		} else {
			popupContainer.setVisibility(View.GONE);
		}

		// Load the animations
		popDownAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.popdown);
		popUpAnimation = AnimationUtils
				.loadAnimation(getActivity(), R.anim.popup);

		// Add listener to fire the animations after each other
		popDownAnimation.setAnimationListener(animationListener);
		popUpAnimation.setAnimationListener(animationListener);

		// Set the uptimer (for how long the popup stays hidden)
		popUpTimer = new CountDownTimer((long) (downPeriod * 1000),
				(long) (downPeriod * 1000)) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Do nothing.
			}

			@Override
			public void onFinish() {
				// Start popup up animation
				popupContainer.startAnimation(popUpAnimation);
			}

		};

		// This first down timer uses downPeriod; each call to nextPopup replaces it with an
		// upPeriod timer for later cycles.
		setPopDownTimer((int) (downPeriod * 1000));
	}

	/**
	 * Show next popup in the container
	 */
	private void nextPopup() {
		// Check for available popups
		if (popups.size() > 0) {
			// Find next view
			Popup current;

			// Clear parent container
			popupContainer.removeAllViews();

			// Find next popup
			for (int i = 0; i < popups.size()
					&& popups.get(currentPopup).size() == 0; i++) {
				// The loop stops after at most popups.size() steps; if every popup is empty,
				// currentPopup lands back on a popup of size 0.
				currentPopup = (currentPopup + 1) % popups.size();
			}

			// Get popup from list
			current = popups.get(currentPopup);

			// Create view
			try {
				// Get content for the popup
				final Content content = current.next();
				// A null content stops the whole cycle: both timers are cancelled and the
				// container stays hidden until onResume or reload.
				if (content != null) {
					View view = UIBuilderFactory.getInstance(getActivity()).createView(getActivity(),
							popupContainer, current.getCell(), R.layout.popup, current.getBinder(),
							content, null);

					if (view != null) {
						popupContainer.addView(view);
						if (current.getAction() != null) {
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									current.handle(getActivity());
								}
							});
						}
					}
				} else {
					// Disable timers and hide popup
					cancelTimers();
					popupContainer.setVisibility(View.GONE);
					return;
				}
			} catch (JSONException e) {
				Log.e(TAG, "Unable to load popup.", e);
			}

			// Set the downtimer
			setPopDownTimer((int) (upPeriod * 1000));
			// The index advances only after a popup has been shown, so onResume continues from the
			// popup after the last one displayed.
			currentPopup = (currentPopup + 1) % popups.size();
		}
	}

	private void setPopDownTimer(int time) {
		// The interval equals the total time, so onTick has no work to do and only onFinish
		// matters.
		popDownTimer = new CountDownTimer(time, time) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Do nothing.
			}

			@Override
			public void onFinish() {
				// Start popup down
				popupContainer.startAnimation(popDownAnimation);
			}

		};
	}

	/**
	 * Chains the popup animations and timers
	 */
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			if (animation.equals(popUpAnimation)) {
				popupContainer.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The hide step swaps in the next popup while the container is out of view, then waits
			// downPeriod before popping up again.
			if (animation.equals(popDownAnimation)) {
				// Show next view
				nextPopup();
				// Start the popUpTimer unless nextPopup stopped the cycle and hid the container
				if (popupContainer.getVisibility() != View.GONE) {
					popUpTimer.start();
				}
				// Hide the container
				popupContainer.setVisibility(View.GONE);
			} else if (animation.equals(popUpAnimation)) {
				popDownTimer.start();
			}

		}
	};

	@Override
	public void onGroupChanged(String group) {
		super.onGroupChanged(group);

		reload();
	}

	@Override
	public void onCellLayoutChanged() {
		reload();
	}

	// Reloads the popups from the configuration
	private void reload() {
		cancelTimers();
		// Clearing the animation stops a cycle in progress so that its end listener cannot start a
		// timer alongside the new cycle.
		popupContainer.clearAnimation();

		loadConfiguration();

		// Reset current popup index
		currentPopup = 0;
		// Prime viewscope from start
		setUpPopups();

		// The container is hidden after setUpPopups; the pop-up animation's onAnimationStart makes
		// it visible again.
		popupContainer.setVisibility(View.GONE);

		if (popups.size() > 0) {
			nextPopup();
			popupContainer.startAnimation(popUpAnimation);
		}
	}

	private void cancelTimers() {
		if (popUpTimer != null) {
			popUpTimer.cancel();
		}
		if (popDownTimer != null) {
			popDownTimer.cancel();
		}
	}

	public static class Creator implements ViewCreator {
		@Override
		public PopupFragment create(Action action) {
			return DynappBaseFragment.prepareFragment(new PopupFragment(), action);
		}

		@Override
		public ViewAffinity defaultAffinity() {
			return ViewAffinity.MASTER;
		}
	}
}
