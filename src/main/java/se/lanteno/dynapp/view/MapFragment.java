/*
 * Shows content items as pins on an embedded map and opens a detail action when a pin's info
 * window is tapped. onCreateView inflates the layout, commits the map as a child fragment under a
 * fixed tag and starts loadContent. The loader clears the map, reads the configuration into marker
 * lists, a selection marker and combined bounds, and when loading finishes it redraws the markers
 * and animates the camera. onStart installs the camera and info-window listeners and draws
 * whatever markers are already known. The first camera change fits the view once, and then the
 * listener removes itself. The marker lists, selection marker and bounds are shared fields: the
 * loader writes them, and every drawing and camera method reads them.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DynappContentLoader;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.maps.R;

public class MapFragment extends DynappBaseFragment implements
        GoogleMap.OnCameraChangeListener {
    /**
     * Configuration key of the object that describes extra static locations, read by
     * loadStaticContent.
     */
    public static final String ADDITIONAL_LOCATIONS = "additionallocations";
    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * Tag under which the child SupportMapFragment is committed and by which every map method
     * looks it up.
     */
    private static final String FRAGMENT_TAG = "map";
    /**
     * Padding in pixels that newLatLngBounds keeps around the fitted markers.
     */
    private static final int MAP_MARGIN = 128;
    /**
     * List returned by getContentList, which handleMarker forwards to the detail action only when
     * forwardContent is set.
     */
    private ContentList content = null;
    private ContentBinder binder;
    private ContentBinder itemBinder = null;
    /**
     * Markers parsed from content with itemBinder. These are the only markers that info-window
     * taps are matched against.
     */
    private List<MapMarker> mapMarkers = null;
    /**
     * Markers from the additionallocations file, set to null again at the start of each static
     * load.
     */
    private List<MapMarker> additionalMapMarkers = null;
    /**
     * Marker built from the action's current selection and drawn with hue 240.
     */
    private MapMarker selectionMarker;
    /**
     * Hue for the additional markers, kept within 0..330 by loadStaticContent.
     */
    private float additionalLocationsHue;
    /**
     * Box enclosing every known marker position, or null when the builder received no position.
     */
    private LatLngBounds bounds = null;
    /**
     * Detail action and parameter names, resolved against the tapped item in handleMarker.
     */
    private String detailAction = null;
    private String detailParameter = null;
    private boolean forwardContent;
    private boolean showUserPosition;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Runs a load through asyncLoadContent in three stages: onPreLoad empties the map, loadContent
     * rebuilds the marker fields from configuration, and onLoaded draws them. It is called on view
     * creation and again on every group change.
     */
    private void loadContent() {
        asyncLoadContent(new DynappContentLoader<Void>() {

        	@Override
        	public void onPreLoad() {
        		super.onPreLoad();
        		clearMap();			
        	}
        	
			public Void loadContent() {
				// Static markers are loaded first so that additionalMapMarkers already holds this
				// load's markers when the bounds are built below.
				loadStaticContent();
				
				content = getContentList();
				
				JSONObject configuration = getConfiguration();
				showUserPosition = configuration.optBoolean("showuserposition", false);
				if (configuration != null) {
					detailAction = configuration.optString("detailaction");
					detailParameter = configuration.optString("detailparameter");
					forwardContent = configuration.optBoolean("forwardcontent", false);
					itemBinder = new ContentBinder(configuration.optJSONArray("itembindings"));
					// Item markers are parsed only when a content list is present.
					if (itemBinder != null && content != null) {
						mapMarkers = MapMarker.parse(getActivity(), content, itemBinder);
					}
					
					// Collects the selection, item and additional positions into one box. Markers
					// without a position are skipped.
					LatLngBounds.Builder builder = LatLngBounds.builder();
					
					selectionMarker = loadSelectionMarker(configuration);
					if (selectionMarker != null) {
						builder.include(selectionMarker.getPosition());
					}

					if (mapMarkers != null) {
						for (MapMarker marker : mapMarkers) {
							if (marker.getPosition() != null) {
								builder.include(marker.getPosition());
							}
						}
					}
					
					if (additionalMapMarkers != null) {
						for (MapMarker marker : additionalMapMarkers) {
							if (marker.getPosition() != null) {
								builder.include(marker.getPosition());
							}
						}
					}
							
					// LatLngBounds.Builder.build throws IllegalStateException when no point was
					// included. Bounds then stays null, which makes resetMapPosition skip the
					// fit-to-bounds case.
					try {
						bounds = builder.build();
					} catch (IllegalStateException e) {
						// we don't have the minimum requests positions.
						bounds = null;
					}
				}
				return null;
			}
			
			@Override
			public void onLoaded(Void nothing) {
				// Markers are redrawn before the camera moves, so the animation targets the
				// freshly loaded positions.
				refreshMap();
		        resetMapPosition(true);	
			}
        	
        });
    }
    

	/**
	 * Reads the additionallocations object, then loads and parses its file into
	 * additionalMapMarkers. Any exception, such as a missing content or itembindings key, is
	 * logged and leaves additionalMapMarkers null.
	 */
	private void loadStaticContent() {
		
		additionalMapMarkers = null;
		
		JSONObject staticConfiguration = getConfiguration().optJSONObject(ADDITIONAL_LOCATIONS);
		ContentBinder anotherBinder = null;
		ContentList anotherContent = null;
		JSONArray anotherContentArray = null;
		
		try {
			if (staticConfiguration != null) {
				additionalLocationsHue = (float) staticConfiguration.optDouble("hue", 210.0);
				// A hue outside 0..330 falls back to 210: for example, 350 becomes 210, while 330
				// is kept.
				if (additionalLocationsHue < 0 || additionalLocationsHue > 330) {
					additionalLocationsHue = 210;
				}
				
				String contentref = staticConfiguration.getString("content");
	
				// Only references ending in .json are read; any other reference produces no
				// additional markers.
				if (!TextUtils.isEmpty(contentref) && contentref.endsWith(".json")) {
					DataProvider dataProvider = getDataProvider();
					String data = dataProvider.getString(contentref);
					// The data is first parsed as an object whose array sits under itemcontentkey
					// (default items). If it is not an object, the same text is parsed as a
					// top-level array such as "[{...}]". An object without that key yields a null
					// array and no markers.
					try {
						JSONObject root = new JSONObject(data);
						anotherContentArray = root.optJSONArray(staticConfiguration.optString("itemcontentkey", "items"));
					} catch (JSONException e) {
						anotherContentArray = new JSONArray(data);
					}
					
					if (anotherContentArray != null) {
						anotherBinder = new ContentBinder(staticConfiguration.getJSONArray("itembindings"));
						anotherContent = new JSONContentList(anotherContentArray);
					}
				}
				
				if (anotherBinder != null && contentref != null) {
			        additionalMapMarkers = MapMarker.parse(getActivity(), anotherContent, anotherBinder);
				} 
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not load static content");
		}
		
	}

    /**
     * Builds the selection marker from the action's selected item using the configuration's
     * bindings, and stores that binder in the binder field. Returns null when there are no
     * bindings or no selection, or when the location cannot be parsed, in which case the
     * constructor's exception is logged.
     */
    private MapMarker loadSelectionMarker(JSONObject configuration) {
    	MapMarker ret = null;
    	JSONArray bindings = configuration.optJSONArray("bindings");
		Content selectedItem = getDynappAction().getSelectionAsContent();
    	if (bindings != null && selectedItem != null) {
	        binder = new ContentBinder(bindings);
	        
	    	try {
	    		ret = new MapMarker(getActivity(), selectedItem, binder);
	    	} catch (IllegalArgumentException e) {
	    		Log.e(TAG, "Could not parse selection marker", e);
	    	}
    	}
		return ret;
	}
    
    @Override
    protected boolean hideContentWhenShowingProgressBar() {
    	return false;
    }
	    
	/**
	 * Removes everything drawn on the map. If the child map fragment is not committed yet, it only
	 * logs a warning, and a null map is ignored.
	 */
	private void clearMap() {
    	SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    	if (mapFragment == null) {
    		Log.w(TAG, "Can not reload map before content is loaded");
    	} else {
    		GoogleMap mapView = mapFragment.getMap();
    		if (mapView != null) {
    			mapView.clear();
    		}
    	}
	}
	
	/**
	 * Clears the map and redraws in a fixed order: item markers with the default marker, the
	 * selection marker with hue 240, then the additional markers with the configured hue. Each
	 * MapMarker receives the id of the map Marker created for it.
	 */
	private void refreshMap() {
    	SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    	if (mapFragment == null) {
    		Log.w(TAG, "Can not reload map before content is loaded");
    	} else {
    		GoogleMap mapView = mapFragment.getMap();
    		if (mapView == null) {
    			Log.e(TAG, "Can not refresh map when it is null");
    		} else {
    			mapView.clear();
    	        mapView.setMyLocationEnabled(showUserPosition);
    	        DataProvider dataProvider = new DataProvider(getActivity(), contentGroup);
    	        addMarkers(mapView, mapMarkers, null);
    	        
    	        if (selectionMarker != null) {
    				Marker addMarker = mapView.addMarker(selectionMarker.generateOptions(dataProvider, 240f));
    				// Info-window taps are matched only against mapMarkers, so this id does not
    				// lead to a detail action.
    				selectionMarker.setId(addMarker.getId());
    			}
    	        
    	        addMarkers(mapView, additionalMapMarkers, additionalLocationsHue);
    		}
    	}
    }
	
	/**
	 * Adds every marker in the list and records each resulting map marker id. A null list adds
	 * nothing. A null hue leaves items without an available icon on the default marker.
	 */
	private void addMarkers(GoogleMap mapView, List<MapMarker> markers, Float hue) {
        DataProvider dataProvider = new DataProvider(getActivity(), contentGroup);
		if (markers != null) {
			for (MapMarker marker : markers) {
				Marker addMarker = mapView.addMarker(marker.generateOptions(dataProvider, hue));
				marker.setId(addMarker.getId());
			}
		}
	}

	/**
	 * Builds the base view, inflates the map layout into its content group and wires the compass
	 * image to animate the camera back to the markers. The embedded map is created with its own
	 * compass, zoom controls and rotate gestures turned off.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        
        // inflate the map and compass views
        ViewGroup contentGroup = (ViewGroup) ret.findViewById(R.id.content);
        // With attachToRoot true, inflate returns contentGroup itself, so the compass is looked up
        // inside the content group.
        View contents = inflater.inflate(R.layout.map, contentGroup, true);

        ImageView compass = (ImageView) contents.findViewById(R.id.compass);
        compass.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                resetMapPosition(true);
            }
        });
    	GoogleMapOptions options = new GoogleMapOptions();
    	options.compassEnabled(false);
    	options.zoomControlsEnabled(false);
    	options.rotateGesturesEnabled(false);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The tag is how every other method finds the map fragment again; replace drops a map
        // kept from an earlier view or restored after a restart, so only one map holds it.
        fragmentTransaction.replace(R.id.mapContainer, mapFragment, FRAGMENT_TAG).commit();
        
        // commit is asynchronous, so the map fragment may not be findable by tag yet when
        // onPreLoad runs clearMap.
        loadContent();
        
        return ret;
    }

    /**
     * Turns on user location when configured, registers the camera and info-window listeners, and
     * draws the markers currently held. Those may still be null if loading has not finished;
     * onLoaded redraws later.
     */
    @Override
    public void onStart() {
        super.onStart();

    	SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    	GoogleMap mapView = mapFragment.getMap();
    	if (mapView == null) {
    		Log.e(TAG, "Unable to add markers to null map");
    	} else {
            mapView.clear();
            mapView.setMyLocationEnabled(showUserPosition);
            // The first camera change triggers a fit to the markers; see onCameraChange.
            mapView.setOnCameraChangeListener(this);
            mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (mapMarkers != null) {
						for (MapMarker mapMarker : mapMarkers) {
							// The tapped marker is identified by comparing map marker id strings,
							// and the search stops at the first match.
							if (marker.getId().equals(mapMarker.getId())) {
								handleMarker(mapMarker);
								break;
							}
						}
					}
				}
			});

    		addMarkers(mapView, mapMarkers, null);
    		if (selectionMarker != null) {
    			Marker addMarker = mapView.addMarker(selectionMarker.generateOptions(new DataProvider(getActivity(), contentGroup), 240f));
    			selectionMarker.setId(addMarker.getId());
    		}
    		addMarkers(mapView, additionalMapMarkers, additionalLocationsHue);
    	}
    }
    
    /**
     * Builds and dispatches an Action for the tapped item. The detail action and parameter are
     * resolved against the item, the origin is this fragment's action and the selection is the
     * item. The whole content list is attached only when forwardContent is true.
     */
    private void handleMarker(MapMarker mapMarker) {
    	Content item = mapMarker.getItem();
    	
    	
    	Action.Builder builder = new Action.Builder();
    	if (forwardContent) {
    		builder.setContent(content);
    	}
    	builder.setAction(getActivity(), detailAction, item)
    		.setParameter(getActivity(), detailParameter, item)
    		.setOriginAction(getDynappAction())
    		.setSelection(item)
    		.buildAndHandle(getActivity());
    }
        
    /**
     * Runs on the first camera change and fits the markers without animation. It then unregisters
     * itself, so later pans by the user are not snapped back.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
    	SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    	GoogleMap mapView = mapFragment.getMap();
    	if (mapView == null) {
    		Log.e(TAG, "Unable to update with null map");
    	}
    	resetMapPosition(false);
    	mapView.setOnCameraChangeListener(null);
    }
    
    /**
     * Chooses how to move the camera. With exactly one item and no selection, or with only a
     * selection, it centres on that point at zoom 15; otherwise it fits the bounds with MAP_MARGIN
     * padding. For example, one item plus a selection uses the bounds. Nothing moves when there
     * are no markers, when bounds is null, or when the map view has zero width; camera errors are
     * logged.
     */
    private void resetMapPosition(boolean animate) {
    	SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    	if (mapFragment != null) {
	    	GoogleMap mapView = mapFragment.getMap();
	    	if (mapView == null) {
	    		Log.e(TAG, "Can not reset null map.");
	    	} else {
	        	if (mapMarkers == null && selectionMarker == null) {
	        		return;
	        	} else {
	        		CameraUpdate cameraUpdate;
	        		
	        		if (mapMarkers != null && mapMarkers.size() == 1 && selectionMarker == null
	        			|| mapMarkers == null && selectionMarker != null) {
	        			
	        			LatLng target;
	        			
	        			if (selectionMarker != null) {
	        				target = selectionMarker.getPosition();
	        			} else {
	        				target = mapMarkers.get(0).getPosition();
	        			}
	        			
	        			cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, 15f);
	        		} else {
	        			if (bounds == null) {
	        				return;
	        			}
		        		// re position to fill the available space with markers
		        		cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, MAP_MARGIN);
	        		}
		        	
		        	View view = mapFragment.getView();
		        	// A zero width means the map has not been laid out yet, and a bounds update
		        	// cannot be sized before layout. Any remaining IllegalStateException is caught
		        	// below.
		        	if (mapView != null && view != null && view.getWidth() != 0) {
		        		try {
		        			if (animate) {
		        				mapView.animateCamera(cameraUpdate);
		        			} else {
		        				mapView.moveCamera(cameraUpdate);
		        			}
		        		} catch (IllegalStateException e) {
		        			Log.e(TAG, "Could not move camera", e);
		        		}
		        	} else {
		        		Log.w(TAG, "Map has not yet been layout");
		        	}
	        	}
	    	}
    	}
    }
    
    @Override
    public void onGroupChanged(String group) {
        super.onGroupChanged(group);    
        // A new group can change the data provider and content, so every marker field is rebuilt.
        loadContent();
    }
    
    // static creator
    public static class Creator implements ViewCreator {
        @Override
        public Fragment create(Action action) {
            return prepareFragment(new MapFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }
}
