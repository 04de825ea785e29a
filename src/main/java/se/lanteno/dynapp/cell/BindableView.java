package se.lanteno.dynapp.cell;

import java.util.List;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.content.Content;

/**
 * Supports to bind to views.
 */
public interface BindableView {

	/**
	 * Performs binding to `this` view.
	 * @param binder to use
	 * @param bindings if any
	 * @param contentToBindTo content to bind to
	 */
	void bind(ContentBinder binder, List<Binding> bindings, Content contentToBindTo);
}
