/*
 * Builds and manages an activity's optional left navigation drawer from the leftdraweraction entry
 * in root.json. Construction reads root.json through a DataProvider for the given group and keeps
 * the Action only if it can handle this activity, loading its configuration too. update then sizes
 * the drawer container and, on root screens, attaches a toggle to the toolbar. createDrawer places
 * the Action's fragment into the container, and the theme supplies the background colour and the
 * toggle icon. Without a usable Action most calls do nothing, but the background is still themed
 * whenever the container view exists.
 */
package se.lanteno.dynapp.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;

public class DrawerHelper {

    private static final String TAG = DrawerHelper.class.getSimpleName();
    /**
     * Drawer width in dp used when the configuration gives no width or a width of 0.
     */
    private static final int DEFAULT_DRAWER_WIDTH_DP = 240;
    private final String group;
    private final boolean isRoot;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private Action leftDrawerAction;

    private final AppCompatActivity activity;

    private JSONObject leftDrawerConfig;

    public DrawerHelper(AppCompatActivity activity, String group, boolean isRoot) {
        this.activity = activity;
        this.group = group;
        this.isRoot = isRoot;
        init();
    }

    /**
     * Reads the drawer Action from root.json again; a non-null Action that canHandle rejects is
     * dropped, which makes hasDrawerAction false and turns update's sizing, the toggle and
     * createDrawer into no-ops.
     */
    public void init()
    {
        DataProvider dataProvider = new DataProvider(activity, group);
        leftDrawerAction = buildLeftDrawerAction(activity, dataProvider);
        if (leftDrawerAction != null && leftDrawerAction.canHandle(activity))
            leftDrawerConfig = leftDrawerAction.getConfiguration(dataProvider);
        else
            leftDrawerAction = null;
    }

    public boolean hasDrawerAction()
    {
        return leftDrawerAction != null;
    }

    /**
     * Returns null when root.json has no leftdraweraction object or cannot be read or parsed; such
     * failures are logged, not thrown. The built Action is always given CONTAINED affinity.
     */
    private static Action buildLeftDrawerAction(Context context, DataProvider dataProvider) {
        Action leftDrawerAction = null;
        try {
            JSONObject root = new JSONObject(dataProvider.getString("root.json"));
            if (root.has("leftdraweraction")) {
                JSONObject leftDrawerActionConf = root.getJSONObject("leftdraweraction");
                if (leftDrawerActionConf != null ) {
                    leftDrawerAction = new Action.Builder().fromJson(context, leftDrawerActionConf, null)
                            .setAffinity(ViewAffinity.CONTAINED)
                            .build(context);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse root.json", e);
        } catch (IOException e) {
            Log.e(TAG, "Could not open root.json", e);
        }
        return leftDrawerAction;
    }

    /**
     * The toolbar is stored first because setDrawerToggle hands it to the toggle. The layout is
     * looked up only when there is a drawer Action and the toggle is built only on root screens,
     * while the background is applied in every case.
     */
    public void update(Toolbar toolbar) {
        this.toolbar = toolbar;
        if (leftDrawerAction != null)
        {
            drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            updateLeftDrawerWidth();
            if (isRoot) {
                setDrawerToggle();
            }
        }
        setLeftDrawerBackground();
    }

    public void theme() {
        setLeftDrawerBackground();
    }

    /**
     * Example: a config width of 300 gives a 300 dp container, and a missing width or 0 gives 240
     * dp; the value is converted to pixels by UI.dpToPx and the container is anchored at the START
     * edge.
     */
    private void updateLeftDrawerWidth() {
        FrameLayout drawerContainer = (FrameLayout) activity.findViewById(R.id.drawerContainer);
        if (null != drawerContainer) {
            int width = DEFAULT_DRAWER_WIDTH_DP;
            if (leftDrawerConfig != null){
                int customWidth = leftDrawerConfig.optInt("width", 0);
                width = (customWidth == 0) ? DEFAULT_DRAWER_WIDTH_DP : customWidth;
            }
            DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(UI.dpToPx(activity, width), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
            drawerContainer.setLayoutParams(layoutParams);
        }
    }

    private void setDrawerToggle()
    {
        if (drawerLayout != null) {
            // The default indicator is switched off and the navigation click is handled here
            // instead, toggling the START drawer open or closed.
            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            // Must follow the assignment above, because setDrawerToggleIcon applies the icon only
            // when drawerToggle is non-null.
            setDrawerToggleIcon();
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)){
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
            // The toggle also acts as the drawer listener, so it follows the drawer's slide and
            // open state.
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    /**
     * Colours the drawer container from the theme key leftDrawerBackground, and does nothing if
     * the layout has no such container.
     */
    private void setLeftDrawerBackground() {
        View leftDrawerView = activity.findViewById(R.id.drawerContainer);
        if(leftDrawerView != null) {
            Theme theme = ThemeBuilder.getInstance(activity);
            theme.setBackgroundColor(activity, leftDrawerView, "leftDrawerBackground");
        }
    }

    public void closeDrawerIfOpened() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Reapplies the toggle icon after a configuration change, once a toggle exists; newConfig
     * itself is not read.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (drawerToggle != null) {
            setDrawerToggleIcon();
        }
    }

    public void syncState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Always reports the item as unhandled, leaving menu handling to the caller.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }


    /**
     * The fragment replaces whatever the container holds and is added under the given tag.
     * commitAllowingStateLoss lets this run even after state has been saved, in which case the
     * change may be missing from that saved state.
     */
    public void createDrawer(String tag) {
        if (leftDrawerAction != null)
        {
            UIBuilder uiBuilder = UIBuilderFactory.getInstance(activity);
            Fragment f = uiBuilder.createFragment(leftDrawerAction);
            if (null != f) {
                View drawerContainer = activity.findViewById(R.id.drawerContainer);
                if (drawerContainer != null) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    manager.beginTransaction().replace(R.id.drawerContainer, f, tag).commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Prefers the theme's drawerIcon image and falls back to the bundled menu drawable when the
     * theme has none or reading it throws. The icon is tinted with the theme's title colour.
     */
    private void setDrawerToggleIcon() {
        Theme theme = ThemeBuilder.getInstance(activity);
        Drawable icon = null;
        try {
            icon = theme.getThemeImage(activity, "drawerIcon");
        } catch (IOException e) {
            // icon not found
        }
        if (icon == null) {
            Resources res = activity.getResources();
            icon = ResourcesCompat.getDrawable(res, R.drawable.ic_menu_drawer, null);
        }
        if (icon != null) {
            int color = theme.getColor("title");
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            if (drawerToggle != null) {
                drawerToggle.setHomeAsUpIndicator(icon);
                drawerToggle.syncState();
            }
        }
    }
}
