/*
 * Page card with a rear text area. It keeps the base card's theming and adds a background for the
 * text container and a font and colour for the text.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import se.lanteno.dynapp.R;

public class PageCardText extends BasePageCard {

	public PageCardText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageCardText(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.page_card_text_layout;
	}

	@Override
	protected void theme() {
		// Calls the base theming first, then uses the inherited theme field. Each view is styled
		// only if the layout contains it.
		super.theme();

		View textContainer = findViewById(R.id.reartextContainer);
		if (textContainer != null) {
			theme.setBackgroundColor(getContext(), textContainer, "cardTextViewBackground");
		}

		TextView text = (TextView) findViewById(R.id.reartext);
		if (text != null) {
			theme.setFont(text, "cardTextView");
			text.setTextColor(theme.getColor("cardTextView"));
		}
	}

}
