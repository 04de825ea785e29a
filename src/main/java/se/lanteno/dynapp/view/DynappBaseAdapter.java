package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.JSONContent;

/**
 * Base adapter with section headers, boundary markers and search filtering.
 * 
 */
public abstract class DynappBaseAdapter extends BaseAdapter implements Filterable {
	private static final String TAG = DynappBaseAdapter.class.getSimpleName();

	/**
	 * View type ids double as indexes below ADAPTER_VIEW_TYPE_COUNT, so any new type must stay in
	 * 0..count-1 and raise the count with it.
	 */
	public static final int SECTION_HEADER = 0;
	private static final int BOUNDARY = 1;
	protected static final int CONTENT = 2;
	private static final int ADAPTER_VIEW_TYPE_COUNT = 3;

	private HashMap<Integer, JSONObject> boundaryMarkerObjects;
	/**
	 * Flat-list position of the marker to scroll to, or -1 when none was placed. It is only reset
	 * when a new instance is made, not per flattening.
	 */
	private int boundaryMarkerIndex = -1;
	private List<Object> items = new ArrayList<Object>();
	/**
	 * The list actually shown. It is the same list object as items until a filter publishes a
	 * separate result list.
	 */
	private List<Object> filteredItems = new ArrayList<Object>();
	private GradientDrawable gradient = null;
	private Filter filter = null;
	private Set<String> searchKeys = null;
	private ViewAffinity originAffinity = ViewAffinity.UNKNOWN;

	@Override
	public int getCount() {
		return filteredItems != null ? filteredItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return filteredItems != null ? filteredItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return ADAPTER_VIEW_TYPE_COUNT;
	}

	/**
	 * Flattens content into rows for the adapter: String rows are section headers, Boolean rows
	 * are boundary markers and everything else is content.
	 */
	protected List<Object> createFlatRepresentation(final SectionOrganizer sections, final ContentList items, final JSONObject markerObject) {
		return createFlatRepresentation(sections, items, markerObject, null);
	}

	protected List<Object> createFlatRepresentation(final SectionOrganizer sections, final ContentList items, final JSONObject markerObject, final JSONArray markerArray) {
		List<Object> newList;
		if (sections != null && sections.shouldUseSections()) {
			ListSectionSorter sorter = new ListSectionSorter(sections, items);
			newList = sorter.createFlatRepresentation();
		} else {
			try {
				if (null != markerObject || null != markerArray) {
					// The scroll target exists only for a single marker object or a one-element
					// array; with several array markers, none is scrolled to.
					boolean scrollToMarker = (markerObject != null || markerArray.length() == 1);
					newList = new ArrayList<Object>();
					boundaryMarkerObjects = new HashMap<Integer, JSONObject>();
					// Create a new JSONArray from the separate marker or a copy
					// of the marker array.
					ArrayList<BoundaryMarkerSearchElement> boundaryMarkerSearchElements = new ArrayList<BoundaryMarkerSearchElement>();
					JSONArray markers;
					if (markerArray == null) {
						markers = new JSONArray();
						markers.put(markerObject);
						BoundaryMarkerSearchElement bmse = new BoundaryMarkerSearchElement(markerObject, true);
						boundaryMarkerSearchElements.add(bmse);
					} else {
						// Round-trips through a string to get a copy, so appending markerObject
						// below never changes the caller's array.
						markers = new JSONArray(markerArray.toString());
						for (int i = 0; i < markers.length(); i++) {
							BoundaryMarkerSearchElement bmse = new BoundaryMarkerSearchElement(markers.getJSONObject(i));
							boundaryMarkerSearchElements.add(bmse);
						}
						if (null != markerObject) {
							markers.put(markerObject);
							BoundaryMarkerSearchElement bmse = new BoundaryMarkerSearchElement(markerObject, true);
							boundaryMarkerSearchElements.add(bmse);
						}
						// When the array holds exactly one marker and no separate object was
						// given, that lone marker becomes the scroll target.
						if (null == markerObject && 1 == markers.length()) {
							BoundaryMarkerSearchElement bmse = boundaryMarkerSearchElements.get(markers.length() - 1);
							bmse.scrollTo = true;
							boundaryMarkerSearchElements.set(markers.length() - 1, bmse);
						}
					}
					if (null != items) {
						for (int i = 0; i < items.size(); i++) {
							Content item = items.get(i);
							// Counts markers in step with boundaryMarkerSearchElements, which
							// lines up with the markers array because both were filled in the same
							// order.
							int iterator = 0;
							for (BoundaryMarkerSearchElement marker : boundaryMarkerSearchElements) {
								// If boundary marker match is found and it's
								// not already been added to the list
								if (!marker.boundaryAdded && !marker.matching && marker.value.equals(item.optString(marker.key))) {
									marker.matching = true;
								}
								// If boundary marker match ends and it has not
								// been added to the list
								if (!marker.boundaryAdded && marker.matching && !marker.value.equals(item.optString(marker.key))) {
									if (scrollToMarker && marker.scrollTo) {
										boundaryMarkerIndex = newList.size();
									}
									// Keyed by flat position so getView can find the marker
									// configuration for a Boolean row.
									boundaryMarkerObjects.put(newList.size(), markers.getJSONObject(iterator));
									newList.add(Boolean.valueOf(true));
									marker.boundaryAdded = true;
									marker.matching = false;
								}
								++iterator;
							}
							newList.add(item);
						}
					}
					// If it was the last item and we're supposed to scroll to
					// it
					if (scrollToMarker && boundaryMarkerIndex == -1) {
						boundaryMarkerIndex = (null == items) ? 0 : items.size();
						newList.add(Boolean.valueOf(true));
					}
				} else {
					newList = new ArrayList<Object>();
					if (null != items) {
						for (int i = 0; i < items.size(); i++) {
							newList.add(items.get(i));
						}
					}
				}
			} catch (JSONException je) {
				Log.e(TAG, "Error in boundary marker configuration", je);
				newList = new ArrayList<Object>();
				if (null != items) {
					for (int i = 0; i < items.size(); i++) {
						newList.add(items.get(i));
					}
				}
			}
		}
		return newList;
	}
	

	/**
	 * Creates the view for the item at the specified position. A convert view
	 * may be given and this will be reused instead. The convert view still
	 * needs to be updated with the item at the given position.
	 * <p>
	 * This method will handle section headers and it will return
	 * BoundaryMarkers as views if any are in the list. A boundary marker is a
	 * line indicating a division in the list that can be configured in a custom
	 * view.
	 * 
	 * @param position Position of the item to display
	 * @param convertView View to reuse as the list item (can be null)
	 * @param parent Parent view to the list item
	 * @param inflater Inflater to use for layouts
	 * @param theme Theme to apply to the view
	 * @param context Context of the list
	 * 
	 * @return The list item view
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent, final LayoutInflater inflater, final Theme theme, final Context context) {
		// Returns null for content rows; subclasses are expected to render those themselves.
		final View newView;
		int type = getItemViewType(position);
		if (type == SECTION_HEADER) {
			newView = createSectionHeader(convertView, parent, inflater, theme, (String) getItem(position));
		} else if(type == BOUNDARY) {
			JSONObject marker = boundaryMarkerObjects.get(position);
			// A marker with "type" or "theme" is always rebuilt from scratch, since the number of
			// lines varies and convertView cannot be reused.
			if ((null != marker) && (marker.has("type") || marker.has("theme"))) {
				// Any type other than "dash", including a missing type, draws a solid line.
				boolean filledLine = !"dash".equals(marker.optString("type"));
				LinearLayout parentLayout = (LinearLayout) inflater.inflate(R.layout.boundarymarkers, parent, false);
				newView = parentLayout;

				String colorVarName = "tableMarker";
				int antalSplitMarkeringar = 1;
				JSONObject markerTheme = marker.optJSONObject("theme");
				if (markerTheme != null) {
					colorVarName = markerTheme.optString("color", colorVarName);
					antalSplitMarkeringar = markerTheme.optInt("numberOfLines", antalSplitMarkeringar);
				}
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dpToPx(context, 1.5));

				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dpToPx(context, 1.5));
				// Lines after the first get a top margin
				lparams.setMargins(0, UI.dpToPx(context, 1), 0, 0);
				for (int i = 0; i < antalSplitMarkeringar; i++) {
					BoundaryLineView subview = new BoundaryLineView(context);
					subview.setStyle(theme.getColor(colorVarName), filledLine);
					if (i > 0) {
						parentLayout.addView(subview, lparams);
					} else {
						parentLayout.addView(subview, params);
					}
				}
			} else if(null == convertView || convertView instanceof LinearLayout) {
				newView = inflater.inflate(R.layout.boundarymarker, parent, false);
				theme.setBackgroundColor(context, newView, "tableMarker");
			}
			else {
				newView = convertView;
			}
		}
		else {
			newView = null;
		}

		return newView;
	}

	/**
	 * Creates a section header view for the specified section name
	 * 
	 * @param convertView Existing view to be reused (can be null)
	 * @param parent Parent view to the new view
	 * @param inflater Inflater to use for view creation
	 * @param theme Theme to apply to new view
	 * @param sectionName The name of the section
	 * 
	 * @return The section header view
	 */
	public View createSectionHeader(final View convertView, final ViewGroup parent, final LayoutInflater inflater, final Theme theme, final String sectionName) {
		// A reused convertView keeps its old styling; only the text is updated.
		View newView = convertView;
		if (newView == null) {
			newView = inflater.inflate(R.layout.sectionheader, parent, false);
			int gradientStart = theme.getColor("tableSectionHeaderGradientStart");
			int gradientStop = theme.getColor("tableSectionHeaderGradientEnd");
			// One gradient drawable is shared by every header. Its colours are fixed by the theme
			// seen on the first inflation.
			if (gradient == null) {
				gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { gradientStart, gradientStop });
			}
			UI.setBackground(newView, gradient);

			theme.setFont((TextView) newView, "tableSectionHeaderText");
			if (theme.hasColor("tableSectionHeaderText")) {
				((TextView) newView).setTextColor(theme.getColor("tableSectionHeaderText"));
			}
		}
		TextView textView = (TextView) newView;
		textView.setText(sectionName);
		
		
		return newView;
	}

	@Override
	public int getItemViewType(final int position) {
		Object item = getItem(position);
		if (item instanceof String) {
			return SECTION_HEADER;
		} else if (item instanceof Boolean) {
			return BOUNDARY;
		}
		return CONTENT;
	}

	/**
	 * Returns the position of the boundary marker in this adapter. -1 means
	 * that it was not found.
	 * 
	 * @return Position of the boundary marker in this adapter
	 */
	public int getBoundaryMarkerPosition() {
		return boundaryMarkerIndex;
	}

	private class BoundaryLineView extends View {

		private PathEffect effects;
		private Path path;
		private Paint paint;
		private boolean filledLine;

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Integer height = this.getMeasuredHeight();
			Integer width = this.getMeasuredWidth();
			// The stroke is wider than the view, so a line centred at half height fills the view's
			// whole height.
			this.paint.setStrokeWidth(height * 1.5f);
			if (!filledLine) {
				this.paint.setPathEffect(this.effects);
			}
			// The path is never reset, so every redraw appends another identical segment.
			this.path.moveTo(0, height * 0.5f);
			this.path.lineTo(width, height * 0.5f);
			canvas.drawPath(this.path, this.paint);
		}

		public BoundaryLineView(Context context) {
			super(context);
			init(context);
		}

		/**
		 * The dash pattern is 4dp on and 4dp off, and it is only applied when filled is false.
		 */
		public void setStyle(int color, boolean filled) {
			this.filledLine = filled;
			Integer pattern = UI.dpToPx(this.getContext(), 4);
			this.effects = new DashPathEffect(new float[] { pattern, pattern }, 0);
			this.paint.setColor(color);
		}

		public BoundaryLineView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public BoundaryLineView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		private void init(final Context context) {
			this.paint = new Paint();
			this.paint.setStyle(Paint.Style.STROKE);
			this.path = new Path();
		}

	}

	private class BoundaryMarkerSearchElement {
		public String key;
		public String value;
		public boolean matching;
		public boolean boundaryAdded;
		public boolean scrollTo;

		public BoundaryMarkerSearchElement(JSONObject boundaryMarker, boolean scroll) throws JSONException {
			init(boundaryMarker);
			this.scrollTo = scroll;
		}

		public BoundaryMarkerSearchElement(JSONObject boundaryMarker) throws JSONException {
			init(boundaryMarker);
			this.scrollTo = false;
		}

		private void init(JSONObject boundaryMarker) throws JSONException {
			this.matching = false;
			this.boundaryAdded = false;
			this.key = boundaryMarker.getString("key");
			this.value = boundaryMarker.getString("value");
		}
	}

	public List<Object> getItems() {
		return items;
	}

	/**
	 * Resets the filter result to the full list. An active query is not re-applied until the
	 * filter runs again.
	 */
	public void setItems(List<Object> items) {
		this.items = items;
		this.filteredItems = items;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ItemFilter();
		}
		return filter;
	}

	protected Set<String> getSearchKeys() {
		return searchKeys;
	}
	
	protected void setSearchKeys(JSONArray searchKeys) {
		if(searchKeys != null && searchKeys.length() > 0) {
			this.searchKeys = new HashSet<String>();
			for(int i = 0; i < searchKeys.length(); i++) {
				try {
					this.searchKeys.add(searchKeys.getString(i));
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse search key", e);
				}
			}
		} else {
			this.searchKeys = null;	
		}
	}

	private class ItemFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A zero count invalidates the data set rather than just signalling a change.
			filteredItems = (List<Object>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			Set<String> keys = getSearchKeys();

			// With no query or no search keys, filtering gives the unfiltered list itself, not a
			// copy.
			if (constraint == null || constraint.length() == 0 || keys == null || keys.size() < 1) {
				filterResults.values = items;
				filterResults.count = items.size();
			} else {
				// Matching is a case-insensitive substring test on the configured keys. Only
				// JSONContent items can match, so headers and markers never survive a search.
				constraint = constraint.toString().toLowerCase();
				List<Object> result = new ArrayList<Object>();
				for (Object obj : items) {
					if (obj instanceof JSONContent) {
						JSONContent item = (JSONContent) obj;
						for (String key : keys) {
							if (item.optString(key) != null) {
								String value = item.optString(key).toLowerCase();
								if (value.contains(constraint)) {
									result.add(item);
									break;
								}
							}
						}
					}
				}
				filterResults.values = result;
				filterResults.count = result.size();
			}
			return filterResults;
		}

	}

	// If we have search keys that's results are filtered in the client and the
	// count in the client is 0, then we report this as non-empty so our UI
	// checks will still report non-empty.
	@Override
	public boolean isEmpty() {
		// A non-empty searchKeys set always reports non-empty, even before any items are set.
		if (searchKeys != null && searchKeys.size() > 0) {
			return false;
		} else {
			return super.isEmpty();
		}
	}

	public ViewAffinity getOriginAffinity() {
		return originAffinity;
	}

	public void setOriginAffinity(ViewAffinity originAffinity) {
		// Null maps to UNKNOWN, so the getter never returns null.
		this.originAffinity = originAffinity == null ? ViewAffinity.UNKNOWN : originAffinity;
	}

}
