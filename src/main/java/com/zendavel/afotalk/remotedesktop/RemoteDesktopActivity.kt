/*
 * Shows a remote device's video full screen and forwards touches on it to that device as scaled
 * coordinates. onCreate reads the session, token, partner, screen size and peer ids from the
 * intent. It then connects the view model to the video view and observes connection state,
 * bot-near events and mic state. The touch listener is attached only when CONNECTED arrives, and
 * touches are dropped until initScale has built scaleParam on the view's first pre-draw. An empty
 * session or token sets invalidParams, so onStart finishes the activity, and AppRTCAudioManager's
 * device listener keeps the speaker button icon matched to the current audio route.
 */
package com.zendavel.afotalk.remotedesktop

import timber.log.Timber
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.zendavel.afotalk.R
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.remotedesktop.model.RemoteDesktopParameter
import com.zendavel.afotalk.remotedesktop.model.RemoteDesktopState
import com.zendavel.afotalk.remotedesktop.model.ScaleParameter
import com.zendavel.rtc.room.VideoView
import com.zendavel.videocall.ui.BotNearDialogFragment
import com.zendavel.videocall.util.AppRTCAudioManager
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.EventObserver

class RemoteDesktopActivity : AppCompatActivity() {
    private lateinit var viewModel: RemoteDesktopViewModel2
    private lateinit var callee: String
    /**
     * Holds whatever setRemoteAudioEnabled returned rather than the requested value, so the
     * button's selected state follows the view model's answer.
     */
    private var speakerOn = false
    /**
     * Set in onCreate only when the session or token is empty; onStart reads it and closes the
     * activity.
     */
    private var invalidParams = false
    private lateinit var appRTCAudioManager: AppRTCAudioManager
    /**
     * Assigned only inside initScale's pre-draw callback, and initScale runs only when both
     * screen-size extras are non-empty; the touch listener checks isInitialized before any use.
     */
    private lateinit var scaleParam: ScaleParameter

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.button_disconnect -> {
                    viewModel.disconnect()
                }
                R.id.button_toggle_audio -> {
                    // A null mic state counts as off, so the first tap asks for audio to be
                    // enabled.
                    val newValue = !(viewModel.getMicEnabledLiveData().value ?: false)
                    viewModel.toggleAudio(newValue)
                }
                R.id.button_toggle_speaker -> {
                    speakerOn = viewModel.setRemoteAudioEnabled(!speakerOn)
                    findViewById<ImageButton>(R.id.button_toggle_speaker).isSelected = speakerOn
                }
            }
        }
    }

    private val onTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            Timber.d("Original => action = ${event.action} :: X = ${event.x}, Y = ${event.y}")
            val action = event.actionMasked
            // For DOWN and UP events the pointer at actionIndex is the one that changed; MOVE
            // ignores this and reads each pointer's id separately.
            val pointerId = event.getPointerId(event.actionIndex)
            // Touches that arrive before the first layout pass has produced scaleParam are
            // consumed without sending anything.
            if (!::scaleParam.isInitialized) {
                return true
            }
            // For example, a remote 1080x1920 screen shown in a 540x960 view gives scales of 2.0,
            // so a touch at (100, 250) is sent as (200, 500).
            val translatePoint = translateEvent(event, event.actionIndex)
            // Remote action codes: 1 = press, 2 = move, 0 = release
            when (action) {
                MotionEvent.ACTION_MOVE -> {
                    // One MOVE event carries positions for every pointer that is down, so each
                    // pointer is sent with its own id.
                    for (i in 0 until event.pointerCount) {
                        val point = translateEvent(event, i)
                        val id = event.getPointerId(i)
                        viewModel.sendRemoteControl(callee, RemoteDesktopParameter(id, 2, point.x, point.y))
                    }
                }
                MotionEvent.ACTION_DOWN -> {
                    // The first finger is sent with id 0 rather than pointerId.
                    viewModel.sendRemoteControl(callee, RemoteDesktopParameter(0, 1, translatePoint.x, translatePoint.y))
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    viewModel.sendRemoteControl(callee, RemoteDesktopParameter(pointerId, 1, translatePoint.x, translatePoint.y))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    // A release sends zero coordinates, so only the id tells the remote side which
                    // touch ended.
                    viewModel.sendRemoteControl(callee, RemoteDesktopParameter(pointerId, 0, 0, 0))
                }
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        setContentView(R.layout.activity_remote_desktop)
        hideSystemUi()
        // Reapplies the immersive flags whenever system UI visibility changes, such as after a
        // swipe reveals the bars.
        window.decorView.setOnSystemUiVisibilityChangeListener {
            hideSystemUi()
        }

        findViewById<ImageButton>(R.id.button_disconnect).setOnClickListener(onClickListener)
        findViewById<ImageButton>(R.id.button_toggle_audio).setOnClickListener(onClickListener)
        findViewById<ImageButton>(R.id.button_toggle_speaker).setOnClickListener(onClickListener)

        val session = intent.getStringExtra("extra_session")
        val token = intent.getStringExtra("token")
        callee = intent.getStringExtra("extra_partner")
        val remoteDeviceWidth = intent.getStringExtra("screen_width")
        val remoteDeviceHeight = intent.getStringExtra("screen_height")
        viewModel = obtainViewModel(this, RemoteDesktopViewModel2::class.java)
        // The intent's peer ids are added to the view model's list before connect is called.
        viewModel.getRemotePeerIds().addAll(intent.getStringArrayExtra("extra_discovered_bot"))

        // If either value is empty, nothing connects, no observers are registered and no scale is
        // set up.
        if (session.isNotEmpty() && token.isNotEmpty()) {
            viewModel.connect(session, token, findViewById(R.id.remote_video_view))
            viewModel.getConnectionState().observe(this, Observer {
                it?.let { state ->
                    when (state) {
                        RemoteDesktopState.CONNECTING -> {
                            findViewById<RelativeLayout>(R.id.progress_mask).visibility = View.VISIBLE
                            hideSystemUi()
                        }
                        RemoteDesktopState.CONNECTED -> {
                            // The touch listener is attached only here, so input before CONNECTED
                            // is never forwarded.
                            findViewById<VideoView>(R.id.remote_video_view).setOnTouchListener(onTouchListener)
                            c.b.a.a.a().b({
                                findViewById<RelativeLayout>(R.id.progress_mask).visibility = View.GONE
                            }, 500)
                        }
                        // Either terminal state hides the mask, disconnects and closes the screen.
                        RemoteDesktopState.FAILED, RemoteDesktopState.DISCONNECTED -> {
                            findViewById<RelativeLayout>(R.id.progress_mask).visibility = View.GONE
                            viewModel.disconnect()
                            finish()
                        }
                        else -> {
                        }
                    }
                }
            })
            viewModel.getEventLiveData().observe(this, EventObserver {
                BotNearDialogFragment().show(supportFragmentManager, BotNearDialogFragment::class.java.simpleName)
            })
            viewModel.getMicEnabledLiveData().observe(this, Observer { isAudioEnabled ->
                Timber.d("observe isAudioEnabled: $isAudioEnabled")
                findViewById<ImageButton>(R.id.button_toggle_audio).isSelected = isAudioEnabled
            })
            // Scaling needs both dimensions. Without them scaleParam stays uninitialized and every
            // touch is dropped.
            if (remoteDeviceHeight.isNotEmpty() && remoteDeviceWidth.isNotEmpty()) {
                initScale(findViewById(R.id.remote_video_view), remoteDeviceWidth.toInt(), remoteDeviceHeight.toInt())
            }
        } else {
            Timber.e("Some parameter is empty!! session = $session, token = $token")
            invalidParams = true
        }

        appRTCAudioManager = AppRTCAudioManager.getInstance(this)
        // Audio starts with the speakerphone off, and the speaker button is shown unselected to
        // match.
        appRTCAudioManager.setSpeakerphoneOn(false)
        // Update the speaker icon.
        val selectedAudioDevice = appRTCAudioManager.getSelectedAudioDevice()
        updateSpeakerIcon(selectedAudioDevice)
        // Keep the speaker icon in sync with the selected audio device.
        appRTCAudioManager.setAudioDeviceListener(object : AppRTCAudioManager.AudioDeviceListener {
            override fun onAudioDeviceChanged(selectedAudioDevice: AppRTCAudioManager.AudioDevice, availableAudioDevices: Set<AppRTCAudioManager.AudioDevice>) {
                updateSpeakerIcon(selectedAudioDevice)
            }
        })
        findViewById<ImageButton>(R.id.button_toggle_speaker).isSelected = false
    }

    override fun onStart() {
        super.onStart()
        // Closes the activity when onCreate found the session parameters invalid.
        if (invalidParams) {
            finish()
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onStop() {
        super.onStop()
        // The portrait lock applies only on API 27 and above, and only while the view model
        // reports that a disconnect is in progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (viewModel.getDisconnecting().get()) {
                // Lock to portrait while disconnecting.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (viewModel.getDisconnecting().get()) {
                // Lock to portrait while disconnecting.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The disconnect runs after the default back handling and also clears the shared
        // call-active flag.
        viewModel.disconnect()
        CallStateHolder.activeFlag.active = false
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")
        // Removes the keep-screen-on flag that hideSystemUi adds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun initScale(remoteVideoView: VideoView, remoteWidth: Int, remoteHeight: Int) {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        // The view's width and height are zero before layout, so the scale is computed in the
        // first pre-draw callback, once the view has been measured.
        remoteVideoView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing the listener first makes this run once, so later size changes such as
                // rotation do not recompute the scale.
                remoteVideoView.viewTreeObserver.removeOnPreDrawListener(this)
                val fittingWidth = remoteVideoView.width
                val fittingHeight = remoteVideoView.height
                // Each axis gets remote pixels per view pixel independently, so a view whose
                // aspect ratio differs from the remote screen gets unequal width and height
                // scales.
                val widthScale: Float = remoteWidth / fittingWidth.toFloat()
                val heightScale: Float = remoteHeight / fittingHeight.toFloat()
                scaleParam = ScaleParameter(widthScale, heightScale)
                return true
            }
        })
    }

    private fun hideSystemUi() {
        val window = window
        val decorView = window.decorView
        // The sticky immersive mode lets a swipe show the bars only briefly; the layout flags let
        // content draw behind them without resizing.
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        decorView.systemUiVisibility = uiOptions

        // Keeping the screen on lasts until onDestroy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun translateEvent(event: MotionEvent, index: Int): Point {
        val ret = Point()
        // toInt truncates toward zero, so a scaled value of 200.9 becomes 200.
        ret.x = (event.getX(index) * scaleParam.widthScale).toInt()
        ret.y = (event.getY(index) * scaleParam.heightScale).toInt()
        Timber.d("Translate => action = ${event.action} :: X = ${ret.x}, Y = ${ret.y}")
        return ret
    }

    private fun updateSpeakerIcon(audioDevice: AppRTCAudioManager.AudioDevice) {
        // A wired or Bluetooth headset shows the headset icon; every other device shows the
        // speaker icon.
        val speakerIconId = when (audioDevice) {
            AppRTCAudioManager.AudioDevice.WIRED_HEADSET, AppRTCAudioManager.AudioDevice.BLUETOOTH -> R.drawable.btn_remote_desktop_headset_selector
            else -> R.drawable.btn_remote_desktop_speaker_selector
        }
        findViewById<ImageButton>(R.id.button_toggle_speaker).setBackgroundResource(speakerIconId)
    }
}
