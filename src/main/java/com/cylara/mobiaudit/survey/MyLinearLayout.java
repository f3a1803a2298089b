/*
 * LinearLayout that, on each measure pass, compares its current height with the height offered by
 * the parent and reports to a ResizeListener. It calls onOverflow when the view is taller than the
 * offer, and onSettle when it fits and the listener is not yet settled. Measuring always continues
 * to LinearLayout afterwards.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

    public interface ResizeListener {
        void onOverflow();

        void onSettle();

        boolean isSettled();
    }

    ResizeListener listener;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeListener getListener() {
        return listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (listener != null) {

            int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int actualHeight = getHeight();

            if (actualHeight != 0) { // ignore getting sizes of view that has never been shown

                    // A 900-pixel view offered 600 calls onOverflow; if offered 1000, it calls
                    // onSettle only while isSettled returns false, so the listener decides how
                    // often settling is reported.
                    if (actualHeight > proposedHeight) {

                        listener.onOverflow();

                    } else if (!listener.isSettled()) {

                        listener.onSettle();

                    }

            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(ResizeListener listener) {
        this.listener = listener;
    }

}
