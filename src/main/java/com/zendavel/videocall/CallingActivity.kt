package com.zendavel.videocall

import timber.log.Timber
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.zendavel.videocall.binding.ActivityCallingBinding
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallSoundManager
import com.zendavel.videocall.util.CallStateHolder

/**
 * The ringing screens of a call: an outgoing call, an incoming call or the remote view of a robot,
 * as the "function_type" extra says. It hosts the calling navigation graph, whose start is that
 * screen; the screen hands the call on to VideoCallActivity once it is answered.
 *
 * Extras: function_type (CallFunctionType), extra_host, extra_partner, extra_partner_name,
 * extra_partner_avatar_url, call_type (CallType), extra_contacts (HashMap of Contact),
 * extra_session, extra_timeout and extra_create_time (incoming calls).
 */
class CallingActivity : AppCompatActivity() {

    interface PermissionCallback {
        fun onPermissionResult(requestCode: Int, granted: Boolean)

        fun onPermissionDenied(requestCode: Int)
    }

    private lateinit var binding: ActivityCallingBinding
    private var currentFragment: Fragment? = null
    private var permissionCallback: PermissionCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        val function = intent.getSerializableExtra("function_type") as CallFunctionType?
            ?: CallFunctionType.VIDEO_CALL_OUTGOING
        CallStateHolder.ActiveFlag.function = function
        CallStateHolder.setActive(true)

        binding = DataBindingUtil.setContentView(this, LayoutIds.activity_calling)
        val navHost = supportFragmentManager.findFragmentById(R.id.activity_calling_navigation_host) as NavHostFragment
        val graph = navHost.navController.navInflater.inflate(R.xml.calling_navigation_graph)
        graph.startDestination = when (function) {
            CallFunctionType.VIDEO_CALL_INCOMING -> R.id.incoming_call_nav_id
            CallFunctionType.REMOTE_VIEW -> R.id.outgoing_peek_nav_id
            else -> R.id.outgoing_call_nav_id
        }
        navHost.navController.graph = graph

        CallSoundManager.getInstance(this).startRingtone(this, function == CallFunctionType.VIDEO_CALL_INCOMING)
    }

    override fun onDestroy() {
        CallSoundManager.getInstance(this).stopRingtone()
        super.onDestroy()
    }

    fun setCurrentFragment(fragment: Fragment) {
        currentFragment = fragment
    }

    fun getCurrentFragment(): Fragment? = currentFragment

    /**
     * The fragment's view model, made by the call module's factory.
     */
    fun <T : ViewModel> getViewModel(fragment: Fragment, modelClass: Class<T>): T =
        ViewModelProvider(fragment, ViewModelFactoryHolder.getInstance(application)).get(modelClass)

    /**
     * A call needs the camera and the microphone.
     */
    fun hasPermissions(): Boolean = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions(requestCode: Int, callback: PermissionCallback) {
        permissionCallback = callback
        ActivityCompat.requestPermissions(this, PERMISSIONS, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = permissionCallback ?: return
        permissionCallback = null
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Refused for good (no rationale to show any more) is reported as denied.
        if (!granted && permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
                .any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
            callback.onPermissionDenied(requestCode)
        } else {
            callback.onPermissionResult(requestCode, granted)
        }
    }

    companion object {
        private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
