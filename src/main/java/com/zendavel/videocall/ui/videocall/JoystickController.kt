/*
 * Turns joystick angle and power readings into on-screen focus highlights and throttled direction
 * callbacks. The controller registers itself as the move listener of a vertical and a horizontal
 * MyJoystickView, and a() sends each angle/power pair first to updateFocusImages and then to
 * notifyDirection. updateFocusImages swaps the highlight drawables and sets their opacity.
 * notifyDirection maps strong pushes to "up", "down", "left" or "right". Raw touch events from
 * both joysticks go straight to the JoystickListener, and lastDirection and lastMoveTime decide
 * whether a direction is reported again.
 */
package com.zendavel.videocall.ui.videocall

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zendavel.videocall.DrawableIds
import com.zendavel.videocall.ViewIdConstants
import e.b.a.a.a.a.a.c_2

class JoystickController(context: Context, root: View, horizontalRoot: View, private val listener: JoystickListener) : c_2 {
    interface JoystickListener {
        fun onDirection(direction: String)
        fun onTouch(event: MotionEvent)
    }

    private val verticalFocus: ImageView
    private val horizontalFocus: ImageView
    private val verticalJoystick: MyJoystickView
    private val horizontalJoystick: MyJoystickView
    private val upBackground: Drawable
    private val downBackground: Drawable
    private val leftBackground: Drawable
    private val rightBackground: Drawable
    private val defaultLeftBackground: Drawable
    private val defaultRightBackground: Drawable

    /**
     * Last reported direction and when it was sent. These are null and 0 until the first report,
     * so the first strong push always fires.
     */
    private var lastDirection: String? = null
    private var lastMoveTime: Long = 0

    init {
        verticalFocus = root.findViewById(ViewIdConstants.fragment_joystick_focus)
        horizontalFocus = horizontalRoot.findViewById(ViewIdConstants.fragment_horizontal_joystick_focus)
        // Only the vertical highlight starts hidden here; the horizontal one keeps its layout
        // opacity until the first move sets both.
        verticalFocus.alpha = 0f

        verticalJoystick = root.findViewById(ViewIdConstants.fragment_joystick_view)
        verticalJoystick.setOnMoveListener(this)
        verticalJoystick.setOnTouchListener(object : View.OnTouchListener {
            // Returning false leaves the touch unconsumed, so the joystick view still handles it
            // after the listener has seen it.
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                this@JoystickController.listener.onTouch(event)
                return false
            }
        })

        horizontalJoystick = horizontalRoot.findViewById(ViewIdConstants.fragment_horizontal_joystick_view)
        horizontalJoystick.setOnMoveListener(this)
        horizontalJoystick.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                this@JoystickController.listener.onTouch(event)
                return false
            }
        })

        // Highlight drawables are loaded once here and reused on every move instead of being
        // fetched per event.
        upBackground = context.resources.getDrawable(DrawableIds.joystick_bg_focus_up, null)
        downBackground = context.resources.getDrawable(DrawableIds.joystick_bg_focus_down, null)
        leftBackground = context.resources.getDrawable(DrawableIds.joystick_bg_focus_left, null)
        rightBackground = context.resources.getDrawable(DrawableIds.joystick_bg_focus_right, null)

        defaultLeftBackground = context.resources.getDrawable(DrawableIds.joystick_default_l_bg, null)
        defaultRightBackground = context.resources.getDrawable(DrawableIds.joystick_default_r_bg, null)
    }

    // Angles are in degrees, counted counter-clockwise from the right; out-of-range angles count as "up".
    private fun notifyDirection(angle: Int, power: Int) {
        val now = System.currentTimeMillis()
        // Pushes of 80 or less are ignored, so only power 81 and up reports a direction.
        if (power > 80) {
            // Ranges share their end points and the first match wins, so 45 gives "right", 135
            // "up", 225 "left" and 315 "down"; 360 also gives "right".
            val direction = if ((angle in 0..45) || (angle in 315..360)) {
                "right"
            } else if (angle in 45..135) {
                "up"
            } else if (angle in 135..225) {
                "left"
            } else if (angle in 225..315) {
                "down"
            } else {
                "up"
            }
            // A changed direction fires at once, but the same direction repeats only after more
            // than 2000 ms. For example, "left" at 1000 and again at 3000 is dropped, while a
            // repeat at 3001 fires.
            if (now - lastMoveTime > 2000 || (lastDirection != direction)) {
                lastMoveTime = now
                lastDirection = direction
                listener.onDirection(direction)
            }
        }
    }

    private fun updateFocusImages(angle: Int, power: Int) {
        // Same boundaries as notifyDirection. The horizontal highlight only changes for left and
        // right, so up and down keep whatever it last showed, and an angle outside 0..360 changes
        // neither image.
        if ((angle in 0..45) || (angle in 315..360)) {
            verticalFocus.setImageDrawable(rightBackground)
            horizontalFocus.setImageDrawable(defaultRightBackground)
        } else if (angle in 45..135) {
            verticalFocus.setImageDrawable(upBackground)
        } else if (angle in 135..225) {
            verticalFocus.setImageDrawable(leftBackground)
            horizontalFocus.setImageDrawable(defaultLeftBackground)
        } else if (angle in 225..315) {
            verticalFocus.setImageDrawable(downBackground)
        }

        // Opacity follows power without the 80 threshold. For example, power 50 gives alpha 0.5 on
        // both highlights even though no direction is reported.
        val alpha = power / 100f
        verticalFocus.alpha = alpha
        horizontalFocus.alpha = alpha
    }

    override fun a(angle: Int, power: Int) {
        updateFocusImages(angle, power)
        notifyDirection(angle, power)
    }
}
