package se.lanteno.dynapp.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;

/**
 * Base for standard {@link android.widget.Button} similar cells. The 
 * cell can be setup using styles. 
 */
public abstract class BaseCell extends RelativeLayout {
	
	private static final String TAG = BaseCell.class.getSimpleName();
	
	/**
	 * @param context for view usage
	 */
	public BaseCell(Context context) {
		super(context);
		init(context);
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public BaseCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public BaseCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {		
		// The subclass's getLayout() is called during construction, before the subclass's own
		// fields are initialized, so it must return a constant.
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		// theme is overridable and also runs from the constructor, so overrides must not depend on
		// subclass fields.
		theme(ThemeBuilder.getInstance(context));
	}
	
	protected void theme(Theme theme) {	
		// Style title
		TextView title = (TextView)findViewById(R.id.title);
		if(title != null) {			
			// The font is always applied, but the color only when the theme defines one; otherwise
			// the color from the layout stays.
			theme.setFont(title, "tableText");
			if(theme.hasColor("tableText"))
				title.setTextColor(theme.getColor("tableText"));
		}
		
		// Style subtitle
		TextView subtitle = (TextView)findViewById(R.id.subtitle);
		if(subtitle != null) {			
			theme.setFont(subtitle, "tableDetail");
			if(theme.hasColor("tableDetail"))
				subtitle.setTextColor(theme.getColor("tableDetail"));
		}
		
		// Set disclosure indicator image 
		ImageView disclosureIndicator = (ImageView)findViewById(R.id.disclosureIndicator);
		// Layouts without this view simply skip the indicator.
		if(disclosureIndicator != null) {
			try {
				// A failure to load the image is logged and the indicator keeps whatever the
				// layout set.
				Drawable image = theme.getThemeImage(getContext(), "disclosureIndicator");
				disclosureIndicator.setImageDrawable(image);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load disclosure indicator", e);
			}
		}
	}
	
	abstract protected int getLayout();
}
