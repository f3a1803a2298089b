/*
 * Animates a view's height open, from one pixel to its natural content height, or shut, from its
 * current measured height down to gone. Each animation frame rewrites the layout height and
 * requests layout. Both animations share one easing curve and a duration derived from the view's
 * height in dp. Each method starts the animation on the view itself and returns it, so callers may
 * attach listeners but must not start it again.
 */
package app.inbox.adapter;

import androidx.core.view.animation.PathInterpolatorCompat;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;


public class ExpandAnimations {

	/**
	 * Cubic Bezier easing shared by both animations, so opening and closing feel alike.
	 */
	static Interpolator interpolator = PathInterpolatorCompat.create( 0.770f, 0.000f, 0.175f, 1.000f );

	public static Animation collapse( final View view ) {
	    final int initialHeight = view.getMeasuredHeight();

	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation( float interpolatedTime, Transformation t )
	        {
	            // On the final frame the view is removed from layout instead of being left at
	            // height 0.
	            if( interpolatedTime == 1 ) { 
	                view.setVisibility( View.GONE );
	            }
	            else {
	                // The height shrinks linearly in the interpolated time: a 200 px view at 0.25
	                // is set to 200 - 50 = 150 px.
	                view.getLayoutParams().height = initialHeight - (int)( initialHeight * interpolatedTime );
	                view.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setInterpolator( interpolator );
	    a.setDuration( getAnimationDuration( view ) );
	    view.startAnimation( a );

	    return a;
	}

	// One millisecond per dp of the view's measured height
	private static int getAnimationDuration( final View view ) {
	    // Pixels divided by density gives dp, used as milliseconds: a 300 px view at density 2.0
	    // animates for 150 ms. A view with no measured height gets a duration of 0.
	    return (int)( view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density );
	}

	public static Animation expand( final View view ) {

	    // The view is measured at its parent's exact width with unconstrained height, so its
	    // measured height is its full content height before it is shown. The parent must be a View
	    // that has already been laid out, or its width is 0.
	    int matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec( ( (View)view.getParent() ).getWidth(), View.MeasureSpec.EXACTLY );
	    int wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
	    view.measure( matchParentMeasureSpec, wrapContentMeasureSpec );
	    final int height = view.getMeasuredHeight();
	    // The view starts one pixel tall, so making it visible does not flash it at full height
	    // before the first frame.
	    view.getLayoutParams().height = 1;
	    view.setVisibility( View.VISIBLE );

	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation( float interpolatedTime, Transformation t )
	        {
	            // The last frame switches to WRAP_CONTENT, so afterwards the view resizes with its
	            // content instead of staying fixed at the measured pixel height.
	            view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)( height * interpolatedTime );
	            view.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setInterpolator( interpolator );
	    a.setDuration( getAnimationDuration( view ) );
	    view.startAnimation( a );

	    return a;
	}

}
