package se.lanteno.dynapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionBarProvider;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DynappContentLoader;
import se.lanteno.dynapp.LanguageUpdate;
import se.lanteno.dynapp.OnBackPressedListener;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.action.UIBuilderActionHandler;
import se.lanteno.dynapp.backend.OnCacheUpdate;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.DynappContentProvider;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.content.NoValueException;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.EventBusHelper;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.EventHandler;
import se.lanteno.dynapp.helper.TooltipHelper;
import se.lanteno.dynapp.menu.MenuItemHandler;
import se.lanteno.dynapp.parallax.ParallaxGridView;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.parallax.ParallaxListView;
import se.lanteno.dynapp.parallax.ParallaxScrollView;
import se.lanteno.dynapp.parallax.ParallaxTabView;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.util.UIUtil;

/**
 * The base of any Dynapp fragment.
 * 
 * Takes care of setting the configuration, bindings, themes and a number of other things for the fragment. Extend this to create a fragment.
 * 
 * The DynappBaseFragment inflates the layout R.layout.base, or R.layout.base_parallax when a parallax layout is used.
 * 
 * Fragment init flow:
 * 
 * <pre>
 * {@code
 * 1. onCreateView is called.
 * 1.1 Themes are set {@link DynappBaseFragment#theme(RelativeLayout)}.
 * 2. {@link #addHeaderAndFooter(View)} is called when the view has been created.
 * 2.1 All header and footers are added to the layout.
 * 3. When onStart is called all event listeners are registered.
 * 4. When onStop is called all event listeners are unregistered.
 * }
 * </pre>
 * 
 */
public abstract class DynappBaseFragment extends Fragment implements OnGroupChanged, OnBackPressedListener, OnCacheUpdate {

	public static final String DATA_ITEMS = "data-items";
	public static final String DATA_OBJECTS = "data-objects";
	public static final String KEEP_AWAKE = "keepawake";
	public static final String DEFAULT = "default";
	private static final String TAG = DynappBaseFragment.class.getSimpleName();
	// Default header footer height in DP
	private static final int HEADER_FOOTER_HEIGHT = 32;
	/** Extra param */
	protected static final String EXTRA = "extra";
	/** Identifier towards which column in content list to use as key */
	public static final String TOOLTIP_CONTENTITEMKEY = "itemcontentkey";
	/** Unique ID */
	private static final String headerTag = UUID.randomUUID().toString();
	/** Unique ID */
	private static final String footerTag = UUID.randomUUID().toString();

	private ProgressBar progressBar;
	private FrameLayout contentFrame;
	private FrameLayout tooltipFrame;
	private Theme theme;
	private Action action;

	// State for scrolling images
	private ParallaxLayout parallaxLayout;
	/** Provides the content of this view. */
	private DynappContentProvider contentProvider;
	/**
	 * Group ids are unique per instance so that the data provider and language updates notify only
	 * this fragment.
	 */
	protected final String contentGroup = UUID.randomUUID().toString();
	protected final String languageGroup = UUID.randomUUID().toString();

	/** Cached value */
	private Object lastContent;
	private String lastContentName;
	/** Cached configuration, may be changed by events */
	private JSONObject configuration = null;
	private ImageView backgroundImage;
	private DataProvider dataProvider;
	private MenuItemHandler menuItemHandler;
	/** Indicates if the onshowaction has already been sent */
	private boolean hasInvokedOnShowAction = false;
	/** {@link EventHandler}s registered while this fragment is started */
	private List<EventHandler> eventListeners = new ArrayList<>();

	/**
	 * Build correct arguments for this fragment.
	 * 
	 * @param f
	 *            a fragment that extends DynappBaseFragment
	 * @param action
	 *            action contains all information needed to build the fragment
	 * @return the fragment
	 */

	public static <T extends Fragment> T prepareFragment(T f, Action action) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("action", action);
		f.setArguments(arguments);
		return f;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DataProvider.remove(getActivity(), contentGroup);
		LanguageUpdate.remove(getActivity(), languageGroup);
		if (contentProvider != null) {
			contentProvider.forget();
		}
	}

	/**
	 * Sets up the fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataProvider.register(getActivity(), this, contentGroup);
		LanguageUpdate.register(getActivity(), this, languageGroup);

		theme = ThemeBuilder.getInstance(getActivity());
		// Restore state
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("action")) {
			action = arguments.getParcelable("action");
		} else {
			Log.w(TAG, "NO ARGUMENTS!");
			// No action in the arguments, fall back to an empty action
			action = new Action();
		}

		// Generate the configuration
		refreshConfiguration();
		setHasOptionsMenu(hasMenuItems());
	}

	private boolean hasMenuItems() {
		return configuration != null && configuration.has("menu");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (hasMenuItems()) {
			menuItemHandler = new MenuItemHandler(getContext(), configuration, menu, getDataProvider());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// menuItemHandler is only created when the configuration has a "menu"; a fragment with a
		// menu of its own is asked for items it doesn't own too, and leaves them to the others.
		return menuItemHandler != null && menuItemHandler.handleItemAction(item, getOriginAffinity()) || super.onOptionsItemSelected(item);
	}

	/**
	 * The old provider is forgotten before a new one is made, so a provider that would otherwise
	 * stay registered to this fragment is released whenever the configuration is rebuilt.
	 */
	private void refreshConfiguration() {
		if (contentProvider != null) {
			contentProvider.forget();
			contentProvider = null;
		}
		// configuration may be null here; later code in this method and elsewhere checks for that
		// before reading it.
		configuration = action.getConfiguration(getDataProvider());
		if (configuration != null) {
			updateTitle();
			if (configuration.optBoolean(KEEP_AWAKE, false)) {
				Log.d(TAG, "Requesting keep awake for " + action);
				// The keep-awake flag is only ever added in this class, so it stays on the window
				// after this fragment goes away.
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		contentProvider = ContentProviderFactory.createProvider(getActivity(),
		        ConfigUtil.contentProviderType(configuration));
		// A null provider type is passed to the factory as the fallback, so contentProvider is
		// expected to be non-null by the time register is called.
		if (contentProvider == null) {
			contentProvider = ContentProviderFactory.createProvider(getActivity(), null);
		}

		contentProvider.register(this);

		// parallaxLayout is set only once addHeaderAndFooter has run, so this branch applies only
		// to refreshes after the view exists; it then assumes configuration is non-null.
		if (parallaxLayout != null) {
			JSONObject headerConfig = configuration.optJSONObject("header");
			if (headerConfig != null) {
				parallaxLayout.setZoomEnabled(headerConfig.optBoolean("zoom", true));
				boolean parallax = headerConfig.optBoolean("parallax", false);
				parallaxLayout.setParallaxEnabled(parallax);

				AbsListView list = getAbsListView();
				if (list instanceof ParallaxGridView) {
					((ParallaxGridView) list).setGridBackground(parallax ? createBackground() : null);
				} else if (list instanceof ParallaxListView) {
					((ParallaxListView) list).setListBackground(parallax ? createBackground() : null);
				} else if (getParallaxViewGroup() != null) {
					ViewGroup parallaxViewGroup = getParallaxViewGroup();
					if (parallaxViewGroup instanceof ParallaxScrollView) {
						ParallaxScrollView scrollView = (ParallaxScrollView) getParallaxViewGroup();
						// The scroll view's own background is moved into the parallax background
						// so it scrolls with the header instead of staying fixed; without parallax
						// it stays on the view.
						Drawable background = scrollView.getBackground();
						if (parallax) {
							UI.setBackground(scrollView, null);
						}
						if (background != null) {
							scrollView.setScrollBackground(parallax ? background : null);
						}
					}
				}
			}
		}
	}

	/**
	 * Updates the ActionBar title and subtitle.
	 * 
	 * Updates the header and caption for the view.
	 */
	private void updateTitle() {
		if (configuration != null && configuration.has("title") && !isHeaderFooter()) {
			String title = ValueResolver.getValue(getActivity(), configuration.optString("title"),
			        lastContent instanceof Content ? (Content) lastContent : null);
			String subtitle = ValueResolver.getValue(getActivity(), configuration.optString("subtitle"),
			        lastContent instanceof Content ? (Content) lastContent : null);

			UI.setActionbarTitleAndSubtitle((AppCompatActivity) getActivity(), getTheme(), title, subtitle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		createAndRegisterEventListeners();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterEventListeners();
	}

	/**
	 * Unregisters all listeners from the {@link EventBus}.
	 */
	private void unregisterEventListeners() {
		// Removing through the iterator empties the list while unsubscribing, so a later onStart
		// starts from no listeners.
		Iterator<EventHandler> i = eventListeners.iterator();
		while (i.hasNext()) {
			EventHandler item = i.next();
			getEventBus().unsubscribe(item);
			i.remove();
		}
	}

	/**
	 * Creates the {@link EventHandler}'s for this view and registers them on
	 * the {@link EventBus}
	 */
	private void createAndRegisterEventListeners() {
		// Listeners are built from the current content at start time; a bad entry is logged and
		// skipped without stopping the rest of the array.
		if (getConfiguration() != null && getConfiguration().has("eventlisteners")) {
			try {
				JSONArray eventListenersJSON = getConfiguration().getJSONArray("eventlisteners");
				for (int i = 0; i < eventListenersJSON.length(); i++) {
					try {
						JSONObject eventListenerConfig = eventListenersJSON.getJSONObject(i);
						EventHandler listener = EventHandler.create(getActivity(), eventListenerConfig,
						        getContentObject());
						getEventBus().subscribe(listener, listener.topic);

						// Mark as loaded
						this.eventListeners.add(listener);
						Log.e(TAG, "Added event listener: " + listener);
					} catch (JSONException e) {
						Log.e(TAG, "Could not create event listener", e);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Invalid eventlisteners configuration", e);
			}
		}
	}

	/**
	 * Inflate the layout for this fragment. Everything starts here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutId;
		if (useParallaxLayout()) {
			layoutId = R.layout.base_parallax;
		} else {
			layoutId = R.layout.base;
		}
		RelativeLayout view = (RelativeLayout) inflater.inflate(layoutId, container, false);

		backgroundImage = (ImageView) view.findViewById(R.id.backgroundImage);

		progressBar = (ProgressBar) view.findViewById(R.id.contentProgressBar);
		contentFrame = (FrameLayout) view.findViewById(R.id.content);
		tooltipFrame = (FrameLayout) view.findViewById(R.id.tooltip);

		theme(view);

		Object content = getContent();

		try {
			if (configuration != null) {
				if (configuration.has("bindings")) {
					addImplicitHeaderAndFooter(view, content instanceof Content ? (Content) content : null);
				}
				if (configuration.has("tooltip")) {
					addTooltip(view);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "could not parse bindings");
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (configuration != null) {
			handleOnShowAction();
		}
	}

	/**
	 * If configuration has an {@code onshowaction}, start it!
	 */
	private void handleOnShowAction() {
		// The show action runs at most once per fragment instance, and only once an action id is
		// present; resuming again does not repeat it.
		if (!hasInvokedOnShowAction) {
			// Invoke onShowAction (if defined)
			String actionId = configuration.optString("onshowaction");
			String param = configuration.optString("onshowparameter");
			String confirm = configuration.optString("onshowconfirm");
			if (!TextUtils.isEmpty(actionId)) {
				Content selection = getContentObject();
				new Action.Builder().setAction(getActivity(), actionId, selection)
				        .setParameter(getActivity(), param, selection).setSelection(selection)
				        .setConfirm(getActivity(), confirm, selection).buildAndHandle(getActivity());

				hasInvokedOnShowAction = true;
			}
		}
	}

	/**
	 * Adds tooltip functionality.
	 * 
	 * @param view
	 *            parent view
	 */
	private void addTooltip(RelativeLayout view) {
		JSONObject tooltipConfig = configuration.optJSONObject("tooltip");

		// "tooltip" may be an inline object or the name of a JSON file read through the data
		// provider; a read or parse failure skips the tooltip entirely.
		if (tooltipConfig == null) {
			// Try resolving by file name
			String tooltipName = configuration.optString("tooltip");
			if (!TextUtils.isEmpty(tooltipName)) {
				try {
					tooltipConfig = new JSONObject(getDataProvider().getString(tooltipName));
				} catch (IOException e) {
					Log.e(TAG, "Could not read tooltip configuration!", e);
					return;
				} catch (JSONException e) {
					Log.e(TAG, "Tooltip configuration not valid JSON!", e);
					return;
				}
			}
		}

		if (tooltipConfig != null) {
			String showmessagekey = tooltipConfig.optString("key", "message");

			int showCount = tooltipConfig.optInt("showcount", 1);
			// Only check on count if there is a valid key
			if ((!TextUtils.isEmpty(showmessagekey) || showCount == 0)
			        && (showCount == 0 || TooltipHelper.shouldShow(getActivity(), showmessagekey, showCount,
			                tooltipConfig.optString("showfrequency")))) {
				// Build tooltip!
				LoadTooltipTask load = new LoadTooltipTask(getActivity(), getDataProvider());
				load.execute(tooltipConfig);
			}
		}
	}

	/**
	 * Adds a header and a footer that dynapp created without having declared it
	 * in the configuration.
	 * 
	 * @param view
	 *            the view to add header or footer to
	 * @throws JSONException
	 */
	private void addImplicitHeaderAndFooter(RelativeLayout view, Content content) throws JSONException {
		// Bindings defined?
		ContentBinder contentBinder = new ContentBinder(configuration.getJSONArray("bindings"));
		contentBinder.setOriginAffinity(getOriginAffinity());
		if (contentBinder.hasBinding("header")) {
			FrameLayout headerContainer = (FrameLayout) view.findViewById(R.id.headerContainer);
			if (headerContainer != null) {
				TextView header = createImplicitHeaderFooter(R.id.header, "header");
				headerContainer.addView(header);
				theme.setBackgroundColor(getActivity(), header, "header", UI.dpToPx(getActivity(), HEADER_FOOTER_HEIGHT));

				if (theme.hasColor("headerText")) {
					header.setTextColor(theme.getColor("headerText"));
				}
				theme.setFont(header, "headerText");
			}
		}
		if (contentBinder.hasBinding("footer")) {
			FrameLayout footerContainer = (FrameLayout) view.findViewById(R.id.footerContainer);
			if (footerContainer != null) {
				TextView footer = createImplicitHeaderFooter(R.id.footer, "footer");
				footerContainer.addView(footer);
				theme.setBackgroundColor(getActivity(), footer, "footer", UI.dpToPx(getActivity(), HEADER_FOOTER_HEIGHT));
				theme.setFont(footer, "footerText");

				if (theme.hasColor("footerText")) {
					footer.setTextColor(theme.getColor("footerText"));
				}
			}
		}

		contentBinder.bind(getActivity(), view, content);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// UIBuilderActionHandler.RETURN_REQUEST_CODE is the request code this class treats as its
		// own; other results go to the superclass.
		if (requestCode == UIBuilderActionHandler.RETURN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Contained header and footer fragments never navigate back themselves, leaving that
			// to their host.
			if (action.getAffinity() == ViewAffinity.CONTAINED || data == null) {
				// NOP
			} else {
				// Is there an id we need to return towards?
				String toViewId = data.getStringExtra("toViewId");
				// A return target is followed only when it names another view and this activity is
				// not the task root, so there is something behind it to return to.
				if (toViewId != null && !toViewId.equals(getViewId()) && !getActivity().isTaskRoot()) {
					returnToView(toViewId);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private String getViewId() {
		return configuration != null ? configuration.optString("viewid", DEFAULT) : DEFAULT;
	}

	/**
	 * Returns to the first instance of a view with a specific id.
	 * 
	 * @param id
	 *            the referenced viewid
	 */
	protected void returnToView(String id) {
		new Action.Builder().setAction("return-to-view").setParameter(id).buildAndHandle(getActivity());
	}

	/**
	 * Adds a header, footer and keeps the ActionBar from overlapping the content view.
	 * 
	 * @param view
	 * @return the content view
	 */
	protected View addHeaderAndFooter(View view) {

		// Top padding keeps content below the action bar; contained views and views shown behind a
		// hidden toolbar get a top padding of 0 instead.
		if (!isHeaderFooter() && !displayBehindActionbar()) {
			// Add padding
			addActionBarPadding(view, 0);
		} else {
			// Add no padding
			view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
		}

		RelativeLayout container = null;

		if (view instanceof RelativeLayout) {
			container = (RelativeLayout) view;
		} else {
			Log.w(TAG, "Container is of unexpected kind: " + (view != null ? view.getClass().getSimpleName() : null));
		}

		if (configuration == null) {
			if (container != null) {
				View headerContainer = container.findViewById(R.id.headerContainer);
				if (headerContainer != null) {
					container.removeView(headerContainer);
				}
				View footerContainer = container.findViewById(R.id.footerContainer);
				if (footerContainer != null) {
					container.removeView(container.findViewById(R.id.footerContainer));
				}
			}

		} else {
			// An unused footer or header container is removed when empty so it takes no space in
			// the layout.
			if (configuration.optJSONObject("footer") != null) {
				addHeaderFooterFragment(view, configuration.optJSONObject("footer"), R.id.footerContainer);
			} else {
				FrameLayout footerContainer = (FrameLayout) view.findViewById(R.id.footerContainer);
				if (footerContainer != null && footerContainer.getChildCount() == 0 && container != null) {
					container.removeView(footerContainer);
				}
			}

			if (configuration.optJSONObject("header") != null) {
				addHeaderFooterFragment(view, configuration.optJSONObject("header"), R.id.headerContainer);
			} else {
				FrameLayout headerContainer = (FrameLayout) view.findViewById(R.id.headerContainer);
				if (headerContainer != null && headerContainer.getChildCount() == 0 && container != null) {
					container.removeView(headerContainer);
				}
			}

			AbsListView listView = getAbsListView();
			if (listView != null) {
				JSONObject headerConfig = configuration.optJSONObject("header");
				if (headerConfig != null) {
					// These lookups assume the parallax layout exists, which holds only when
					// useParallaxLayout selected R.layout.base_parallax.
					parallaxLayout = (ParallaxLayout) view.findViewById(R.id.parallaxLayout);
					parallaxLayout.setListView(listView);
					parallaxLayout.setZoomEnabled(headerConfig.optBoolean("zoom", true));
					boolean parallax = headerConfig.optBoolean("parallax", false);
					parallaxLayout.setParallaxEnabled(parallax);

					if (listView instanceof ParallaxGridView) {
						((ParallaxGridView) listView).setGridBackground(parallax ? createBackground() : null);
					} else if (listView instanceof ParallaxListView) {
						((ParallaxListView) listView).setListBackground(parallax ? createBackground() : null);
					}
				}
			} else if (getParallaxViewGroup() != null) {
				ViewGroup parallaxViewGroup = getParallaxViewGroup();
				JSONObject headerConfig = configuration.optJSONObject("header");
				if (headerConfig != null) {
					parallaxLayout = (ParallaxLayout) view.findViewById(R.id.parallaxLayout);
					parallaxLayout.setListView(parallaxViewGroup);
					parallaxLayout.setZoomEnabled(headerConfig.optBoolean("zoom", true));
					boolean parallax = headerConfig.optBoolean("parallax", false);
					parallaxLayout.setParallaxEnabled(parallax);

					if (parallaxViewGroup != null) {
						Drawable background = parallaxViewGroup.getBackground();
						// The view background is cleared only for parallax, so without parallax it
						// stays on the view and the parallax background is set to null.
						if (parallax) {
							UI.setBackground(parallaxViewGroup, null);
						}
						if (background != null) {
							if (parallaxViewGroup instanceof ParallaxScrollView) {
								((ParallaxScrollView) parallaxViewGroup).setScrollBackground(parallax ? background : null);
							} else if (parallaxViewGroup instanceof ParallaxTabView) {
								((ParallaxTabView) parallaxViewGroup).setTabBackground(parallax ? background : null);
							}
						}
					}
				}
			}
		}
		return view;
	}

	/**
	 * Sets up the parallax layout again for the parallax view group.
	 */
	protected void resetParallax(View view) {
		if (getParallaxViewGroup() != null) {
			ViewGroup parallaxViewGroup = getParallaxViewGroup();
			JSONObject headerConfig = configuration.optJSONObject("header");
			if (headerConfig != null) {
				parallaxLayout = (ParallaxLayout) view.findViewById(R.id.parallaxLayout);
				parallaxLayout.setListView(parallaxViewGroup);
				parallaxLayout.setZoomEnabled(headerConfig.optBoolean("zoom", true));
				boolean parallax = headerConfig.optBoolean("parallax", false);
				parallaxLayout.setParallaxEnabled(parallax);

				if (parallaxViewGroup instanceof ParallaxScrollView) {
					Drawable background = parallaxViewGroup.getBackground();
					if (parallax) {
						UI.setBackground(parallaxViewGroup, null);
					}
					if (background != null) {
						((ParallaxScrollView) parallaxViewGroup).setScrollBackground(parallax ? background : null);
					}
				}
			}
		}
	}

	/**
	 * Adds padding for the appbar
	 *
	 * @param view
	 * @param extraPadding
	 */
	protected void addActionBarPadding(View view, int extraPadding) {
		TypedValue tv = new TypedValue();
		if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			view.setPadding(view.getPaddingLeft(), actionBarHeight + extraPadding, view.getPaddingRight(), view.getPaddingBottom());

			// Without clipping to padding, scrolled content can show under the action bar rather
			// than being cut at the padding edge.
			if (view instanceof ViewGroup) {
				((ViewGroup) view).setClipToPadding(false);
			}
		}
	}

	protected AbsListView getAbsListView() {
		return null;
	}

	protected ViewGroup getParallaxViewGroup() {
		return null;
	}

	/**
	 * Should this view use the parallax view component layout? Override this in the sub classes
	 * 
	 * @return
	 */
	protected boolean useParallaxLayout() {
		return false;
	}

	/**
	 * Themes the fragment. Fetches theme values from {@link Theme} and their respective keys from the configuration.
	 * 
	 * 
	 * @param view
	 *            Root view.
	 */
	public void theme(RelativeLayout view) {

		if (!isHeaderFooter()) {
			ImageView image = (ImageView) view.findViewById(R.id.vendorLogo);

			// Themes vendor logo and background drawable
			if (usesCustomBackground()) {
				if (image != null) {
					// Hide logo
					image.setVisibility(View.INVISIBLE);
				}
			} else {
				// The vendor logo is skipped for dialogs, and on tablets for detail views.
				if (image != null && (UIUtil.isTablet(getActivity()) == false || action.getAffinity() != ViewAffinity.DETAIL)
				        && action.getAffinity() != ViewAffinity.DIALOG) {
					try {
						Drawable logo = theme.getThemeImage(getActivity(), "vendorLogo");
						image.setImageDrawable(logo);
						image.setVisibility(View.VISIBLE);
					} catch (IOException e) {
						// No image to set.
						Log.e(TAG, "Unable to set vendor icon");
					}
				}
			}

			UI.setBackground(view, createBackground());
			try {
				String effectivebackgroundImageKey = backgroundImageKey();
				if (!TextUtils.isEmpty(effectivebackgroundImageKey)) {
					backgroundImage.setImageDrawable(theme.getThemeImage(getActivity(), effectivebackgroundImageKey));
				} else {
					backgroundImage.setImageDrawable(null);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not load background image", e);
			}
		} else {
			// Remove header and footer vendor logo
			view.removeView(view.findViewById(R.id.vendorLogo));
		}
	}

	private Drawable createBackground() {
		Drawable background;
		background = theme.getBackground(getActivity(), backgroundColorKey());
		// Without a custom background, the colour and a centered "background" theme image are
		// stacked; either layer may be missing, leaving the LayerDrawable with one or none.
		if (usesCustomBackground() == false) {
			List<Drawable> layers = new ArrayList<>();
			if (background != null) {
				layers.add(background);
			}
			try {
				// This cast assumes the theme image is a BitmapDrawable; gravity only applies to
				// bitmaps.
				BitmapDrawable foreground = (BitmapDrawable) theme.getThemeImage(getActivity(), "background");
				if (foreground != null) {
					foreground.setGravity(Gravity.CENTER);
					layers.add(foreground);
				}
			} catch (IOException e) {
				Log.w(TAG, "Could not read background image", e);
			}

			background = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
		}
		return background;
	}

	/**
	 * Is the view using a custom background (image or color)?
	 * 
	 * @return {@code true} if there is a custom background image or color,
	 *         otherwise {@code false}
	 */
	private boolean usesCustomBackground() {
		JSONObject config = getConfiguration();
		return config != null && (config.has("background") || config.has("backgroundimage"));
	}

	/**
	 * Returns the key to use for looking up the background theme value
	 * 
	 * @return the color key
	 */
	protected String backgroundColorKey() {
		JSONObject config = getConfiguration();
		// An explicit "background" key wins; otherwise detail views use "backgroundDetail" and all
		// others "background".
		return config != null && config.has("background") ? config.optString("background") : action.getAffinity() == ViewAffinity.DETAIL ? "backgroundDetail"
		        : "background";
	}

	/**
	 * Returns the theme key to use for looking up the correct background image
	 * when set in the configuration
	 */
	private String backgroundImageKey() {
		JSONObject configuration = getConfiguration();
		return configuration != null ? configuration.optString("backgroundimage", null) : null;
	}

	/**
	 * Handles keyboard events.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Get the 'action' parameter for this view.
	 * 
	 * @return {@link String} action.
	 */
	public String getAction() {
		return action.getAction();
	}

	/**
	 * Get the 'parameter' parameter for this view.
	 * 
	 * @return {@link String} parameter (id).
	 */
	public String getParameter() {
		return action.getParameter();
	}

	/**
	 * Get the Content in string format from the this views content
	 * 
	 * @return {@link String} content string value
	 */
	public String getContentAsString() {
		Object content = getContent();
		return content != null ? content.toString() : null;
	}

	/**
	 * Returns the content for this view as a {@link Content} object
	 * 
	 * @return
	 */
	protected Content getContentObject() {
		Object content = getContent();
		if (content instanceof Content == false) {
			content = null;
		}
		return (Content) content;
	}

	/**
	 * Returns the content for this view as a {@link ContentList} object
	 * 
	 * @param contentKey
	 *            key to fetch content from
	 * @param contentListKey
	 *            column name to use as content list
	 * @return
	 */
	protected ContentList getContentList(String contentKey, String contentListKey) {
		Object content = getContent(contentKey);
		if (content instanceof ContentList == false) {
			if (content instanceof Content) {
				// An empty or null list key falls back to "items".
				String key = contentListKey != null && contentListKey.length() > 0 ? contentListKey : "items";
				try {
					content = ((Content) content).getObjects(key);
				} catch (NoValueException e) {
					Log.w(TAG, "No objects for key: " + key);
					content = null;
				}
			} else {
				content = null;
			}

		}
		return (ContentList) content;
	}

	/**
	 * Returns the content for this view as a {@link ContentList} object
	 * 
	 * @return
	 */
	public ContentList getContentList() {
		Object content = getContent();
		if (content == null) {
			Log.d(TAG, "No content");
			content = null;
		} else if (content instanceof ContentList == false) {
			if (content instanceof Content) {
				String key = getItemContentKey();
				try {
					content = ((Content) content).getObjects(key);
				} catch (NoValueException e) {
					Log.w(TAG, "No objects for key: " + key);
					content = null;
				}
			} else {
				content = null;
			}
		}
		return (ContentList) content;
	}

	protected String getItemContentKey() {
		String key = "items";
		// A configured TOOLTIP_CONTENTITEMKEY overrides the default "items" column.
		if (configuration != null && configuration.has(TOOLTIP_CONTENTITEMKEY)) {
			key = configuration.optString(TOOLTIP_CONTENTITEMKEY);
		}
		return key;
	}

	/**
	 * Resolves this view "content" parameter as an data item or returns null.
	 * 
	 * @return data item name or null
	 */
	public String getContentDataItem() {
		String result = null;
		if (configuration != null) {
			result = configuration.optString("content", null);
		}
		if (result == null) {
			result = action.getContent();
		}
		if (result == null) {
			// The action parameter counts as a data item only when it is not a "config-"
			// reference; otherwise the configuration's "content" is read again.
			if (action.getParameter() != null && !action.getParameter().startsWith("config-")) {
				result = action.getParameter();
			} else if (getConfiguration() != null) {
				result = getConfiguration().optString("content", null);
			}
		}
		// A name the data provider does not report as available yields null rather than an
		// unusable reference.
		result = getDataProvider().available(result) ? result : null;

		return result;
	}

	/**
	 * Resolves this view "content" parameter as a reference or uses content (possibly JSON).
	 * 
	 * @return a json string/file/or item in data-items
	 */
	public String getContentReference() {
		String result = null;
		if (configuration != null) {
			result = configuration.optString("content", null);
		}
		if (result == null) {
			result = action.getParameter();

		}
		// References prefixed "config-" name a configuration rather than content, so they are
		// dropped and the content is taken from the action instead.
		if (result != null && result.startsWith("config-")) {
			// Not a probable content reference
			result = null;
		}
		// An empty reference falls back in order to the action's content list as a JSON array
		// string, then its raw content, then its selection.
		if (TextUtils.isEmpty(result)) {
			// Try use content value from action
			ContentList contentList = action.getContentAsContentList();
			if (contentList != null) {
				result = contentList.toJsonArray().toString();
			} else if (action.getContent() != null) {
				result = action.getContent();
			} else {
				result = action.getSelection();
			}
		} else {
			// Can possible be a reference to a content on disk,
			// or a reference to a dynapp variable
			result = ValueResolver.getValue(getActivity(), result, null);
		}

		return result;
	}

	/**
	 * Returns a parsed {@link JSONContent} or {@link JSONContentList} based on
	 * the json string passed.
	 * 
	 * @param content
	 *            stringified json
	 * @return the parsed json object, or the string itself if not able to parse.
	 * @throws JSONException
	 *             if the string is neither a json object nor a json array
	 */
	private Object parseJson(String content) throws JSONException {
		Object result;
		// Only the first character selects the parser; malformed JSON after a valid opening brace
		// or bracket gives back the string, while any other start throws.
		if (content.startsWith("{")) {
			try {
				result = new JSONContent(content);
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse content");
				result = content;
			}
		} else if (content.startsWith("[")) {
			try {
				result = new JSONContentList(content);
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse content ", e);
				result = content;
			}
		} else {
			throw new JSONException("Could not parse json");
		}

		return result;
	}

	/**
	 * Returns the content for this view as a {@link Content} object or a
	 * {@link String} depending on content type.
	 * 
	 * @return the fetched content
	 */
	public Object getContent() {
		String reference = getContentReference();
		return getContent(reference);
	}

	/**
	 * Returns cached content or loads it
	 * 
	 * @param ref
	 *            the content reference
	 * @return cached content
	 */
	protected Object getContent(String ref) {
		// Content that fails to load falls through with result still equal to ref, so callers may
		// receive the reference string instead of a Content or ContentList.
		Object result = ref;
		if (ref == null) {
			result = null;
		} else if (ref.startsWith("{") || ref.startsWith("[")) {
			try {
				// Content reference is actually a json string
				lastContent = parseJson(ref);
				updateTitle();
				result = lastContent;
			} catch (JSONException e) {
				// Could not parse content
			}
		} else {
			try {
				// The cache is keyed on the reference name alone, so a repeated reference returns
				// the earlier result without asking the provider again; onGroupChanged clears
				// lastContent to force a reload.
				if (lastContent == null || !ref.equals(lastContentName)) {
					lastContent = contentProvider.getContent(ref);
					updateTitle();
					lastContentName = ref;
				}
				result = lastContent;

			} catch (IOException e) {
				// Could not fetch content
			}
		}
		return result;
	}

	protected DataProvider getDataProvider() {
		if (dataProvider == null) {
			dataProvider = new DataProvider(getActivity(), contentGroup);
		}
		return dataProvider;
	}

	/**
	 * Is this fragment contained in another fragment (header/footer)
	 * 
	 * @return {@code true} if contained, otherwise {@code false}
	 */
	public boolean isHeaderFooter() {
		return ViewAffinity.CONTAINED == action.getAffinity();
	}

	/**
	 * Returns the tag used when adding header and footer fragments.
	 * 
	 * @return the tag
	 */
	private String tagForContainerId(int containerId) {
		// Any other container id maps to a null tag.
		return R.id.footerContainer == containerId ? footerTag : R.id.headerContainer == containerId ? headerTag : null;
	}

	/**
	 * Adds header or footer fragment if header or footer exists in data <br />
	 * If fragment works as a footer it will add the footerTag <br />
	 * If fragment works as a header it will add the headerTag
	 * 
	 * @param container
	 *            Container where header or footer should be placed
	 * @param data
	 *            Data of header or footer
	 * @param viewId
	 *            viewId is different depending on whether view is header or
	 *            footer
	 */
	private void addHeaderFooterFragment(View container, JSONObject data, int viewId) {
		View fragmentContainer = container.findViewById(viewId);
		if (fragmentContainer != null) {

			// An existing child fragment under the same tag is kept rather than replaced, so
			// recreating the view does not add a second header or footer.
			Fragment oldFragment = getChildFragmentManager().findFragmentByTag(tagForContainerId(viewId));
			Fragment fragment = null;

			if (oldFragment == null) {
				Action headerFooterAction = new Action.Builder().fromJson(getActivity(), data, null).setOriginAction(getDynappAction()).setAffinity(ViewAffinity.CONTAINED).build(getActivity());
				fragment = UIBuilderFactory.getInstance(getActivity()).createFragment(headerFooterAction);
			}

			if (oldFragment != null || fragment != null) {

				boolean isTablet = UIUtil.isTablet(getActivity());

				// The "height" value is a percentage on phones and full-screen views, given to
				// recalculateHeight, but is read as dp on tablets otherwise; a missing or bad
				// value becomes 0.
				double heightPercentage = 0;
				String heightString = ValueResolver.getValue(getActivity(), data.optString("height"), null);
				if (!TextUtils.isEmpty(heightString)) {
					try {
						heightPercentage = Double.parseDouble(heightString);
					} catch (NumberFormatException e) {
						Log.w(TAG, "Could not resolve height: " + heightString, e);
					}
				}

				int height;
				if (isTablet && getDynappAction().getAffinity() != ViewAffinity.FULLSCREEN) {
					// The fractional part is dropped before the dp conversion, so 12.7 becomes 12
					// dp.
					height = UI.dpToPx(getActivity(), (int) heightPercentage);
				} else {
					height = UIUtil.recalculateHeight(getActivity().getApplicationContext(), heightPercentage);
				}

				RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.MATCH_PARENT, height);

				if (R.id.footerContainer == viewId) {
					headerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else if (R.id.headerContainer == viewId) {
					headerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				fragmentContainer.setLayoutParams(headerLayout);

				if (oldFragment == null) {
					getChildFragmentManager().beginTransaction().replace(viewId, fragment, tagForContainerId(viewId)).commit();
				}
			} else {
				Log.e(TAG, "Failed to create fragment");
			}
		}
	}

	/**
	 * The configuration of this fragment in json
	 * 
	 * @return the json.
	 */
	public JSONObject getConfiguration() {
		return configuration;
	}

	/**
	 * This fragment implements this interface and will receive this call when
	 * the {@link DataProvider} detects that content for this group has updated.
	 * 
	 * This implementation resets the cached configuration and forces a reload
	 * and updates event listeners.
	 */
	@Override
	public void onGroupChanged(String group) {
		// A content change invalidates the cached content and the data provider, then rebuilds
		// configuration and listeners because they may depend on the new data.
		Log.d(TAG, "Content updated");
		lastContent = null;
		dataProvider = new DataProvider(getActivity(), contentGroup);
		refreshConfiguration();
		// Listeners are unregistered before being recreated so the same topics are not subscribed
		// twice.
		unregisterEventListeners();
		createAndRegisterEventListeners();
	}

	/**
	 * Creates a {@link TextView} for the header or footer.
	 * 
	 * @param id
	 *            the ID
	 * @param tag
	 *            the TAG
	 * @return the TextView
	 */
	private TextView createImplicitHeaderFooter(int id, String tag) {
		TextView header = new TextView(getActivity());
		header.setId(id);
		header.setTag(tag);
		header.setVisibility(View.GONE);
		header.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		header.setMinHeight(UI.dpToPx(getActivity(), HEADER_FOOTER_HEIGHT));
		int padding = UI.dpToPx(getActivity(), 8);
		header.setPadding(padding, padding, padding, padding);
		return header;
	}

	/**
	 * Returns the theme of this view
	 * 
	 * @return {@link Theme}
	 */
	public Theme getTheme() {
		return theme;
	}

	/**
	 * Returns the layout configuration for this view. If a layout configuration
	 * is present in the view configuration that is returned, otherwise a new
	 * {@link JSONObject} is created and returned
	 * 
	 * @return the layout configuration. Will not return null.
	 */
	protected JSONObject getLayoutConfiguration() {
		JSONObject result;
		if (getConfiguration() != null) {
			JSONObject layoutJson = getConfiguration().optJSONObject("layout");
			if (layoutJson == null) {
				result = new JSONObject();
			} else {
				result = layoutJson;
			}
		} else {
			result = new JSONObject();
		}
		return result;
	}

	/**
	 * Returns the current {@link DynappContentProvider} type this fragment is
	 * using.
	 * 
	 * @return the content provider in use
	 */
	public DynappContentProvider getContentProvider() {
		return contentProvider;
	}

	/**
	 * Show the progress bar
	 */
	protected void showProgressBar() {
		if (progressBar != null) {
			if (contentFrame != null) {
				progressBar.setVisibility(View.VISIBLE);
				// The content frame is hidden and restored only when the subclass allows it, and
				// only when both views were found.
				if (hideContentWhenShowingProgressBar()) {
					contentFrame.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Hides the progress bar and reveals the content
	 */
	protected void hideProgressBar() {
		if (progressBar != null) {
			if (contentFrame != null) {
				progressBar.setVisibility(View.GONE);
				if (hideContentWhenShowingProgressBar()) {
					contentFrame.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sub classes can override this and return false to keep the content
	 * visible while the progress bar is shown (by default the content frame
	 * layout is hidden when the progress bar is shown)
	 * 
	 * @return
	 */
	protected boolean hideContentWhenShowingProgressBar() {
		return true;
	}

	/**
	 * Loads content asynchronously in a background thread
	 */
	protected void asyncLoadContent(DynappContentLoader loader) {
		// Need AsyncTask.SERIAL_EXECUTOR for API 11+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AsyncContentLoadTask(loader).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			new AsyncContentLoadTask(loader).execute();
		}
	}

	/**
	 * Returns the configuration string at the given key path.
	 * 
	 * @param keyPath
	 *            a key path e.g. 'content.holderstyle'
	 * @return string value
	 */
	protected String getConfigString(String keyPath) {
		return JSONUtil.getString(configuration, keyPath);
	}

	@Override
	public boolean onBackPressed() {
		boolean consumed = false;
		// Ask the header fragment
		Fragment header = getHeaderFragment();
		// The header is asked first; the footer only when the header does not consume the event.
		if (header instanceof OnBackPressedListener) {
			consumed = ((OnBackPressedListener) header).onBackPressed();
		}
		if (!consumed) {
			// Ask the footer fragment
			Fragment footer = getFooterFragment();
			if (footer instanceof OnBackPressedListener) {
				consumed = ((OnBackPressedListener) footer).onBackPressed();
			}
		}
		return consumed;
	}

	/**
	 * Returns the header fragment, or null if there is none.
	 * 
	 * @return
	 */
	private Fragment getHeaderFragment() {
		return getChildFragmentManager().findFragmentByTag(headerTag);
	}

	/**
	 * Returns the footer fragment, or null if there is none.
	 * 
	 * @return
	 */
	private Fragment getFooterFragment() {
		return getChildFragmentManager().findFragmentByTag(footerTag);
	}

	/**
	 * Returns the action this fragment was opened with
	 * 
	 * @return
	 */
	protected Action getDynappAction() {
		return action;
	}

	/*
	 * Gets the toolbar view from the activity this fragment is added to
	 * @return the shared toolbar, or null if not available
	 */

	protected Toolbar getActionBarToolbar() {
		FragmentActivity activity = getActivity();
		if (activity instanceof ActionBarProvider) {
			return ((ActionBarProvider) activity).getActionBarToolbar();
		}
		return null;
	}

	/*
	 * Determines whether the content should be displayed behind the action bar, or not.
	 * @return true, if the action bar is available but not visible.
	 */
	protected boolean displayBehindActionbar() {
		Toolbar bar = getActionBarToolbar();
		return bar != null && bar.getVisibility() != View.VISIBLE;
	}

	/*
	 * Gets the previous action origin view affinity, falling back to the current action affinity if the 
	 * origin is not specified. If the affinity is CONTAINED, but the origin is not specified, this indicate that the
	 * fragment is being used as a header or footer container.
	 * @return the original view affinity or UNKNOWN
	 */

	protected ViewAffinity getOriginAffinity() {
		// Contained fragments report their origin's affinity when known, so menu actions behave as
		// in the hosting view; with no action the result is UNKNOWN.
		return action != null ? action.getAffinity() == ViewAffinity.CONTAINED && action.getOriginAffinity() != null ? action.getOriginAffinity() : action.getAffinity()
		        : ViewAffinity.UNKNOWN;
	}

	/*
	 * Configures table separators for the supplied list view.
	 * @param listview
	 */

	protected void configureTableSeparators(ListView listview) {
		if (listview != null) {
			boolean showSeparators = true;
			JSONObject configuration = getConfiguration();
			if (configuration != null) {
				JSONObject layout = configuration.optJSONObject("layout");
				if (layout != null) {
					showSeparators = layout.optBoolean("showseparators", true);
				}
			}
			if (!showSeparators) {
				listview.setDivider(null);
				listview.setDividerHeight(0);
			} else {
				ThemeHelper.setDividerColor(getActivity(), getTheme(), listview);
			}
		}
	}

	/**
	 * Returns the {@link EventBus} for this application
	 * 
	 * @return
	 */
	public EventBus getEventBus() {
		return getActivity() instanceof EventBusProvider ? ((EventBusProvider) getActivity()).getEventBus() : EventBusHelper.EMPTY_BUS;
	}

	@Override
	public void onCacheUpdate(Action action) {
		// The cache has been updated, setup with the new data
		this.action = action;
		refreshConfiguration();
	}

	/**
	 * A simple async task to load data in a background thread and trigger the onLoaded method when the data has been loaded
	 * 
	 */
	private class AsyncContentLoadTask extends AsyncTask<Void, Void, Object> {
		private final DynappContentLoader loader;

		public AsyncContentLoadTask(DynappContentLoader loader) {
			this.loader = loader;
		}

		@Override
		protected void onPreExecute() {
			if (loader.shouldShowProgressBar()) {
				showProgressBar();
			}
			loader.onPreLoad();
		}

		@Override
		protected Object doInBackground(Void... args) {
			// Load content in background thread
			return loader.loadContent();
		}

		@Override
		protected void onPostExecute(Object content) {
			if (loader.shouldShowProgressBar()) {
				hideProgressBar();
			}
			loader.onLoaded(content);
		}
	}

	/**
	 * Responsible for loading the tooltip content
	 */
	private class LoadTooltipTask extends AsyncTask<JSONObject, Void, JSONObject> {

		ContentList content;
		int cellIndex;
		DataProvider dataProvider;
		Context context;

		public LoadTooltipTask(Context context, DataProvider dataProvider) {
			super();
			this.dataProvider = dataProvider;
			this.context = context;
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			if (args.length > 0) {
				JSONObject config = args[0];
				content = TooltipHelper.loadTooltipContent(config, dataProvider);
				// With no content the size is passed as 0.
				cellIndex = TooltipHelper.getNextDisplayedIndex(context, config, content != null ? content.size() : 0);
				return args[0];
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(JSONObject tooltipConfig) {
			// onPostExecute assumes a non-null config, which holds because addTooltip always
			// passes one argument.
			String cell = null;
			int height = -1;
			JSONObject tooltipLayout = tooltipConfig.optJSONObject("layout");
			if (tooltipLayout != null) {
				cell = tooltipLayout.optString("cell");
				height = tooltipLayout.optInt("height", -1);
			}

			Content itemContent = null;
			if (content != null) {
				// An index past the end leaves itemContent null, so the tooltip is bound with no
				// item.
				if (cellIndex < content.size()) {
					itemContent = content.get(cellIndex);
				}
			}

			// Create content.
			boolean showIcon = false;
			View view;
			ContentBinder binder;
			if (TextUtils.isEmpty(cell)) {
				cell = "cell-tooltip-default";
				String tooltipIcon = tooltipConfig.optString("icon");
				// The default cell shows an icon only when the configuration gives no icon of its
				// own.
				if (TextUtils.isEmpty(tooltipIcon)) {
					showIcon = true;
				}
				binder = TooltipHelper.getDefaultTooltipBinder(getActivity(), itemContent, tooltipConfig, showIcon, tooltipIcon);
			} else {
				JSONArray bindings = JSONUtil.getJSONArray(tooltipConfig, "itembindings");
				binder = new ContentBinder(bindings);
			}
			view = UIBuilderFactory.getInstance(context).createView(context, tooltipFrame, cell, R.layout.tooltip, binder, itemContent, null);

			tooltipFrame.addView(view);
			tooltipFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, TooltipHelper
			        .getTooltipLayoutGravity(tooltipConfig)));
			TooltipHelper.setTooltipActions(context, tooltipConfig, itemContent, showIcon, view, tooltipFrame);
			TooltipHelper.slideInWithAnimation(tooltipFrame, tooltipConfig);
		}
	}
}
