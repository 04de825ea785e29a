/*
 * Page card whose layout is an empty card, with an option to show or hide its flip controls.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.R;

/**
 * Page card with an empty rear.
 */
public class PageCardEmpty extends BasePageCard {

    public PageCardEmpty(Context context) {
		super(context);
		
		// Only visible or invisible children are measured, so children set to GONE do not size the
		// card.
		setMeasureAllChildren(false);
	}

	public PageCardEmpty(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setMeasureAllChildren(false);
	}

	@Override
	protected int getLayout() {
		return R.layout.empty_card;
	}

	/**
	 * Both flip controls are shown or removed together. GONE also frees the space they took.
	 */
	public void setFlippable(boolean flippable) {
		findViewById(R.id.flip).setVisibility(flippable ? VISIBLE : GONE);
    	findViewById(R.id.flipback).setVisibility(flippable ? VISIBLE : GONE);
    }
    
}
