// Stand-in for com.davidmiguel.dragtoclose.DragToClose (not served): a frame whose content follows
// a vertical drag and tells its listener; let go past half its height, it closes (the content
// goes off the bottom), else it springs back.
package com.davidmiguel.dragtoclose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DragToClose extends FrameLayout {
    private final int touchSlop;
    private b_2 listener;
    private float downY;
    private boolean dragging;

    public DragToClose(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragListener(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                && event.getY() - downY > touchSlop) {
            dragging = true;
            if (listener != null) {
                listener.b();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The stub always drags its first child. The library drags the view named by its
        // draggableContainer attribute, and a drag can start only from its draggableView.
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content == null || getHeight() == 0) {
            return false;
        }
        float distance = Math.max(0, event.getY() - downY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(distance);
                if (listener != null) {
                    listener.a(Math.min(1f, distance / getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (distance > getHeight() / 2f) {
                    content.setTranslationY(getHeight());
                    if (listener != null) {
                        listener.c();
                    }
                } else {
                    content.setTranslationY(0);
                    if (listener != null) {
                        listener.a(0f);
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
