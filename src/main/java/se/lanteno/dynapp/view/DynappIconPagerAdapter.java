package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;

/**
 * Lets paged views ask their adapter for an icon per page.
 * 
 */
public interface DynappIconPagerAdapter {
	public int getCount();

	/**
	 * maxD and minD are passed through to the implementation unchanged.
	 */
	public Drawable getIcon(int position,int maxD,int minD);
}
