/*
 * Edits a device's display name and saves it through DeviceInfoViewModel. The factory packs the
 * name, device id, token, code and Afobot flag into arguments that onActivityCreated reads back
 * with non-null assertions, so instances must come from newInstance. The ViewModel's loading and
 * success LiveData drive a progress dialog and the return to the previous screen. The save button
 * is enabled only while the name field reports it is not empty.
 */
package com.zendavel.afotalk.setting.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Observer
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.utils.ClearEditText

class ChangeNameFragment : BaseFragment() {

    companion object Factory {
        fun newInstance(
            displayName: String,
            deviceId: String,
            deviceToken: String,
            deviceCode: String,
            isAfobotSetting: Boolean
        ): ChangeNameFragment {
            // All five keys are required later; a missing string makes onActivityCreated throw.
            return ChangeNameFragment().apply {
                arguments = Bundle().apply {
                    putString("extra_display_name", displayName)
                    putString("extra_device_id", deviceId)
                    putString("extra_device_code", deviceCode)
                    putString("extra_device_token", deviceToken)
                    putBoolean("extra_is_afobot_setting", isAfobotSetting)
                }
            }
        }
    }

    private lateinit var viewModel: DeviceInfoViewModel

    /**
     * A single dialog instance is reused across loading cycles.
     */
    private val progressDialog by lazy {
        ProgressDialogFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_change_name, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViews() {

    }

    /**
     * All view setup happens here because initViews is empty. The observers use this fragment as
     * lifecycle owner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel =
            obtainViewModel(this, this, DeviceInfoViewModel::class.java)
        viewModel.activity = requireActivity()
        viewModel.getLoading().observe(this, Observer { isLoading ->
            if (isLoading) {
                progressDialog.show(mainActivity.supportFragmentManager, "LoadingDialog")
            } else {
                // Dismisses only when the dialog is showing, since a false loading value can
                // arrive before any show.
                if (progressDialog.dialog?.isShowing == true) {
                    progressDialog.dismiss()
                }
            }
        })
        viewModel.getSuccess().observe(this, Observer { success ->
            if (success) {
                // A successful update closes this screen.
                mainActivity.supportFragmentManager.popBackStackImmediate()
            }
        })
        val displayName: String = arguments?.getString("extra_display_name")!!
        val deviceId = arguments?.getString("extra_device_id")!!
        val deviceCode = arguments?.getString("extra_device_code")!!
        val deviceToken = arguments?.getString("extra_device_token")!!
        val isAfobotSetting = arguments?.getBoolean("extra_is_afobot_setting")!!
        // Set up the user name
        requireView().findViewById<ClearEditText>(R.id.user_name).setText(displayName)
        requireView().findViewById<ClearEditText>(R.id.user_name).setIsEmptyListener { isEmpty ->
            requireView().findViewById<Button>(R.id.save_change)
                .also { button -> button.isEnabled = !isEmpty }
        }
        requireView().findViewById<Button>(R.id.save_change).setOnClickListener {
            val userName = requireView().findViewById<ClearEditText>(R.id.user_name).text.toString()
            // An unchanged name closes the screen without any request.
            if (displayName != userName) {
                if (isAfobotSetting) {
                    // Case-insensitive match against the two default names. For example, "Afobot
                    // Default" becomes "Afobot_Default" and keeps its case, while other names pass
                    // through unchanged. The Afobot path saves through updateDeviceCode together
                    // with deviceCode; other devices use updateDeviceName.
                    val hasDefaultStr =
                        userName.equals("AFOBOT DEFAULT", true) || userName.equals(
                            "KOIBOT DEFAULT",
                            true
                        )
                    val result = if (hasDefaultStr) {
                        userName.replace(" ", "_")
                    } else {
                        userName
                    }

                    viewModel.updateDeviceCode(
                        deviceId,
                        deviceToken,
                        result,
                        deviceCode
                    )
                } else {
                    viewModel.updateDeviceName(deviceId, deviceToken, userName)
                }
            } else {
                mainActivity.supportFragmentManager.popBackStackImmediate()
            }
        }
    }
}
