/*
 * Lists support contacts loaded by SupportInfoViewModel and starts an outgoing audio call to the
 * one tapped. The view model is created in onCreateView. Its loading flag and list LiveData are
 * observed in onActivityCreated with viewLifecycleOwner. The loading flag shows or hides a
 * progress dialog. The first list builds the adapter and RecyclerView setup, and later lists only
 * replace its data. A tap stores the call target in fields, then checks camera and microphone
 * permissions. With permissions it calls directly; with a recorded denial it shows a message;
 * otherwise it requests them, and the result callback reuses the stored fields. makeCall does
 * nothing while a call is active, loads contacts, then starts CallingActivity.
 */
package com.zendavel.afotalk.setting.user

import timber.log.Timber
import android.Manifest
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.ContactLoader
import com.zendavel.afotalk.utils.PermissionPrefs
import com.zendavel.videocall.CallingActivity
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.CallType

class SupportFragment : BaseFragment() {

    /**
     * Set to null when the view is destroyed, so the next list after the view is recreated builds
     * a new adapter on the new RecyclerView.
     */
    private var adapter: SupportInfoAdapter? = null
    private lateinit var viewModel: SupportInfoViewModel
    private var loadingDialog: ProgressDialogFragment? = null

    private val permissionHelper by lazy {
        PermissionPrefs.getInstance(mainActivity.applicationContext)
    }

    // Make call
    private lateinit var host: String
    /**
     * These hold the call target across the asynchronous permission request. They are lateinit:
     * they are set in checkPermissionsAndCall before any request is made, so the result handler
     * can read them.
     */
    private lateinit var callee: String
    private lateinit var calleeName: String
    private lateinit var calleeAvatarUrl: String

    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Same request code as in checkPermissionsAndCall; other codes are ignored.
            901 -> {
                if (mainActivity.checkPermissionsGranted(permissions, grantResults)) {
                    Timber.d("Make call")
                    makeCall(host, callee, calleeName, calleeAvatarUrl, CallType.AUDIO)
                } else {
                    // On refusal the activity is passed the results so it can record the denial
                    // that checkPermissionsAndCall later reads.
                    mainActivity.updatePermissionRationale(permissions, grantResults)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setMode(MainPageTarget.BACK)
        setToolbarTitle(getString(R.string.talksettings_support))

        // Loading starts before the observers attach; LiveData hands its latest value to an
        // observer once it becomes active, so an early value still arrives.
        viewModel.loadSupportInfos()
        viewModel.getLoadingState().observe(
            viewLifecycleOwner,
            object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    // A null value throws here.
                    if (t!!) {
                        // The dialog instance is reused while it exists, so repeated true values
                        // show the same one.
                        if (loadingDialog == null) {
                            loadingDialog = ProgressDialogFragment()
                        }
                        loadingDialog?.show(fragmentManager!!, "LoadingDialog")
                    } else {
                        // The dialog is dismissed, even while its show is still pending, then
                        // dropped, so the next true value creates a fresh one.
                        if (loadingDialog != null) {
                            loadingDialog?.dismiss()
                            loadingDialog = null
                        }
                    }
                }
            }
        )

        viewModel.getSupportInfosLiveData().observe(
            viewLifecycleOwner,
            object : Observer<MutableList<SupportInfoViewModel.SupportInfo>> {
                override fun onChanged(t: MutableList<SupportInfoViewModel.SupportInfo>?) {
                    // A null list throws here.
                    updateSupportList(t!!)
                }
            }
        )
    }

    override fun initViews() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Assigned here because onActivityCreated, which runs later, uses it at once.
        viewModel = obtainViewModel(this, SupportInfoViewModel::class.java)
        viewModel.activity = requireActivity()
        val rootView = inflater.inflate(R.layout.fragment_support, container, false)
        return rootView
    }

    private fun onItemClick(info: SupportInfoViewModel.SupportInfo) {
        // The device id serves as both host and callee.
        checkPermissionsAndCall(
            info.deviceId,
            info.deviceId,
            info.name,
            info.avatarGm
        )
    }

    private fun updateSupportList(infos: MutableList<SupportInfoViewModel.SupportInfo>) {
        // Only the first list sets up the adapter, layout manager and divider; later lists go
        // through setList, so the decoration is not added twice.
        if (adapter == null) {
            adapter = SupportInfoAdapter(context!!, infos, ::onItemClick)
            view!!.findViewById<RecyclerView>(ViewIdResources.support_recyclerview).adapter = adapter

            val llm = LinearLayoutManager(mainActivity)
            llm.setOrientation(LinearLayoutManager.VERTICAL)
            view!!.findViewById<RecyclerView>(ViewIdResources.support_recyclerview).setLayoutManager(llm)

            // add divider
            val dividerItemDecoration = DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL)
            val dividerDrawable = ContextCompat.getDrawable(mainActivity, R.drawable.shape_divider)
            // The divider is inset left and right by the item padding, so it does not span the
            // full width.
            val insetMargin = resources.getDimensionPixelSize(R.dimen.member_item_padding_lr)
            val insetDrawable = InsetDrawable(dividerDrawable, insetMargin, 0, insetMargin, 0)
            dividerItemDecoration.setDrawable(insetDrawable)
            view!!.findViewById<RecyclerView>(ViewIdResources.support_recyclerview).addItemDecoration(dividerItemDecoration)
        } else {
            adapter?.setList(infos)
        }
    }

    private fun checkPermissionsAndCall(
        host: String,
        callee: String,
        calleeName: String,
        calleeAvatarUrl: String
    ) {
        Timber.d("Check permission before make call.")
        this.host = host
        this.callee = callee
        this.calleeName = calleeName
        this.calleeAvatarUrl = calleeAvatarUrl
        if (mainActivity.hasPermissions(requiredPermissions)) {
            makeCall(
                host, callee,
                calleeName,
                calleeAvatarUrl,
                CallType.AUDIO
            )
        } else {
            // Denial flags come from PermissionPrefs. If either is set, a message is shown instead
            // of asking again.
            if (permissionHelper.cameraDenied || permissionHelper.recordAudioDenied) {
                Timber.e("Some Permission Permanently Denied.")
                showMessageDialog(requireActivity(), getString(R.string.permission_msg_request_microphone))
            } else {
                requestPermissions(
                    requiredPermissions,
                    901
                )
            }
        }
    }

    private fun makeCall(
        host: String,
        partner: String,
        partnerName: String,
        partnerAvatarUrl: String,
        callType: CallType
    ) {
        Timber.d("makeCall, $host, ${partner}")

        // A call that is ringing or in progress makes this tap do nothing.
        if (CallStateHolder.activeFlag.isCalling() || CallStateHolder.activeFlag.isInCall()) {
            Timber.e("VideoCall is calling, ignore this make call.")
            return
        }

        val callIntent = Intent(context, CallingActivity::class.java)
        // setPackage limits the intent to this app's own package.
        callIntent.setPackage(context!!.packageName)
        callIntent.putExtra("function_type", CallFunctionType.VIDEO_CALL_OUTGOING)
        callIntent.putExtra("extra_host", host)
        callIntent.putExtra("extra_partner", partner)
        callIntent.putExtra("extra_partner_name", partnerName)
        callIntent.putExtra("extra_partner_avatar_url", partnerAvatarUrl)
        callIntent.putExtra("call_type", callType)
        // NEW_TASK is added because the intent is launched with flags for a separate task.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Contacts load asynchronously, and the activity starts only from the callback. The map
        // must be a non-null HashMap, or the cast throws.
        ContactLoader.getInstance(context).loadContacts(host, partner, object : ContactLoader.ContactsCallback {
            override fun onContactsLoaded(contacts: MutableMap<String, Contact>?) {
                callIntent.putExtra("extra_contacts", contacts as HashMap<String, Contact>)
                mainActivity.startActivity(callIntent)
            }
        })
    }

    companion object {
        fun newInstance(): SupportFragment {
            return SupportFragment()
        }

        /**
         * Both permissions are required before a call, even though the call type is audio.
         */
        private val requiredPermissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }
}
