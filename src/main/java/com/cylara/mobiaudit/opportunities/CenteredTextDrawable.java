/*
 * Draws one string in white, bold, 22-pixel text, centered horizontally in a rectangle given at
 * construction. The position is computed once in the constructor, so later bounds changes do not
 * move the text.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.NEWmobiAudit.R;

public class CenteredTextDrawable extends Drawable {
    /**
     * Static, so all instances share one Paint: each constructor call and each setAlpha or
     * setColorFilter call changes how every instance draws.
     */
    private static final Paint paint = new Paint();
    private final String text;
    private int textX;
    private int textY;

    public CenteredTextDrawable(Context context, String text, Rect bounds) {
        this.text = text;
        paint.setColor(context.getResources().getColor(R.color.white));
        paint.setTextSize(22f);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        Rect bounds_text = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds_text);
        // Left edge that centers the text, e.g. bounds 100 wide and text 40 wide gives 30. textY
        // is the baseline, so the glyphs sit above the vertical middle.
        textX = (bounds.width() / 2) - (bounds_text.width() / 2);
        textY = bounds.height() / 2;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawText(text, textX, textY, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
