/*
 * Image button for a form: ImageField's configure first binds its image and label, and then a
 * click checks the form and passes the configured action and parameter to the FormHandler. The
 * click hides the keyboard and, when validatefields is true, validates every field through the
 * handler. It then runs an optional form-level validator on the handler's values, showing its
 * error in a dialog and stopping when the values fail.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.dialog.MessageDialogFragment;
import se.lanteno.dynapp.view.form.validation.FormValidator;
import se.lanteno.dynapp.view.form.validation.FormValidatorHelper;

public class ImageButton extends ImageField {

    private FormValidator validator;
    private FormHandler formHandler;
    private String TAG = ImageButton.class.getSimpleName();

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ImageButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content sourceObject) {
        super.configure(formHelper, formHandler, configuration, sourceObject);

        this.formHandler = formHandler;
        this.configuration = configuration;

        // The validation object names a config file and a validator. When the file is not
        // available, or reading or parsing fails, validator stays null and the click skips that
        // check.
        JSONObject formValidator = configuration.optJSONObject("validation");
        if (formValidator != null) {
            DataProvider dataProvider = new DataProvider(getContext());
            try {
                String fileName = formValidator.getString("config");
                if (dataProvider.available(fileName)) {
                    JSONObject validatorConfig = new JSONObject(dataProvider.getString(fileName));
                    validator = FormValidatorHelper.createValidator(formValidator.getString("validator"), validatorConfig);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to load form validator config", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to read validator configuration", e);
            }
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                boolean validateFields = ImageButton.this.configuration.optBoolean("validatefields", false);
                if (!validateFields || ImageButton.this.formHandler.validateFields()) {
                    if (validator != null) {
                        if (!validator.valid(ImageButton.this.formHandler.getValues())) {
                            String error = validator.getError();
                            displayError(error);
                            return;
                        }
                    }
                    // optString gives an empty string when action or parameter is absent.
                    ImageButton.this.formHandler.handleAction(ImageButton.this.configuration, ImageButton.this.configuration.optString("action"), ImageButton.this.configuration.optString("parameter"));
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        // Uses this button's window token to close any open soft keyboard before an error dialog
        // or the action follows.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void displayError(String error) {
        // The view's context must be a FragmentActivity for this cast to succeed.
        MessageDialogFragment.newInstance(error).show(((FragmentActivity)getContext()).getSupportFragmentManager(), null);
    }
}
