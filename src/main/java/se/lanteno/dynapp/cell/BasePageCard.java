package se.lanteno.dynapp.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.IOException;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.cell.animation.AnimationFactory;
import se.lanteno.dynapp.view.OriginAware;

/**
 * A two-sided card that flips between the front and rear views. Sizing is deferred until the first
 * draw, when the width is known.
 */
public abstract class BasePageCard extends ViewFlipper implements OriginAware {
	
	/** The height / width ratio for the card, if square will be 1 */
	private static final double HEIGHT_WIDTH_RATIO = 1.3175355450236967;
	
	/** The part of the card height that the title on rear takes. */
	public static final double HEADER_RATIO = 0.20833333333333334;
	
	/** Front accessory image */
	protected static final String FRONT_ACCESSORY_IMAGE = "frontaccessoryimage";
	
	/** Front image */
	protected static final String FRONT_IMAGE = "frontimage";
	
	/** Front frame */
	protected static final String FRONT_FRAME = "frontframe";
	
	/** Rear background */
	protected static final String REAR_BACKGROUND = "rearbackground";
	
	/** Rear title */
	protected static final String REAR_TITLE = "reartitle";
	
	/** Front title */
	protected static final String FRONT_TITLE = "fronttitle";
	
	/** Front subtitle */
	protected static final String FRONT_SUBTITLE = "frontsubtitle";
	
	/** Rear accessory image */
	protected static final String REAR_ACCESSORY_IMAGE = "rearaccessoryimage";
		
	/** The theme to use for this card */
	protected Theme theme;

	/** The affinity of the origin of this view */
	private ViewAffinity originAffinity = ViewAffinity.UNKNOWN;
	
	/**
	 * Simple constructor
	 * @param context
	 */
	public BasePageCard(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * 
	 * @param context
	 * @param attrs
	 */
	public BasePageCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Layout method to implemented in subclass.
	 * @return the resource id to inflate in this view flipper from the subclass
	 */
	protected abstract int getLayout();

	/**
	 * Initiates this page card.
	 * @param context for view usage
	 */
	protected void init(Context context) {	
		// Inflate view
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		
		// Setup after inflate and resize, once the view has a size
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				// Sizes are zero before layout. Keep listening until there is a width and the
				// front view exists, then remove the listener so this setup runs only once.
				if(getWidth() != 0) {
					RelativeLayout view = (RelativeLayout)findViewById( R.id.front );
					if(view != null) {
						getViewTreeObserver().removeOnPreDrawListener(this);
						setupMargins();
						setupFlipButtons();
						resizeRearTitle();
						// Returning false skips this frame so the next draw already uses the new
						// margins.
						return false; 
					}						
				}
				return true; 
			}
		});
		
		// Theme card
		theme = ThemeBuilder.getInstance(context);
		// Runs before the pre-draw setup, so styling comes first and sizing later.
		theme();
	}
	
	/**
	 * Resizes rear title according to {@link #HEADER_RATIO}
	 */
	private void resizeRearTitle() {
		View rearTitle = findViewById(R.id.reartitle);	
		View rear = findViewById(R.id.rear);
		if(rearTitle != null && rear != null) {
			FrameLayout.LayoutParams rearLayoutParams = (FrameLayout.LayoutParams)rear.getLayoutParams();
			// The card height excludes the rear margins set by setupMargins, which must run first.
			int cardHeight = getHeight() - (rearLayoutParams.topMargin * 2);
			
			ViewGroup.LayoutParams layoutParams = rearTitle.getLayoutParams();
			// The layout params are changed in place without setLayoutParams, so the change
			// depends on a layout pass that follows.
			layoutParams.height = (int)(cardHeight * HEADER_RATIO);
		}
	}
	
	/**
	 * Calculates the desired height / width ratio and positions page flipper elements like front and rear with margins 
	 * so that they are centered in the card. The {@link #HEIGHT_WIDTH_RATIO} defines the desired ratio. 
	 */
	private void setupMargins() {
		// Setup margin for front and rear
		setupMarginsForView(R.id.front);
		setupMarginsForView(R.id.rear);
	}
	
	/**
	 * Helper method to setup margins for a desired view.
	 * @param viewId of the RelativeLayout view to use
	 */
	private void setupMarginsForView(int viewId) {
		// Assumes the view exists and sits in a FrameLayout; otherwise this throws a
		// NullPointerException or ClassCastException.
		RelativeLayout view = (RelativeLayout)findViewById(viewId);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
		int minimumMargin = UI.dpToPx(getContext(), 16);
		// The ratio of the usable area inside the 16 dp minimum margins. If the width is no larger
		// than twice the margin, the division gives infinity or a negative value.
		double viewRatio = (float)(getHeight() - (minimumMargin * 2)) / (float)(getWidth() - (minimumMargin * 2));
		int horizontal = minimumMargin;
		int vertical = minimumMargin;
		// If the area is too tall, the width is kept at the minimum margin and the card is
		// centered vertically; otherwise the height is kept and it is centered horizontally. For a
		// 400x800 view with 32 px margins, the width is 336, the height 442 and the vertical
		// margin 179.
		if(viewRatio > HEIGHT_WIDTH_RATIO) {
			horizontal = minimumMargin;
			int width = getWidth() - (horizontal * 2);
			int height = (int)(width * HEIGHT_WIDTH_RATIO);				
			vertical = (getHeight() - height) / 2;	
			
		} else {
			vertical = minimumMargin;
			int height = getHeight() - (vertical * 2);
			int width = (int)(height / HEIGHT_WIDTH_RATIO);
			horizontal = (getWidth() - width) / 2;
		}
		layoutParams.setMargins(horizontal, vertical, horizontal, vertical);
		view.setLayoutParams(layoutParams);
	}
	
	/**
	 * Adds all listeners needed for flip buttons
	 */
	protected void setupFlipButtons() {
		// Both flip buttons must exist in the layout or this throws a NullPointerException. Each
		// button toggles the card in the same direction.
		View flipback = findViewById(R.id.flipback);
		flipback.setOnClickListener(new OnClickListener() {
			
			public void onClick(View tapped) {	
				AnimationFactory.flipTransition(BasePageCard.this, AnimationFactory.FlipDirection.LEFT_RIGHT);					
			}
		});
		
		View flip = findViewById(R.id.flip);
		flip.setOnClickListener(new OnClickListener() {
			
			public void onClick(View tapped) {
				AnimationFactory.flipTransition(BasePageCard.this, AnimationFactory.FlipDirection.LEFT_RIGHT);					
			}
		});
	}
	
	/**
	 * Style this view instance
	 */
	protected void theme() {		
		// Theme text fields
		ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
		// The front and rear titles share the "cardTitle" style.
		themeHelper.themeTextView(R.id.fronttitle, "cardTitle");
		themeHelper.themeTextView(R.id.frontsubtitle, "cardSubtitle");
		themeHelper.themeTextView(R.id.reartitle, "cardTitle");		

		// Theme image
		try {
			// If an image is missing or fails to load, the layout's own image stays.
			Drawable flipImage = theme.getThemeImage(getContext(), "buttonFlip");
			if(flipImage != null) {
				ImageView view = (ImageView)findViewById(R.id.flip);
				view.setImageDrawable(flipImage);
			}
		} catch (IOException e) { /* Be silent */	}
		try {
			Drawable unflipImage = theme.getThemeImage(getContext(), "buttonUnflip");
			if(unflipImage != null) {
				ImageView view = (ImageView)findViewById(R.id.flipback);
				view.setImageDrawable(unflipImage);
			}
		} catch (IOException e) { /* Be silent */	}
	}

	@Override
	public void setOriginAffinity(ViewAffinity affinity) {
		originAffinity = affinity;
	}

	public ViewAffinity getOriginAffinity() {
		return originAffinity;
	}		
}
