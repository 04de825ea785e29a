/*
 * Adapts a content list into table rows for a list view and turns item taps into actions. The
 * constructor reads the detail and long-press actions, search keys, column layout, item bindings
 * and font, then flattens the items, optionally read from a key of the content object, into
 * sections with boundary markers via SectionOrganizer and setItems. getView first asks the base
 * adapter's getView, and only when that returns null builds or recycles a row of cells, one per
 * column, and binds the item into it. The click listeners build an Action from the tapped Content
 * item.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.NoValueException;

public class TableAdapter extends DynappBaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = TableAdapter.class.getSimpleName();
	
	/**
	 * Row height in dp, converted with UI.dpToPx for both the row layout and its themed
	 * background.
	 */
	private final static int ROW_HEIGHT = 32;

	private Context context = null;
	private LayoutInflater inflater;
	private Theme theme;

	private Resources resources = null;
	private JSONArray columns = null;
	private ContentBinder itemBinder = null;
	private String fontKey = null;
	private JSONObject longPressAction;
	private String detailAction;
	private String detailParameter;
	private String detailConfirm;
	
	/**
	 * With a null configuration only context, theme and affinity are set; columns and itemBinder
	 * stay null and no items are set.
	 */
	public TableAdapter(Context context, JSONObject configuration, Content obj, ContentList content, ViewAffinity originAffinity) {
			this.context = context;
			setOriginAffinity(originAffinity);
			resources = context.getResources();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theme = ThemeBuilder.getInstance(context);
			// Stays the passed list unless obj yields the configured key.
			ContentList allItems = content;

			if (configuration != null) {
			  longPressAction = configuration.optJSONObject("longpressaction");
        detailAction = configuration.optString("detailaction");
        detailParameter = configuration.optString("detailparameter");
        detailConfirm = configuration.optString("detailconfirm");

        setSearchKeys(configuration.optJSONArray("searchkeys"));

				try {
					// A missing layout or columns array throws here and skips everything below,
					// including the binder and setItems.
					columns = configuration.getJSONObject("layout").getJSONArray("columns");

					if (obj != null) {
						// Read the items from the configured content key, defaults to "items"
						try {
							// When the key has no value the exception leaves allItems as the
							// passed list.
							allItems = obj.getObjects(configuration.optString("itemcontentkey", "items"));
						} catch (NoValueException e) {
							Log.e(TAG, "Could not read content", e);
						}
					}

					itemBinder = new ContentBinder(configuration.optJSONArray("itembindings"));
					// setOriginAffinity already ran at the start of the constructor, so the binder
					// gets the same affinity.
					itemBinder.setOriginAffinity(getOriginAffinity());

          fontKey = configuration.optString("font", "tableText");

					JSONObject boundaryMarker = configuration.optJSONObject("boundarymarker");
					JSONArray  boundaryMarkers = configuration.optJSONArray("boundarymarkers");
					setItems(createFlatRepresentation(new SectionOrganizer(context, configuration), allItems, boundaryMarker, boundaryMarkers));
				} catch (JSONException e) {
					Log.e(TAG, "Could not configure view", e);
				}
			}
	}

  public TableAdapter(Context context, JSONObject configuration, Content obj,	ContentList content) {
      this(context, configuration, obj, content, null);
  }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = getView(position, convertView, parent, inflater, theme, context);

		if (result == null) {
			// Example: positions 0, 2, 4 use tableBackground and 1, 3, 5 use tableBackgroundAlt.
			String evenOdd = ((position % 2) == 0) ? "tableBackground" : "tableBackgroundAlt";
			// A recycled row is reused without rebuilding its cells; only binding and background
			// are redone.
			View row = convertView != null ? convertView : createRow(columns, fontKey);
			Content item = (Content)getItem(position);

			if (item != null) {
				itemBinder.bind(context, row, item);
			} else {
				Log.e(TAG, "Failed to parse item: " + getItem(position));
			}

			// The background is set on every call, so a recycled row takes the shade of its new
			// position.
			theme.setBackgroundColor(context, row, evenOdd, UI.dpToPx(context, ROW_HEIGHT));
			result = row;
		}

		return result;
	}

	/**
	 * Builds one cell per configured column, in order, inside a horizontal LinearLayout of fixed
	 * row height.
	 */
	private View createRow(JSONArray columns, String fontKey) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UI.dpToPx(context, ROW_HEIGHT)));

		try {
			for (int i = 0; i < columns.length(); i++) {
				JSONObject columnConfig = columns.getJSONObject(i);
				View view = createCell(columnConfig.getString("view"), columnConfig.getString("type"), columnConfig.getString("width"), fontKey);
				layout.addView(view);
			}
		} catch (Exception e) {
			// A failure stops the loop, so the row keeps only the cells built before the bad
			// column; a malformed width number lands here too.
			Log.d(TAG, "Failed to parse column configuration", e);
		}

		return layout;
	}

	/**
	 * Returns null for any type other than "text" or "image".
	 */
	private View createCell(String view, String type, String widthString, String fontKey) {
		View contentView = null;

		if ("text".equals(type)) {
			TextView text = new TextView(context);
			text.setMaxLines(1);
			text.setGravity(Gravity.CENTER_VERTICAL);
			theme.setFont(text, fontKey);

			// Without a tableText color the TextView keeps its default color.
			if (theme.hasColor("tableText")) {
				text.setTextColor(theme.getColor("tableText"));
			}
			
			contentView = text;
		} else if ("image".equals(type)) {
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			contentView = image;
		}

		if (contentView != null) {
			LinearLayout.LayoutParams params; 
			
			// A percent width becomes a weight with zero base width: "30%" gives weight 30, so
			// columns share the row in proportion to their numbers.
			if (widthString.endsWith("%")) {
				String percent = widthString.substring(0, widthString.length() - "%".length());
				float weight = Float.parseFloat(percent);
				params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
			} else if (widthString.endsWith("px")) {
				String pixelString = widthString.substring(0, widthString.length() - "px".length());
				int pixels = Integer.parseInt(pixelString); 
				params = new LinearLayout.LayoutParams(UI.dpToPx(context, pixels), LinearLayout.LayoutParams.MATCH_PARENT, 0f);
			} else {
				// Any other width string yields a zero-size cell.
				params = new LinearLayout.LayoutParams(0, 0);
				Log.e(TAG, "Can not create cell " + view + " " + type + " " + widthString);
			}

			contentView.setLayoutParams(params);
			
			if (view != null) {
				// The column's view name becomes the cell's tag.
				contentView.setTag(view);
			}
		}

		return contentView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  Object itemObject = parent.getItemAtPosition(position);

		// Positions whose item is not Content are ignored.
		if (itemObject instanceof Content) {
		  Content item = (Content)itemObject;
			// Action, parameter and confirm are each resolved against the item; the title is the
			// item's value for the binding named "title".
			new Action.Builder()
			  .setAction(context, detailAction, item)
			  .setParameter(context, detailParameter, item)
			  .setConfirm(context, detailConfirm, item)
			  .setTitle(itemBinder.valueForView(context, "title", item))
			  .setSelection(item)
			  .buildAndHandle(context);
		}		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a long-press action, or for a non-Content item, false reports the long press as
		// unhandled; otherwise buildAndHandle's result is returned.
		if (longPressAction != null && (parent.getItemAtPosition(position) instanceof Content)) {
			Content item = (Content)parent.getItemAtPosition(position);
			return new Action.Builder().fromJson(context, longPressAction, item).buildAndHandle(context); 
		}
		return false;
	}
}
