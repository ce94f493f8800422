/*
 * A started Service checks the device in with a peer server and then binds the device to a peer,
 * retrying every 60 seconds until it is bound or the network is gone. ACTION_CHECK_IN runs
 * checkIn. A device that is not yet checked in and upgraded first registers through
 * CheckInCallback. Then onCheckedIn stores the flag, and checkBinding asks the peer, through
 * PeerServiceCallback, whether it is already bound to this deviceId, requesting a binding if not.
 * ACTION_BIND_RECEIVED carries an expiry and a nonce, and an unexpired nonce is completed through
 * FinishBindCallback. isCheckingIn blocks overlapping check-ins and gates the delayed retries,
 * which share one handler. Each error callback calls scheduleRetry.
 */
package com.zendavel.afotalk.receiver

import timber.log.Timber
import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import app.peer.FlaggedValue
import app.peer.PeerManager
import app.peer.ResultCallback
import com.zendavel.videocall.util.AppPreferences
import java.util.Date

class BindingService : Service() {
    /**
     * Created with no looper argument, so retry runnables run on the thread that constructed the
     * service.
     */
    private val handler = Handler()
    /**
     * Set when checkIn starts and cleared when binding completes, when a retry fires, or when the
     * network is lost. While it is set, further checkIn calls return early.
     */
    private var isCheckingIn = false

    /**
     * A null or empty device id cannot be bound, so the call waits a minute and retries instead of
     * contacting the peer.
     */
    private fun checkBinding(context: Context, deviceId: String?) {
        Timber.d("checkBinding $deviceId")
        if (deviceId == null || deviceId.isEmpty()) {
            Timber.e("deviceId is empty")
            scheduleRetry(context, 60 * 1000)
        } else {
            PeerManager.connectPeer(context, RequestHeaders.factory.getInstance(context).buildHeaders(), PeerServiceCallback(this, deviceId, context))
        }
    }

    /**
     * When offline, the service stops without setting isCheckingIn. Only a device that is both
     * checked in and upgraded skips registration and goes straight to checkBinding; every other
     * case registers again.
     */
    private fun checkIn() {
        if (!isNetworkConnected(this)) {
            Timber.e("Network is unavailable.")
            this@BindingService.stopSelf()
            return
        }

        if (isCheckingIn) {
            Timber.d("Is already checking in.")
            return
        }

        isCheckingIn = true

        val prefs = BindingPreferences.get(this)

        if (prefs.isCheckedIn()) {
            if (prefs.isUpgradedToV2()) {
                onCheckedIn(this)
            } else {
                sendRegistrationToServer(this, "")
            }
        } else {
            sendRegistrationToServer(this, "")
        }
    }

    private fun finishBinding(context: Context, nonce: String) {
        PeerManager.connectPeer(context.applicationContext, RequestHeaders.factory.getInstance(context).buildHeaders(), FinishBindCallback(this, nonce, context))
    }

    /**
     * Without the ACCESS_NETWORK_STATE permission this reports offline. A network that is still
     * connecting counts as connected.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val networkInfo = cm.activeNetworkInfo
        val isConnected: Boolean = networkInfo != null && networkInfo.isConnectedOrConnecting
        Timber.d("isNetworkConnected $isConnected")
        return isConnected
    }

    private fun onCheckedIn(context: Context) {
        Timber.d("onCheckedIn")
        BindingPreferences.get(context).setCheckedIn(true)
        checkBinding(context, AppPreferences.getInstance(context).deviceId)
    }

    /**
     * When online, it posts a runnable that reruns checkIn after delayMillis (60 * 1000 is one
     * minute) if a check-in is still pending. When offline, it clears the flag and stops the
     * service instead of retrying.
     */
    private fun scheduleRetry(context: Context, delayMillis: Int) {
        if (isNetworkConnected(context)) {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    // Retry only while a check-in is still pending
                    if (isCheckingIn) {
                        Timber.d("retry check in")
                        // The flag must be cleared before calling checkIn, or checkIn's guard
                        // would treat the retry as a duplicate and return.
                        isCheckingIn = false
                        checkIn()
                    }
                }
            }, delayMillis.toLong())
        } else {
            Timber.e("Network disconnected, skip retrying check in.")
            isCheckingIn = false
            this@BindingService.stopSelf()
        }
    }

    private fun sendRegistrationToServer(context: Context, userId: String) {
        Timber.d("sendRegistrationToServer")
        PeerManager.connectPeer(context, RequestHeaders.factory.getInstance(context).buildHeaders(), CheckInCallback(this, context))
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        Timber.d("onCreate")
    }

    override fun onDestroy() {
        // Drops any pending retry so no check-in runs after the service is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()

        Timber.d("onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            Timber.e("Intent is invalid.")
            return super.onStartCommand(intent, flags, startId)
        }

        val action = intent?.action

        if (action == null) {
            Timber.e("Action is invalid.")
            return super.onStartCommand(intent, flags, startId)
        }

        Timber.d("onStartCommand $action")

        when (action) {
            ACTION_BIND_RECEIVED -> {
                // The expire extra is given in seconds
                val expireInSeconds = intent.getLongExtra(EXTRA_EXPIRE, System.currentTimeMillis() / 1000)
                // A missing expire extra defaults to the current time truncated to whole seconds,
                // which is at most the current time. The example expire = 100 gives 100000 ms, far
                // in the past, so a retry is scheduled instead of finishing the binding.
                val expireInMillis = 1000 * expireInSeconds

                if (expireInMillis < System.currentTimeMillis()) {
                    val value = Date(expireInMillis)
                    Timber.w("Binding expired: ${value}")
                    scheduleRetry(this@BindingService, 60 * 1000)
                } else {
                    // The nonce extra is required here; the non-null assertion throws if the
                    // intent lacks it.
                    val nonce: String = intent.getStringExtra(EXTRA_NONCE)!!
                    finishBinding(this, nonce)
                }
            }

            ACTION_CHECK_IN -> checkIn()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Handles the peer connection for registration. On success it registers the device and
     * continues in CheckInResultCallback. On failure it clears the PeerManager instance and
     * retries in a minute.
     */
    class CheckInCallback(private val bindingService: BindingService, context: Context): ResultCallback<PeerManager> {
        private val context: Context

        init {
            this.context = context
        }

        override fun onResult(peer: PeerManager) {
            Timber.d("sendRegistrationToServer onResult")
            peer.registerDevice("", CheckInResultCallback(this))
        }

        override fun onError(caught: Throwable) {
            Timber.e("Failed to get peer service. \n" + Log.getStackTraceString(caught))
            PeerManager.clearInstance(context)
            bindingService.scheduleRetry(context, 60 * 1000)
        }

        class CheckInResultCallback(private val owner: CheckInCallback): ResultCallback<Void> {
            override fun onResult(v: Void?) {
                Timber.w("Check in successful.")

                // Recording the upgrade lets later checkIn calls with the checked-in flag skip
                // registration and go straight to onCheckedIn.
                BindingPreferences.get(owner.context).setUpgradedToV2(true)

                owner.bindingService.onCheckedIn(owner.context)
            }

            override fun onError(caught: Throwable) {
                Timber.e("Failed to check in. \n" + Log.getStackTraceString(caught))
                owner.bindingService.scheduleRetry(owner.context, 60 * 1000)
            }
        }
    }

    /**
     * Completes a binding with the nonce received in ACTION_BIND_RECEIVED once a peer connection
     * is available.
     */
    class FinishBindCallback(private val bindingService: BindingService, private val nonce: String, private val context: Context): ResultCallback<PeerManager> {
        override fun onResult(result: PeerManager) {
            result.completeBinding(nonce, FinishBindResultCallback(this))
        }

        override fun onError(caught: Throwable) {
            Timber.e("Failed to get peer service. \n" + Log.getStackTraceString(caught))
            PeerManager.clearInstance(context)
            bindingService.scheduleRetry(context, 60 * 1000)
        }

        class FinishBindResultCallback(private val owner: FinishBindCallback): ResultCallback<String> {
            /**
             * A null userId counts as a failure and triggers a retry. A non-null one marks the
             * device bound, clears the check-in flag and pending retries, and stops the service.
             */
            override fun onResult(userId: String?) {
                Timber.w("Bound to: $userId")
                if (userId == null) {
                    owner.bindingService.scheduleRetry(owner.context, 60 * 1000)
                } else {
                    BindingPreferences.get(owner.context).setBound(true)
                    owner.bindingService.isCheckingIn = false
                    owner.bindingService.handler.removeCallbacksAndMessages(null)
                    owner.bindingService.stopSelf()
                }
            }

            override fun onError(caught: Throwable) {
                Timber.e("Failed to finish binding. \n" + Log.getStackTraceString(caught))
                owner.bindingService.scheduleRetry(owner.context, 60 * 1000)
            }
        }
    }

    /**
     * Queries the peer's current binding first through awaitBinding, and calls bindToPeer to
     * request a binding only when the reply does not match this deviceId.
     */
    class PeerServiceCallback(private val bindingService: BindingService, private val deviceId: String, private val context: Context): ResultCallback<PeerManager> {
        private fun bindToPeer(peer: PeerManager) {
            peer.requestBinding(deviceId, BindRequestCallback(this))
        }

        override fun onResult(service: PeerManager) {
            service.awaitBinding(BoundResultCallback(this, service))
        }

        override fun onError(caught: Throwable) {
            Timber.e("Failed to get peer service. \n" + Log.getStackTraceString(caught))
            PeerManager.clearInstance(context)
            bindingService.scheduleRetry(context, 60 * 1000)
        }

        class BindRequestCallback(private val owner: PeerServiceCallback) : ResultCallback<Void> {
            override fun onResult(v: Void?) {
                Timber.w("Binding requested.")
                // A successful request does not finish the work. The delayed retry reruns checkIn
                // while isCheckingIn is still set, so the binding state is rechecked each minute
                // until it matches or a bind nonce completes it.
                owner.bindingService.scheduleRetry(owner.context, 60 * 1000)
            }

            override fun onError(caught: Throwable) {
                Timber.e("Failed to request binding. \n" + Log.getStackTraceString(caught))
                owner.bindingService.scheduleRetry(owner.context, 60 * 1000)
            }
        }

        class BoundResultCallback(private val owner: PeerServiceCallback, private val peer: PeerManager): ResultCallback<FlaggedValue> {
            override fun onResult(result: FlaggedValue?) {
                // Already bound to this device: stop, otherwise request a binding
                if (result != null && result.isFlag() && result.getValue() == owner.deviceId) {
                    BindingPreferences.get(owner.context).setBound(true)
                    val mCredential = peer.getCredentials()
                    Timber.w("Bound: " + mCredential.getUserId() + " => " + result.getValue())
                    owner.bindingService.isCheckingIn = false
                    owner.bindingService.handler.removeCallbacksAndMessages(null)
                    owner.bindingService.stopSelf()
                } else {
                    owner.bindToPeer(peer)
                }
            }

            override fun onError(caught: Throwable) {
                Timber.e("Failed to get binding. \n" + Log.getStackTraceString(caught))
                owner.bindingService.scheduleRetry(owner.context, 60 * 1000)
            }
        }
    }

    companion object {
        private const val ACTION_BIND_RECEIVED = "com.zendavel.afotalk.BindingService.ACTION_BIND_RECEIVED"
        private const val ACTION_CHECK_IN = "com.zendavel.afotalk.BindingService.ACTION_CHECK_IN"

        private const val EXTRA_EXPIRE = "expire"
        private const val EXTRA_NONCE = "nonce"

        /**
         * The expire value is read back as seconds in onStartCommand. The intent is limited to
         * this app's package.
         */
        fun startBinding(context: Context, expire: Long, nonce: String) {
            val intent = Intent(context, BindingService::class.java)
            intent.setPackage(context.packageName)
            intent.action = ACTION_BIND_RECEIVED
            intent.putExtra(EXTRA_EXPIRE, expire)
            intent.putExtra(EXTRA_NONCE, nonce)
            context.startService(intent)
        }

        /**
         * Starts a check-in; repeated calls while one is pending are ignored by checkIn's
         * isCheckingIn guard.
         */
        fun start(context: Context) {
            val intent = Intent(context, BindingService::class.java)
            intent.setPackage(context.packageName)
            intent.action = ACTION_CHECK_IN
            context.startService(intent)
        }
    }
}
