/*
 * Extends the compound-button attributes to tint a radio button's indicator by checked state.
 * After the parent class applies its settings, apply builds a two-entry ColorStateList and sets it
 * as the support button tint. Each color is looked up by the name given in the JSON theme object
 * ("color" or "selectedcolor"). When that name is missing, or the theme lacks it, the lookup falls
 * back to "radioButton" or "radioButtonSelected".
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.util.ColorUtil;

public class RadioButtonViewAttributes extends CompoundButtonViewAttributes {
  public RadioButtonViewAttributes(Context context, JSONObject view) {
    super(context, view);
  }

  @Override
  public void apply(View view, ViewGroup.LayoutParams params, Theme theme) {
    super.apply(view, params, theme);

    // The negated attribute matches the unchecked state. ColorStateList uses the first matching
    // row, so this order must line up with the colors below.
    int[][] states = {
        {-android.R.attr.state_checked },
        { android.R.attr.state_checked }
    };

    // The unchecked color goes through replaceAlpha with 138 and the checked color with 255.
    int[] colors = new int[] {
        ColorUtil.replaceAlpha(getColor(theme), 138),  // Unchecked
        ColorUtil.replaceAlpha(getCheckedColor(theme), 255)   // Checked
    };

    // The cast throws ClassCastException unless the view is an AppCompatRadioButton.
    AppCompatRadioButton button = ((AppCompatRadioButton) view);
    ColorStateList buttonTintList = new ColorStateList(states, colors);
    button.setSupportButtonTintList(buttonTintList);
  }

  /**
   * Example: a theme object {"color":"accent"} gives the theme's "accent" color if the theme has
   * it, otherwise "radioButton". No theme object also gives "radioButton".
   */
  private int getColor(Theme theme) {
    JSONObject themeConfig = getTheme();
    if (themeConfig != null) {
      String color = themeConfig.optString("color", null);
      if (color != null && theme.hasColor(color)) {
        return theme.getColor(color);
      }
    }
    return theme.getColor("radioButton");
  }

  private int getCheckedColor(Theme theme) {
    JSONObject themeConfig = getTheme();
    if (themeConfig != null) {
      String color = themeConfig.optString("selectedcolor", null);
      if (color != null && theme.hasColor(color)) {
        return theme.getColor(color);
      }
    }
    return theme.getColor("radioButtonSelected");
  }
}
