/*
 * Text view whose font size follows pinch gestures. Every touch event first goes to a scale
 * detector and then to the normal TextView handling; the listener multiplies the current pixel
 * size by the gesture's scale factor.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

public class PinchTextView extends TextView {

    private static final float MAX_TEXT_SIZE = 65F;
    private static final float MIN_TEXT_SIZE = 35F;
    ScaleGestureDetector scaleDetector;

    public PinchTextView( Context context ) {
        super( context );
        init( context );
    }

    public PinchTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init( context );
    }

    public PinchTextView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        init( context );
    }

    private void init( Context context ) {
        scaleDetector = new ScaleGestureDetector( context, new ScaleGestureListener() );
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale( ScaleGestureDetector scaleGestureDetector ) {

            //Changes max and min scale here
            float scaleFactor = scaleGestureDetector.getScaleFactor();
            float previousSize = getTextSize();
            float scaledSize = previousSize * scaleFactor;
            // The clamp applies only in the direction of the gesture: 60 px at factor 1.2 gives
            // 72, cut to 65, while a size already below 35 grows without being forced up to 35.
            if ( scaleFactor > 1f && scaledSize > MAX_TEXT_SIZE ) {
                scaledSize = MAX_TEXT_SIZE;
            } else if ( scaleFactor < 1f && scaledSize < MIN_TEXT_SIZE ) {
                scaledSize = MIN_TEXT_SIZE;
            }

            // Set in pixels: a size in sp would be scaled again by the user's font scale.
            setTextSize( TypedValue.COMPLEX_UNIT_PX, scaledSize );
            // Returning true marks the step as handled, so the next factor is measured from this
            // event rather than added up over several events.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        //  Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent( event );
        return super.onTouchEvent( event );
    }
}
