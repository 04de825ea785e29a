/*
 * Text field whose value can be filled by scanning a barcode with the camera. When the device
 * reports a front camera, init inflates the scanner layout and a tap on the field toggles the
 * camera; a decoded result fills the value when the field is editable and closes the scanner.
 * Without that feature it uses a plain text layout. configure reads the validator, the editable,
 * secret and required flags, and the label, value and hint. validate checks required first and
 * then the validator, and pause stops any running scan.
 */
package se.lanteno.dynapp.view.form;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.permission.AbsPermissionListener;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.FieldValidatorHelper;

public class InputBarCode extends RelativeLayout implements Field, Pauseable {

    public static final int CORNER_RADIUS = 5;
    private TextView label;
    private TextView value;
    private ZXingScannerView scannerView;

    private boolean secret;
    private FieldValidator validator;
    private FormHelper formHelper;

    private JSONObject configuration;
    /**
     * Becomes true only in toggleScan, which is reachable only from the click listener set in
     * scanning mode, so scannerView is non-null whenever scanning is true.
     */
    private boolean scanning;
    private boolean editable;
    private boolean required;

    public InputBarCode(Context context) {
        super(context);
        init();
    }

    public InputBarCode(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public InputBarCode(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
        // Requests the camera permission when the view is created; nothing extra is done on grant.
        Dexter.checkPermission(new AbsPermissionListener(getContext(), Manifest.permission.CAMERA) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
            }
        }, Manifest.permission.CAMERA);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // canScan is fixed at creation. Both layouts must provide label and value views, which are
        // looked up afterwards.
        boolean canScan = canScan();
        if (canScan) {
            layoutInflater.inflate(R.layout.input_barcode_layout, this, true);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleScan();
                }
            });

            scannerView = (ZXingScannerView) findViewById(R.id.scanner);
            // The handler closes the scanner even for a non-editable field, whose text then stays
            // as it was.
            scannerView.setResultHandler(new me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler() {
                @Override
                public void handleResult(Result result) {
                    if (editable) {
                        value.setText(result.getText());
                    }
                    dismissScan();
                }
            });
        } else {
            layoutInflater.inflate(R.layout.input_text_layout, this, true);
        }

        this.label = (TextView)this.findViewById(R.id.label);
        this.value = (TextView)this.findViewById(R.id.value);

        if (canScan) {
            // Non-clickable children leave the tap to this layout's listener, so touching the
            // label or value also toggles scanning.
            label.setClickable(false);
            value.setClickable(false);
        }
    }

    private void dismissScan() {
        if (scanning) {
            scannerView.stopCamera();
            scannerView.setVisibility(View.GONE);
            scanning = false;
        }
    }
    
    private void toggleScan() {
        if (scanning) {
            scannerView.stopCamera();
            scannerView.setVisibility(View.GONE);
            scanning = false;
        } else {
            scanning = true;
            scannerView.setVisibility(View.VISIBLE);
            scannerView.startCamera();
        }

        // The keyboard is hidden in both directions of the toggle.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(label.getWindowToken(), 0);
    }

    private boolean canScan() {
        // Tests only for the front-facing camera feature.
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public boolean validate() {
        boolean valid = false;
        // Required is checked first, so an empty required field reports that message without
        // running the validator; for example, required with text "" returns false. setError(null)
        // clears an error shown by an earlier call.
        if (required && getValue().length() == 0) {
            value.setError("This field is required");
        } else if (validator != null && !validator.isValid(getValue())) {
            value.setError(validator.getError());
        } else {
            value.setError(null);
            valid = true;
        }
        return valid;
    }

    @Override
    public String getValue() {
        return value.getText().toString();
    }

    @Override
    public void setValue(String value) {
        this.value.setText(value);
    }

    @Override
    public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content sourceObject) {
        this.formHelper = formHelper;
        this.configuration = configuration;

        // optString with a null default returns null when validation is absent, leaving no
        // validator.
        String validationString = configuration.optString("validation", null);
        if (validationString != null) {
            validator = FieldValidatorHelper.createValidator(validationString);
        }

        editable = configuration.optBoolean("editable", true);
        // A non-editable value is disabled and unfocusable, and scan results are then ignored.
        if (!editable) {
            value.setEnabled(false);
            value.setFocusable(false);
        }

        secret = configuration.optBoolean("secret", false);

        label.setText(FormHelper.resolveValue(getContext(), configuration.optString("label", ""), sourceObject));
        value.setText(FormHelper.resolveValue(getContext(), configuration.optString("value", ""), sourceObject));
        value.setHint(FormHelper.resolveValue(getContext(), configuration.optString("hint", ""), sourceObject));
        required = configuration.optBoolean("required", false);

        // Secret shows the value masked as a password.
        if (secret) {
            value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    public void theme(Theme theme) {
        // theme reads configuration, so it has to follow configure, as it does in FormHelper's
        // addField.
        label.setTextColor(theme.getColor(configuration.optString("labelColor", "label")));
        theme.setFont(label, configuration.optString("labelFont", "label"));

        value.setTextColor(theme.getColor(configuration.optString("valueColor", "value")));
        theme.setFont(value, configuration.optString("valueFont", "value"));

        // The background is a rounded rectangle whose corner radius of CORNER_RADIUS, 5 dp, is
        // converted to pixels.
        UI.setBackground(this, ThemeHelper.roundRectBorderDrawable(getContext(),
                theme.getColor("inputBackground"),
                theme.getColor("inputBorder"),
                UI.dpToPx(getContext(), CORNER_RADIUS)));
    }

    @Override
    public void pause() {
        // Stops the camera if a scan is running when the form is paused.
        dismissScan();
    }
}
