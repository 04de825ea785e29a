/*
 * Downloads an upgrade APK on the IntentService worker thread and reports how it went. Each
 * request carries the download URL as data and the version as an extra, and the target path comes
 * from Upgrade.getAppUpgradeFile, so a file already there counts as finished. During a download it
 * keeps an ongoing progress notification and sends local broadcasts for progress, availability or
 * failure. The static downloading flag tells Upgrade to hold off its prompts meanwhile. The
 * absolute path of a finished download is stored in the dynapp_upgrade preferences for
 * Upgrade.offerIfDownloaded, and any earlier APK is deleted.
 */
package se.lanteno.dynapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import se.lanteno.dynapp.util.TextUtil;
import se.lanteno.dynapplibrary.R;

/**
 * Generic upgrade service.
 * 
 */
public class UpgradeService extends IntentService {
   private static final String TAG = UpgradeService.class.getSimpleName();

   private static final String ACTION_PREFIX = "se.lanteno.dynapp.";
   /**
    * Differs from Upgrade.NOTIFICATION_ID, so the progress notice and the ready notice do not
    * replace each other.
    */
   private static final int NOTIFICATION_ID_DOWNLOADING = 211323;

 /** A progress update of the download */
 public static final String ACTION_DOWNLOADING_UPGRADE = ACTION_PREFIX
       + "DownloadingUpgrade";

 /** Signals that the upgrade is available for installation */
 public static final String ACTION_UPGRADE_AVAILABLE = ACTION_PREFIX
       + "UpgradeAvailable";

 /** Signals that the upgrade has failed */
 public static final String ACTION_UPGRADE_FAILED = ACTION_PREFIX
       + "UpgradeFailed";
 
 /**
  * The version of the file to download, e.g 1.0.2.
  */
 public static final String VERSION = ACTION_PREFIX + "version";

 /**
  * Broadcast extras: MESSAGE carries a failure reason, TOTAL the expected byte count or -1 when
  * unknown, and PROGRESS the bytes written so far.
  */
 public static final String MESSAGE = ACTION_PREFIX + "message";
 public static final String TOTAL = ACTION_PREFIX + "total";
 public static final String PROGRESS = ACTION_PREFIX + "progress";
 /**
  * Preferences file name and key holding the absolute path of the last finished APK download;
  * Upgrade reads and clears the same entry.
  */
 public static final String DYNAPP_UPGRADE = "dynapp_upgrade";
 public static final String DOWNLOADED_FILE = "downloadedFile";

 /**
  * Read chunk size in bytes; each chunk read leads to one progress broadcast and one notification
  * update.
  */
 private static final int BUFFER = 16384;
 /**
  * Created on the first progress update and set back to null when the download ends, so each
  * download builds a fresh notification.
  */
 private NotificationCompat.Builder progressNotificationBuilder;
 /**
  * Set while onHandleIntent runs and read by Upgrade from activity code; as a static field it is
  * shared across the whole process.
  */
 protected static boolean downloading = false;

  public UpgradeService() {
    // The name is given to the IntentService worker thread.
    super(UpgradeService.TAG);
  }

 @Override
 protected void onHandleIntent(Intent intent) {
    // Every return path of this method clears the flag again, so Upgrade sees true only while this
    // request is being handled.
    downloading = true;
    Uri uri = intent.getData();
    String version = intent.getStringExtra(VERSION);
    if (version == null) {
       Log.e(TAG, "No version of file to download");
       broadcast(ACTION_UPGRADE_FAILED, "No version supplied to UpgradeService");
       downloading = false;
       return;
    }
    File file = Upgrade.getAppUpgradeFile(this, version);
    // An existing file counts as already downloaded. If the force-upgrade screen is in front, the
    // installer is launched directly, with NEW_TASK because the start comes from a service;
    // otherwise a ready notification is posted.
    if (file.exists()) {
       if (ForceUpgradeActivity.isInForeground) {
          Intent i = Upgrade.getInstallIntent(file);
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
       } else {
          Upgrade.notifyDownloadComplete(this, file);
       }
       downloading = false;

       return;
    }
    // The progress notification is shown before the download and hidden afterwards, whether it
    // succeeded or failed.
    showNotification();
    download(uri, file);
    downloading = false;
    hideNotification();
 }

 /**
  * Does nothing for a null URI. A malformed URL, a connection that cannot be opened, or any
  * response other than 200 broadcasts ACTION_UPGRADE_FAILED. An I/O error during the transfer also
  * deletes the partial file, so a later existence check does not take it for a finished download.
  */
 private void download(Uri uri, File file) {
    if (uri != null) {
       URL urlapk = null;
       try {
          urlapk = new URL(uri.toString());
       } catch (MalformedURLException e) {
          broadcast(ACTION_UPGRADE_FAILED, "Could not parse download url");
          Log.e(TAG, "Error converting Uri to URL", e);
          return;
       }
       HttpURLConnection urlConnection = null;
       try {
          urlConnection = (HttpURLConnection) urlapk.openConnection();
       } catch (IOException e) {
          Log.e(TAG, "Could not open connection: " + urlapk, e);
          broadcast(ACTION_UPGRADE_FAILED, "Could not open connection");
          return;
       }
       InputStream apkStream = null;
       OutputStream apkfilestream = null;
       try {
          int status = urlConnection.getResponseCode();
          if (status != HttpURLConnection.HTTP_OK) {
             // A non-200 status is sent to the IOException handler so that it shares the same
             // cleanup and failure broadcast.
             throw new IOException();
          }
          // -1 when the server sends no Content-Length; the value is passed on unchanged in the
          // TOTAL extra.
          int total = urlConnection.getHeaderFieldInt("Content-Length", -1);
          int progress = 0;
          apkStream = new BufferedInputStream(urlConnection.getInputStream());
          apkfilestream = new FileOutputStream(file);
          byte data[] = new byte[BUFFER];
          int count;
          // Example: a 40000-byte APK read in 16384-byte chunks gives at least three broadcasts,
          // such as 16384/40000, 32768/40000 and 40000/40000. Reads may return fewer bytes, which
          // adds more steps.
          while ((count = apkStream.read(data, 0, data.length)) != -1) {
             apkfilestream.write(data, 0, count);
             progress += count;
             broadcastProgress(progress, total);
          }
          // The path is recorded only after the whole body has been written, so an interrupted
          // transfer leaves the preference as it was.
          SharedPreferences sp = getSharedPreferences(DYNAPP_UPGRADE, Context.MODE_PRIVATE);
          String filename = file.getAbsolutePath();
          String eventualPreviousFilename = sp.getString(DOWNLOADED_FILE, "");
          // If the downloaded file differs from the previously one, remove the old one
          if(!eventualPreviousFilename.equals(filename)){
             if (!TextUtils.isEmpty(eventualPreviousFilename)) {
                File eventualExistingFile = new File(eventualPreviousFilename);
                if(eventualExistingFile.exists()){
                   boolean deleted = eventualExistingFile.delete();
                   if(!deleted){
                      Log.e(TAG, "File not deleted!" + eventualPreviousFilename);
                   }
                }
             }
             // Downloading the same path again leaves the preference unchanged; a different path
             // replaces it even if deleting the older file failed.
             sp.edit().putString(DOWNLOADED_FILE, filename).commit();
          }
       } catch (IOException e) {
          file.delete();
          Log.e(TAG, "Could not download file", e);
          broadcast(ACTION_UPGRADE_FAILED, "Failed to download upgrade: " + e.getMessage());
          return;
       } finally {
          // Streams are closed and the connection is released on success and failure alike.
          IO.closeQuietly(apkStream);
          IO.closeQuietly(apkfilestream);
          urlConnection.disconnect();
       }
       // If the force-upgrade screen is in front, only the availability broadcast is sent;
       // otherwise a ready notification is posted as well.
       if (ForceUpgradeActivity.isInForeground) {
          broadcast(ACTION_UPGRADE_AVAILABLE, null);
       } else {
          Upgrade.notifyDownloadComplete(this, file);
          broadcast(ACTION_UPGRADE_AVAILABLE, null);
       }
    }
    return;
 }

 /**
  * Removes the progress notification and drops the builder so that the next download starts a new
  * one.
  */
 private void hideNotification() {
    NotificationManager nm;
    nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(NOTIFICATION_ID_DOWNLOADING);
    progressNotificationBuilder = null;
 }

 /**
  * Shows the notification at 0 of 1 bytes, which is 0 %. An IllegalArgumentException from posting
  * it is only logged, so the download still goes ahead.
  */
 private void showNotification() {
    NotificationManager nm;
    nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Notification progressNotification = updateProgressNotification(0, 1);
    try {
       nm.notify(NOTIFICATION_ID_DOWNLOADING, progressNotification);
    } catch (IllegalArgumentException iae) {
       Log.e(TAG, "Failed to show notification", iae);
    }
 }

 /**
  * Configures the builder once, with the app label as title, the system download icon, ongoing
  * status and a tap action that opens the app's launch activity. Every call then updates the text
  * and the progress bar.
  */
 private Notification updateProgressNotification(int progress, int total) {
    if (progressNotificationBuilder == null) {
       progressNotificationBuilder = new NotificationCompat.Builder(this);
       int stringId = this.getApplicationInfo().labelRes;
       String appName = getString(stringId);
       progressNotificationBuilder.setContentTitle(appName);
       progressNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
       progressNotificationBuilder.setOngoing(true);
       progressNotificationBuilder.setTicker(getString(R.string.loading_content));
       Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
       if (launchIntent != null) {
          PendingIntent intent = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
          progressNotificationBuilder.setContentIntent(intent);
       }
    }
    progressNotificationBuilder.setContentText(getString(R.string.loading_content_format,
          TextUtil.readableSize(progress), TextUtil.readableSize(total)));
    // Percentage for a 0 to 100 bar, computed as progress * (100 / total); for example, 8192 of
    // 16384 bytes gives 50.
    progressNotificationBuilder.setProgress(100, (int) (progress * (100d / total)), false);
    return progressNotificationBuilder.build();
 }

 /**
  * Sends the progress as a local broadcast, which stays within this app's process, then reposts
  * the notification under the same id so it updates in place.
  */
 private void broadcastProgress(int progress, int total) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADING_UPGRADE);
    intent.putExtra(PROGRESS, progress);
    intent.putExtra(TOTAL, total);
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
    // Update notification
    NotificationManager nm;
    nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(NOTIFICATION_ID_DOWNLOADING, updateProgressNotification(progress, total));
 }

 /**
  * The MESSAGE extra is added only when the message is non-empty, so ACTION_UPGRADE_AVAILABLE,
  * which is sent with null, carries no extra.
  */
 private void broadcast(String action, String message) {
    Intent intent = new Intent();
    intent.setAction(action);
    if (!TextUtils.isEmpty(message)) {
       intent.putExtra(MESSAGE, message);
    }
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(intent);
 }

}
