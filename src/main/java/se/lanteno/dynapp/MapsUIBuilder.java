/*
 * Extends the UI builder by mapping "view-map", "view-places" and "view-placedetail" to the
 * creators of MapFragment, PlacesFragment and PlacesDetailFragment, so these keys resolve to those
 * fragments.
 */
package se.lanteno.dynapp;

import se.lanteno.dynapp.view.MapFragment;
import se.lanteno.dynapp.view.PlacesDetailFragment;
import se.lanteno.dynapp.view.PlacesFragment;

public class MapsUIBuilder extends DynappUIBuilder 
{
	public static final String VIEW_MAP = "view-map";
	public static final String VIEW_PLACES = "view-places";
	public final static String VIEW_PLACE_DETAIL = "view-placedetail";

	public MapsUIBuilder()
	{
		register(VIEW_MAP, new MapFragment.Creator());
		register(VIEW_PLACES, new PlacesFragment.Creator());
		register(VIEW_PLACE_DETAIL, new PlacesDetailFragment.Creator());
	}
}
