package se.lanteno.dynapp.imageloader;

import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.WeakHashMap;

/**
 * Stores requests per view in a static weak map rather than in the view tag, so the ImageView tag
 * stays free; an entry goes away once its view is garbage collected.
 */
public class DynAppViewTarget extends GlideDrawableImageViewTarget {

    @SuppressWarnings("unused")
    private final static String TAG = DynAppViewTarget.class.getSimpleName();

    private static WeakHashMap<ImageView, Request> requests = new WeakHashMap<ImageView, Request>();

    public DynAppViewTarget(ImageView view) {
        super(view);
    }

    @Override
    public void setRequest(Request request) {
        requests.put(getView(), request);
    }

    @Override
    public Request getRequest() {
        Request request = requests.get(getView());
        return request;
    }
}
