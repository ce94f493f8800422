package com.zendavel.afotalk.main

import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.helpers.obtainViewModel

class AfobotListFragment : BaseFragment() {

    private var adapter: AfobotAdapter? = null
    private lateinit var viewModel: AfoBotViewModel

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the menu is not cleared.
        setHasOptionsMenu(true)

        setMode(MainPageTarget.BACK)
        val title: String = getString(R.string.botmain_select_afobot)
        setToolbarTitle(title)

        // loadAfobots may finish before observe is called. LiveData still delivers its latest
        // value once the observer becomes active.
        viewModel = obtainViewModel(this, this, AfoBotViewModel::class.java)
        viewModel.activity = requireActivity()
        viewModel.loadAfoTalkLinkedAfoBots()
        viewModel.afoBotDevices.observe(this) { list ->
            handleListUpdate(list)
            // Unread counts are reloaded for every new list so they match the devices currently
            // shown.
            viewModel.loadUnreadCounts(list)
        }
        // The safe call skips counts that arrive before the first list has created the adapter.
        viewModel.unreadLiveData.observe(this) { unreadMap ->
            adapter?.setUnreadCounts(unreadMap)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_afobotlist, container, false)
    }

    override fun initViews() {

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // This page shows no options menu items.
        menu.clear()
    }

    /**
     * A null list is ignored. Only the first list builds the adapter, layout manager and divider.
     * Later lists only swap data, because every addItemDecoration call would stack another
     * divider.
     */
    private fun handleListUpdate(list: List<AfobotDeviceInfo>?) {
        list?.let { newList ->
            if (adapter == null) {
                // Throws if the fragment is no longer attached to a context.
                adapter = AfobotAdapter(context!!, newList, ::onItemClick)
                requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_device).adapter = adapter
                val layoutManager = LinearLayoutManager(mainActivity)
                layoutManager.orientation = LinearLayoutManager.VERTICAL
                requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_device).layoutManager = layoutManager

                // Divider inset by the item's horizontal padding
                val decoration = DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL)
                val drawable = ContextCompat.getDrawable(mainActivity, R.drawable.shape_divider)
                val padding = resources.getDimensionPixelSize(R.dimen.member_item_padding_lr)
                decoration.setDrawable(InsetDrawable(drawable, padding, 0, padding, 0))
                requireView().findViewById<RecyclerView>(R.id.recyclerview_afobot_device).addItemDecoration(decoration)
            } else {
                adapter?.setList(newList)
            }
        }
    }

    private fun onItemClick(deviceInfo: AfobotDeviceInfo) {
        mainActivity.supportFragmentManager.popBackStack()
        mainActivity.showAfoBotMain(deviceInfo.deviceId)
    }

    companion object {
        fun newInstance(): AfobotListFragment {
            return AfobotListFragment()
        }
    }
}
