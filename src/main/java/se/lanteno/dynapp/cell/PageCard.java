/*
 * Page card whose tagged views are bound from content and whose rear list is filled by an adapter.
 * bind first fills every view tagged with a binding's view name. It then builds a second binder,
 * strips the front and fixed rear bindings from it, and hands it to a BindingAdapter that both
 * fills the list and handles clicks on it.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.BindingAdapter;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.content.Content;

public class PageCard extends BasePageCard implements BindableView {

	@SuppressWarnings("unused")
	private static final String TAG = PageCard.class.getSimpleName();

	public PageCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageCard(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.page_card_layout;
	}

	@Override
	public void bind(ContentBinder binder, List<Binding> bindings, Content data) {
		// Loop through all views tagged with the bindings' view names
		for (Binding binding : bindings) {
			// Bindings whose view name matches no tag in this card are skipped rather than treated
			// as errors.
			View view = findViewWithTag(binding.getView());
			if (view != null) {
				binder.bindView(getContext(), view, binding, data);
			}
		}
		
		// Do the rest of the binding for the list
		ContentBinder rearListBinder = new ContentBinder(binder);
		rearListBinder.setOriginAffinity(getOriginAffinity());
		rearListBinder.removeBinding("frontframe");
		rearListBinder.removeBinding("frontimage");
		rearListBinder.removeBinding("fronttitle");
		rearListBinder.removeBinding("frontsubtitle");
		rearListBinder.removeBinding("frontaccessoryimage");
		rearListBinder.removeBinding("rearbackground");
		rearListBinder.removeBinding("reartitle");
		rearListBinder.removeBinding("rearaccessoryimage");
		BindingAdapter adapter = new BindingAdapter(getContext(), rearListBinder, data);
		// The adapter is styled with card-table theme keys and is also registered below as the
		// list's item-click listener.
		adapter.setThemeBackground("cardTableBackground");
		adapter.setThemeBackgroundAlternate("cardTableBackgroundAlt");
		adapter.setThemeText("cardTableText");
		
		// The layout must contain a ListView with id android.R.id.list, or the cast or setAdapter
		// fails.
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
	}

}
