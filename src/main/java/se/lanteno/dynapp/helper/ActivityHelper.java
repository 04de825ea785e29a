/*
 * Holds the per-screen state an activity needs to show one Action: fragment tags that survive
 * recreation, the Action taken from the launching intent, and the Action's configuration loaded
 * through DataProvider. On construction it restores or creates the tags, registers itself under
 * three random group ids, watches root.json and the message item, and then resolves the Action.
 * onGroupChanged later sends each group's change to the matching UpdateListener callback,
 * reloading configuration first for the action group. A static part looks up, once per process,
 * which activity class new screens are launched with.
 */
package se.lanteno.dynapp.helper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandover;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.connectivity.ConnectivityReceiver;

public class ActivityHelper implements OnGroupChanged {

    /**
     * Receives the callbacks from onGroupChanged, one method for each of the three groups this
     * helper registers.
     */
    public interface UpdateListener {
        void onGroupUpdate();
        void onRootUpdate();
        void onMessageUpdate();
    }

    public static final String HAS_RESTARTED = "hasRestarted";
    public static final String FRAGMENT_TAG = "fragmentTag";
    public static final String FRAGMENT_DETAIL_TAG = "detailTag";
    public static final String FRAGMENT_DRAWER_TAG = "drawerTag";

    private static final String TAG = ActivityHelper.class.getSimpleName();
    /**
     * Guards the lazy first lookup of activityClass in createActivityIntent.
     */
    private static final Object LOCK = new Object();
    /**
     * Launch class cached for the whole process and shared by all instances; it stays null until
     * createActivityIntent first runs.
     */
    private static Class activityClass;

    /**
     * Each instance gets its own random group ids, so onGroupChanged tells its notifications apart
     * from other helpers' by string equality alone.
     */
    private final String group = UUID.randomUUID().toString();
    private final String rootGroup = UUID.randomUUID().toString();
    private final String messageGroup = UUID.randomUUID().toString();
    private final AppCompatActivity activity;
    private final UpdateListener listener;

    private String fragmentTag = null;
    private String detailTag = null;
    private String drawerTag = null;
    private boolean hasRestarted;
    private Action action;
    private JSONObject configuration;
    private boolean isRoot;
    private boolean isShakeAction;
    private String splash;
    private ConnectivityReceiver connectivityReceiver;

    public ActivityHelper(AppCompatActivity activity, UpdateListener listener, Intent intent, Bundle savedInstanceState) {
        this.activity = activity;
        this.listener = listener;
        init(intent, savedInstanceState);
    }

    /**
     * Reads the activity class name from the assets properties through AppConfig and falls back to
     * DynappActivity when the name is empty or missing. Any failure, including a name
     * Class.forName cannot load, is rethrown unchecked with the name attached, so a bad setting
     * fails at the first launch intent.
     */
    private static Class getActivityClass(Context context) {
        String activity = null;
        try {
            AppConfig appConfig = AppConfig.readFromAssetsDynappProperties(context);
            activity = appConfig.getActivity();
            if (!TextUtils.isEmpty(activity)) {
                activityClass = Class.forName(appConfig.getActivity());
            } else {
                activityClass = DynappActivity.class;
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not create activity class "+activity, e);
        }
        return activityClass;
    }

    public static Intent createActivityIntent(Context context) {
        // The outer test skips the lock once the class is cached; the inner test keeps a thread
        // that waited on the lock from reading the config a second time.
        if (activityClass == null) {
            synchronized (LOCK) {
                if (activityClass == null) {
                    activityClass = ActivityHelper.getActivityClass(context);
                }
            }
        }
        return new Intent(context, activityClass);
    }

    private void init(Intent intent, Bundle savedInstanceState) {
        // With no saved state each tag is a fresh UUID; after recreation the same tags come back,
        // so fragments added under them earlier can be found again with getFragment.
        this.fragmentTag = ActivityHelper.getTag(ActivityHelper.FRAGMENT_TAG, savedInstanceState);
        this.detailTag = ActivityHelper.getTag(ActivityHelper.FRAGMENT_DETAIL_TAG, savedInstanceState);
        this.drawerTag = ActivityHelper.getTag(ActivityHelper.FRAGMENT_DRAWER_TAG, savedInstanceState);
        this.hasRestarted = (savedInstanceState != null) ? savedInstanceState.getBoolean(ActivityHelper.HAS_RESTARTED) : false;

        // The same object is registered under all three groups, and onGroupChanged decides which
        // callback applies.
        DataProvider.register(activity, this, group);
        DataProvider.register(activity, this, rootGroup);
        DataProvider.register(activity, this, messageGroup);

        // The root group follows root.json and the message group follows the notification item, so
        // changes to either reach onRootUpdate or onMessageUpdate.
        DataProvider.listenFor(activity, rootGroup, "root.json");
        DataProvider.listenFor(activity, messageGroup, DynappMessageHelper.MESSAGE_ITEM);

        Bundle extras = intent.getExtras();
        isShakeAction = false;
        if (null != extras) {
            // The Action is resolved in order of preference: a parceled Action under fullAction,
            // then one from ActionHandover by the handoverAction key, then one built from the
            // plain action, parameter and content strings.
            action = extras.getParcelable("fullAction");
            if (null == action) {
                String handoverKey = extras.getString("handoverAction");
                action = ActionHandover.get(handoverKey);
                if (null == action) {
                    String actionName = extras.getString("action");
                    if (!TextUtils.isEmpty(actionName)) {
                        String parameter = extras.getString("parameter");
                        String content = extras.getString("content");
                        action = new Action.Builder()
                                .setAction(actionName)
                                .setParameter(parameter)
                                .setContent(content)
                                .build(activity);
                    }
                    // When none of the three sources yields an Action, init stops here with action
                    // null and isRoot, splash and isShakeAction at their defaults.
                    if (null == action) {
                        return;
                    }
                }
            }
            // The screen flags come from the Action's own extras bundle, not from the intent; a
            // missing bundle leaves them false or null.
            Bundle extra = action.getExtra();
            if (null != extra) {
                isRoot = extra.getBoolean("isRoot", false);
                splash = extra.getString("splash");
                isShakeAction = extra.getBoolean("isShakeAction");
            }
        }
    }

    /**
     * Removes the three group registrations made in init.
     */
    public void release() {
        DataProvider.remove(activity, group);
        DataProvider.remove(activity, rootGroup);
        DataProvider.remove(activity, messageGroup);
    }

    /**
     * Hides the support action bar only when the configuration sets hideactionbar to true; a null
     * configuration or a missing or false key shows it. The isShowing checks skip hide or show
     * calls when the bar is already in that state.
     */
    public static void updateActionBarVisibility(AppCompatActivity activity, JSONObject configuration) {
        ActionBar ab = activity.getSupportActionBar();
        if (null != ab) {
            if (null != configuration && configuration.optBoolean("hideactionbar", false)) {
                if (ab.isShowing()) {
                    ab.hide();
                }
            } else if (!ab.isShowing()) {
                ab.show();
            }
        }
    }

    /**
     * Returns null for an empty or null tag without touching the fragment manager; otherwise
     * returns whatever fragment is attached under that tag, which may also be null.
     */
    public static Fragment getFragment(FragmentActivity activity, String tag) {
        Fragment fragment = null;
        if (!TextUtils.isEmpty(tag)) {
            FragmentManager manager = activity.getSupportFragmentManager();
            fragment = manager.findFragmentByTag(tag);
        }
        return fragment;
    }

    /**
     * Returns the string saved under key, or a new random UUID string when there is no bundle or
     * the key is absent, so the result is never null.
     */
    public static String getTag(String key, Bundle savedInstanceState) {
        String tag;
        if (null != savedInstanceState) {
            tag = savedInstanceState.getString(key);
        } else {
            UUID uuid = UUID.randomUUID();
            tag = uuid.toString();
        }
        if (null == tag) {
            UUID uuid = UUID.randomUUID();
            tag = uuid.toString();
        }
        return tag;
    }

    public void saveInstanceState(Bundle out) {
        // Writing true here is what makes isRestarted report true once the activity is recreated
        // from this bundle, and the stored tags let init reuse the same ones.
        out.putBoolean(ActivityHelper.HAS_RESTARTED, true);
        out.putString(ActivityHelper.FRAGMENT_TAG, fragmentTag);
        out.putString(ActivityHelper.FRAGMENT_DETAIL_TAG, detailTag);
        out.putString(ActivityHelper.FRAGMENT_DRAWER_TAG, drawerTag);
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public String getDetailTag() {
        return detailTag;
    }

    public String getDrawerTag() {
        return drawerTag;
    }

    public boolean isRestarted() {
        return hasRestarted;
    }

    /**
     * Only a DynappApplication is told about the activity; any other Application type is left
     * alone.
     */
    public void updateCurrentActivity() {
        Application application = activity.getApplication();
        if (application instanceof DynappApplication) {
            ((DynappApplication) application).setCurrentActivity(activity);
        }
    }

    public void removeCurrentActivity() {
        Application application = activity.getApplication();
        if (application instanceof DynappApplication) {
            ((DynappApplication) application).removeCurrentActivity(activity);
        }
    }

    /**
     * Builds a DataProvider scoped to the action group and asks the Action for its configuration,
     * so action must already be set.
     */
    public void reloadConfiguration() {
        DataProvider dataProvider = new DataProvider(activity, getGroup());
        configuration = action.getConfiguration(dataProvider);
    }

    @Override
    public void onGroupChanged(final String g) {
        // Without a listener every change is dropped, including the configuration reload for the
        // action group.
        if (null == listener) {
            Log.d(TAG, "Ignoring group change as no listener is set");
            return;
        }
        // The action group reloads configuration before notifying, so onGroupUpdate sees fresh
        // data through getConfiguration; an id matching none of the three groups is ignored.
        if (group.equals(g)) {
            reloadConfiguration();
            listener.onGroupUpdate();
        } else if (rootGroup.equals(g)) {
            listener.onRootUpdate();
        } else if (messageGroup.equals(g)) {
            listener.onMessageUpdate();
        }
    }

    public String getGroup() {
        return group;
    }

    public String getRootGroup() {
        return rootGroup;
    }

    public String getMessageGroup() {
        return messageGroup;
    }

    public Action getAction() {
        return action;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public String getSplash() {
        return splash;
    }

    public boolean isShakeAction() {
        return isShakeAction;
    }

    /**
     * Loads lazily on first use; if the Action returns a null configuration, the load is tried
     * again on every call.
     */
    public JSONObject getConfiguration() {
        if (configuration == null) {
            reloadConfiguration();
        }
        return configuration;
    }

    public String getParentView() {
        // Gives null when there is no configuration or the parentview key is missing.
        return getConfiguration() != null ? getConfiguration().optString("parentview", null) : null;
    }

    public void registerConnectivityReceiver() {
        // The receiver is created once and reused, and each call registers it for connectivity
        // change broadcasts.
        if(connectivityReceiver == null)
            connectivityReceiver = new ConnectivityReceiver();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(connectivityReceiver, intentFilter);
    }

    public void unregisterConnectivityReceiver() {
        // Unregisters only when a receiver was created; the field is kept, so a later register
        // call reuses the same object.
        if(connectivityReceiver != null) {
            activity.unregisterReceiver(connectivityReceiver);
        }
    }
}
