/*
 * Hosts the app's screens in content_fragment, owns the toolbar, and reacts to push events for the
 * selected device group. onCreate registers FcmBroadcastReceiver for the actions in
 * createReceiverFilter and observes its events, builds AfoBotViewModel, refreshes the push token
 * and starts BindingService. Each onResume runs observeViewModel, which picks the selected device
 * from the saved choice or the first device in the list. When the back stack is empty, it also
 * swaps the root screen to MainFragment or NoAfobotFragment. selectedDeviceId, the saved
 * prefAfobotSelected and currentMember are shared by the observers, dialogs and toolbar code, and
 * the back stack listener restores the main toolbar whenever the stack empties.
 */
package com.zendavel.afotalk.main

import timber.log.Timber
import android.Manifest
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.dialog.JoinAfobotDialogFragment
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.fcm.FcmBroadcastReceiver
import com.zendavel.afotalk.helpers.addFragment
import com.zendavel.afotalk.helpers.replaceFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.ViewModelFactory
import com.zendavel.afotalk.core.common.event.EventMessages
import com.zendavel.afotalk.qrscanner.QRScannerFragment
import com.zendavel.afotalk.receiver.BindingService
import com.zendavel.afotalk.setting.user.SystemSettingFragment
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.ImageLoaderHelper
import com.zendavel.afotalk.utils.MarqueeTextView
import com.zendavel.afotalk.utils.PermissionPrefs

class MainActivity : AppCompatActivity() {
    /**
     * Filled by the adminInfo observer in observeViewModel and cleared to null when no device is
     * selected; the BROADCAST_UNBIND_DEVICE branch reads it to decide whether to show a dialog.
     */
    private var currentMember: AfotalkDeviceInfo? = null // 當前使用者的群組成員資料
    /**
     * Set on the first time a MainFragment is shown, so showBluetoothDialog runs at most once per
     * activity instance even though the device observer fires on every list change.
     */
    private var autoNavigated = false
    private val settingsStore by lazy { AppPreferences.getOrCreate(applicationContext) }
    private val permissionPrefs by lazy { PermissionPrefs.getInstance(applicationContext) }
    lateinit var mainViewModel: AfoBotViewModel
        private set
    /**
     * Created on first use by findViewCached and maps a view id to the result of findViewById.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * An empty string means no device is selected; this decides between MainFragment and
     * NoAfobotFragment and is passed to QRScannerFragment.
     */
    private var selectedDeviceId = ""
    /**
     * Called by updateSelectedDevice with each new device id; registered through setTitleListener.
     */
    private var titleListener: ((String) -> Unit)? = null
    lateinit var fcmReceiver: FcmBroadcastReceiver
        private set

    /**
     * The lazy block has no locking, so it relies on being read from the main thread. getAdapter
     * returns null on hardware without Bluetooth, which callers handle with null checks.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    /**
     * Launches the system enable prompt, with request code 2002, only when an adapter exists and
     * is off; it does nothing when Bluetooth is already on.
     */
    private fun enableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter!!.isBluetoothDisabled()) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2002)
        }
    }
    private fun BluetoothAdapter.isBluetoothDisabled() = !isEnabled

    /**
     * Runs on every push or pop. It re-initialises the fragment now in front, because it may have
     * been covered. When the stack is back to empty, it also restores the MAIN toolbar and
     * re-selects the user's own device in the view model.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        val fragment = supportFragmentManager.findFragmentById(R.id.content_fragment)
        Timber.d("Foreground Fragment = ${fragment?.javaClass?.simpleName}")
        if (fragment is BaseFragment) {
            fragment.initViews()
        }
        if (supportFragmentManager.backStackEntryCount == 0) {
            setToolbarMode(MainPageTarget.MAIN)
            mainViewModel.select(settingsStore.userDeviceId)
        }
    }

    /**
     * mainViewModel is assigned only after observeFcmMessages registers its observer. The observer
     * reads the view model only when an event arrives, not when it is registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        ViewModelFactory.reset()
        setContentView(R.layout.activity_base)
        (findViewCached(R.id.root_view) as LinearLayout).setPadding(0, getStatusBarHeight(), 0, 0)
        ImageLoaderHelper.initialize(applicationContext)
        checkNotificationPermission()

        fcmReceiver = FcmBroadcastReceiver()
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver; it
        // is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, fcmReceiver, createReceiverFilter(), ContextCompat.RECEIVER_NOT_EXPORTED)
        observeFcmMessages()
        setupToolbar()

        // The view model is scoped to this activity, and the activity field gives it a reference
        // back to this screen.
        mainViewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(AfoBotViewModel::class.java)
        mainViewModel.activity = this

        // Must come after mainViewModel is assigned, since the success callback calls
        // updateDeviceInfo on it.
        refreshFcmToken()
        BindingService.start(this)
        mainViewModel.loadNewestNotification()
        // Removed again in onDestroy, so the listener lives exactly as long as this activity.
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)

    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")
        ViewModelFactory.reset()
        unregisterReceiver(fcmReceiver)
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; observeViewModel removes its earlier observers first, so repeated
        // resumes do not stack duplicate observers.
        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_afobot -> {
                // The scanner gets the currently selected device id, which may be an empty string
                // when no device is selected; the menu item still falls through to the super call.
                addFragment(this, QRScannerFragment.newInstance(selectedDeviceId), R.id.content_fragment)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent")
        // Only the delete action is handled here; the message text comes from the extra stored
        // under EventMessages' key.
        when (intent?.action) {
            "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_DELETE" -> {
                val message = intent!!.getStringExtra(EventMessages.getMessageKey())!!
                showMessageDialog(this, message)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.d("onRequestPermissionsResult requestCode = $requestCode")
        // Request code 2001 comes from requestLocationPermission, and only the first permission in
        // the result is examined.
        when (requestCode) {
            2001 -> {
                if (permissions.firstOrNull() == Manifest.permission.ACCESS_FINE_LOCATION) {
                    enableBluetooth()
                    // With no rationale to show after a denial, the user chose not to be asked
                    // again. Recording this stops showBluetoothDialog from asking for location.
                    // Bluetooth enabling is attempted whether or not the permission was granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED &&
                        !shouldShowRequestPermissionRationale(permissions[0])) {
                        permissionPrefs.locationDenied = true
                    }
                }
            }
        }
    }

    private fun updateSelectedDevice(deviceId: String) {
        // Does not save the choice; callers that need it kept across launches also write
        // prefAfobotSelected.
        selectedDeviceId = deviceId
        titleListener?.invoke(deviceId)
    }

    private fun getStatusBarHeight(): Int {
        // Looks up the framework's own status_bar_height dimension; an id of 0 means it was not
        // found, and the method returns 0.
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Returns true only if every permission was granted; an empty grantResults, as on a cancelled
     * request, returns false. As a side effect it clears the never-ask flags of granted CAMERA or
     * RECORD_AUDIO. For example, [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED] gives [true,
     * false]: the result is false and cameraDenied is reset.
     */
    fun checkPermissionsGranted(permissions: Array<String>, grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) return false
        val permissionConfirm = BooleanArray(permissions.size)
        permissions.forEachIndexed { i, permission ->
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionConfirm[i] = true
                when (permission) {
                    Manifest.permission.CAMERA -> permissionPrefs.cameraDenied = false
                    Manifest.permission.RECORD_AUDIO -> permissionPrefs.recordAudioDenied = false
                }
            }
        }
        return !permissionConfirm.contains(false)
    }

    /**
     * Below Android M, permissions are granted at install, so the result is true. On M and above
     * it checks each permission live, is true only if every one is held, and clears the matching
     * never-ask flags like checkPermissionsGranted.
     */
    fun hasPermissions(permissions: Array<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionConfirm = BooleanArray(permissions.size)
            permissions.forEachIndexed { i, permission ->
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    permissionConfirm[i] = true
                    when (permission) {
                        Manifest.permission.CAMERA -> permissionPrefs.cameraDenied = false
                        Manifest.permission.RECORD_AUDIO -> permissionPrefs.recordAudioDenied = false
                    }
                }
            }
            return !permissionConfirm.contains(false)
        } else {
            return true
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun updatePermissionRationale(permissions: Array<String>, grantResults: IntArray) {
        // Reads grantResults by the same index as permissions. A denial with no rationale to show
        // means "never ask again", recorded only for CAMERA and RECORD_AUDIO.
        permissions.forEachIndexed { i, permission ->
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(permission)) {
                Timber.e("User CHECKED never ask again for $permission")
                when (permission) {
                    Manifest.permission.CAMERA -> permissionPrefs.cameraDenied = true
                    Manifest.permission.RECORD_AUDIO -> permissionPrefs.recordAudioDenied = true
                }
            }
        }
    }

    /**
     * Each call re-selects the user's own device and reloads the linked devices before
     * re-attaching a single observer. On each list update it chooses a selection as follows: [A,
     * B] with saved B keeps B; with saved C it selects A and saves A; an empty or null list clears
     * the saved choice and selects "".
     */
    fun observeViewModel() {
        mainViewModel.select(settingsStore.userDeviceId)
        mainViewModel.loadAfoTalkLinkedAfoBots()

        mainViewModel.afoBotDevices.removeObservers(this)
        mainViewModel.afoBotDevices.observe(this, Observer { devices ->
            if (devices.isNullOrEmpty()) {
                settingsStore.prefAfobotSelected = ""
                updateSelectedDevice("")
            } else {
                val preSelect = settingsStore.prefAfobotSelected

                if (preSelect.isNotEmpty() && devices.any { it.deviceId == preSelect }) {
                    updateSelectedDevice(preSelect)
                    mainViewModel.loadUnreadCount(preSelect)
                } else {
                    val first = devices[0].deviceId
                    updateSelectedDevice(first)
                    settingsStore.prefAfobotSelected = first
                    mainViewModel.loadUnreadCount(first)
                }
            }
            // 嘗試載入目前使用者資料
            if (selectedDeviceId.isNotEmpty()) {
                // The adminInfo observer is replaced on every device list change, so only one is
                // attached and currentMember follows the latest selection.
                mainViewModel.loadAdminInfo(selectedDeviceId)
                mainViewModel.adminInfo.removeObservers(this)
                mainViewModel.adminInfo.observe(this, Observer { member ->
                    currentMember = member
                })
            } else {
                currentMember = null
            }
            // The root screen is swapped only when nothing is stacked on it, so screens the user
            // opened on top are left alone.
            if (supportFragmentManager.backStackEntryCount == 0) {
                if (selectedDeviceId.isNotEmpty()) {
                    replaceFragment(this, MainFragment.newInstance(selectedDeviceId), R.id.content_fragment)
                    if (!autoNavigated) {
                        autoNavigated = true
                        showBluetoothDialog()
                    }
                } else {
                    replaceFragment(this, NoAfobotFragment.newInstance(), R.id.content_fragment)
                }
            }
        })
    }

    private fun refreshFcmToken() {
        // The saved time is written only in the success callback, so a failed token fetch is
        // retried on the next onCreate.
        val lastUpdate = settingsStore.prefUpdateDeviceTime
        val current = System.currentTimeMillis()
        val daySaved = (current - lastUpdate)

        // Refresh the token at most once a day
        if (daySaved >= 24 * 60 * 60 * 1000) {
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(instanceIdResult: InstanceIdResult) {
                    val newToken = instanceIdResult.token
                    mainViewModel.updateDeviceInfo(settingsStore.userDeviceId, settingsStore.userDeviceToken, newToken)
                    // Stores the time captured before the request, not the time the callback ran.
                    settingsStore.prefUpdateDeviceTime = current
                }
            })
        }
    }

    /**
     * The settings icon opens SystemSettingFragment, and a tap on the toolbar or its title opens
     * the device list. setToolbarMode calls this again to restore the listeners and icon that BACK
     * mode replaces.
     */
    private fun setupToolbar() {
        (findViewCached(R.id.toolbar) as Toolbar).title = ""
        (findViewCached(R.id.toolbar) as Toolbar).setNavigationIcon(R.drawable.ic_actionbar_setting)
        setSupportActionBar(findViewCached(R.id.toolbar) as Toolbar)
        (findViewCached(R.id.toolbar) as Toolbar).setNavigationOnClickListener(View.OnClickListener {
            addFragment(this, SystemSettingFragment.newInstance(), R.id.content_fragment)
        })
        findViewCached(R.id.toolbar).findViewById<Toolbar>(R.id.toolbar).setOnClickListener {
            showAfobotList()
        }
        findViewCached(R.id.toolbar).findViewById<MarqueeTextView>(R.id.toolbar_title).setOnClickListener { showAfobotList() }
    }



    /**
     * MAIN and NO_AFOBOT rebuild the toolbar through setupToolbar; NO_AFOBOT then removes the
     * device list taps. BACK does not call setupToolbar. Instead it swaps the navigation icon to a
     * back arrow that calls onBackPressed, so the settings entry stays hidden until another mode
     * is set.
     */
    fun setToolbarMode(mode: MainPageTarget) {
        (findViewCached(R.id.toolbar) as Toolbar).title = ""
        when (mode) {
            MainPageTarget.MAIN -> {
                setupToolbar()
                findViewCached(R.id.toolbar_divider).visibility = View.VISIBLE
                (findViewCached(R.id.toolbar_arrow) as ImageView).visibility = View.VISIBLE
            }
            MainPageTarget.NO_AFOBOT -> {
                setupToolbar()
                findViewCached(R.id.toolbar_divider).visibility = View.GONE
                (findViewCached(R.id.toolbar_arrow) as ImageView).visibility = View.INVISIBLE
                findViewCached(R.id.toolbar).findViewById<Toolbar>(R.id.toolbar).setOnClickListener(null)
                findViewCached(R.id.toolbar).findViewById<MarqueeTextView>(R.id.toolbar_title).setOnClickListener(null)
            }
            MainPageTarget.BACK -> {
                findViewCached(R.id.toolbar_divider).visibility = View.GONE
                (findViewCached(R.id.toolbar_arrow) as ImageView).visibility = View.INVISIBLE
                findViewCached(R.id.toolbar).findViewById<Toolbar>(R.id.toolbar).setOnClickListener(null)
                findViewCached(R.id.toolbar).findViewById<MarqueeTextView>(R.id.toolbar_title).setOnClickListener(null)
                (findViewCached(R.id.toolbar) as Toolbar).setNavigationIcon(R.drawable.ic_actionbar_back)
                (findViewCached(R.id.toolbar) as Toolbar).setNavigationOnClickListener(View.OnClickListener { onBackPressed() })
            }
        }
    }

    /**
     * Every action here must also have a branch in observeFcmMessages to have any effect; the
     * delete action is also handled in onNewIntent.
     */
    private fun createReceiverFilter() = IntentFilter().apply {
        addAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_REQUEST")
        addAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_CONFIRM")
        addAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_ADD")
        addAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_LEAVE")
        addAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_DELETE")
        addAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_CONFIRM")
        addAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_REJECT")
        addAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_ASSIGN")
        addAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_REQUEST")
        addAction("com.zendavel.afotalk.BROADCAST_LINK_ADMIN_CONFIRM")
        addAction("com.zendavel.afotalk.BROADCAST_UNBIND_DEVICE")
    }

    private fun observeFcmMessages() {
        // The observer is bound to this activity's lifecycle. Every event first reloads the linked
        // devices, then acts on its own type.
        fcmReceiver.events.observe(this, Observer { data ->
            mainViewModel.loadAfoTalkLinkedAfoBots()
            when (data.event) {
                "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_REQUEST" -> {
                    showJoinRequestDialog(
                        data.messageId!!, data.targetDeviceId!!, data.deviceId!!,
                        data.displayName!!, data.deviceCode!!
                    )
                }
                "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_CONFIRM", "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_ADD",
                "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_LEAVE" -> {
                    // When the event concerns this phone's own device id, the whole selection is
                    // reloaded; otherwise only the member list of the target device is refreshed.
                    if (data.deviceId == settingsStore.userDeviceId) {
                        mainViewModel.select(settingsStore.userDeviceId)
                    } else {
                        mainViewModel.refreshMembers(data.targetDeviceId!!)
                    }
                }
                "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_DELETE" -> {
                    if (data.deviceId == settingsStore.userDeviceId) {
                        mainViewModel.removeAfoBot(data.targetDeviceId!!)
                    } else {
                        mainViewModel.refreshMembers(data.targetDeviceId!!)
                    }
                }
                "com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_REQUEST" -> {
                    showAdminTransferDialog(
                        data.messageId!!, data.targetDeviceId!!,
                        data.targetDisplayName!!, data.displayName!!
                    )
                }
                "com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_CONFIRM", "com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_ASSIGN",
                "com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_REJECT" -> {
                    mainViewModel.refreshMembers(data.targetDeviceId!!)
                }
                "com.zendavel.afotalk.BROADCAST_UNBIND_DEVICE" -> {
                    // 目前使用者的成員資料不屬於本機時才顯示提示
                    if (currentMember?.deviceId != settingsStore.userDeviceId) {
                        showMessageDialog(
                            this,
                            getString(R.string.notification_msg_afobot_deleted, data.displayName)
                        )
                    }
                    // The device is removed whether or not the dialog was shown.
                    mainViewModel.removeAfoBot(data.deviceId!!)
                }
                "com.zendavel.afotalk.BROADCAST_LINK_ADMIN_CONFIRM" -> {
                    mainViewModel.select(settingsStore.userDeviceId)
                }
            }
        })
    }

    /**
     * A found view is cached and returned directly on later calls.
     */
    fun findViewCached(id: Int): View {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Does the same as observeViewModel's fallback branch: select, save, load the unread count. It
     * then replaces the root screen unconditionally.
     */
    fun showAfoBotMain(afoBotDeviceId: String) {
        updateSelectedDevice(afoBotDeviceId)
        settingsStore.prefAfobotSelected = afoBotDeviceId
        mainViewModel.loadUnreadCount(afoBotDeviceId)
        replaceFragment(this, MainFragment.newInstance(afoBotDeviceId), R.id.content_fragment)
    }

    private fun showBluetoothDialog() {
        // Ask only when location permission is still missing, or Bluetooth is off and the user has not closed this before
        val locationChecked = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                permissionPrefs.locationDenied ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        // A null adapter makes the safe call give null, which is not true, so it returns early as
        // if Bluetooth were on. For example, on M and above with location neither granted nor
        // flagged as denied, locationChecked is false and the dialog appears even with Bluetooth
        // on.
        if (locationChecked &&
            (permissionPrefs.bluetoothDenied || bluetoothAdapter?.isBluetoothDisabled() != true)) return
        // On M and above the message also asks for location, because the positive button requests
        // that permission.
        val msg = getString(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) R.string.permission_msg_request_bluetooth_and_location else R.string.permission_msg_request_bluetooth)
        val builder = MsgDialogFragment.Builder()
        builder.setTitle(msg)
        val negativeBtnText = getString(R.string.permission_close)
        // Closing the dialog stores bluetoothDenied, which the early return above then honours.
        builder.setNegativeButton(negativeBtnText) { _, _ ->
            permissionPrefs.bluetoothDenied = true
        }
        val positiveBtnText = getString(R.string.dialog_settings)
        builder.setPositiveButton(positiveBtnText) { _, _ ->
            requestLocationPermission()
        }
        val fm = supportFragmentManager
        builder.show(fm, "BLEAlertDialog")
    }

    private fun requestLocationPermission() {
        // On M and above, the result arrives in onRequestPermissionsResult with code 2001, which
        // then enables Bluetooth; below M, no runtime request exists, so Bluetooth is enabled at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2001)
        } else {
            enableBluetooth()
        }
    }

    private fun checkNotificationPermission() {
        // Only informs the user; it runs on every onCreate while notifications stay off.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            val msg = getString(R.string.permission_msg_request_notification)
            showMessageDialog(this, msg)
        }
    }

    fun showJoinRequestDialog(
        messageId: String,
        targetDeviceId: String,
        fromDeviceId: String,
        displayName: String,
        deviceCode: String
    ) {
        // If the target device is no longer in the linked list, the request is treated as expired
        // and dismissing the message deletes the notification.
        val afobot = (mainViewModel.afoBotDevices.value)?.find { it.deviceId == targetDeviceId }
        // The member map reference is read once here, when the dialog is built, and both button
        // handlers use it.
        val deviceMap = mainViewModel.membersByDevice.value
        if (afobot == null) {
            val msg = getString(R.string.notification_msg_request_expired)
            showMessageDialog(this, msg) { _, _ -> mainViewModel.deleteNotification(messageId) }
        } else {
            val builder = JoinAfobotDialogFragment.Builder()
            builder.setCancelable(true)
            val title = getString(R.string.notification_msg_request_member_join, afobot.displayName, displayName)
            builder.setTitle(title)
            builder.setDeviceName(displayName)
            builder.setDeviceCode(deviceCode)
            builder.setAgreeListener { _, _ ->
                if (deviceMap!![targetDeviceId]!!.any { it.deviceId == fromDeviceId }) {
                    val msg = getString(R.string.notification_msg_request_expired)
                    showMessageDialog(this, msg) { _, _ -> mainViewModel.deleteNotification(messageId) }
                } else {
                    mainViewModel.acceptJoinAfobot(messageId, targetDeviceId, afobot.deviceToken, fromDeviceId)
                }
            }
            builder.setRejectListener { _, _ ->
                if (deviceMap!![targetDeviceId]!!.any { it.deviceId == fromDeviceId }) {
                    val msg = getString(R.string.notification_msg_request_expired)
                    showMessageDialog(this, msg) { _, _ -> mainViewModel.deleteNotification(messageId) }
                } else {
                    mainViewModel.rejectJoinAfobot(messageId, targetDeviceId, afobot.deviceToken, fromDeviceId)
                }
            }
            val fm = supportFragmentManager
            builder.show(fm, "JoinAfoBotDialog")
        }
    }

    fun showAdminTransferDialog(
        messageId: String,
        afoBotDeviceId: String,
        afoBotDisplayName: String,
        oldAdminDisplayName: String
    ) {
        // Looks up this phone's own membership entry for the device group, matched by the user's
        // device id.
        val deviceMap = mainViewModel.membersByDevice.value
        val own = deviceMap?.get(afoBotDeviceId)?.find { it.deviceId == settingsStore.userDeviceId }
        val isAdmin = own?.role == "admin" && own?.status == "ok"
        val builder = MsgDialogFragment.Builder()
        // Both buttons send the current user's own token and device id, so whoever answers
        // becomes, or declines to become, the admin.
        builder.setDestructive(true)
        val title = getString(R.string.notification_msg_request_admin_change, oldAdminDisplayName, afoBotDisplayName)
        builder.setTitle(title)
        val confirmText = getString(R.string.notification_allow)
        builder.setPositiveButton(confirmText) { _, _ ->
            mainViewModel.acceptAdminTransfer(
                messageId, afoBotDeviceId, settingsStore.userDeviceToken,
                afoBotDisplayName, settingsStore.userDeviceId
            )
        }
        val rejectText = getString(R.string.notification_deny)
        builder.setNegativeButton(rejectText) { _, _ ->
            mainViewModel.rejectAdminTransfer(
                messageId, afoBotDeviceId, settingsStore.userDeviceToken,
                afoBotDisplayName, settingsStore.userDeviceId
            )
        }
        val fm = supportFragmentManager
        builder.show(fm, "AdminTransferDialog")
    }

    private fun showAfobotList() {
        // Opened from the toolbar taps that setupToolbar installs.
        addFragment(this, AfobotListFragment.newInstance(), R.id.content_fragment)
    }

    override fun onBackPressed() {
        // The keyboard is hidden before popping, so it does not stay open over the screen below. A
        // pop triggers backStackListener; at the root, the activity finishes.
        hideKeyboard()
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view, a new View stands in so the call still receives a view to take a
        // token from.
        imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }

    /**
     * Passing null stops updateSelectedDevice from notifying anyone.
     */
    fun setTitleListener(listener: ((String) -> Unit)?) {
        titleListener = listener
    }
}
