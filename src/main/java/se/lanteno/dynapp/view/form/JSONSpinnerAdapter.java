/*
 * A spinner adapter over a JSON array of objects that also listens for selection. Each row is
 * built by UIBuilderFactory from a cell name in the configuration's "layout" object, or from a
 * built-in layout resource. It is then filled by a ContentBinder made from "itembindings". The
 * adapter tracks the selected item itself: it starts at the first array element and moves with
 * each onItemSelected call, so getSelected works even before the spinner reports a choice.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.JSONContent;

public class JSONSpinnerAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
	public static final String DROPDOWN_CELL = "dropdowncell";
	
    private static final String TAG = JSONSpinnerAdapter.class.getSimpleName();

    /**
     * May be null; getCount then reports 0 and getItem returns null.
     */
    private final JSONArray items;
    private final Context context;
	private ContentBinder itemBinder;
	private JSONObject layout;
	/**
	 * Never null after construction: the first item, or an empty object when the array is null,
	 * empty or its first entry is not an object.
	 */
	private JSONObject selected;
    
    public JSONSpinnerAdapter(Context context, JSONArray items, JSONObject configuration, ViewAffinity originAffinity) {
		// A missing "layout" becomes an empty object, so later optString lookups for cell names
		// return an empty string instead of failing.
		this.layout = configuration.optJSONObject("layout");
		if(this.layout == null){
			this.layout = new JSONObject();
		}
		this.context = context;
		this.items = items;
		
        try {
	        // Without an "itembindings" array the error is logged and an empty binder is used, and
	        // the origin affinity is not applied to it.
	        this.itemBinder = new ContentBinder(configuration.getJSONArray("itembindings"));
	        this.itemBinder.setOriginAffinity(originAffinity);
	        
        } catch (JSONException e) {
        	Log.e(TAG, "Could not create item binder", e);
	        this.itemBinder = new ContentBinder(new JSONArray());
        }
        
        // Set initial value for selected
        try {
	        selected = items != null && items.length() > 0 ? items.getJSONObject(0) : new JSONObject();
        } catch (JSONException e) {
        	selected = new JSONObject();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.length() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject returns null for an out-of-range position or a non-object entry, so such
        // rows bind null content.
        return items != null ? items.optJSONObject(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are stable only while the array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is built only when none is offered for reuse; binding runs on every call so a
        // recycled view shows the item at the new position.
        if (convertView == null) {
        	convertView = UIBuilderFactory.getInstance(context).createView(context, parent, layout.optString("cell"), R.layout.picker_cell, null, null, null);
        }

        itemBinder.bind(context, convertView, new JSONContent(getItem(position)));
        
        return convertView;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
    	if (convertView == null) {
        	// The open dropdown list uses the "dropdowncell" layout name and a different default
        	// resource from the closed spinner.
        	convertView = UIBuilderFactory.getInstance(context).createView(context, parent, layout.optString(DROPDOWN_CELL), R.layout.celldefault, null, null, null);
        }
    	
    	itemBinder.bind(context, convertView, new JSONContent(getItem(position)));
    	
    	return convertView;
    }
    
    public JSONObject getSelected(){
    	return selected;
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	// A position without an object entry makes the selection null.
    	selected = getItem(position);
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
    public void onNothingSelected(AdapterView<?> parent) {
	    
    }
}
