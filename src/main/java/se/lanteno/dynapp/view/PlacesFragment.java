/*
 * Hosts a map child and a list child, both built from the same action, in one container and flips
 * between them from an options menu item. onCreateView creates both through the UI builder with
 * contained affinity and shows the map first. flipCard swaps which child is visible using grow and
 * shrink animations, then invalidates the menu so onCreateOptionsMenu inflates the menu that
 * matches the new state.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.maps.R;

public class PlacesFragment extends DynappBaseFragment {
    
    /**
     * True while the list is visible; it decides which menu is inflated.
     */
    private boolean mShowingBack = false;

    private ListFragment listFragment;

    private MapFragment mapFragment;
 
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu( menu, inflater );
        // List visible gives the placeslist menu, map visible gives the placesmap menu.
        inflater.inflate( mShowingBack ? R.menu.placeslist : R.menu.placesmap, menu );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        
        View containerView = super.onCreateView( inflater, container, savedInstanceState );
        
        inflater.inflate( R.layout.places, (ViewGroup) containerView.findViewById( R.id.content ), true );

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        
        UIBuilder uiBuilder = UIBuilderFactory.getInstance( getActivity() );
        
        // map
        Action mapAction = new Action.Builder()
        	.fromAction( getDynappAction() )
        	.setAction( "view-map" )
        	.setAffinity( ViewAffinity.CONTAINED )
        	.setOriginAction( getDynappAction() )
        	.build( getActivity() );
        // The cast needs the builder to return a MapFragment for a "view-map" action, or a
        // ClassCastException is thrown; the same holds for the list below.
        this.mapFragment = (MapFragment) uiBuilder.createFragment( mapAction );
        
        // list
        Action listAction = new Action.Builder()
        	.fromAction( getDynappAction() )
        	.setAction( "view-list" )
        	.setAffinity( ViewAffinity.CONTAINED )
        	.setOriginAction( getDynappAction() )
        	.build( getActivity() );
        this.listFragment = (ListFragment) uiBuilder.createFragment( listAction );
        
        // Both children share the container and are only shown or hidden; the list starts hidden,
        // so the map is the first view. replace drops the children of an earlier view or of a
        // restart, so they are never doubled.
        ft.replace( R.id.placesContainer, mapFragment );
        ft.add( R.id.placesContainer, listFragment );
        ft.hide(listFragment);
        ft.commit();

        // Turns on the options menu so the flip item appears.
        setHasOptionsMenu( true );

        return addHeaderAndFooter( containerView );
    }

    public static class Creator implements ViewCreator {
        @Override
        public PlacesFragment create( Action action ) {
            return prepareFragment( new PlacesFragment(), action );
        }
        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Only the flip item is handled here; all other items go to the superclass.
        if ( R.id.flip == item.getItemId() ) {
            flipCard();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
    private void flipCard() {
        
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Animations in the order enter, exit, pop enter and pop exit: the shown child grows from
        // the middle and the hidden one shrinks to it.
        fragmentTransaction.setCustomAnimations( R.anim.grow_from_middle, R.anim.shrink_to_middle,
                R.anim.shrink_to_middle, R.anim.grow_from_middle );

        if ( mShowingBack ) {
            mShowingBack = false;
            fragmentTransaction.show( mapFragment );
            fragmentTransaction.hide( listFragment );
        } else {
            mShowingBack = true;
            fragmentTransaction.show( listFragment );
            fragmentTransaction.hide( mapFragment );
        }
        fragmentTransaction.commit();
        // Rebuilds the menu so onCreateOptionsMenu runs again with the new mShowingBack.
        getActivity().supportInvalidateOptionsMenu();
    }
}
