package se.lanteno.dynapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;

public class UIUtil {
  public static final String TAG = UIUtil.class.getSimpleName();
  
  /** The width of the phone ui in dp. */
  public static final int SW_PHONE = 320;
  
  /** The width of the phablet ui in dp. */
  public static final int SW_PHABLET = 480;
  
  /** The width of the small tablet ui in dp. */
  public static final int SW_TABLET_7 = 600;
  
  /** The width of the large tablet ui in dp. */
  public static final int SW_TABLET_10 = 720;
  
  
  /** The required smallest width of a device in dp for it to support the tablet UI mode. */
  public static final int LARGE_TABLET = 640;
  
  public static final String ANIMATION_ALPHA = "alpha";
  public static final String ANIMATION_SCALE = "scale";
  public static final String ANIMATION_BOTTOM = "bottom";
  public static final String ANIMATION_LEFT = "left";
  public static final String ANIMATION_RIGHT = "right";
  
  public static final String DIALOG = "dialog";
  
  /** The width of the dividers between master and detail views on tablet. */
  public static final int MASTER_DETAIL_DIVIDER_WIDTH = 1;
  
  
  /**
   * Builds a two-state background: the theme's "selectable" drawable while pressed and enabled,
   * the plain color otherwise. If the theme has no such drawable, only the plain color state is
   * added.
   */
  public static void setSelectableBackgroundColor(Context context, Theme theme, View view, int color) {
    Drawable bgPlain = new ColorDrawable(color);
    
    StateListDrawable bgSelector = new StateListDrawable();
    Drawable bgSelected = theme.getBackground(context, "selectable");
    
    if (bgSelected != null) {
      bgSelector.addState(new int[] {android.R.attr.state_pressed,
          android.R.attr.state_enabled},
          bgSelected);
    }
    
    // The wildcard state matches every state, so it must be added last; a StateListDrawable picks
    // the first matching entry, and adding it first would hide the pressed state.
    bgSelector.addState( StateSet.WILD_CARD, bgPlain);
    
    UI.setBackground(view, bgSelector);
  }
  
  
  /**
   * Calculate a size depending on size of device and the sizes
   * used in the design.
   * 
   * @param context The context to use.
   * @param currentHeight
   * @return the adapted height.
   */
  static public int recalculateHeight(Context context, int currentHeight) {
    return recalculateHeight(context, (double) currentHeight);
  }
  
  /**
   * Calculate a size depending on size of device and the sizes
   * used in the design.
   * 
   * @param size the size of the screen
   * @param context The context to use.
   * @param currentHeight
   * @return the adapted height.
   */
  static public int recalculateHeight(Context context, Point size, double currentHeight) {
    // Scales a design size made for a 320 dp wide layout by the screen's shorter side, so rotation
    // does not change the result. Example: a 720x1280 screen gives factor 720 / 320 = 2.25, so 15
    // becomes ceil(33.75) = 34.
    double factor;
    if (size.y > size.x) {
      factor  = size.x / 320d;
    } else {
      factor  = size.y / 320d;
    }
    
    // must round up to int here to not cut the rendering of the text
    return (int) Math.ceil(currentHeight * factor);
  }
  
  
  /**
   * Calculate a size depending on size of device and the sizes
   * used in the design.
   * 
   * @param context The context to use.
   * @param currentHeight
   * @return the adapted height.
   */
  static public int recalculateHeight(Context context, double currentHeight) {
    Point size = UI.getScreenSize(context);
    
    return recalculateHeight(context, size, currentHeight);
  }
  
  
  /**
   * Returns the smallest screen width in dp. Before Honeycomb MR2 it always reports SW_PHONE, so
   * those devices never count as tablets.
   */
  public static int getSmallestWidth(Activity ctx) {
    
    int width;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      // smallestScreenWidthDp is not available before honeycomb mr2
      width = SW_PHONE;
    } else {
      Configuration config = ctx.getResources().getConfiguration();
      width = config.smallestScreenWidthDp;
    }
    
    return width;
  }
  
  /**
   * Both the supportTabletUI resource flag and a smallest width of at least LARGE_TABLET (640 dp)
   * are needed; a 600 dp device is not a tablet here.
   */
  public static boolean isTablet(Activity ctx) {
    return  ctx.getResources().getBoolean(R.bool.supportTabletUI)
        && getSmallestWidth(ctx) >= LARGE_TABLET;
  }
  
  /**
   * A null affinity follows the tablet check alone. A FULLSCREEN affinity always disables
   * master-detail, even on a tablet.
   */
  public static boolean useMasterDetailLayout(Activity context,
      ViewAffinity affinity) {
    boolean useMasterDetail;
    if (affinity == null) {
      // No view affnity defined, use master details if we have tablet
      useMasterDetail = isTablet(context);
    } else if (!affinity.equals(ViewAffinity.FULLSCREEN)
      && isTablet(context)) {
      // View affinity is not fullscreen and we have tablet, use master detail
      useMasterDetail = true;
    } else {
      useMasterDetail = false;
    }
  
    return useMasterDetail;
  }
  
  /**
   * @param context
   * @return Size of the detail in pixels
   */
  public static Point detailSize(Context context) {
    Point size = UI.getScreenSize(context);
    int dpHeight = UI.pxToDp(context.getResources(), size.x);
  
    // Subtracts the master column width in dp before converting back to pixels.
    int widthDp = dpHeight - SW_PHONE;
    int widthPx = UI.dpToPx(context, widthDp);
  
    // The divider width is taken off in pixels, after the dp conversion.
    return new Point(widthPx - MASTER_DETAIL_DIVIDER_WIDTH, size.y);
  }
  
  /**
   * @param activity
   * @return Size of the master in pixels
   */
  public static Point masterSize(Activity activity) {
    Point size;
    if (isTablet(activity)) {
      size = UI.getScreenSize(activity);
      int width = UI.dpToPx(activity, SW_PHONE);
      size = new Point(width - MASTER_DETAIL_DIVIDER_WIDTH, size.y);
    } else {
      size = UI.getScreenSize(activity);
    }
    return size;
  }
  
  
  /**
   * Wraps the adapter in the animation adapter named by style. The same adapter is returned when
   * style is empty, the API level is below 8, or style is not a known name; a warning is logged in
   * the last case.
   */
  public static BaseAdapter addAnimation(BaseAdapter adapter, String style, AbsListView listView) {
    
    if (TextUtils.isEmpty(style) || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      return adapter;
    }
    
    // The result is discarded; the call only makes the adapter create its filter before it is
    // wrapped.
    if (adapter instanceof Filterable) {
      ((Filterable) adapter).getFilter();
    }
    
    AnimationAdapter animAdapter = null;
    
   
    // The checks are independent and not chained; each style string matches at most one constant,
    // so at most one wrapper is built.
    if (ANIMATION_ALPHA.equals(style)) {
      animAdapter = new AlphaInAnimationAdapter(adapter);
    }
    if (ANIMATION_SCALE.equals(style)) {
      animAdapter = new ScaleInAnimationAdapter(adapter);
    }
    if (ANIMATION_BOTTOM.equals(style)) {
      animAdapter = new SwingBottomInAnimationAdapter(adapter);
    }
    if (ANIMATION_LEFT.equals(style)) {
      animAdapter = new SwingLeftInAnimationAdapter(adapter);
    }
    if (ANIMATION_RIGHT.equals(style)) {
      animAdapter = new SwingRightInAnimationAdapter(adapter);
    }
    
    if (animAdapter == null) {
      Log.w(TAG, "Failed to add animation for: " + style);
    } else {
      // The wrapper needs the list view to drive its animations before it is handed back to the
      // caller.
      animAdapter.setAbsListView(listView);
      
    
      return animAdapter;
    }
    
    return adapter;
  }
  
  /**
   * A null observer or listener is logged and ignored instead of throwing.
   */
  public static void removeOnGlobal(ViewTreeObserver observer, OnGlobalLayoutListener listener) {
    if (observer == null || listener == null) {
      Log.w(TAG, "Can not remove " + listener + " from " + observer);
      return;
    }
    
    // backwards compatible since this method is depreciated after api 16
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      observer.removeOnGlobalLayoutListener(listener);
    } else {
      observer.removeGlobalOnLayoutListener(listener);
    }
  }
  
  
  
  /**
   * Any fragment already shown under the DIALOG tag is removed in the same transaction, so only
   * one such dialog is ever present. dialog.show commits the transaction.
   */
  public static void presentDialog(FragmentActivity ctx, DialogFragment dialog) {
    FragmentTransaction ft = ctx.getSupportFragmentManager().beginTransaction();
    Fragment prev = ctx.getSupportFragmentManager().findFragmentByTag(DIALOG);
    if (prev != null) {
        ft.remove(prev);
    }
    dialog.show(ft, DIALOG);
    Log.d(TAG, "Presenting dialog");
  }
  
}
