/*
 * Shows the app's settings menu: tapping a row pushes the matching settings fragment into the
 * content container, or starts a separate activity for the WebRTC row. Views are found by id
 * through a cache that fills lazily and is emptied in onDestroyView, so a recreated view hierarchy
 * is looked up afresh. The version label doubles as a hidden developer-mode switch. Once that
 * preference is set, the WebRTC row and its divider are shown, both at setup and at the moment the
 * switch is triggered.
 */
package com.zendavel.afotalk.setting.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.helpers.addFragment
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.videocall.SettingActivity

class SystemSettingFragment : BaseFragment() {
    /**
     * Null until the first lookup; an id missing from the layout is stored as null and searched
     * again on every later call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * One listener serves every row and dispatches on the tapped view's id; other ids do nothing.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.fragment_system_setting_account_setting -> {
                    addFragment(mainActivity, AccountFragment.newInstance(), R.id.content_fragment)
                }
                R.id.fragment_system_setting_advanced_setting -> {
                    addFragment(mainActivity, AdvancedSettingFragment.newInstance(), R.id.content_fragment)
                }
                R.id.fragment_system_setting_feedback -> {
                    addFragment(mainActivity, FeedbackFragment.newInstance(), R.id.content_fragment)
                }
                R.id.fragment_system_setting_support -> {
                    addFragment(mainActivity, SupportFragment.newInstance(), R.id.content_fragment)
                }
                R.id.webrtc_setting -> {
                    mainActivity.startActivity(Intent(mainActivity, SettingActivity::class.java))
                }
            }
        }
    }

    companion object {
        fun newInstance(): SystemSettingFragment {
            return SystemSettingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_system_setting, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every menu item, so this screen shows no options-menu entries.
        menu.clear()
    }

    override fun initViews() {
        setToolbarTitle(getString(R.string.talksettings_afotalk_settings))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Setup runs here because getCachedView returns null until the fragment's view exists. The
        // casts are non-null, so a layout without one of these ids throws.
        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)
        setToolbarTitle(getString(R.string.talksettings_afotalk_settings))
        (getCachedView(R.id.app_version) as TextView).text = appVersion
        (getCachedView(R.id.fragment_system_setting_account_setting) as RelativeLayout).setOnClickListener(clickListener)
        (getCachedView(R.id.fragment_system_setting_advanced_setting) as RelativeLayout).setOnClickListener(clickListener)
        (getCachedView(R.id.fragment_system_setting_feedback) as RelativeLayout).setOnClickListener(clickListener)
        (getCachedView(R.id.fragment_system_setting_support) as RelativeLayout).setOnClickListener(clickListener)
        (getCachedView(R.id.app_version) as TextView).setOnClickListener(DeveloperModeClickListener(mainActivity))
        (getCachedView(R.id.webrtc_setting) as RelativeLayout).setOnClickListener(clickListener)
        // The WebRTC row starts hidden unless developer mode was already saved in preferences.
        setWebrtcVisibility(AppPreferences.getOrCreate(mainActivity.applicationContext).prefDeveloperMode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the cache so no views from the destroyed hierarchy are kept or returned after
        // recreation.
        clearViewCache()
    }

    // Views are looked up once per id and kept until the view hierarchy is destroyed.
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // For example, the first call for an id runs findViewById and stores the result, and the
        // second call returns the stored view without searching.
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            // Before the view is created, or after it is gone, the lookup returns null and caches
            // nothing.
            val root = this.view ?: return null
            cachedView = root.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    private fun setWebrtcVisibility(vis: Boolean) {
        val typeAccount = if (vis) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The non-null assertion throws if the layout lacks the divider.
        getCachedView(R.id.webrtc_setting_divider)!!.visibility = typeAccount
        (getCachedView(R.id.webrtc_setting) as RelativeLayout).visibility = typeAccount
    }

    private val appVersion: String
        get() = "2.5.0.15"

    // Enables developer mode after the version label has been tapped ten times.
    private inner class DeveloperModeClickListener(private val context: Context) : View.OnClickListener {
        private var toast: Toast? = null
        /**
         * Counts down from ten, once for each tap; a new listener, and so a fresh count, is made
         * each time onActivityCreated runs.
         */
        private var clickCount = 10
        private val prefs: AppPreferences by lazy { AppPreferences.getOrCreate(context.applicationContext) }
        override fun onClick(v: View) {
            // Cancels the previous countdown toast so that messages do not queue up on fast taps.
            toast?.cancel()
            // Taps are ignored once developer mode is on or the count is used up.
            if (prefs.prefDeveloperMode || clickCount <= 0) {
                return
            }
            clickCount--
            if (clickCount == 0) {
                prefs.prefDeveloperMode = true
                // This toast is not stored in the field, so later taps cannot cancel it.
                Toast.makeText(context, "Developer mode enabled!", Toast.LENGTH_LONG).show()
                setWebrtcVisibility(true)
                return
            }
            // Trace: taps one to five lower the count from ten to five with no message, taps six
            // to nine show "4" down to "1 more click", and tap ten enables developer mode.
            if (clickCount < 5) {
                toast = Toast.makeText(context, "$clickCount more click to enable developer mode.", Toast.LENGTH_SHORT)
                toast?.show()
            }
        }
    }
}
