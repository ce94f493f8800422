/*
 * Base fragment for QR-scanning screens that turns a scanned code into an AfoBot setup, transfer,
 * join, add-member or recovery action and reports the outcome. It first loads admin and device
 * info for the current AfoBot id, which comes from the fragment arguments, the activity's title
 * listener or member-list changes, into member, hasAfoBot and selectedDevice. Scan results arrive
 * through the view model's search and dictionary results, and mode decides which handler runs.
 * Those handlers show dialogs whose confirm buttons call view model actions. Results come back
 * through getStatus(), which shows a message and then calls restartScanning; most cancel buttons
 * also restart scanning.
 */
package com.zendavel.afotalk.qrscanner

import timber.log.Timber
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewModelFactory
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.models.DictionaryObject
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResult
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.dialog.SelectionDialogFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.utils.AppPreferences

/**
 * Subclasses supply layoutResId, which onCreateView inflates, and restartScanning, which this
 * class calls whenever a flow ends. mode, token and afoDeviceId are protected so subclasses can
 * set or read them.
 */
abstract class AfoCodeHandlerFragment : BaseFragment() {
    /**
     * Scanner view model, created in onActivityCreated and scoped to this fragment. It must not be
     * used before that call.
     */
    protected lateinit var viewModel: AfoBotViewModel
    /**
     * Activity-wide view model that shares a simple name with the scanner one. Its afoBotDevices
     * and membersByDevice values drive every membership and admin check here.
     */
    private lateinit var mainViewModel: com.zendavel.afotalk.main.AfoBotViewModel
    private var member: AfotalkDeviceInfo? = null
    /**
     * Device info for afoDeviceId, null until loaded or after clearState. Paths that read it with
     * !! need it to be loaded first.
     */
    private var selectedDevice: AfobotDeviceInfo? = null
    /**
     * Lazy, so mainActivity must be attached when utils is first read.
     */
    protected val utils: AppPreferences by lazy { AppPreferences.getOrCreate(mainActivity.applicationContext) }
    private var hasAfoBot = false
    /**
     * Id of the AfoBot currently shown. Null or empty means none is selected, and then no admin or
     * device info is loaded.
     */
    protected var afoDeviceId: String? = null
    /**
     * "setup" and "recovery" pick their own handlers for search results. Any other value,
     * including null, uses the add/join path.
     */
    protected var mode: String? = null
    /**
     * Used only by recovery. Null or empty skips the token check and leads straight to the unable
     * dialog.
     */
    protected var token: String? = null
    /**
     * Set just before an action starts so the status messages can name both devices. Reading
     * either one before its first assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var requestDeviceName: String
    private lateinit var targetDeviceName: String

    abstract val layoutResId: Int
    /**
     * Called with true only for the SEARCH_DEVICE status; every other path passes false.
     */
    abstract fun restartScanning(showDecryptMsg: Boolean)

    /**
     * Reloads admin and device info whenever the shared member map changes, so hasAfoBot and
     * selectedDevice follow membership edits. It does nothing while no AfoBot id is set.
     */
    private val memberListObserver =
        Observer<HashMap<String, List<AfotalkDeviceInfo>>> {
            Timber.d("AfoBot Member List Changed! Check Admin!")
            if (!afoDeviceId.isNullOrEmpty()) {
                viewModel.loadAfobotAdminInfo(afoDeviceId!!)
                viewModel.loadAfobotDeviceInfo(afoDeviceId!!)
            }
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // activity!! requires the fragment to be attached to an activity here.
        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance(activity!!)).get(AfoBotViewModel::class.java)
        viewModel.activity = requireActivity()
        mainViewModel = mainActivity.mainViewModel
        // Observed with the fragment itself as owner rather than the view owner, so onDestroy
        // removes it explicitly.
        mainViewModel.membersByDevice.observe(this, memberListObserver)

        afoDeviceId = arguments?.getString("extra_device_id")
        // The activity calls this with the newly selected AfoBot id. A null or empty id resets
        // hasAfoBot and selectedDevice instead of loading.
        mainActivity.setTitleListener {
            afoDeviceId = it
            Timber.d("Current AfoBot Device ID = $afoDeviceId")
            if (!afoDeviceId.isNullOrEmpty()) {
                viewModel.loadAfobotAdminInfo(afoDeviceId!!)
                viewModel.loadAfobotDeviceInfo(afoDeviceId!!)
            } else {
                clearState()
            }
        }

        // Initial load for an id passed in the arguments; later ids come through the title
        // listener.
        if (!afoDeviceId.isNullOrEmpty()) {
            viewModel.loadAfobotAdminInfo(afoDeviceId!!)
            viewModel.loadAfobotDeviceInfo(afoDeviceId!!)
        }

        viewModel.getAdminInfo().observe(
            viewLifecycleOwner,
            Observer<AfotalkDeviceInfo> {
                member = it
                // hasAfoBot is true only when the loaded device is the user's own device
                // (userDeviceId). It gates which setup and add options are offered.
                hasAfoBot = it.deviceId == utils.userDeviceId
            }
        )

        viewModel.getAfobotDeviceInfo().observe(
            viewLifecycleOwner,
            Observer<AfobotDeviceInfo> {
                selectedDevice = it
            }
        )
        // Routing example: with mode null and displayName "afobot default", the case-insensitive
        // match sends the result to showSetupOptions. With displayName "Kitchen",
        // showAddDeviceDialog runs instead.
        viewModel.getSearchResult().observe(
            viewLifecycleOwner,
            Observer<SearchDeviceResult> { result ->
                when (mode) {
                    "setup" -> showSetupOptions(result)
                    "recovery" -> handleRecoveryResult(result)
                    else ->
                        if (result.info?.displayName.equals(
                                "AFOBOT DEFAULT", true
                            ) || result.info?.displayName.equals("KOIBOT DEFAULT", true)
                        ) {
                            showSetupOptions(result)
                        } else {
                            showAddDeviceDialog(result)
                        }
                }
            }
        )
        // A dictionary result starts the recovery check in handleDictionaryObject.
        viewModel.getDictionaryResult().observe(
            viewLifecycleOwner,
            Observer<DictionaryObject> {
                handleDictionaryObject(it)
            }
        )

        // Each handled status shows a dialog and restarts scanning only when its button is
        // pressed. return@Observer skips the immediate restart at the end, which runs only for
        // null or unlisted statuses.
        viewModel.getStatus().observe(
            viewLifecycleOwner,
            Observer {
                if (it != null) {
                    when (it) {
                        // No dialog here: scanning restarts at once with the decrypt message flag
                        // set.
                        AfoBotViewModel.AfoBotStatus.SEARCH_DEVICE -> {
                            restartScanning(true)
                            return@Observer
                        }
                        AfoBotViewModel.AfoBotStatus.CREATE_AFOBOT_SENDED -> {
                            showMessageDialog(this, mainActivity, getString(R.string.scan_msg_setnew_ok)) { _, _ ->
                                restartScanning(false)
                            }
                            return@Observer
                        }
                        AfoBotViewModel.AfoBotStatus.JOIN_AFOBOT_SENDED -> {
                            showMessageDialog(
                                this, mainActivity,
                                String.format(getString(R.string.scan_join_request), requestDeviceName, targetDeviceName)
                            ) { _, _ ->
                                restartScanning(false)
                            }
                            return@Observer
                        }
                        // Removes the entry keyed by the user's own device id from the shared
                        // AfoBot list before reporting success.
                        AfoBotViewModel.AfoBotStatus.RECOVERY_AFOBOT_SUCCESS -> {
                            mainViewModel.removeAfoBot(utils.userDeviceId)
                            showMessageDialog(
                                this, mainActivity,
                                getString(R.string.scan_msg_recovery_ok, targetDeviceName)
                            ) { _, _ ->
                                restartScanning(false)
                            }
                            return@Observer
                        }
                        AfoBotViewModel.AfoBotStatus.RECOVERY_AFOBOT_FAIL -> {
                            showMessageDialog(
                                this, mainActivity,
                                getString(R.string.scan_msg_recovery_unable, targetDeviceName)
                            ) { _, _ ->
                                restartScanning(false)
                            }
                            return@Observer
                        }
                        AfoBotViewModel.AfoBotStatus.ADD_MEMBER_SUCCESS -> {
                            showMessageDialog(
                                this, mainActivity,
                                getString(R.string.scan_add_ok, requestDeviceName, targetDeviceName)
                            ) { _, _ ->
                                restartScanning(false)
                            }
                            return@Observer
                        }
                        // The same status gets an "invalid id" message in recovery mode and an
                        // "invalid code" message in every other mode.
                        AfoBotViewModel.AfoBotStatus.AFOCODE_NOT_FOUND -> {
                            if (mode == "recovery") {
                                showMessageDialog(this, mainActivity, getString(R.string.scan_msg_invalid_id)) { _, _ ->
                                    restartScanning(false)
                                }
                                return@Observer
                            } else {
                                showMessageDialog(this, mainActivity, getString(R.string.scan_msg_invalid_code)) { _, _ ->
                                    restartScanning(false)
                                }
                                return@Observer
                            }
                        }
                        AfoBotViewModel.AfoBotStatus.DECRYPT_FAIL -> {
                            showMessageDialog(this, mainActivity, getString(R.string.scan_msg_invalid_code)) { _, _ ->
                                restartScanning(false)
                            }
                            return@Observer
                        }
                        AfoBotViewModel.AfoBotStatus.TRANSFER_AFOBOT_SENDED -> {
                            showMessageDialog(
                                this, mainActivity,
                                getString(R.string.scan_msg_transfer_ok, targetDeviceName)
                            ) { _, _ ->
                                restartScanning(false)
                            }
                            return@Observer
                        }
                        else -> {
                        }
                    }
                }
                restartScanning(false)
            }
        )
    }

    /**
     * Detaches the member observer and the title listener so the activity keeps no callbacks into
     * a destroyed fragment.
     */
    override fun onDestroy() {
        mainViewModel.membersByDevice.removeObserver(memberListObserver)
        mainActivity.setTitleListener(null)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutResId, container, false)
    }

    /**
     * Resets only the id, the ownership flag and the selected device. After this, showSetupOptions
     * offers create instead of the set-new/transfer choice.
     */
    private fun clearState() {
        afoDeviceId = null
        hasAfoBot = false
        selectedDevice = null
    }

    /**
     * Without a token, it goes straight to the unable dialog using the scanned name. With a token,
     * it finds the scanned AfoBot in afoBotDevices and rejects a token mismatch. It starts
     * recovery only when the user's own membership there has role admin and status ok; in every
     * other case the unable dialog is shown. deviceName!! requires the scanned info to carry a
     * display name on those paths.
     */
    private fun handleRecoveryResult(result: SearchDeviceResult) {
        var deviceName: String? = null
        if (token.isNullOrEmpty()) {
            deviceName = result.info?.displayName
        } else {
            val device = mainViewModel.afoBotDevices.value?.find {
                it.deviceId == result.deviceId
            }
            if (device != null) {
                val member = mainViewModel.membersByDevice.value?.get(
                    device.deviceId
                )?.find {
                    it.deviceId == utils.userDeviceId
                }
                // Case-sensitive exact comparison against the stored device token. The mismatch
                // message is shown before the admin check runs.
                if (!token.equals(device.deviceToken)) {
                    showMessageDialog(
                        this, mainActivity,
                        getString(R.string.scan_msg_invalid_token, result.info?.displayName)
                    ) { _, _ ->
                        restartScanning(false)
                    }
                    return
                }
                // Role and status match case-insensitively, so "Admin" with "OK" passes, while
                // "admin" with "pending" does not.
                if (member != null && member.role.equals(
                        "admin",
                        ignoreCase = true
                    ) && member.status.equals("ok", ignoreCase = true)
                ) {
                    // Set before the call so the RECOVERY_AFOBOT_SUCCESS and FAIL messages can
                    // name the device.
                    targetDeviceName = device.displayName
                    viewModel.recoverAfobot(
                        result.deviceCode!!,
                        device.deviceId,
                        token!!
                    )
                    return
                }
                deviceName = result.info?.displayName
            } else {
                deviceName = result.info?.displayName
            }
        }
        showRecoveryUnableDialog(deviceName!!)
    }

    /**
     * An owner gets a choice between setting up the scanned device as new (index 0) and
     * transferring the current AfoBot onto it (index 1). Without ownership, only the create dialog
     * is shown. selection starts at -1, so confirming without picking an item calls nothing and
     * does not restart scanning.
     */
    private fun showSetupOptions(result: SearchDeviceResult) {
        if (hasAfoBot) {
            var selection = -1
            val selections = arrayListOf(
                getString(R.string.scan_msg_setnew_option),
                getString(R.string.scan_msg_transfer_option, selectedDevice!!.displayName)
            )
            SelectionDialogFragment.Builder().also {
                it.setItems(selections)
                it.setItemClickListener { _, _, which, _ ->
                    selection = which
                }
                it.setNegativeButton(getString(R.string.scan_cancel)) { _, _ ->
                    restartScanning(false)
                }
                it.setPositiveButton(getString(R.string.scan_confirm)) { _, _ ->
                    when (selection) {
                        0 -> {
                            // Same call as the create dialog: the scanned device is the target and
                            // the user's device is the requester.
                            viewModel.joinAfobot(result.deviceId!!, utils.userDeviceId, utils.userDeviceToken)
                        }
                        1 -> {
                            // Named for the TRANSFER_AFOBOT_SENDED message. The transfer is given
                            // the scanned device code plus the current AfoBot's id and token.
                            targetDeviceName = selectedDevice!!.displayName
                            viewModel.transferAfobot(result.deviceCode!!, selectedDevice!!.deviceId, selectedDevice!!.deviceToken)
                        }
                    }
                }
                it.show(mainActivity.supportFragmentManager, "SelectionDialog")
            }
        } else {
            showCreateAfoBotDialog(utils.userDeviceId, utils.userDeviceToken, result.deviceId!!)
        }
    }

    /**
     * Two branches, chosen by device type. A type not starting with "afotalk" (case-insensitive)
     * is handled as an AfoBot, and the user's membership in it decides between a status message,
     * an add dialog, an add-or-join choice and a join dialog. An "afotalk" type can only be added
     * to the current AfoBot, which requires hasAfoBot. Most paths dereference result info, ids and
     * codes with !!.
     */
    private fun showAddDeviceDialog(result: SearchDeviceResult) {
        val deviceType = result.info!!.deviceType!!
        if (!deviceType.startsWith("afotalk", ignoreCase = true)) {
            if (hasAfoBot) {
                // True when the user's own device code is already in the scanned AfoBot's member
                // list.
                if (hasMember(result.deviceId!!, utils.userDeviceCode)) {
                    // Both directions are already linked, so only an informational dialog is
                    // shown.
                    if (hasMember(afoDeviceId!!, result.deviceCode!!)) {
                        MsgDialogFragment.Builder().also {
                            it.setTitle(
                                getString(
                                    R.string.scan_add_both, utils.userDisplayName, result.info!!.displayName,
                                    selectedDevice!!.displayName
                                )
                            )
                            it.setPositiveButton(getString(R.string.scan_close)) { _, _ -> restartScanning(false) }
                            it.show(mainActivity.supportFragmentManager, "AddMemberDialog")
                        }
                    } else if (result.deviceId == afoDeviceId) {
                        MsgDialogFragment.Builder().also {
                            it.setTitle(
                                getString(
                                    R.string.scan_add_ok, utils.userDisplayName,
                                    selectedDevice!!.displayName
                                )
                            )
                            it.setPositiveButton(getString(R.string.scan_close)) { _, _ -> restartScanning(false) }
                            it.show(mainActivity.supportFragmentManager, "AddMemberDialog")
                        }
                    } else {
                        showAddMemberDialog(
                            result.info!!.displayName!!, result.deviceId!!, selectedDevice!!.displayName,
                            afoDeviceId!!, selectedDevice!!.deviceToken
                        )
                    }
                    return
                }
                // If the scanned AfoBot's code is already a member of the current one, this choice
                // is skipped and control falls through to the join dialog below.
                if (!hasMember(afoDeviceId!!, result.deviceCode!!)) {
                    var selection = -1
                    val selections = arrayListOf(
                        getString(R.string.scan_add_option, result.info!!.displayName, selectedDevice!!.displayName),
                        getString(R.string.scan_join_option, utils.userDisplayName, result.info!!.displayName!!)
                    )
                    SelectionDialogFragment.Builder().also {
                        it.setItems(selections)
                        it.setItemClickListener { _, _, which, _ ->
                            selection = which
                        }
                        it.setNegativeButton(getString(R.string.scan_cancel)) { _, _ ->
                            restartScanning(false)
                        }
                        it.setPositiveButton(getString(R.string.scan_confirm)) { _, _ ->
                            when (selection) {
                                0 -> {
                                    // Option 0 adds the scanned device to the current AfoBot;
                                    // option 1 asks for the user's device to join the scanned one.
                                    // Each sets the names used by the matching status message.
                                    requestDeviceName = result.info!!.displayName!!
                                    targetDeviceName = selectedDevice!!.displayName
                                    viewModel.addMember(afoDeviceId!!, selectedDevice!!.deviceToken, result.deviceId!!)
                                }
                                1 -> {
                                    requestDeviceName = utils.userDisplayName
                                    targetDeviceName = result.info!!.displayName!!
                                    viewModel.joinAfobot(result.deviceId!!, utils.userDeviceId, utils.userDeviceToken)
                                }
                            }
                        }
                        it.show(mainActivity.supportFragmentManager, "SelectionDialog")
                    }
                    return
                }
            } else if (hasMember(result.deviceId!!, utils.userDeviceCode)) {
                MsgDialogFragment.Builder().also {
                    it.setTitle(getString(R.string.scan_add_ok, utils.userDisplayName, result.info!!.displayName))
                    it.setPositiveButton(getString(R.string.scan_close)) { _, _ -> restartScanning(false) }
                    it.show(mainActivity.supportFragmentManager, "AddMemberDialog")
                }
                return
            }
            // Reached when the user can only ask to join the scanned AfoBot.
            showJoinAfoBotDialog(
                utils.userDisplayName, utils.userDeviceId, utils.userDeviceToken,
                result.info!!.displayName!!, result.deviceId!!
            )
            return
        }
        // An afotalk device cannot be added without an owned AfoBot. The message names the current
        // AfoBot only when its info is loaded.
        if (!hasAfoBot) {
            val message = if (selectedDevice != null) {
                String.format(
                    getString(R.string.scan_add_unable),
                    result.info!!.displayName, selectedDevice!!.displayName
                )
            } else {
                getString(R.string.scan_msg_unable_set)
            }
            MsgDialogFragment.Builder().also {
                it.setTitle(message)
                it.setPositiveButton(getString(R.string.scan_close)) { _, _ -> restartScanning(false) }
                it.show(mainActivity.supportFragmentManager, "AddUnableDialog")
            }
            return
        }
        // Already a member gives an informational message; otherwise the add confirmation is
        // shown.
        if (hasMember(afoDeviceId!!, result.deviceCode!!)) {
            MsgDialogFragment.Builder().also {
                it.setTitle(getString(R.string.scan_add_ok, result.info!!.displayName, selectedDevice!!.displayName))
                it.setPositiveButton(getString(R.string.scan_close)) { _, _ -> restartScanning(false) }
                it.show(mainActivity.supportFragmentManager, "AddMemberDialog")
            }
        } else {
            showAddMemberDialog(
                result.info!!.displayName!!, result.deviceId!!, selectedDevice!!.displayName,
                afoDeviceId!!, selectedDevice!!.deviceToken
            )
        }
    }

    private fun showRecoveryUnableDialog(name: String) {
        MsgDialogFragment.Builder().also {
            it.setTitle(String.format(getString(R.string.scan_msg_recovery_unable), name))
            it.setPositiveButton(getString(R.string.scan_close)) { _, _ ->
                restartScanning(false)
            }
            it.show(mainActivity.supportFragmentManager, "RecoveryUnableDialog")
        }
    }

    /**
     * okCallback runs after joinAfobot is called. On cancel, a non-null cancelCallback returns
     * Unit, so the elvis restart runs only when no callback is given. Every call in this class
     * passes neither callback.
     */
    private fun showJoinAfoBotDialog(
        requestName: String,
        requestDeviceId: String,
        requestToken: String,
        targetName: String,
        targetDeviceId: String,
        okCallback: (() -> Unit)? = null,
        cancelCallback: (() -> Unit)? = null
    ) {
        MsgDialogFragment.Builder().also {
            it.setTitle(String.format(getString(R.string.scan_join_ask), requestName, targetName))
            it.setPositiveButton(getString(R.string.scan_ok)) { _, _ ->
                requestDeviceName = requestName
                targetDeviceName = targetName
                viewModel.joinAfobot(targetDeviceId, requestDeviceId, requestToken)
                okCallback?.invoke()
            }
            it.setNegativeButton(getString(R.string.scan_cancel)) { _, _ ->
                cancelCallback?.invoke() ?: restartScanning(false)
            }
            it.show(mainActivity.supportFragmentManager, "JoinAfoBotDialog")
        }
    }

    /**
     * Confirm sends the same joinAfobot request as the setup option, with the scanned device as
     * target and the user's device as requester.
     */
    private fun showCreateAfoBotDialog(
        requestDeviceId: String,
        requestToken: String,
        targetDeviceId: String,
        cancelCallback: (() -> Unit)? = null
    ) {
        MsgDialogFragment.Builder().also {
            it.setTitle(getString(R.string.scan_msg_setnew_ask))
            it.setPositiveButton(getString(R.string.scan_ok)) { _, _ ->
                viewModel.joinAfobot(targetDeviceId, requestDeviceId, requestToken)
            }
            it.setNegativeButton(getString(R.string.scan_cancel)) { _, _ ->
                cancelCallback?.invoke() ?: restartScanning(false)
            }
            it.show(mainActivity.supportFragmentManager, "CreateAfoBotDialog")
        }
    }

    /**
     * Callers pass afoDeviceId as targetDeviceCode and the selected device's deviceToken as
     * targetDeviceEtag. The names are stored for the ADD_MEMBER_SUCCESS message.
     */
    private fun showAddMemberDialog(
        requestName: String,
        requestDeviceId: String,
        targetName: String,
        targetDeviceCode: String,
        targetDeviceEtag: String
    ) {
        MsgDialogFragment.Builder().also {
            it.setTitle(String.format(getString(R.string.scan_add_ask), requestName, targetName))
            it.setPositiveButton(getString(R.string.scan_ok)) { _, _ ->
                requestDeviceName = requestName
                targetDeviceName = targetName
                viewModel.addMember(targetDeviceCode, targetDeviceEtag, requestDeviceId)
            }
            it.setNegativeButton(getString(R.string.scan_cancel)) { _, _ ->
                restartScanning(false)
            }
            it.show(mainActivity.supportFragmentManager, "AddMemberDialog")
        }
    }

    // Whether the member list of the given AfoBot contains a device with this code
    private fun hasMember(afobotId: String, deviceCode: String): Boolean {
        // A null map or a missing AfoBot key counts as not a member.
        return mainViewModel.membersByDevice.value?.get(afobotId)?.find { it.deviceCode == deviceCode } != null
    }

    /**
     * Matches the dictionary's deviceCode against known AfoBots. If none matches, nothing is shown
     * and scanning is not restarted. A match where the user is an admin with status ok starts
     * recovery using the dictionary's token; any other match shows the unable dialog.
     */
    private fun handleDictionaryObject(dict: DictionaryObject) {
        val afoBot = mainViewModel.afoBotDevices.value?.find {
            it.deviceCode == dict.deviceCode
        }
        if (afoBot != null) {
            val userDict =
                mainViewModel.membersByDevice.value?.get(afoBot.deviceId)?.find { member ->
                    member.deviceId == utils.userDeviceId
                }
            if (userDict != null && userDict.role.equals("admin", ignoreCase = true) && userDict.status.equals("ok", ignoreCase = true)) {
                targetDeviceName = afoBot.displayName
                viewModel.recoverAfobot(dict.deviceCode, afoBot.deviceId, dict.deviceToken)
            } else {
                showRecoveryUnableDialog(afoBot.displayName)
            }
        }
    }
}
