/*
 * Hosts one configured cell in a fragment. refresh resolves the content (the fragment's own
 * content object, otherwise the action's selection), builds the cell view through UIBuilderFactory
 * with the configuration's bindings, and puts it as the only child of the content frame. Cell
 * layout changes reported by the CellLayoutChangedHandler, which is registered in onCreateView and
 * unregistered in onDestroyView, and group changes both call refresh again. If the configured
 * action resolves to a non-empty value, tapping the frame runs that action on the current content.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellLayoutChangedHandler;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.parallax.ParallaxScrollView;

/**
 * Fragment that contains a single Cell.
 */
public class CellWrapperFragment extends DynappBaseFragment implements CellLayoutChangedHandler.OnCellLayoutChangedListener {

    private CellLayoutChangedHandler cellLayoutChangedHandler;
    private static final String TAG = CellWrapperFragment.class.getSimpleName();

    private FrameLayout contentFrame;

    private View containerView;

    private Content content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = super.onCreateView(inflater, container, savedInstanceState);

        // Registered each time a view is created and unregistered in onDestroyView, so each view
        // lifetime has one registration.
        cellLayoutChangedHandler = new CellLayoutChangedHandler(getActivity(), this);
        cellLayoutChangedHandler.register();
        contentFrame = (FrameLayout) containerView.findViewById(R.id.content);

        // Does the configuration have an action?
        JSONObject confForAction = getConfiguration();
        // The content must be loaded before the check below, because the action value may be
        // resolved from it.
        reloadContent();
        // The click handler is attached only if the action resolves to a non-empty string here;
        // later refreshes neither add nor remove it.
        if(confForAction != null && !TextUtils.isEmpty(ValueResolver.getValue(getActivity(), confForAction.optString("action"), content))) {
            contentFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject conf = getConfiguration();
                    if(conf != null) {
                        // Reads the field at click time, so the tap uses the content from the
                        // latest refresh.
                        Content selection = content;
                        Action action = new Action.Builder().
                                setAction(getActivity(), conf.optString("action"), selection).
                                setParameter(getActivity(), conf.optString("parameter"), selection).
                                setSelection(selection).
                                build(getActivity());
                        if(action.canHandle(getActivity())) {
                            action.handle(getActivity());
                        }
                    }
                }
            });
        }

        refresh();
        return this.addHeaderAndFooter(containerView);
    }

    private void reloadContent() {
        content = getContentObject();
        if(content == null) {
            // Fall back to the action's selection.
            content = getDynappAction().getSelectionAsContent();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cellLayoutChangedHandler.unregister();
    }

    private void refresh() {
        reloadContent();
        // The frame is cleared before the early returns, so a missing activity or configuration
        // leaves it empty rather than showing a stale cell.
        contentFrame.removeAllViews();
        FragmentActivity activity = getActivity();
        if(activity == null) {
            Log.w(TAG,"Failed to refresh without activity");
            return;
        }
        JSONObject conf = getConfiguration();
        if(conf == null) {
            return;
        }

        String cellName = null;

        final JSONObject layoutConfiguration = getLayoutConfiguration();
        if(layoutConfiguration != null) {
            cellName = layoutConfiguration.optString("cell");
            cellLayoutChangedHandler.addCell(cellName);
        }

        ContentBinder binder = new ContentBinder(conf.optJSONArray("bindings"));
        binder.setOriginAffinity(getOriginAffinity());
        View v = UIBuilderFactory.getInstance(activity)
                .createView(activity, contentFrame, cellName, R.layout.celldefault, binder, content, null);

        // Relies on createView returning a view whose layout params are already set, then
        // stretches that view to fill the frame.
        ViewGroup.LayoutParams layout = v.getLayoutParams();
        layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(layout);

        contentFrame.addView(v);
        // Parallax is reset after the new child is added, because getParallaxViewGroup searches
        // the frame's children.
        resetParallax(containerView);
    }

    @Override
    protected boolean useParallaxLayout() {
        return true;
    }

    @Override
    protected ViewGroup getParallaxViewGroup() {
        // Returns the first direct child that is a ParallaxScrollView, or null if there is none,
        // for example when refresh left the frame empty.
        final int childCount = contentFrame.getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            final View childAt = contentFrame.getChildAt(childIndex);
            if (childAt instanceof ParallaxScrollView) {
                return (ViewGroup) childAt;
            }
        }

        return null;
    }

    @Override
    public void onGroupChanged(String groupName) {
        super.onGroupChanged(groupName);
        refresh();
    }

    @Override
    public void onCellLayoutChanged() {
        refresh();
    }

    public static class Creator implements ViewCreator {
        @Override
        public CellWrapperFragment create(Action action) {
            return DynappBaseFragment.prepareFragment(new CellWrapperFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }
}
