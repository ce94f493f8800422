/*
 * Drives the incoming-call screen. It reads the call details from the hosting CallingActivity's
 * intent, starts IncomingCallViewModel with them, and reacts to the model's connectionState. An
 * answered state answers at once or after a permission request. A complete state launches
 * VideoCallActivity with the call details. Any ending state clears the model, marks the call
 * inactive, closes the activity and releases CallManager. Back presses and, on AfoBot models, home
 * and recent-apps presses all reject the call. onCreate must run before onCreateView, because it
 * assigns baseViewModel, which the view code casts.
 */
package com.zendavel.videocall.ui.incomingcall

import timber.log.Timber
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendavel.videocall.CallingActivity
import com.zendavel.videocall.VideoCallActivity
import com.zendavel.videocall.binding.FragmentIncomingCallBinding
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.ui.BaseCallFragment
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallManager
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.HomeButtonMonitor

public class IncomingCallFragment : BaseCallFragment() {

    private lateinit var binding: FragmentIncomingCallBinding
    private lateinit var myAdapter: BaseCallFragment.ReceivedAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private val pendingCallers = ArrayList<String>()

    /**
     * Both presses reject, so leaving the screen by either button ends the call instead of leaving
     * it ringing.
     */
    private val callStateListener = object : HomeButtonMonitor.HomeButtonListener {
        override fun onRecentAppsPressed() {
            Timber.d("onLongPressed")
            (baseViewModel as IncomingCallViewModel).reject()
        }

        override fun onHomePressed() {
            Timber.d("onPressed")
            (baseViewModel as IncomingCallViewModel).reject()
        }
    }

    /**
     * Each found device name is kept and later passed to VideoCallActivity as
     * extra_discovered_bot.
     */
    override fun onDeviceFound(received: String) {
        discoveredBots.add(received)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        super.onCreate(savedInstanceState)
        // Registers this fragment with the activity and obtains the view model before any view is
        // created.
        with(requireActivity() as CallingActivity) {
            setCurrentFragment(this@IncomingCallFragment)
            baseViewModel = getViewModel(this@IncomingCallFragment, IncomingCallViewModel::class.java)
            // The callback is tied to this fragment's lifecycle, so it stops intercepting back
            // presses once the fragment is destroyed.
            onBackPressedDispatcher.addCallback(this@IncomingCallFragment,
                    object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            Timber.d("OnBackPressed")
                            (baseViewModel as IncomingCallViewModel).reject()
                        }
                    })
        }
        // Home button handling is only needed on AfoBot devices
        if (android.os.Build.MODEL.contains("AfoBot")){
            // The monitor is created only here; onDestroy repeats the same model check, so stop is
            // called only when start ran.
            homeButtonMonitor = HomeButtonMonitor(requireContext()).apply {
                start(callStateListener)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val viewModel = baseViewModel as IncomingCallViewModel

        binding = FragmentIncomingCallBinding.inflate(inflater, container, false).apply {
            lifecycleOwner = this@IncomingCallFragment
            this.viewModel = viewModel
            // Null states are ignored, and states not listed below fall through without action.
            viewModel.connectionState.observe(this@IncomingCallFragment, object : Observer<CallingState?> {
                override fun onChanged(callingState: CallingState?) {
                    Timber.d("CallingState $callingState")
                    if (callingState != null) {
                        when (callingState) {
                            CallingState.ANSWERED -> {
                                with(requireActivity() as CallingActivity) {
                                    // Comparing with true sends any result other than true to the
                                    // permission request.
                                    if (hasPermissions() == true) {
                                        viewModel.answer()
                                    } else {
                                        // Request code 2 is matched in onPermissionDenied, so only
                                        // a denial of this request rejects the call.
                                        requestPermissions(2,
                                                object : CallingActivity.PermissionCallback {
                                                    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
                                                        Timber.d("onRequestPermissionsResult $requestCode $granted")
                                                        if (granted) {
                                                            viewModel.answer()
                                                        } else {
                                                            viewModel.reject()
                                                        }
                                                    }

                                                    override fun onPermissionDenied(requestCode: Int) {
                                                        if (requestCode == 2) {
                                                            viewModel.reject()
                                                        }
                                                    }
                                                })
                                    }
                                }
                            }
                            CallingState.COMPLETE -> {
                                checkAverageRssi()

                                with(requireActivity() as CallingActivity) {
                                     Intent(requireContext(), VideoCallActivity::class.java).apply {
                                         // Restricts the intent to this app's own package.
                                         setPackage(requireContext().packageName)
                                         putExtra("function_type", CallFunctionType.VIDEO_CALL_INCOMING)
                                         putExtra("extra_host", viewModel.roomId)
                                         putExtra("extra_self", viewModel.localName)
                                         putExtra("extra_partner", viewModel.partnerId)
                                         putExtra("extra_session", viewModel.localCode)
                                         putExtra("answer_type", viewModel.answerType)
                                         // call_type is forwarded unchanged from the intent that
                                         // opened CallingActivity.
                                         putExtra("call_type", intent.getSerializableExtra("call_type"))
                                         putExtra("extra_contacts", viewModel.contactMap as HashMap<*, *>)
                                         putExtra("extra_discovered_bot", discoveredBots.toTypedArray())
                                     }.also {
                                         this@IncomingCallFragment.startActivity(it)
                                         // The model is cleared only after the activity start is
                                         // requested, because the extras above read its fields
                                         // first.
                                         viewModel.clear()
                                         finish()
                                     }
                                }
                            }
                            CallingState.REJECTED, CallingState.CANCELED, CallingState.TIMEOUT, CallingState.FAILED -> {
                                viewModel.clear()

                                with(requireActivity() as CallingActivity){
                                    CallStateHolder.setActive(false)
                                    finish()
                                }

                                CallManager.getInstance(requireContext()).release()
                            }
                            else -> {}
                        }
                    }
                }
            })

        }

        with(requireActivity() as CallingActivity){
            val sourceHost = intent.getStringExtra("extra_host")
            val discoveredBot = intent.getStringExtra("extra_partner")
            val remoteUrl = intent.getStringExtra("extra_partner_name")
            val localCode = intent.getStringExtra("extra_session")
            // A missing extra_timeout falls back to 30.
            val timeout = intent.getIntExtra("extra_timeout", 30)
            // extra_contacts must be present, since a missing extra yields null and the cast to a
            // non-null Map then throws.
            val contactMap = intent.getSerializableExtra("extra_contacts") as Map<String, Contact>

            // The string extras passed here are null when absent from the intent.
            viewModel.start(sourceHost, discoveredBot, remoteUrl, localCode, timeout, contactMap)
        }

        myAdapter = BaseCallFragment.ReceivedAdapter(requireContext())
        linearLayoutManager = LinearLayoutManager(requireContext())

        binding.recycler.adapter = myAdapter
        binding.recycler.layoutManager = linearLayoutManager
        // Draws a separator between the vertically stacked rows.
        binding.recycler.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        return binding.root
    }

    override fun onDestroy() {
        if (android.os.Build.MODEL.contains("AfoBot")){
            homeButtonMonitor.stop()
        }
        super.onDestroy()
    }
}
