/*
 * Shows a configurable input form whose fields come from the configuration's "scrollfield" and
 * "bottomfield" arrays, which FormHelper builds into a scroll container and a bottom container.
 * When the configuration has a persist key, field values are written to FormCache on each pause
 * and loaded back when the view is inflated. A FormResetReceiver for that key clears them on a
 * reset. Values also survive recreation through the saved instance state, which is applied after
 * the cached values. Actions run with the extracted field values and the current selection as
 * their content.
 */
package se.lanteno.dynapp.view.backend;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.form.Field;
import se.lanteno.dynapp.view.form.FormCache;
import se.lanteno.dynapp.view.form.FormHandler;
import se.lanteno.dynapp.view.form.FormHelper;
import se.lanteno.dynapp.view.form.FormResetReceiver;

public class FormInputFragment extends BaseFragment implements FormHandler, FormResetReceiver.FormResetListener {

    private static final String TAG = FormInputFragment.class.getSimpleName();

    public static final String PAGE_TITLE = "pagetitle";

    /**
     * Configuration key whose string value, when present, is the FormCache key for stored values
     * and the name given to FormResetReceiver.createReceiver.
     */
    public static final String PERSIST_VALUES = "persistvalues";
    /**
     * Bundle key holding the form values as a JSON string across recreation.
     */
    public static final String FORM_STATE = "formState";

    private LinearLayout scrollContainer, bottomContainer;

    /**
     * Stays null when there is no configuration or no persistvalues entry, and then every caching
     * and reset step is skipped.
     */
    private String persistKey;
    /**
     * Root of the inflated layout, searched with findViewWithTag to reach field views by their
     * configuration key.
     */
    private View container;

    private FormHelper formHelper;
    private FormResetReceiver formResetReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with the affinity this fragment was opened from; it is only wired to the layout in
        // onViewInflated.
        formHelper = new FormHelper(getOriginAffinity());

        // With a null fallback, an absent persistvalues entry leaves persistKey null.
        persistKey = getConfiguration() != null ? getConfiguration().optString(PERSIST_VALUES, null)
                : null;
        if (persistKey != null) {
            // The receiver is created with the application context; it is registered only once the
            // view exists, and unregistered in onDestroyView.
            formResetReceiver = FormResetReceiver.createReceiver(getActivity().getApplicationContext(), persistKey);
            formResetReceiver.setListener(this);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.input_form;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        // Kept so putValues, extractPersistValues and onFormReset can find field views after
        // inflation.
        container = view;

        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "No configuration");
        } else {
            scrollContainer = (LinearLayout)view.findViewById(R.id.scrollContainer);
            bottomContainer = (LinearLayout)view.findViewById(R.id.bottomContainer);

            Content content = getContentObject();
            // FormHelper gets the content object if there is one; otherwise it gets the current
            // selection.
            formHelper.setup(this, view, configuration, getTheme(), getActivity(), content != null ? content : getSelection());

            if (persistKey != null) {
                // Registering here pairs with the unregister in onDestroyView, so resets are
                // received only while the view exists.
                formResetReceiver.register();

                // Cached values are applied first. The saved instance state below then overwrites
                // each field for which it holds a non-empty value, so edits made before recreation
                // take effect.
                String persistedContent = FormCache.loadValues(getActivity(), persistKey);
                putValues(persistedContent, getFields());
            }

            if (savedInstanceState != null) {
                String formState = savedInstanceState.getString(FORM_STATE);
                if (formState != null) {
                    putValues(formState, getFields());
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both sections are read, so fields in either one are restored after recreation.
        JSONObject scrollContent = formHelper.extractValues(scrollContainer, arrayFromConfiguration("scrollfield"));
        JSONObject bottomContent = formHelper.extractValues(bottomContainer, arrayFromConfiguration("bottomfield"));

        JSONObject formState = JSONUtil.merge(scrollContent, bottomContent);
        outState.putString(FORM_STATE, formState.toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Null when no persist key was configured.
        if (formResetReceiver != null) {
            formResetReceiver.unregister();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (persistKey != null) {
            // Only fields that shouldPersist accepts are written, together with the selection
            // values, and they are loaded back the next time this view is inflated with the same
            // key.
            FormCache.saveValues(getActivity(), persistKey, getPersistValues().toString());
        }

        formHelper.pause(scrollContainer);
        formHelper.pause(bottomContainer);
    }

    /**
     * Builds one array from both field lists, treating a missing list as empty. If combining
     * throws, it returns an empty array, so callers touch no fields.
     */
    private JSONArray getFields() {
        JSONArray scroll = getConfiguration().optJSONArray("scrollfield");
        JSONArray bottom = getConfiguration().optJSONArray("bottomfield");

        if (scroll == null) {
            scroll = new JSONArray();
        }

        if (bottom == null) {
            bottom = new JSONArray();
        }

        JSONArray fields;
        try {
            fields = JSONUtil.combine(scroll, bottom);
        } catch (JSONException e) {
            Log.e(TAG, "Could not combine scrollfield and bottomfield");
            fields = new JSONArray();
        }
        return fields;
    }

    /**
     * Parses a JSON object of values and writes each one into the view tagged with that field's
     * key. Fields without a key, with a missing or empty value, or whose view is not a Field are
     * left as they are. A null string does nothing, and an unparsable one is only logged. Example:
     * {"name":"Ann","age":""} sets only the field tagged name.
     */
    private void putValues(String persistedContent, JSONArray fields) {
        if (persistedContent != null) {
            try {
                JSONObject json = new JSONObject(persistedContent);

                for (int i = 0; i < fields.length(); i++) {
                    JSONObject fieldConfig = fields.optJSONObject(i);
                    String key = fieldConfig.optString("key", null);

                    if (key != null) {
                        // A missing key gives the empty string, which the next check skips; a
                        // number such as 5 is written as "5".
                        String value = json.optString(key, "");

                        if (!TextUtils.isEmpty(value)) {
                            View subview = container.findViewWithTag(key);
                            if (subview instanceof Field) {
                                ((Field)subview).setValue(value);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse values");
            }
        }
    }

    @Override
    public void handleAction(JSONObject fieldConfiguration, String action, String parameter) {
        // The merged field and selection values resolve the action and its parameter, and also
        // become the new selection. The origin affinity is taken from this fragment's own action.
        Content content = new JSONContent(getValues());
        new Action.Builder()
                .setAction(getActivity(), action, content)
                .setParameter(getActivity(), parameter, content)
                .setSelection(content)
                .setOriginAffinity(getDynappAction().getAffinity())
                .buildAndHandle(getActivity());
    }

    @Override
    public boolean validateFields() {
        // Both sections are validated before the results are combined, so the bottom fields are
        // still checked when the scroll fields fail.
        boolean validScroll = formHelper.validateFields(scrollContainer, arrayFromConfiguration("scrollfield"));
        boolean validTop = formHelper.validateFields(bottomContainer, arrayFromConfiguration("bottomfield"));

        return validScroll && validTop;
    }

    @Override
    public JSONObject getValues() {
        JSONObject selectionValues = getSelectionValues();
        JSONObject scrollContent = formHelper.extractValues(scrollContainer, arrayFromConfiguration("scrollfield"));
        JSONObject bottomContent = formHelper.extractValues(bottomContainer, arrayFromConfiguration("bottomfield"));
        // Field values from both sections are merged first, then merged with the selection values
        // to form the content passed to actions.
        return JSONUtil.merge(JSONUtil.merge(scrollContent, bottomContent), selectionValues);
    }

    /**
     * Unlike getValues, this reads only fields that shouldPersist accepts, straight from their
     * Field views. onPause writes the result to FormCache.
     */
    public JSONObject getPersistValues() {
        JSONObject selectionValues = getSelectionValues();
        return JSONUtil.merge(selectionValues,
                JSONUtil.merge(
                 extractPersistValues(arrayFromConfiguration("scrollfield")),
                 extractPersistValues(arrayFromConfiguration("bottomfield"))));
    }

    /**
     * Returns values from the current selection.
     * @return Selection values
     */
    public JSONObject getSelectionValues() {
        // A missing selection and one whose toJson throws both yield an empty object, so the
        // result can always be merged.
        JSONObject selection;
        try {
            if (getSelection() != null) {
                selection = getSelection().toJson();
            } else {
                selection = new JSONObject();
            }
        } catch (JSONException e) {
            selection = new JSONObject();
        }

        return selection;
    }

    /**
     * Collects the current value of each persistable field under its configuration key. Null
     * values and non-Field views are skipped. A malformed entry is logged and skipped so the
     * remaining fields are still read, and a null array gives an empty object.
     */
    private JSONObject extractPersistValues(JSONArray fieldConfigs) {
        JSONObject json = new JSONObject();

        if (fieldConfigs != null) {
            for (int i = 0; i < fieldConfigs.length(); i++) {
                try {
                    JSONObject field = fieldConfigs.getJSONObject(i);

                    String key = field.optString("key", null);
                    String type = field.optString("type", null);

                    if (key != null && shouldPersist(type, field)) {
                        View subView = container.findViewWithTag(key);

                        if (subView instanceof Field) {
                            Field input = (Field)subView;
                            Object value = input.getValue();

                            if (value != null) {
                                json.put(key, value);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to read field configuration", e);
                }
            }
        }

        return json;
    }

    /**
     * PIN inputs default to not persisting and every other type defaults to persisting; an
     * explicit persist flag overrides either. Example: {type:"inputpin"} gives false,
     * {type:"inputpin",persist:true} gives true, and {type:"text"} gives true.
     */
    private boolean shouldPersist(String type, JSONObject field) {
        if ("inputpin".equals(type)) {
            return field.optBoolean("persist", false);
        } else {
            return field.optBoolean("persist", true);
        }
    }

    @Override
    public void onFormReset(String formName) {
        // Sets every keyed Field in both sections to the empty string; formName is not checked.
        JSONArray fields = getFields();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject fieldConfiguration = fields.optJSONObject(i);
            String key = fieldConfiguration.optString("key", null);

            if (key != null) {
                View subview = container.findViewWithTag(key);
                if (subview instanceof Field) {
                    ((Field)subview).setValue("");
                }
            }
        }
    }

    /**
     * Factory that passes a new fragment and its action to prepareFragment; these forms open with
     * the detail affinity by default.
     */
    public static class Creator implements ViewCreator {
        @Override
        public FormInputFragment create(Action action) {
            FormInputFragment fragment = new FormInputFragment();
            return DynappBaseFragment.prepareFragment(fragment, action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }
}
