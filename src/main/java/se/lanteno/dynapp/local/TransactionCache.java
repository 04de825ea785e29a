package se.lanteno.dynapp.local;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.IO;

/**
 * Stages downloads as temporary files in the data directory and moves them to their final paths
 * only on commit.
 */
public class TransactionCache {

    private static final String LOG = TransactionCache.class.getSimpleName();

    private static final String DYNAPP_DATA = "dynapp/data/";

    /**
     * Every staged file name starts with this prefix, which is how purge finds leftovers.
     */
    private static final String DOWNLOAD_PREFIX = ".__DOWNLOAD";

    /**
     * file descriptors of all downloaded files, key is the intended path in the cache
     */
    private final Map<String,File> files;

    private final Context context;

    public TransactionCache(final Context context)
            throws IOException {
        this.context = context;
        this.files = new HashMap<String, File>();
    }

    /**
     * Stores document in streamSrc in temporary directory.
     * The document will be moved to the local cache dir when
     * {@link TransactionCache#commit()} is called.
     *
     * @param path the path the file will have in local cache after
     *             {@link TransactionCache#commit()} has been called
     * @param streamSrc A stream from which we read the bytes of
     *                  the file we want to add
     * @throws IOException
     */
    public void put(final String path, final InputStream streamSrc)
            throws IOException {

        FileOutputStream dest = null;
        try {
            // createTempFile already creates an empty file, so the delete below only clears it
            // before FileOutputStream opens it again.
            final File data = File.createTempFile(DOWNLOAD_PREFIX,
                null, new File(context.getFilesDir(), DYNAPP_DATA));
            if (data.exists()) {
                data.delete();
            }
            dest = new FileOutputStream(data);

            IO.copy(streamSrc, dest);
            // Registered only after a complete copy; when the copy throws, the temp file stays on
            // disk unregistered until purge.
            files.put(path, data);
        } finally {
            if (dest != null) {
                try {
                   dest.close();
                } catch (IOException ex) {
                    Log.w(LOG, "Failed to store document " + path, ex);
                }
            }
        }
    }

    /**
     * Removes a file from temporary cache dir
     *
     * @param path the path the file would have in local cache dir after commit would have been called
     */
    public void prune(final String path) {
        final File tempFile = files.get(path);
        if (tempFile != null) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            files.remove(path);
        }
    }

    /**
     * Moves all the files from the temporary cache dir to local cache dir
     */
    public void commit() {
        final File localRoot = new File(context.getFilesDir(), DYNAPP_DATA);
        for (Map.Entry<String, File> item : files.entrySet()) {
            final File dest = new File(localRoot, item.getKey());
            // A file that cannot be moved is logged and then deleted by purge below.
            if (!item.getValue().renameTo(dest)) {
                Log.w(LOG, "Failed to commit document " + item.getKey());
            }
        }
        files.clear();
        purge();
    }

    /**
     * Deletes all the files in the pseudo cache dir starting with .__DOWNLOAD
     */
    public void purge() {
        final File tempRoot = new File(context.getFilesDir(), DYNAPP_DATA);

        File[] files = tempRoot.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                return s.startsWith(DOWNLOAD_PREFIX);
            }
        });

        // listFiles returns null when the directory is missing or unreadable.
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

}
