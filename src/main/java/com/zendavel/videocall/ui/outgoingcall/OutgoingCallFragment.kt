/*
 * Runs the caller's waiting screen. It takes the call details from the hosting CallingActivity's
 * intent, starts the call on OutgoingCallViewModel and reacts to each connectionState change. An
 * end state closes the activity and stops the ringtone, while COMPLETE hands the call details and
 * the devices reported through onDeviceFound to VideoCallActivity. Back presses cancel the call,
 * and so do home and recent-apps presses on devices whose model name contains "AfoBot". onCreate
 * must run first, because it sets the baseViewModel that onCreateView and every listener cast to
 * OutgoingCallViewModel.
 */
package com.zendavel.videocall.ui.outgoingcall

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.log.Logger
import com.zendavel.videocall.CallingActivity
import com.zendavel.videocall.VideoCallActivity
import com.zendavel.videocall.binding.FragmentOutgoingCallBinding
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.ui.BaseCallFragment
import com.zendavel.videocall.util.ActiveFlag
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallSoundManager
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.HomeButtonMonitor
import java.io.Serializable

class OutgoingCallFragment : BaseCallFragment() {
    private lateinit var binding: FragmentOutgoingCallBinding
    private lateinit var myAdapter: ReceivedAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Created for every instance but started only on the model-checked devices in onCreate. Both
     * presses cancel the call the same way as Back.
     */
    private val pressListener = object : HomeButtonMonitor.HomeButtonListener {
        override fun onRecentAppsPressed() {
            Logger.debug("onLongPressed")
            val viewModel =
                baseViewModel as OutgoingCallViewModel
            viewModel.cancelCall()
        }

        override fun onHomePressed() {
            Logger.debug("onPressed")
            val viewModel =
                baseViewModel as OutgoingCallViewModel
            viewModel.cancelCall()
        }
    }

    /**
     * Collects each reported device name so it can be forwarded as extra_discovered_bot once the
     * call completes.
     */
    override fun onDeviceFound(received: String) {
        discoveredBots.add(received)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.debug("onCreate")
        super.onCreate(savedInstanceState)
        // Registers this fragment with the activity before asking it for the view model, which is
        // the object all later casts expect.
        val activity = requireActivity() as CallingActivity
        activity.setCurrentFragment(this)
        baseViewModel = activity.getViewModel(
            this, OutgoingCallViewModel::class.java
        )
        activity.onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Logger.debug("OnBackPressed")
                    val viewModel =
                        baseViewModel as OutgoingCallViewModel
                    viewModel.cancelCall()
                }
            })
        // The monitor is created only here, so onDestroy repeats the same model check before
        // stopping it.
        if (Build.MODEL.contains("AfoBot")) {
            homeButtonMonitor = HomeButtonMonitor(requireContext())
            homeButtonMonitor.start(pressListener)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val outgoingViewModel: OutgoingCallViewModel = baseViewModel as OutgoingCallViewModel
        // The binding gets this fragment as lifecycle owner, so its layout follows the view
        // model's LiveData.
        binding = FragmentOutgoingCallBinding.inflate(inflater, container, false).apply {
            lifecycleOwner = this@OutgoingCallFragment
            viewModel = outgoingViewModel
        }
        // Observed with the fragment itself as owner, so updates stop when the fragment is
        // destroyed rather than when its view is.
        outgoingViewModel.connectionState.observe(this,
            object : Observer<CallingState> {
                override fun onChanged(callingState: CallingState?) {
                    Logger.debug("CallingState $callingState")
                    if (callingState != null) {
                        when (callingState) {
                            // Every end state tears down the same way. Pending handler work is
                            // dropped and the view model is cleared, ActiveFlag is reset, the
                            // activity finishes and the ringtone stops.
                            CallingState.FAILED, CallingState.CANCELED, CallingState.REJECTED, CallingState.TIMEOUT -> {
                                getHandler().removeCallbacksAndMessages(null)
                                outgoingViewModel.clear()
                                val activity = requireActivity() as CallingActivity
                                ActiveFlag.setActive(false)
                                activity.finish()
                                CallSoundManager.getInstance(requireContext()).stopRingtone()
                            }

                            // Unlike the end states, this path leaves ActiveFlag and the ringtone
                            // as they are and passes the call on to VideoCallActivity.
                            CallingState.COMPLETE -> {
                                checkAverageRssi()
                                val activity = requireActivity() as CallingActivity
                                val intent = Intent(requireContext(), VideoCallActivity::class.java)
                                intent.setPackage(requireContext().packageName)
                                intent.putExtra(
                                    "function_type",
                                    CallFunctionType.VIDEO_CALL_OUTGOING
                                )
                                intent.putExtra("extra_host", outgoingViewModel.roomId)
                                intent.putExtra("extra_self", outgoingViewModel.localName)
                                intent.putExtra(
                                    "extra_partner",
                                    outgoingViewModel.partnerId
                                )
                                intent.putExtra(
                                    "extra_session",
                                    outgoingViewModel.localCode
                                )
                                // The answer type follows initialVideoEnabled: VIDEO when it is
                                // true, otherwise AUDIO. call_type is copied unchanged from this
                                // activity's own intent.
                                intent.putExtra(
                                    "answer_type",
                                    (if (outgoingViewModel.initialVideoEnabled) CallType.VIDEO else CallType.AUDIO) as Serializable
                                )
                                intent.putExtra(
                                    "call_type",
                                    activity.intent.getSerializableExtra("call_type")
                                )
                                intent.putExtra(
                                    "extra_contacts",
                                    outgoingViewModel.contactMap as HashMap<*, *>
                                )
                                intent.putExtra(
                                    "extra_discovered_bot",
                                    discoveredBots.toTypedArray()
                                )
                                // The new activity is started before this one finishes, and the
                                // handler and view model are cleared in between.
                                startActivity(intent)
                                getHandler().removeCallbacksAndMessages(null)
                                outgoingViewModel.clear()
                                activity.finish()
                            }

                            else -> {}
                        }
                    }
                }
            })
        // extra_host and extra_partner must be present, since !! throws otherwise. The name and
        // avatar may be null and are passed on as such.
        val intent = requireActivity().intent
        val roomId = intent.getStringExtra("extra_host")!!
        val partnerId = intent.getStringExtra("extra_partner")!!
        val partnerName = intent.getStringExtra("extra_partner_name")
        val partnerAvatarUrl = intent.getStringExtra("extra_partner_avatar_url")
        // The contacts and call type are required as well: each cast throws if its extra is absent
        // or of another type.
        val contactMap = intent.getSerializableExtra("extra_contacts") as Map<String, Contact>
        val callType = intent.getSerializableExtra("call_type") as CallType
        outgoingViewModel.startCall(
            roomId,
            partnerId,
            partnerName,
            partnerAvatarUrl,
            contactMap,
            callType
        )
        // Shows ReceivedAdapter's items in a vertical list with dividers between rows.
        binding.apply {
            myAdapter = ReceivedAdapter(requireContext())
            linearLayoutManager = LinearLayoutManager(requireContext())
            recycler.adapter = myAdapter
            recycler.layoutManager = linearLayoutManager
            recycler.addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
            )
        }
        return binding.root
    }

    /**
     * Stops the home-button monitor under the same model check that started it, before the base
     * class is torn down.
     */
    override fun onDestroy() {
        if (Build.MODEL.contains("AfoBot")) {
            homeButtonMonitor.stop()
        }
        Logger.debug("onoDestroy")
        super.onDestroy()
    }
}
