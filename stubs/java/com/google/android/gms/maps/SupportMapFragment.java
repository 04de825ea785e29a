/*
 * Stand-in for Google Play services' SupportMapFragment: the real one shows a map through Play
 * services, a host program on the device that is not available here. This one holds a stand-in
 * MapView.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    /** Kept in a field; a fragment that the system makes again after a restart gets the defaults. */
    private GoogleMapOptions options;
    private MapView mapView;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity(), options);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    /** The map, or null while the fragment has no view. */
    public GoogleMap getMap() {
        return mapView != null ? mapView.getMap() : null;
    }
}
