/*
 * Shows the main screen for one AfoBot device, whose id arrives in the fragment arguments. It
 * lists that device's members and opens call, remote view, remote desktop, album, notification and
 * settings screens. LiveData from the shared view model feeds observers that resolve the selected
 * device, rebuild the member list and toggle the unread badge. Call actions store their target in
 * fields before asking for runtime permissions, so onRequestPermissionsResult can resume the same
 * action. Views are looked up through a per-view cache that onDestroyView clears.
 */
package com.zendavel.afotalk.main

import timber.log.Timber
import android.Manifest
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.ui.list.PhotoListActivity
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.dialog.AccountBottomSheetDialogFragment
import com.zendavel.afotalk.dialog.CallBottomSheetDialogFragment
import com.zendavel.afotalk.fcm.FcmMessageData
import com.zendavel.afotalk.helpers.addFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.notification.NotificationFragment
import com.zendavel.afotalk.receiver.BindingPreferences
import com.zendavel.afotalk.remotedesktop.RemoteDesktopRequestActivity
import com.zendavel.afotalk.setting.afobot.AfoBotMemberAdapter
import com.zendavel.afotalk.setting.afobot.AfobotSettingFragment
import com.zendavel.afotalk.setting.user.AccountFragment
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.ContactLoader
import com.zendavel.afotalk.utils.PermissionPrefs
import com.zendavel.videocall.CallingActivity
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.CallType

class MainFragment : BaseFragment() {

    companion object Factory {

        /**
         * Video calls need both camera and microphone; the voice and remote desktop sets below
         * need only the microphone.
         */
        private val CAMERA_AND_MICROPHONE_PERMISSIONS = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)
        private val VOICE_CALL_PERMISSIONS = arrayOf(
                Manifest.permission.RECORD_AUDIO)

        private val REMOTE_DESKTOP_PERMISSIONS = arrayOf(
                Manifest.permission.RECORD_AUDIO)

        /**
         * Stores the id under "extra_device_id", the key onActivityCreated reads back; creating
         * the fragment any other way leaves that key missing.
         */
        fun newInstance(afoBotDeviceId: String): MainFragment {
            return MainFragment().apply {
                setArguments(Bundle().apply {
                    putString("extra_device_id", afoBotDeviceId)
                })
            }
        }
    }

    /**
     * Taken from the host activity in onActivityCreated, so the fragment shares one view model
     * with the activity.
     */
    private lateinit var mainViewModel: AfoBotViewModel
    /**
     * Every observer compares incoming data against this id, so it must be assigned before the
     * observers are registered.
     */
    private lateinit var afoBotDeviceId: String

    /**
     * Stays null until deviceListObserver finds a device whose deviceId matches afoBotDeviceId;
     * the many !! reads below depend on that match having happened.
     */
    private var selectedDevice: AfobotDeviceInfo? = null
    private var memberAdapter: AfoBotMemberAdapter? = null

    //region Permission request
    private lateinit var host: String
    /**
     * The callee fields hold the pending call target across the system permission dialog; the
     * check methods assign them before requesting, and onRequestPermissionsResult reads them back.
     */
    private lateinit var callee: String
    private lateinit var calleeName: String
    private lateinit var calleeAvatarUrl: String
    //endregion

    private var isHostDevice = false

    // Views looked up by id, cached until the view is destroyed.
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Both helpers are lazy because mainActivity is only usable once the fragment is attached.
     */
    private val deviceInfoHelperLazy = lazy {
        AppPreferences.obtain(mainActivity)
    }

    private val permissionCheckerLazy = lazy {
        PermissionPrefs.getInstance(mainActivity)
    }

    private fun getPermissionChecker() = permissionCheckerLazy.value
    private fun getDeviceInfoHelperInstance() = deviceInfoHelperLazy.value

    /**
     * Any push message aimed at this device shows the unread dot; only unreadCountObserver can
     * hide it again.
     */
    private val fcmObserver = Observer<FcmMessageData> {

        if (it.targetDeviceId == afoBotDeviceId) {
            getCachedView<View>(R.id.notification_unread)!!.visibility = View.VISIBLE
        }
    }

    /**
     * firstOrNull leaves selectedDevice null when the list has no matching device, for example
     * after the device is removed.
     */
    private val deviceListObserver = Observer<List<AfobotDeviceInfo>> { devices ->

        selectedDevice = devices?.firstOrNull {
            it.deviceId == afoBotDeviceId
        }

        // The title is set only when the back stack is empty, so a fragment added on top keeps its
        // own toolbar title.
        if (mainActivity.supportFragmentManager.backStackEntryCount == 0 && selectedDevice != null) {
            setToolbarTitle(title = selectedDevice?.displayName!!)
        }
    }

    /**
     * Only this device's entry in the map is used; a missing key passes null, and updateMemberList
     * then does nothing.
     */
    private val memberMapObserver = Observer<HashMap<String, List<AfotalkDeviceInfo>>> { map ->
        updateMemberList(map[afoBotDeviceId])
    }

    /**
     * A count of 0 hides the dot; any positive count, such as 3, shows it.
     */
    private val unreadCountObserver = Observer<Long> { unread ->
        getCachedView<View>(R.id.notification_unread)!!.visibility =
                if (unread > 0L) View.VISIBLE else View.GONE
    }

    /**
     * The first member's online flag is kept in isHostDevice and later becomes the online state of
     * the host entry that updateMemberList inserts.
     */
    private val memberListObserver = Observer<List<AfotalkDeviceInfo>> {
        isHostDevice = it[0].isOnline
        memberAdapter?.setList(it)
    }

    /**
     * Inserts the host device at the front when it is missing, sorts the list, creates or
     * refreshes the adapter, and then asks the view model to check tunnel status for the sorted
     * members.
     */
    private fun updateMemberList(allMemberList: List<AfotalkDeviceInfo>?) {
        // The host entry is added to the list object held in the map itself. Later emissions of
        // the same map therefore already contain it, and the firstOrNull check skips a second
        // insert.
        if (allMemberList != null) {

            // Append the host device into the member list
            if (allMemberList.firstOrNull { it.deviceId == selectedDevice?.deviceId!! } == null) {
                (allMemberList as ArrayList).add(0, AfotalkDeviceInfo(
                        selectedDevice?.id!!,
                        selectedDevice?.deviceId!!,
                        "",
                        "",
                        "",
                        selectedDevice?.displayName!!,
                        "",
                        selectedDevice?.deviceId!!,
                        selectedDevice?.deviceCode!!,
                        selectedDevice?.avatarEtag!!,
                        selectedDevice?.avatarGlobal!!,
                        selectedDevice?.avatarCn!!,
                        selectedDevice?.deviceType!!,
                        selectedDevice?.modelName!!,
                        selectedDevice?.deviceToken!!,
                        isHostDevice))
            }

            // Sort the member list by role and device type
            val sortedList = allMemberList
                .sortedWith(FirstKeyComparator())
                .sortedWith(SecondKeyComparator())

            // The first call sets up the adapter, layout manager and inset divider. Later calls
            // only swap the list, so repeated emissions do not stack extra dividers.
            if (memberAdapter == null) {
                memberAdapter = AfoBotMemberAdapter(mainActivity, sortedList, ::onMemberItemClick)
                memberAdapter!!.showAfobotBadge = true
                getCachedView<RecyclerView>(R.id.recyclerview_afobot_member)!!.adapter = memberAdapter

                val mLayoutManager = LinearLayoutManager(mainActivity)
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
                getCachedView<RecyclerView>(R.id.recyclerview_afobot_member)!!.layoutManager = mLayoutManager

                val divider = DividerItemDecoration(mainActivity, LinearLayoutManager.VERTICAL)
                // The divider is inset on the left and right by the item padding, so separator
                // lines line up with the row content.
                divider.setDrawable(InsetDrawable(
                    ContextCompat.getDrawable(mainActivity, R.drawable.shape_divider),
                    resources.getDimensionPixelSize(R.dimen.member_item_padding_lr), 0, resources.getDimensionPixelSize(R.dimen.member_item_padding_lr), 0))
                getCachedView<RecyclerView>(R.id.recyclerview_afobot_member)!!.addItemDecoration(divider)
            } else {
                memberAdapter!!.setList(sortedList)
            }

            // Runs after every list update, new adapter or not, and receives the sorted list
            // including the host entry.
            mainViewModel.checkTunnelStatus(selectedDevice?.deviceId!!, sortedList)
        }
    }

    /**
     * Tapping your own device opens the account sheet; tapping any other member opens the call
     * sheet.
     */
    private fun onMemberItemClick(member: AfotalkDeviceInfo) {
        if (member.deviceId != getDeviceInfoHelperInstance().userDeviceId) {
            showCallOptions(member)
        } else {
            val accountBuilder = AccountBottomSheetDialogFragment.Builder()
            accountBuilder.setDeviceInfo(member)
            // Only the ACCOUNT action is handled; any other action from the account sheet does
            // nothing.
            accountBuilder.setListener { action ->
                if (action == CallBottomSheetDialogFragment.Action.ACCOUNT) {
                    addFragment(mainActivity, AccountFragment.newInstance(), R.id.content_fragment)
                }
            }
            val dialog = accountBuilder.build()
            dialog.show(mainActivity.supportFragmentManager, "AccountBottomSheetDialogFragment")
        }
    }

    /**
     * Remote options appear only when the tapped entry is the selected AfoBot itself, such as the
     * host entry or the call button's synthesized entry.
     */
    private fun showCallOptions(deviceInfo: AfotalkDeviceInfo) {

        val builder = CallBottomSheetDialogFragment.Builder()

        val isMyAfoBot = selectedDevice!!.deviceId == deviceInfo.deviceId

        builder.setShowRemoteOptions(isMyAfoBot)
        builder.setDeviceInfo(deviceInfo)

        builder.setListener { action ->
            when (action) {
                CallBottomSheetDialogFragment.Action.VIDEO_CALL -> {
                    checkVideoCallPermission(
                        host = afoBotDeviceId,
                        callee = deviceInfo.deviceId,
                        calleeName = deviceInfo.displayName,
                        calleeAvatarUrl = deviceInfo.avatarGlobal)
                }

                CallBottomSheetDialogFragment.Action.VOICE_CALL -> {
                    checkVoiceCallPermission(
                        host = afoBotDeviceId,
                        callee = deviceInfo.deviceId,
                        calleeName = deviceInfo.displayName,
                        calleeAvatarUrl = deviceInfo.avatarGlobal)
                }

                // Remote view always targets the selected AfoBot, both as host and callee,
                // whichever member was tapped.
                CallBottomSheetDialogFragment.Action.REMOTE_VIEW -> {
                    startRemoteViewCall(
                        host = afoBotDeviceId,
                        callee = afoBotDeviceId,
                        calleeName = selectedDevice!!.displayName,
                        calleeAvatarUrl = selectedDevice!!.avatarGlobal)
                }

                // Remote desktop also targets the selected AfoBot on both sides.
                CallBottomSheetDialogFragment.Action.REMOTE_DESKTOP -> {
                    checkRemoteDesktopPermission(
                        host = afoBotDeviceId,
                        callee = afoBotDeviceId)
                }
                else -> {
                    // Ignore
                }
            }
        }
        val dialog = builder.build()
        dialog.show(mainActivity.supportFragmentManager, "CallBottomSheetDialogFragment")
    }

    //region Permission request
    private fun checkRemoteDesktopPermission(host: String, callee: String) {
        // When audio permission is missing, a stored "permanently denied" flag shows an
        // explanation dialog instead of prompting; otherwise the system prompt is raised with
        // request code 902.
        Timber.d("Check permission before make remote desktop.")

        this.host = host
        this.callee = callee

        if (mainActivity.hasPermissions(REMOTE_DESKTOP_PERMISSIONS)) {
            startRemoteDesktopRequest(host, callee)
        } else {

            when {
                getPermissionChecker().recordAudioDenied -> {
                    Timber.e("Record audio Permission Permanently Denied.")
                    showMessageDialog(mainActivity,
                            getString(R.string.permission_msg_request_microphone))
                }

                else -> requestPermissions(REMOTE_DESKTOP_PERMISSIONS, 902)
            }
        }
    }

    /**
     * Video calls prompt with code 901, but only while the fragment is added. If neither the
     * denial branch nor isAdded holds, the method returns without prompting or calling.
     */
    private fun checkVideoCallPermission(host: String, callee: String, calleeName: String, calleeAvatarUrl: String) {
        Timber.d("Check permission before make video call.")

        this.host = host
        this.callee = callee
        this.calleeName = calleeName
        this.calleeAvatarUrl = calleeAvatarUrl

        if (mainActivity.hasPermissions(CAMERA_AND_MICROPHONE_PERMISSIONS)) {
            placeCall(host, callee, calleeName, calleeAvatarUrl, CallType.VIDEO)
        } else {

            when {
                // Either camera or microphone being flagged as denied is enough to block the
                // prompt.
                getPermissionChecker().cameraDenied ||
                        getPermissionChecker().recordAudioDenied -> {
                    Timber.e("Some Permission Permanently Denied.")
                    showMessageDialog(mainActivity,
                            getString(R.string.permission_msg_request_microphone))
                }

                isAdded -> requestPermissions(CAMERA_AND_MICROPHONE_PERMISSIONS, 901)
            }
        }
    }

    /**
     * Mirrors the video path with the microphone only and request code 907, and has no isAdded
     * guard.
     */
    private fun checkVoiceCallPermission(host: String, callee: String, calleeName: String, calleeAvatarUrl: String) {
        Timber.d("Check permission before make voice call.")

        this.host = host
        this.callee = callee
        this.calleeName = calleeName
        this.calleeAvatarUrl = calleeAvatarUrl

        if (mainActivity.hasPermissions(VOICE_CALL_PERMISSIONS)) {
            placeCall(host, callee, calleeName, calleeAvatarUrl, CallType.AUDIO)
        } else {
            when {
                getPermissionChecker().recordAudioDenied -> {
                    Timber.e("Some Permission Permanently Denied.")
                    showMessageDialog(mainActivity,
                            getString(R.string.permission_msg_request_microphone))
                }

                else -> requestPermissions(VOICE_CALL_PERMISSIONS, 907)
            }
        }
    }
    //endregion

    //region to make a video call.
    private fun placeCall(
            host: String,
            callee: String,
            calleeName: String?,
            calleeAvatarUrl: String?,
            callType: CallType) {
        Timber.d("makeCall, $host, $callee")

        if (!BindingPreferences.get(mainActivity.applicationContext).isBound()) {
            Timber.e("Binding is in progress.")
        }

        // A new call or any ongoing call state makes this request a no-op, so two call screens are
        // never launched.
        if (CallStateHolder.isNewCallInProgress || CallStateHolder.isCallStateNotNone) {
            Timber.e("VideoCall is calling, ignore this make call.")
            return
        }

        val videoCallIntent = Intent(mainActivity, CallingActivity::class.java)
        // setPackage limits the intent to this app's own component, and NEW_TASK allows launching
        // with the application context setup.
        videoCallIntent.setPackage(mainActivity.packageName)
        videoCallIntent.putExtra("function_type", CallFunctionType.VIDEO_CALL_OUTGOING)
        videoCallIntent.putExtra("extra_host", host)
        videoCallIntent.putExtra("extra_partner", callee)

        if (calleeName != null) {
            videoCallIntent.putExtra("extra_partner_name", calleeName)
        }

        if (calleeAvatarUrl != null) {
            videoCallIntent.putExtra("extra_partner_avatar_url", calleeAvatarUrl)
        }

        videoCallIntent.putExtra("call_type", callType)
        videoCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The activity starts only from the loadContacts callback, after the host and callee
        // contacts map has been attached as an extra.
        ContactLoader.getInstance(mainActivity.applicationContext).loadContacts(host, callee) { contacts ->
            videoCallIntent.putExtra("extra_contacts", contacts as HashMap<String, Contact>)
            mainActivity.startActivity(videoCallIntent)
        }
    }

    /**
     * The extras come from selectedDevice; host and callee are used only in the log line.
     */
    private fun startRemoteDesktopRequest(host: String, callee: String) {
        Timber.d("make remote control, $host, $callee")

        if (CallStateHolder.isNewCallInProgress || CallStateHolder.isCallStateNotNone) {
            Timber.e("Remote control is sending, ignore this request.")
            return
        }

        val remoteIntent = Intent(mainActivity, RemoteDesktopRequestActivity::class.java)
        remoteIntent.setPackage(mainActivity.packageName)
        remoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        remoteIntent.putExtra("extra_device_id", selectedDevice!!.deviceId)
        remoteIntent.putExtra("extra_display_name", selectedDevice!!.displayName)
        remoteIntent.putExtra("extra_device_avatar", selectedDevice!!.avatarGlobal)
        mainActivity.startActivity(remoteIntent)
    }

    /**
     * Starts the calling screen in REMOTE_VIEW mode with the same extras layout as placeCall,
     * minus call_type.
     */
    private fun startRemoteViewCall(host: String, callee: String, calleeName: String?, calleeAvatarUrl: String?) {
        if (CallStateHolder.isNewCallInProgress || CallStateHolder.isCallStateNotNone) {
            Timber.e("VideoCall is calling, ignore this peek request.")
            return
        }

        val peekIntent = Intent(mainActivity, CallingActivity::class.java)
        peekIntent.setPackage(mainActivity.packageName)
        peekIntent.putExtra("function_type", CallFunctionType.REMOTE_VIEW)
        peekIntent.putExtra("extra_host", host)
        peekIntent.putExtra("extra_partner", callee)

        if (calleeName != null) {
            peekIntent.putExtra("extra_partner_name", calleeName)
        }

        if (calleeAvatarUrl != null) {
            peekIntent.putExtra("extra_partner_avatar_url", calleeAvatarUrl)
        }

        peekIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // As in placeCall, the activity starts only once contacts are loaded.
        ContactLoader.getInstance(mainActivity.applicationContext).loadContacts(host, callee) { contacts ->
            peekIntent.putExtra("extra_contacts", contacts as HashMap<String, Contact>)
            mainActivity.startActivity(peekIntent)
        }
    }
    //endregion

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy. Clearing them makes the next
        // getCachedView find views in the new root.
        clearViewCache()
    }

    /**
     * Each request code resumes the action that raised it, using the target stored in the fields.
     * A refusal is passed to the activity to update its rationale state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            901 -> {

                if (mainActivity.checkPermissionsGranted(permissions, grantResults)) {
                    Timber.d("Make video call")
                    placeCall(host, callee, calleeName, calleeAvatarUrl, CallType.VIDEO)
                } else {
                    mainActivity.updatePermissionRationale(permissions, grantResults)
                }
            }

            902 -> {
                if (mainActivity.checkPermissionsGranted(permissions, grantResults)) {
                    Timber.d("Make Remote Desktop")
                    startRemoteDesktopRequest(host, callee)
                } else {
                    mainActivity.updatePermissionRationale(permissions, grantResults)
                }
            }

            907 -> {

                if (mainActivity.checkPermissionsGranted(permissions, grantResults)) {
                    Timber.d("Make voice call")
                    placeCall(host, callee, calleeName, calleeAvatarUrl, CallType.AUDIO)
                } else {
                    mainActivity.updatePermissionRationale(permissions, grantResults)
                }
            }
        }
    }

    //region BaseFragment methods.
    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun initViews() {
        // Uses !!, so it may only run after deviceListObserver has resolved selectedDevice.
        setToolbarTitle(title = selectedDevice!!.displayName)
        mainViewModel.loadUnreadCount(afoBotDeviceId)
    }
    //endregion

    fun <T : View> getCachedView(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById<View>(id)
            viewCache!![id] = view
        }
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // at the caller's use site.
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }

    /**
     * The order matters here: the id and view model must be set before observers run, because
     * LiveData can deliver its current value as soon as observe is called.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        setMode(MainPageTarget.MAIN)

        // The !! turns a fragment built without newInstance into an immediate crash instead of a
        // later uninitialized-property error.
        afoBotDeviceId = arguments?.getString("extra_device_id")!!
        mainViewModel = mainActivity.mainViewModel
        mainViewModel.loadUnreadCount(afoBotDeviceId)

        // The observers are registered with the fragment as lifecycle owner and are also removed
        // explicitly in onDestroy.
        mainViewModel.afoBotDevices.observe(this, deviceListObserver)
        mainViewModel.membersByDevice.observe(this, memberMapObserver)

        mainViewModel.unreadCount.observe(this, unreadCountObserver)
        mainViewModel.members.observe(this, memberListObserver)

        // All four buttons share one listener that dispatches on view id.
        getCachedView<ImageView>(R.id.main_call_btn)!!.setOnClickListener(clickListener)
        getCachedView<ImageView>(R.id.main_notification_btn)!!.setOnClickListener(clickListener)
        getCachedView<ImageView>(R.id.main_album_btn)!!.setOnClickListener(clickListener)
        getCachedView<ImageView>(R.id.main_afobot_setting_btn)!!.setOnClickListener(clickListener)

        mainActivity.fcmReceiver.events.observe(this, fcmObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView")
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Removes exactly the observers registered in onActivityCreated, including the one on the
     * activity's FCM receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainActivity.fcmReceiver.events.removeObserver(fcmObserver)

        mainViewModel.afoBotDevices.removeObserver(deviceListObserver)
        mainViewModel.membersByDevice.removeObserver(memberMapObserver)
        mainViewModel.unreadCount.removeObserver(unreadCountObserver)
        mainViewModel.members.removeObserver(memberListObserver)
    }

    private val clickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v!!.id) {
            // Builds an entry for the selected AfoBot from its own fields, leaving out the final
            // online argument. Because its deviceId equals selectedDevice.deviceId, the sheet
            // shows the remote options.
            R.id.main_call_btn -> {
                mainViewModel.fetchDeviceInfo(getDeviceInfoHelperInstance().userDeviceId)
                showCallOptions(AfotalkDeviceInfo(
                        selectedDevice?.id!!,
                        selectedDevice?.deviceId!!,
                        "",
                        "",
                        "",
                        selectedDevice?.displayName!!,
                        "",
                        selectedDevice?.deviceId!!,
                        selectedDevice?.deviceCode!!,
                        selectedDevice?.avatarEtag!!,
                        selectedDevice?.avatarGlobal!!,
                        selectedDevice?.avatarCn!!,
                        selectedDevice?.deviceType!!,
                        selectedDevice?.modelName!!))
            }

            R.id.main_notification_btn -> {
                mainViewModel.fetchDeviceInfo(getDeviceInfoHelperInstance().userDeviceId)
                addFragment(mainActivity, NotificationFragment.newInstance(afoBotDeviceId), R.id.content_fragment)
            }

            // The album screen receives tokens for both the AfoBot and this phone, along with the
            // AfoBot's id and name.
            R.id.main_album_btn -> {
                val intent = Intent()

                intent.setClass(mainActivity, PhotoListActivity::class.java)
                intent.putExtra("device_id", selectedDevice!!.deviceId)
                intent.putExtra("afobot_device_token", selectedDevice!!.deviceToken)
                intent.putExtra("afotalk_device_token", getDeviceInfoHelperInstance().userDeviceToken)
                intent.putExtra("afobot_display_name", selectedDevice!!.displayName)
                mainActivity.startActivity(intent)
            }
            R.id.main_afobot_setting_btn -> {
                mainViewModel.fetchDeviceInfo(getDeviceInfoHelperInstance().userDeviceId)
                addFragment(mainActivity,
                        AfobotSettingFragment.newInstance(afoBotDeviceId),
                        R.id.content_fragment)
            }
        }
    }

    /**
     * Because sortedWith is stable and this comparator runs first, role only breaks ties left by
     * the device-type sort. For example, (role 1, type B), (role 0, type B), (role 2, type A) ends
     * as (2, A), (0, B), (1, B).
     */
    private class FirstKeyComparator : Comparator<AfotalkDeviceInfo> {
        override fun compare(first: AfotalkDeviceInfo, second: AfotalkDeviceInfo): Int {
            return compareValues(first.role, second.role)
        }
    }

    /**
     * Applied last, so device type decides the final order, and equal types keep the role order
     * set by the first sort.
     */
    private class SecondKeyComparator : Comparator<AfotalkDeviceInfo> {
        override fun compare(first: AfotalkDeviceInfo, second: AfotalkDeviceInfo): Int {
            return compareValues(first.deviceType, second.deviceType)
        }
    }
}
