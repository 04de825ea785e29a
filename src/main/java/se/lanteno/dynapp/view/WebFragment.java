/*
 * Shows configured content in a WebView: an http(s) URL, a local .htm/.html file resolved through
 * DataProvider for the current content group, or an inline HTML string. onCreateView reads the
 * configuration, applies storage and WebView settings, installs the chrome and view clients, the
 * optional JavaScript bridge and file-access setting, then either restores saved WebView state or
 * loads the content. A forward/refresh/home toolbar is shown as a popup from the options menu's
 * "more" item, while back presses step through WebView history first. onGroupChanged re-runs
 * configuration, bridge setup and loading for the new group.
 */
package se.lanteno.dynapp.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.web.JavaScriptBridge;

public class WebFragment extends DynappShareableFragment implements android.view.View.OnClickListener {
	private static final String TAG = WebFragment.class.getSimpleName();
	public static final String JAVASCRIPT_INTERFACE = "Dynapp";
	public static final String LOCALSTORAGE = "localstorage";
	private WebView webView;
	private ProgressBar progressBar;
	private ImageButton forwardButton;
	private PopupWindow popupWindow;
	private boolean staticTitle;
	private View toolbarView;
	/**
	 * Opacities for the forward button: enabled when the WebView can go forward, dimmed otherwise.
	 */
	private final float alphaEnabled = 0.54f;
	private final float alphaDisabled = 0.26f;
	/**
	 * A URL, a file name or raw HTML; null until loadConfiguration finds a data item or string.
	 */
	private String content;
	/**
	 * Also read by DynappWebViewClient to decide which links leave the app.
	 */
	private boolean enableJavaScriptBridge = false;
	private boolean shareEnabled = true;
	private JavaScriptBridge javaScriptBridge = null;
	private boolean toolbarHidden = false;
	
	/**
	 * The saved WebView history lets onCreateView restore the page instead of loading content
	 * again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Save the state of the WebView
	    webView.saveState(outState);
	    super.onSaveInstanceState(outState);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isToolbarHidden can call loadConfiguration here when content is still null, so the
		// config is read this early.
		if (!isHeaderFooter() && !isToolbarHidden()) {
			setHasOptionsMenu(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View containerView = super.onCreateView(inflater, container, savedInstanceState);
		// The toolbar is inflated without attaching because it later becomes the popup window's
		// content, not part of this layout.
		View view = inflater.inflate(R.layout.web, (ViewGroup)containerView.findViewById(R.id.content), true);
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		webView = (WebView)view.findViewById(R.id.webView);
		toolbarView = inflater.inflate(R.layout.web_navigation_layout,(ViewGroup) containerView.findViewById(R.id.content), false);
		forwardButton = (ImageButton)toolbarView.findViewById(R.id.web_navigation_forward);
		ImageButton refreshButton = (ImageButton)toolbarView.findViewById(R.id.web_navigation_refresh);
		ImageButton homeButton = (ImageButton)toolbarView.findViewById(R.id.web_navigation_home);
		forwardButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		
		// Must run before handleJavaScriptBridge and applyFileAccessSettings, since both depend on
		// content and the config flags it sets.
		loadConfiguration();
		
		enableLocalStorage();
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new DynappWebChromeClient());
		webView.setWebViewClient(new DynappWebViewClient());
		
		handleJavaScriptBridge();
		
		applyFileAccessSettings();
		
		// On recreation the restored history replaces a fresh load, so the user stays on the page
		// they navigated to.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			loadContent();
		}
		
		return addHeaderAndFooter(containerView);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!isHeaderFooter() && !isToolbarHidden()) {
			getActivity().getMenuInflater().inflate(R.menu.web_navigation_menu, menu);
			MenuItem item = menu.findItem(R.id.web_navigation_more);
			Drawable more_icon = item.getIcon();
			more_icon.setColorFilter(ThemeBuilder.getInstance(getActivity()).getColor("title"), PorterDuff.Mode.SRC_ATOP);
			// A new popup wraps the same toolbarView each time the menu is built; onGroupChanged
			// dismisses the old one first.
			popupWindow = new PopupWindow(toolbarView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if(toolbarView != null)
			{
				toolbarView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Together with setOutsideTouchable, a touch outside the popup closes it.
						if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE){
							popupWindow.dismiss();
							return true;
						}
						return false;
					}
				});
			}
			popupWindow.setOutsideTouchable(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.web_navigation_more) {
			if (webView != null) {
				forwardButton.setEnabled(webView.canGoForward());
				// Before Honeycomb views lack setAlpha, so an animation with fillAfter holds the
				// final opacity instead.
				float alpha = webView.canGoForward() ? alphaEnabled : alphaDisabled;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					AlphaAnimation alphaAnimation = new AlphaAnimation(1f, alpha);
					alphaAnimation.setFillAfter(true);
					forwardButton.startAnimation(alphaAnimation);
				} else {
					forwardButton.setAlpha(alpha);
				}
			}
			// The menu item's action view anchors the popup just below it.
			View moreView = getActivity().findViewById(R.id.web_navigation_more);
			popupWindow.showAsDropDown(moreView);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	private void enableLocalStorage() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		
		// DOM storage and databases live in a private app directory, so stored data persists
		// across fragment instances.
		String dir = getActivity().getDir(LOCALSTORAGE, Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(dir);
		webSettings.setDomStorageEnabled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bridge is destroyed before the WebView it wraps; webView is nulled so onClick can
		// detect a destroyed fragment.
		if(javaScriptBridge != null)
		{
			javaScriptBridge.destroy();
			javaScriptBridge = null;
		}
		webView.destroy();
		webView = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		else
			return super.onBackPressed();
	}
	
	@Override
	protected void updateShareIntent() {
		// Only a web URL with shareenabled is shared; the text is the URL and the subject is the
		// activity's current title when it is non-empty.
		if(isShareEnabled())
		{
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, this.content);
			if(getActivity() instanceof DynappActivity) {
				DynappActivity activity = (DynappActivity)getActivity();
				String title = activity.getCurrentTitle();
				if(title != null && title.length() > 0)
					share.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			setShareIntent(share);
		}
	}
	
	@Override
	public void onGroupChanged(String group) {
		// Rebuilds the menu and closes any open popup, then applies the new group's config, bridge
		// and content in the same order as onCreateView.
		getActivity().invalidateOptionsMenu();
		if(popupWindow != null)
			popupWindow.dismiss();
		loadConfiguration();
		handleJavaScriptBridge();
		loadContent();
	}

	private void applyFileAccessSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			boolean localFile = content != null && !content.startsWith("http")
					&& (content.endsWith(".htm") || content.endsWith(".html"));
			webView.getSettings().setAllowUniversalAccessFromFileURLs(localFile);
		}
	}

	private void loadContent() {
		applyFileAccessSettings();
		if (content != null) {
			// startsWith("http") also matches https URLs.
			if (content.startsWith("http")) {
				webView.loadUrl(content);
			} else if(content.endsWith(".htm") || content.endsWith(".html")) {
				try {
					// The file is looked up within the current contentGroup; a missing resource
					// shows a toast and leaves the page unchanged.
					DataProvider provider = new DataProvider(getActivity(), contentGroup);
					File file = provider.getPath(content);
					webView.loadUrl(file.toURI().toString());
				} catch (IOException e) {
					Toast.makeText(getActivity(), getString(R.string.resource_not_found), Toast.LENGTH_LONG).show();
				}
			} else {
				// Anything else is treated as inline HTML with no base URL.
				webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			}
		}
	}
	
	private void handleJavaScriptBridge() {
		JSONObject config = getConfiguration();
		// The previous flag is kept to detect the bridge being switched off; with a null config
		// the flag keeps its old value.
		boolean oldEnableJavaScriptBridge = enableJavaScriptBridge;
		if(config != null)
		{
			enableJavaScriptBridge = config.optBoolean("dynappinterface", false);
			if(enableJavaScriptBridge)
			{
				// Each enabled pass replaces the bridge, destroying the old instance before
				// registering the new one under the same name.
				if(javaScriptBridge != null)
					javaScriptBridge.destroy();
				javaScriptBridge = new JavaScriptBridge(webView);
				webView.addJavascriptInterface(javaScriptBridge, JAVASCRIPT_INTERFACE);
			}
		}
		// Removing the interface is only done from Honeycomb on; the reload makes the current page
		// run without the bridge.
		if(oldEnableJavaScriptBridge && !enableJavaScriptBridge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if(javaScriptBridge != null)
			{
				javaScriptBridge.destroy();
				javaScriptBridge = null;
			}
			webView.removeJavascriptInterface(JAVASCRIPT_INTERFACE);
			webView.reload();
		}
	}
	
	private void loadConfiguration() {
		JSONObject config = getConfiguration();
		// A content data item takes precedence over the plain string content.
		content = getContentDataItem();
		if (content == null)
			content = getContentAsString();
		if (config != null) {
			// Missing keys fall back to these defaults; with no config the fields keep their
			// previous values.
			staticTitle = config.optBoolean("staticpagetitle", false);
			shareEnabled = config.optBoolean("shareenabled", true);
			toolbarHidden = config.optBoolean("hidetoolbar", false);
		}
		// This can only turn the menu on; a hidden toolbar never turns it off here.
		if (!toolbarHidden)
			setHasOptionsMenu(true);
	}
	
	@Override
	protected boolean isShareEnabled() {
		// Configuration is loaded lazily, since this can be called before onCreateView.
		if(content == null)
			loadConfiguration();
		return (content != null && content.startsWith("http") && shareEnabled);
	}
	
	private boolean isToolbarHidden() {
		if (content == null)
			loadConfiguration();
		return toolbarHidden;
	}
	
	@Override
	public void onClick(View view) {
		// After onDestroy the WebView is gone, so the popup is just closed.
		if(webView == null)
		{
			popupWindow.dismiss();
			return;
		}
		if(view.getId() == R.id.web_navigation_forward)
		{
			if(webView.canGoForward())
			{
				webView.goForward();
			}
		}
		else if(view.getId() == R.id.web_navigation_refresh)
		{
			webView.reload();
		}
		else if(view.getId() == R.id.web_navigation_home)
		{
			// Home reloads the configured content rather than going back through history.
			loadContent();
		}
		popupWindow.dismiss();	
	}
	
    private final class DynappWebChromeClient extends WebChromeClient {
    	
    	private FrameLayout fullScreenContainer;
    	private CustomViewCallback callback = null;
    	
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
		    // Fullscreen video is placed in a black container on top of the window's decor view;
		    // the callback is kept to tell the WebView when it is hidden.
		    FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
		    fullScreenContainer = new FrameLayout(getActivity().getBaseContext());
		    fullScreenContainer.setBackgroundColor(Color.BLACK);
		    fullScreenContainer.setEnabled(true);
		    fullScreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
		    decor.addView(fullScreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
		    this.callback = callback;
		    
		}
		
		@Override
		public void onHideCustomView() {
		    FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
		    // Removes the container added in onShowCustomView before notifying the WebView.
		    decor.removeView(fullScreenContainer);
		    fullScreenContainer = null;
		    if(callback != null)
		    	callback.onCustomViewHidden();
		}
    	
    	@Override
    	public void onProgressChanged(WebView view, int newProgress) {
    		super.onProgressChanged(view, newProgress);
    		progressBar.setVisibility(View.VISIBLE);
    		progressBar.setProgress(newProgress);
    		// The bar hides once progress reaches its maximum and resets to zero for the next
    		// load.
    		if(newProgress == progressBar.getMax()) {
    			progressBar.setVisibility(View.GONE);
    			progressBar.setProgress(0);
    		}
    	}
    }
	
	private final class DynappWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = true;
			// With the bridge, a page on another host opens outside, so only the configured page can call it.
			if (url != null && (url.startsWith("http") == false
					|| enableJavaScriptBridge && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(content).getHost()))) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					ret = false;
				}
			} else if (url != null && url.endsWith(".pdf")) {
				webView.loadUrl("https://docs.google.com/viewer?url=" + url);
			} else
				ret = false;
			return ret;
		}
	}
	
	/**
	 * Factory for this fragment with DETAIL as its default affinity; prepareFragment applies the
	 * action to the new instance.
	 */
	public static class Creator implements ViewCreator
	{
    	@Override
    	public ViewAffinity defaultAffinity() { return ViewAffinity.DETAIL; }

		@Override
		public WebFragment create(Action action) {
			return DynappBaseFragment.prepareFragment(new WebFragment(), action);
		}
	}
}
