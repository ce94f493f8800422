package com.zendavel.afotalk.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds top spacing to every item but the first.
 */
public class SpacingItemDecoration extends RecyclerView.n {
    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void e(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {
        // Items other than the first get the gap, so no space sits above the list.
        if (parent.f0(view) != 0) {
            outRect.top = spacing;
        }
    }
}
