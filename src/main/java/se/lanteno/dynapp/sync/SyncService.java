/*
 * Handles intents on an IntentService worker thread by refreshing one named item, checking whether
 * local data matches the server, or running a full sync. A full sync loads the remote manifest and
 * compares each item's etag with the local one. It then fetches changed items in three priority
 * groups through pooled SyncRunnable tasks, drops items the server no longer lists, saves the
 * content and layout documents, posts statistics and announces completion. Workers report back
 * through onDataItemUpdate, which feeds the shared updated list and downloaded counter that drive
 * a progress notification and PROGRESS broadcasts. Requesters hear the outcome through
 * ChangeReceiver: 1 for success, -1 for failure.
 */
package se.lanteno.dynapp.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.local.TransactionCache;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.statistics.StatsCollection;
import se.lanteno.dynapp.statistics.StatsRegister;
import se.lanteno.dynapp.store.DocumentStoreSyncService;
import se.lanteno.dynapp.util.TextUtil;
import se.lanteno.dynapplibrary.R;

public final class SyncService extends IntentService implements
    OnDataItemUpdateListener {

    /**
     * Keys of the long extras carried by each PROGRESS broadcast, along with TOTAL.
     */
    public static final String DOWNLOADED = "downloaded";
    public static final String SYNC = "sync";

    public static final String PROGRESS = "se.lanteno.dynapp.sync.SyncService.PROGRESS";

    /**
     * Response header whose value getSignature returns and the signature store keeps per item.
     */
    public static final String X_CONTENT_SIGNATURE = "X-Content-Signature";
    public static final String TOTAL = "total";

    private static final String LOG = SyncService.class.getSimpleName();
    /**
     * Size of the fixed pool that downloadTransaction creates for each priority group.
     */
    private static final int NR_CONCURRENT_THREADS = 4;
    /**
     * Normal wait for a group's downloads, followed by at most the shorter wait after a forced
     * shutdown.
     */
    private static final int EXECUTOR_TIMEOUT_MINUTES = 30;
    private static final int EXECUTOR_SHUTDOWN_NOW_MINUTES = 1;
    private static final int NOTIFICATION_ID = 63746;
    /**
     * Re-read at the start of every intent; every request helper below depends on it.
     */
    private AppConfig config;

    /**
     * Used only by this service's own requests, which all run on the single worker thread; pool
     * tasks use their own clients.
     */
    private final DefaultHttpClient client = new DefaultHttpClient();

    /**
     * Byte counters for the progress display: reset and set in updateChanged, and grown in
     * updateProgress by each item's declared size, not by the bytes actually read.
     */
    private long downloaded = 0l;
    private long total = 0l;

    /**
     * Names matching any of these patterns, here those ending in .caf, are never treated as
     * changed, so they are neither downloaded nor counted.
     */
    private final Pattern[] blacklist = new Pattern[] { Pattern.compile("\\.caf$") };

    /**
     * Built lazily on first use and cleared when the notification is hidden, so the next sync
     * starts a fresh builder.
     */
    private NotificationCompat.Builder progressNotificationBuilder;

    /**
     * Filled from pool threads through the synchronized onDataItemUpdate and cleared at the start
     * of each group.
     */
    private List<DataItem> updated = new ArrayList<DataItem>();

    public SyncService() {
        super(SyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long start = System.currentTimeMillis();

        // A configuration read failure answers -1 whatever the request was, because every branch
        // needs the config.
        try {
            config = AppConfig.readAppConfig(this);
        } catch (IOException e) {
            Log.e(LOG, "Failed to read configuration: " + e);
            ChangeReceiver.notifyReceiver(-1, intent);
            return;
        }

        // An "item" extra takes precedence over "report"; a "report" value other than "sync" does
        // nothing and sends no reply.
        if (!TextUtils.isEmpty(intent.getStringExtra("item"))) {
            fetchItem(intent);
        } else if (!TextUtils.isEmpty(intent.getStringExtra("report"))) {
            if (SYNC.equals(intent.getStringExtra("report"))) {
                reportSyncStatus(intent);
            }
        } else {
            // Check which items that should be updated
            try {
                Log.i(LOG, "Starting remote update.");

                long s = System.currentTimeMillis();
                // Failure here aborts the whole sync with -1, whereas the later content, layout
                // and statistics steps only log their failures and the sync still reports 1.
                updateChanged();
                long took = System.currentTimeMillis() - s;
                Log.d(LOG, "Remote update took (ms): " + took);
            } catch (IOException e) {
                Log.i(LOG, "Failed to update manifest remotely: " + e);
                ChangeReceiver.notifyReceiver(-1, intent);
                return;
            } catch (IllegalArgumentException iae) {
                Log.i(LOG, "Failed to update manifest remotely: " + iae);
                ChangeReceiver.notifyReceiver(-1, intent);
                return;
            }

            try {
                // The content URL is requested with a null argument and stored in LocalCache under
                // .content.json.
                downloadOther(config.getContentUrl(null), ".content.json");
            } catch (IOException e) {
                Log.e(LOG, "Failed to fetch content.", e);
            } catch (IllegalArgumentException iae) {
                Log.e(LOG, "Failed to fetch content.", iae);
            }

            try {
                downloadOther(config.getAppUrl(), ".layout.json");
            } catch (IOException e) {
                Log.e(LOG, "Failed to fetch layout.", e);
            } catch (IllegalArgumentException iae) {
                Log.e(LOG, "Failed to fetch layout.", iae);
            }

            // Provide intent for who ever is waiting.
            ChangeReceiver.notifyReceiver(1, intent);

            // Any exception is caught here so that statistics problems cannot stop the document
            // store start or the completion broadcast.
            try {
                pruneAndPostStatistics();
            } catch (Exception e) {
                Log.e(LOG, "Failed to post statistics", e);
            }

            // inform document store
            startService(new Intent(this, DocumentStoreSyncService.class));

            // The reported duration covers everything from the start of this call, including
            // reading the config.
            SyncComplete.notifySyncComplete(this, System.currentTimeMillis() - start);
        }
    }

    private void fetchItem(Intent intent) {
        String name = intent.getStringExtra("item");
        try {
            Manifest manifest = Manifest.loadLocal(this);
            // The DataItem carries the local etag and the item is downloaded unconditionally, with
            // no comparison against the server.
            DataItem item = new DataItem(name, manifest.getEtag(name));
            downloadItem(manifest, item);
            ChangeReceiver.notifyReceiver(1, intent);
            Log.d(LOG, "Updated single item: " + name);
        } catch (IOException e) {
            ChangeReceiver.notifyReceiver(-1, intent);
            Log.e(LOG, "Failed to update single item: " + name, e);
        } catch (IllegalArgumentException iae) {
            ChangeReceiver.notifyReceiver(-1, intent);
            Log.e(LOG, "Failed to update single item: " + name, iae);
        }
    }

    /**
     * Answers 1 only when every non-blacklisted remote item has the same etag locally; an item
     * that exists only locally is not checked.
     */
    private void reportSyncStatus(Intent intent) {

        Manifest localManifest = null;
        try {
            localManifest = Manifest.loadLocal(this);
        } catch (IOException e1) {
            Log.e(LOG, "Could not load local manifest");
            ChangeReceiver.notifyReceiver(-1, intent);
            return;
        }

        Manifest remoteManifest = null;
        try {
            String doc = downloadManifest();
            remoteManifest = new Manifest();
            remoteManifest.populateIndex(doc);
        } catch (IOException e) {
            Log.e(LOG, "Could not load remote manifest");
            ChangeReceiver.notifyReceiver(-1, intent);
            return;
        } catch (IllegalArgumentException iae) {
            Log.e(LOG, "Could not load remote manifest (IllegalArgument)");
            ChangeReceiver.notifyReceiver(-1, intent);
            return;
        }

        for (DataItem item : remoteManifest.getItems()) {
            String localTag = localManifest.getEtag(item.getName());
            String remoteTag = item.getEtag();
            // A remote item missing locally has a null local etag and so counts as changed.
            if (!remoteTag.equals(localTag) && !blacklisted(item.getName())) {

                // Every category falls to default here, so the first changed item of any kind
                // answers -1.
                switch (item.getCategory()) {
                default:
                    ChangeReceiver.notifyReceiver(-1, intent);
                    return;
                }
            }
        }

        // everything is in sync
        ChangeReceiver.notifyReceiver(1, intent);
    }

    /**
     * Expired entries are pruned first so they are never sent; a null report means there is
     * nothing to post.
     */
    private void pruneAndPostStatistics() throws IOException {
        StatsRegister register = StatsRegister.getInstance(this);
        register.pruneExpired();
        StatsCollection all = register.getAllCollected();
        JSONObject json = all.getReport(this);

        if (json != null) {

            String endPoint = config.getStatisticsUrl();
            HttpPost post = new HttpPost(endPoint);
            addFrameworkVersionHeader(post);
            post.setHeader("Content-Type", "application/json");
            post.addHeader(config.getBasicAuth());
            post.addHeader(config.getInstallationId());
            post.setEntity(new StringEntity(json.toString(), "UTF-8"));
            RequestProcessor requestProcessor = config.getProcessor();

            HttpResponse response = requestProcessor.processRequest(
                client,
                post
            );

            int statusCode = response.getStatusLine().getStatusCode();
            // Any 2xx status, from 200 to 299, counts as success.
            if ((statusCode >= HttpStatus.SC_OK) && (statusCode < HttpStatus.SC_MULTIPLE_CHOICES)) {
                Log.d(LOG, "statistics uploaded");
                // Only the snapshot that was sent is removed, so statistics collected during the
                // upload are kept for the next run.
                register.removeStatistics(all);
            } else {
                Log.i(LOG, "Could not upload statistics response: " + statusCode);
            }
        }
    }

    /**
     * Builds the change lists, downloads them group by group, then removes items the server no
     * longer lists and persists the local manifest.
     */
    private void updateChanged() throws IOException, IllegalArgumentException {
        // Read local manifest
        Manifest localManifest = Manifest.loadLocal(this);

        // Compare local with remote and make list of updates
        String response = downloadManifest();
        Manifest remoteManifest = new Manifest();
        remoteManifest.populateIndex(response);

        // detect items needing update.
        List<DataItem> volatileList = new ArrayList<DataItem>();
        List<DataItem> transactionList = new ArrayList<DataItem>();
        List<DataItem> lowPriorityList = new ArrayList<DataItem>();

        for (DataItem item : remoteManifest.getItems()) {
            String localTag = localManifest.getEtag(item.getName());
            String remoteTag = item.getEtag();
            // Example: a remote etag b2 against a local etag b1 is a change; the same value on
            // both sides means the item is skipped.
            if (!remoteTag.equals(localTag) && !blacklisted(item.getName())) {

                // VOLATILE items are fetched first and BULK last; every other category goes into
                // the middle, transaction group.
                switch (item.getCategory()) {
                case VOLATILE:
                    volatileList.add(item);
                    break;
                case BULK:
                    lowPriorityList.add(item);
                    break;
                default:
                    transactionList.add(item);
                    break;
                }
            }
        }

        Log.d(
            LOG,
            "These "
                + (transactionList.size() + volatileList.size() + lowPriorityList.size())
                + " items will be updated: {"
                + "\"volatile\":" + volatileList
                + ", \"transaction\":" + transactionList
                + ", \"bulk\": " + lowPriorityList
                + "}"
        );

        downloaded = 0L;
        total = totalSize(volatileList) + totalSize(transactionList) + totalSize(lowPriorityList);
        // The notification appears only when the declared sizes sum to more than zero; if changed
        // items all declare size 0, they are still downloaded but without a notification.
        boolean updates = (total != 0L);

        if (updates) {
            showNotification();
        }

        // The groups run one after another, each with its own pool, cache commit and manifest
        // persist, so an earlier group stays saved if a later one throws.
        try {
            if (volatileList.size() > 0) {
                Log.d(LOG, "Downloading " + volatileList.size() + " volitile (" + totalReadableSize(volatileList) + ")");
                downloadTransaction(localManifest, volatileList);
            }

            if (transactionList.size() > 0) {
                Log.d(LOG, "Downloading " + transactionList.size() + " transaction (" + totalReadableSize(transactionList) + ")");
                downloadTransaction(localManifest, transactionList);
            }

            if (lowPriorityList.size() > 0) {
                Log.d(LOG, "Downloading " + lowPriorityList.size() + " low priority (" + totalReadableSize(lowPriorityList) + ")");
                downloadTransaction(localManifest, lowPriorityList);
            }

            // detect obsolete items to be removed
            List<String> nameList = new ArrayList<String>(localManifest.getName());
            for (String name : remoteManifest.getName()) {
                nameList.remove(name);
            }

            // remove obsolete from local index.
            localManifest.remove(nameList);

            // persist updated state
            localManifest.persist(this);

            // Cached files are deleted after the manifest no longer lists them, and the removed
            // names are broadcast only when there are some.
            removeObsolete(nameList);
            if (nameList.size() > 0) {
                GroupChangeBroadcast.broadcast(this, new String[] {}, nameList.toArray(new String[nameList.size()]));
            }

        } finally {
            // Runs even when a download or persist throws, so the ongoing notification never
            // outlives the sync.
            if (updates) {
                hideNotification();
            }
        }

    }

    private void hideNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        // Dropping the builder makes the next showNotification rebuild title, ticker and tap
        // action.
        progressNotificationBuilder = null;
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = updateProgressNotification();

        try {
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (IllegalArgumentException iae) {
            Log.e(LOG, "Failed to show notification", iae);
        }
    }

    private Notification updateProgressNotification() {
        if (progressNotificationBuilder == null) {
            progressNotificationBuilder = new NotificationCompat.Builder(this);

            // The title is the application's label resource.
            int labelRes = getApplicationInfo().labelRes;
            String title = getString(labelRes);
            progressNotificationBuilder.setContentTitle(title);
            progressNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            progressNotificationBuilder.setOngoing(true);
            progressNotificationBuilder.setTicker(getString(R.string.loading_content));

            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

            // Without a launch intent for the package, the notification simply has no tap action.
            if (intent != null) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                progressNotificationBuilder.setContentIntent(pendingIntent);
            }
        }

        String message = getString(R.string.loading_content_format,
            TextUtil.readableSize(downloaded), // downloaded so far
            TextUtil.readableSize(total) // total to download
        );

        progressNotificationBuilder.setContentText(message);
        // The percentage is downloaded times 100 over total, truncated: 25 MB of 100 MB gives 25,
        // and 1 byte of 3 gives 33.
        progressNotificationBuilder.setProgress(100, (int) (downloaded * (100 / (double) total)), false);

        return progressNotificationBuilder.build();
    }

    /**
     * Runs on a pool thread under onDataItemUpdate's lock, so the counter and the shared builder
     * are changed by one thread at a time.
     */
    private void updateProgress(DataItem item) {
        downloaded += item.getSize();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent progressIntent = new Intent(PROGRESS);
        progressIntent.putExtra(DOWNLOADED, downloaded);
        progressIntent.putExtra(TOTAL, total);
        localBroadcastManager.sendBroadcast(progressIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, updateProgressNotification());
    }

    /**
     * Downloads one priority group in parallel and then records only the items that succeeded.
     */
    private void downloadTransaction(Manifest localManifest, List<DataItem> changed) throws IOException {
        // perform async fechting of changed items
        ExecutorService threadPool = Executors.newFixedThreadPool(NR_CONCURRENT_THREADS);

        TransactionCache cache = new TransactionCache(this);
        SignatureStore signatureStore = SignatureStore.getInstance(this);

        // Signature writes from the runnables fall inside this transaction, and endTransaction in
        // the finally block closes it even if something throws.
        signatureStore.beginTransaction();
        updated.clear();
        try {
            for (DataItem item : changed) {
                threadPool.execute(new SyncRunnable(this, this, item, cache, config));
            }

            // No more tasks are accepted; already queued ones still run while awaitTermination
            // waits.
            threadPool.shutdown();

            boolean terminated = false;
            try {
                terminated = threadPool.awaitTermination(EXECUTOR_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Log.d(LOG, "SyncExecutorService was interrupted");
            }

            // After a timeout or an interrupt, shutdownNow interrupts the running tasks and gets
            // at most one more minute to let them finish.
            if (!terminated) {
                threadPool.shutdownNow();

                try {
                    threadPool.awaitTermination(EXECUTOR_SHUTDOWN_NOW_MINUTES, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Log.d(LOG, "SyncExecutorService was interrupted");
                }
            }

            // Success is marked and the cache committed even when some tasks failed or were cut
            // off, so whatever was fetched is kept.
            signatureStore.setTransactionSuccessful();
            cache.commit();
        } finally {
            signatureStore.endTransaction();
        }

        // persist updated state and call listeners
        List<String> updatedNames = new ArrayList<String>();
        // Only items reported through onDataItemUpdate reach the manifest, so a failed item keeps
        // its old etag and shows as changed again on the next sync.
        for (DataItem item : updated) {
            localManifest.update(item);
            updatedNames.add(item.getName());
        }

        localManifest.persist(this);

        GroupChangeBroadcast.broadcast(this, updatedNames.toArray(new String[updatedNames.size()]), new String[] {});
    }

    /**
     * Fetches one item synchronously: the cache is committed before the signature and the manifest
     * entry are written, then a single-name change is broadcast.
     */
    private void downloadItem(Manifest localManifest, DataItem item) throws IOException, IllegalArgumentException {
        TransactionCache cache = new TransactionCache(this);
        String signature = downloadChanged(cache, item);
        cache.commit();
        SignatureStore.getInstance(this).setSignature(item.getName(), signature);

        localManifest.update(item);

        // persist updated state
        localManifest.persist(this);
        String[] updatedItems = { item.getName() };
        GroupChangeBroadcast.broadcast(this, updatedItems, new String[] {});
    }

    private boolean blacklisted(String name) {
        for (Pattern p : blacklist) {
            // find matches anywhere in the name, so each pattern's own anchor decides the match;
            // here "$" limits it to the suffix.
            if (p.matcher(name).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same request as SyncRunnable.run, but a non-200 response throws IOException so that
     * fetchItem can report -1.
     */
    private String downloadChanged(TransactionCache cache, DataItem item) throws IOException, IllegalArgumentException {
        String url = config.getDataUrl(URLEncoder.encode(item.getName(), "UTF-8"));
        HttpGet get = new HttpGet(url);
        addFrameworkVersionHeader(get);
        get.addHeader(config.getBasicAuth());
        get.addHeader(config.getInstallationId());

        RequestProcessor requestProcessor = config.getProcessor();
        HttpResponse response = requestProcessor.processRequest(
                client,
                get
        );

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            String message = String.format("Failed to fetch data \"%s\", got response code %s", item, statusCode);
            throw new IOException(message);
        }

        Header etagHeader = response.getFirstHeader("Etag");
        if (etagHeader != null && (!TextUtils.isEmpty(etagHeader.getValue()))) {
            String etag = etagHeader.getValue().replace("\"", "");
            item.setEtag(etag);
        }

        InputStream is = null;
        try {
            is = response.getEntity().getContent();
            cache.put(item.getName(), is);
        } finally {
            IO.closeQuietly(is);
        }

        return getSignature(response);
    }

    /**
     * Returns null when the header is absent; SyncRunnable also uses this.
     */
    public static String getSignature(HttpResponse response) {
        Header header = response.getFirstHeader(X_CONTENT_SIGNATURE);
        return header != null ? header.getValue() : null;
    }

    private String downloadManifest() throws IOException, IllegalArgumentException {
        // An empty item name makes the data URL point at the manifest itself; the whole body is
        // returned as one string.
        String url = config.getDataUrl("");
        HttpGet get = new HttpGet(url);
        addFrameworkVersionHeader(get);
        get.setHeader("Accept", "application/json");
        get.addHeader(config.getBasicAuth());
        get.addHeader(config.getInstallationId());

        RequestProcessor requestProcessor = config.getProcessor();
        HttpResponse response = requestProcessor.processRequest(
                client,
                get
        );

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("Failed to fetch manifest, not 200 Ok: " + statusCode + " using url: " + config.getDataUrl(""));
        }

        String doc = EntityUtils.toString(response.getEntity());
        return doc;
    }

    /**
     * name is a complete URL and saveAs is the LocalCache key the body is stored under.
     */
    private void downloadOther(String name, String saveAs) throws IOException, IllegalArgumentException {
        HttpGet get = new HttpGet(name);
        addFrameworkVersionHeader(get);
        get.setHeader("Accept", "application/json");
        get.addHeader(config.getBasicAuth());
        get.addHeader(config.getInstallationId());

        RequestProcessor requestProcessor = config.getProcessor();
        HttpResponse response = requestProcessor.processRequest(
                client,
                get
        );

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("Failed to fetch resource, not 200 Ok: " + statusCode + " using url: " + name);
        }

        InputStream is = null;
        try {
            is = response.getEntity().getContent();
            LocalCache.put(this, saveAs, is);
        } finally {
            IO.closeQuietly(is);
        }
    }

    private void removeObsolete(List<String> obsolete) {
        // Each removal is independent; a failed deletion is logged and the loop continues.
        for (String name : obsolete) {
            try {
                LocalCache.remove(this, name);
            } catch (IOException ioe) {
                Log.e(LOG, "Failed to remove obsolete item: " + name, ioe);
            }
        }
    }

    private long totalSize(List<DataItem> list) {
        // An empty list gives 0, and sizes are summed in a long.
        long size = 0l;
        for (DataItem item : list) {
            size += item.getSize();
        }
        return size;
    }

    private String totalReadableSize(List<DataItem> list) {
        return TextUtil.readableSize(totalSize(list));
    }

    /**
     * Include headers that inform the server about what framework version we are using
     */
    public static void addFrameworkVersionHeader(AbstractHttpMessage request) {
        // addHeader appends rather than replaces, so calling this twice on one request would
        // duplicate both headers.
        request.addHeader("x-dynapp-platform", StatsCollection.currentPlatform());
        request.addHeader("x-dynapp-version", "4.1.0");
    }

    /**
     * Synchronized because up to four pool threads call this at once; it guards the updated list,
     * the downloaded counter and the notification builder.
     */
    @Override
    public synchronized void onDataItemUpdate(DataItem item) {
        updated.add(item);
        updateProgress(item);
    }
}
