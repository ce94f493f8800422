/*
 * Shows the caller's waiting screen for an outgoing peek call and passes its outcome on. onCreate
 * obtains an OutgoingPeekViewModel from CallingActivity and routes back presses to its cancel(),
 * along with home and recent-apps presses on one device model. onCreateView binds the layout,
 * observes connectionState, and then starts the call from the activity's intent extras. On
 * COMPLETE it opens VideoCallActivity with the session details, while FAILED, CANCELED, REJECTED
 * and TIMEOUT clear state and finish the activity.
 */
package com.zendavel.videocall.ui.outgoingpeek

import timber.log.Timber
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import com.zendavel.videocall.CallingActivity
import com.zendavel.videocall.VideoCallActivity
import com.zendavel.videocall.binding.FragmentOutgoingPeekBinding
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.ui.BaseCallFragment
import com.zendavel.videocall.util.ActiveFlag
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.HomeButtonMonitor

class OutgoingPeekFragment : BaseCallFragment() {

    /**
     * Home and recent-apps presses are handled like back, and each one cancels the call through
     * the view model.
     */
    private val pressListener = object : HomeButtonMonitor.HomeButtonListener {
        override fun onHomePressed() {
            Timber.d("onLongPressed")
            (baseViewModel as OutgoingPeekViewModel).cancel()
        }

        override fun onRecentAppsPressed() {
            Timber.d("onPressed")
            (baseViewModel as OutgoingPeekViewModel).cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        // Scanning is switched off before super.onCreate runs, and onDeviceFound below ignores any
        // results.
        scanEnabled = false

        super.onCreate(savedInstanceState)

        val activity = requireActivity() as CallingActivity
        activity.setCurrentFragment(this)

        baseViewModel = activity.getViewModel(this, OutgoingPeekViewModel::class.java)

        activity.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Timber.d("OnBackPressed")
                (baseViewModel as OutgoingPeekViewModel).cancel()
            }
        })

        // The hardware home button is only watched on AfoBot devices
        if (Build.MODEL.contains("AfoBot")) {
            // The monitor is kept in homeButtonMonitor so onDestroy can stop it. That stop runs
            // under the same model check, because the monitor only exists when it was started
            // here.
            homeButtonMonitor = HomeButtonMonitor(requireContext()).apply { start(pressListener) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = baseViewModel as OutgoingPeekViewModel

        val binding = FragmentOutgoingPeekBinding.inflate(inflater, container, false).apply {
            lifecycleOwner = this@OutgoingPeekFragment
            this.viewModel = viewModel
        }

        // The observer is registered before viewModel.start below, so every state the call
        // produces is observed.
        viewModel.connectionState.observe(this, { state ->
            Timber.d("CallingState $state")
            if (state == null) return@observe
            when (state) {
                CallingState.COMPLETE -> {
                    val activity = requireActivity() as CallingActivity
                    val intent = Intent(requireContext(), VideoCallActivity::class.java)
                    intent.setPackage(requireContext().packageName)
                    intent.putExtra("function_type", CallFunctionType.REMOTE_VIEW)
                    intent.putExtra("extra_host", viewModel.roomId)
                    intent.putExtra("extra_self", viewModel.localName)
                    intent.putExtra("extra_partner", viewModel.partnerId)
                    intent.putExtra("extra_session", viewModel.localCode)
                    // The answer type follows initialVideoEnabled: VIDEO when it is true, AUDIO
                    // otherwise.
                    intent.putExtra("answer_type", if (viewModel.initialVideoEnabled) CallType.VIDEO else CallType.AUDIO)
                    // The call type is forwarded unchanged from the intent that opened
                    // CallingActivity.
                    intent.putExtra("call_type", activity.intent.getSerializableExtra("call_type"))
                    intent.putExtra("extra_contacts", viewModel.contactMap as HashMap<String, Contact>)
                    startActivity(intent)
                    // Pending handler work is dropped and the view model is cleared before
                    // finishing. Unlike the end-state branch below, this branch leaves ActiveFlag
                    // and CallStateHolder untouched.
                    getHandler().removeCallbacksAndMessages(null)
                    viewModel.clear()
                    activity.finish()
                }
                CallingState.FAILED,
                CallingState.CANCELED,
                CallingState.REJECTED,
                CallingState.TIMEOUT -> {
                    val activity = requireActivity() as CallingActivity
                    // Every end state tears down the same way: pending handler work is dropped,
                    // the view model is cleared, ActiveFlag is reset, the activity finishes and
                    // CallStateHolder is told the call ended.
                    getHandler().removeCallbacksAndMessages(null)
                    viewModel.clear()
                    ActiveFlag.setActive(false)
                    activity.finish()
                    CallStateHolder.getInstance(requireContext()).onCallEnded()
                }
                else -> {}
            }
        })

        val intent = requireActivity().intent
        val host = intent.getStringExtra("extra_host")
        val partnerId = intent.getStringExtra("extra_partner")
        val partnerName = intent.getStringExtra("extra_partner_name")
        val partnerAvatarUrl = intent.getStringExtra("extra_partner_avatar_url")
        // The contacts extra is cast without a null check, so the starting intent must carry it.
        val partnerMap = intent.getSerializableExtra("extra_contacts") as Map<String, Contact>
        viewModel.start(host, partnerId, partnerName, partnerAvatarUrl, partnerMap)

        return binding.root
    }

    override fun onDeviceFound(received: String) {}

    override fun onDestroy() {
        if (Build.MODEL.contains("AfoBot")) {
            homeButtonMonitor.stop()
        }
        super.onDestroy()
    }
}
