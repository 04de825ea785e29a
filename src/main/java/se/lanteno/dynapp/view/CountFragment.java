/*
 * Shows how many items the fragment's content list holds, inside a tappable, themed box.
 * onCreateView inflates the count layout into the base fragment's content area and wires a tap
 * that builds and runs the configured "action". It then themes the views and fills them, and wraps
 * the result with a header and footer. updateContent runs again on every group change, so the
 * shown count and bindings follow the current content.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.ContentList;

public class CountFragment extends DynappBaseFragment {
    private static final String TAG = CountFragment.class.getSimpleName();
    private TextView countView;
    private int count;
    private LinearLayout wrapper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View containerView = super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot true, inflate returns the content container itself, and the wrapper
        // and count views are then looked up inside it.
        View view = inflater.inflate(R.layout.count, (ViewGroup) containerView.findViewById(R.id.content), true);
        wrapper = (LinearLayout) view.findViewById(R.id.countWrapper);
        wrapper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The configuration is read at tap time, not when the listener is created, so the
                // tap uses whatever configuration and content object the fragment holds then.
                JSONObject config = getConfiguration();
                if (config != null)
                {
                    JSONObject action = config.optJSONObject("action");
                    new Action.Builder().fromJson(getActivity(), action, getContentObject()).buildAndHandle(getActivity());
                }
            }
        });
        countView = (TextView) view.findViewById(R.id.count);

        // This must come after wrapper is assigned, because the theme helper styles views inside
        // it and sets its background.
        applyTheme();

        // This runs after the click listener is set, because updateContent removes that listener
        // when there is no configuration.
        updateContent();

        return addHeaderAndFooter(containerView);
    }

    private void applyTheme()
    {
        Theme theme = getTheme();
        ThemeHelper themeHelper = new ThemeHelper(getActivity(), theme, wrapper);
        themeHelper.themeTextView(R.id.count, "countItems");
        themeHelper.themeTextView(R.id.label, "countLabel");

        Drawable background = theme.getBackground(getActivity(),backgroundColorKey());
        UI.setBackground(wrapper, background);
    }

    private void updateContent()
    {
        ContentList items = getContentList();
        try
        {
            // A null content list is shown as 0 instead of failing.
            count = items != null ? items.size() : 0;
            countView.setText(""+count);
            JSONObject config = getConfiguration();
            if (config != null)
            {
                // getJSONArray throws when "bindings" is absent, and that goes to the catch below
                // after the count text has already been set.
                ContentBinder binder = new ContentBinder(config.getJSONArray("bindings"));
                binder.setOriginAffinity(getOriginAffinity());
                binder.bind(getActivity(), wrapper, getContentObject());
            } else
            {
                wrapper.setOnClickListener(null);
            }
        } catch (JSONException e)
        {
            Log.e(TAG, "Could not load bindings", e);
        }
    }

    @Override
    public void onGroupChanged(String group)
    {
        super.onGroupChanged(group);
        // Refreshes the count and bindings for the new group after the base class has handled the
        // change.
        updateContent();
    }

    public static class Creator implements ViewCreator
    {
        @Override
        public CountFragment create(Action action)
        {
            return DynappBaseFragment.prepareFragment(new CountFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity()
        {
            return ViewAffinity.DETAIL;
        }
    }
}
