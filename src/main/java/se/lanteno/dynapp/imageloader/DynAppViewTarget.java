package se.lanteno.dynapp.imageloader;

import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import se.lanteno.dynapp.R;

/**
 * Stores each request in a keyed tag of its view rather than in the view tag, so the ImageView tag
 * stays free; the request goes away together with its view.
 */
public class DynAppViewTarget extends GlideDrawableImageViewTarget {

    @SuppressWarnings("unused")
    private final static String TAG = DynAppViewTarget.class.getSimpleName();

    public DynAppViewTarget(ImageView view) {
        super(view);
    }

    @Override
    public void setRequest(Request request) {
        getView().setTag(R.id.imagerequest, request);
    }

    @Override
    public Request getRequest() {
        Request request = (Request) getView().getTag(R.id.imagerequest);
        return request;
    }
}
