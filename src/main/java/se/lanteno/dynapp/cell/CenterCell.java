package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.R;

/**
 * Cell with a centred title and subtitle.
 */
public class CenterCell extends BaseCenterCell {

	/**
	 * @param context for view usage
	 */
	public CenterCell(Context context) {
		super(context);
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public CenterCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public CenterCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only the layout differs from BaseCenterCell; the constructors pass straight through.
	 */
	@Override
	protected int getLayout() {
		return R.layout.cellcenter_layout;
	}
}
