/*
 * Presents a binder's bindings as list rows, one per binding whose source resolves to a non-empty
 * value in the given content, and turns a row click into an Action built from that binding. The
 * constructor filters the bindings once, and getCount and getItem then index the list that
 * getBindings returns. getView shows each resolved value, alternates the row background between
 * two theme color names, and shows the disclosure indicator only for rows that isEnabled accepts,
 * that is, rows whose action a handler can take.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Iterator;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;

public class BindingAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = BindingAdapter.class.getSimpleName();
	private final Context context;
	private final ContentBinder binder;
	private final LayoutInflater inflater;
    private final Content content;
    private String themeText = "tableText";
    private String themeBackground = "tableBackground";
    private String themeBackgroundAlternate = "tableBackgroundAlt";
    private final Theme theme;


	/**
	 * Removes every binding whose source resolves to null or an empty string, using the iterator's
	 * remove on the list getBindings returns, so positions count only displayable rows. A binding
	 * dropped here never reaches getView.
	 */
	public BindingAdapter(Context ctx, ContentBinder binder, Content content) {
		this.context = ctx;
		this.binder = binder;
        this.content = content;
        this.theme = ThemeBuilder.getInstance(context);
        Iterator<Binding> it = binder.getBindings().iterator();
        while (it.hasNext()) {
            Binding b = it.next();
            String value = ValueResolver.getValue(context, b.getSource(), content);
            if(value == null || value.length() == 0) {
                it.remove();
            }
        }
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return binder.getBindings().size();
	}

	@Override
	public Binding getItem(int position) {
		return binder.getBindings().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * A row is enabled only when its binding has an action descriptor and ActionHandlerFactory
     * reports that it can handle the resolved action string. A null action gives false without
     * resolving anything. getView reuses this result to show or hide the disclosure indicator.
     */
    @Override
    public boolean isEnabled(int position) {
        Binding b = getItem(position);
        boolean canHandle = false;
        if(b.getAction() != null) {
            String action = ValueResolver.getValue(context, b.getAction(), content);
            canHandle = ActionHandlerFactory.getInstance(context).canHandle(context, action);
        }
        return canHandle;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bindingcell, parent, false);
            holder = new ViewHolder(convertView);
            // The holder must be set as the tag before theme() runs, because theme() reads it back
            // from the tag. Font, text color and indicator image are applied only here, on
            // inflation, so recycled rows keep the styling they were inflated with.
            convertView.setTag(holder);

            theme(theme, convertView);
		} else {
            holder = (ViewHolder) convertView.getTag();
        }

		Binding b = getItem(position);
        String value = ValueResolver.getValue(context, b.getSource(), content);
        holder.value.setText(value);
        // Even positions use themeBackground and odd ones the alternate; with the default names,
        // position 0 takes tableBackground and position 3 takes tableBackgroundAlt. The background
        // is set on every call because a recycled view may come from a row of the other parity.
        String themeBg = (position % 2 == 0) ? themeBackground : themeBackgroundAlternate;
        theme.setSelectableBackgroundColor(context, convertView, themeBg, UI.pxToDp(context.getResources(), 45));
        if(holder.disclosureIndicator != null) {
            holder.disclosureIndicator.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }
		return convertView;
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        Binding b = getItem(i);
        Action action = new Action.Builder()
                .fromBinding(context, b, content)
                .build(context);
        action.handle(context);
    }

    private class ViewHolder {
        protected final TextView value;
        protected final ImageView disclosureIndicator;
        public ViewHolder(View v) {
            this.value = (TextView) v.findViewById(R.id.value);
            this.disclosureIndicator = (ImageView) v.findViewById(R.id.disclosureIndicator);
        }
    }

    private void theme(Theme theme, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if(holder.value != null) {
            theme.setFont(holder.value, this.themeText);
            if(theme.hasColor(this.themeText)) {
                holder.value.setTextColor(theme.getColor(this.themeText));
            }
        }
        if(holder.disclosureIndicator != null) {
            try {
                Drawable disclosure = theme.getThemeImage(context, "disclosureIndicator");
                holder.disclosureIndicator.setImageDrawable(disclosure);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load disclosure indicator", e);
            }
        }
    }


    /**
     * Specify the name of the theme parameter used
     * when theming the text.
     */
    public void setThemeText(String themeText) {
        this.themeText = themeText;
    }

    /**
     * Specify the name of the theme parameter used
     * when theming the alternate row coloring.
     */
    public void setThemeBackgroundAlternate(String themeBackgroundAlt) {
        this.themeBackgroundAlternate = themeBackgroundAlt;
    }

    /**
     * Specify the name of the theme parameter used for selectable background
     */
    public void setThemeBackground(String themeBackground) {
        this.themeBackground = themeBackground;
    }
}
