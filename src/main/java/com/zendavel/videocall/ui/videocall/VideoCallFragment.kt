/*
 * Runs the in-call screen. onCreate reads the call parameters from the hosting activity's intent,
 * starts the shared view model and the audio manager, and registers for reject broadcasts. It also
 * observes peers and connection state, but these observers are tied to the fragment and only
 * deliver once it is started, after onCreateView has filled the four frame containers. Each peer's
 * video view goes into a slot by index, and userIds records which peer key holds each slot so a
 * slot is only rebuilt when its occupant changes. When the connection reaches COMPLETE, it
 * launches a rating screen, finishes the activity and tears down the room and audio state.
 */
package com.zendavel.videocall.ui.videocall

import androidx.transition.AutoTransition
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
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
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.zendavel.rtc.room.StatsReport
import com.zendavel.rtc.room.TransportStats
import com.zendavel.videocall.R
import com.zendavel.videocall.VideoCallActivity
import com.zendavel.videocall.binding.FragmentVideoCallBinding
import com.zendavel.videocall.ApiConfig
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.device.LedController
import com.zendavel.videocall.ui.BotNearDialogFragment
import com.zendavel.videocall.ui.contacts.InviteDialog
import com.zendavel.videocall.util.ActiveFlag
import com.zendavel.videocall.util.AppRTCAudioManager
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.Constants
import com.zendavel.videocall.util.EventObserver
import com.zendavel.videocall.util.HomeButtonMonitor
import com.zendavel.videocall.util.RatingLauncher
import com.zendavel.videocall.util.RoomManager
import com.zendavel.videocall.util.SettingsPreferences
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class VideoCallFragment : Fragment() {
    private lateinit var binding: FragmentVideoCallBinding
    /**
     * Captured when the instance is constructed; at COMPLETE it is compared with the end time to
     * see whether the call lasted more than 30 seconds.
     */
    private val startTime = SystemClock.elapsedRealtime()
    private lateinit var host: String
    private lateinit var self: String
    private lateinit var partner: String
    private lateinit var session: String
    /**
     * The containers in slot order: main view, then subviews 0, 1 and 2. Rebuilt on every
     * onCreateView.
     */
    private val frameLayouts = mutableListOf<FrameLayout>()
    /**
     * Parallel to frameLayouts: userIds[i] is the peer key shown in frameLayouts[i], or "" for a
     * slot that has been added but not yet filled.
     */
    private val userIds = mutableListOf<String>()

    private lateinit var viewModel: VideoCallViewModel
    private var statsFragment: StatsFragment? = null
    /**
     * The reject receiver posts through this handler, so the view-model call runs later on the
     * handler's looper rather than inside onReceive.
     */
    private val handler = Handler()
    private lateinit var appRTCAudioManager: AppRTCAudioManager
    private lateinit var ledManager: LedController
    private lateinit var homeButtonMonitor: HomeButtonMonitor
    /**
     * The slide transitions are created once and reused on every control-panel change.
     */
    private val rightSlide = Slide(Gravity.END)
    private val topSlide = Slide(Gravity.TOP)
    private val bottomSlide = Slide(Gravity.BOTTOM)
    private val transitions = AutoTransition()


    /**
     * Reads the partner, session, reject type and reject state from the broadcast. If the partner
     * or session extra is missing, the `!!` throws; if the type or state extra is missing, the
     * non-null cast throws.
     */
    private val rejectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == null) {
                Timber.e("action is invalid.")
                return
            }

            Timber.d("onReceive " + action)
            // Only this action is handled, and it is the same action the filter in onCreate
            // registers for.
            if (action == "com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED") {
                val callee = intent.getStringExtra(Constants.EXTRA_PARTNER)
                val session = intent.getStringExtra(Constants.EXTRA_SESSION)
                val type = intent.getSerializableExtra("reject_type") as RejectType
                val state = intent.getSerializableExtra("reject_state") as RejectState
                handler.post { viewModel.onRejectReceived(callee!!, session!!, type, state) }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
        // ledManager is only created under this same model check in onCreate, so the guard keeps
        // the lateinit from being read uninitialized.
        if (Build.MODEL.contains("AfoBot")) {
            ledManager.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        // Shows the LED pattern again when returning to the foreground, after onPause cancelled
        // it.
        if (Build.MODEL.contains("AfoBot")) {
            ledManager.showCircle(106)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
    }

    /**
     * The audio manager and receiver are set up before the extras are read. Each of the four `!!`
     * reads throws if the launching intent lacks that extra.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        super.onCreate(savedInstanceState)
        appRTCAudioManager = AppRTCAudioManager.getInstance(requireContext())
        appRTCAudioManager.start(true)
        val filter = IntentFilter("com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED")
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(rejectReceiver, filter)

        val intent = requireActivity().intent
        host = intent.getStringExtra(Constants.EXTRA_HOST)!!
        self = intent.getStringExtra(Constants.EXTRA_SELF)!!
        partner = intent.getStringExtra(Constants.EXTRA_PARTNER)!!
        session = intent.getStringExtra(Constants.EXTRA_SESSION)!!

        val answerType = intent.getSerializableExtra("answer_type") as CallType?
        val callType = intent.getSerializableExtra("call_type") as CallType?
        Timber.d("answerType " + answerType)
        Timber.d("callType " + callType)

        // Video is on only when the answer type is VIDEO and the call type is not AUDIO. For
        // example, VIDEO with AUDIO gives false, and a missing answer type also gives false.
        var video = answerType == CallType.VIDEO

        video = video && callType != CallType.AUDIO
        viewModel = VideoCallActivity.getVideoCallViewModel(requireActivity())
        @Suppress("UNCHECKED_CAST")
        val contacts = intent.getSerializableExtra("extra_contacts") as Map<String, Contact>
        val bots = intent.getStringArrayExtra(Constants.EXTRA_DISCOVERED_BOT)!!

        viewModel.start(host, self, session, video, contacts, bots)
        viewModel.participantManager.peersLiveData.observe(this) { peers: LinkedHashMap<String, PeerView> ->
            Timber.d("observed peers")
            for (entry: Map.Entry<String, PeerView> in peers.entries) {
                Timber.d("peers: "+ entry.value.id)
            }
            for (user in userIds) {
                Timber.d("user: $user")
            }
            // Resizes userIds to the peer count. With 2 entries and 3 peers, one "" is appended.
            // With 4 entries and 2 peers, slots 3 and then 2 are emptied and dropped.
            if (userIds.size <= peers.size) {
                for (i in 0 until peers.size - userIds.size) {
                    userIds.add("")
                }
            } else {
                // remove from the end so that the remaining indices stay valid
                for (i in userIds.size - 1 downTo peers.size) {
                    frameLayouts[i].removeAllViews()
                    userIds.removeAt(i)
                }
            }
            var index = 0
            // peers is a LinkedHashMap, so insertion order decides slots: the first peer gets the
            // main container and later peers get the subviews in turn.
            for ((key, value) in peers) {
                if (userIds[index] != key) {
                    // A view can have only one parent, and addView throws if root is still
                    // attached elsewhere, so its old container is emptied first.
                    val parentView = value.root.parent
                    if (parentView != null) {
                        (parentView as ViewGroup).removeAllViews()
                    }
                    frameLayouts[index].removeAllViews()
                    frameLayouts[index].addView(value.root)
                    userIds[index] = key
                }
                // The main-slot peer is muted and every other peer unmuted. The network-quality
                // icon is hidden when the main slot shows this user.
                if (index == 0) {
                    value.setMuted(true)
                    binding.fragmentVideoCallNetQuality.visibility = if (key == self) View.INVISIBLE else View.VISIBLE
                } else {
                    value.setMuted(false)
                }
                index++
            }

            viewModel.showControlPanel()
            // With four or more peers, the invite button is dimmed to half alpha and made
            // unclickable; below four, it is restored.
            if (peers.size >= 4) {
                binding.fragmentVideoCallInvite.alpha = .5f
                binding.fragmentVideoCallInvite.isClickable = false
            } else {
                binding.fragmentVideoCallInvite.alpha = 1f
                binding.fragmentVideoCallInvite.isClickable = true
            }
        }
        // The audio-signal icon is visible unless muted is exactly true, so a null value counts as
        // unmuted.
        viewModel.participantManager.mutedLive.observe(this) { isMuted: Boolean? -> binding.fragmentVideoCallAudioSignal.visibility = if (isMuted != true) View.VISIBLE else View.INVISIBLE }
        // Only COMPLETE is acted on; every other state, and null, is ignored.
        viewModel.getConnectionState().observe(this) { state: CallingState? ->
            Timber.d("stats: $state")
            if (state != null) {
                when (state) {
                    CallingState.COMPLETE -> {
                        val manager = SettingsPreferences.getInstance(requireContext())
                        // When isRatingPageEnabled is false, only RatingLauncher runs. Otherwise a
                        // call longer than 30 s opens the rating activity: for example, 45 000 ms
                        // since startTime sends the intent, while 20 000 ms falls back to
                        // RatingLauncher.
                        if (!manager.isRatingPageEnabled()) {
                            RatingLauncher.launch(requireContext())
                        } else {
                            val endTime = SystemClock.elapsedRealtime()
                            if ((endTime - startTime) > 30000) {
                                val intent = Intent("com.zendavel.videocall.ui.videocall.SHOW_RATING",
                                        Uri.parse("videocall://com.zendavel.videocall.ui.videocall.show.rating"))
                                intent.putExtra(Constants.EXTRA_PARTNER, partner)
                                intent.putExtra(Constants.EXTRA_SELF, self)
                                intent.putExtra("Event_Log",
                                        RoomManager.getInstance(requireContext()).metadataList)
                                // Setting the package restricts the implicit intent to activities
                                // inside this app.
                                intent.setPackage(requireContext().packageName)
                                startActivity(intent)
                            } else {
                                RatingLauncher.launch(requireContext())
                            }
                            // The event log is cleared only in this branch, after it has been
                            // copied into the intent extras.
                            RoomManager.getInstance(requireContext()).clearMetadataList()
                        }

                        // After finishing the activity, the room is reset, audio is stopped and
                        // the active flag is cleared, in that order.
                        requireActivity().finish()
                        RoomManager.getInstance(requireContext()).reset()
                        appRTCAudioManager.stop()
                        ActiveFlag.setActive(false)

                    }

                    else -> {}
                }
            }
        }
        // Back presses end the call through disconnect instead of popping the screen. The callback
        // is removed automatically when this fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Timber.d("OnBackPressed")
                viewModel.disconnect()
            }
        })

        // The home-button monitor exists only on matching models, and onDestroy stops it under the
        // same check.
        if (Build.MODEL.contains("AfoBot")) {
            ledManager = LedController(requireContext())
            homeButtonMonitor = HomeButtonMonitor(requireContext())
            homeButtonMonitor.start(homeButtonListener)
        }
    }

    /**
     * Property initializers run at construction, so this listener already exists when onCreate
     * passes it to the monitor. Both home and recent-apps presses end the call.
     */
    private val homeButtonListener: HomeButtonMonitor.HomeButtonListener = object : HomeButtonMonitor.HomeButtonListener {
        override fun onRecentAppsPressed() {
            Timber.d("onLongPressed")
            viewModel.disconnect()
        }

        override fun onHomePressed() {
            Timber.d("onPressed")
            viewModel.disconnect()
        }
    }

    /**
     * Requires a non-null container and a viewModel already set by onCreate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("onCreateView")
        binding = FragmentVideoCallBinding.inflate(inflater, container!!, false)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        // On view recreation, the old containers are emptied and replaced by the new binding's
        // four, so peer views can be moved across.
        for (frame in frameLayouts) {
            frame.removeAllViews()
        }
        frameLayouts.clear()

        frameLayouts.add(binding.fragmentVideoCallMainviewContainer)
        frameLayouts.add(binding.fragmentVideoCallSubview0Container)
        frameLayouts.add(binding.fragmentVideoCallSubview1Container)
        frameLayouts.add(binding.fragmentVideoCallSubview2Container)
        // Reattaches existing peer views to the new containers by their recorded slot, keeping the
        // same layout as before recreation.
        viewModel.participantManager.peersLiveData.value?.let { peers ->
            for ((i, key) in userIds.withIndex()) {
                // Skips slots holding "" or a key no longer present in peers.
                val root = peers[key]?.root ?: continue
                (root.parent as ViewGroup?)?.removeView(root)
                frameLayouts[i].addView(root)
            }
        }
        // Touching the joystick re-shows the control panel. Each direction is sent as a JSON
        // object with a single "action" field.
        JoystickController(requireContext(), binding.fragmentVideoCallJoystickRoot, binding.fragmentVideoCallHorizontalJoystickRoot, object : JoystickController.JoystickListener {
            override fun onTouch(event: MotionEvent) {
                viewModel.showControlPanel()
            }

            override fun onDirection(action: String) {
                try {
                    val obj = JSONObject()
                    obj.put("action", action)
                    viewModel.sendJoystickMessage(obj)
                } catch (e: JSONException) {
                    Timber.e(Log.getStackTraceString(e))
                }
            }
        })
        binding.fragmentVideoCallInvite.setOnClickListener {
            Timber.d("invite pressed")
            val builder = InviteDialog(requireActivity())
            val contacts: ArrayList<Contact> = ArrayList(viewModel.findInvitableContacts().values)
            // Free places up to four participants: with 3 peers, at most 1 contact can be invited.
            val capacity = 4 - viewModel.participantManager.getPeerCount()
            builder.showInviteDialog(requireContext(), contacts, capacity, object : InviteDialog.InviteListener {
                override fun onInvite(contacts: List<Contact>) {
                    // An empty selection sends nothing.
                    if (contacts.isNotEmpty()) {
                        Timber.d("onInvite $contacts")
                        viewModel.inviteContacts(contacts)
                    }
                }
            })
            // Closing the dialog shows the control panel again.
            builder.setOnDismissListener { viewModel.showControlPanel() }
        }

        // The base comes from the view model, so the counter keeps counting when the view is
        // recreated. The tick listener formats the elapsed time as HH:MM:SS, for example 3 723 000
        // ms shows 01:02:03.
        binding.chronometer.onChronometerTickListener = ElapsedTimeTickListener(binding.chronometer)
        binding.chronometer.base = viewModel.startElapsedTime
        binding.chronometer.start()

        // The panel slides in from the end edge in landscape and from the bottom in portrait.
        // Ending running transitions first stops slides from stacking. A null value hides the
        // controls.
        viewModel.controlPanelShownState.observe(viewLifecycleOwner) { isActionEnabled: Boolean? ->
            Timber.d("isActionEnabled $isActionEnabled")
            val transition = if (requireContext().resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) rightSlide else bottomSlide
            TransitionManager.endTransitions(binding.actionContainer)
            TransitionManager.beginDelayedTransition(binding.actionContainer, transition)
            binding.fragmentVideoCallHangup.visibility = if (isActionEnabled == true) View.VISIBLE else View.INVISIBLE
            binding.fragmentVideoCallToggleAudio.visibility = if (isActionEnabled == true) View.VISIBLE else View.INVISIBLE
            binding.fragmentVideoCallSwitchAudioDevice.visibility = if (isActionEnabled == true) View.VISIBLE else View.INVISIBLE
            binding.fragmentVideoCallToggleVideo.visibility = if (isActionEnabled == true) View.VISIBLE else View.INVISIBLE
            binding.fragmentVideoCallInvite.visibility = if (isActionEnabled == true) View.VISIBLE else View.INVISIBLE

            TransitionManager.endTransitions(binding.cameraStatusLayout)
            TransitionManager.beginDelayedTransition(binding.cameraStatusLayout, topSlide)
            binding.fragmentVideoCallSwitchCamera.visibility = if (isActionEnabled == true) View.VISIBLE else View.INVISIBLE
        }

        // The vertical joystick is shown only when the flag is exactly true.
        viewModel.afoBotDetectedValue.observe(viewLifecycleOwner) { isJoystickEnabled: Boolean? ->
            Timber.d("isJoystickEnabled $isJoystickEnabled")
            TransitionManager.endTransitions(binding.fragmentVideoCallJoystickRoot)
            TransitionManager.beginDelayedTransition(binding.fragmentVideoCallJoystickRoot, transitions)
            binding.fragmentVideoCallJoystickRoot.visibility = if (isJoystickEnabled == true) View.VISIBLE else View.INVISIBLE
        }

        // The horizontal joystick follows its own flag in the same way.
        viewModel.afoBot2DetectedValue.observe(viewLifecycleOwner) { isHorizontalJoystickEnabled: Boolean? ->
            Timber.d("isHorizontalJoystickEnabled $isHorizontalJoystickEnabled")
            TransitionManager.endTransitions(binding.fragmentVideoCallHorizontalJoystickRoot)
            TransitionManager.beginDelayedTransition(binding.fragmentVideoCallHorizontalJoystickRoot, transitions)
            binding.fragmentVideoCallHorizontalJoystickRoot.visibility = if (isHorizontalJoystickEnabled == true) View.VISIBLE else View.INVISIBLE
        }

        // A signal of 1 or 2 picks the matching icon; any other value, including null, shows the
        // third.
        viewModel.netQualityLiveValue.observe(viewLifecycleOwner) { signal: Int? ->
            binding.fragmentVideoCallNetQuality.setImageResource(if (signal == 1) R.drawable.ic_signal_white_1 else if (signal == 2) R.drawable.ic_signal_white_2 else R.drawable.ic_signal_white_3)
        }
        viewModel.closeMicEventValue.observe(viewLifecycleOwner, EventObserver {
            val dialogFragment: DialogFragment = BotNearDialogFragment()
            // Shows the dialog through the parent fragment manager, which the `!!` requires to be
            // non-null.
            dialogFragment.show(fragmentManager!!, BotNearDialogFragment::class.java.simpleName)
        })

        // Media and transport statistics are set up only when the site type is not "prod".
        if (ApiConfig.getSiteType() != "prod") {
            // Looking the stats fragment up first reuses the one the child fragment manager
            // restores after recreation, instead of adding a second one.
            statsFragment = childFragmentManager.findFragmentById(R.id.fragment_video_call_stats_container) as StatsFragment?
            if (statsFragment == null) {
                statsFragment = StatsFragment()

                // The stats fragment starts hidden; tapping the main container toggles it.
                childFragmentManager.beginTransaction().run {
                    add(R.id.fragment_video_call_stats_container, statsFragment!!)
                    hide(statsFragment!!)
                    commit()
                }
            }
            // Each of these observers throws on a null emission because of the `!!`.
            viewModel.statsLive.observe(viewLifecycleOwner) { stats: StatsReport? -> statsFragment!!.updateMediaStats(stats!!) }
            viewModel.transportStatsLive.observe(viewLifecycleOwner) { transport: TransportStats? -> statsFragment!!.updateTransportStats(transport!!) }
            viewModel.qualityLimitation.observe(viewLifecycleOwner) { s: String? -> statsFragment!!.setQualityLimit(s!!) }

            binding.mainContainer.setOnClickListener {
                val statsFragment = statsFragment!!
                childFragmentManager.beginTransaction().run {
                    if (statsFragment.isHidden) {
                        show(statsFragment)
                    } else {
                        hide(statsFragment)
                    }
                    commit()
                }
            }
        }

        val image = when (appRTCAudioManager.selectedAudioDevice) {
            AppRTCAudioManager.AudioDevice.SPEAKER_PHONE -> R.drawable.speaker_on
            else -> R.drawable.receiver_on
        }
        binding.fragmentVideoCallSwitchAudioDevice.setImageResource(image)
        updateSpeakerIcon(appRTCAudioManager.selectedAudioDevice)

        // Keeps the speaker icon in step with later audio-device changes.
        appRTCAudioManager.setAudioDeviceListener(object : AppRTCAudioManager.AudioDeviceListener {
            override fun onAudioDeviceChanged(selectedAudioDevice: AppRTCAudioManager.AudioDevice,
                                              availableAudioDevices: Set<AppRTCAudioManager.AudioDevice>) {
                updateSpeakerIcon(selectedAudioDevice)
            }
        })

        return binding.root
    }
    /**
     * Wired headset and Bluetooth show the headset icon, the earpiece shows the receiver icon, and
     * anything else shows the speaker icon. The speaker icon is dimmed to half alpha when none of
     * wired headset, Bluetooth or earpiece is available.
     */
    private fun updateSpeakerIcon(device: AppRTCAudioManager.AudioDevice) {
        binding.fragmentVideoCallSwitchAudioDevice.run {
            alpha = 1f
            when (device) {
                AppRTCAudioManager.AudioDevice.WIRED_HEADSET, AppRTCAudioManager.AudioDevice.BLUETOOTH -> {
                    setImageResource(R.drawable.head_on)
                }


                AppRTCAudioManager.AudioDevice.EARPIECE -> {
                    setImageResource(R.drawable.receiver_on)

                }

                else -> {
                    setImageResource(R.drawable.speaker_on)
                    alpha = if (appRTCAudioManager.hasWiredHeadset() || appRTCAudioManager.isBluetoothAvailable() || appRTCAudioManager.isEarpieceAvailable()) 1f else .5f
                }
            }
        }
    }

    /**
     * Unregisters the receiver registered in onCreate and drops the slot bookkeeping. Audio is
     * stopped here as well as at COMPLETE.
     */
    override fun onDestroy() {
        Timber.d("onDestroy")
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(rejectReceiver)
        frameLayouts.clear()
        userIds.clear()
        appRTCAudioManager.stop()
        if (Build.MODEL.contains("AfoBot")) {
            homeButtonMonitor.stop()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Takes no arguments, because all call parameters are read from the activity's intent in
         * onCreate.
         */
        fun create(): VideoCallFragment {
            return VideoCallFragment()
        }
    }

}
