/*
 * Supplies the tab pages from a list of menu items, one page per item in list order. Each page's
 * fragment is built by UIBuilderFactory from the item with CONTAINED affinities, and its title is
 * the item's title. getIcon reads the item's icon through a DataProvider, decodes it, and scales
 * it to the requested size. The list is held by reference, not copied, so its contents decide the
 * page count and ordering.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.menu.MenuItem;
import se.lanteno.dynapp.view.DynappIconPagerAdapter;

public class TabsAdapter extends FragmentStatePagerAdapter implements DynappIconPagerAdapter {
    private static final String TAG = TabsAdapter.class.getSimpleName();

    private Context context;
    private DataProvider dataProvider;
    private List<MenuItem> items;

    public TabsAdapter(Context context, FragmentManager fm, List<MenuItem> items) {
        super(fm);
        this.context = context;
        this.items = items;
        this.dataProvider = new DataProvider(context);
    }

    @Override
    public Fragment getItem(int i) {
        MenuItem item = items.get(i);
        Fragment fragment = UIBuilderFactory.getInstance(context).createFragment(
                item.build(
                        context,
                        ViewAffinity.CONTAINED,
                        ViewAffinity.CONTAINED
                ));
        return fragment;
    }

    @Override
    public Drawable getIcon(int index, int width, int height) {
        MenuItem item = items.get(index);
        if (!TextUtils.isEmpty(item.getIcon())) {
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(dataProvider.getInputStream(item.getIcon()));
                if (bitmap == null) {
                    return null;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                return new BitmapDrawable(context.getResources(), bitmap);
            } catch (IOException e) {
                Log.e(TAG, "Could not load icon", e);
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MenuItem item = items.get(position);
        return item.getTitle();
    }
}
