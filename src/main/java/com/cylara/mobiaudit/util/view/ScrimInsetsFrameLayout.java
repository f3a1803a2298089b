/*
 * Frame layout that paints a drawable over the system window insets, drawn above its children.
 * fitSystemWindows records the insets and turns drawing on when the insetForeground attribute
 * supplied a drawable. draw then paints that drawable into the top, bottom, left and right inset
 * strips. The drawable's callback is attached only while the view is on a window.
 * setOnInsetsCallback ignores its argument.
 */
package com.cylara.mobiaudit.util.view;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.NEWmobiAudit.R;


public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect scrimBounds = new Rect();

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback) {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttributes(context, attributeSet, 0);
	}

	private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
		TypedArray ta = context.obtainStyledAttributes(attributeSet,
			R.styleable.ScrimInsetsView,
			defStyle, 0);

		if (ta == null) {
			return;
		}

		scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
		ta.recycle();
		// Drawing stays off until fitSystemWindows delivers insets, since draw paints nothing
		// without them.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Translating by the scroll offset keeps the strips at the visible edges when the
			// content is scrolled.
			canvas.translate(getScrollX(), getScrollY());
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Top and bottom strips span the full width, and the side strips cover only the height
			// between them, so corners are painted once. Example: height 1920, top 72, bottom 144
			// gives side strips from y 72 to 1776.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the passed Rect do not alter the stored insets; returning
		// true marks the insets as consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}


    public interface InsetsCallback { }
}
