/*
 * Wraps a ViewPager so that both touch entry points, interception and handling, run the stock
 * pager logic inside a try block.
 */
package com.zendavel.afotalk.album.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

// Touch exceptions thrown by the pager are swallowed and treated as unhandled.
class MyViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: Exception) {
            // Returning false leaves the gesture with the child views instead of the pager taking
            // it.
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: Exception) {
            // False reports the event as not consumed to the view that dispatched it.
            false
        }
    }
}
