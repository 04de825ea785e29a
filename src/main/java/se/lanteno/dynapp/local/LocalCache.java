package se.lanteno.dynapp.local;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.Bootstrap;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.sync.Manifest;

/**
 * Static helpers for files stored under Bootstrap.getDataDir(context); every path argument is
 * resolved relative to that directory.
 */
public class LocalCache {

    private static final int BUFFER = 16384;

    private static final String LOG = LocalCache.class.getSimpleName();

    /**
     * Writes the contents of src into the file denoted by the parameter path
     *
     * @param context active Context
     * @param path path to file, relative to dynapp data dir
     * @param src stream to read data from
     * @throws java.io.IOException
     */
    public static void put(final Context context, final String path, final InputStream src)
            throws IOException {
        FileOutputStream dest = null;
        try {
            // Any existing file is deleted before writing, so a stream that fails partway leaves
            // only the bytes copied so far, not the old contents.
            final File data = new File(Bootstrap.getDataDir(context), path);
            if (data.exists()) {
                data.delete();
            }
            dest = new FileOutputStream(data);

            byte[] buffer = new byte[BUFFER];
            int n;
            // Copies in chunks of BUFFER bytes until read returns -1; the caller still owns src
            // and must close it.
            while ((n = src.read(buffer, 0, buffer.length)) != -1) {
                dest.write(buffer, 0, n);
            }
        } finally {
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException ex) {
                    // A failed close is only logged, so put can return normally even when the last
                    // buffered bytes were not stored.
                    Log.w(LOG, "Failed to store document " + path, ex);
                }
            }
        }
    }

    /**
     * Retrieves the requested file as an InputStream.
     *
     * @param context active Context
     * @param path path to file relative to dynapp data dir.
     * @return File as an InputStream
     * @throws IOException if file is missing or is inaccessible.
     */
    public static InputStream get(final Context context, final String path,
            final boolean preferHighestResolution)
            throws IOException {
        // With preferHighestResolution, an "@2x" variant is opened when one is readable, otherwise
        // the plain path.
        final String filePath = preferHighestResolution
                ? resolveHighestResolution(context, path) : path;

        return new FileInputStream(new File(Bootstrap.getDataDir(context), filePath));
    }

    /**
     * Checks if a certain document can be retrieved from the local cache (i.e. exists)
     *
     * @param context Active Context
     * @param path Path to document in dynapp data directory
     * @return true if document exists
     */
    public static boolean available(final Context context, final String path) {
        // Null or empty paths are reported as unavailable instead of resolving to the data
        // directory itself.
        if (path == null || path.equals("")) {
            return false;
        }
        return new File(Bootstrap.getDataDir(context), path).canRead();
    }

    /**
     * Opens the dynapp manifest
     *
     * @param context Active Context
     * @return the dynapp manifest
     * @throws IOException
     */
    public static Manifest openManifest(Context context) throws IOException {
        DataProvider dp = new DataProvider(context);
        // The manifest is read from the data directory without verification.
        final String contents = dp.getUnverifiedString(".manifest.json");
        Manifest manifest = new Manifest();
        manifest.populateIndex(contents);
        return manifest;
    }

    /**
     * Persists a given dynapp manifest to local disk
     *
     * @param context Active context
     * @param manifest Dynapp manifest
     * @throws IOException
     */
    public static void persistManifest(Context context, Manifest manifest) throws IOException {
        // Serialized as UTF-8, so openManifest must decode the same encoding.
        final InputStream contents = new ByteArrayInputStream(
                manifest.serialize().getBytes("UTF-8"));
        put(context, ".manifest.json", contents);
    }

    /**
     * Removes specified path from local cache
     *
     * @param context Active Context
     * @param path path to document relative to dynapp data dir.
     * @throws IOException
     */
    public static void remove(Context context, String path) throws IOException {
        final File file = new File(Bootstrap.getDataDir(context), path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Removes all data from the local cache
     *
     * @param context Active Context
     */
    public static void purge(final Context context) {
        // Deletes only direct children of files/dynapp/data; File.delete does not remove non-empty
        // subdirectories, so those remain.
        final File rootPath = context.getFilesDir();
        final File dataRoot = new File(rootPath, "dynapp/data");
        if (dataRoot.isDirectory()) {
            String[] children = dataRoot.list();
            for (int i = 0; i < children.length; i++) {
                new File(dataRoot, children[i]).delete();
            }
        }
    }

    public static String resolveHighestResolution(final Context context, final String path) {
        String filePath = path;
        final int index = path.lastIndexOf(".");
        // index > 0 skips names with no extension and names whose only dot is the first character,
        // such as ".png".
        if (index > 0) {
            final String filePathLower = path.substring(index + 1).toLowerCase();
            if ("jpg".equals(filePathLower) || "png".equals(filePathLower)) {
                filePath = path.substring(0, index) + "@2x" + path.substring(index);
                if (!LocalCache.available(context, filePath)) {
                    filePath = path;
                }
            }
        }
        return filePath;
    }
}
