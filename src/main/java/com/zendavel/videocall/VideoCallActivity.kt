/*
 * Hosts the answered call. onCreate records the call's function and marks the call active and in
 * progress in CallStateHolder, then adds the matching fragment as the content view, on first
 * creation only. The activity also runs the storage permission request through a one-shot
 * callback. Its companion hands out view models scoped to the activity, so fragments of one
 * activity share one instance.
 */
package com.zendavel.videocall

import timber.log.Timber
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zendavel.videocall.ui.peek.PeekFragment
import com.zendavel.videocall.ui.peek.PeekViewModel
import com.zendavel.videocall.ui.videocall.VideoCallFragment
import com.zendavel.videocall.ui.videocall.VideoCallViewModel
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallStateHolder

/**
 * The call itself once it is answered: VideoCallFragment for a video or voice call, PeekFragment
 * for the remote view of a robot, as the "function_type" extra says. The fragments read the other
 * extras (extra_host, extra_self, extra_partner, extra_session, answer_type, call_type,
 * extra_contacts, extra_discovered_bot) from this activity's intent.
 */
class VideoCallActivity : AppCompatActivity() {

    interface PermissionCallback {
        fun onPermissionResult(requestCode: Int, isGranted: Boolean)

        fun onPermissionDenied(requestCode: Int)
    }

    private var permissionCallback: PermissionCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        // A missing extra is recorded as an outgoing video call and, not being REMOTE_VIEW, also
        // leads to VideoCallFragment.
        val function = intent.getSerializableExtra("function_type") as CallFunctionType?
        CallStateHolder.ActiveFlag.function = function ?: CallFunctionType.VIDEO_CALL_OUTGOING
        CallStateHolder.ActiveFlag.inCall = true
        CallStateHolder.setActive(true)
        // After recreation the fragment manager restores the fragment itself; adding another would
        // stack a second one over it.
        if (savedInstanceState == null) {
            val fragment = if (function == CallFunctionType.REMOTE_VIEW) PeekFragment.create() else VideoCallFragment.create()
            // commitNow makes the fragment findable through getCurrentFragment as soon as onCreate
            // returns.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }

    fun getCurrentFragment(): Fragment? = supportFragmentManager.findFragmentById(android.R.id.content)

    /**
     * Saving a screenshot needs the storage permission on the phones that still have it.
     */
    fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(requestCode: Int, callback: PermissionCallback) {
        permissionCallback = callback
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result with no pending request is ignored, and clearing the callback means each
        // request is answered once.
        val callback = permissionCallback ?: return
        permissionCallback = null
        // An empty result, as when the request is interrupted, counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // A refusal with no rationale left, as after the user chose not to be asked again, goes to
        // onPermissionDenied; a first plain refusal still has a rationale and gives
        // onPermissionResult with false.
        if (!granted && permissions.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
            callback.onPermissionDenied(requestCode)
        } else {
            callback.onPermissionResult(requestCode, granted)
        }
    }

    companion object {
        /**
         * Keyed to the activity and made by the module's factory, so every fragment asking with
         * the same activity gets the same instance.
         */
        @JvmStatic
        fun getVideoCallViewModel(activity: FragmentActivity): VideoCallViewModel =
            ViewModelProvider(activity, ViewModelFactoryHolder.getInstance(activity.application)).get(VideoCallViewModel::class.java)

        @JvmStatic
        fun getPeekViewModel(activity: FragmentActivity): PeekViewModel =
            ViewModelProvider(activity, ViewModelFactoryHolder.getInstance(activity.application)).get(PeekViewModel::class.java)
    }
}
