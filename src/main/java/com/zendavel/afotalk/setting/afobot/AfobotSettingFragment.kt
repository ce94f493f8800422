/*
 * The fragment reads the AfoBot's device id from its arguments and obtains AfoBotDetailViewModel.
 * It subscribes to four of the view model's streams before calling load, and each stream updates
 * one part of the screen. showAfoBot caches the device in afoBot, and the member, leave and unbind
 * buttons read that cache, so those buttons do nothing until deviceInfo has emitted. Leave and
 * unbind both go through confirm, and the loading stream then removes the AfoBot from the main
 * view model and clears the back stack.
 */
package com.zendavel.afotalk.setting.afobot

import android.graphics.Bitmap
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.helpers.addFragment
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.AppPreferences
import de.hdodenhof.circleimageview.CircleImageView

/**
 * One AfoBot's settings: its avatar, name and album quota. The administrator hands the role on,
 * removes members and may unbind the AfoBot; any other member may leave it.
 */
class AfobotSettingFragment : BaseFragment() {

    /**
     * Assigned in onActivityCreated. initViews reads it, so a call that comes before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: AfoBotDetailViewModel
    private lateinit var afoBotDeviceId: String
    /**
     * Null until deviceInfo first emits. Until then the click handlers skip their action.
     */
    private var afoBot: AfobotDeviceInfo? = null
    /**
     * True when the administrator reported by memberInfo has the same device id as this phone's
     * user.
     */
    private var isAdmin = false

    /**
     * Built on first read, not when the fragment object is constructed.
     */
    private val prefs: AppPreferences by lazy {
        AppPreferences.getOrCreate(mainActivity.applicationContext)
    }

    /**
     * An empty or failing avatar URI shows the default round picture. RGB_565 keeps two bytes per
     * pixel instead of four.
     */
    private val imageOptions = DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_user_defaultpic_round_96)
        .showImageOnFail(R.drawable.ic_user_defaultpic_round_96)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()

    companion object Factory {
        fun newInstance(afoBotDeviceId: String): AfobotSettingFragment {
            return AfobotSettingFragment().apply {
                arguments = Bundle().apply {
                    // The same key that onActivityCreated reads back.
                    putString("extra_device_id", afoBotDeviceId)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_afobot_setting, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)
        setToolbarTitle(getString(R.string.botsettings_settings))
        // The !! throws if the fragment was created without this argument, for example not through
        // newInstance.
        afoBotDeviceId = arguments?.getString("extra_device_id")!!

        viewModel = obtainViewModel(this, this, AfoBotDetailViewModel::class.java)
        viewModel.activity = requireActivity()
        // Every observer is registered with this fragment as owner before load is called, so the
        // first results already reach the screen.
        viewModel.deviceInfo.observe(this, Observer { showAfoBot(it) })
        // Only the administrator manages the members and unbinds; everyone else leaves.
        viewModel.memberInfo.observe(this, Observer { admin ->
            isAdmin = admin.deviceId == prefs.userDeviceId
            val adminOnly = if (isAdmin) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.afobot_setting_change_admin).visibility = adminOnly
            requireView().findViewById<View>(R.id.afobot_setting_remove_member).visibility = adminOnly
            requireView().findViewById<View>(R.id.afobot_setting_unbind).visibility = adminOnly
            // Leave is shown exactly when the admin-only items are hidden.
            requireView().findViewById<View>(R.id.afobot_setting_leave).visibility = if (isAdmin) View.GONE else View.VISIBLE
        })
        // Both byte counts, used and total, go through formatShortFileSize before they fill the
        // string.
        viewModel.albumQuota.observe(this, Observer { quota ->
            requireView().findViewById<TextView>(R.id.afobot_setting_quota).text = getString(
                R.string.botsettings_album_quota,
                Formatter.formatShortFileSize(mainActivity, quota.used),
                Formatter.formatShortFileSize(mainActivity, quota.quota))
        })
        // Loading turns true once the AfoBot is left or unbound: it goes from the list, and the
        // main page takes over.
        viewModel.loading.observe(this, Observer { done ->
            if (done) {
                // The AfoBot is removed from the main view model before the pages close, so the
                // main page no longer holds it.
                mainActivity.mainViewModel.removeAfoBot(afoBotDeviceId)
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
                mainActivity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        })

        // AfobotMemberFragment lists the members to pick a new administrator from (true) or to
        // remove (false).
        requireView().findViewById<View>(R.id.afobot_setting_change_admin).setOnClickListener {
            showMembers(getString(R.string.botsettings_change_administrator), true)
        }
        requireView().findViewById<View>(R.id.afobot_setting_remove_member).setOnClickListener {
            showMembers(getString(R.string.botsettings_remove_member), false)
        }
        requireView().findViewById<View>(R.id.afobot_setting_leave).setOnClickListener {
            afoBot?.let {
                // The dialog title names the AfoBot, and the action text doubles as the label of
                // the positive button.
                confirm(getString(R.string.botsettings_msg_leave, it.displayName), getString(R.string.botsettings_leave)) {
                    // This phone's user device id identifies the member who leaves.
                    viewModel.leaveAfobot(it.displayName, it.deviceId, it.deviceToken, prefs.userDeviceId)
                }
            }
        }
        requireView().findViewById<View>(R.id.afobot_setting_unbind).setOnClickListener {
            afoBot?.let {
                confirm(getString(R.string.botsettings_msg_unbind, it.displayName), getString(R.string.botsettings_unbind)) {
                    // Unbinding needs only the AfoBot's device id and token.
                    viewModel.unbindAfobot(it.deviceId, it.deviceToken)
                }
            }
        }
        // The first load. initViews loads again when the page is shown anew.
        viewModel.load(afoBotDeviceId)
    }

    override fun initViews() {
        // Back from the members page: the admin may have changed.
        setToolbarTitle(getString(R.string.botsettings_settings))
        viewModel.load(afoBotDeviceId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item from the menu, so this page shows none.
        menu.clear()
    }

    private fun showAfoBot(device: AfobotDeviceInfo) {
        afoBot = device
        requireView().findViewById<TextView>(R.id.afobot_setting_name).text = device.displayName
        requireView().findViewById<TextView>(R.id.afobot_setting_code).text = device.deviceCode
        // The avatar is loaded asynchronously, and imageOptions supplies the fallback picture.
        ImageLoader.getInstance().displayImage(device.avatarGlobal,
            requireView().findViewById<CircleImageView>(R.id.afobot_setting_avatar), imageOptions)
    }

    private fun showMembers(title: String, changeAdmin: Boolean) {
        afoBot?.let {
            // The member page gets the title, the AfoBot's id and token, and the changeAdmin flag,
            // and it is placed in content_fragment.
            addFragment(mainActivity, AfobotMemberFragment.newInstance(title, it.deviceId, it.deviceToken, changeAdmin),
                R.id.content_fragment)
        }
    }

    private fun confirm(title: String, action: String, onConfirm: () -> Unit) {
        MsgDialogFragment.Builder().apply {
            setTitle(title)
            setNegativeButton(getString(R.string.botsettings_cancel))
            // Only the positive button runs onConfirm; no action is attached to the negative one.
            setPositiveButton(action) { _, _ -> onConfirm() }
            show(mainActivity.supportFragmentManager, "AfobotSettingDialog")
        }
    }
}
