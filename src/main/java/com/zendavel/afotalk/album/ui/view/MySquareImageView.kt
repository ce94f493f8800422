/*
 * Makes an image view square by reusing one measured side for both dimensions after the normal
 * measure pass.
 */
package com.zendavel.afotalk.album.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class MySquareImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {
    var verticalScrolling : Boolean = true
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With 300x200 measured, true gives 300x300 and false gives 200x200.
        val size = if(verticalScrolling) measuredWidth else measuredHeight
        setMeasuredDimension(size, size)
    }
}
