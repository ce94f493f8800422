/*
 * onDraw animates by moving the text speed pixels per frame and then calling invalidate, so the
 * view keeps redrawing itself while it is shown. initialize computes the scroll range from the
 * text and view widths. It runs again whenever the view width is still zero or the measured text
 * width changes.
 */
package com.zendavel.afotalk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single-line text view that scrolls its text horizontally when it is wider than the view.
 */
public class MarqueeTextView extends AppCompatTextView {
    private float textWidth       = 0;
    private float viewWidth       = 0;
    private float offset          = 0;
    private float speed           = 1.5f;
    private float textSizePx      = 0;
    private float startX          = 0;
    private float endX            = 0;
    private Paint paint           = null;
    private String text           = "";

    public MarqueeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void initialize() {
        paint = getPaint();
        paint.setColor(getCurrentTextColor());
        text = getText().toString();
        textWidth = paint.measureText(text);
        viewWidth = getWidth();
        offset = textWidth;
        // The text is drawn at x equal to startX minus offset. With a view of 100 and text of 150,
        // offset runs from 150 to 400, moving x from 100 at the right edge to -150, fully off the
        // left.
        startX = viewWidth + offset;
        endX = viewWidth + 2 * offset;
        textSizePx = getTextSize();
        setMaxLines(1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if ((viewWidth == 0) ||
            (paint.measureText(getText().toString()) != textWidth)) {
                initialize();
        }

        text = getText().toString();
        textWidth = paint.measureText(text);
        viewWidth = getWidth();
        textSizePx = getTextSize();

        // Text that fits is drawn right-aligned at viewWidth minus textWidth, and in both cases
        // the baseline y is the text size.
        if (viewWidth < textWidth) {
            canvas.drawText(text, startX - offset, textSizePx, paint);
        } else {
            canvas.drawText(text, viewWidth-textWidth, textSizePx, paint);
        }

        offset += speed;
        // Past endX the text has fully left the view, so offset resets and the text reenters from
        // the right edge.
        if( offset > endX) {
            offset = textWidth;
        }
        invalidate();
    }

    public void setSpeed(float msSpeed) {
        speed = msSpeed;
    }
}
