/*
 * Runs the peek call screen. It reads host, self, partner and session from the hosting activity's
 * intent, starts the activity-shared PeekViewModel with them, and mirrors the view model's
 * LiveData into the layout. onCreate wires the parts that last as long as the fragment: reject
 * broadcasts, peer video views, connection state and back press. onCreateView then builds the
 * binding, joystick, chronometer, stats panel and control-visibility observers, so viewModel must
 * already be set when it runs. A COMPLETE connection state ends the activity and stops audio.
 */
package com.zendavel.videocall.ui.peek

import timber.log.Timber
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import androidx.transition.AutoTransition
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.zendavel.videocall.R
import com.zendavel.videocall.VideoCallActivity
import com.zendavel.videocall.binding.FragmentPeekBinding
import com.zendavel.videocall.ApiConfig
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.ui.videocall.JoystickController
import com.zendavel.videocall.ui.videocall.StatsFragment
import com.zendavel.videocall.util.AppRTCAudioManager
import com.zendavel.videocall.util.AppRTCAudioManager.AudioDevice
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.Constants
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.RoomManager

import org.json.JSONException
import org.json.JSONObject

class PeekFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments; every call parameter is read later from the activity intent rather
         * than from fragment arguments.
         */
        fun create() = PeekFragment()
    }

    private val createdAt = SystemClock.elapsedRealtime()
    /**
     * Bound to the looper of the thread that constructs the fragment; rejectReceiver posts through
     * it so the view-model call runs on that thread.
     */
    private val handler : Handler = Handler()
    private lateinit var host: String
    private lateinit var self: String
    private lateinit var partner: String
    private lateinit var session: String

    private var statsFragment: StatsFragment? = null
    private lateinit var appRTCAudioManager: AppRTCAudioManager

    /**
     * These two lists are kept in parallel by index: slot i shows a peer's video inside
     * layouts[i], and userNames[i] holds the peer key currently attached there. An empty string
     * marks a slot with no peer attached yet.
     */
    private val layouts: MutableList<FrameLayout> = ArrayList()
    private val userNames: MutableList<String> = ArrayList()

    /**
     * Wired headset and Bluetooth share the headphone icons, and any other device uses the speaker
     * icons. A null isAudioEnable counts as off because of the == true test, so BLUETOOTH with a
     * null or false flag shows head_off.
     */
    private fun updateAudioButton(device: AudioDevice) {
        Timber.d("updateAudioButton $device")
        Timber.d("isAudioEnable ${viewModel.isAudioEnable.value}")
        when (device) {
            AudioDevice.WIRED_HEADSET -> {
                binding.fragmentVideoCallToggleAudio.setImageResource(
                    if (viewModel.isAudioEnable.value == true)
                        R.drawable.head_on
                    else
                        R.drawable.head_off)
            }
            AudioDevice.BLUETOOTH -> {
                binding.fragmentVideoCallToggleAudio.setImageResource(
                    if (viewModel.isAudioEnable.value == true)
                        R.drawable.head_on
                    else
                        R.drawable.head_off)
            }
            else -> {
                binding.fragmentVideoCallToggleAudio.setImageResource(
                    if (viewModel.isAudioEnable.value == true)
                        R.drawable.speaker_on
                    else
                        R.drawable.speaker_off)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        // Installed on every resume; the screenshot handler calls requireActivity when a request
        // arrives, so the fragment must still be attached at that time.
        viewModel.menuListener = (object : PeekViewModel.MenuListener {
            override fun onScreenshotRequested() {
                // Permission check
                val videoCallActivity = (requireActivity() as VideoCallActivity)
                // With permission held, the screenshot is taken at once. Otherwise permission is
                // requested with code 1, the screenshot runs only if the result reports granted,
                // and a denial is just logged.
                if(videoCallActivity.hasPermission()){
                    Timber.d("isPermissionsGranted")
                    viewModel.takeScreenshot()
                }
                else{
                    videoCallActivity.requestPermission(1, object : VideoCallActivity.PermissionCallback{
                        override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
                            Timber.d("onRequestPermissionsResult $requestCode $isGranted")
                            if(isGranted){
                                viewModel.takeScreenshot()
                            }
                        }

                        override fun onPermissionDenied(requestCode: Int) {
                            Timber.d("onDismisssAlertDialog $requestCode")
                        }

                    })
                }

            }
        })
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop")
    }

    /**
     * Handles only the REJECT_RECEIVED action. Extras are read on the receiving thread and the
     * view-model call is posted to handler. A missing reject_type or reject_state extra makes the
     * non-null cast throw.
     */
    private val rejectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // A null action is logged and the broadcast is dropped.
            if (action == null) {
                Timber.e("action is invalid.")
                return
            }

            Timber.d("onReceive $action")

            when (action) {
                "com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED" -> {
                    val callee = intent.getStringExtra(Constants.EXTRA_PARTNER)
                    val session = intent.getStringExtra(Constants.EXTRA_SESSION)
                    val rejectType = intent.getSerializableExtra("reject_type") as RejectType
                    val rejectState = intent.getSerializableExtra("reject_state") as RejectState

                    handler.post(object : Runnable {
                        override fun run() {
                            viewModel.onRejectReceived(callee, session, rejectType, rejectState)
                        }
                    })
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        super.onCreate(savedInstanceState)

        appRTCAudioManager = AppRTCAudioManager.getInstance(requireContext())
        appRTCAudioManager.setCallActive(false)

        // Broadcast
        val intentFilter = IntentFilter("com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED")
        // Registered here and unregistered in onDestroy, so rejects are still delivered while the
        // fragment is stopped or its view is destroyed.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(rejectReceiver, intentFilter)

        val activity = requireActivity()
        val startIntent = activity.intent

        // These four extras are read as required values and passed straight to viewModel.start
        // below.
        host = startIntent.getStringExtra(Constants.EXTRA_HOST)
        self = startIntent.getStringExtra(Constants.EXTRA_SELF)
        partner = startIntent.getStringExtra(Constants.EXTRA_PARTNER)
        session = startIntent.getStringExtra(Constants.EXTRA_SESSION)

        val answerType = startIntent.getSerializableExtra("answer_type") as CallType?
        val callType = startIntent.getSerializableExtra("call_type") as CallType?

        Timber.d("answerType $answerType")
        Timber.d("callType $callType")

        // Video counts as enabled when either the call type or the answer type is VIDEO. For
        // example, callType AUDIO with answerType VIDEO gives true for both flags.
        val remoteVideoEnabled : Boolean = (callType == CallType.VIDEO) || (answerType == CallType.VIDEO)
        val remoteAudioEnabled : Boolean = (callType == CallType.AUDIO) || (answerType == CallType.AUDIO)

        // Obtained through the activity and assigned here, before onCreateView binds it to the
        // layout.
        viewModel = VideoCallActivity.getPeekViewModel(requireActivity())
        viewModel.start(requireActivity(), host, self, partner, session,
            startIntent.getSerializableExtra("extra_contacts") as Map<String, Contact>)

        // Observed with the fragment as lifecycle owner, so updates can arrive while no view
        // exists; slot views are rebuilt from layouts.
        viewModel.getVideoViews().peersLiveData.observe(this, Observer {
            Timber.d("observed peers")

            for ((key, value) in it) {
                Timber.d("peers: ${value.id}")
            }

            for(id in userNames) {
                Timber.d("user: $id")
            }

            // Resizes the slots to the peer count. With 3 peers and 1 name, two "" entries are
            // added. With 1 peer and 3 names, slots 2 and then 1 are emptied and removed, going
            // top-down so removeAt leaves lower indexes valid.
            if(userNames.size <= it.size) {
                // add
                for (i in 0 until it.size - userNames.size) {
                    userNames.add("")
                }
            } else {
                // remove
                for (i in userNames.size - 1 downTo it.size) {
                    layouts[i].removeAllViews()
                    userNames.removeAt(i)
                }
            }

            // Walks peers in map iteration order. Only a slot whose stored key differs gets the
            // peer's root view. That view is first detached from its current parent, since a view
            // can have only one parent; removeAllViews also clears any siblings it had there.
            var i = 0
            for ((key, value) in it) {
                if (userNames[i] != key) {
                    if (value.root.parent != null) {
                        (value.root.parent as ViewGroup).removeAllViews()
                    }
                    layouts[i].removeAllViews()
                    layouts[i].addView(value.root)

                    userNames[i] = key
                }

                // The first peer in iteration order is muted, and every later one is unmuted.
                if(i == 0) {
                    value.setMuted(true)
                }
                else {
                    value.setMuted(false)
                }

                i += 1
            }

            viewModel.showControlPanel()
        })

        // The audio signal indicator is hidden while muted; INVISIBLE keeps its layout space.
        viewModel.getVideoViews().mutedLive.observe(this, Observer<Boolean>{
            binding.fragmentVideoCallAudioSignal.visibility = if (it) View.INVISIBLE else View.VISIBLE
        })

        viewModel.getConnectionState().observe(this, Observer { connectionState ->
            Timber.d("stats: $connectionState")
            if (connectionState != null) {
                when (connectionState) {
                    // COMPLETE clears the active-call flag, finishes the activity, resets the room
                    // manager and stops audio. Other states are ignored, and null is skipped by
                    // the check above.
                    CallingState.COMPLETE -> {
                        CallStateHolder.ActiveFlag.setActive(false)
                        requireActivity().finish()
                        RoomManager.getInstance(requireContext()).reset()
                        appRTCAudioManager.stop()
                    }
                    else -> {}
                }
            }
        })

        // Back press is consumed and turned into viewModel.disconnect; closing the activity is
        // left to the COMPLETE branch of the connection observer.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Timber.d("OnBackPressed")
                viewModel.disconnect()
            }
        }
        requireActivity().onBackPressedDispatcher
            .addCallback(this, callback)
    }

    /**
     * Slide transitions for the control buttons: slide from the end in landscape, from the bottom
     * in portrait.
     */
    private val endParams = Slide(Gravity.END)            // Horizontal
    private val topParams = Slide(Gravity.TOP)
    private val bottomParams = Slide(Gravity.BOTTOM)      // Vertical
    /**
     * Shared by both joystick roots when their visibility changes.
     */
    private val transition = AutoTransition()

    private lateinit var binding : FragmentPeekBinding
    /**
     * Readable from outside but assigned only inside the fragment, in onCreate.
     */
    lateinit var viewModel: PeekViewModel
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("onCreateView")

        // Requires a parent container; a null container throws here.
        binding = FragmentPeekBinding.inflate(inflater, container!!, false)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel

        // reset
        for( layout in layouts) {
            layout.removeAllViews()
        }

        // The view can be recreated while the fragment lives, so old slots are emptied and the
        // list restarts with the main container as slot 0.
        layouts.clear()
        layouts.add(binding.fragmentVideoCallMainviewContainer)

        // Any touch reopens the control panel. Each direction is sent as a JSON object whose
        // "action" key holds the direction string, and a JSONException is only logged.
        val joystictController = JoystickController(
            requireContext(),
            binding.fragmentVideoCallJoystickRoot,
            binding.fragmentVideoCallHorizontalJoystickRoot,
            object: JoystickController.JoystickListener {
                override fun onTouch(event: MotionEvent) {
                    viewModel.showControlPanel()
                }

                override fun onDirection(action: String) {
                    try {
                        val obj = JSONObject().apply {
                            put("action", action)
                        }

                        viewModel.sendJoystickMessage(obj)
                    }catch (e: JSONException) {
                        Timber.e(Log.getStackTraceString(e))
                    }
                }
            }
        )

        // The base comes from the view model, so the elapsed time continues from the call start
        // rather than restarting with the view.
        binding.chronometer.base = viewModel.getStartTime()
        binding.chronometer.start()

        // observe
        viewModel.getJoystickVisible().observe(viewLifecycleOwner, Observer { isActionEnabled ->
            Timber.d("isActionEnabled $isActionEnabled")
            // Buttons slide in from the bottom in portrait and from the end otherwise.
            // endTransitions cancels any running transition first, so quick toggles do not
            // overlap.
            val params = if (requireContext().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomParams
            } else {
                endParams
            }
            TransitionManager.endTransitions(binding.mainContainer)
            TransitionManager.beginDelayedTransition(binding.mainContainer, params)

            val visibility = if (isActionEnabled) View.VISIBLE else View.INVISIBLE

            binding.fragmentVideoCallHangup.visibility = visibility
            binding.fragmentVideoCallScreenshot.visibility = visibility
            binding.fragmentVideoCallToggleAudio.visibility = visibility
        })

        viewModel.getAfoBotVisible().observe(viewLifecycleOwner, Observer { isMenuEnabled ->
            Timber.d("isMenuEnabled $isMenuEnabled")
            // Same cancel-then-animate pattern for the vertical joystick; INVISIBLE keeps its
            // space in the layout.
            TransitionManager.endTransitions(binding.fragmentVideoCallJoystickRoot)
            TransitionManager.beginDelayedTransition(binding.fragmentVideoCallJoystickRoot, transition)

            val visibility = if (isMenuEnabled) View.VISIBLE else View.INVISIBLE
            binding.fragmentVideoCallJoystickRoot.visibility = visibility
        })

        viewModel.getAfoBot2Visible().observe(viewLifecycleOwner, Observer {
            Timber.d("isHorizontalJoystickEnabled $it")
            // Same pattern for the horizontal joystick root.
            TransitionManager.endTransitions(binding.fragmentVideoCallHorizontalJoystickRoot)
            TransitionManager.beginDelayedTransition(binding.fragmentVideoCallHorizontalJoystickRoot, transition)

            val visibility = if (it) View.VISIBLE else View.INVISIBLE
            binding.fragmentVideoCallHorizontalJoystickRoot.visibility = visibility
        })

        viewModel.getNetQuality().observe(viewLifecycleOwner, Observer {
            // Values 1 and 2 select their own signal icons; any other value, including 0 or null,
            // shows the third icon.
            binding.netQualityIcon.setImageResource(
                if(it == 1) {
                    R.drawable.ic_signal_white_1
                } else if (it == 2) {
                    R.drawable.ic_signal_white_2
                }
                else {
                    R.drawable.ic_signal_white_3
                }
            )
        })

        // The stats panel exists only when the site type is not "prod".
        if (ApiConfig.getSiteType() != "prod") {
            // stat
            statsFragment = childFragmentManager.findFragmentById(R.id.fragment_video_call_stats_container) as StatsFragment?
            if (statsFragment == null) {
                statsFragment = StatsFragment()
                childFragmentManager.beginTransaction().apply {
                    add(R.id.fragment_video_call_stats_container, statsFragment!!)
                    hide(statsFragment!!)
                    commit()
                }
            }

            viewModel.getStatsReport().observe(viewLifecycleOwner, Observer {
                // Null reports are skipped.
                it?.let { report -> statsFragment!!.updateMediaStats(report) }
            })

            // Tapping the chronometer toggles the stats panel between shown and hidden.
            binding.chronometer.setOnClickListener {
                childFragmentManager.beginTransaction().apply {
                    if (statsFragment!!.isHidden) {
                        show(statsFragment!!)
                    } else {
                        hide(statsFragment!!)
                    }
                    commit()
                }
            }
        }

        // Refreshes the icon when the mute flag changes, using whatever device is routed at that
        // moment.
        viewModel.isAudioEnable.observe(viewLifecycleOwner, Observer {
            Timber.d("isAudioEnabled observed $it")
            val device = appRTCAudioManager.selectedAudioDevice
            updateAudioButton(device)
        })

        // Sets the initial icon before any observer or device callback fires.
        updateAudioButton(appRTCAudioManager.selectedAudioDevice)

        // Device changes update the icon; the set of available devices is ignored.
        appRTCAudioManager.setAudioDeviceListener(object :AppRTCAudioManager.AudioDeviceListener{
            override fun onAudioDeviceChanged(device: AudioDevice, set: Set<AudioDevice>) {
                updateAudioButton(device)
            }
        })

        return binding.root
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        // Matches the registration in onCreate. Both slot lists are then cleared so no peer views
        // or keys are held after destruction.
        LocalBroadcastManager.getInstance(requireContext()).apply {
            unregisterReceiver(rejectReceiver)
        }

        layouts.clear()
        userNames.clear()

        super.onDestroy()
    }
}
