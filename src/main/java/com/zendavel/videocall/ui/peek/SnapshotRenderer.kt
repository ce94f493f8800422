/*
 * Captures one remote video frame on request, saves it as a JPEG in the public DCIM folder and
 * briefly shows it in a fullscreen dialog that shrinks and returns to size. takeSnapshot raises
 * two flags: pending blocks further requests until the dialog flow ends, and snapshotRequested is
 * taken by the next onFrame call so only one frame is converted. onFrame converts YUV to JPEG to
 * Bitmap and writes the file on the thread that delivers frames, then posts the dialog to the
 * handler's thread. pending is cleared when the animation ends or is cancelled, when the dialog is
 * dismissed, or when conversion or saving fails.
 */
package com.zendavel.videocall.ui.peek

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.core.os.ConfigurationCompat
import com.zendavel.rtc.room.VideoRenderer
import com.zendavel.videocall.ColorIds
import com.zendavel.videocall.LayoutIds
import com.zendavel.videocall.ViewIdConstants
import com.zendavel.videocall.util.YuvUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import timber.log.Timber

class SnapshotRenderer(private val context: Context) : VideoRenderer() {
    /**
     * Set by takeSnapshot and cleared atomically by the first onFrame that sees it, so a request
     * and a frame arriving on different threads give one capture.
     */
    private var snapshotRequested: AtomicBoolean
    /**
     * True from a request until the snapshot flow finishes or fails; while it is set, takeSnapshot
     * returns without doing anything.
     */
    private var pending: Boolean
    /**
     * Created in init with the no-argument constructor, so it posts to the Looper of the thread
     * that constructed this renderer.
     */
    private val handler: Handler

    @Throws(IOException::class)
    private fun saveBitmap(bitmap: Bitmap) {
        val date = Date()
        val dateFormat = SimpleDateFormat("yyyyMMdd-HHmmss", ConfigurationCompat.getLocales(context.resources.configuration)[0])
        val dateString = dateFormat.format(date)
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
        val imagePath = File(path).path + "/RemoteView_" + dateString + ".jpg"
        FileOutputStream(imagePath).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        }
    }

    @SuppressLint("InflateParams")
    private fun showSnapshotDialog(bitmap: Bitmap) {
        Timber.d("showSnapshotDialog")
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(LayoutIds.dialog_screenshot)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(context.resources.getColor(ColorIds.background_dark_transparent)))
        val imageView = dialog.findViewById<View>(ViewIdConstants.dialog_screenshot_content) as ImageView
        imageView.setImageBitmap(bitmap)
        // Not focusable, so focus and key events stay with the window underneath while the
        // snapshot is shown.
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.show()
        // Both axes scale from full size to 85% and back over the 500 ms set below, and the
        // listener then dismisses the dialog.
        val animatorX = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, 0.85f, 1.0f)
        val animatorY = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, 0.85f, 1.0f)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 500L
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.play(animatorX).with(animatorY)
        animatorSet.start()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                Timber.d("onAnimationStart")
            }

            override fun onAnimationEnd(animation: Animator) {
                Timber.d("onAnimationEnd")
                dialog.dismiss()
                pending = false
            }

            override fun onAnimationCancel(animation: Animator) {
                Timber.d("onAnimationCancel")
                dialog.dismiss()
                pending = false
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        // Dismissing also recycles the bitmap, so it must not be drawn or saved after the dialog
        // closes; pending is cleared here too, which covers dismissals not caused by the
        // animation.
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                Timber.d("onDismiss")
                pending = false
                bitmap.recycle()
            }
        })
    }

    fun takeSnapshot() {
        if (pending) {
            return
        }
        Timber.d("takeSnapshot")
        pending = true
        snapshotRequested.set(true)
    }

    @Synchronized
    override fun onFrame(videoFrame: VideoFrame) {
        // compareAndSet both tests and clears the request, so later frames pass straight through
        // until takeSnapshot is called again.
        if (snapshotRequested.compareAndSet(true, false)) {
            val buffer = videoFrame.buffer
            val width = buffer.width
            val height = buffer.height
            Timber.d("width: $width height: $height")
            // The planes are read from the I420 form with separate Y, U and V strides; width and
            // height are those of the unrotated buffer.
            val i420Buffer = buffer.toI420()
            val planes = arrayOfNulls<ByteBuffer>(3)
            val strides = IntArray(3)
            planes[0] = i420Buffer!!.dataY
            planes[1] = i420Buffer.dataU
            planes[2] = i420Buffer.dataV
            strides[0] = i420Buffer.strideY
            strides[1] = i420Buffer.strideU
            strides[2] = i420Buffer.strideV
            val yuvImage = YuvUtils.toYuvImage(planes, strides, width, height)
            // Released once the YuvImage has been built, before the JPEG work starts.
            i420Buffer.release()
            try {
                val bos = ByteArrayOutputStream()
                if (yuvImage.compressToJpeg(Rect(0, 0, width, height), 100, bos)) {
                    var bmap: Bitmap
                    val byteArray = bos.toByteArray()
                    val options = BitmapFactory.Options()
                    // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, which
                    // halves the memory the bitmap needs.
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    bmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)
                    val matrix = Matrix()
                    // Rotation is in degrees; a 640x480 frame with rotation 90 becomes a 480x640
                    // bitmap.
                    matrix.postRotate(videoFrame.rotation.toFloat())
                    bmap = Bitmap.createBitmap(bmap, 0, 0, bmap.width, bmap.height, matrix, true)
                    val finalBmap = bmap
                    saveBitmap(finalBmap)
                    // Only the saving happens on the frame thread; the dialog work is posted to
                    // the handler's thread.
                    handler.post(object : Runnable {
                        override fun run() {
                            showSnapshotDialog(finalBmap)
                        }
                    })
                } else {
                    // A failed compression leaves no dialog to clear the flag, so the request is
                    // released here.
                    pending = false
                }
                bos.close()
            } catch (e: Exception) {
                Timber.d(Log.getStackTraceString(e))
                // no dialog will reset the flag, so allow the next snapshot
                pending = false
            }
        }
    }

    init {
        snapshotRequested = AtomicBoolean(false)
        pending = false
        handler = Handler()
    }
}
