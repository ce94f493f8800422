/*
 * Plays one video in a VideoView with a MediaController. start packs the URL and the device id
 * into the intent, and onCreate reads them back. onCreate then wires the prepared, error and click
 * listeners before setting the URI and starting playback, so no callback is missed. Views come
 * from findCachedView, whose cache lasts for the activity's whole life. The bar settings are
 * applied at start, again on prepare, and again whenever the window regains focus.
 */
package com.zendavel.afotalk.album.ui.detail

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.context.BaseActivity
import com.zendavel.afotalk.common.util.showActionBarAndHideNavigation

class VideoActivity : BaseActivity() {

    companion object {

        /**
         * The extras use the keys video_url and device_id, and onCreate must read them back with
         * the same strings.
         */
        fun start(context: Context, videoUrl: String, afobotDeviceId: String) {
            val intent = Intent(context, VideoActivity::class.java).apply {
                putExtra("video_url", videoUrl)
                putExtra("device_id", afobotDeviceId)
            }

            context.startActivity(intent)
        }
    }

    private val tag = VideoActivity::class.java.simpleName
    private var fullscreen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val videoUrl = Uri.parse(intent.getStringExtra("video_url"))
        // A missing device_id extra makes the !! throw before any view is set up.
        val afobotDeviceId = intent.getStringExtra("device_id")!!
        this.afobotDeviceId = afobotDeviceId

        // The controller is anchored to, and drives, the same VideoView.
        val mediaController = MediaController(this).apply {
            setAnchorView(findCachedView(R.id.video_view) as VideoView)
            setMediaPlayer(findCachedView(R.id.video_view) as VideoView)
        }
        (findCachedView(R.id.video_view) as VideoView).setOnPreparedListener {
            (findCachedView(R.id.progress_bar) as ProgressBar).visibility = View.GONE
            showActionBarAndHideNavigation(this)
        }
        (findCachedView(R.id.video_holder) as FrameLayout).setOnClickListener { toggleFullscreen() }
        (findCachedView(R.id.video_view) as VideoView).setOnErrorListener { mp, what, extra ->
            (findCachedView(R.id.progress_bar) as ProgressBar).visibility = View.GONE
            // Only error code 100 is handled here: playback stops and returning true marks the
            // error as consumed. Any other code returns false, which leaves it to VideoView's
            // default handling.
            if(what == 100) {
                Log.w(tag, "onError 100")
                (findCachedView(R.id.video_view) as VideoView).stopPlayback()
                return@setOnErrorListener true
            }
            return@setOnErrorListener false
        }
        (findCachedView(R.id.video_holder) as FrameLayout).background = ColorDrawable(Color.BLACK)

        (findCachedView(R.id.video_view) as VideoView).setMediaController(mediaController)
        (findCachedView(R.id.video_view) as VideoView).setVideoURI(videoUrl)
        (findCachedView(R.id.video_view) as VideoView).requestFocus()
        (findCachedView(R.id.video_view) as VideoView).start()
        // Applied right away as well as in the prepared callback, so the bars are set before the
        // video is ready.
        showActionBarAndHideNavigation(this)

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus reapplies the bar settings; losing focus leaves them unchanged.
        if (hasFocus) {
            showActionBarAndHideNavigation(this)
        }
    }

    /**
     * Flips the flag and logs, and does not change the layout.
     */
    fun toggleFullscreen() {
        fullscreen = !fullscreen
        Log.d(tag, "toggleFullscreen, do nothing now")
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_video
    }



    private var viewCache: HashMap<Int,View?>? = null
    /**
     * Searches the activity's content directly, so unlike the fragment versions it has no early
     * return. Null results are stored but looked up again on the next call.
     */
    fun findCachedView(viewId:Int):View?{
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![viewId]
        if (cachedView == null) {
            cachedView = findViewById(viewId)
            viewCache!![viewId] = cachedView
        }
        return cachedView
    }
}
