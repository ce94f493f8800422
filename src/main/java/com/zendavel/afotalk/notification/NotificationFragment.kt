/*
 * Shows one device's notifications in a pull-to-refresh list and turns taps on them into dialogs.
 * Lists come from the view model's notificationsLiveData, are filtered against the device id
 * passed in the arguments, and then reach the adapter through updateList. Reloads come from three
 * places: a broadcast receiver registered on the activity, FCM events, and swipe-to-refresh; the
 * last two load from the stored user notification message id. The view model is created in
 * onCreateView and must exist before onActivityCreated uses it, and the receiver and the FCM
 * observer are removed in onDestroy.
 */
package com.zendavel.afotalk.notification

import timber.log.Timber
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.device.repository.NotificationInfo
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.dialog.NotificationBottomSheetDialog
import com.zendavel.afotalk.fcm.FcmMessageData
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.DpConverter
import com.zendavel.afotalk.utils.SpacingItemDecoration
import kotlinx.android.synthetic.main.fragment_notification.*

class NotificationFragment : BaseFragment() {
    private lateinit var viewModel: NotificationViewModel
    // Read from the "extra_device_id" argument that newInstance sets, and used only to filter the
    // incoming list.
    private lateinit var afoBotDeviceId: String
    // Stays null until updateList first runs; the bulk actions read its current list and expect it
    // to exist by then.
    private var adapter: NotificationAdapter? = null

    // Created and registered once in onActivityCreated; the isInitialized check there stops a
    // repeated onActivityCreated on the same instance from registering a second receiver.
    private lateinit var updateNotificationReceiver: UpdateNotificationReceiver

    // Lazy, so the preferences are fetched through mainActivity only on first use, after the
    // fragment is attached.
    private val helperLazy = lazy { AppPreferences.getOrCreate(mainActivity.applicationContext) }
    private val helper: AppPreferences
        get() = helperLazy.value

    // Any broadcast with the update-notification action does a full reload; the intent contents
    // are ignored.
    inner class UpdateNotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            viewModel.reloadNotifications()
        }
    }

    // The FCM payload is ignored; each event triggers a load starting from the last stored user
    // notification message id.
    private val fcmObserver = androidx.lifecycle.Observer<FcmMessageData> {
        viewModel.loadNotificationsFrom(helper.userNotificationMsgId)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)
        setToolbarTitle(getString(R.string.notification_notification))
        afoBotDeviceId = arguments?.getString("extra_device_id")!!
        if (!::updateNotificationReceiver.isInitialized) {
            updateNotificationReceiver = UpdateNotificationReceiver()
            mainActivity.registerReceiver(updateNotificationReceiver, IntentFilter("com.zendavel.afotalk.BROADCAST_UPDATE_NOTIFICATION"))
        }
        // Bound to the fragment lifecycle rather than the view lifecycle, so it stays active while
        // the view is gone; onDestroy removes it explicitly.
        mainActivity.fcmReceiver.events.observe(this, fcmObserver)

        viewModel.notificationsLiveData.observe(viewLifecycleOwner, Observer { infoList ->
            val filteredList = arrayListOf<NotificationInfo>()
            infoList.forEach { info ->
                // Keep this device's notifications, plus unread unbind/reject notices from other devices
                if (!(info.targetDeviceId != afoBotDeviceId && (!(info.event == "unbind_device" || info.event == "link_normal_reject") || info.isRead))) {
                    filteredList.add(info)
                }
            }
            updateList(filteredList)
        })
        recyclerview_notification.layoutManager =  LinearLayoutManager(mainActivity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // Puts 8dp of spacing, converted to pixels for the current screen, between the rows.
        recyclerview_notification.addItemDecoration(SpacingItemDecoration(DpConverter.dpToPx(8f, mainActivity)))
        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer { isLoading ->
            swiperefreshlayout.isRefreshing = isLoading
        })
        swiperefreshlayout.setOnRefreshListener {
            viewModel.loadNotificationsFrom(helper.userNotificationMsgId)
        }
        // Starts the first sync only after the list, loading and refresh wiring above is in place.
        viewModel.syncNewest()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Cleared first so this screen's menu replaces any items added before it, rather than
        // adding to them.
        menu.clear()
        inflater.inflate(R.menu.menu_notification_more, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notification, container, false)
        // Assigned here because onActivityCreated runs later and reads viewModel straight away;
        // the activity is handed to the view model at the same point.
        viewModel = obtainViewModel(this, this, NotificationViewModel::class.java)
        viewModel.activity = requireActivity()
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        mainActivity.unregisterReceiver(updateNotificationReceiver)
        mainActivity.fcmReceiver.events.removeObserver(fcmObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.notification_more) {
            showMoreMenu()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.notification_more)
        // A non-empty result shows the "more" item and the list, and an empty one hides both and
        // shows the empty-state view; updateList sets the same two views when a list arrives.
        viewModel.emptyLiveData.observe(this, Observer { isEmpty ->
            item.isVisible = !isEmpty
            if (isEmpty) {
                no_notification.visibility = View.VISIBLE
                recyclerview_notification.visibility = View.GONE
            } else {
                no_notification.visibility = View.GONE
                recyclerview_notification.visibility = View.VISIBLE
            }
        })
        super.onPrepareOptionsMenu(menu)
    }

    override fun initViews() {

    }

    // An unread entry is marked read both in the view model and on the shared object the adapter
    // holds, before the dialog for its event is chosen.
    private fun onItemClick(info: NotificationInfo, title: String) {
        if (!info.isRead) {
            viewModel.updateNotificationStatus(true, info.messageId)
            info.isRead = true
        }
        when (info.event) {
            "link_normal_request" -> {
                // A join request only stays valid while this user's device is still the admin of
                // the target device; otherwise the user is told it has expired and the
                // notification is deleted.
                viewModel.getAfobotAdminInfo(info.targetDeviceId).observe(this, Observer { infoList ->
                    if (infoList.deviceId == helper.userDeviceId) {
                        mainActivity.showJoinRequestDialog(info.messageId, info.targetDeviceId, info.deviceId, info.displayName, info.deviceCode)
                    } else {
                        val msg = getString(R.string.notification_msg_request_expired)
                        showMessageDialog(this, mainActivity, msg)
                        viewModel.deleteNotification(info.messageId)
                    }
                })

            }
            "change_admin_request" -> {
                mainActivity.showAdminTransferDialog(info.messageId, info.targetDeviceId, info.targetDisplayName, info.displayName )
            }
            else -> {
                // Any other event just shows its title with a close button.
                val dialog = MsgDialogFragment.Builder().apply {
                    setTitle(title)
                    setPositiveButton(context!!.getString(R.string.notification_close))
                }
                dialog.show(mainActivity.supportFragmentManager, "GeneralDialog")
            }
        }
    }

    // The adapter is built once with the click callback and afterwards only gets setList, so the
    // click handler stays the same across reloads.
    private fun updateList(list: List<NotificationInfo>) {
        if (list.isEmpty()) {
            no_notification.visibility = View.VISIBLE
            recyclerview_notification.visibility = View.GONE
        } else {
            no_notification.visibility = View.GONE
            recyclerview_notification.visibility = View.VISIBLE
        }
        if (recyclerview_notification.adapter == null) {
            adapter = NotificationAdapter(context!!, list) { info, title ->
                onItemClick(info, title)
            }
            recyclerview_notification.adapter = adapter
        } else {
            adapter!!.setList(list)
        }
    }

    private fun showMoreMenu() {
        val bottomDialog = NotificationBottomSheetDialog()
        bottomDialog.setOnActionListener { currentAction ->
            when (currentAction) {
                // Marks as read only the entries currently in the adapter, which is the filtered
                // list, not every stored notification.
                NotificationBottomSheetDialog.ActionType.READ_ALL -> viewModel.updateNotifications(adapter?.getList()!!)
                NotificationBottomSheetDialog.ActionType.DELETE_ALL -> showClearAllDialog()
            }
        }
        bottomDialog.show(mainActivity.supportFragmentManager, "NotificationBottomSheetDialog")
    }

    private fun showClearAllDialog() {
        val dialog = MsgDialogFragment.Builder().apply {
            setTitle(getString(R.string.notification_msg_clear_all))
            setNegativeButton(getString(R.string.notification_cancel))
            // Deletion runs only after confirmation and covers just the entries the adapter
            // currently shows.
            setPositiveButton(getString(R.string.notification_clear)) { _, _ ->
                viewModel.deleteNotifications(adapter?.getList()!!)
            }
        }
        dialog.show(mainActivity.supportFragmentManager, "GeneralDialog")
    }

    companion object {
        /**
         * The key "extra_device_id" must match the one onActivityCreated reads, or afoBotDeviceId
         * fails to initialize.
         */
        fun newInstance(afoBotDeviceId: String): NotificationFragment {
            val args = Bundle().apply {
                putString("extra_device_id", afoBotDeviceId)
            }
            return NotificationFragment().apply { arguments = args }
        }
    }
}
