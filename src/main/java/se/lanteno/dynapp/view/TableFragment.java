package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.util.UIUtil;

/**
 * @dynapp.fragment
 * @dynapp.fragment.description A Fragment containing a table
 * @dynapp.fragment.configuration
 * JSONArray bindings:
 *  Template bindings for content outside of the table
 * JSONObject layout: Layout configuration
 *  JSONBoolean showheaders: If column headers should be shown
 *  JSONArray columns: an Array with JSONObjects describing the columns in order
 *   JSONString view: The view id that should use the content of this key, the view must be 
 *   										defined in the template.
 *   JSONString width The width of the column, "%" or "px"
 *   JSONString title: The title of the column. If showheaders is true, this must be set
 * JSONString detailaction: The Action for the detail view
 * JSONString detailparameter: The Action parameter for the detail view
 * JSONString detailconfirm: The Action confirm for the detail view
 * JSONArray boundarymarkers: Describe what item attribute boundaries should be marked, and how
 * 	JSONString key	The item item key that should be evaluated for boundaries
 * 	JSONString postfix	If the value should be formatted with a period postfix,
 * 		delimited by ":"
 * 	JSONString descriptionKey	The description value that will be displayed in the
 * 		boundary marker. If not set, will use same as key unless a postfix has
 * 		been set when the description is empty: example: date.b:1 then the
 * 		description will automatically be filled in to something meaningful.
 * 	JSONString font	The font that should be used in the marker
 * 	JSONString backgroundcolor	The backgroundcolor attribute for the marker theme
 * 	JSONArray items	The items array, see above (recursion)
 * 
 * JSONArray itembindings: Item bindings, each JSONObject describes the content attribute
 * for each cell
 *  JSONString view: the view id that should use the content of this key, the view must be defined
 *    in the template
 *  JSONString key:  the content key of the attribute that should be shown
 *  JSONString format: the format String for the value (using String.format)
 * 
 * JSONString font: The font group for the items
 * 
 * JSONArray searchkeys: Defines the table columns to search in (by default all columns). This must be
 *   defined in the layout as columns in order for them to be searchable.
 *   
 * 
 * @dynapp.fragment.content
 * JSONObject content: The content attributes that should be shown
 *  JSONString string: the content value for the attribute <b>key</b>
 * JSONArray list: an Array of Objects where each Object contain the content attributes that
 *   should be displayed in a row.
 */
public class TableFragment extends DynappBaseListFragment {
  private static final String TAG = TableFragment.class.getSimpleName();
  private static final int HEADER_HEIGHT = 32;

  private ListView list;
  private Theme theme;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);

    View tableView = inflater.inflate(R.layout.table, (ViewGroup)v.findViewById(R.id.content), true);
    theme = ThemeBuilder.getInstance(getActivity());

    list = (ListView)tableView.findViewById(android.R.id.list);

    // With no configuration, the table still loads, with no headers and no outer bindings.
    if (getConfiguration() != null) {
      try {
        JSONObject configuration = getConfiguration();
        JSONObject layout = configuration.getJSONObject("layout");

        // Headers are built from the same "columns" array as the rows, so a title and width are
        // needed for each column.
        if (layout.optBoolean("showheaders", false)) {
          FrameLayout headerContainer = (FrameLayout)tableView.findViewById(R.id.tableHeaderContainer);
          // A missing "columns" array throws here and skips the "bindings" below as well.
          headerContainer.addView(createHeaders(layout.getJSONArray("columns")));
        }

        if (configuration.has("bindings")) {
          ContentBinder binder = new ContentBinder(configuration.getJSONArray("bindings"));
          binder.setOriginAffinity(getOriginAffinity());
          binder.bind(getActivity(), tableView, getContentObject());
        }
      } catch (JSONException e) {
        Log.e(TAG, "Could not parse configuration", e);
      }
    }

    loadContent();

    return addHeaderAndFooter(v);
  }

  private void loadContent() {
    // Scroll state is taken before the adapter is swapped and put back after, so a group change
    // keeps the list position.
    Parcelable scrollState = list.onSaveInstanceState();

    TableAdapter adapter = new TableAdapter(getActivity(), getConfiguration(), getContentObject(), getContentList());
    list.setAdapter(UIUtil.addAnimation(adapter, getConfigString("animation"), list));
    updateSearchView(list);
    list.onRestoreInstanceState(scrollState);
    list.setOnItemClickListener(adapter);
    list.setOnItemLongClickListener(adapter);

    // A position of -1 means no boundary marker; otherwise the list scrolls to it, which overrides
    // the restored scroll.
    int boundaryPosition = adapter.getBoundaryMarkerPosition();

    if (boundaryPosition != -1) {
      UI.scrollToPosition(list, boundaryPosition);
    }

    ThemeHelper.setDividerColor(getActivity(), getTheme(), list);
  }

  private View createHeaders(JSONArray columns) {
    LinearLayout headerLayout = new LinearLayout(getActivity());
    theme.setBackgroundColor(getActivity(), headerLayout, "tableHeader", UI.dpToPx(getActivity(), HEADER_HEIGHT));
    headerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dpToPx(getActivity(), HEADER_HEIGHT)));

    try {
      for (int i = 0; i < columns.length(); i++) {
        JSONObject columnConfig = columns.getJSONObject(i);
        // A column with no "title" stops the header loop, so the headers after it are missing and
        // can fall out of line with the row cells.
        View view = createHeaderCell(columnConfig.getString("title"), columnConfig.getString("width"), "tableHeaderText");
        headerLayout.addView(view);
      }
    } catch (Exception e) {
      Log.d(TAG, "Failed to parse column configuration", e);
    }

    return headerLayout;
  }
  
  private View createHeaderCell(String title, String widthString, String fontKey) {
    TextView text = new TextView(getActivity());

    text.setText(title);
    text.setMaxLines(1);
    text.setGravity(Gravity.CENTER_VERTICAL);
    theme.setFont(text, fontKey);

    // The check is on "tableText", while the color set is "tableHeaderText".
    if (theme.hasColor("tableText")) {
      text.setTextColor(theme.getColor("tableHeaderText"));
    }

    LinearLayout.LayoutParams params; 
    
    // Widths are parsed the same way as the row cells in TableAdapter; the two must stay alike, or
    // the headers drift from their columns.
    if (widthString.endsWith("%")) {
      String percent = widthString.substring(0, widthString.length() - "%".length());
      float weight = Float.parseFloat(percent);
      params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
    } else if (widthString.endsWith("px")) {
      String pixelString = widthString.substring(0, widthString.length() - "px".length());
      // "px" values go through dpToPx, the same as in the row cells.
      int pixels = Integer.parseInt(pixelString); 
      params = new LinearLayout.LayoutParams(UI.dpToPx(getActivity(), pixels), LinearLayout.LayoutParams.MATCH_PARENT, 0f);
    } else {
      params = new LinearLayout.LayoutParams(0, 0);
      Log.e(TAG, "Can not create cell " + title + " " + widthString);
    }

    text.setLayoutParams(params);

    return text;
  }

  @Override
  public void onGroupChanged(String group) {
    super.onGroupChanged(group);
    // The base class handles the group change first; then the adapter is rebuilt from the new
    // content.
    loadContent();
  }

  @Override
  protected AbsListView getAbsListView() {
    return list;
  }

  public static class Creator implements ViewCreator {
    @Override
    public TableFragment create(Action action) {
      return prepareFragment(new TableFragment(), action);
    }
    @Override
    public ViewAffinity defaultAffinity() {
      return ViewAffinity.DETAIL;
    }
  }
}
