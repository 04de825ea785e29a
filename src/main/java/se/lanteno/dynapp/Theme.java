/*
 * Maps theme keys to color strings, image names and fonts, and turns them into Android colors,
 * drawables and text styles for views. The maps start empty and are filled through the getters,
 * which return the maps themselves. Image data comes from a DataProvider that the factory makes on
 * each call. Decoded bitmaps go into one LRU cache sized in kilobytes, which getThemeImage,
 * getScaledImage and getBackground share under different key forms. A color entry may hold either
 * hex digits or the name of an image, and getBackground handles both.
 */
package se.lanteno.dynapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.dataprovider.DataProviderFactory;
import se.lanteno.dynapp.dataprovider.DefaultDataProviderFactory;

/**
 * Colors, images, and fonts that give the app a custom look. Use one of the
 * getBackground-methods to get a background to use in some UI widget.
 */
public class Theme implements OnGroupChanged
{
	private static final String TAG = Theme.class.getSimpleName();
	public static final String TABLE_BACKGROUND = "tableBackground";
	public static final String TABLE_BACKGROUND_ALT = "tableBackgroundAlt";
	public static final String TABLE_TEXT = "tableText";
	public static final String TABLE_HEADER = "tableHeader";
	public static final String TABLE_HEADER_TEXT = "tableHeaderText";
	public static final String TABLE_DETAIL = "tableDetail";
	public static final String RIGHT_TABLE_TEXT = "rightTableText";
	public static final String RIGHT_TABLE_DETAIL = "rightTableDetail";
	public static final String TABLE_SEPARATOR = "tableSeparator";
	public static final String VIEW_SEPARATOR = "viewSeparator";
	public static final String BACK = "back";
	public static final String BORDER = "border";
	public static final String BACKGROUND = "background";
	public static final String SUBTITLE = "subtitle";
	public static final String FOOTER = "footer";
	public static final String HEADER = "header";
	public static final String TITLE = "title";
	public static final String PAGE_INDICATOR = "pageIndicator";
	public static final String ICONPRECIPITATION = "iconprecipitation";
	public static final String ICONWIND = "iconwind";
	public static final String VENDORLOGO = "vendorLogo";
	public static final String VENDORCREDIT = "vendorCredit";
	public static final String WEATHERPAGE_BACKGROUNDCOLOR_TOP = "weatherpageBackgroundTop";
	/**
	 * Names used in weather page.
	 */
	public static final String WEATHERPAGE_NAMES = "weatherpageNames";
	/**
	 * Name of the current city in the weather page.
	 */
	public static final String WEATHERPAGE_NAME_CURRENT = "weatherpageNameCurrent";

	public static final String WEATHERPAGE_MEDIUMTEXT = "weatherpageMediumText";
	public static final String WEATHERPAGE_BIGTEXT = "weatherpageBigText";
	public static final String WEATHERPAGE_SMALLTEXT = "weatherpageSmallText";

	public static final String CARD_TABLE_BACKGROUND = "cardTableBackground";
	public static final String CARD_TABLE_BACKGROUND_ALT = "cardTableBackgroundAlt";
	public static final String CARD_TABLE_TEXT = "cardTableText";
	public static final String GRID_CELL_TITLE = "gridCellTitle";
	public static final String GRID_CELL_SUBTITLE = "gridCellSubtitle";
	public static final String ACTIONCOLOR = "actioncolor";
	public static final String CARD_TITLE = "cardTitle";
	public static final String PAGE_TITLE = "pageTitle";
	public static final String PAGE_TITLE_BACKGROUND = "pageTitleBackground";
	public static final String PAGE_TOOLBAR_BACKGROUND = "pageToolbarBackground";

	public static final String GRID_BACKGROUND = "gridBackground";
	public static final String GRID_TEXT_BACKGROUND = "gridTextBackground";
	public static final String GRID_TEXT = "gridText";
	public static final String GRID_TITLE = "gridTitle";
	public static final String GRID_SUBTITLE = "gridSubtitle";
	public static final String GRID_CARD_TITLE = "gridCardTitle";
	public static final String GRID_CARD_SUBTITLE = "gridCardSubtitle";

	public static final String MENU_TITLE = "menuTitle";
	public static final String MENU_SUBTITLE = "menuSubtitle";
	public static final String MENU_BACKGROUND = "menuBackground";

	public static final String MENU_BADGE_TEXT = "menuBadgeText";
	public static final String MENU_BADGE_BACKGROUND = "menuBadgeBackground";

	public static final String MAIN_MENU_FOOTER = "mainMenuFooter";

	public static final String DRAWER_ICON = "drawerIcon";

	public static final String PAGE_CAPTION = "pageCaption";
	public static final String CARD_SUBTITLE = "cardSubtitle";
	public static final String TEXT_VIEW = "textView";
	public static final String TEXT_VIEW_BACKGROUND = "textViewBackground";
	public static final String CARD_TEXT_VIEW = "cardTextView";
	public static final String CARD_TEXT_VIEW_BACKGROUND = "cardTextViewBackground";
	public static final String POPUP_TITLE = "popupTitle";
	public static final String POPUP_SUBTITLE = "popupSubtitle";
	public static final String POPUP = "popup";
	public static final String TOOLBAR_TEXT = "toolbarText";
	public static final String TOOLBAR_BACKGROUND = "toolbarBackground";
	public static final String TAB_TEXT = "tabText";
	public static final String TAB_BACKGROUND = "tabBackground";
	public static final String TAB_MARKER = "tabMarker";

	public static final String TABLE_SECTION_HEADER_TEXT = "tableSectionHeaderText";
	public static final String TABLE_SECTION_HEADER_GRADIENT_START = "tableSectionHeaderGradientStart";
	public static final String TABLE_SECTION_HEADER_GRADIENT_END = "tableSectionHeaderGradientEnd";
	public static final String TABLE_MARKER = "tableMarker";

	public static final String CHECKBOX = "checkbox";
	public static final String CHECKBOX_CHECKED = "checkboxChecked";
	public static final String RADIO_BUTTON = "radioButton";
	public static final String RADIO_BUTTON_SELECTED = "radioButtonSelected";
	public static final String DISCLOSURE_INDICATOR = "disclosureIndicator";
	public static final String TOGGLE = "toggle";
	public static final String COUNT_LABEL = "countLabel";
	public static final String COUNT_ITEMS = "countItems";
	public static final String BUTTON_FLIP = "buttonFlip";
	public static final String BUTTON_UNFLIP = "buttonUnflip";

	public static final String LEFT_DRAWER_BACKGROUND = "leftDrawerBackground";


	/**
	 * Background used for the pressed state of selectable views.
	 */
	public static final String TINT = "tint";

	public static final String HEADER_TEXT = "headerText";
	public static final String FOOTER_TEXT = "footerText";
	public static final String BACKGROUND_DETAIL = "backgroundDetail";
	public static final String THREE_ROWS_TITLE = "threeRowsTitle";
	public static final String CALENDAR_TEXT = "calendarText";
	public static final String CALENDAR_BACKGROUND = "calendarBackground";
	public static final String CALENDAR_EVENT_MARKER = "calendarEventMarker";
	public static final String CALENDAR_SELECTION_MARKER = "calendarSelectionMarker";
	public static final String CALENDAR_TODAY_MARKER = "calendarTodayMarker";
	public static final String BUSINESS_CARD_NAME = "businessCardName";
	public static final String BUSINESS_CARD_TITLE = "businessCardTitle";
	public static final String BUSINESS_CARD_INFO = "businessCardInfo";
	public static final String BUSINESS_CARD_WEB_INFO = "businessCardWebInfo";
	public static final String BUSINESS_CARD_BACKGROUND = "businessCardBackground";
	public static final String BUSINESS_CARD_LINE = "businessCardLine";
	public static final String CENTER_TITLE = "centerTitle";
	public static final String CENTER_SUBTITLE = "centerSubtitle";
	public static final String THREE_ROWS_SUBTITLE = "threeRowsSubtitle";
	public static final String CENTER_GRID_SUBTITLE = "centerGridSubtitle";
	public static final String CENTER_GRID_TITLE = "centerGridTitle";
	public static final String TOOLTIP_BACKGROUND = "tooltipBackground";
	public static final String TOOLTIP_TEXT = "tooltipText";
	public static final String TOOLTIP_CLOSE_ICON = "tooltipCloseIcon";
	public static final String TOOLTIP_ICON = "tooltipIcon";
	public static final String EMPTY_MESSAGE = "emptyMessage";
	public static final String WEATHER_TEMPERATURE = "weatherTemperature";
	public static final String WEATHER_BACKGROUND = "weatherBackground";
	public static final String WEATHER_BACKGROUND_ALT = "weatherBackgroundAlt";

	/**
	 * Keys are the constants above. Color values are hex digits without the leading "#", or names
	 * of images that the data provider can supply.
	 */
	private final Map<String, String> images = new HashMap<String, String>();
	private final Map<String, String> colors = new HashMap<String, String>();
	private final Map<String, Font> fonts = new HashMap<String, Font>();

	private final DataProviderFactory dataProviderFactory;
	private LruCache<String, Bitmap> bitMapCache = null;
	private final Context context;

	public Theme(final Context context, final DataProviderFactory factory)
	{
		// A null factory falls back to DefaultDataProviderFactory. Only the application context is
		// kept, so a short-lived context passed in is not held.
		dataProviderFactory = factory != null ? factory : new DefaultDataProviderFactory();
		this.context = context.getApplicationContext();
		// Use an eighth of the available memory (in kilobytes) for the bitmap cache
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Example: a maxMemory of 64 MB is 65,536 KB, which gives a cache limit of 8,192 KB.
		int cacheSize = maxMemory / 8;

		bitMapCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(final String key, final Bitmap bitmap)
			{
				final int bitmapSize;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					bitmapSize = bitmap.getByteCount() / 1024;
				} else {
					bitmapSize = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}

				return bitmapSize;
			}
		};
	}

	public Theme(final Context context)
	{
		this(context, null);
	}

	public void addBitmapToMemoryCache(final String key, final Bitmap bitmap)
	{
		// A bitmap is stored only when its key is absent, so the first bitmap put under a key
		// stays until it is evicted. Null keys or bitmaps are ignored.
		if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
			bitMapCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(final String key)
	{
		Bitmap bitMap = null;
		// A null key returns null without touching the cache, since LruCache rejects null keys.
		if (key != null) {
			bitMap = bitMapCache.get(key);
		}
		return bitMap;
	}

	public boolean hasFont(final String key)
	{
		return fonts.containsKey(key);
	}

	public Font getFont(final String key)
	{
		return fonts.get(key);
	}

	/**
	 * Set a font and possibly a shadow.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setFont(final TextView textView, final String fontKey)
	{
		// A null view or key only logs an error, and a key with no font leaves the view unchanged.
		if (textView == null || fontKey == null) {
			Log.e(TAG, "Unable to set font " + fontKey + " in view " + textView);
		} else {
			Font font = fonts.get(fontKey);
			if (font != null) {
				// The size is applied in scaled pixels, so it follows the user's font-size
				// setting.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.getSize());
				textView.setTypeface(font.getTypeface());

				// The shadow color is looked up through getColor, so it holds a color key rather
				// than a color value. Without a shadow the layer is cleared, so a reused view
				// drops any earlier shadow.
				if (font.hasShadow()) {
					textView.setShadowLayer((float) font.getShadowRadius(), font.getShadowDx(),
							font.getShadowDy(), getColor(font.getShadowColor()));
				} else {
					textView.setShadowLayer(0, 0, 0, 0);
				}
			}

		}
	}

	/**
	 * Get the theme image identified by key.
	 */
	public Drawable getThemeImage(final Context context, final String key) throws IOException
	{
		Drawable image = null;
		// A missing or empty image name returns null. The cache key is the image name itself, so
		// theme keys that point to the same image share one bitmap.
		final String imageName = images.get(key);
		if (imageName != null && imageName.length() != 0) {
			Bitmap bitmap = getBitmapFromMemCache(imageName);

			// The stream is opened only on a cache miss when the provider reports the image
			// available, and it is closed in every case. An IOException from the provider reaches
			// the caller.
			final DataProvider dataProvider = dataProviderFactory.newInstance(context);

			if (bitmap == null && dataProvider.available(imageName) && imageName.length() > 0) {
				InputStream inputStream = null;
				try {
					inputStream = dataProvider.getInputStream(imageName);
					bitmap = BitmapFactory.decodeStream(inputStream);
					addBitmapToMemoryCache(imageName, bitmap);
				} finally {

					closeStream(inputStream);
				}
			}

			if (bitmap != null) {
				image = new BitmapDrawable(context.getResources(), bitmap);
			}
		}

		return image;
	}

	public Drawable getScaledImage(final Context context, final String key) throws IOException
	{
		Drawable image = null;
		final String imageName = images.get(key);
		if (!TextUtils.isEmpty(imageName)) {
			final DataProvider dataProvider = dataProviderFactory.newInstance(context);
			// The scale factor is part of the cache key, so one image at different factors is
			// cached separately, for example "logo.png@scale:2".
			int scaleFactor = dataProvider.scaleFactor(imageName);
			String scaledKey = imageName + "@scale:" + scaleFactor;
			Bitmap bitmap = getBitmapFromMemCache(scaledKey);

			if (bitmap == null && dataProvider.available(imageName)) {
				InputStream inputStream = null;
				try {
					inputStream = dataProvider.getInputStream(imageName);
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only width and height for the log. The stream is then
					// rewound with reset for the real decode, so the provider's stream must
					// support reset.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(inputStream, null, options);
					final String sizeBefore = options.outWidth + "x" + options.outHeight;

					// The image is treated as drawn for 160 times the factor in dpi and is scaled
					// to the screen density. Factor 2 (320 dpi) on a 480 dpi screen gives 1.5x, so
					// 100x100 becomes 150x150.
					options.inDensity = 160 * scaleFactor;
					options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
					options.inScaled = true;
					options.inJustDecodeBounds = false;
					inputStream.reset();
					bitmap = BitmapFactory.decodeStream(inputStream, null, options);
					Log.d(TAG, "Scaled " + imageName + " from: " + sizeBefore + " to: "
							+ bitmap.getWidth() + "x" + bitmap.getHeight());

					addBitmapToMemoryCache(scaledKey, bitmap);
				} finally {
					IO.closeQuietly(inputStream);
				}
			}

			if (bitmap != null) {
				image = new BitmapDrawable(context.getResources(), bitmap);
			}
		}

		return image;
	}

	public boolean hasColor(final String colorKey)
	{
		return colors.containsKey(colorKey);
	}

	/**
	 * Get color stored in theme with key, or the fallback value if not defined.
	 * If the key refers to an image, black is returned.
	 */
	public int getColor(final String colorKey, final int fallbackColor)
	{
		// A missing or empty value returns the fallback, and a value containing "." is taken as an
		// image name and gives black. Otherwise "#" is prefixed, so "ff0000" becomes "#ff0000",
		// which is opaque red. A value that Color.parseColor rejects leaves the fallback.
		int color = fallbackColor;
		final String colorString = colors.get(colorKey);
		if (colorString != null && colorString.length() != 0) {
			String target = colorString;

			if (target.contains(".")) {
				color = Color.BLACK;
				Log.e(TAG, "Unable to get color (is image) " + colorString + " key " + colorKey);
			} else {
				try {
					target = "#" + target;
					color = Color.parseColor(target);
				} catch (IllegalArgumentException e) {
				}
			}
		} else {
			Log.d(TAG, "No color for key: " + colorKey);
		}
		return color;
	}

	public int getColor(final String colorKey)
	{
		// The fallback 0 is fully transparent.
		return getColor(colorKey, 0);
	}

	/**
	 * Get background stored in theme with theColorKey, or null if not defined.
	 */
	public Drawable getBackground(final Context context, final String theColorKey)
	{
		// A height of 0 means no resizing, and the image tiles in both directions.
		return getBackground(context, theColorKey, 0);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public Drawable getBackground(final Context context, final String theColorKey, final int height)
	{
		Drawable background = null;
		// A missing key gives null and a warning. A non-empty value that the provider reports
		// available is decoded as an image; any other value is parsed as a hex color.
		final String colorString = colors.get(theColorKey);

		if (colorString == null) {
			Log.w(TAG, "No color defined for key: " + theColorKey);
		} else {
			final DataProvider dataProvider = dataProviderFactory.newInstance(context);

			if (colorString.length() > 0 && dataProvider.available(colorString)) {
				InputStream inputStream = null;
				try {
					// The key combines theme key and height, so one image is cached once per
					// requested height, for example "background;48".
					final String cacheKey = theColorKey + ";" + height;
					Bitmap bitmap = getBitmapFromMemCache(cacheKey);

					if (bitmap != null) {
						// With a height above 0, the bitmap was scaled to that height and repeats
						// only horizontally. With height 0, it repeats in both directions to fill
						// the view.
						if (height > 0) {
							BitmapDrawable drawble = new BitmapDrawable(context.getResources(),
									bitmap);
							drawble.setTileModeX(Shader.TileMode.REPEAT);
							background = drawble;
						} else {
							BitmapDrawable drawble = new BitmapDrawable(context.getResources(),
									bitmap);
							drawble.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
							background = drawble;
						}
					} else {

						// On a cache miss the image is decoded from the provider. An IOException
						// is logged and leaves the background null.
						inputStream = dataProvider.getInputStream(colorString);

						if (height > 0) {
							bitmap = getResizedBitmap(BitmapFactory.decodeStream(inputStream),
									height);
							BitmapDrawable drawble = new BitmapDrawable(context.getResources(),
									bitmap);
							drawble.setTileModeX(Shader.TileMode.REPEAT);
							background = drawble;
						} else {
							bitmap = BitmapFactory.decodeStream(inputStream);
							BitmapDrawable drawble = new BitmapDrawable(context.getResources(),
									bitmap);
							drawble.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
							background = drawble;
						}

						addBitmapToMemoryCache(cacheKey, bitmap);
					}
				} catch (IOException e) {
					Log.e(TAG, "Unable to set background " + colorString + " key " + theColorKey, e);
				} finally {
					closeStream(inputStream);
				}
			} else {
				// An empty or unparsable value gives color 0. The result is a transparent
				// rectangle rather than null, so callers still set a background.
				int color = 0;
				if (colorString.length() > 0) {
					try {
						color = Color.parseColor("#" + colorString);
					} catch (IllegalArgumentException e) {
						// invalid colors stay transparent
					}
				}
				PaintDrawable drawable = new PaintDrawable(color);
				drawable.setShape(new RectShape());
				background = drawable;
			}
		}

		return background;
	}

	private void closeStream(final Closeable inputStream)
	{
		// Close failures are logged and not thrown, so they cannot replace the method's result or
		// its exception.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.w(TAG, "Unable to close stream", e);
			}
		}
	}

	/**
	 * Set background with the tint background shown while the view is
	 * pressed.
	 */
	@SuppressWarnings("deprecation")
	public void setSelectableBackgroundColor(final Context context, final View view,
			final String backgroundKey, final int height)
	{
		// If the key has no entry, nothing is set and the view keeps its background.
		Drawable normalImg = getBackground(context, backgroundKey, height);

		if (normalImg != null) {
			// StateListDrawable uses the first state that matches, and the wildcard matches every
			// state. The pressed-and-enabled tint must therefore be added first. If TINT has no
			// entry, the view gets only the normal background.
			StateListDrawable states = new StateListDrawable();

			Drawable tintImg = getBackground(context, Theme.TINT);
			if (tintImg != null) {
				states.addState(
						new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
						tintImg);
			}

			states.addState(StateSet.WILD_CARD, normalImg);

			UI.setBackground(view, states);
		}
	}

	@SuppressWarnings("deprecation")
	public void setSelectableBackgroundColor(final Context context, final View view,
			final String backgroundKey)
	{
		setSelectableBackgroundColor(context, view, backgroundKey, 0);
	}

	public void setBackgroundColor(final Context context, final View view,
			final String backgroundKey, final int height)
	{
		final Drawable background = getBackground(context, backgroundKey, height);
		// A missing key leaves the view's current background in place.
		if (background != null) {
			UI.setBackground(view, background);
		}
	}

	public void setBackgroundColor(final Context context, final View view,
			final String backgroundKey)
	{
		setBackgroundColor(context, view, backgroundKey, 0);
	}

	private Bitmap getResizedBitmap(Bitmap bm, int newHeight)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();

		// Example: a 200x100 (width x height) bitmap resized to height 50 has aspect 0.5 and new
		// width ceil(50/0.5) = 100. Both scales are 0.5, giving 100x50 with the aspect ratio kept.
		// A bitmap already at the target height is returned as it is.
		if (height != newHeight) {
			float aspect = height / (float) width;
			float newWidth = (float) Math.ceil(newHeight / aspect);
			newHeight = (int) Math.ceil(newHeight);

			float scaleWidth = newWidth / width;
			float scaleHeight = (float) newHeight / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
			// The input bitmap is recycled after the copy, so callers must not use it afterwards.
			bm.recycle();
			bm = resizedBitmap;
		}

		return bm;
	}

	public Map<String, String> getImages()
	{
		// The map itself is returned, not a copy, so entries that callers add are what
		// getThemeImage and getScaledImage later read.
		return images;
	}

	public Map<String, Font> getFonts()
	{
		return fonts;
	}

	public Map<String, String> getColors()
	{
		return colors;
	}

	@Override
	public void onGroupChanged(final String group)
	{
		DataProvider.remove(context, "themeUpdater");
		ThemeBuilder.invalidateTheme(context);
	}
}
