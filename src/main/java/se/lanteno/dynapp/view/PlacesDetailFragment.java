/*
 * Shows one content item as a fixed map centred on its location with one pin, above a list of the
 * item's other bound values. onCreate takes the item from the fragment's content object or else
 * the action's selection, builds a ContentBinder from the "bindings" configuration, reads the pin
 * location and icon through it, and then removes those two bindings so the list shows only the
 * rest. onCreateView puts a new map fragment in the map container and binds the list. onStart
 * finds the map again by tag, clears it and adds the marker, with the icon taken from the data
 * provider when it is available.
 */
package se.lanteno.dynapp.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingAdapter;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.maps.R;

public class PlacesDetailFragment extends DynappBaseFragment {
    
    /**
     * Tag under which onStart finds the map child again, since onCreateView keeps no reference to
     * it.
     */
    private static final String FRAGMENT_TAG = "mapFragment";
    /**
     * View names in the bindings whose values give the pin icon and pin position.
     */
    private static final String MAP_PIN_ICON = "mappinicon";
    private static final String MAP_PIN_LOCATION = "mappinlocation";

    private static final String TAG = PlacesDetailFragment.class.getSimpleName();

    private Content item = null;
    
    private LatLng coordinate = null;
    
    private String mapPinIcon = null;
    
    private ContentBinder binder = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        item = getContentObject();
        if ( item == null ) {
            item = getDynappAction().getSelectionAsContent();
        }

        if ( item != null && getConfiguration() != null ) {
            try {
                binder = new ContentBinder( getConfiguration().getJSONArray( "bindings" ) );
                String position = binder.valueForView( getActivity(), MAP_PIN_LOCATION, item );
                this.mapPinIcon = binder.valueForView( getActivity(), MAP_PIN_ICON, item );
                // Removed after their values are read, so the list adapter does not show them as
                // rows.
                binder.removeBinding( MAP_PIN_ICON );
                binder.removeBinding( MAP_PIN_LOCATION );
                // If any step here throws, fields assigned after it stay null: a failed position
                // parse leaves coordinate null, so the map gets neither camera nor marker, and a
                // missing "bindings" array leaves binder null, so the list is not bound.
                this.coordinate = MapMarker.parseLatLng( position );
            } catch ( JSONException e ) {
                Log.e( TAG, "Could not parse content", e );
            } catch ( IllegalArgumentException e ) {
                Log.e( TAG, "Could not parse position", e );
            }
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View containerView = super.onCreateView( inflater, container, savedInstanceState );
        
        View content = inflater.inflate( R.layout.placedetail, (ViewGroup) containerView.findViewById( R.id.content ), true );

        // The map stays fixed: scrolling, rotation and pinch zoom are off and only the zoom
        // buttons remain, starting at zoom 15 on the coordinate.
        GoogleMapOptions options = new GoogleMapOptions();
        options.compassEnabled( false );
        options.zoomGesturesEnabled( false );
        options.zoomControlsEnabled( true );
        options.rotateGesturesEnabled( false );
        options.scrollGesturesEnabled( false );
        if ( coordinate != null ) {
            options.camera( CameraPosition.fromLatLngZoom( coordinate, 15 ) );
        }
        SupportMapFragment fragment = SupportMapFragment.newInstance( options );

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace drops a map kept from an earlier view or restored after a restart
        transaction.replace( R.id.mapContainer, fragment, FRAGMENT_TAG ).commit();

        ListView list = (ListView) content.findViewById(android.R.id.list);
        if ( binder != null ) {
            // The same adapter both fills the rows and handles row clicks.
            BindingAdapter adapter = new BindingAdapter( this.getActivity(), binder, item );
            list.setOnItemClickListener( adapter );
            list.setAdapter( adapter );
        }
        
        return containerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag( FRAGMENT_TAG );
        if ( mapFragment != null ) {
            // getMap can return null while the map isn't ready, in which case no marker is added
            // on this start.
            GoogleMap gmap = mapFragment.getMap(); 
            if ( gmap != null ) {
                // onStart runs on each start, so clearing first keeps markers from piling up.
                gmap.clear();
                if ( this.coordinate != null ) {
                    DataProvider provider = new DataProvider( this.getActivity() );
                    MarkerOptions marker = new MarkerOptions();
                    marker.position( coordinate );
                    // The default marker stays when there is no icon name, when the provider
                    // reports the icon unavailable, or when loading throws IOException.
                    if ( mapPinIcon != null && provider.available( mapPinIcon ) ) {
                        InputStream inputStream = null;
                        try {
                            inputStream = provider.getInputStream( mapPinIcon ); 
                            Bitmap bitmap = BitmapFactory.decodeStream( inputStream );
                            marker.icon( BitmapDescriptorFactory.fromBitmap( bitmap ) );
                        } catch ( IOException e ) {
                            Log.e( TAG, "Failed to load icon "+mapPinIcon, e );
                        } finally {
                            // The stream is closed on success and on failure.
                            IO.closeQuietly( inputStream );
                        }
                    }
                    gmap.addMarker( marker );
                }
            }
        }
    }
    
    public static class Creator implements ViewCreator {
        @Override
        public PlacesDetailFragment create( Action action ) {
            return prepareFragment( new PlacesDetailFragment(), action );
        }
        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }

}
