/*
 * Reads text-specific settings from a view's JSON and applies them to a TextView on top of the
 * base view attributes. The constructor resolves alignment, line limit, text and the zoom flag
 * once. apply then sets gravity, max lines, font and color from the theme, and sets the text after
 * passing it through ValueResolver. Font and color keys come from the JSON theme object, with
 * "tableText" as the fallback.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.ViewAttributes;

public class TextViewAttributes extends ViewAttributes {

  private final int maxLines;
  private String text;
  private int gravity;
  private boolean zoomEnabled;

  public TextViewAttributes(Context c, JSONObject json) {
    super(c, json);

    // A size of -3 is converted to 0
    if (getHeight() == -3) {
      setHeight(0);
    }
    if (getWidth() == -3) {
      setWidth(0);
    }

    gravity = getGravity(json);
    // optInt yields 0 when "maxlines" is missing, and apply treats 0 as no limit.
    maxLines = json.optInt("maxlines");

    text = json.optString("text", null);
    zoomEnabled = json.optBoolean("zoomenabled", false);
  }

  /**
   * Example: "right" gives RIGHT|CENTER_VERTICAL. A missing or unknown alignment gives
   * CENTER_VERTICAL alone, with no horizontal flag.
   */
  private int getGravity(JSONObject json) {
    String alignment = json.optString("alignment", null);

    if ("left".equals(alignment)) {
      return Gravity.LEFT | Gravity.CENTER_VERTICAL;
    } else if ("right".equals(alignment)) {
      return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    } else if ("center".equals(alignment)) {
      return Gravity.CENTER;
    }

    return Gravity.CENTER_VERTICAL;
  }

  /**
   * Prefers the theme's "font" entry, then its "key" entry, then "tableText". For example,
   * {"key":"header"} with no "font" gives "header".
   */
  public String getFontKey() {
    JSONObject theme = getTheme();
    String font;
    if (theme == null) {
      font = "tableText";
    } else {
      font = theme.optString("font", null);
      if (font == null) {
        font = theme.optString("key", "tableText");
      }
    }
    return font;
  }

  /**
   * Follows the same order as getFontKey but with "color", so a single "key" entry can name both
   * font and color.
   */
  public String getTextColorKey() {
    JSONObject theme = getTheme();
    String color;
    if (theme == null) {
      color = "tableText";
    } else {
      color = theme.optString("color", null);
      if (color == null) {
        color =  theme.optString("key", "tableText");
      }
    }
    return color;
  }

  @Override
  public void apply(View view, ViewGroup.LayoutParams params, Theme theme) {
    super.apply(view, params, theme);
    // This check runs after super.apply, so a wrong view type is rejected only after the base
    // attributes were set on it.
    if (!(view instanceof TextView)) {
      throw new RuntimeException("Trying to apply " + getClass().getSimpleName() + " to " + view);
    }
    TextView textView = ((TextView) view);
    textView.setGravity(gravity);
    if (maxLines != 0) {
      textView.setMaxLines(maxLines);
    }
    theme.setFont((TextView) view, getFontKey());
    ((TextView) view).setTextColor(theme.getColor(getTextColorKey()));
    // Missing or empty text leaves the view's existing text untouched. Otherwise the text is
    // resolved through ValueResolver with the view's context and null.
    if (!TextUtils.isEmpty(text)) {
      textView.setText(ValueResolver.getValue(view.getContext(), text, null));
    }
  }

  /**
   * TextViewBuilder reads this flag to choose PinchTextView over a plain TextView.
   */
  public boolean isZoomEnabled() {
    return zoomEnabled;
  }
}
