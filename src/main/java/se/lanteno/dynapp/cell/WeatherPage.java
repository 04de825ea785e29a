/*
 * Inflates the weather page layout into this frame and styles its views from the app theme. Every
 * constructor calls init, which inflates first and then themes, because the theming step finds
 * each text view by id among the children that were just inflated. Each text view is styled with a
 * named style key, and several views share one key: for example, the sunrise, sunset and
 * precipitation labels all use the small text style. The top tab gets a background colour set on
 * the Theme itself, not through ThemeHelper.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

public class WeatherPage extends FrameLayout {

	public static final String TAG = WeatherPage.class.getSimpleName();
	
	public WeatherPage(Context context) {
		super(context);
		init();
	}

	public WeatherPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WeatherPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Passing this as the root attaches the inflated views as children of this frame, so the
		// later findViewById calls can reach them.
		LayoutInflater.from(getContext()).inflate(R.layout.weatherpage_layout, this);
		theme(ThemeBuilder.getInstance(getContext()));
	}

	private void theme(Theme theme) {
		// The helper is given this view, so the ids passed to themeTextView are looked up inside
		// this page.
		ThemeHelper th = new ThemeHelper(getContext(), theme, this);


		th.themeTextView(R.id.currentday, "weatherpageNameCurrent");
		th.themeTextView(R.id.previousday, "weatherpageNames");
		th.themeTextView(R.id.nextday, "weatherpageNames");
		th.themeTextView(R.id.weathertemperature, "weatherpageBigText");
		th.themeTextView(R.id.weatherplace, "weatherpageMediumText");
		th.themeTextView(R.id.windstrength, "weatherpageMediumText");
		th.themeTextView(R.id.weathertype, "weatherpageSmallText");
		th.themeTextView(R.id.sunrisetime, "weatherpageSmallText");
		th.themeTextView(R.id.precipitationamount, "weatherpageSmallText");
		th.themeTextView(R.id.sunsettime, "weatherpageSmallText");
		th.themeTextView(R.id.winddirectiontext, "weatherpageSmallText");
		th.themeTextView(R.id.windstrengthunit, "weatherpageSmallText");
		// The top tab is themed by background colour and not as text, so it is found here and
		// handed to the theme directly.
		View toptab = findViewById(R.id.toptab);
		theme.setBackgroundColor(getContext(), toptab, "weatherpageBackgroundTop");
	}

}
