/*
 * Content that waits until the first accessor call, then fetches the named item from a
 * DynappContentProvider and delegates every lookup to it. A loaded Content is used as it is, and a
 * ContentList is wrapped in a DefaultContent under the key "items". If the load throws an
 * IOException or yields another type, nothing is retried: get-style methods throw
 * NoValueException, opt-style ones return null or the fallback, and toJson throws
 * UnsupportedOperationException.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LazyLoadingContent implements Content {
    private static final String TAG = LazyLoadingContent.class.getSimpleName();

    private boolean hasTriedToLoad;
    private DynappContentProvider dynappContentProvider;
    private Content content;
    private String name;

    public LazyLoadingContent(DynappContentProvider dynappContentProvider, String name) {
        this.hasTriedToLoad = false;
        this.dynappContentProvider = dynappContentProvider;
        this.name = name;
    }

    /**
     * Returns the cached result, loading on the first call. The flag is set after the try, so an
     * IOException, which is only logged, still marks the load as tried, and later calls return
     * null without asking the provider again. A runtime exception from the provider leaves the
     * flag unset.
     */
    private Content getContent() {
        if (!hasTriedToLoad) {
            try {
                Object content = dynappContentProvider.getContent(name);
                if (content instanceof Content) {
                    this.content = (Content) content;
                } else if (content instanceof ContentList) {
                    // Wrap a bare list so it can be reached under "items"
                    DefaultContent defaultContent = new DefaultContent();
                    defaultContent.put("items", content);
                    this.content = defaultContent;
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not load content", e);
            }
            hasTriedToLoad = true;
        }
        return content;
    }

    @Override
    public String getString(String key) throws NoValueException {
        Content content = getContent();
        if (content == null){
            throw new NoValueException();
        }
        // A missing key in loaded content is reported by the delegate's own getString.
        return content.getString(key);
    }

    @Override
    public String optString(String key) {
        Content content = getContent();
        return content != null ? content.optString(key) : null;
    }

    @Override
    public String optString(String key, String fallback) {
        Content content = getContent();
        return content != null ? content.optString(key, fallback) : fallback;
    }

    @Override
    public int getInt(String key) throws ValueException {
        Content content = getContent();
        if (content == null){
            throw new NoValueException();
        }
        return content.getInt(key);
    }

    @Override
    public Object get(String key) throws NoValueException {
        Content content = getContent();
        if (content == null){
            throw new NoValueException();
        }
        return content.get(key);
    }

    @Override
    public Object opt(String key) {
        Content content = getContent();
        return content != null ? content.opt(key) : null;
    }

    @Override
    public Content getObject(String key) throws NoValueException {
        Content content = getContent();
        if (content == null){
            throw new NoValueException();
        }
        return content.getObject(key);
    }

    @Override
    public ContentList getObjects(String key) throws NoValueException {
        Content content = getContent();
        if (content == null){
            throw new NoValueException();
        }
        return content.getObjects(key);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        Content content = getContent();
        if (content == null){
            // With nothing loaded there is no JSON to return, so an unchecked exception is thrown
            // instead of JSONException.
            throw new UnsupportedOperationException();
        }
        return content.toJson();
    }
}
