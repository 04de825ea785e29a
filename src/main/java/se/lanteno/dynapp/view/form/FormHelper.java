/*
 * Turns JSON arrays of field definitions into form views, then checks and reads those views back
 * by their key. addForm walks a field array, and addField inflates one layout per field type, tags
 * it with the field's key, appends it to the container and, when it is a Field, configures and
 * then themes it. validateFields and extractValues later find each view again with findViewWithTag
 * using the same keys, so the key is what links a definition to its view. Fields also use this
 * helper to resolve configured strings and to register for change notifications, which
 * valueChanged delivers through the shared listeners map.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.JSONUtil;

public class FormHelper {

    private final static String TAG = FormHelper.class.getSimpleName();

    /**
     * Maps the first dot-separated segment of a listener's path, the source key, to every listener
     * registered under it, in registration order; a listener registered twice is stored and
     * notified twice.
     */
    private Map<String, List<FormValueChangeListener>> listeners = new HashMap<>();

    private final ViewAffinity originAffinity;

    public FormHelper(ViewAffinity originAffinity) {
        this.originAffinity = originAffinity;
    }

    /**
     * Adds one view per entry of fields to container, in array order. A null context, container or
     * fields only logs, and hides the container when it exists; no field is added.
     */
    public void addForm(FormHandler formHandler, Context context, Theme theme, ViewGroup container, JSONArray fields, Content sourceObject) {
        if (context == null || container == null || fields == null) {
            Log.w(TAG, "Can not add form (context = " + context + ", container = " + container + ", fields = " + fields + ")");
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        } else {
            // An empty array leaves the container's visibility as it was.
            if (fields.length() > 0) {
                container.setVisibility(View.VISIBLE);
            }
            for (int index = 0; index < fields.length(); index++) {
                try {
                    // A bad entry, such as one without a type, is logged and skipped, so the
                    // remaining fields are still added.
                    addField(formHandler, context, theme, container, fields.getJSONObject(index), sourceObject);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to add field", e);
                }
            }
        }
    }

    /**
     * Returns false if any field fails, but keeps checking the rest. Entries without a key, or
     * whose view is missing or is not a Field, are ignored, while an unreadable entry counts as
     * invalid. findViewWithTag returns the first matching view, so with duplicate keys only that
     * one is checked.
     */
    public boolean validateFields(ViewGroup container, JSONArray fields) {
        boolean valid = true;
        if (container == null || fields == null) {
            // Only valid when there are no fields
            valid = fields == null;
        } else {
            for (int index = 0; index < fields.length(); index++) {
                try {
                    String id = fields.getJSONObject(index).optString("key", null);
                    if (id != null) {
                        View field = container.findViewWithTag(id);
                        if (field instanceof Field) {
                            // validate() is called before !valid is tested, so every field still
                            // runs its own check after an earlier one has failed.
                            if (!((Field) field).validate() || !valid) {
                                valid = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Bad field definition", e);
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Builds a JSON object of key to value from the fields found by tag; null container or fields
     * give an empty object.
     */
    public JSONObject extractValues(ViewGroup container, JSONArray fields) {
        JSONObject values = new JSONObject();
        if (container == null || fields == null) {
            return values;
        }
        for (int index = 0; index < fields.length(); index++) {
            try {
                String id = fields.getJSONObject(index).optString("key", null);
                if (id != null) {
                    View view = container.findViewWithTag(id);
                    if (view instanceof Field) {
                        Object value = ((Field)view).getValue();
                        // Fields whose value is null, such as ImageField, whose getValue always
                        // returns null, are left out of the result.
                        if (value != null) {
                            values.put(id, value);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
        return values;
    }

    /**
     * Inflates the layout that matches the field's type without attaching it, so the tag and
     * visibility are set before it is added. A missing type makes getString throw, which addForm
     * logs.
     */
    private void addField(FormHandler formHandler, Context context, Theme theme, ViewGroup parent, JSONObject fieldConfig, Content sourceObject) throws JSONException {
        String fieldType = fieldConfig.getString("type");
        boolean hidden = fieldConfig.optBoolean("hidden", false);
        String key = fieldConfig.optString("key", null);

        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        if ("text".equals(fieldType)) {
            view = inflater.inflate(R.layout.text_field, parent, false);
        } else if ("space".equals(fieldType)) {
            view = inflater.inflate(R.layout.space_field, parent, false);
        } else if ("button".equals(fieldType)) {
            view = inflater.inflate(R.layout.button_field, parent, false);
        } else if ("imagebutton".equals(fieldType)) {
            view = inflater.inflate(R.layout.image_button_field, parent, false);
        } else if ("inputpin".equals(fieldType)) {
            // These input types share one layout, so the fieldConfig passed to configure is what
            // differs between them.
            view = inflater.inflate(R.layout.input_text_field, parent, false);
        } else if ("inputphone".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_text_field, parent, false);
        } else if ("inputtext".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_text_field, parent, false);
        } else if ("inputnumber".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_text_field, parent, false);
        } else if ("inputamount".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_text_field, parent, false);
        } else if ("inputdropdown".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_drop_down, parent, false);
        } else if ("item".equals(fieldType)) {
            view = inflater.inflate(R.layout.item_field, parent, false);
        } else if ("inputaccount".equals(fieldType)) {
            // This type throws an unchecked exception, which the JSONException handler in addForm
            // does not catch.
            throw new RuntimeException("Unsupported field type");
        } else if ("inputradiobutton".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_radio_button, parent, false);
        } else if ("inputcheckbox".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_checkbox, parent, false);
        } else if ("inputslider".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_slider, parent, false);
        } else if ("image".equals(fieldType)) {
            view = inflater.inflate(R.layout.image_field, parent, false);
        } else if ("inputtime".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_time, parent, false);
        } else if ("inputtextarea".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_text_area, parent, false);
        } else if ("inputimage".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_image, parent, false);
        } else if ("inputbarcode".equals(fieldType)) {
            view = inflater.inflate(R.layout.input_barcode, parent, false);
        }

        if (view == null) {
            // Any other type is logged and nothing is added.
            Log.d(TAG, "Unknown field type " + fieldType);
        } else {
            if (key != null) {
                view.setTag(key);
            }
            if (hidden) {
                view.setVisibility(View.GONE);
            }
            // Appending at getChildCount keeps the array order; configure and theme run only after
            // the view is attached to parent.
            parent.addView(view, parent.getChildCount());

            // Theme follows configure because the fields read their stored configuration while
            // theming.
            if (view instanceof Field) {
                ((Field) view).configure(this, formHandler, fieldConfig, sourceObject);
                ((Field) view).theme(theme);
            }
        }
    }

    /**
     * Converts the raw configured string to a source descriptor with ValueResolver and resolves it
     * against sourceObject; fields use it for labels, values and hints.
     */
    public static String resolveValue(Context context, String value, Content sourceObject) {
        JSONObject converted = ValueResolver.convertSourceFormat(value);
        String sourceType = converted.optString("type");
        if ("local".equals(sourceType)) {
        }
        return ValueResolver.getValue(context, converted, sourceObject);
    }

    /**
     * Notifies each listener registered under source. A String value is passed unchanged. For a
     * JSONObject, the part of the listener's path after its first segment selects the value. Any
     * other value type, including null, is passed as an empty string.
     */
    public void valueChanged(String source, Object value) {
        List<FormValueChangeListener> formValueChangeListeners = listeners.get(source);
        if (formValueChangeListeners != null) {
            for (FormValueChangeListener listener : formValueChangeListeners) {
                String key = "";
                if (value instanceof String) {
                    key = (String) value;
                } else if (value instanceof JSONObject) {
                    // For example, a path of account.name with a JSONObject value gives parent
                    // account and remainder name, and passes JSONUtil.getString(value, "name"). A
                    // path made only of dots splits into no parts and is skipped.
                    String[] parts = listener.valueKeyPath().split("\\.");
                    if (parts.length == 0) {
                        continue;
                    }
                    String parent = parts[0];
                    // Needs a dot in the key path. A path with only one segment has no remainder
                    // and the listener is skipped.
                    if (listener.valueKeyPath().length() <= parent.length()) {
                        continue;
                    }
                    String remainder = listener.valueKeyPath().substring(parent.length() + 1);
                    key = JSONUtil.getString((JSONObject) value, remainder);
                }
                listener.formValueChanged(key);
            }
        }
    }

    public void registerValueListener(FormValueChangeListener formValueChangeListener, String currentValue) {
        // The source key comes from currentValue, while valueChanged later reads the remainder
        // from the listener's own valueKeyPath(). For example, "amount.total" registers under
        // amount, and a string of only dots registers nothing.
        String[] parts = currentValue.split("\\.");
        if (parts.length != 0) {
            String sourceKey = parts[0];

            List<FormValueChangeListener> formValueChangeListeners = listeners.get(sourceKey);
            if (formValueChangeListeners == null) {
                formValueChangeListeners = new ArrayList<>();
                listeners.put(sourceKey, formValueChangeListeners);
            }
            formValueChangeListeners.add(formValueChangeListener);
        }
    }

    /**
     * view must contain LinearLayouts with ids scrollContainer and bottomContainer. A missing
     * scrollfield or bottomfield array makes optJSONArray return null, so addForm hides that
     * container.
     */
    public void setup(FormHandler formHandler, View view, JSONObject configuration, Theme theme, Context context, Content sourceObject) {
        LinearLayout scrollContainer = (LinearLayout) view.findViewById(R.id.scrollContainer);
        LinearLayout bottomContainer = (LinearLayout) view.findViewById(R.id.bottomContainer);

        addForm(formHandler, context, theme, scrollContainer, configuration.optJSONArray("scrollfield"), sourceObject);
        addForm(formHandler, context, theme, bottomContainer, configuration.optJSONArray("bottomfield"), sourceObject);
    }

    /**
     * ImageField passes this to its ContentBinder through setOriginAffinity.
     */
    public ViewAffinity getOriginAffinity() {
        return originAffinity;
    }

    /**
     * Only direct children are checked, so a Pauseable nested inside another group is not reached
     * by this call; InputBarCode relies on it to stop its camera.
     */
    public void pause(ViewGroup viewGroup) {
        if (viewGroup != null) {
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                View view = viewGroup.getChildAt(index);
                if (view instanceof Pauseable) {
                    ((Pauseable)view).pause();
                }
            }
        }
    }

}
