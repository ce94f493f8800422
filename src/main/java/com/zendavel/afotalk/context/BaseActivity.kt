/*
 * Base for the app's screens: it inflates the layout each subclass names, closes the screen on the
 * toolbar home button, and listens for two in-app broadcasts about the robot the screen is showing
 * while it is in the foreground. The receiver is registered in onResume and removed in onPause, so
 * only a resumed screen reacts. When a broadcast names the same robot id held in mAfobotDeviceId,
 * the screen sends the user back to MainActivity and clears the screens above it.
 */
package com.zendavel.afotalk.context

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zendavel.afotalk.R
import com.zendavel.afotalk.core.common.event.EventMessages
import com.zendavel.afotalk.main.MainActivity
import com.zendavel.afotalk.utils.AppPreferences

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Id of the robot this screen shows; subclasses must assign it before onResume, because the
     * receiver reads it and a lateinit read before assignment throws.
     */
    protected lateinit var mAfobotDeviceId: String

    // The same robot under the name the album screens use.
    protected var afobotDeviceId: String
        get() = mAfobotDeviceId
        set(value) {
            mAfobotDeviceId = value
        }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val targetDeviceId: String? = intent?.getStringExtra("target_device_id")
            val targetDisplayName: String? = intent?.getStringExtra("target_display_name")
            val displayName: String? = intent?.getStringExtra("display_name")
            val oldDeviceId: String? = intent?.getStringExtra("device_id")

            // The two actions compare the held id with different extras: a deleted link matches on
            // target_device_id, and an unbind matches on device_id.
            when (intent?.action) {
                "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_DELETE" -> {
                    if (mAfobotDeviceId == targetDeviceId) {
                        val mainActivityIntent = Intent(this@BaseActivity, MainActivity::class.java)
                        mainActivityIntent.action = intent?.action
                        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and
                        // delivers this intent to it instead of stacking a new copy; the copied
                        // action tells it which event happened.
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        mainActivityIntent.addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        // The message shown is built from the departed member's name and the local
                        // user's display name.
                        mainActivityIntent.putExtra(
                                EventMessages.getMemberLeftMessageKey(),
                                getString(
                                        R.string.notification_msg_member_left,
                                        targetDisplayName,
                                        AppPreferences.getOrCreate(this@BaseActivity).userDisplayName)
                        )

                        this@BaseActivity.startActivity(mainActivityIntent)
                    }
                }

                "com.zendavel.afotalk.BROADCAST_UNBIND_DEVICE" -> {
                    if (mAfobotDeviceId == oldDeviceId) {
                        val mainActivityIntent = Intent(this@BaseActivity, MainActivity::class.java)
                        mainActivityIntent.action = intent?.action
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        mainActivityIntent.addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        this@BaseActivity.startActivity(mainActivityIntent)
                    }
                }
            }
        }
    }

    abstract fun getLayoutResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        this.unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
                this,
                broadcastReceiver,
                createIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up/home button simply finishes this screen rather than navigating to a
            // parent.
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun createIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_DELETE")
        intentFilter.addAction("com.zendavel.afotalk.BROADCAST_UNBIND_DEVICE")
        return intentFilter
    }


    /**
     * getIdentifier returns 0 when the platform has no such dimension, so the height falls back to
     * 0 pixels.
     */
    protected fun getStatusBarHeight(): Int {
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
}
