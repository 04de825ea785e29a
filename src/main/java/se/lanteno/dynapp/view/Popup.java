/*
 * Holds a list of content items and steps through them for a popup, in order or at random
 * depending on the configured cell, and turns the current item into an action. The constructor
 * reads the action, parameter, item bindings and layout cell from the configuration. If any of
 * these throws, the cell falls back to the default ordered cell, while fields read before the
 * failure keep their values. handle builds and runs an action from the item last returned by
 * next().
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.util.Log;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;

public class Popup {

    private static final String DEFAULT_CELL = "popup-orderedcontent";

    private static final String TAG = Popup.class.getSimpleName();

    private ContentList items;

    private int currentIndex = 0;

    private String action;

    private ContentBinder binder;

    private String parameter;

    private JSONObject layout;

    private Context context;

    private String cell;

    private Content currentItem = null;

    public ContentBinder getBinder() {
        return binder;
    }

    public Popup( Context context, ContentList items, JSONObject configuration,
            ViewAffinity originAffinity ) {
        this.context = context;
        this.items = items;
        try {
            this.action = configuration.optString( "action" );
            this.parameter = configuration.optString( "parameter" );
            this.binder = new ContentBinder( configuration.getJSONArray( "itembindings" ) );
            this.binder.setOriginAffinity( originAffinity );
            this.layout = new JSONObject( configuration.getString( "layout" ) );
            this.cell = this.layout.getString( "cell" );
        } catch ( Exception e ) {
            Log.e( TAG, "Unable to load configuration " + configuration, e );
            this.cell = DEFAULT_CELL;
        }
    }

    protected Content next() throws JSONException {
        if ( this.items != null && this.items.size() != 0 ) {
            // A cell name ending in "randomcontent" picks any index, so an item can repeat; any
            // other cell cycles through the list.
            if ( this.cell.endsWith( "randomcontent" ) ) {
                Random rand = new Random();
                this.currentIndex = rand.nextInt( this.items.size() );
                currentItem = this.items.get( this.currentIndex );
            } else {
                // currentIndex starts at 0, so the first call returns index 1; with 3 items the
                // order is 1, 2, 0, 1.
                this.currentIndex = (this.currentIndex + 1) % this.items.size();
                currentItem = this.items.get( this.currentIndex );
            }
            return this.currentItem;
        }
        // A null or empty list returns null and leaves currentItem unchanged.
        return null;
    }

    public String getAction() {
        return this.action;
    }

    public String getParameter() {
        return this.parameter;
    }

    protected String getCell() {
        return this.cell;
    }

    public int size() {
        return this.items != null ? this.items.size() : 0;
    }

    public boolean handle( Context context ) {
        // Uses currentItem, which stays null until next() has returned an item.
        return new Action.Builder().setAction( context, this.action, currentItem )
                .setParameter( context, this.parameter, currentItem )
                .setSelection( currentItem )
                .buildAndHandle( context );
    }
}
