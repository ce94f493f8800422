/*
 * Shows the members linked to one device, using the id and token passed in through the fragment
 * arguments. Admins get a tappable list that offers to hand the admin role to another member.
 * Everyone else gets a checkable list with a delete menu item. The view model loads members and
 * runs the change and delete actions. Its members, loading and completed LiveData drive the list
 * and a progress dialog, and push notification events from the activity can close the screen when
 * the device or membership changes underneath it.
 */
package com.zendavel.afotalk.setting.afobot

import android.content.DialogInterface
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.fcm.FcmMessageData
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.AppPreferences

class AfobotMemberFragment : BaseFragment() {

    private lateinit var viewModel: AfoBotMemberViewModel
    private lateinit var title: String
    /**
     * Id of the device whose members are listed; every load, admin change and delete goes through
     * it, and the push-event handler compares it with incoming device ids.
     */
    private lateinit var afoBotDeviceId : String
    private lateinit var afoBotDeviceToken : String
    /**
     * Picks which list is shown and whether the delete menu is inflated; it stays false until
     * onActivityCreated reads the argument.
     */
    private var isAdmin = false

    private val userManager: AppPreferences by lazy {
        AppPreferences.getOrCreate(mainActivity.applicationContext)
    }

    /**
     * The screen uses only one of the two adapters, chosen by isAdmin. Both are cleared in
     * onDestroyView, so a recreated view gets a new adapter, layout manager and divider instead of
     * updating an adapter bound to the old RecyclerView.
     */
    private var selectableMemberAdapter: AfoBotMemberAdapter? = null
    private var afobotMemberAdapter: AfobotRemoveMemberAdapter? = null
    private var loadingDialog: ProgressDialogFragment? = null

    companion object Factory {
        /**
         * The bundle keys here must match the ones read in onActivityCreated, which asserts the
         * three strings are non-null and throws if any is missing.
         */
        fun newInstance(titleText: String, afoBotDeviceId: String, afoBotDeviceToken: String, isAdmin: Boolean): AfobotMemberFragment {
            return AfobotMemberFragment().apply {
                arguments = Bundle().apply {
                    putString("extra_title_text", titleText)
                    putString("extra_device_id", afoBotDeviceId)
                    putString("extra_device_token", afoBotDeviceToken)
                    putBoolean("extra_is_admin", isAdmin)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        selectableMemberAdapter = null
        afobotMemberAdapter = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The delete_member item is inflated only for non-admins, so this branch is reached only
        // from the checkable list.
        if (item.itemId == R.id.delete_member) {
            showDeleteMemberDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs title, afoBotDeviceId and viewModel, which onActivityCreated assigns; calling it
     * earlier throws for an uninitialised lateinit property.
     */
    override fun initViews() {
        setToolbarTitle(title)
        viewModel.loadMembers(afoBotDeviceId)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)

        title = arguments?.getString("extra_title_text")!!
        afoBotDeviceId = arguments?.getString("extra_device_id")!!
        afoBotDeviceToken = arguments?.getString("extra_device_token")!!
        isAdmin = arguments?.getBoolean("extra_is_admin", false)!!
        setToolbarTitle(title)

        // The view model needs the activity assigned before the observers below can react to its
        // results.
        viewModel = obtainViewModel(this, AfoBotMemberViewModel::class.java)
        viewModel.activity = requireActivity()
        viewModel.loadMembers(afoBotDeviceId)
        viewModel.apply {
            members.observe(this@AfobotMemberFragment, Observer {
                if (isAdmin) {
                    showSelectableMembers(it)
                } else {
                    showMembers(it)
                }
            })
            // Once the progress dialog has been shown, the next loading=false dismisses it and
            // pops the whole activity back stack, leaving this screen.
            loading.observe(this@AfobotMemberFragment, Observer {
                if (it) {
                    if (loadingDialog == null) {
                        loadingDialog = ProgressDialogFragment()
                    }
                    loadingDialog?.show(mainActivity.supportFragmentManager, "LoadingDialog")
                } else if (loadingDialog != null && loadingDialog?.dialog?.isShowing != false) {
                    loadingDialog?.dismiss()
                    loadingDialog = null
                    mainActivity.supportFragmentManager.popBackStack(
                        null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                }
            })
            // completed=false dismisses the dialog without popping and clears loadingDialog. If it
            // arrives before loading=false, the loading branch then finds no dialog and the back
            // stack stays as it is.
            completed.observe(this@AfobotMemberFragment, Observer {
                if (!it && loadingDialog != null && loadingDialog?.dialog?.isShowing != false) {
                    loadingDialog?.dismiss()
                    loadingDialog = null
                }
            })
        }
        // Observed with the fragment as lifecycle owner, so events are handled for the fragment's
        // lifetime, not just its view's; onDestroy also removes the observer explicitly.
        mainActivity.fcmReceiver.events.observe(this, broadcastObserver)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Admins get no delete item; they change the admin from the selectable list instead.
        if (!isAdmin) {
            inflater.inflate(R.menu.menu_delete_member, menu)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_afobot_member, container, false)
    }

    /**
     * Each branch acts only on events that concern this screen's device. The flag 1 passed to
     * popBackStack is FragmentManager.POP_BACK_STACK_INCLUSIVE, so unbinding the device, or this
     * user being removed from it, clears the whole back stack, while an admin-change confirmation
     * pops only the top entry. The !! assertions throw if a matching event lacks the ids it is
     * compared on.
     */
    private val broadcastObserver = Observer<FcmMessageData> {
        when (it.event) {
            "com.zendavel.afotalk.BROADCAST_UNBIND_DEVICE" -> if (it.deviceId!! == afoBotDeviceId) {mainActivity.supportFragmentManager.popBackStack(null, 1)}
            "com.zendavel.afotalk.BROADCAST_LINK_NORMAL_DELETE" -> if (it.targetDeviceId!! == afoBotDeviceId && it.deviceId!! == userManager.userDeviceId) {
                // The dialog names the removed member and the current user, taken from the event
                // and from the stored preferences.
                showMessageDialog(activity!!, getString(R.string.notification_msg_member_left, it.targetDisplayName!!, userManager.userDisplayName))
                mainActivity.supportFragmentManager.popBackStack(null, 1)
            }
            "com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_CONFIRM" -> if (it.targetDeviceId!! == afoBotDeviceId) {mainActivity.supportFragmentManager.popBackStack()}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mainActivity.fcmReceiver.events.removeObserver(broadcastObserver)
    }

    private fun showChangeAdminDialog(afotalkDeviceInfo: AfotalkDeviceInfo) {
        MsgDialogFragment.Builder().apply {
            setTitle(getString(R.string.botsettings_msg_change_administrator, afotalkDeviceInfo.displayName))
            setNegativeButton(getString(R.string.botsettings_cancel))
            // Only the positive button triggers the change; cancelling does nothing.
            setPositiveButton(getString(R.string.botsettings_change)) { _: DialogInterface, _: Int ->
                viewModel.changeAdmin(afoBotDeviceId, afoBotDeviceToken, afotalkDeviceInfo)
            }
            show(mainActivity.supportFragmentManager, "ChangeAdminDialog")
        }
    }

    private fun onItemClick(member: AfotalkDeviceInfo) {
        // Non-admin rows never open the change dialog.
        if (isAdmin) {
            showChangeAdminDialog(member)
        }
    }

    private fun showDeleteMemberDialog(){
        // The list is null if the checkable adapter was never built, for example in admin mode or
        // before members loaded, and empty if nothing is checked; in both cases no dialog appears.
        val selectedMembers = afobotMemberAdapter?.getList()?.filter { it.isChecked }
        if (!selectedMembers.isNullOrEmpty()) {
            MsgDialogFragment.Builder().apply {
                setTitle(getString(R.string.botsettings_msg_remove_member))
                setNegativeButton(getString(R.string.botsettings_cancel))
                setPositiveButton(getString(R.string.botsettings_remove)) { _: DialogInterface, _: Int ->
                    viewModel.deleteMembers(afoBotDeviceId, afoBotDeviceToken, selectedMembers)
                }
                show(fragmentManager!!, "DeleteMemberDialog")
            }
        }
    }

    /**
     * Keeps every member except this user's own device and any entry with deviceType "AFOBOT". For
     * example, from [own phone, AFOBOT, other phone] only the other phone is shown. A null or
     * filtered-empty list hides the RecyclerView and shows the placeholder text.
     */
    private fun showSelectableMembers(list: List<AfotalkDeviceInfo>?) {
        if (list != null) {
            val members = ArrayList<AfotalkDeviceInfo>().apply {
                list.forEach {
                    if (it.deviceId != userManager.userDeviceId &&
                        it.deviceType != "AFOBOT") {
                        add(it)
                    }
                }
            }
            if (members.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.no_selectable_member).visibility = View.GONE
                // The layout manager and divider are attached only when the adapter is first
                // created. Later updates go through setList, so decorations are not stacked on
                // each refresh.
                if (selectableMemberAdapter == null) {
                    selectableMemberAdapter = AfoBotMemberAdapter(mainActivity, members , ::onItemClick).apply {
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).adapter = this
                    }

                    LinearLayoutManager(mainActivity).let {
                        it.orientation = RecyclerView.VERTICAL
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).layoutManager = it
                    }

                    DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL).let {
                        val divider = ContextCompat.getDrawable(mainActivity, R.drawable.shape_divider)
                        val inset = resources.getDimensionPixelSize(R.dimen.member_item_padding_lr)
                        // Insets the divider by member_item_padding_lr on left and right so it
                        // lines up with the row content.
                        it.setDrawable(InsetDrawable(divider, inset, 0, inset, 0))
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).addItemDecoration(it)
                    }
                } else {
                    selectableMemberAdapter?.setList(members)
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.no_selectable_member).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.no_selectable_member).visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the admin list, only the user's own device is dropped, so "AFOBOT" entries stay
     * removable. Each entry is copied field by field into a MemberInfo, and the trailing false is
     * passed for every row of each rebuilt list.
     */
    private fun showMembers(list: List<AfotalkDeviceInfo>?) {
        if (list != null) {
            val filteredMembers = ArrayList<AfotalkDeviceInfo>().apply {
                list.forEach{
                    if (it.deviceId != userManager.userDeviceId)
                        add(it)
                }
            }
            // Sized to the filtered list because each filtered member becomes exactly one
            // MemberInfo.
            val members = ArrayList<AfobotRemoveMemberAdapter.MemberInfo>(filteredMembers.size).apply {
                filteredMembers.forEach { afotalkMember ->
                    AfobotRemoveMemberAdapter.MemberInfo(
                        afotalkMember.id,
                        afotalkMember.afobotDeviceId,
                        afotalkMember.status,
                        afotalkMember.createdAt,
                        afotalkMember.updatedAt,
                        afotalkMember.displayName,
                        afotalkMember.role,
                        afotalkMember.deviceId,
                        afotalkMember.deviceCode,
                        afotalkMember.avatarEtag,
                        afotalkMember.avatarGlobal,
                        afotalkMember.avatarCn,
                        afotalkMember.deviceType, false).let {
                            add(it) }
                }
            }
            if (members.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.no_selectable_member).visibility = View.GONE
                // Same first-time setup as the selectable list. A later member emission replaces
                // the rows through setList, rebuilding every MemberInfo with the trailing false
                // again.
                if (afobotMemberAdapter == null) {
                    afobotMemberAdapter = AfobotRemoveMemberAdapter(mainActivity, members).apply {
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).adapter = this
                    }

                    LinearLayoutManager(mainActivity).let {
                        it.orientation = RecyclerView.VERTICAL
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).layoutManager = it
                    }

                    DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL).let {
                        val divider = ContextCompat.getDrawable(mainActivity, R.drawable.shape_divider)
                        val inset = resources.getDimensionPixelSize(R.dimen.member_item_padding_lr)
                        it.setDrawable(InsetDrawable(divider, inset, 0, inset, 0))
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).addItemDecoration(it)
                    }
                } else {
                    afobotMemberAdapter?.setList(members)
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.no_selectable_member).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_member).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.no_selectable_member).visibility = View.VISIBLE
        }
    }
}
