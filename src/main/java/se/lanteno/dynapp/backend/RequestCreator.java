package se.lanteno.dynapp.backend;

import android.text.TextUtils;
import android.util.Log;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responible for creating the appropriate HTTP request for the input data.
 */
public class RequestCreator {

    private static final String TAG = RequestCreator.class.getSimpleName();

    private static final String FILE_SCHEME = "file://";

    /**
     * Creates an appropriate HTTP request from the given data.
     * If the given {@code bodyData} is empty a {@link org.apache.http.client.methods.HttpGet}
     * will be created. Otherwise the {@code bodyData} is parsed as JSON and a
     * {@link org.apache.http.client.methods.HttpGet} with the JSON values as parameters is created
     * if the configuration's "method" is "get". If the data contains references to files a
     * multi part {@link org.apache.http.client.methods.HttpPost} will be created. In all other
     * cases the data is sent as a string in a {@link org.apache.http.client.methods.HttpPost}.
     *
     * @param configuration
     * @param url
     * @param bodyData
     * @return
     */
    public static HttpRequestBase createRequest(JSONObject configuration, String url, String bodyData) {

        HttpRequestBase request = null;

        // A null or empty body always gives a GET with the URL as given, and the configuration is
        // not read.
        if(TextUtils.isEmpty(bodyData)) {
            request = new HttpGet(url);
        } else {
            try {

                JSONObject payload = new JSONObject(bodyData);

                // Matching ignores case, so "GET" also gives a GET; file references in the payload
                // are not looked for on this path.
                String sendMethod = configuration.optString("method", null);
                if (sendMethod != null && "get".equalsIgnoreCase(sendMethod)) {
                    request = createGet(url, payload);
                } else {
                    Map<String, File> files = new HashMap<String, File>();
                    extractFilesFromPayload(payload, files);
                    if (!files.isEmpty()) {
                        request = createMultipart(url, files, payload);
                    }
                }
            } catch(JSONException e) {
                // A body that is not a JSON object, for example a JSON array, ends up as a plain
                // string POST.
                Log.i(TAG, "Could not resolve JSON from body, defaulting to POST as string.");
            }
            if(request == null) {
                // Neither a GET nor a multipart request was created - send the body as a string
                request = createPost(url, bodyData);
            }
        }

        return request;
    }

    private static HttpGet createGet(String url, JSONObject payload) {
        return new HttpGet(BackendHelper.appendParamsFromJSON(url, payload));
    }

    /**
     * Each file part is named by its JSON key. Files that cannot be opened are logged and left
     * out, so the request still goes out with the remaining parts.
     */
    private static HttpPost createMultipart(String url, Map<String, File> files, JSONObject payload) {
        HttpPost postRequest;
        postRequest = new HttpPost(url);
        Set<String> fileNames = files.keySet();
        List<Part> partList = new ArrayList();
        for (String fileName : fileNames) {
            try {
                partList.add(new FilePart(fileName, files.get(fileName)));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found: " + fileName, e);
            }
        }
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object part = payload.opt(key);
            // All remaining values are sent as string parts.
            if (part != null) {
                // Numbers and booleans become their text here, and nested objects and arrays
                // become their JSON text.
                partList.add(new StringPart(key, part.toString(), "UTF-8"));
            }
        }
        Part[] parts = partList.toArray(new Part[partList.size()]);
        postRequest.setEntity(new MultipartEntity(parts));
        return postRequest;
    }

    private static HttpPost createPost(String url, String bodyData) {
        // On UnsupportedCharsetException this returns null, and createRequest passes that null on
        // to its caller.
        HttpPost request = null;
        try {
            request = new HttpPost(url);
            request.setEntity(new StringEntity(bodyData, "UTF-8"));
            request.setHeader(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedCharsetException e) {
            Log.e(TAG, "Could not send payload", e);
            request = null;
        }
        return request;
    }

    private static void extractFilesFromPayload(JSONObject payload, Map<String, File> files) {
        try {
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object property = payload.get(key);
                if (property instanceof String) {
                    String value = (String) property;
                    if (value.startsWith(FILE_SCHEME)) {
                        File file = new File(value.substring(FILE_SCHEME.length()));
                        files.put(key, file);
                    }
                }
            }
            // Remove keys associated with the files from the JSON payload so that they are not also sent as parts.
            for (Map.Entry<String, File> entry : files.entrySet()) {
                // Removing keys after the loop means the object is not changed while its key
                // iterator is still in use.
                payload.remove(entry.getKey());
            }
        } catch (JSONException e) {
            Log.i(TAG, "No files to send.");
        }
    }
}
