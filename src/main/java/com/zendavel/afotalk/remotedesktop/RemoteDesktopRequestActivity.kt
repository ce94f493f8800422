/*
 * Shows the outgoing remote-desktop request screen: it displays the target's name and avatar,
 * starts the request through RemoteDesktopViewModel, and rings until the request resolves. While
 * it waits, a BLE scan and an UltrasonicListener collect identifiers of nearby devices into
 * discoveredBots. Answer, reject and cancel broadcasts are handed to the view model, whose state
 * LiveData drives what happens next. ANSWERED opens RemoteDesktopActivity with the session details
 * and the discovered devices; FAILED, CANCELED, REJECTED and TIMEOUT shut everything down, and
 * both paths finish the activity. Scanning, listening and ringing start in onResume and are torn
 * down in onPause.
 */
package com.zendavel.afotalk.remotedesktop

import timber.log.Timber
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Base64
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.R
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.videocall.util.ActiveFlag
import com.zendavel.videocall.util.CallManager
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.UltrasonicListener
import kotlinx.android.synthetic.main.activity_remote_desktop_request.*
import org.json.JSONObject
import java.util.UUID
import java.util.Vector

class RemoteDesktopRequestActivity : AppCompatActivity() {

    /**
     * callee and the two screen sizes are set only by the ANSWER_RECEIVED broadcast and are read
     * when the state becomes ANSWERED, so that broadcast must arrive first or reading them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callee: String
    private lateinit var remoteDeviceWidth: String
    private lateinit var remoteDeviceHeight: String

    private lateinit var viewModel: RemoteDesktopViewModel
    private val userPrefs: AppPreferences by lazy { AppPreferences.obtain(this) }
    private val uiExecutor: c.b.a.a.a = c.b.a.a.a()

    /**
     * The player is created in onResume's scheduled block and released in onPause, so it is null
     * between a pause and the next creation.
     */
    private var ringtonePlayer: MediaPlayer? = null

    private var ultrasonicListener: UltrasonicListener? = null
    /**
     * Maps the hex form of each Base64-decoded device name to the RSSI readings seen for it; it is
     * created in startBleScan, which is why it is lateinit.
     */
    private lateinit var bleScanResMap: HashMap<String, ArrayList<Int>>
    /**
     * Filled from two sources, the BLE hex keys in filterStrongDevices and the strings from the
     * ultrasonic listener; being a set, an identifier reported twice is kept once.
     */
    private val discoveredBots = mutableSetOf<String>()

    private val bleServiceUuid = "514e4150-0000-1000-8000-00805f9b34fb"
    /**
     * The adapter is looked up once, on first access; NONE means that first access is not
     * synchronized.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    private val rssiThreshold = -80

    /**
     * Empty or failing avatar URLs fall back to the default picture; RGB_565 stores 2 bytes per
     * pixel instead of 4.
     */
    private var imageOptions: DisplayImageOptions = with(DisplayImageOptions.Builder()) {
        showImageForEmptyUri(R.drawable.ic_user_defaultpic_round_96)
        showImageOnFail(R.drawable.ic_user_defaultpic_round_96)
        cacheInMemory(true)
        cacheOnDisk(true)
        considerExifParams(true)
        bitmapConfig(Bitmap.Config.RGB_565)
        build()
    }

    // Averages the collected RSSI readings of each device and keeps the devices above the threshold
    private fun filterStrongDevices() {
        // The map exists only once startBleScan has got past its feature and enabled checks.
        if (::bleScanResMap.isInitialized) {
            for (entry in bleScanResMap.entries) {
                val group = entry.key
                // Only the newest 10 readings count, sorted ascending so the weakest is first and
                // the strongest last.
                val rssiList = ArrayList(entry.value.takeLast(10).sorted())
                // With more than 3 readings the minimum and maximum are dropped; e.g.
                // [-90,-85,-75,-72,-70] becomes [-85,-75,-72].
                if (rssiList.size > 3) {
                    rssiList.removeAt(0)
                    rssiList.removeAt(rssiList.lastIndex)
                }
                // Integer division truncates toward zero: -232 / 3 gives -77, which is above -80,
                // so that device is added.
                val avg = rssiList.sum() / rssiList.size
                if (avg > rssiThreshold) {
                    discoveredBots.add(group)
                    Timber.d("$group avg RSSI = $avg")
                }
            }
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and keeps the screen on; the
     * keep-on flag is cleared in onDestroy.
     */
    private fun hideSystemUi() {
        val decorView: View = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun startPlayingRingtone() {
        Timber.d("startPlayingRingtone")
        // A null player makes the comparison false, so nothing is started before
        // MediaPlayer.create has run.
        if (ringtonePlayer?.isPlaying == false) {
            ringtonePlayer?.start()
        }
    }

    private fun startBleScan() {

        // Returning here leaves bleScanResMap uninitialized, which filterStrongDevices tolerates.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Timber.d("Not support BLE")
            return
        }

        if (!bluetoothAdapter!!.isEnabled) return

        val scanFilters = Vector<ScanFilter>()
        val scanFilterBuilder = ScanFilter.Builder()
        // Only advertisements carrying this service UUID reach the callback.
        val scanFilter = scanFilterBuilder.setServiceUuid(ParcelUuid(UUID.fromString(bleServiceUuid))).build()
        scanFilters.add(scanFilter)

        // A report delay of 0 delivers each result to onScanResult on its own instead of in
        // batches.
        val scanSettingsBuilder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
        val scanSettings = scanSettingsBuilder.build()
        val bleScanner = bluetoothAdapter?.bluetoothLeScanner
        bleScanner?.startScan(scanFilters, scanSettings, bleScanCallback)
        // Each start replaces the map, so readings gathered before a pause are discarded.
        bleScanResMap = HashMap()
    }

    private fun stopPlayingRingtone() {
        Timber.d("stopPlayingRingtone")
        if (ringtonePlayer?.isPlaying == true) {
            ringtonePlayer?.stop()
        }
    }

    private fun stopBleScan() {
        val bleScanner = bluetoothAdapter?.bluetoothLeScanner
        // stopScan must receive the same callback instance that startScan was given.
        bleScanner?.stopScan(bleScanCallback)
    }

    private val bleScanCallback = object : ScanCallback() {
        // Failures are only logged; no retry is made, so no RSSI readings are collected.
        override fun onScanFailed(errorCode: Int) {
            when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> Timber.d("Fails to start scan as BLE scan with the same settings is already started by the app.")
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> Timber.d("Fails to start scan as app cannot be registered.")
                SCAN_FAILED_INTERNAL_ERROR -> Timber.d("Fails to start scan due an internal error.")
                SCAN_FAILED_FEATURE_UNSUPPORTED -> Timber.d("Fails to start power optimized scan as this feature is not supported.")
                else -> Timber.d("Unknown error code = $errorCode")
            }

            Timber.d("error: $errorCode")
        }

        @SuppressLint("BinaryOperationInTimber")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Results whose device has no name or an empty name are ignored.
            result!!.device!!.name?.let { bluetoothDeviceName ->
                if (bluetoothDeviceName.isNotEmpty()) {
                    var device = result.device
                    var bluetoothDevName = device?.name
                    var serviceUuid = result.scanRecord!!.serviceUuids.toString()
                    var address = device.address
                    var rssi = result.rssi


                    Timber.d("BLE Scan Result: name:$bluetoothDevName, uuid:$serviceUuid, addr:$address, rssi:$rssi,type:${device?.type}")

                    // The device name is read as Base64; a name that is not valid Base64 throws
                    // and the whole result is dropped by returning from onScanResult.
                    var data = try {
                        Base64.decode(device?.name, Base64.DEFAULT)
                    } catch (e: IllegalArgumentException) {
                        return
                    }

                    // Keying by the decoded hex puts readings of the same name from different
                    // addresses into one list.
                    var hex = bytesToHex(data)
                    // The list is created the first time a key is seen, then every reading is
                    // appended.
                    bleScanResMap.let { map ->
                        if (map.get(hex) == null) {
                            map.put(hex, ArrayList<Int>())
                        }
                        map.get(hex)?.let {
                            it.add(result.rssi)
                        }
                    }
                }
            }
        }
    }

    // Lower-case hex string, two digits per byte
    fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789abcdef".toCharArray()
        val hexChars = CharArray(bytes!!.size * 2)
        var v: Int
        for (j in bytes.indices) {
            // Masking turns a negative byte into 0..255, e.g. byte -1 becomes 255 and is written
            // "ff".
            v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * super.onBackPressed finishes the activity; the request is then cancelled, the active flag
     * cleared and the ringtone stopped.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        viewModel.cancel()
        ActiveFlag.setActive(false)
        stopPlayingRingtone()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_desktop_request)

        hideSystemUi()

        // Hiding is reapplied whenever system UI visibility changes, e.g. after the user swipes
        // the bars back in.
        window.decorView.setOnSystemUiVisibilityChangeListener { hideSystemUi() }

        val deviceId = intent.getStringExtra("extra_device_id")
        val displayName = intent.getStringExtra("extra_display_name")
        val avatarUrl = intent.getStringExtra("extra_device_avatar")

        remote_desktop_name.text = displayName
        ImageLoader.getInstance().displayImage(avatarUrl, remote_desktop_avatar, imageOptions)

        // The three MessageDispatcher actions go through LocalBroadcastManager, so only broadcasts
        // sent inside this process arrive; the receiver is removed in onDestroy.
        val filter = IntentFilter("com.zendavel.videocall.service.MessageDispatcher.ANSWER_RECEIVED")
        filter.addAction("com.zendavel.videocall.service.MessageDispatcher.CANCEL_RECEIVED")
        filter.addAction("com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED")
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter)

        // The flag stays true while this screen is up and is cleared by the back and cancel paths.
        ActiveFlag.setActive(true)

        viewModel = obtainViewModel(RemoteDesktopViewModel::class.java)
        val myDevId = userPrefs.userDeviceId
        val myDisplayName = userPrefs.userDisplayName
        // Our own device id and name come from preferences; the target's come from the launching
        // intent.
        viewModel.startRemoteDesktop(myDevId,
            myDisplayName,
            deviceId,
            displayName)

        // ANSWERED and the four ending states run their branch and then fall through to finish();
        // any other state returns before it.
        viewModel.getState().observe(this, Observer {
            if (it == null) return@Observer

            when (it) {
                CallingState.ANSWERED -> {
                    // Run before the intent is built so that discoveredBots also holds the BLE
                    // devices above the threshold.
                    filterStrongDevices()
                    viewModel.cancelTimeout()
                    stopPlayingRingtone()
                    val callingViewIntent = Intent(this@RemoteDesktopRequestActivity, RemoteDesktopActivity::class.java)
                    callingViewIntent.putExtra("extra_session", viewModel.getSession())
                    callingViewIntent.putExtra("token", viewModel.getToken())
                    callingViewIntent.putExtra("extra_partner", callee)
                    callingViewIntent.putExtra("screen_width", remoteDeviceWidth)
                    callingViewIntent.putExtra("screen_height", remoteDeviceHeight)
                    // The set is passed as a String array, in the set's iteration order.
                    callingViewIntent.putExtra("extra_discovered_bot", discoveredBots.toTypedArray())
                    startActivity(callingViewIntent)
                }

                CallingState.FAILED,
                CallingState.CANCELED,
                CallingState.REJECTED,
                CallingState.TIMEOUT -> {
                    viewModel.cancelTimeout()
                    stopBleScan()
                    stopPlayingRingtone()
                    CallManager.getInstance(applicationContext).stop()
                }
                else -> return@Observer
            }
            finish()
        })

        remote_desktop_cancel.setOnClickListener(cancelClickListener)

        // CallManager is prepared and started once here; it is stopped on the failure states and
        // by the cancel button.
        CallManager.getInstance(applicationContext).prepare(false, null)
        CallManager.getInstance(applicationContext).start()
    }

    override fun onDestroy() {
        // The receiver is removed before super.onDestroy so no broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)

        super.onDestroy()

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Stopping and nulling the listener and player lets onResume build new ones; releasing the
     * player frees it, and it cannot be used again.
     */
    override fun onPause() {
        super.onPause()
        stopBleScan()
        ultrasonicListener?.stop()
        ultrasonicListener = null
        stopPlayingRingtone()
        ringtonePlayer?.release()
        ringtonePlayer = null

    }

    override fun onResume() {
        super.onResume()
        // Every resume starts a new scan with an empty map and a new ultrasonic listener whose
        // received strings go into discoveredBots.
        startBleScan()
        ultrasonicListener = UltrasonicListener(this) {
            Timber.d("onReceived: $it")
            discoveredBots.add(it)
        }.also { it.start() }
        // The block creates the player only if the activity is not finishing, has no player yet
        // and is still resumed, so a pause or finish before it runs means no ringing.
        uiExecutor.b({
            if (isFinishing || ringtonePlayer != null ||
                !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@b
            ringtonePlayer = MediaPlayer.create(this@RemoteDesktopRequestActivity, R.raw.ring)
            startPlayingRingtone()
        }, 1400)
    }

    /**
     * Unlike the back button, this path also stops CallManager before finishing.
     */
    private val cancelClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (view.id == R.id.remote_desktop_cancel) {
                viewModel.cancel()
                ActiveFlag.setActive(false)
                stopPlayingRingtone()
                CallManager.getInstance(this@RemoteDesktopRequestActivity.applicationContext).stop()
                finish()
            }
        }
    }

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == null) {
                Timber.e("action is invalid.")
                return
            }
            Timber.d("onReceive $action")
            when (action) {
                "com.zendavel.videocall.service.MessageDispatcher.ANSWER_RECEIVED" -> {
                    // Missing screen_width or screen_height keys give empty strings from optString
                    // rather than throwing.
                    callee = intent.getStringExtra("extra_partner")
                    val session = intent.getStringExtra("extra_session")
                    val metadata = intent.getStringExtra("extra_metadata")
                    val body = JSONObject(metadata)
                    remoteDeviceWidth = body.optString("screen_width")
                    remoteDeviceHeight = body.optString("screen_height")

                    // The fields above are assigned before the view model is told, so the ANSWERED
                    // observer can read them.
                    uiExecutor.a(object : Runnable {
                        override fun run() {
                            viewModel.onAnswerReceived(callee, session)
                        }
                    })
                }

                "com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED" -> {
                    val partner = intent.getStringExtra("extra_partner")
                    val session = intent.getStringExtra("extra_session")
                    // Both casts require the extras to be present with these enum types; anything
                    // else throws here.
                    val rtype = intent.getSerializableExtra("reject_type") as RejectType
                    val rstatus = intent.getSerializableExtra("reject_state") as RejectState
                    uiExecutor.a(object : Runnable {
                        override fun run() {
                            viewModel.onRejectReceived(partner, session, rtype, rstatus)

                        }
                    })
                }

                "com.zendavel.videocall.service.MessageDispatcher.CANCEL_RECEIVED" -> {
                    // Passes the partner and session of a cancelled request on to the view model,
                    // which can move the state to CANCELED and finish the screen.
                    val partner = intent.getStringExtra("extra_partner")
                    val session = intent.getStringExtra("extra_session")
                    uiExecutor.a(object : Runnable {
                        override fun run() {
                            viewModel.onCallerCanceled(partner, session)
                        }
                    })
                }
            }
        }
    }
}
