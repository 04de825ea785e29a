package se.lanteno.dynapp.util;

import android.support.v4.graphics.ColorUtils;

public class ColorUtil {
	/**
	 * Returns the color with its alpha (0-255) replaced.
	 */
	public static int replaceAlpha(int color, int alpha) {
		return ColorUtils.setAlphaComponent(color, alpha);
	}
}
