/*
 * Tints a SwitchCompat's thumb and track by checked state after the parent compound-button
 * attributes are applied. One color drives both checked entries: the thumb gets it through
 * replaceAlpha with 255 and the track with 128. That color is named by the JSON theme's "color"
 * key, falling back to the theme's "toggle" entry. The unchecked thumb uses the
 * switch_thumb_unchecked color resource, and the unchecked track uses black with 97.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.util.ColorUtil;

public class SwitchViewAttributes extends CompoundButtonViewAttributes {

  public SwitchViewAttributes(Context context, JSONObject view) {
    super(context, view);
  }

  @Override
  public void apply(View view, ViewGroup.LayoutParams params, Theme theme) {
    super.apply(view, params, theme);
    int color = getColor(theme);

    // The negated attribute matches unchecked. Rows are matched in order and pair with the color
    // arrays by index.
    int[][] states = {
        {-android.R.attr.state_checked },
        { android.R.attr.state_checked }
    };

    int[] thumbColors = new int[] {
        ContextCompat.getColor(view.getContext(), R.color.switch_thumb_unchecked),  // Unchecked
        ColorUtil.replaceAlpha(color, 255)   // Checked
    };

    int[] trackColors = new int[] {
        ColorUtil.replaceAlpha(Color.BLACK, 97),  // Unchecked
        ColorUtil.replaceAlpha(color, 128)   // Checked
    };

    // The cast throws unless the view is a SwitchCompat.
    SwitchCompat switchCompat = (SwitchCompat) view;
    // The current thumb drawable is wrapped with DrawableCompat and set back before tinting, so
    // the tint list lands on the wrapper the switch now draws. The track gets the same treatment.
    switchCompat.setThumbDrawable(DrawableCompat.wrap(switchCompat.getThumbDrawable()));
    DrawableCompat.setTintList(switchCompat.getThumbDrawable(),
        new ColorStateList(states, thumbColors));
    switchCompat.setTrackDrawable(DrawableCompat.wrap(switchCompat.getTrackDrawable()));
    DrawableCompat.setTintList(switchCompat.getTrackDrawable(),
        new ColorStateList(states, trackColors));

  }

  /**
   * Example: {"color":"brand"} gives the theme's "brand" color if it exists. A missing theme
   * object, missing key or unknown name gives "toggle".
   */
  private int getColor(Theme theme) {
    JSONObject themeConfig = getTheme();
    if (themeConfig != null) {
      String color = themeConfig.optString("color", null);
      if (color != null && theme.hasColor(color)) {
        return theme.getColor(color);
      }
    }
    return theme.getColor("toggle");
  }
}
