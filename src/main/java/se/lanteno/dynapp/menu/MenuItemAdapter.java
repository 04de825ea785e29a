/*
 * Renders a list of MenuItem objects as rows or grid cells, keeping a view holder in each view's
 * tag. Theme colors, fonts, background and the disclosure image are applied only when a view is
 * first inflated; each getView call then fills in the icon, texts, visibility, disclosure
 * indicator and badge, so recycled views keep their theming. Items whose action no registered
 * handler can take are reported as disabled, and the disclosure indicator is shown only for
 * enabled items. A configured row height overrides both the layout height and the background
 * height used in the stretched mode.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;

public class MenuItemAdapter extends BaseAdapter {

    private static final String TAG = MenuItemAdapter.class.getSimpleName();
    public static final String TILE = "tile";
    public static final String STRETCH_Y_TILE_X = "stretch_y_tile_x";
    private Context context;
    private List<MenuItem> items;
    private int layout;
    private LayoutInflater inflater;
    private DataProvider provider;
    private Theme theme;
    private String backgroundColor;
    private String titleColor;
    private String subtitleColor;
    private String backgroundTileMode = TILE;
    private String titleFont;
    private String subtitleFont;
    private final int rowHeight;

    public MenuItemAdapter(Context context, DataProvider provider, List<MenuItem> items, int layout,
            String backgroundColor, String titleColor, String subtitleColor, String backgroundTileMode, String titleFont, String subtitleFont, int rowHeight) {
        this.context = context;
        this.items = items;
        this.layout = layout;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.provider = provider;
        this.theme = ThemeBuilder.getInstance(context);
        this.backgroundColor = backgroundColor;
        this.titleColor = titleColor;
        this.subtitleColor = subtitleColor;
        this.backgroundTileMode = backgroundTileMode;
        this.titleFont = titleFont;
        this.subtitleFont = subtitleFont;
        // Converted once from dp to pixels through UI.dpToPx; 0 stays 0 and means no height
        // override.
        this.rowHeight = rowHeight != 0 ? UI.dpToPx(context, rowHeight) : 0;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Asks the action handler factory on every call, and getView calls this again to decide
        // the disclosure indicator.
        return ActionHandlerFactory.getInstance(context).canHandle(context, ((MenuItem)getItem(position)).getAction());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across reloads that change the item list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        MenuItem item = (MenuItem) getItem(position);
        // Only freshly inflated views are themed; a recycled view already carries its holder and
        // theming, so a change to themeView reaches only new views.
        if (view == null) {
            view = inflater.inflate(layout, viewGroup, false);
            view.setTag(new ViewHolder(view));
            themeView(view);
        }
        
        // Applied to fresh and recycled views alike; inflating with the parent but without
        // attaching gives the view layout params to change here.
        if (rowHeight > 0) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = rowHeight;
            view.setLayoutParams(layoutParams);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // The icon is shown only for a non-empty name, and a failure to open it hides the icon
        // instead of leaving a stale image.
        if (item.getIcon() != null && item.getIcon().length() > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            try {
                holder.icon.setImageURI(provider.getUri(item.getIcon()));
            } catch (IOException ex) {
                Log.e(TAG, "Unable to set icon " + item.getIcon(), ex);
                holder.icon.setVisibility(View.GONE);
            }
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // Text is set even when null or empty and then hidden, so a recycled view never shows the
        // previous item's text.
        holder.title.setText(item.getTitle());
        if (item.getTitle() != null && item.getTitle().length() > 0) {
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        holder.subtitle.setText(item.getSubtitle());
        if (item.getSubtitle() != null && item.getSubtitle().length() > 0) {
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
        
        // Layouts without a disclosureIndicator view leave this holder field null, so the
        // indicator is skipped.
        if (holder.disclosureIndicator != null) {
        	holder.disclosureIndicator.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }
        
        BadgeHelper.update(view, item.getBadgeType(), item.getBadgeValue(), item.getBadgeOverride());

        return view;
    }
    
    protected void themeView(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Theme badge (theme does NOT require item instance)
        BadgeHelper.theme(view, theme);
        // Theme title and subtitle
        holder.title.setTextColor(theme.getColor(titleColor));
        holder.subtitle.setTextColor(theme.getColor(subtitleColor));
        theme.setFont(holder.title, titleFont);
        theme.setFont(holder.subtitle, subtitleFont);
        // Set row background / selector
        if (TILE.equals(backgroundTileMode)) {
            theme.setSelectableBackgroundColor(context, view, backgroundColor);
        } else if (STRETCH_Y_TILE_X.equals(backgroundTileMode)) {
            // In the stretched mode the background is sized to the configured row height, or to
            // the menu_item_height dimension when no row height is set.
            int height;
            if (rowHeight != 0) {
                height = rowHeight;
            } else {
                height = context.getResources().getDimensionPixelSize(R.dimen.menu_item_height);
            }
            theme.setSelectableBackgroundColor(context, view, backgroundColor, height);
        }
        // The disclosure image is loaded once per inflated view; if loading fails the indicator
        // keeps its layout image.
        if (holder.disclosureIndicator != null) {
        	try {
        		Drawable image = theme.getThemeImage(context, "disclosureIndicator");
        		holder.disclosureIndicator.setImageDrawable(image);
        	} catch (IOException ex) {
        	    Log.e(TAG, "Failed to load disclosure indicator", ex);
        	}
        }
    }
    
    private class ViewHolder {
        protected ImageView icon;
        protected TextView title;
        protected TextView subtitle;
        protected ImageView disclosureIndicator;
        protected View badge;
        protected ImageView badgeImage;
        protected TextView badgeText;

        /**
         * Looks up each child view once per inflated view; ids missing from the cell layout leave
         * the matching field null.
         */
        public ViewHolder (View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            disclosureIndicator = (ImageView) view.findViewById(R.id.disclosureIndicator);
            badge = view.findViewById(R.id.badge);
            badgeImage = (ImageView) view.findViewById(R.id.badgeImage);
            badgeText = (TextView) view.findViewById(R.id.badgeText);
        }
    }
}
