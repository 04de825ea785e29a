/*
 * Serves a fixed list of prebuilt room ListViews as pager pages and keeps their scroll positions
 * in step. instantiateItem adds the stored ListView to the pager and returns it as the page key,
 * so isViewFromObject compares the view with that same object. updateListPositions reads the
 * current page's first visible row and its top offset, then applies both to every page, the
 * current one included.
 */
package se.lanteno.dynapp.view.booking;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class BookingPagerAdapter extends PagerAdapter {
    private ArrayList<ListView> pages;
    /**
     * Both fields hold -1 until savePosition first runs; offset is the pixel top of the first
     * visible child, or 0 when the list shows no children.
     */
    private int offset = -1;
    private int firstPosition = -1;

    public BookingPagerAdapter(ArrayList<ListView> pages) {
        this.pages = pages;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        ListView page = null;

        if(pages != null) {
            page = pages.get(i);
            viewGroup.addView(page);
        }

        return page;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object ob) {
        viewGroup.removeView((View)ob);
    }

    @Override
    public int getCount() {
        return pages != null?pages.size():0;
    }

    @Override
    public boolean isViewFromObject(View view, Object ob) {
        return view.equals(ob);
    }

    public void savePosition(int index) {
        ListView currentPage = pages.get(index);
        firstPosition = currentPage.getFirstVisiblePosition();

        // Get and save first visible item's top Y
        View firstChild = currentPage.getChildAt(0);
        offset = (firstChild != null)?firstChild.getTop():0;
    }

    public void loadPosition(ListView listView) {
        listView.setSelectionFromTop(firstPosition, offset);
    }

    public void updateListPositions(ViewPager pager) {
        savePosition(pager.getCurrentItem());

        for(ListView listView : pages) {
            loadPosition(listView);
        }
    }
}
