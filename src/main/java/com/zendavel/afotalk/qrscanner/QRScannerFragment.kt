package com.zendavel.afotalk.qrscanner

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.TextView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.main.MainPageTarget

/**
 * Scans an AfoCode and hands the decoded text to AfoCodeHandlerFragment. The code is a link of
 * the form QRCodeDialogFragment draws: "afocode", "action" (setup, recovery or normal) and
 * "token" in its query; a robot's own code carries its dictionary "item" instead. The camera and
 * decoder are a device: whatever decodes a code calls onDecoded with its text.
 */
class QRScannerFragment : AfoCodeHandlerFragment() {

    override val layoutResId: Int = R.layout.fragment_qrscanner

    /**
     * False from a decoded code until the handler restarts scanning, so a code is handled once.
     */
    private var scanning = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)
        setToolbarTitle(getString(R.string.botmain_add_afobot))
    }

    override fun initViews() {
        setToolbarTitle(getString(R.string.botmain_add_afobot))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The add item would open this page again.
        menu.clear()
    }

    /**
     * showDecryptMsg tells that the scanned code is being looked up.
     */
    override fun restartScanning(showDecryptMsg: Boolean) {
        scanning = true
        requireView().findViewById<TextView>(R.id.qrscanner_hint).text =
            getString(if (showDecryptMsg) R.string.scan_msg_searching else R.string.scan_hint)
    }

    /**
     * The decoder's result. A code without an AfoCode or an item counts as one that could not be
     * decrypted.
     */
    fun onDecoded(text: String) {
        if (!scanning) return
        scanning = false
        val uri = Uri.parse(text)
        val afoCode = if (uri.isHierarchical) uri.getQueryParameter("afocode") else null
        val item = if (uri.isHierarchical) uri.getQueryParameter("item") else null
        when {
            !afoCode.isNullOrEmpty() -> {
                mode = uri.getQueryParameter("action")
                token = uri.getQueryParameter("token")
                viewModel.searchDevice(afoCode, token)
            }
            !item.isNullOrEmpty() -> viewModel.fetchDictionary(item)
            else -> viewModel.getStatus().value = AfoBotViewModel.AfoBotStatus.DECRYPT_FAIL
        }
    }

    companion object {
        fun newInstance(deviceId: String): QRScannerFragment {
            return QRScannerFragment().apply {
                arguments = Bundle().apply {
                    // Read by AfoCodeHandlerFragment as the AfoBot the code is handled for.
                    putString("extra_device_id", deviceId)
                }
            }
        }
    }
}
