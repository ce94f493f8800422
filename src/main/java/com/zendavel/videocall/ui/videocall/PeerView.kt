/*
 * Builds and drives the tile that shows one call participant, switching between live video and an
 * avatar with a mask. initView inflates the layout and must run before any other method, because
 * every view field is lateinit. addTrack connects a VideoTrack to the private renderer, which
 * draws into videoView. The flags muted, videoEnabled, audioEnabled and suspended are the shared
 * state. Each setter changes one flag and then redraws through applyVideoState and/or
 * applyAudioState, while updateSuspendState counts stalled and healthy checks to toggle suspended.
 */
package com.zendavel.videocall.ui.videocall

import timber.log.Timber
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zendavel.rtc.room.VideoRenderer
import com.zendavel.rtc.room.VideoScalingType
import com.zendavel.rtc.room.VideoTrack
import com.zendavel.rtc.room.VideoView
import com.zendavel.videocall.DimenIds
import com.zendavel.videocall.DrawableIds
import com.zendavel.videocall.LayoutIds
import com.zendavel.videocall.ViewIdConstants
import com.zendavel.videocall.util.DisplayOptions

open class PeerView(private val context: Context,
                    val id: String,
                    name: String,
                    private val mirror: Boolean,
                    private val avatarUrl: String,
                    private val clickListener: OnPeerClickListener) {
    /**
     * Created with the peer and pointed at videoView in initView; tracks added later render
     * through it.
     */
    private val renderer = VideoRenderer()
    private var videoEnabled = true
    private var audioEnabled = true
    private var suspended = false
    lateinit var root: View
    protected lateinit var videoView: VideoView
    protected lateinit var avatar: ImageView
    protected lateinit var mask: View
    protected lateinit var muteIcon: ImageView
    protected lateinit var info: TextView
    private var muted = false
    /**
     * Set by addTrack and never cleared in this class; PeerViewRegistry reads it to decide whether
     * a new peer goes to the front.
     */
    private var trackAttached = false
    val isTrackAttached: Boolean
        get() {
            return trackAttached
        }
    val isAudioEnabled: Boolean
        get() {
            return audioEnabled
        }
    val isVideoEnabled: Boolean
        get() {
            return videoEnabled
        }
    val isSuspended: Boolean
        get() {
            return suspended
        }
    /**
     * Counts consecutive stalled checks while not suspended, and healthy checks while suspended;
     * both drive updateSuspendState.
     */
    private var frameCount = 0
    private var recoverCount = 0

    /**
     * Uses GONE rather than INVISIBLE so the tile takes no layout space, then releases the video
     * view; only release() calls it.
     */
    private fun hideAndRelease() {
        videoView.visibility = View.GONE
        avatar.visibility = View.GONE
        muteIcon.visibility = View.GONE
        mask.visibility = View.GONE
        info.visibility = View.GONE
        videoView.release()
    }

    private fun applyAudioState() {
        Timber.d("updateAudio $id $muted $videoEnabled $audioEnabled")
        // The mute icon shows only when not muted and audio is disabled; muted always hides it.
        muteIcon.visibility = if (muted) View.INVISIBLE else if (audioEnabled) View.INVISIBLE else View.VISIBLE
        root.requestLayout()
    }

    private fun applyVideoState() {
        Timber.d("updateVideo $id $muted $videoEnabled $audioEnabled")
        // The muted layout shrinks the video to its content with aspect fit, software scaling and
        // the large avatar size. Otherwise the video fills the tile with aspect fill and hardware
        // scaling, and the avatar collapses to 0x0.
        if (muted) {
            videoView.setZOrder(false)
            videoView.setVideoScalingType(VideoScalingType.SCALE_ASPECT_FIT)
            videoView.setEnableHardwareScaler(false)
            videoView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            videoView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val avatarSize = context.resources.getDimension(DimenIds.video_call_subview_avatar_diameter_large).toInt()
            avatar.layoutParams.width = avatarSize
            avatar.layoutParams.height = avatarSize
            mask.background = context.resources.getDrawable(DrawableIds.background_main_mask)
        } else {
            videoView.setZOrder(true)
            videoView.setVideoScalingType(VideoScalingType.SCALE_ASPECT_FILL)
            videoView.setEnableHardwareScaler(true)
            videoView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            videoView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            avatar.layoutParams.width = 0
            avatar.layoutParams.height = 0
            mask.background = context.resources.getDrawable(DrawableIds.background_subview_mask)
        }

        // Visibility depends on videoEnabled and suspended, and muted matters only for info. For
        // example, muted with video enabled but suspended shows avatar, mask and info, while the
        // same state unmuted hides info.
        if (videoEnabled && !suspended) {
            videoView.visibility = View.VISIBLE
            avatar.visibility = View.INVISIBLE
            mask.visibility = View.INVISIBLE
            info.visibility = View.INVISIBLE
        } else {
            videoView.visibility = View.INVISIBLE
            avatar.visibility = View.VISIBLE
            mask.visibility = View.VISIBLE
            info.visibility = if (muted && suspended && videoEnabled) View.VISIBLE else View.INVISIBLE
        }
        root.requestLayout()
    }

    fun release() {
        hideAndRelease()
    }

    @SuppressLint("InflateParams")
    open fun initView() {
        Timber.d("init")
        // Inflated with no parent, so layout params are set by hand to fill whatever container the
        // tile is later added to.
        root = LayoutInflater.from(context).inflate(LayoutIds.fragment_peer_view, null)
        root.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickListener.onPeerClick(id)
            }
        })
        videoView = root.findViewById(ViewIdConstants.fragment_peer_view_container)
        videoView.setClipToOutline(true)
        renderer.setTarget(videoView)
        avatar = root.findViewById(ViewIdConstants.fragment_peer_view_avatar)

        // An empty URL falls back to the bundled default avatar instead of calling the image
        // loader.
        if (avatarUrl.isNotEmpty()) {
            val imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance()
            imageLoader.displayImage(avatarUrl, avatar, DisplayOptions.options)
        } else {
            avatar.setImageResource(DrawableIds.ic_user_defaultpic_round_96)
        }
        mask = root.findViewById(ViewIdConstants.fragment_peer_view_mask)
        muteIcon = root.findViewById(ViewIdConstants.fragment_peer_view_mute_icon)
        info = root.findViewById(ViewIdConstants.fragment_peer_view_info)
        videoView.setMirror(mirror)
    }

    /**
     * Redraws both video and audio state because the layout and the mute icon both depend on
     * muted.
     */
    open fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVideoState()
        applyAudioState()
    }

    /**
     * Only records the attachment and adds the renderer; it does not change videoEnabled or
     * redraw.
     */
    open fun addTrack(track: VideoTrack) {
        trackAttached = true
        track.addRenderer(renderer)
    }

    // Suspends the video after 5 stalled checks and recovers it after 15 good ones.
    fun updateSuspendState(stalled: Boolean): Boolean {
        // With video off, the counters and suspension are reset and false is returned without
        // redrawing.
        if (!videoEnabled) {
            frameCount = 0
            recoverCount = 0
            suspended = false
            return false
        }

        // Stalls must be consecutive, because a healthy check while not suspended clears
        // frameCount. For example, four stalls, then one good check, then five stalls suspends on
        // the fifth stall of the new run.
        if (stalled) {
            if (!suspended) {
                frameCount++
                if (frameCount < 5) {
                    return false
                }
                frameCount = 0
                recoverCount = 0
                Timber.d("suspend video $id")
                suspended = true
            } else {
                // Further stalls while suspended leave recoverCount unchanged, so the 15 recovery
                // checks need not be consecutive.
                return false
            }
        } else {
            if (suspended) {
                recoverCount++
                if (recoverCount < 15) {
                    return false
                }
                frameCount = 0
                recoverCount = 0
                Timber.d("recover video $id")
                suspended = false
            } else {
                frameCount = 0
                return false
            }
        }
        // Reached only when suspended has just flipped, so a true result tells callers a redraw
        // happened.
        applyVideoState()
        applyAudioState()
        return true
    }

    fun setAudioEnabled(enabled: Boolean) {
        Timber.d("toggleAudio $id $enabled")
        audioEnabled = enabled
        applyAudioState()
    }

    fun setVideoEnabled(enabled: Boolean) {
        Timber.d("toggleVideo $id $enabled")
        videoEnabled = enabled
        applyVideoState()
        applyAudioState()
    }

    interface OnPeerClickListener {
        fun onPeerClick(peerId: String)
    }
}
