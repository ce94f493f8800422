package com.zendavel.afotalk.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zendavel.afotalk.R

/**
 * This class provides a way of showing clear icon for the [EditText]
 */
class ClearEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs),
        View.OnTouchListener, View.OnFocusChangeListener{

    private var isEmptyListener: ((Boolean) -> Unit)? = null
    private var textLengthListener: ((Int) -> Unit)? = null

    private val textWatcher = ClearTextWatcher(this)

    private lateinit var clearIcon : Drawable
    private var touchListener: View.OnTouchListener? = null
    private var focusChangeListener: View.OnFocusChangeListener? = null

    init {
        initialize(context)
    }

    /**
     * Initialize [EditText] and setup the click listener
     *
     * @param context The Context the view is running in, through which it can access the current theme,
     *                resources, etc.
     */
    private fun initialize(context: Context) {
        // Tinted with the hint colour; the bounds use the intrinsic height for both sides, so the
        // icon is square.
        clearIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_clear_black_18dp)!!).apply {
            DrawableCompat.setTint(this, currentHintTextColor)
        }.also {
            it.setBounds(0, 0, it.intrinsicHeight, it.intrinsicHeight)
        }
        setClearIconVisible(false)
        // Calls super because the overrides below only store the caller's listener; this view must
        // stay the real listener.
        super.setOnTouchListener(this)
        super.setOnFocusChangeListener(this)
        addTextChangedListener(textWatcher)
    }

    /**
     * Show or hide clear icon in edit text
     *
     * @param visible true if the clear icon is visible, otherwise false
     */
    private fun setClearIconVisible(visible: Boolean) {
        clearIcon.setVisible(visible, false)
        // Only the right drawable changes; left, top and bottom stay as they are.
        val (left, top, _, bottom) = compoundDrawables
        setCompoundDrawables(left,
                top,
                if (visible) clearIcon else null,
                bottom)
    }

    /**
     * Show clear icon only when edit text is focused
     *
     * @param v the focused view
     * @param hasFocus true if the view has focus, otherwise false
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // The icon shows only while the field has focus and holds text.
        val visible = hasFocus && text!!.isNotEmpty()
        setClearIconVisible(visible)
        focusChangeListener?.onFocusChange(v, hasFocus)
    }

    /**
     * Listen the touch event for clear icon
     *
     * @param v the view has touched
     * @param event the touch event
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val x = event!!.x.toInt()
        if (clearIcon.isVisible) {
            // A touch counts as a tap on the icon when it lands right of the icon's left edge,
            // inside the right padding.
            val isClearIconClicked = x > width - paddingRight - clearIcon.intrinsicWidth
            if (isClearIconClicked) {
                // Clears on release only, but every event in the icon area is consumed so the
                // field itself does not react.
                if (event.action == MotionEvent.ACTION_UP){
                    setText("")
                }
                return true
            }
        }
        // Outside the icon, the caller's listener decides; without one, false lets normal editing
        // go on.
        return touchListener != null && touchListener!!.onTouch(v, event)
    }

    /**
     * Set the listener writing in EditText
     *
     * @param onFocusChangeListener The listener you would like to add.
     */
    override fun setOnFocusChangeListener(onFocusChangeListener: View.OnFocusChangeListener) {
        // Kept here and called from onFocusChange after the icon is updated.
        focusChangeListener = onFocusChangeListener
    }

    /**
     * Set the listening click event on EditText
     *
     * @param onTouchListener The listener you would like to add.
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        // Kept here and called from onTouch for touches outside the icon.
        touchListener = onTouchListener
    }

    /**
     * Set the listening empty event from watcher
     *
     * @param isEmpty The listener you would like to add.
     */
    fun setIsEmptyListener(isEmpty: (Boolean) -> Unit) {
        this.isEmptyListener = isEmpty
    }

    /**
     * Set the listening length event from watcher
     *
     * @param textLength The listener you would like to add.
     */
    fun setTextLengthListener(textLength: (Int) -> Unit) {
        this.textLengthListener = textLength
    }

    // Accessors used by ClearTextWatcher
    internal val isEmptyListenerFromWatcher: ((Boolean) -> Unit)?
        get() = isEmptyListener

    internal val textLengthListenerFromWatcher: ((Int) -> Unit)?
        get() = textLengthListener

    internal fun setClearIconVisibleFromWatcher(visible: Boolean) {
        setClearIconVisible(visible)
    }
}
