/*
 * Abstract base for call screens that turns the dispatcher's broadcasts into view-model calls and
 * detects nearby devices. onCreate registers the receiver and onDestroy unregisters it. Each
 * broadcast is posted to the fragment's Handler before baseViewModel is called. While scanEnabled
 * is true, onResume starts a BLE scan filtered by service UUID and an ultrasonic listener, and
 * onPause stops both. The scan stores RSSI samples per decoded device ID, which subclasses pass
 * through checkAverageRssi to reach onDeviceFound.
 */
package com.zendavel.videocall.ui

import timber.log.Timber
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelUuid
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView

import com.zendavel.videocall.R
import com.zendavel.videocall.device.LedController
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.HomeButtonMonitor
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.UltrasonicListener

import java.util.UUID
import java.util.Vector

import kotlin.LazyThreadSafetyMode

abstract class BaseCallFragment: Fragment() {

    /**
     * Subclasses set this, and it must be set before any broadcast is handled, because the
     * receiver calls it.
     */
    lateinit var baseViewModel: BaseVideoCallViewModel
        protected set
    /**
     * Initialized only on devices whose model name starts with the prefix checked in onCreate.
     * onPause and onResume repeat that check before using it.
     */
    private lateinit var ledManager: LedController
    /**
     * Subclasses set this to false to skip BLE and ultrasonic detection. It is read in both
     * onResume and onPause.
     */
    protected var scanEnabled = true

    private var proximityMonitor: UltrasonicListener? = null


    /**
     * Receives device IDs from checkAverageRssi and the values UltrasonicListener reports.
     */
    abstract fun onDeviceFound(proximity: String)
    /**
     * Maps a hex device ID to its RSSI samples in arrival order. Each startBleScan replaces it
     * with an empty map.
     */
    private lateinit var bleScanResMap: HashMap<String, ArrayList<Int>>
    protected val discoveredBots = mutableSetOf<String>()
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * received work runs there.
     */
    private val handler = Handler()
    private val serviceUuid: String =  "514e4150-0000-1000-8000-00805f9b34fb"


    /**
     * In dBm. The average must be strictly greater, so -85 is reported and -90 is not.
     */
    private val bleThreshold: Int = -90

    // Initializes Bluetooth adapter.
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        // First used from startBleScan. requireActivity throws if the fragment is detached, and
        // the adapter is null on hardware without Bluetooth.
        val bluetoothManager =
            requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /**
     * REJECT_RECEIVED is forwarded to acceptCall together with the reject type and state.
     */
    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: run {
                Timber.e("action is invalid.")
                return
            }
            Timber.d("onReceive $action")

            when (action) {
                "com.zendavel.videocall.service.MessageDispatcher.ANSWER_RECEIVED" -> {
                    val partner = intent.getStringExtra("extra_partner")
                    val sessionId = intent.getStringExtra("extra_session")
                    // The cast relies on MessageDispatcher always putting a CallType under this
                    // key.
                    val type = intent.getSerializableExtra("answer_type") as CallType
                    // Posting moves the view-model call out of onReceive and onto the handler's
                    // looper.
                    handler.post { baseViewModel.startCall(partner, sessionId, type) }
                }
                "com.zendavel.videocall.service.MessageDispatcher.CANCEL_RECEIVED" -> {
                    val partner = intent.getStringExtra("extra_partner")
                    val sessionId = intent.getStringExtra("extra_session")
                    handler.post { baseViewModel.cancelCall(partner, sessionId) }
                }
                "com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED" -> {
                    val partner = intent.getStringExtra("extra_partner")
                    val sessionId = intent.getStringExtra("extra_session")
                    val type = intent.getSerializableExtra("reject_type") as RejectType
                    val state = intent.getSerializableExtra("reject_state") as RejectState
                    handler.post { baseViewModel.acceptCall(partner, sessionId, type, state) }
                }
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("BinaryOperationInTimber")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Devices with no advertised name are skipped, because the name carries the device ID.
            if (result.device.name.isNullOrEmpty()) return

            val readName = result.device.name
            val serviceUuids = result.scanRecord!!.serviceUuids.toString()
            val address = result.device.address
            val rssi = result.rssi
            Timber.d("BLE Scan Result: name:$readName, uuid:$serviceUuids, addr:$address, rssi:$rssi"+
                    ",type:${result.device.type}")
            val yourhex = result.device.name
            // Names that are not valid Base64 are dropped.
            val yourSSID = try {
                Base64.decode(yourhex,Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                return
            }
            val deviceID: String = bytesToHex(yourSSID)
            // The first sample for an ID creates its list. Samples then build up until the next
            // startBleScan.
            if ( bleScanResMap[deviceID]== null) {
                bleScanResMap.put(deviceID,ArrayList())
            }
            bleScanResMap[deviceID]?.add(result.rssi)
        }

        // Codes 1 to 4 match ScanCallback's SCAN_FAILED constants. A failure is only logged and
        // nothing retries it.
        override fun onScanFailed(errorCode: Int) {
            when(errorCode) {
                1->Timber.d("Fails to start scan as BLE scan with the same settings is already started by the app.")
                2->Timber.d("Fails to start scan as app cannot be registered.")
                3->Timber.d("Fails to start scan due an internal error.")
                4->Timber.d("Fails to start power optimized scan as this feature is not supported.")
                else->Timber.d("Unknown error code = $errorCode")
            }

            Timber.d("error: $errorCode")
        }


    }

    //////////////////////////////////////////////////////////////////////////////
    // bluetooth scanning related

    private fun startBleScan() {
        // Returns without scanning when BLE is unsupported or the adapter is off. bleScanResMap
        // then keeps its old value or stays uninitialized, which checkAverageRssi tests for.
        if (!requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Timber.d("Not support BLE")
            return
        } else if (!bluetoothAdapter!!.isEnabled)
            return

        // A single service-UUID filter with low-latency mode and a report delay of 0, so each
        // match reaches onScanResult immediately.
        ScanFilter.Builder().run filterBuilder@{
            setServiceUuid(ParcelUuid(UUID.fromString(serviceUuid)))
            Vector<ScanFilter>().run filters@{
                add(this@filterBuilder.build())
                ScanSettings.Builder().run {
                    setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    setReportDelay(0)
                    bluetoothAdapter?.bluetoothLeScanner?.startScan(
                        this@filters, this.build(), scanCallback
                    )
                }
            }
        }

        // A fresh map on every scan start drops the samples from earlier resumes.
        bleScanResMap = HashMap<String, ArrayList<Int>>()
    }

    private fun stopBleScan() {
        // Must pass the same callback object that started the scan.
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
        if (Build.MODEL.startsWith("AfoBot")) {
            ledManager.cancel()
            ledManager.clear()
        }
        if(scanEnabled) {
            stopBleScan()

            proximityMonitor?.stop()
            // Cleared so that the next onResume builds a new listener.
            proximityMonitor = null
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.MODEL.startsWith("AfoBot")) {
            ledManager.marquee(106)
        }
        if(scanEnabled) {
            startBleScan()

            // The function reference makes ultrasonic detections reach the same subclass handler
            // as BLE results.
            proximityMonitor = UltrasonicListener(requireContext(), ::onDeviceFound)
            proximityMonitor?.start()
        }
    }

    // Reports every device whose average RSSI, without its lowest and highest sample, is above the threshold
    protected fun checkAverageRssi() {
        if (::bleScanResMap.isInitialized) {
            for ((k, v) in bleScanResMap) {
                // Uses the last 10 samples, sorted. When there are more than 3, the lowest and
                // highest are dropped. For example, -95,-80,-82,-70 becomes -82,-80, which
                // averages -81 and is reported. Lists are never empty, because each key is created
                // just before its first sample is added.
                var orderList = ArrayList(v.takeLast(10).sorted())
                if (orderList.size > 3) {
                    orderList.removeAt(0)
                    orderList.removeAt(orderList.lastIndex)
                }
                // Integer division truncates toward zero, so -181/2 is -90, which does not pass.
                val avgRssi = orderList.sumBy { it } / orderList.size
                if (avgRssi > bleThreshold) {
                    onDeviceFound(k)
                    Timber.d("$k avg RSSI = $avgRssi")
                }
            }
        }
    }

    /**
     * Returns the live set object itself, so later changes to discoveredBots are visible through
     * it.
     */
    protected fun getPendingCallers(): Set<String> = discoveredBots

    /**
     * Lets subclasses post to the same looper the receiver uses.
     */
    protected fun getHandler(): Handler = handler

    fun bytesToHex(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, and negative bytes print as unsigned, so
        // bytes 0x0a and 0xff give "0aff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    //////////////////////////////////////////////////////////////////////////////


    protected lateinit var homeButtonMonitor: HomeButtonMonitor

    /**
     * Registering here rather than in onResume keeps call broadcasts arriving while the fragment
     * is paused, up to onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        super.onCreate(savedInstanceState)
        val navController =
            Navigation.findNavController(requireActivity(), R.id.activity_calling_navigation_host)


        val intentFilter = IntentFilter("com.zendavel.videocall.service.MessageDispatcher.ANSWER_RECEIVED")
        intentFilter.addAction("com.zendavel.videocall.service.MessageDispatcher.CANCEL_RECEIVED")
        intentFilter.addAction("com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(callReceiver, intentFilter)
        if (Build.MODEL.startsWith("AfoBot"))
            ledManager = LedController(requireContext())
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy while requireContext still returns the context.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(callReceiver)
        Timber.d("onDestroy")
        super.onDestroy()
    }

    class ReceivedAdapter(private val context: Context) :
        RecyclerView.Adapter<ReceivedAdapter.ViewHolder>() {
        private val items = mutableListOf<String>()
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // The row number is the 1-based position.
            holder.countView.text = (position + 1).toString()
            holder.contentView.text = item
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(
                R.layout.item_received, parent, false
            )
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
            val countView: TextView = item.findViewById(R.id.item_received_count)
            val contentView: TextView = item.findViewById(R.id.item_received_content)
        }
    }
}
