/*
 * Waits in the background until the file behind a URI has a nonzero length, then passes that same
 * URI to the listener on the UI thread. Polling runs every 100 ms for at most 100 tries, about ten
 * seconds, and the URI is handed on whether or not content appeared.
 */
package se.lanteno.dynapp.util.image;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

public class PrepareImageTask extends AsyncTask<Uri, Void, Uri> {

    private ImagePreparationListener listener;

    public PrepareImageTask(ImagePreparationListener listener) {
        this.listener = listener;
    }

    @Override
    protected Uri doInBackground(Uri... params) {
        // Only the first URI given to execute is used.
        Uri src = params[0];
        File srcFile = new File(src.getPath());

        long length = srcFile.length();
        // Wait until the file has content, but give up after a bounded
        // number of tries so we never spin forever.
        int count = 0;
        final int MAX_COUNT = 100;
        while (length <= 0 && count < MAX_COUNT) {
            count++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            length = srcFile.length();
        }
        return src;
    }

    @Override
    protected void onPostExecute(Uri src) {
        listener.imageReady(src);
    }

    public static interface ImagePreparationListener {
        public void imageReady(Uri image);
    }

}
