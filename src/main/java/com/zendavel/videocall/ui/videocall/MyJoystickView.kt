/*
 * Keeps touches inside a circle before handing them to the superclass. Any point farther than 65%
 * of half the width from the centre (w/2, w/2) is pulled back onto that circle along the same
 * direction.
 */
package com.zendavel.videocall.ui.videocall

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import kotlin.math.sqrt
import timber.log.Timber

class MyJoystickView(context: Context, attrs: AttributeSet) : e.b.a.a.a.a.a(context, attrs) {
    private var centerOffset = 0
    private var limitRadius = 0
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Timber.d("onSizeChanged")
        centerOffset = w / 2
        // Example: a width of 200 gives a centre of 100 and a limit of 65.
        limitRadius = (centerOffset * 0.65f).toInt()
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        var newX = motionEvent.getX()
        var newY = motionEvent.getY()
        val distance = sqrt(((newX - centerOffset) * (newX - centerOffset) + (newY - centerOffset) * (newY - centerOffset)).toDouble())
        val overflow = limitRadius.toDouble()
        // A touch at (200, 100) is 100 from the centre, so it moves to (100 + 100 * 65 / 100, 100)
        // = (165, 100); coordinates are truncated to whole pixels.
        if (distance > overflow) {
            newX = (centerOffset + (newX - centerOffset) * overflow / distance).toInt().toFloat()
            newY = (centerOffset + (newY - centerOffset) * overflow / distance).toInt().toFloat()
        }
        // The clamped location goes into a copy, so the original event is left unchanged; the copy
        // is recycled once the superclass has handled it, and true is returned for every event.
        val newEvent = MotionEvent.obtain(motionEvent)
        newEvent.setLocation(newX, newY)
        super.onTouchEvent(newEvent)
        newEvent.recycle()
        return true
    }
}
