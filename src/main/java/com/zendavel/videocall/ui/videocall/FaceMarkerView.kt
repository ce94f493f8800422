/*
 * Transparent overlay that draws a small dot at each detected face's midpoint and a square around
 * it sized from the eye distance. It maps detector coordinates to view coordinates by mirroring
 * horizontally and then scaling. Nothing is drawn while the face list is null or empty.
 */
package com.zendavel.videocall.ui.videocall

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.media.FaceDetector
import android.util.AttributeSet
import android.view.View

class FaceMarkerView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val midPoint: PointF
    private var paint: Paint? = null
    private var faces: List<FaceDetector.Face?>? = null
    private var scaleX = 0f
    private var scaleY = 0f
    private var faceRect: Rect? = null
    private var mirrorWidth = 0

    private fun init() {
        setBackgroundColor(Color.TRANSPARENT)
        paint = Paint()
        paint!!.setColor(Color.GREEN)
        paint!!.setStyle(Paint.Style.STROKE)
        faceRect = Rect()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (faces == null || faces!!.isEmpty()) {
            return
        }
        for (i in faces!!.indices) {
            val face = faces!![i]
            if (face != null) {
                face.getMidPoint(midPoint)
                val eyeDistance = face.eyesDistance()
                // scaleX gives the half-side in both directions, so the box stays square in view
                // coordinates.
                val radius = eyeDistance * scaleX

                // Position needs to be flipped as a result of mirroring
                midPoint.x = (mirrorWidth - midPoint.x) * scaleX
                midPoint.y *= scaleY
                canvas.drawCircle(midPoint.x, midPoint.y, 10.0f, paint!!)

                // Calculate the rectangle bounds of the face
                val x = midPoint.x
                val y = midPoint.y
                faceRect!!.set(
                        (x - radius).toInt(),
                        (y - radius).toInt(),
                        (x + radius).toInt(),
                        (y + radius).toInt()
                )
                canvas.drawRect(faceRect!!, paint!!)
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must come after the properties;
     * placed earlier, the null initializers would overwrite the paint and faceRect that init()
     * sets.
     */
    init {
        midPoint = PointF()
        init()
    }
}
