/*
 * Shows the splash screen while an upgrade check runs, then routes to the main or login screen.
 * When there is no update, navigation is delayed so the splash stays up for about one second in
 * total. An optional update shows a dialog that either opens the store listing or continues, while
 * a forced update offers only the store. navigateNext picks MainActivity when both the access
 * token and the device token are stored, otherwise LoginActivity. It then finishes the splash so
 * that Back does not return to it.
 */
package com.zendavel.afotalk

import timber.log.Timber
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.login.LoginActivity
import com.zendavel.afotalk.main.MainActivity
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.UpgradeChecker

class SplashActivity : AppCompatActivity() {
    private val handler = c.b.a.a.a()
    private val settings: AppPreferences by lazy {
        AppPreferences.getOrCreate(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Check update
        val start = System.currentTimeMillis()
        UpgradeChecker.getInstance().checkUpgradeAsync(20, object : UpgradeChecker.UpgradeCallback {
            override fun onNoUpdate() {
                Timber.d("onUpgraded")
                // Example: if the check returns after 300 ms, diff is 700 and navigation waits 700
                // ms. If the check took longer than a second, diff is negative.
                val diff = 1000 - (System.currentTimeMillis() - start)
                Timber.d("diff: $diff")
                // The isDestroyed check skips navigation if the activity was destroyed before the
                // delay ended.
                handler.b(Runnable { if (!isDestroyed) navigateNext() }, diff)
            }

            override fun onOptionalUpdate(latestVersion: String?) {
                Timber.d("onOptionalUpgrade")
                val builder = MsgDialogFragment.Builder()
                builder.setTitle(getString(R.string.update_msg_new_version))
                builder.setPositiveButton(getString(R.string.update_update), { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zendavel.afotalk"))
                    startActivity(intent)
                    finish()
                })
                builder.setNegativeButton(getString(R.string.update_close), { _, _ ->
                    val diff = 1000 - (System.currentTimeMillis() - start)
                    Timber.d("diff: $diff")
                    handler.b(Runnable { navigateNext() }, diff)
                })
                builder.show(supportFragmentManager, "UpgradeDialog")
            }

            override fun onForceUpdate(latestVersion: String?) {
                Timber.d("onMandatoryUpgrade")
                val builder = MsgDialogFragment.Builder()
                builder.setTitle(getString(R.string.update_msg_new_version))
                builder.setPositiveButton(getString(R.string.update_update), { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zendavel.afotalk"))
                    startActivity(intent)
                    finish()
                })
                // No negative button is set, so the forced-update dialog leaves opening the store
                // as its only action.
                builder.show(supportFragmentManager, "UpgradeDialog")
            }
        })
    }

    private fun navigateNext() {
        var destination: Intent
        // Both tokens must be non-empty; a stored access token without a device token still leads
        // to the login screen.
        if (settings.qcloudAccessToken.isNotEmpty() && settings.userDeviceToken.isNotEmpty()) {
            destination = Intent(this, MainActivity::class.java)
        } else {
            destination = Intent(this, LoginActivity::class.java)
        }
        startActivity(destination)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.d(null)
    }
}
