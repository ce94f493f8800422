/*
 * Shows the advanced settings page from a data-binding layout whose callback is a fragment-scoped
 * AdvancedSettingViewModel. On each resume the rating, ringtone and Crashlytics switches are set
 * from stored preferences, and an observer on getCrashlyticsEnabled opens a message dialog
 * whenever that value is false. When the fragment is destroyed with Crashlytics enabled, Fabric is
 * started with Crashlytics. A nested click listener counts taps down from five and throws a
 * RuntimeException on the last one.
 */
package com.zendavel.afotalk.setting.user

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.crashlytics.android.Crashlytics
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewModelFactory
import com.zendavel.afotalk.databinding.SystemAdvancedSettingBinding
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.MarqueeTextAlignLeftView
import com.zendavel.videocall.util.SettingsPreferences
import io.fabric.sdk.android.Fabric

class AdvancedSettingFragment : BaseFragment() {

    private lateinit var viewModel: AdvancedSettingViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // viewModel is created here, before onActivityCreated, onResume and onDestroy read it;
        // binding.callback lets the layout call into the view model directly.
        val binding = SystemAdvancedSettingBinding.inflate(inflater, container, false)
        // activity!! throws if the fragment is not attached when the view is created.
        val viewModelFactory = ViewModelFactory.getInstance(activity!!)
        viewModel = ViewModelProviders.of(this, viewModelFactory)
            .get(AdvancedSettingViewModel::class.java)
        binding.callback = viewModel
        return binding.root
    }

    override fun initViews() {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)
        setToolbarTitle(getString(R.string.talksettings_advanced_settings))

        if ("alpha" == "prod" || "dev" == "prod") {
            requireView().findViewById<MarqueeTextAlignLeftView>(R.id.advanced_setting_text)
                .setOnClickListener(CrashButtonListener(mainActivity))
        }

        // Observed with viewLifecycleOwner so the observer ends with the view; any false value,
        // including one already held when observing starts, opens the dialog.
        viewModel.getCrashlyticsEnabled().observe(viewLifecycleOwner, Observer<Boolean> {
            if (!it) {
                showMessageDialog(
                    mainActivity,
                    getString(R.string.talksettings_msg_crashlytics)
                )
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Switches are reset from stored preferences on every onResume call.
        requireView().findViewById<Switch>(R.id.advanced_setting_rating_switch).isChecked =
            SettingsPreferences.getInstance(mainActivity.applicationContext).isRatingPageEnabled()
        requireView().findViewById<Switch>(R.id.advanced_setting_ringtone_switch).isChecked =
            SettingsPreferences.getInstance(mainActivity.applicationContext).isRingtoneEnabled()
        // Unlike the two switches above, the Crashlytics switch is read from the view model's own
        // prefs object rather than from SettingsPreferences.
        requireView().findViewById<Switch>(R.id.advanced_setting_crashlytics_switch).isChecked =
            viewModel.prefs.prefCrashlyticsEnabled
    }

    override fun onDestroy() {
        super.onDestroy()
        // Fabric is started only when the LiveData holds true; the !! throws if it has never been
        // given a value.
        if (viewModel.getCrashlyticsEnabled().value!!) {
            Fabric.with(mainActivity.applicationContext, Crashlytics())
        }
    }

    /**
     * Each instance keeps its own countdown, so a new listener starts again at five. Trace: taps
     * one to four leave 4, 3, 2 and 1, each shown in a toast after the previous toast is
     * cancelled; tap five reaches 0 and throws.
     */
    private inner class CrashButtonListener(context: Context) : View.OnClickListener {
        private val crashThreshold = 5
        override fun onClick(view: View) {
            crashToast?.cancel()
            if (clicksLeft > 0) {
                clicksLeft--
                if (clicksLeft == 0) {
                    throw RuntimeException("This is a crash")
                }
                if (clicksLeft < crashThreshold) {
                    crashToast = Toast.makeText(mainActivity, "$clicksLeft more click to crash!", Toast.LENGTH_SHORT)
                    crashToast?.show()
                }
            }
        }

        private var crashToast: Toast? = null
        /**
         * Initialized after crashThreshold, which it reads, so the countdown starts at five.
         */
        private var clicksLeft = crashThreshold
    }

    companion object {
        fun newInstance(): AdvancedSettingFragment = AdvancedSettingFragment()
    }
}
