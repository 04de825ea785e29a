/*
 * Holds three full-size FrameLayout panes stacked in one FrameLayout: content, loading and error.
 * init creates them on every constructor path, with content visible and the other two GONE, so a
 * new group shows its content. showLoading, showError and showContent each make exactly one pane
 * VISIBLE and the other two GONE. Builders fill the panes through the getters, and
 * createProgressView can drop a tinted spinner into the loading pane.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;

public class LoaderViewGroup extends FrameLayout {

    /**
     * The three panes are assigned only in init, which only the constructors call. References
     * returned by the getters therefore stay the same for the view's lifetime.
     */
    private FrameLayout contentContainer;
    private FrameLayout loadingContainer;
    private FrameLayout errorContainer;


    public LoaderViewGroup(Context context) {
        super(context);
        init();
    }

    public LoaderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoaderViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The add order sets the drawing order, so the error pane is added last and draws on top. The
     * show methods keep only one pane visible at a time.
     */
    private void init() {
        //Add Subviews
        contentContainer = new FrameLayout(getContext());
        contentContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentContainer);
        //Add View for Loading
        loadingContainer = new FrameLayout(getContext());
        loadingContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingContainer.setVisibility(GONE);
        addView(loadingContainer);
        //Add View for Error
        errorContainer = new FrameLayout(getContext());
        errorContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorContainer.setVisibility(GONE);
        addView(errorContainer);
    }

    public void createProgressView(Theme themeInstance, JSONObject themeConfiguration) {
        //Add Loading-View
        final ProgressBar spinner = new ProgressBar(getContext());

        // The theme key comes from the optional "color" entry of the theme object. With no theme
        // object, or no such entry, it falls back to "tint", which themeInstance then turns into a
        // colour.
        String color = themeConfiguration != null ? themeConfiguration.optString("color", "tint") : "tint";

        // SRC_IN repaints the spinner drawable in the theme colour and keeps the drawable's alpha
        // shape.
        spinner.getIndeterminateDrawable().setColorFilter(
                themeInstance.getColor(color),
                PorterDuff.Mode.SRC_IN
        );

        loadingContainer.addView(spinner, LayoutParams.MATCH_PARENT);
    }

    /**
     * Hiding the content pane while loading means the spinner replaces the content in the layout
     * instead of drawing over it.
     */
    public void showLoading() {
        loadingContainer.setVisibility(VISIBLE);
        contentContainer.setVisibility(GONE);
        errorContainer.setVisibility(GONE);
    }


    public void showError() {
        loadingContainer.setVisibility(GONE);
        contentContainer.setVisibility(GONE);
        errorContainer.setVisibility(VISIBLE);
    }

    public void showContent() {
        loadingContainer.setVisibility(GONE);
        contentContainer.setVisibility(VISIBLE);
        errorContainer.setVisibility(GONE);
    }

    public FrameLayout getSubviewContainer() {
        return contentContainer;
    }

    public FrameLayout getLoadingContainer() {
        return loadingContainer;
    }

    public FrameLayout getErrorContainer() {
        return errorContainer;
    }
}
