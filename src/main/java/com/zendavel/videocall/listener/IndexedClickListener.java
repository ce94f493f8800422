/*
 * Click listener that reports the clicked view together with a fixed position to a Callback,
 * letting one callback serve many indexed rows.
 */
package com.zendavel.videocall.listener;

import android.view.View;

/**
 * 点击时把构造时传入的 position 和被点击的 view 一起回调给 Callback
 */
public final class IndexedClickListener implements View.OnClickListener {

    /**
     * Fixed at construction, so each row needs its own instance.
     */
    final int position;
    final IndexedClickListener.Callback callback;

    public IndexedClickListener(Callback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        callback.onIndexClick(position, view);
    }

    public interface Callback {
        void onIndexClick(int position, View view);
    }

}
