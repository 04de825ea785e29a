/*
 * Cancels a backend task that has not finished within a given number of seconds, then runs the
 * task's own cancel handling through onPostCancel.
 */
package se.lanteno.dynapp.backend;

import android.os.AsyncTask;
import android.os.Handler;

public class BackendTimeoutHandler {

    /**
     * The HTTP Request Timeout status.
     */
    public static final int TIMEOUT_STATUS_CODE = 408;

    private BaseAsyncTask asyncTask;
    private SendActionTask backendTask;

    public BackendTimeoutHandler(BaseAsyncTask asyncTask) {
        this.asyncTask = asyncTask;
    }
    /**
     * Each constructor sets only one task field, so the runnable acts only on that task.
     */
    public BackendTimeoutHandler(SendActionTask backendTask){
        this.backendTask = backendTask;
    }

    public void stopLoadingAfterSeconds(int timeoutInSeconds) {
        // Zero or a negative timeout sets no limit.
        if(timeoutInSeconds > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                        // cancel(false) does not interrupt a running background thread.
                        asyncTask.cancel(false);
                        asyncTask.onPostCancel();
                    }
                    if(backendTask != null && backendTask.getStatus() != AsyncTask.Status.FINISHED) {
                        backendTask.cancel(false);
                        backendTask.onPostCancel();
                    }
                }
            };

            // Posts to the calling thread's looper; 5 seconds becomes a 5000 ms delay.
            Handler h = new Handler();
            h.postDelayed(runnable, timeoutInSeconds * 1000);
        }
    }
}
