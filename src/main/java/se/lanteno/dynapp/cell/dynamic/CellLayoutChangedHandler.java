/*
 * Lets a screen learn that cells it shows have been changed elsewhere. The owner records the cell
 * names it uses with addCell or addAllCells and calls register. Any code can then call
 * notifyChanged with a list of changed names, which is sent as a JSON array string in a local
 * broadcast. onReceive parses that list and calls the listener once if any name is among the
 * recorded cells. register and unregister guard on a flag, so calling either of them twice does
 * nothing.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class to determine if some cells has changed from the outside.
 */
public class CellLayoutChangedHandler extends BroadcastReceiver {
    private static final String TAG = CellLayoutChangedHandler.class.getSimpleName();	
    public static final String CHANGED = "changed";
    /**
     * Built from the simple class name, so the action is "CellLayoutChangedHandler.CHANGED", and
     * only this receiver's filter matches it.
     */
    private static final String ACTION_CHANGED = TAG + ".CHANGED";

    public interface OnCellLayoutChangedListener {
        public void onCellLayoutChanged();
    }

    private final Context context;
    private final OnCellLayoutChangedListener listener;
    private boolean registered = false;
    /**
     * A set, so a name added twice is stored once. Nothing in this class removes names.
     */
    private Set<String> usedCells = new HashSet<String>();
	
    public CellLayoutChangedHandler(Context context, OnCellLayoutChangedListener listener) {
        // Keeping the application context means register and unregister do not depend on the
        // lifetime of the caller's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }
	 
    public void register() {
    	if(!registered) {
    		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_CHANGED));
    		registered = true;
    	}
    }
	 
    public void unregister() {
    	if(registered) {
    		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    		registered = false;
    	}
    }
    
    public void addAllCells(List<String> cells) {
    	// A null list is ignored.
    	if(cells != null)
    		usedCells.addAll(cells);
    }
    
    public void addCell(String cell) {
    	// Null or empty names are skipped with a warning and are never matched.
    	if(TextUtils.isEmpty(cell))
    		Log.w(TAG, "Ignoring empty cell");
    	else
    		usedCells.add(cell);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Stays false when the extra is missing or empty, or the JSON cannot be parsed, so the
    	// listener is not called in those cases.
    	boolean shouldUpdate = false;
        if (intent.hasExtra(CHANGED)) {
        	String array = intent.getStringExtra(CHANGED);
        	if(!TextUtils.isEmpty(array)) {
        		try {
        			JSONArray changedCells = new JSONArray(array);
        			// Stops at the first used name. For example, with used cells {"a","b"} and the
        			// message ["c","b"], a match is found at index 1.
        			for(int i = 0; i < changedCells.length(); i++) {
        				String cellName = changedCells.getString(i);
        				if(usedCells.contains(cellName)) {
        					shouldUpdate = true;
        					break;
        				}
        			}
        		} catch (JSONException e) {
        			Log.e(TAG, "Could not parse changed cells", e);
        		}
        	}
        }
        
        // The listener is called at most once per broadcast, however many used cells changed.
        if(shouldUpdate && listener != null)
			listener.onCellLayoutChanged();
    }
    
    public static void notifyChanged(Context context, ArrayList<String> modifiedCells) {
		JSONArray message = new JSONArray(modifiedCells);
		Intent intent = new Intent(ACTION_CHANGED);
		intent.putExtra(CHANGED, message.toString());
		// The broadcast goes through LocalBroadcastManager, so only receivers registered in this
		// app process see it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
