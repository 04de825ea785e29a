/*
 * Runs each fetch job on a background thread, asking the job for a target filename and a request,
 * sending the request through the processor from the app config over one shared client, and
 * copying a 200 response body into that file. Every job reports into the single intent passed to
 * the constructor. Its success extra starts true and any failing job sets it false, so one failure
 * marks the whole batch failed. Once all jobs are done, that intent is broadcast locally on the
 * main thread.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.RequestProcessor;

/**
 * An asynchronous task that fetches an object and stores it in a file.
 */
public class FetchAsyncTask extends AsyncTask<FetchAsyncJob, Void, Intent> {

    /**
     * Field in Intent that will return if stream was downloaded successfully.
     */
    public static final String EXTRA_SUCCESS = "success";

    private static final String TAG = FetchAsyncTask.class.getSimpleName();

    protected final Context context;

    /**
     * One client instance is reused by every job in every batch this task runs.
     */
    private final DefaultHttpClient client = new DefaultHttpClient();

    private Intent returnIntent;

    /**
     * Instantiates a new fetch asynchronous task.
     *
     * @param returnIntent
     *            Intent to broadcast to local receivers regarding success or
     *            failure of the fetch.
     * @param context
     *            Context to use when broadcasting intent to receivers.
     */
    public FetchAsyncTask(Intent returnIntent, Context context) {
        this.returnIntent = returnIntent;
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    protected Intent doInBackground(FetchAsyncJob... params) {
        // Set before the loop so an empty job list, or a batch with no failures, reports success;
        // later steps only ever write false.
        returnIntent.putExtra(EXTRA_SUCCESS, true);
        for (FetchAsyncJob job : params) {
            try {

                String filename = job.getFilename();
                HttpRequestBase request = job.createRequest();

                // The config is read again for each job rather than once per batch.
                RequestProcessor processor = AppConfig.readAppConfig(context).getProcessor();
                HttpResponse response = processor.processRequest(client, request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    InputStream dataObjectIn = null;
                    FileOutputStream dataObjectStream = null;
                    try {
                        dataObjectIn = response.getEntity().getContent();
                        // The filename is used as a path as it stands, not resolved against a data
                        // directory, and an existing file there is overwritten.
                        dataObjectStream = new FileOutputStream(filename);
                        IO.copy(dataObjectIn, dataObjectStream);
                    } catch (IOException e) {
                        Log.e(TAG, "Could not create temporary file.");
                        returnIntent.putExtra(EXTRA_SUCCESS, false);
                    } finally {
                        if (dataObjectStream != null) {
                            try {
                                // A failure to close also sets the batch to failed, even when the
                                // copy itself finished.
                                dataObjectStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Could not close stream.");
                                returnIntent.putExtra(EXTRA_SUCCESS, false);
                            }
                        }
                    }
                } else {
                    // Any other status, such as 404, fails the batch and writes no file; the
                    // reason phrase goes to the log.
                    returnIntent.putExtra(EXTRA_SUCCESS, false);
                    Log.w(TAG, response.getStatusLine().getReasonPhrase());
                }
            } catch (IOException e) {
                returnIntent.putExtra(EXTRA_SUCCESS, false);
                Log.w(TAG, "Could not load file.");
            } catch (NullPointerException e) {// there is a error in the httpclient that if you provide the wrong credentials
                                              // you get a nullPointerException
                returnIntent.putExtra(EXTRA_SUCCESS, false);
                Log.w(TAG, "Most probably problem with authorization, DefaultHttpClient should not throw NullPointerExceptions.", e);
            }
        }
        // The same intent object is returned, so onPostExecute receives it both as its result and
        // as the field.
        return returnIntent;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(Intent result) {
        if (returnIntent != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.sendBroadcast(returnIntent);
        }
    }
}
