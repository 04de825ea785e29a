/*
 * Sets a TextView's text, hint or editability from a binding's resolved value. HTML values are
 * parsed and their links handed to LinkHandler, and any link types named in the source's "linkify"
 * field are then added. A null value empties the text.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.views.EditTextUtil;
import se.lanteno.dynapp.web.SafeLinkMovementMethod;

public class TextViewBinder implements ViewBinder {

    public static final String HINT = "hint";

    private static final String TAG = TextViewBinder.class.getSimpleName();

    private static final String LINKIFY = "linkify";

    /**
     * Reads a comma-separated list. "all" sets Linkify.ALL and stops, unknown names are ignored,
     * and each known name flips its bit, so "email, phone" gives EMAIL_ADDRESSES|PHONE_NUMBERS
     * while a name listed twice cancels out.
     */
    static void linkify(TextView textView, JSONObject source) {
        if (textView == null || source == null) {
            return;
        }

        String linkifyString = source.optString(LINKIFY, null);
        if (linkifyString == null) {
            return;
        }

        String[] linkifyAttributes = linkifyString.split(",");
        int mask = 0;
        for (int i = 0; i < linkifyAttributes.length; i++) {
            String type = linkifyAttributes[i].trim();
            if ("all".equals(type)) {
                mask = Linkify.ALL;
                break;
            }
            if ("email".equals(type)) {
                mask ^= Linkify.EMAIL_ADDRESSES;
            } else if ("phone".equals(type)) {
                mask ^= Linkify.PHONE_NUMBERS;
            } else if ("web".equals(type)) {
                mask ^= Linkify.WEB_URLS;
            } else if ("map".equals(type)) {
                mask ^= Linkify.MAP_ADDRESSES;
            }
        }
        Linkify.addLinks(textView, mask);
    }

    @Override
    public String bind(Context context, ContentBinder binder, View view, Binding binding, Content content) {
        TextView textView = (TextView) view;
        String value = ValueResolver.getValue(context, binding.getSource(), content);
        if (value != null) {
            if (binding.getSource().optBoolean("html", false)) {
                // The movement method makes spans in the text respond to taps.
                textView.setMovementMethod(SafeLinkMovementMethod.instance());
                setAttribute(textView, binding.getViewAttribute(), Html.fromHtml(value));
                LinkHandler linkHandler = LinkHandler.instance(context);
                // Must run after the text is set, since redirectLinks reads the spans back from
                // the view.
                linkHandler.redirectLinks(textView);
            } else {
                setAttribute(textView, binding.getViewAttribute(), value);
            }

            // Runs on both the plain and the HTML path, after the text is in place.
            linkify(textView, binding.getSource());
        } else {
            // A null value clears the text whatever attribute is bound, including "hint".
            textView.setText("");
        }
        return value;
    }

    /**
     * "value" sets the text, "hint" sets the hint, and "editable" toggles editing on EditText
     * only; any other attribute is logged and ignored.
     */
    private static void setAttribute(TextView textView, String viewAttribute, CharSequence value) {
        if ("value".equals(viewAttribute)) {
            textView.setText(value);
        } else if (TextViewBinder.HINT.equals(viewAttribute)) {
            textView.setHint(value);
        } else if ("editable".equals(viewAttribute)) {
            if (textView instanceof EditText) {
                EditText editText = ((EditText) textView);
                // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" makes
                // the field read-only.
                boolean editable = value != null ? Boolean.parseBoolean(value.toString()) : false;
                EditTextUtil.setEditable(editText, editable);
            } else {
                Log.d(TAG, "Unsupported view: " + textView);
            }
        } else {
            Log.w(TAG, "Trying to bind unknown attribute: " + viewAttribute + " for view " + textView.getTag() + " with value " + value);
        }
    }
}
