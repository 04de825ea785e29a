/*
 * Hosts one screen of the app, driven by the Action that ActivityHelper reads from the intent or
 * the saved state. onCreate picks a single-pane or master/detail layout and either re-attaches a
 * saved fragment (restoreContent) or builds a new one through UIBuilder (reloadContent), then sets
 * up the toolbar, drawer, theme and shake detection. Theme, group and message updates arrive
 * through listener callbacks, and isPaused decides whether they act at once or wait. While paused,
 * a reload is recorded in needsReloadContent and onResume carries it out. On tablets with a MASTER
 * root action, detail and contained actions are placed into the detail pane by handleAction.
 */
package se.lanteno.dynapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.action.OpenLockActionHandler;
import se.lanteno.dynapp.activity.DrawerHandler;
import se.lanteno.dynapp.activity.FragmentHandler;
import se.lanteno.dynapp.backend.CacheUpdateBroadcast;
import se.lanteno.dynapp.backend.OfflineHelper;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.DefaultContent;
import se.lanteno.dynapp.content.DynappContentProvider;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.content.LazyLoadingContent;
import se.lanteno.dynapp.content.store.ContentModificationStore;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.EventSubscriber;
import se.lanteno.dynapp.event.ForegroundDetector;
import se.lanteno.dynapp.event.SceneEventBus;
import se.lanteno.dynapp.helper.ActivityHelper;
import se.lanteno.dynapp.helper.DrawerHelper;
import se.lanteno.dynapp.helper.DynappMessageHelper;
import se.lanteno.dynapp.helper.ShakeHelper;
import se.lanteno.dynapp.helper.SplashHelper;
import se.lanteno.dynapp.helper.ThemeUpdateHelper;
import se.lanteno.dynapp.helper.UpdateHelper;
import se.lanteno.dynapp.util.AppUtil;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.UIUtil;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.EmptyFragment;

public class DynappActivity extends AppCompatActivity implements ThemeUpdateHelper.ThemeUpdateListener, ActionHandlingActivity,
		DrawerHandler, FragmentHandler, ActivityHelper.UpdateListener, ActionBarProvider,
		EventBusProvider, Identifieable, EventSubscriber {

	private final static String TAG = DynappActivity.class.getSimpleName();

	private ActivityHelper activityHelper;

	private DrawerHelper drawerHelper;

	private UpdateHelper updateHelper;

	private ShakeHelper shakeHelper;

	private ThemeUpdateHelper themeUpdateReceiver;

	private SplashHelper splashHelper;

	private Toolbar toolbar;

	private View divider;

	/**
	 * Set by themeUpdated and onGroupUpdate while the activity is paused, and cleared by onResume
	 * just before it reloads, so updates that arrive off screen cause exactly one reload.
	 */
	private boolean needsReloadContent = false;
	/**
	 * Starts true, so callbacks that arrive before the first onResume are deferred rather than
	 * touching the fragments.
	 */
	private boolean isPaused = true;

	private SceneEventBus eventBus;

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		activityHelper.saveInstanceState(outState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Events are scoped to this activity and pass on to the application-wide bus. The cast
		// fails with ClassCastException unless the Application implements EventBusProvider.
		eventBus = new SceneEventBus(((EventBusProvider) getApplication()).getEventBus());
		Localization.init(this);
		Environment.init(this);
		ContentModificationStore.init(this);

		activityHelper = new ActivityHelper(this, this, getIntent(), savedInstanceState);
		// With no action the activity finishes at once and the helpers created below stay null.
		if (activityHelper.getAction() == null) {
			Log.w(TAG, "Started without action!");
			finish();
		} else {
			AppUtil.installHttpResponseCache(this);

			drawerHelper = new DrawerHelper(this, activityHelper.getRootGroup(), activityHelper.isRoot());
			updateHelper = new UpdateHelper(this);
			themeUpdateReceiver = ThemeUpdateHelper.createAndRegister(this, this);

			// Both branches of restoreContent call setContentView before they look for a saved
			// fragment, so a layout exists even when it returns false and reloadContent must build
			// a fresh fragment. The toolbar lookup below depends on that layout.
			if (!restoreContent()) {
				reloadContent();
			}

			useToolbarAsActionBar();

			theme();

			// Root screens get an empty title, and other screens get the action's title.
			UI.setActionBarTitle(this, ThemeBuilder.getInstance(this),
					activityHelper.isRoot() ? "" : activityHelper.getAction().getTitle());

			drawerHelper.update(toolbar);

			// Short-circuit order matters here: showSplash only runs for a fresh start with a
			// splash configured. The message is displayed here only when no splash was shown.
			if (activityHelper.isRestarted() || activityHelper.getSplash() == null || !showSplash())
				DynappMessageHelper.displayMessageIfChanged(this, new DataProvider(this));

			// A screen opened by the shake action does not listen for shakes itself.
			if (!activityHelper.isShakeAction())
				shakeHelper = new ShakeHelper(this);

			ActivityHelper.updateActionBarVisibility(this, activityHelper.getConfiguration());

			// Only the root activity starts preloading the offline cache.
			if (activityHelper.isRoot())
				OfflineHelper.getInstance(this).preloadCache();
		}
	}

	private void updateDividerVisibility() {
		if (divider != null) {
			final JSONObject configuration = activityHelper.getConfiguration();
			// A missing configuration or a missing "hidedivider" key leaves the divider visible.
			final boolean hideDivider = configuration != null ? configuration.optBoolean("hidedivider", false) : false;
			divider.setVisibility(hideDivider ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppUtil.getGlobalMenuHandler(this).onCreateOptionsMenu(this, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		activityHelper.updateCurrentActivity();
		// Paired with the unsubscribe in onStop, so onEvent only receives application state events
		// while the activity is started.
		eventBus.subscribe(this, "event:application/state");
	}

	@Override
	public void onStop() {
		super.onStop();

		activityHelper.removeCurrentActivity();
		eventBus.unsubscribe(this);

		AppUtil.flushHttpResponseCacheToDisc();
	}

	private boolean showSplash() {
		// Created lazily and kept in the field so that onDestroy can release it.
		if (splashHelper == null)
			splashHelper = new SplashHelper(this);
		return splashHelper.showSplash(activityHelper.getSplash());
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Only the device credential request is handled here, and every other request code just
		// goes to super.
		case OpenLockActionHandler.DEVICE_CREDENTIAL_REQUEST_CODE:
			OpenLockActionHandler.handleDeviceCredentialResult(resultCode, requestCode);
			break;
		}
	}

	/**
	 * Restore content after a recreate() call.
	 *
	 * @return true if content was restored or false if it wasn't
	 */
	protected boolean restoreContent() {
		final FragmentManager fm = getSupportFragmentManager();

		// In the master/detail branch, the fragment the manager restored is left in place, and
		// only the configuration and divider are refreshed. The single-pane branch re-adds the
		// fragment with replace.
		if (UIUtil.useMasterDetailLayout(this, activityHelper.getAction().getAffinity())) {
			setContentView(!drawerHelper.hasDrawerAction() ? R.layout.master_detail_layout : R.layout.drawer_master_detail_layout);
			divider = findViewById(R.id.divider);

			final Fragment master = fm.findFragmentByTag(activityHelper.getFragmentTag());
			if (master == null) {
				return false;
			}

			activityHelper.reloadConfiguration();
			updateDividerVisibility();

		} else {
			// Both the drawer layout and the single-pane layout must contain R.id.content_frame.
			int layout = R.id.content_frame;
			if (drawerHelper.hasDrawerAction()) {
				setContentView(R.layout.drawer);
			} else {
				setContentView(R.layout.single_pane_layout);
			}

			final Fragment fragment = fm.findFragmentByTag(activityHelper.getFragmentTag());
			if (fragment == null) {
				return false;
			}

			final FragmentTransaction ft = fm.beginTransaction();
			ft.replace(layout, fragment, activityHelper.getFragmentTag());
			ft.commit();
		}


		// Reached only when a fragment was found. On the false paths, reloadContent creates the
		// drawer instead.
		drawerHelper.createDrawer(activityHelper.getDrawerTag());

		return true;
	}

	private void useToolbarAsActionBar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);

			// Up navigation is shown on every screen except the root.
			if (!activityHelper.isRoot()) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				useThemeUpIcon();
			}
		}

		ActivityHelper.updateActionBarVisibility(this, activityHelper.getConfiguration());
	}

	private void useThemeUpIcon() {
		try {
			Drawable back = ThemeBuilder.getInstance(this).getThemeImage(this, "back");
			if (back != null) {
				if (back instanceof BitmapDrawable) {
					// The theme's back image is scaled to a square half the action bar height; for
					// example, a 112 px bar gives a 56×56 bitmap. Drawables that are not bitmaps
					// are used at their own size.
					final int maxSize = (int) (1 * UI.actionbarHeight(this) / 2.0);
					back = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(((BitmapDrawable) back).getBitmap(), maxSize, maxSize, true));
				}
				toolbar.setNavigationIcon(back);
			}
		} catch (IOException e) {
			// ignore
		}

		// Whichever icon ends up set, the theme's or the default, is tinted with the theme's title
		// color.
		Drawable back = toolbar.getNavigationIcon();
		if (back != null) {
			back.setColorFilter(ThemeBuilder.getInstance(this).getColor("title"), PorterDuff.Mode.SRC_ATOP);
		}
	}

	public void reloadContent() {
		// The configuration is reloaded first, so the divider and action bar visibility below use
		// fresh values.
		activityHelper.reloadConfiguration();
		final JSONObject configuration = activityHelper.getConfiguration();

		updateDividerVisibility();
		ActivityHelper.updateActionBarVisibility(this, configuration);

		FragmentManager fm = getSupportFragmentManager();
		UIBuilder uiBuilder = UIBuilderFactory.getInstance(this);
		Fragment f = uiBuilder.createFragment(activityHelper.getAction());
		int layout = R.id.content_frame;
		// In master/detail the new fragment goes into the master pane, and the detail pane is
		// reset to its default before the master transaction is committed.
		if (UIUtil.useMasterDetailLayout(this, activityHelper.getAction().getAffinity())) {
			layout = R.id.master_pane;
			resetDefaultDetailView();
		}

		// If the builder returns no fragment, the fragment already in the container stays.
		if (f != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(layout, f, activityHelper.getFragmentTag());
			ft.commit();
		}

		drawerHelper.createDrawer(activityHelper.getDrawerTag());
		drawerHelper.update(toolbar);
	}

	public void resetDefaultDetailView() {
		JSONObject configuration = activityHelper.getConfiguration();
		if (configuration == null)
			configuration = new JSONObject();

		boolean created = false;
		// Builds the default detail action from the "defaultdetail*" configuration keys and reuses
		// the current action's content. Content starting with "{" is parsed as a JSON object.
		// Content starting with "[" is parsed as a list and wrapped under "items"; for example,
		// "[1,2]" becomes a DefaultContent whose "items" is that list. Anything else is treated as
		// an identifier loaded lazily through the configured provider.
		final String action = configuration != null ? configuration.optString("defaultdetailaction", null) : null;
		if (!TextUtils.isEmpty(action)) {
			final Action JSONAction = activityHelper.getAction();
			Content c = null;

			final String content = JSONAction.getContent();
			if (!TextUtils.isEmpty(content)) {
				try {
					if (content.startsWith("{"))
						c = new JSONContent(content);
					if (c == null && content.startsWith("[")) {
						ContentList cl = new JSONContentList(content);
						DefaultContent d = new DefaultContent();
						d.put("items", cl);
						c = d;
					}

					if (c == null) {
						DynappContentProvider cp = ContentProviderFactory.createProvider(this, ConfigUtil.contentProviderType(configuration));
						if (cp == null) {
							// Falls back to the default provider when the configured provider type
							// yields none.
							cp = ContentProviderFactory.createProvider(this, null);
						}
						c = new LazyLoadingContent(cp, content);
					}
				} catch (JSONException e) {
					// On a parse failure the error is logged and the action is built with whatever
					// content was set before the exception, which may be null.
					Log.e(TAG, "Could not read content", e);
				}
			}
			final String parameters = configuration.optString("defaultdetailparameter", null);
			final String confirm = configuration.optString("defaultdetailconfirm", null);
			final String contentIdentifier = configuration.optString("defaultdetailcontent", null);
			final String viewAffinity = configuration.optString("defaultdetailaffinity", null);

			Action.Builder b = new Action.Builder()
					.setAction(action)
					.setContent(this, contentIdentifier, c)
					.setParameter(parameters)
					.setConfirm(this, confirm);
			if (!TextUtils.isEmpty(viewAffinity))
				b.setAffinity(this, viewAffinity, c);
			else
				b.setAffinity(ViewAffinity.CONTAINED);
			created = b.build(this).handle(this);
		}

		// An empty placeholder fills the detail pane when there is no default action, when
		// handling it failed, or when its name does not start with "view-". When created is false
		// the check short-circuits, so a null action is never dereferenced.
		if (!created || !action.startsWith("view-")) {
			final EmptyFragment f = EmptyFragment.newInstance(ViewAffinity.DETAIL);
			getSupportFragmentManager().beginTransaction().replace(R.id.detail_pane, f, activityHelper.getDetailTag()).commit();
		}
	}

	public void theme() {
		Theme theme = ThemeBuilder.getInstance(this);
		// The toolbar takes the theme's "tint" background, and the drawer is themed separately.
		UI.setBackground(toolbar,
				theme.getBackground(this, "tint"));

		drawerHelper.theme();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The global menu handler gets the first chance at every item, and anything it handles
		// returns true.
		if (!AppUtil.getGlobalMenuHandler(this).onOptionsItemSelected(this, item)) {
			switch (item.getItemId()) {
				case android.R.id.home:
					final String parentView = activityHelper.getParentView();
					// Home finishes the screen when there is no parent view. Otherwise it runs a
					// "return-to-view" action with the parent view as parameter and returns
					// whether that action was handled.
					if (TextUtils.isEmpty(parentView))
						finish();
					else {
						final boolean handled = new Action.Builder().setAction("return-to-view")
								.setParameter(parentView)
								.build(this)
								.handle(this);
						return handled;
					}
					return true;

				default:
					return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FragmentManager fm = getSupportFragmentManager();
		// Key events go first to the main fragment, and only when it is a DynappBaseFragment. The
		// detail pane fragment does not receive them here.
		Fragment fragment = fm.findFragmentByTag(activityHelper.getFragmentTag());
		if (fragment != null && fragment instanceof DynappBaseFragment) {
			DynappBaseFragment dynappFragment = (DynappBaseFragment) fragment;
			if (dynappFragment.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppUtil.getGlobalMenuHandler(this).shouldUpdateMenu(this))
			supportInvalidateOptionsMenu();

		activityHelper.updateCurrentActivity();

		isPaused = false;
		if (needsReloadContent) {
			// The flag is cleared before reloading, so a pending reload runs once.
			needsReloadContent = false;
			reloadContent();
		}

		// Debuggable builds start the UpdateHelper, which onPause stops again. Other builds call
		// SyncStart.checkMaybe instead.
		if (AppUtil.isDebuggable(this))
			updateHelper.start();
		else {
			SyncStart.checkMaybe(this);
		}

		// Only the root activity offers an upgrade. It passes a launch intent with the RELOAD
		// category and clear-top, clear-task and no-animation flags.
		if (activityHelper.isRoot()) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			intent.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_CLEAR_TASK |
							Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addCategory("se.lanteno.dynapp.category.RELOAD");
			Upgrade.show(this, false, intent);
		}

		if (shakeHelper != null)
			shakeHelper.start();

		// Each resume and pause is reported to the ForegroundDetector with this activity's bus.
		ForegroundDetector.getInstance().onResume(eventBus);

		// Registered on each resume and unregistered in onPause, so the receiver is active only
		// while the activity is in the foreground.
		activityHelper.registerConnectivityReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();

		ForegroundDetector.getInstance().onPause(eventBus);

		activityHelper.removeCurrentActivity();

		this.isPaused = true;
		updateHelper.stop();

		if (shakeHelper != null)
			shakeHelper.pause();

		activityHelper.unregisterConnectivityReceiver();
	}

	@Override
	public void onBackPressed() {
		// Back goes first to the detail fragment and then to the main fragment, each only if it
		// implements OnBackPressedListener and consumes the event. After that comes the parent
		// view, and then the default behavior. Only null counts as having no parent view here, so
		// an empty string still takes the "return-to-view" path.
		if (backFragment(activityHelper.getDetailTag()) || backFragment(activityHelper.getFragmentTag()))
			return;

		final String parentView = activityHelper.getParentView();
		if (parentView != null) {
			new Action.Builder().setAction("return-to-view")
					.setParameter(parentView)
					.build(this)
					.handle(this);
		} else {
			super.onBackPressed();
		}
	}

	private boolean backFragment(final String tag) {
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		// A missing fragment, or one that is not a listener, counts as not handled.
		return fragment instanceof OnBackPressedListener ? ((OnBackPressedListener) fragment).onBackPressed() : false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (splashHelper != null)
			splashHelper.release();
		// Drawables are unbound from the whole content view before the helpers and the bus are
		// released.
		UI.unbindDrawables(getWindow().findViewById(android.R.id.content));

		if (themeUpdateReceiver != null) {
			themeUpdateReceiver.unregister(this);
		}

		activityHelper.release();
		eventBus.release();

		System.gc();
	}

	public String getCurrentTitle() {
		// Returns an empty title even before onCreate has assigned activityHelper or when there is
		// no action.
		return activityHelper != null && activityHelper.getAction() != null ? activityHelper.getAction().getTitle() : "";
	}

	public String getDynappTitle() {
		Action action = activityHelper.getAction();
		return action != null ? action.getTitle() : "";
	}

	public Action getAction() {
		return activityHelper.getAction();
	}

	public String getParameter() {
		Action action = activityHelper.getAction();
		return action != null ? action.getParameter() : null;
	}

	public Serializable getContent() {
		Action action = activityHelper.getAction();
		return action != null ? action.getContent() : null;
	}

	public String getFragmentTag() {
		return activityHelper.getFragmentTag();
	}

	public String getGroup() {
		return activityHelper.getGroup();
	}

	@Override
	public void themeUpdated() {
		// While paused, only the reload flag is set, so title, theming and reload all wait for
		// onResume's reload path. When resumed, the title is set, the theme applied and the
		// content reloaded.
		if (this.isPaused)
			this.needsReloadContent = true;
		else {
			Action action = activityHelper.getAction();
			UI.setActionBarTitle(this, ThemeBuilder.getInstance(getApplicationContext()),
					!activityHelper.isRoot() && action != null ? action.getTitle() : "");

			theme();
			reloadContent();
		}
	}

	@Override
	public boolean shouldHandleAction(final Action action) {
		final Action rootAction = activityHelper.getAction();
		// True only when the root action is MASTER, the new action is DETAIL or CONTAINED, and the
		// device is a tablet.
		return rootAction != null && rootAction.getAffinity() == ViewAffinity.MASTER && (ViewAffinity.DETAIL.equals(action.getAffinity()) ||
				ViewAffinity.CONTAINED.equals(action.getAffinity())) && UIUtil.isTablet(this);
	}

	@Override
	public boolean handleAction(final Action action) {
		final UIBuilder uiBuilder = UIBuilderFactory.getInstance(this);
		final Fragment fragment = uiBuilder.createFragment(action);
		// Fragments for actions that want cache updates are registered under the action's cache
		// UUID before they are shown.
		if (fragment instanceof DynappBaseFragment && action.getCacheUpdates())
			CacheUpdateBroadcast.register(this, (DynappBaseFragment) fragment, action.getCacheUUID());

		boolean result = false;

		if (fragment != null) {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Actions opened from the detail pane slide in and are pushed onto the back stack, so
			// Back returns to the previous detail. Any other origin first pops the whole back
			// stack at once, so the new detail starts a fresh history.
			if (ViewAffinity.DETAIL == action.getOriginAffinity()) {
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				ft.addToBackStack(null);
			} else
				getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			ft.replace(R.id.detail_pane, fragment, activityHelper.getDetailTag()).commit();
			result = true;
		}

		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer after the activity's restored state has been applied.
		drawerHelper.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerHelper.onConfigurationChanged(newConfig);
	}

	@Override
	public void closeDrawerIfOpened() {
		drawerHelper.closeDrawerIfOpened();
	}

	@Override
	public Fragment getFragment() {
		return ActivityHelper.getFragment(this, getFragmentTag());
	}

	@Override
	public void onGroupUpdate() {
		if (isPaused)
			needsReloadContent = true;
		else
			reloadContent();
	}

	@Override
	public void onRootUpdate() {
		// The root activity restarts the app from its launch intent with the RELOAD category.
		// Every activity finishes whether or not it is the root.
		if (activityHelper.isRoot()) {
			// Restart the app from its launch intent
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addCategory("se.lanteno.dynapp.category.RELOAD");
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(i);
		}
		finish();
	}

	@Override
	public void onMessageUpdate() {
		// Messages are shown only while the activity is resumed, and unlike theme and group
		// updates they are not deferred.
		if (!isPaused)
			DynappMessageHelper.displayMessageIfChanged(this, new DataProvider(this));
	}

	@Override
	public Toolbar getActionBarToolbar() {
		return toolbar;
	}

	public boolean isRoot() {
		return activityHelper != null ? activityHelper.isRoot() : false;
	}

	@Override
	public EventBus getEventBus() {
		return eventBus;
	}

	@Override
	public String getIdentity() {
		// The main fragment tag doubles as this activity's identity.
		return activityHelper.getFragmentTag();
	}

	@Override
	public void onEvent(Event event) {
		// When the application comes to the foreground, OpenActionTask runs on the parallel
		// executor, off the main thread.
		if ("event:application/state".equals(event.topic) && "foreground".equals(event.value))
			AsyncTaskCompat.executeParallel(new OpenActionTask(this));
	}
}
