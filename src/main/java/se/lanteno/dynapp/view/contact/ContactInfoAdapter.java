/*
 * Shows ContactInfo entries as rows of the platform two-line list item, with the value on the
 * first line and the type label on the second. Row backgrounds alternate between two theme keys.
 * ViewHolder caches both TextViews and applies the theme's fonts and colors once per inflated row,
 * and getView reuses it on recycled rows.
 */
package se.lanteno.dynapp.view.contact;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;

/**
 * Adapter used to display contact information in a contact dialog.
 * 
 *
 */
public class ContactInfoAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private Context context;
	private List<ContactInfo> contactInfo;
	private final Theme theme;
	private final int height;
	
	public ContactInfoAdapter(Context context, List<ContactInfo> contactInfo) {
		this.inflater = LayoutInflater.from(context);
		this.contactInfo = contactInfo;
		this.context = context;
		this.theme = ThemeBuilder.getInstance(context);
        // Reads the theme's preferred list item height in pixels, falling back to -1 when the
        // attribute is not resolved; setSelectableBackgroundColor receives this height.
        int[] attrs = new int[] {android.R.attr.listPreferredItemHeight};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        height = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
	}

	@Override
	public int getCount() {
		// A null list shows zero rows.
		return contactInfo != null ? contactInfo.size() : 0;
	}

	@Override
	public ContactInfo getItem(int position) {
		return contactInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, matching the index ContactDialogFragment.onClick uses.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					android.R.layout.simple_list_item_2, parent, false);
			convertView.setTag(new ViewHolder(convertView));
		}
		
        // Set on every bind rather than only on inflation, because a recycled row may have been
        // bound at the other parity; for example, position 3 gets "tableBackgroundAlt".
        String backgroundKey = (position % 2 == 0) ? 
				"tableBackground" : "tableBackgroundAlt";
        theme.setSelectableBackgroundColor(context, convertView, backgroundKey, height);

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		ContactInfo item = getItem(position);
		viewHolder.text1.setText(item.getValue());
		viewHolder.text2.setText(item.getTypeDescription(context));

		return convertView;
	}

	private class ViewHolder {
		private final TextView text1;
		private final TextView text2;
		
		public ViewHolder(View convertView) {
			text1 = (TextView) convertView.findViewById(android.R.id.text1);
			text2 = (TextView) convertView.findViewById(android.R.id.text2);
			theme();
		}
		
		private void theme() {
			theme.setFont(text1, "tableText");
	        // Text colors change only when the theme defines the key; otherwise the layout's
	        // default color stays.
	        if (theme.hasColor("tableText")) {
	        	text1.setTextColor(theme.getColor("tableText"));
	        }
	        theme.setFont(text2, "tableDetail");
	        if (theme.hasColor("tableDetail")) {
	        	text2.setTextColor(theme.getColor("tableDetail"));
	        }
		}
	}
}
