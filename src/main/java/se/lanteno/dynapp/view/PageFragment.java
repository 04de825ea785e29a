/*
 * Shows the configured content list as a swipeable pager of cards, one card view per item, with an
 * underline indicator in the theme's tint colour. update() rebuilds the adapter from the current
 * content list and cell layout, and runs when the view is created, when the group changes and when
 * a cell layout changes. Each rebuild picks the page either from the launching action's selection,
 * which is used once and then cleared, or from the last page index. The page index survives
 * recreation through saved state, and the inner adapter builds each card through the UI builder,
 * caching one content binder per bindings key.
 */
package se.lanteno.dynapp.view;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellLayoutChangedHandler;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.JSONUtil;

public class PageFragment extends DynappBaseFragment implements CellLayoutChangedHandler.OnCellLayoutChangedListener {
    
    /**
     * Bundle key under which the current page index is saved and restored.
     */
    public static final String PAGE_INDEX = "pageIndex";
    
    private static final String TAG = PageFragment.class.getSimpleName();
    
    private JSONObject cellBinding;
    private ViewPager pager;
    private Theme theme;

    /**
     * Selection from the launching action; the first update looks for a matching item and then
     * sets this to null, so later rebuilds use lastSelection instead.
     */
    private JSONObject selection = null;

    /**
     * Page index to restore on the next rebuild; -1 means none.
     */
    private int lastSelection = -1;

    private CellLayoutChangedHandler cellLayoutChangedHandler;

    /**
     * Half the screen height in pixels, set in onCreate; a 1080x1920 screen gives centerY 960 and
     * centerX 540.
     */
    protected float centerY;

    protected float centerX;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        // The index is saved only when the pager has child pages, so an empty pager saves nothing
        // and onCreate falls back to the action's selection.
        if ( pager != null && pager.getChildCount() > 0 ) {
            outState.putInt( PAGE_INDEX, pager.getCurrentItem() );
        }
        
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        // If restored state holds a page index, the action's selection is dropped so the restored
        // page wins.
        selection = savedInstanceState != null && savedInstanceState.containsKey( PAGE_INDEX ) ? null : getDynappAction().getSelectionAsJSONObject();
        theme = ThemeBuilder.getInstance( getActivity() );
        
        Point point = UI.getScreenSize( getActivity() );
        this.centerX = point.x / 2.0F;
        this.centerY = point.y / 2.0F;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View containerView = super.onCreateView( inflater, container, savedInstanceState );
        
        View pageFrame = inflater.inflate( R.layout.page, (ViewGroup) containerView.findViewById( R.id.content ), true );
        pager = (ViewPager) pageFrame.findViewById( R.id.viewPager );

        // Read before update() so the first rebuild, which has no old adapter, can restore this
        // page.
        this.lastSelection = savedInstanceState != null ? savedInstanceState.getInt( PageFragment.PAGE_INDEX, -1 ) : -1;
        
        cellLayoutChangedHandler = new CellLayoutChangedHandler( getActivity(), this );
        // Registered before update(), which adds the used cells to this handler; onDestroyView
        // unregisters it.
        cellLayoutChangedHandler.register();
        
        update();
        
        UnderlinePageIndicator indicator = (UnderlinePageIndicator) pageFrame.findViewById( R.id.pageIndicator );
        indicator.setSelectedColor( theme.getColor( "tint" ) );
        indicator.setFadeDelay( 0 );
        indicator.setFadeLength( 500 );
        indicator.setViewPager( pager );

        return addHeaderAndFooter( containerView );
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        cellLayoutChangedHandler.unregister();
    }

    private void update(){
        ContentList contentList = getContentList();
        // Without a configuration, or without a "cell" entry in its layout, cellBinding keeps its
        // previous value (null on the first call) and no cells are registered.
        if(getConfiguration() != null){
            JSONObject layout = getConfiguration().optJSONObject( "layout" ); 
            if( layout != null && layout.has( "cell" ) ) { 
                try {
                    // The "cell" text becomes a binding that instantiateItem resolves against each
                    // item to choose that card's cell name.
                    cellBinding = ValueResolver.convertSourceFormat( layout.getString( "cell" ) );
                    cellLayoutChangedHandler.addAllCells( ConfigUtil.getAllUsedCells( getActivity(),  
                                                                                      contentList,
                                                                                      layout,
                                                                                      "cell" ) );
                } catch( JSONException e ) {
                    Log.e( TAG, "Could not parse layout." );
                }
            }
        }
        CardPageAdapter adapter = new CardPageAdapter( contentList );
        PagerAdapter oldAdapter = pager.getAdapter();
        // Must be read before setAdapter: with an old adapter the page shown now is kept, while on
        // the first call the restored index is left as it is.
        this.lastSelection = oldAdapter != null ? pager.getCurrentItem() : lastSelection; 
        pager.setAdapter( adapter );
        // A pending selection takes precedence; if no item matches, the pager stays on its default
        // page, and the selection is cleared either way.
        if ( selection != null ) {
            int index = adapter.indexOfItem( selection );
            if ( index > -1 ) {
                pager.setCurrentItem( index );
            }
            this.selection = null;
        } else if ( lastSelection != -1 && adapter.getCount() > lastSelection ){
            pager.setCurrentItem( lastSelection );
        }
    }
    
    @Override 
    public void onGroupChanged( String group ) {
        super.onGroupChanged( group );
        update();
    }
    
    @Override
    public void onCellLayoutChanged() {
        update();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // onSaveInstanceState checks pager for null, so a save after this point stores no index.
        if ( pager != null ) {
            pager.setAdapter(null);
            pager = null;
        }
    }
    
    public static class Creator implements ViewCreator {
        @Override
        public PageFragment create( Action action ) {
            return prepareFragment( new PageFragment(), action );
        }
        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }
    
    /**
     * Makes one card view per content item; a null list is swapped for an empty one, so getCount
     * returns 0 rather than failing.
     */
    private class CardPageAdapter extends PagerAdapter {
        
        private ContentList items = null;
        private JSONObject binderBinding = null;
        private Map< String, ContentBinder > itemBinders = new HashMap< String, ContentBinder >();
        
        public CardPageAdapter( ContentList items ) {
            super();
            this.items = items;
            if( getConfiguration() != null ){
                // The configuration's "itembindingskey" entry (default "itembindings") becomes a
                // binding that getItemBinder resolves per item to find the name of its bindings
                // array.
                this.binderBinding = ValueResolver.convertSourceFormat( getConfiguration().optString( "itembindingskey", "itembindings" ) );
            }
            if ( this.items == null ) {
                this.items = new JSONContentList( new JSONArray() );
            }
        }
        
        /**
         * Linear scan that returns the first index whose item JSON matches the given object in
         * NON_EXTENSIBLE mode: same fields and equal values, with array order not enforced. Items
         * that throw while comparing are logged and skipped, and -1 means no match.
         */
        public int indexOfItem( JSONObject item ) {
            if ( item != null && items != null ) {
                for ( int i = 0; i < items.size(); i++ ) {
                    try {
                        if ( JSONCompare.compareJSON( items.get( i ).toJson(), item, JSONCompareMode.NON_EXTENSIBLE ).passed() 
                             ) {
                            return i;
                        }
                    } catch ( JSONException e ) {
                        Log.d( TAG, "Could not parse item", e );
                    }
                }
            }
            return -1;
        }
        
        
        @Override
        public Object instantiateItem( ViewGroup container, int position ) {
            
            Content item = items.get( position );
            // Resolved per item, so different cards can use different cell layouts.
            String cell = ValueResolver.getValue( getActivity(), cellBinding, item );
            View popUp = UIBuilderFactory.getInstance( getActivity() ).createView( getActivity(), 
                                                                                   container, 
                                                                                   cell, 
                                                                                   R.layout.page_card, 
                                                                                   getItemBinder( item ),
                                                                                   item, 
                                                                                   null );
            container.addView( popUp );
            return popUp;
        }

        @Override
        public int getCount() {
            return items != null ? this.items.size() : 0;
        }

        @Override
        public boolean isViewFromObject( View view, Object object ) {
            // instantiateItem returns the card view itself as the page key, so an identity test is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object ) {

            View view = (View) object;
            // Drawables are released before the view leaves the container.
            UI.unbindDrawables( view );
            System.gc();
            container.removeView( view );
        }
        
        /**
         * An empty key, or a key whose bindings array is absent, yields ContentBinder.DUMMY, which
         * is not cached, so that lookup repeats for each such card. Binders that are found are
         * cached by key, so items sharing a key share one binder.
         */
        private ContentBinder getItemBinder( Content item ) {
            ContentBinder binder;
            String key = ValueResolver.getValue( getActivity(), binderBinding, item );
            if ( TextUtils.isEmpty( key ) ) {
                Log.w( TAG, "No item bindings key for item " + item );
                binder = ContentBinder.DUMMY;
            } else {
                binder = itemBinders.get( key );
                if ( binder == null ) {
                    // The resolved key names a bindings array inside the fragment configuration.
                    JSONArray bindings = JSONUtil.getJSONArray( getConfiguration(), key );
                    if ( bindings != null ) {
                        binder = new ContentBinder( bindings );
                        binder.setOriginAffinity( getOriginAffinity() );
                        itemBinders.put( key, binder );
                    } else {
                        Log.w( TAG, "No item bindings for item " + item );
                        binder = ContentBinder.DUMMY;
                    }
                }
            }
            return binder;
        }
        
    }
    
}
