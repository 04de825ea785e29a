package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;

public class CellIndexImageTitleSubtitle extends BaseCell {

	/**
	 * @param context for view usage
	 */
	public CellIndexImageTitleSubtitle(Context context) {
		super(context);
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public CellIndexImageTitleSubtitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public CellIndexImageTitleSubtitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getLayout() {
		return R.layout.cellindeximagetitlesubtitle_layout;
	}
	
	@Override
	protected void theme(Theme theme) {
		// The parent styling runs first, then the index is styled on top.
		super.theme(theme);
		
		// Style index
		TextView index = (TextView)findViewById(R.id.index);
		if(index != null) {
			// The index uses the "title" font but the "tableText" color, matching the title row
			// color.
			theme.setFont(index, "title");
			if(theme.hasColor("tableText"))
				index.setTextColor(theme.getColor("tableText"));
		}		
	}
}
