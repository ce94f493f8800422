package com.zendavel.afotalk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single-line text view that keeps short text at its start (left) edge and scrolls text wider than
 * the view, with the platform marquee.
 */
public class MarqueeTextAlignLeftView extends AppCompatTextView {

    public MarqueeTextAlignLeftView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }
}
