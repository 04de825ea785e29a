/*
 * Shows a form inside a dialog, built by FormHelper from a JSON configuration named by the
 * "parameter" argument and filled from a JSON content string in the "content" argument. If either
 * one fails to load, the dialog shows only an error message. When Done is pressed, the fields are
 * validated unless "validatefields" is false. An optional validator built from the configuration's
 * "validation" entry then checks the values. Only when every check passes is the configured action
 * run and the dialog dismissed; otherwise it stays open, and validator errors appear in a separate
 * message dialog.
 */
package se.lanteno.dynapp.view.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DialogCreator;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.dialog.MessageDialogFragment;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.view.form.FormHandler;
import se.lanteno.dynapp.view.form.FormHelper;
import se.lanteno.dynapp.view.form.validation.FormValidator;
import se.lanteno.dynapp.view.form.validation.FormValidatorHelper;

public class BookingFormDialogFragment extends DialogFragment implements FormHandler {

    private static final String TAG = BookingFormDialogFragment.class.getSimpleName();

    /**
     * Parsed from the content argument; it stays null if that argument is missing or cannot be
     * parsed, and onCreateDialog turns that into an error message.
     */
    private JSONContent content;

    /**
     * Parsed from the data provider string named by the parameter argument; it stays null on any
     * load or parse failure.
     */
    private JSONObject config;
    private FormHelper formHelper;

    private LinearLayout scrollContainer, bottomContainer;

    private DataProvider provider;
    private Theme theme;

    /**
     * Extra check on the full set of form values; it stays null when there is no validation entry
     * or its config cannot be loaded.
     */
    private FormValidator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dynapp_Light_Dialog);

        // Matches the DIALOG origin affinity that handleAction gives to actions.
        formHelper = new FormHelper(ViewAffinity.DIALOG);
        theme = ThemeBuilder.getInstance(getActivity());

        // Config and content are loaded here so onCreateDialog can decide which dialog to build.
        Bundle args = getArguments();
        loadConfig(args);
        loadContent(args);
    }

    private void loadContent(Bundle args) {
        String contentParameter = args.getString("content");
        // An empty or missing argument leaves content null.
        if (!TextUtils.isEmpty(contentParameter)) {
            try {
                content = new JSONContent(contentParameter);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse passed content ", e);
            }
        }
    }

    private void loadConfig(Bundle args) {
        String configFile = args.getString("parameter");

        // IO and parse errors are only logged and leave config null; a missing parameter also
        // leaves it null.
        if (configFile != null) {
            try {
                config = new JSONObject(getDataProvider().getString(configFile));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse config.", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load config", e);
            }
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    private DataProvider getDataProvider() {
        if (provider == null) {
            provider = new DataProvider(getActivity());
        }
        return provider;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog;

        // Config is checked before content, so when both are missing only the configuration
        // message appears.
        if (config == null) {
            builder.setMessage("Failed to load configuration");
            dialog = builder.create();
        } else if (content == null) {
            builder.setMessage("Failed to load content");
            dialog = builder.create();
        } else {
            // Inflated without a parent because the AlertDialog supplies the container through
            // setView.
            View root = getActivity().getLayoutInflater().inflate(R.layout.input_form, null);
            formHelper.setup(this, root, config, theme, getActivity(), content);

            builder.setView(root);

            scrollContainer = (LinearLayout)root.findViewById(R.id.scrollContainer);
            bottomContainer = (LinearLayout)root.findViewById(R.id.bottomContainer);

            JSONObject validation = config.optJSONObject("validation");

            if (validation != null) {
                DataProvider dataProvider = new DataProvider(getActivity());
                try {
                    // getString throws when "config" or "validator" is absent; the catch below
                    // logs it and leaves the validator unset.
                    String validatorConfig = validation.getString("config");

                    // An unavailable validator config leaves the validator null, so only field
                    // validation applies.
                    if (dataProvider.available(validatorConfig)) {
                        JSONObject configuration = new JSONObject(dataProvider.getString(validatorConfig));

                        validator = FormValidatorHelper.createValidator(validation.getString("validator"), configuration);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to load form validator config", e);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to read validator configuration", e);
                }
            }

            // Click handling is attached in onStart so validation can keep the dialog open
            builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // noop
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });

            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The positive button exists only in the form variant, because the error variants set no
        // buttons; without it there is nothing to attach.
        AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            if (positive == null) {
                return;
            }
            // Replacing the button's listener stops AlertDialog from dismissing on click, so the
            // dialog closes only through the explicit dismiss below.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The validator runs only after the fields pass, or when field validation is
                    // turned off.
                    boolean validateFormFields = config.optBoolean("validatefields", true);

                    if (!validateFormFields || validateFields()) {
                        if (validator != null && !validator.valid(getValues())) {
                            displayError(validator.getError());
                        } else {
                            handleAction(config,
                                    config.optString("action"),
                                    config.optString("parameter"));

                            // Dismissed only after the action is handled, so any failed check
                            // keeps the dialog and its input.
                            dismiss();
                        }
                    }

                }
            });
        }
    }

    /**
     * Shown as its own dialog, so the form dialog stays open behind it.
     */
    private void displayError(String error) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(error);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Runs the form's action with the form values as its selection, as the form screen does.
     */
    @Override
    public void handleAction(JSONObject fieldConfiguration, String action, String parameter) {
        JSONContent values = new JSONContent(getValues());
        new Action.Builder()
                .setAction(getActivity(), action, values)
                .setParameter(getActivity(), parameter, values)
                .setSelection(values)
                .setOriginAffinity(ViewAffinity.DIALOG)
                .buildAndHandle(getActivity());
    }

    @Override
    public boolean validateFields() {
        // Both sections are validated before the results are combined, so bottom fields are
        // checked even when scroll fields fail.
        boolean validScroll = formHelper.validateFields(scrollContainer, arrayFromConfiguration("scrollfield"));
        boolean validBottom = formHelper.validateFields(bottomContainer, arrayFromConfiguration("bottomfield"));
        return validScroll && validBottom;
    }

    private JSONArray arrayFromConfiguration(String key) {
        // Null when config is missing or lacks the key.
        return (config == null) ? null : config.optJSONArray(key);
    }

    @Override
    public JSONObject getValues() {
        // Only the two sections' fields are merged here; no selection values are added.
        JSONObject scrollContent = formHelper.extractValues(scrollContainer, arrayFromConfiguration("scrollfield"));
        JSONObject bottomContent = formHelper.extractValues(bottomContainer, arrayFromConfiguration("bottomfield"));
        return JSONUtil.merge(scrollContent, bottomContent);
    }

    /**
     * Puts the action's parameter and selection as strings into the arguments that onCreate reads.
     */
    public static class Creator implements DialogCreator {
        @Override
        public DialogFragment create(Action action) {
            BookingFormDialogFragment fragment = new BookingFormDialogFragment();

            Bundle args = new Bundle();
            args.putString("parameter", action.getParameter());
            args.putString("content", action.getSelection());

            fragment.setArguments(args);
            return fragment;
        }
    }
}
