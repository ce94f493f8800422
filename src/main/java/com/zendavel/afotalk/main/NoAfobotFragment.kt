/*
 * Shows the empty state when no device is bound: it inflates fragment_no_afobot, sets the
 * NO_AFOBOT mode and toolbar title, and opens the QR scanner in the activity's content_fragment
 * container when the add-device row is tapped.
 */
package com.zendavel.afotalk.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.helpers.addFragment
import com.zendavel.afotalk.qrscanner.QRScannerFragment

class NoAfobotFragment : BaseFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initViews() {
        val title: String = getString(R.string.botmain_no_afobot)
        setToolbarTitle(title)
    }

    /**
     * Runs after onCreateView has returned the view, so requireView can find add_device here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setMode(MainPageTarget.NO_AFOBOT)
        val title: String = getString(R.string.botmain_no_afobot)
        setToolbarTitle(title)

        requireView().findViewById<LinearLayout>(R.id.add_device).setOnClickListener(addDeviceClickListener)
    }

    /**
     * Initialised at construction, so it is already set when onActivityCreated attaches it even
     * though it is declared below.
     */
    private val addDeviceClickListener = View.OnClickListener { v: View ->
        if (v.id == R.id.add_device) {
            addFragment(mainActivity, QRScannerFragment.newInstance(""), R.id.content_fragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_afobot, container, false)
    }

    companion object {
        fun newInstance(): NoAfobotFragment {
            return NoAfobotFragment()
        }
    }
}
