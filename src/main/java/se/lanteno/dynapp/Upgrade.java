/*
 * Decides whether to offer an app upgrade, using the JSON document version-android.json read
 * through DataProvider, and then guides the user through it. show compares the offered version
 * with the installed versionName through newVersion and upgradeToOffer. It then does one of four
 * things: clears a stale downloaded APK, launches ForceUpgradeActivity, posts an install
 * notification, or shows a dialog whose positive button starts UpgradeService. offerIfDownloaded
 * later offers to install the APK whose path UpgradeService stored in the dynapp_upgrade
 * preferences. Two timestamps in private preferences throttle the upgrade and install prompts, and
 * the static UpgradeService.downloading flag holds prompts back while a download runs.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapplibrary.R;

/**
 * Everything related to upgrading the app.
 */
public final class Upgrade {
   private static final String LOG = Upgrade.class.getSimpleName();
   /**
    * Default gap between upgrade prompts, in seconds: 12 * 3600 = 43200, which is twelve hours.
    * The JSON key reminderperiod overrides it, also in seconds.
    */
   private static final int DEFAULT_UPGRADE_REMINDER_PERIOD = 12 * 3600;
   /**
    * Used both as the name of the private preferences file and as the key inside it. The key holds
    * the millisecond timestamp of the last upgrade dialog, written by touch and read by
    * recentlyShown.
    */
   private static final String LAST = "dynapp.upgrade.last";
   /**
    * Same pattern as LAST but for the install prompt, written by touchInstall and read by
    * recentlyShownInstall, so the two prompts are throttled independently.
    */
   private static final String LAST_INSTALL = "dynapp.upgrade.last.install";
   /**
    * Id of the ready-to-install notification; posting again with the same id replaces the earlier
    * notice instead of stacking a second one.
    */
   static final int NOTIFICATION_ID = 323112;

   /**
    * Show upgrade if needed for activity.
    * 
    */
   public static void show(Activity a, boolean force) {
      // Delegates with no intent to fire after a forced upgrade.
      show(a, force, null);
   }

   /**
    * Show upgrade if needed for activity.
    * If a forced upgrade is being made the <code>upgradeDoneIntent</code> will be
    * fired after the successful upgrade.
    * 
    */
   public static void show(Activity a, boolean force, Intent upgradeDoneIntent) {
      Log.i(LOG, "Upgrade check initiated.");
      String versionjson;
      // A missing or unreadable version document ends the check quietly; it is logged at info
      // level, not treated as an error.
      try {
         DataProvider dp = new DataProvider(a);
         versionjson = dp.getString("version-android.json");
      } catch (IOException e) {
         Log.i(LOG, "No upgrade information available.");
         return;
      }
      try {
         JSONObject upgrade = new JSONObject(versionjson);
         // Without a newer version, any APK left from an earlier download is obsolete, so it is
         // removed here.
         if (!newVersion(a, upgrade)) {
            // If there is no new version, reset any previously downloaded file
            SharedPreferences sp = a.getSharedPreferences(UpgradeService.DYNAPP_UPGRADE,
                  Context.MODE_PRIVATE);
            String filename = sp.getString(UpgradeService.DOWNLOADED_FILE, "");
            if (!TextUtils.isEmpty(filename)) {
               File f = new File(filename);
               // The stored path is cleared only if the file is already gone or was deleted, so a
               // failed delete keeps the path and is tried again on the next check.
               if (f.exists() && !f.delete()) {
                  Log.e(LOG, "File not deleted!: " + filename);
               } else {
                  SharedPreferences.Editor editor = sp.edit();
                  editor.putString(UpgradeService.DOWNLOADED_FILE, "");
                  editor.commit();
               }
            }
         } else {
            final String version = upgrade.optString(VERSION_KEY_VERSION);
            if (version == null) {
               Log.e(LOG, "No version, forceupgrade failed");
            } else {
               // Read in seconds; for example, 3600 lets the dialog reappear at most once an hour
               // unless force is set.
               int upgradeReminderPeriod = upgrade.optInt(VERSION_KEY_REMINDERPERIOD,
                     DEFAULT_UPGRADE_REMINDER_PERIOD);
               // A forced upgrade ignores both the reminder period and the force argument, and
               // hands the version and download URL to ForceUpgradeActivity.
               if (upgrade.optBoolean(VERSION_KEY_FORCEUPGRADE, false)) {
                  // Handle forced upgrade
                  Log.i(LOG, "forceupgrade");
                  Intent forceIntent = new Intent(a, ForceUpgradeActivity.class);
                  forceIntent.putExtra("se.lanteno.dynapp.Version", version);
                  final String url = upgrade.optString(VERSION_KEY_UPGRADEURL);
                  if (url == null) {
                     Log.e(LOG, "No upgradeurl, forceupgrade failed");
                  } else {
                     forceIntent.putExtra("se.lanteno.dynapp.DownloadUrl", url);
                     // NEW_TASK with CLEAR_TASK clears the activities already in the task, so the
                     // force-upgrade screen is the only one left on it.
                     forceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                           | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     if (upgradeDoneIntent != null) {
                        forceIntent.putExtra("se.lanteno.dynapp.UpgradedDoneIntent",
                              upgradeDoneIntent);
                     }
                     try {
                        a.startActivity(forceIntent);
                     } catch (RuntimeException e) {
                        // If the activity cannot be started, the user gets a failure dialog rather
                        // than silently staying on the old version.
                        Log.e(LOG, "Unable to start ForceUpgradeService");
                        showFailedUpgradeDialog(a);
                     }
                  }
               } else {
                  // Prompt recently shown, only notify if the upgrade is already downloaded
                  if (!force && recentlyShown(a, upgradeReminderPeriod)) {
                     File appUpgradeFile = getAppUpgradeFile(a, version);
                     if (appUpgradeFile.exists() && !UpgradeService.downloading) {
                        notifyDownloadComplete(a, appUpgradeFile);
                     }

                  } else {
                     File appUpgradeFile = getAppUpgradeFile(a, version);
                     // An APK already named for this version means a download finished earlier, so
                     // no dialog is shown and the timestamp is left alone.
                     if (appUpgradeFile.exists()) {
                        // If there is an upgrade for current version, do not
                        // start download
                     } else {
                        // The timestamp is written only once the dialog has been shown, so the
                        // reminder period counts from the user's last sight of the prompt.
                        createDialog(a, upgrade);
                        touch(a);
                     }
                  }
               }
            }
         }
      } catch (JSONException je) {
         // A malformed document is only logged and the user sees no prompt.
         Log.w(LOG, "Failed to parse upgrade document.", je);
      }
   }

   /**
    * Returns true when the document offers a newer version than the installed versionName. A blank
    * or absent offered version gives false, while failing to read the package info gives true so
    * the upgrade is still offered.
    */
   private static boolean newVersion(Activity a, JSONObject upgrade) {
      boolean newVersion = false;
      String offeredVersion = upgrade.optString(VERSION_KEY_VERSION);
      if (offeredVersion != null && offeredVersion.trim().length() != 0) {
         String version = null;
         try {
            PackageManager manager = a.getPackageManager();
            PackageInfo info = manager.getPackageInfo(a.getPackageName(), 0);
            version = info.versionName;
         } catch (Throwable t) {
            Log.w(LOG, "Failed to get version name.", t);
            return true;
         }
         newVersion = upgradeToOffer(version, offeredVersion);
      }
      return newVersion;
   }

   /**
    * Compares the dot-separated numeric parts from left to right, and the first part that differs
    * decides. Examples: current 1.2 against offered 1.10 gives true, since 10 > 2. Current 1.2
    * against offered 1.2.1 gives true, because the shared parts match and the offer is longer.
    * Current 1.2.0 against offered 1.2 gives false. Any non-numeric part, as in 1.2-beta, gives
    * false, and an empty current version gives true.
    */
   protected static boolean upgradeToOffer(String currentVersion, String offeredVersion) {
      if (currentVersion == null || currentVersion.equals("")) {
         // We don't know what the current version is
         return true;
      }
      if (offeredVersion == null || offeredVersion.equals("")) {
         // Nothing to upgrade to
         return false;
      }
      // First some checks that does not require more compares
      if (currentVersion.equals(offeredVersion)) {
         // The same
         return false;
      }
      // Compare subversions
      String offeredAtoms[] = offeredVersion.split("\\.");
      String currentVersionAtoms[] = currentVersion.split("\\.");
      // Only parts present in both versions are compared; when they are all equal, the decision
      // falls through to the length check below.
      for (int i = 0; i < offeredAtoms.length && i < currentVersionAtoms.length; i++) {
         try {
            int curr = Integer.parseInt(currentVersionAtoms[i]);
            int offered = Integer.parseInt(offeredAtoms[i]);
            if (curr > offered) {
               // The offered version is smaller than the current, no upgrade for us
               return false;
            } else if (offered > curr) {
               // The offered version is larger than the current, this is the upgrade we're looking for
               return true;
            }
         } catch (NumberFormatException e) {
            // Failed to parse to number, do not offer an upgrade
            return false;
         }
      }
      // All shared parts are equal here, so only a longer offered version counts as newer.
      // Trailing parts are not inspected, so current 1.2 against offered 1.2.0 gives true.
      if (offeredAtoms.length <= currentVersionAtoms.length) {
         return false;
      }
      return true;
   }

   /**
    * Builds a dialog whose title, message and button labels all come from the version document.
    * The positive button opens market: URLs with ACTION_VIEW and passes any other URL to
    * UpgradeService through downloadUpgrade. The negative button only dismisses, leaving the
    * reminder timestamp to hold off the next prompt.
    */
   private static void createDialog(Activity a, final JSONObject upgrade) throws JSONException {
      AlertDialog.Builder adb = new AlertDialog.Builder(a);
      final Activity activity = a;
      // Not cancelable, so the back key or an outside tap cannot dismiss it and the user must
      // press one of the two buttons.
      adb.setCancelable(false);
      adb.setTitle(upgrade.optString(VERSION_KEY_TITLE)).setMessage(
            upgrade.optString(VERSION_KEY_MESSAGE));
      adb.setNegativeButton(upgrade.optString(VERSION_KEY_IGNORELABEL),
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
               }
            });
      adb.setPositiveButton(upgrade.optString(VERSION_KEY_UPGRADELABEL),
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  String upgradeurl = upgrade.optString(VERSION_KEY_UPGRADEURL);
                  if (upgradeurl != null) {
                     Uri upgradeUri = Uri.parse(upgradeurl);
                     if ("market".equals(upgradeUri.getScheme())) {
                        // Handle market links explicitly
                        Intent market = new Intent(Intent.ACTION_VIEW);
                        market.setData(upgradeUri);
                        activity.startActivity(market);
                     } else {
                        // Any other scheme is downloaded by UpgradeService, keyed by the offered
                        // version so the APK is written to the path getAppUpgradeFile returns.
                        downloadUpgrade(activity, upgradeurl, upgrade.optString(VERSION_KEY_VERSION));
                     }
                  } else {
                     Log.e(LOG, "No upgradeurl!");
                  }
                  dialog.dismiss();
               }
            }).show();
   }

   /**
    * Offers to install an APK that is already downloaded, with labels from the install keys of the
    * version document and empty strings when a key is absent. Any exception from starting the
    * installer is only logged, so the click cannot crash the activity.
    */
   private static void createInstallDialog(final Activity activity, final File file,
         JSONObject upgrade) {
      AlertDialog.Builder adb = new AlertDialog.Builder(activity);
      String title = upgrade.optString(VERSION_KEY_INSTALLTITLE, "");
      String message = upgrade.optString(VERSION_KEY_INSTALLMESSAGE, "");
      String laterbutton = upgrade.optString(VERSION_KEY_INSTALLLATERBUTTON, "");
      String installbutton = upgrade.optString(VERSION_KEY_INSTALLUPGRADEBUTTON, "");
      adb.setCancelable(false);
      adb
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(laterbutton, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
               }
            })
            .setPositiveButton(installbutton, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  try {
                     activity.startActivity(getInstallIntent(file));
                  } catch (Exception e) {
                     Log.e(LOG, "Could not read upgrade information");
                  }
                  dialog.dismiss();
               }
            }).show();
   }

   /**
    * Starts UpgradeService with the URL as intent data and the version as an extra. IntentService
    * queues the request and downloads on its own worker thread, so this returns at once.
    */
   static void downloadUpgrade(final Context context, String url, String version) {
      Intent download = new Intent(context, UpgradeService.class);
      download.setData(Uri.parse(url));
      download.putExtra(UpgradeService.VERSION, version);
      context.startService(download);

   }

   /**
    * True if the last upgrade dialog falls within the reminder period: the stored millisecond
    * timestamp is compared with now minus the period converted from seconds. A timestamp never
    * written reads as 0, so it never counts as recent.
    */
   private static boolean recentlyShown(Activity a, int upgradeReminderPeriod) {
      SharedPreferences settings = a.getSharedPreferences(LAST, Context.MODE_PRIVATE);
      long last = settings.getLong(LAST, 0L);
      long recently = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(upgradeReminderPeriod);
      return last > recently;
   }

   /**
    * Same test as recentlyShown, against the install prompt timestamp.
    */
   private static boolean recentlyShownInstall(Activity a, int installReminderPeriod) {
      SharedPreferences settings = a.getSharedPreferences(LAST_INSTALL, Context.MODE_PRIVATE);
      long last = settings.getLong(LAST_INSTALL, 0L);
      long recently = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(installReminderPeriod);
      return last > recently;
   }

   /**
    * Records now as the time of the last upgrade dialog; commit writes it synchronously.
    */
   private static void touch(Activity a) {
      SharedPreferences settings = a.getSharedPreferences(LAST, Context.MODE_PRIVATE);
      SharedPreferences.Editor e = settings.edit();
      e.putLong(LAST, System.currentTimeMillis());
      e.commit();
   }

   /**
    * Records now as the time of the last install prompt.
    */
   private static void touchInstall(Activity a) {
      SharedPreferences settings = a.getSharedPreferences(LAST_INSTALL, Context.MODE_PRIVATE);
      SharedPreferences.Editor e = settings.edit();
      e.putLong(LAST_INSTALL, System.currentTimeMillis());
      e.commit();
   }

   /**
    * Keys read from version-android.json: reminderperiod is an integer in seconds, forceupgrade is
    * a boolean, and the rest are read as strings.
    */
   public static final String VERSION_KEY_REMINDERPERIOD = "reminderperiod";
   public static final String VERSION_KEY_VERSION = "version";
   public static final String VERSION_KEY_UPGRADEURL = "upgradeurl";
   public static final String VERSION_KEY_MESSAGE = "message";
   public static final String VERSION_KEY_IGNORELABEL = "ignorelabel";
   public static final String VERSION_KEY_UPGRADELABEL = "upgradelabel";
   public static final String VERSION_KEY_TITLE = "title";
   public static final String VERSION_KEY_FORCEUPGRADE = "forceupgrade";
   public static final String VERSION_KEY_INSTALLTITLE = "installtitle";
   public static final String VERSION_KEY_INSTALLMESSAGE = "installmessage";
   public static final String VERSION_KEY_INSTALLUPGRADEBUTTON = "installupgradebutton";
   public static final String VERSION_KEY_INSTALLLATERBUTTON = "installlaterbutton";

   /**
    * Builds a VIEW intent with a file: URI and the APK MIME type, which is how the package
    * installer is invoked for a local APK.
    */
   static Intent getInstallIntent(File file) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      Uri path = Uri.fromFile(file);
      intent.setDataAndType(path, "application/vnd.android.package-archive");
      return intent;
   }

   /**
    * Path where UpgradeService writes the APK and where show and the service look for an existing
    * download, named after the package and version. Example: package a.b with version 1.2 gives
    * a.b-1.2.apk. From API 8 (FROYO) the file sits in the app's external files directory, and
    * before that in the internal cache directory.
    */
   static File getAppUpgradeFile(Context c, String version) {
      File result = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
         result = new File(c.getExternalFilesDir(null), c.getPackageName() + "-" + version + ".apk");
      } else {
         result = new File(c.getCacheDir(), c.getPackageName() + "-" + version + ".apk");
      }
      return result;
   }

   /**
    * Offers to install an APK downloaded earlier. It stops if a download is running, the document
    * is missing or invalid, the install prompt was shown within the reminder period, or no newer
    * version is offered. Otherwise it uses the path UpgradeService stored, as long as that file
    * still exists.
    */
   public static void offerIfDownloaded(Activity a) {
      if (UpgradeService.downloading) {
         return;
      }
      String versionjson;
      JSONObject upgrade;
      int upgradeReminderPeriod = DEFAULT_UPGRADE_REMINDER_PERIOD;
      try {
         DataProvider dp = new DataProvider(a);
         versionjson = dp.getString("version-android.json");
         upgrade = new JSONObject(versionjson);
         upgradeReminderPeriod = upgrade.optInt(VERSION_KEY_REMINDERPERIOD,
               DEFAULT_UPGRADE_REMINDER_PERIOD);
      } catch (IOException e) {
         Log.i(LOG, "No upgrade information available.");
         return;
      } catch (JSONException e) {
         Log.e(LOG, "No valid JSON in version-android.json", e);
         return;
      }
      if (recentlyShownInstall(a, upgradeReminderPeriod)) {
         return;
      }
      if (!newVersion(a, upgrade)) {
         return;
      }
      SharedPreferences sp = a.getSharedPreferences(UpgradeService.DYNAPP_UPGRADE,
            Context.MODE_PRIVATE);
      String filename = sp.getString(UpgradeService.DOWNLOADED_FILE, "");
      if (!TextUtils.isEmpty(filename)) {
         File f = new File(filename);
         if (f.exists()) {
            // The timestamp is stored before the dialog appears, so the prompt is throttled
            // whichever button the user then chooses.
            touchInstall(a);
            createInstallDialog(a, f, upgrade);
         }
      }
   }

   /**
    * Posts an auto-cancelling notification that opens the installer for the given APK when tapped.
    * It is called both from show and from UpgradeService after a download, and both share
    * NOTIFICATION_ID.
    */
   static void notifyDownloadComplete(Context context, File file) {
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
      notificationBuilder.setContentTitle(context.getText(R.string.dynapp_install_upgrade));
      CharSequence upgradeReadyTitle = context.getText(R.string.dynapp_upgrade_ready_message);
      NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
      bigTextStyle = bigTextStyle.bigText(upgradeReadyTitle);
      notificationBuilder.setStyle(bigTextStyle);
      notificationBuilder.setSmallIcon(R.drawable.ic_stat_install);
      notificationBuilder.setTicker(upgradeReadyTitle);
      // The notification text is the app's label as loaded through the package manager.
      notificationBuilder.setContentText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
      notificationBuilder.setAutoCancel(true);

      Intent installIntent = getInstallIntent(file);
      if (installIntent != null) {
         PendingIntent contentIntent = PendingIntent.getActivity(context, 0, installIntent, 0);
         notificationBuilder.setContentIntent(contentIntent);
         NotificationManager notificationManager = (NotificationManager) context
               .getSystemService(Context.NOTIFICATION_SERVICE);
         notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
      }
   }

   /**
    * Shown when ForceUpgradeActivity could not be started; its single button only dismisses the
    * dialog.
    */
   private static void showFailedUpgradeDialog(Activity a) {
      AlertDialog.Builder adb = new AlertDialog.Builder(a);
      adb.setCancelable(false);
      adb.setTitle(R.string.dynapp_upgrade_fail_title).setMessage(R.string.dynapp_upgrade_fail);
      adb.setPositiveButton(R.string.dynapp_upgrade_fail_button,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
               }
            }).show();
   }

}
