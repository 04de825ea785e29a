/*
 * Uploads a recorded audio file to a Backend on a background thread in three HTTP steps. It PUTs
 * the file, GETs the JSON object stored at the timestamp path, then PUTs that object back with
 * sender, duration and date added. Each private request helper opens one HttpURLConnection, lets
 * the Backend preprocess it, sends any body, and captures the code, message and body in a
 * URLConnectionResult before disconnecting. Failures are logged rather than reported to the
 * caller, and once the upload starts the local file is deleted whatever the outcome.
 */
package se.lanteno.dynapp.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.binder.DateFormatHelper;
import se.lanteno.dynapp.view.backend.Backend;

public class MediaRecorderHelper {

    private static final String TAG = MediaRecorderHelper.class.getSimpleName();

    /**
     * Returns at once and gives the caller no result. Example: the audio goes to dataUrl plus the
     * timestamp plus /audio.m4a, and the metadata to dataUrl plus the timestamp.
     */
    public static void uploadMediaFile(final Context context, final File file, final Backend backend, final String path,
                                       final String sender, final float duration) {
        Thread t = new Thread(){
            @Override
            public void run() {
                // A missing file skips everything, including the delete.
                if(file.exists()) {
                    String dataUrl = backend.getUrl(path);

                    boolean success = false;
                    try {
                        Date date = new Date();
                        // One timestamp, with an underscore between date and time, names this
                        // recording's object and is reused for all three requests so they address
                        // the same path.
                        DateFormat dateFormat = DateFormatHelper.getDateFormatter("yyyy-MM-dd'_'HH:mm:ss");
                        String formattedDate = dateFormat.format(date);
                        String urlAudio = dataUrl + formattedDate;
                        urlAudio += "/audio.m4a";
                        URLConnectionResult res = putFileDataObject(urlAudio, context, file, backend, "audio/mp4");

                        if (res.is2xx()) {
                            String urlJson = dataUrl + formattedDate;
                            // The GET returns a JSON object that is extended and written back, so
                            // fields the server already holds in it are kept.
                            res = getDataObject(urlJson, context, backend);

                            if (res.is2xx()) {
                                JSONObject json = new JSONObject(res.getResponseBody());
                                json.put("sender", sender);
                                // String.format uses the default locale, so a duration of 2.26f
                                // becomes 2.3, or 2,3 where the decimal separator is a comma.
                                json.put("duration", String.format("%.1f", duration));
                                DateFormat dateFormatJSON = DateFormatHelper.getDateFormatter("yyyy-MM-dd' 'HH:mm:ss");
                                json.put("date", dateFormatJSON.format(date));
                                String url = dataUrl + formattedDate;
                                res = putStringDataObject(url, context, json.toString(), backend, "application/json");
                                if(res.is2xx()) {
                                    success = true;
                                }
                            }
                        }

                        // res holds the last response, so the logged body comes from whichever
                        // step failed; if that body is null, getResponseBody throws an
                        // IOException, which the catch below logs.
                        if(!success) {
                            Log.e(TAG, "Error uploading: " + res.getResponseBody());
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not upload media file", e);
                    } catch (IOException e) {
                        Log.e(TAG, "Could not process request to upload file", e);
                    } finally {
                        // Deleted even after a failed upload, so the recording cannot be retried
                        // from disk.
                        file.delete();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * The request is sent when URLConnectionResult reads the response code, and disconnect comes
     * only after the result has been read in full.
     */
    private static URLConnectionResult getDataObject(String url, Context context, Backend backend) throws IOException {
        URL getURL = new URL(url);
        HttpURLConnection getConnection = (HttpURLConnection) getURL.openConnection();
        getConnection.setRequestMethod("GET");
        backend.preprocess(context, getConnection);
        URLConnectionResult result = new URLConnectionResult(getConnection);
        getConnection.disconnect();
        return result;
    }

    private static URLConnectionResult postDataObject(String url, Context context, String data, Backend backend) throws IOException {
        URL postURL = new URL(url);
        HttpURLConnection postConnection = (HttpURLConnection) postURL.openConnection();
        postConnection.setDoOutput(true);
        postConnection.setRequestMethod("POST");
        backend.preprocess(context, postConnection);
        postConnection.addRequestProperty("Content-Type", "application/json");
        OutputStream postOut = postConnection.getOutputStream();
        postOut.write(data.getBytes());

        URLConnectionResult result = new URLConnectionResult(postConnection);
        postConnection.disconnect();
        return result;
    }

    /**
     * Method and headers are set before getOutputStream, because they cannot change once the body
     * stream is open; getBytes uses the platform default charset.
     */
    private static URLConnectionResult putStringDataObject(String url, Context context, String data, Backend backend, String contentType) throws IOException {
        URL putURL = new URL(url);
        HttpURLConnection putConnection = (HttpURLConnection) putURL.openConnection();
        putConnection.setDoOutput(true);
        putConnection.setRequestMethod("PUT");
        backend.preprocess(context, putConnection);
        putConnection.addRequestProperty("Content-Type", contentType);
        putConnection.addRequestProperty("Accept", "text/plain");
        OutputStream outStream = putConnection.getOutputStream();
        outStream.write(data.getBytes());

        URLConnectionResult result = new URLConnectionResult(putConnection);
        putConnection.disconnect();
        return result;
    }

    /**
     * Copies the file stream into the request body with IO.copy rather than building the body as a
     * string.
     */
    private static URLConnectionResult putFileDataObject(String url, Context context, File file, Backend backend, String contentType) throws IOException {
        URL putURL = new URL(url);
        HttpURLConnection putConnection = (HttpURLConnection) putURL.openConnection();
        putConnection.setDoOutput(true);
        putConnection.setRequestMethod("PUT");
        backend.preprocess(context, putConnection);
        putConnection.addRequestProperty("Content-Type", contentType);
        putConnection.addRequestProperty("Accept", "text/plain");
        OutputStream outStream = putConnection.getOutputStream();
        FileInputStream fInStream = new FileInputStream(file);
        IO.copy(fInStream, outStream);

        URLConnectionResult result = new URLConnectionResult(putConnection);
        putConnection.disconnect();
        return result;
    }

    /**
     * Snapshot of a finished response, taken in the constructor so the connection can be
     * disconnected right after.
     */
    private static class URLConnectionResult {

        /**
         * Stays -1 when the connection is null or getResponseCode throws, and is2xx is then false.
         */
        private int responseCode = -1;
        private String responseMessage;
        private String responseBody;

        public URLConnectionResult(HttpURLConnection connection) {
            if(connection == null) {
                Log.e(TAG, "No connection to get result from");
            } else {
                try {
                    // HttpURLConnection's getInputStream throws IOException for error status
                    // codes, so the catch reads the error stream instead. The \A delimiter makes
                    // Scanner return the whole stream as one token.
                    responseCode = connection.getResponseCode();
                    responseMessage = connection.getResponseMessage();
                    InputStream inputStream = connection.getInputStream();
                    responseBody = new Scanner(inputStream).useDelimiter("\\A").next();
                } catch (IOException e) {
                    Log.e(TAG, "Could not read response", e);
                    InputStream inputStream = connection.getErrorStream();
                    // An empty error body makes next throw NoSuchElementException, which leaves
                    // responseBody null.
                    try {
                        responseBody = inputStream == null ? null : new Scanner(inputStream).useDelimiter("\\A").next();
                    } catch (NoSuchElementException e2) {
                        Log.e(TAG, "No error text", e);
                        responseBody = null;
                    }
                } catch (NoSuchElementException e) {
                    // An empty body on a successful response also leaves responseBody null.
                    Log.e(TAG, "No response", e);
                    responseBody = null;
                }
            }
        }

        /**
         * Turns a missing body into an IOException, so the upload thread handles it in its
         * IOException catch.
         */
        public String getResponseBody() throws IOException {
            if(responseBody == null) {
                throw new IOException("Could not read from HttpURLConnection in stream");
            }
            return responseBody;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseMessage() {
            return responseMessage == null ? "Unknown" : responseMessage;
        }

        /**
         * True for codes 200 through 299, for example 201 or 204; -1 and 404 give false.
         */
        public boolean is2xx() {
            return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
        }
    }
}
