/*
 * Runs a feedback screen that loads account, country, timezone and product data, takes an email
 * address and a description from the user, and submits them as a support case through
 * FeedbackViewModel. onCreateView gets the view model and registers logReceiver. onActivityCreated
 * then fills the spinners with placeholders, shows a progress dialog, starts four fetches and
 * observes their results and a shared status stream. Every load result, and each listed load
 * failure, counts down pendingRequests until the dialog closes. A send validates the input,
 * creates the case and starts log collection. A broadcast from that service then uploads the dump
 * or skips it, and onAttachStepDone closes the dialog, shows a message and pops the back stack.
 */
package com.zendavel.afotalk.setting.user

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources
import com.zendavel.afotalk.data.source.remote.models.account
import com.zendavel.afotalk.data.source.remote.models.feedback.CreateCaseReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.QcpDataObject
import com.zendavel.afotalk.dialog.DiagnosticLoggingFragment
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.service.LogcatCollectorService
import com.zendavel.afotalk.utils.AppPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * Holds the state for one feedback session: the loaded lists, the account, the log file, and the
 * sending and pending counters that the observers and click handlers share.
 */
class FeedbackFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments; all state is built in the lifecycle callbacks.
         */
        fun newInstance() = FeedbackFragment()
    }

    /**
     * Assigned in onCreateView, before any observer, receiver or click can run; reading it earlier
     * throws because it is lateinit.
     */
    private lateinit var viewModel: FeedbackViewModel

    /**
     * Set on the developer mail path; while true, onResume runs executePendingTransactions on the
     * activity's fragment manager, and nothing in this class sets it back to false.
     */
    private var mailPending = false

    /**
     * One reference serves both the initial loading dialog and the send dialog; onSendClicked
     * replaces it, so later dismiss calls act on the newest instance.
     */
    private var loadingDialog: ProgressDialogFragment? = null
    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Path from the latest logcat broadcast; the file is deleted after UPLOAD_FILE_FAIL or
     * ATTACH_LINK_SUCCESS and kept after ATTACH_LINK_FAIL.
     */
    private var logFile: File? = null

    /**
     * Kept so that a spinner position can be mapped back to an apiKey; position p greater than 0
     * maps to entry p - 1, because position 0 holds the "N/A" entry.
     */
    private var countryList: List<QcpDataObject>? = null
    private var timezoneList: List<QcpDataObject>? = null
    /**
     * Stays null until the account observer fires; buildCreateCaseBody then falls back to "empty"
     * and the stored device id.
     */
    private var userAccount: account? = null
    /**
     * Blocks repeated sends; set in the click listener and cleared on a validation failure, on a
     * missing log file, and on the end statuses in the status observer's second when.
     */
    private var sending = false
    /**
     * Counts the four initial loads: account, countries, timezones and products. Each result or
     * listed load failure decrements it, and the loading dialog closes only at exactly 0. For
     * example, if countries fail and the rest succeed, the count runs 4, 3, 2, 1, 0 and the dialog
     * closes.
     */
    private val pendingRequests = AtomicInteger(4)
    /**
     * Lazy, so mainActivity is first read on first use rather than when the fragment is
     * constructed.
     */
    private val settingsHelper by lazy {
        AppPreferences.getOrCreate(mainActivity)
    }

    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The path extra is asserted non-null; a broadcast without it throws in the File
            // construction below.
            val path = intent?.getStringExtra("com.zendavel.afotalk.EXTRA_PATH")
            logFile = File(path!!)
            // An existing file is uploaded and the flow continues through the status observer; a
            // missing file ends the send at once with no attachment.
            if (logFile!!.exists()) {
                viewModel.uploadFile(logFile!!)
            } else {
                sending = false
                onAttachStepDone()
            }
        }
    }

    /**
     * Handles the send button, which is always bound, and the mail button, which is bound only in
     * developer mode.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.fragment_system_setting_feedback_send -> {
                        // The spinner positions are saved before the sending check, so a tap that
                        // is ignored while a send is running still updates the stored preselection
                        // indices.
                        settingsHelper.preSelectedRegionIndex = requireView().findViewById<Spinner>(ViewIdResources.spinner_country).selectedItemPosition
                        settingsHelper.preSelectedTimezoneIndex = requireView().findViewById<Spinner>(ViewIdResources.spinner_timezone).selectedItemPosition
                    if (!sending) {
                        sending = true
                        onSendClicked()
                    }
                }
                R.id.fragment_system_setting_feedback_send_mail ->{
                    mailPending = true
                    onSendMailClicked()
                }
            }
        }
    }

    /**
     * Shows brand plus model and the OS release, the same values buildCreateCaseBody puts into
     * deviceInfo and deviceOS.
     */
    @SuppressLint("SetTextI18n")
    private fun showDeviceInfo() {
        requireView().findViewById<TextView>(ViewIdResources.app_version).text = "2.5.0"
        requireView().findViewById<TextView>(ViewIdResources.device_info).text = Build.BRAND + " " + Build.MODEL
        requireView().findViewById<TextView>(ViewIdResources.device_version).text = Build.VERSION.RELEASE
    }

    @SuppressLint("SimpleDateFormat")
    private fun buildCreateCaseBody(): CreateCaseReqBody {
        val caseReqBody = CreateCaseReqBody()

        // Subject
        val df = SimpleDateFormat("yyyy/MM/dd HH:mm")
        // The subject timestamp uses the device's default time zone at minute precision in
        // yyyy/MM/dd HH:mm form.
        val c = Calendar.getInstance()
        val currentTime = df.format(c.time)
        caseReqBody.caseSubject = "[$currentTime] KoiTalk - Feedback"

        // Issue category
        caseReqBody.issueCategory = "Others"
        caseReqBody.subIssueCategory = "Others"

        // Issue type
        caseReqBody.issueType = "Feature Request"

        // Firmware version
        caseReqBody.firmwareVersion = "Others"

        // Case origin
        caseReqBody.caseOrigin = requireView().findViewById<Spinner>(ViewIdResources.spinner_model).selectedItem.toString()

        // Last name
        if (userAccount != null) {
            // Both fields are non-null asserted; an account with a null displayName or userId
            // throws a NullPointerException here.
            caseReqBody.lastName = userAccount?.displayName!!
            caseReqBody.qid = userAccount?.userId!!
        } else {
            caseReqBody.lastName = "empty"
            // Without an account, the stored device id stands in as qid.
            caseReqBody.qid = settingsHelper.userDeviceId
        }

        // Email
        caseReqBody.email = requireView().findViewById<EditText>(ViewIdResources.old_password).text.toString()

        // Country
        if (countryList != null) {
            // If countryList never loaded, the country is "N/A" whatever is selected. Otherwise
            // position 0 gives "N/A", and position 3, for example, gives countryList[2].apiKey.
            if (requireView().findViewById<Spinner>(ViewIdResources.spinner_country).selectedItemPosition != 0) {
                caseReqBody.country =
                    countryList!![requireView().findViewById<Spinner>(ViewIdResources.spinner_country).selectedItemPosition - 1].apiKey
            } else {
                caseReqBody.country = "N/A"
            }
        } else {
            caseReqBody.country = "N/A"
        }

        // Description
        caseReqBody.description =
            requireView().findViewById<EditText>(ViewIdResources.feedback_description).text.toString().replace(
                "&",
                "&amp",
                false
            ).replace("<", "&lt", false).replace(">", "&gt", false).replace(
                "\'",
                "&apos",
                false
            ).replace("\"", "&quot", false).replace("\n", "<p>", false)
        // The description above has & replaced first, so the entities added afterwards are not
        // escaped again; each newline then becomes <p>. For example, a<b followed by a newline and
        // c becomes a&ltb<p>c. The on-site service flag is always false.
        caseReqBody.onSiteServiceFlag = false

        // Product model
        caseReqBody.productModel = requireView().findViewById<Spinner>(ViewIdResources.spinner_model).selectedItem.toString()

        // Timezone
        if (timezoneList != null) {
            // Uses the same mapping as the country: position p greater than 0 gives timezoneList[p
            // - 1].apiKey, and position 0 or a missing list gives "N/A".
            if (requireView().findViewById<Spinner>(ViewIdResources.spinner_timezone).selectedItemPosition != 0) {
                caseReqBody.timeZone =
                    timezoneList!![requireView().findViewById<Spinner>(ViewIdResources.spinner_timezone).selectedItemPosition - 1].apiKey
            } else {
                caseReqBody.timeZone = "N/A"
            }
        } else {
            caseReqBody.timeZone = "N/A"
        }

        caseReqBody.appVersion = "2.5.0"
        caseReqBody.deviceInfo = Build.BRAND + " " + Build.MODEL
        caseReqBody.deviceOS = Build.VERSION.RELEASE
        return caseReqBody
    }

    /**
     * Maps the default locale to a language code by case-insensitive prefix checks in a fixed
     * order, with "en" for any language not listed. For Chinese, an empty country or one starting
     * with tw gives zh-tw, hk gives zh-hk, and any other country gives zh-cn; so zh_CN yields
     * zh-cn and plain zh yields zh-tw.
     */
    private fun getLanguageCode(): String {
        var lang = "ENG"
        var country = ""
        // The inner try means that a failure reading the country still keeps the language already
        // read; if the language read fails, "ENG" matches no branch and the result is "en".
        try {
            lang = Locale.getDefault().language
            country = try {
                Locale.getDefault().country
            } catch (e2: java.lang.Exception) {
                e2.printStackTrace()
                ""
            }
        } catch (e2: java.lang.Exception) {
            e2.printStackTrace()
        }
        if (lang.startsWith("zh", ignoreCase = true)) {
            if (country.isNotEmpty() && !country.startsWith("tw", ignoreCase = true)) {
                return if (country.startsWith("hk", ignoreCase = true)) "zh-hk" else "zh-cn"
            }
            return "zh-tw"
        } else if (lang.startsWith("cs", ignoreCase = true)) {
            return "cs-cz"
        } else if (lang.startsWith("da", ignoreCase = true)) {
            return "da"
        } else if (lang.startsWith("de", ignoreCase = true)) {
            return "de-de"
        } else if (lang.startsWith("el", ignoreCase = true)) {
            return "el"
        } else if (lang.startsWith("es", ignoreCase = true)) {
            return "es-es"
        } else if (lang.startsWith("fi", ignoreCase = true)) {
            return "fi"
        } else if (lang.startsWith("fr", ignoreCase = true)) {
            return "fr-fr"
        } else if (lang.startsWith("hu", ignoreCase = true)) {
            return "hu-hu"
        } else if (lang.startsWith("it", ignoreCase = true)) {
            return "it-it"
        } else if (lang.startsWith("ja", ignoreCase = true)) {
            return "ja-jp"
        } else if (lang.startsWith("ko", ignoreCase = true)) {
            return "ko-kr"
        } else if (lang.startsWith("nl", ignoreCase = true)) {
            return "nl-nl"
        } else if (lang.startsWith("nb", ignoreCase = true)) {
            return "no"
        } else if (lang.startsWith("pl", ignoreCase = true)) {
            return "pl-pl"
        } else if (lang.startsWith("pt", ignoreCase = true)) {
            return "pt-pt"
        } else if (lang.startsWith("ro", ignoreCase = true)) {
            return "ro"
        } else if (lang.startsWith("ru", ignoreCase = true)) {
            return "ru"
        } else if (lang.startsWith("sv", ignoreCase = true)) {
            return "sv-se"
        } else if (lang.startsWith("th", ignoreCase = true)) {
            return "th-th"
        } else if (lang.startsWith("tr", ignoreCase = true)) {
            return "tr-tr"
        }
        return "en"
    }

    /**
     * Gives each spinner a one-item "N/A" adapter, so selections and buildCreateCaseBody work
     * before the data arrives; the observers later replace these adapters.
     */
    private fun setupSpinners() {
        val placeholder = arrayOf("N/A")
        val countryAdapter =
            ArrayAdapter<String?>(requireActivity(), android.R.layout.simple_spinner_dropdown_item)
        countryAdapter.addAll(placeholder.asList())
        requireView().findViewById<Spinner>(ViewIdResources.spinner_country).adapter = countryAdapter
        val timezoneAdapter =
            ArrayAdapter<String?>(requireActivity(), R.layout.feedback_spinner_text)
        timezoneAdapter.addAll(placeholder.asList())
        requireView().findViewById<Spinner>(ViewIdResources.spinner_timezone).adapter = timezoneAdapter
        val modelAdapter =
            ArrayAdapter<String?>(requireActivity(), android.R.layout.simple_spinner_dropdown_item)
        modelAdapter.addAll(placeholder.asList())
        requireView().findViewById<Spinner>(ViewIdResources.spinner_model).adapter = modelAdapter
    }

    private fun isValidEmail(strEmail: String): Boolean {
        val emailPattern = ("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$")
        val pattern: Pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(strEmail)
        val result = matcher.matches()
        return result
    }

    /**
     * Runs the same checks as onSendClicked but leaves sending alone, then passes the description
     * text and 600 to the diagnostic dialog.
     */
    private fun onSendMailClicked() {
        if (!isValidEmail(requireView().findViewById<EditText>(ViewIdResources.old_password).text.toString())) {
            showMessageDialog(mainActivity, getString(R.string.talksettings_feedback_msg_invalid_email_format))
            return
        }
        if (requireView().findViewById<EditText>(ViewIdResources.feedback_description).text.isNullOrEmpty()) {
            showMessageDialog(mainActivity, getString(R.string.talksettings_feedback_msg_no_issue))
            return
        }

        DiagnosticLoggingFragment.showDiagnosticDialog(mainActivity.supportFragmentManager,requireView().findViewById<EditText>(
            ViewIdResources.feedback_description).text.toString(),600)
    }

    /**
     * Each failed check clears sending so the button works again. On success it shows a new
     * loading dialog and submits the case; the outcome arrives through the status observer.
     */
    private fun onSendClicked() {
        if (!isValidEmail(requireView().findViewById<EditText>(ViewIdResources.old_password).text.toString())) {
            showMessageDialog(mainActivity, getString(R.string.talksettings_feedback_msg_invalid_email_format))
            sending = false
            return
        }
        if (requireView().findViewById<EditText>(ViewIdResources.feedback_description).text.isNullOrEmpty()) {
            showMessageDialog(mainActivity, getString(R.string.talksettings_feedback_msg_no_issue))
            sending = false
            return
        }

        loadingDialog = ProgressDialogFragment()
        loadingDialog?.show(fragmentManager!!, "LoadingDialog")
        viewModel.createCase(buildCreateCaseBody())
    }

    override fun onDestroyView() {
        // Unregisters in onDestroyView to match the registration in onCreateView, so each view
        // lifecycle holds one registration.
        broadcastManager?.unregisterReceiver(logReceiver)
        super.onDestroyView()
    }

    override fun initViews() {
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs only after the mail path has set mailPending.
        if (mailPending) {
            mainActivity.supportFragmentManager.executePendingTransactions()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)
        mainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        setToolbarTitle(getString(R.string.talksettings_feedback))

        // The placeholder adapters and the loading dialog are set up before the fetches start, so
        // results that arrive find a dialog to dismiss and spinners to replace.
        setupSpinners()

        loadingDialog = ProgressDialogFragment()
        loadingDialog!!.show(fragmentManager!!, "LoadingDialog")

        showDeviceInfo()
        viewModel.fetchAccountInfo()
        viewModel.fetchCountries(getLanguageCode())
        viewModel.fetchTimezones(getLanguageCode())
        viewModel.fetchProducts()
        // Fills the email field from the account's first email, if any, then counts this load as
        // done.
        viewModel.getAccountInfo().observe(this, Observer { account ->
            userAccount = account
            val emails = account.emails
            if (emails?.isNotEmpty() == true) {
                requireView().findViewById<EditText>(ViewIdResources.old_password).setText(emails[0]?.email)
            }
            pendingRequests.decrementAndGet()
            checkLoadingDone()
        })
        viewModel.getCountries().observe(this, Observer { countries ->
            countryList = countries
            // The array is one longer than the data, with "N/A" at index 0; two countries give
            // ["N/A", c0, c1]. The selection restored below is the index saved at the last send
            // tap.
            val list = arrayOfNulls<String>(countries.size + 1)
            list[0] = "N/A"
            for ((index, item) in countries.withIndex()) {
                list[index + 1] = item.value
            }
            val dataAdapter = ArrayAdapter<String?>(requireActivity(), android.R.layout.simple_spinner_dropdown_item)
            dataAdapter.addAll(list.asList())
            requireView().findViewById<Spinner>(ViewIdResources.spinner_country).adapter = dataAdapter
            requireView().findViewById<Spinner>(ViewIdResources.spinner_country).setSelection(settingsHelper.preSelectedRegionIndex)
            pendingRequests.decrementAndGet()
            checkLoadingDone()
        })
        viewModel.getTimezones().observe(this, Observer { timezones ->
            timezoneList = timezones
            val list = arrayOfNulls<String>(timezones.size + 1)
            list[0] = "N/A"
            for ((index, item) in timezones.withIndex()) {
                list[index + 1] = item.value
            }
            val dataAdapter = ArrayAdapter<String?>(requireActivity(), R.layout.feedback_spinner_text)
            dataAdapter.addAll(list.asList())
            requireView().findViewById<Spinner>(ViewIdResources.spinner_timezone).adapter = dataAdapter
            requireView().findViewById<Spinner>(ViewIdResources.spinner_timezone).setSelection(settingsHelper.preSelectedTimezoneIndex)
            // Copies the label at the selected position into txt_timezone_content, using the list
            // captured from this emission.
            requireView().findViewById<Spinner>(ViewIdResources.spinner_timezone).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    requireView().findViewById<TextView>(ViewIdResources.txt_timezone_content).text = list[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            pendingRequests.decrementAndGet()
            checkLoadingDone()
        })
        // Keeps only products whose display name contains AfoBot or KoiBot, ignoring case, after
        // the "N/A" entry; no saved selection is restored for this spinner.
        viewModel.getProducts().observe(this, Observer { products ->
            val list = ArrayList<String>()
            list.add("N/A")
            for (p in products) {
                if (p.displayName.contains("AfoBot", true) || p.displayName.contains(
                        "KoiBot",
                        true
                    )
                ) {
                    list.add(p.displayName)
                }
            }
            val dataAdapter =
                ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_dropdown_item)
            dataAdapter.addAll(list)
            requireView().findViewById<Spinner>(ViewIdResources.spinner_model).adapter = dataAdapter
            pendingRequests.decrementAndGet()
            checkLoadingDone()
        })

        viewModel.getStatus().observe(this, Observer {
            if (it != null) {
                when (it) {
                    // A failed load counts down like a result, so the loading dialog can still
                    // close when fetches fail.
                    FeedbackViewModel.FeedbackStatus.GET_COUNTRY_FAIL, FeedbackViewModel.FeedbackStatus.GET_TIMEZONE_FAIL, FeedbackViewModel.FeedbackStatus.GET_API_KEY_FAIL, FeedbackViewModel.FeedbackStatus.GET_MODEL_FAIL, FeedbackViewModel.FeedbackStatus.GET_PROFILE_FAIL -> {
                        pendingRequests.decrementAndGet()
                        checkLoadingDone()
                    }
                    FeedbackViewModel.FeedbackStatus.CREATE_CASE_SUCCESS -> {
                        // A created case leaves the dialog open and starts log collection for 600;
                        // the flow continues when logReceiver gets the dump broadcast.
                        LogcatCollectorService.start(mainActivity, 600)
                    }
                    FeedbackViewModel.FeedbackStatus.CREATE_CASE_FAIL -> {
                        loadingDialog?.dismiss()
                        showMessageDialog(mainActivity, getString(R.string.talksettings_feedback_msg_unexpected_error))
                    }
                    // After a failed upload the local log is deleted, and the user still gets the
                    // feedback message and leaves the screen.
                    FeedbackViewModel.FeedbackStatus.UPLOAD_FILE_FAIL -> {
                        logFile?.delete()
                        onAttachStepDone()
                    }
                    FeedbackViewModel.FeedbackStatus.ATTACH_LINK_SUCCESS -> {
                        logFile?.delete()
                        onAttachStepDone()
                    }
                    FeedbackViewModel.FeedbackStatus.ATTACH_LINK_FAIL -> {
                        // A failed attach keeps the log file but ends the flow like a success.
                        onAttachStepDone()
                    }
                    else -> {
                    }
                }
                // Loading failures and a created case leave the sending state unchanged
                when (it) {
                    FeedbackViewModel.FeedbackStatus.CREATE_CASE_FAIL, FeedbackViewModel.FeedbackStatus.UPLOAD_FILE_FAIL, FeedbackViewModel.FeedbackStatus.ATTACH_LINK_SUCCESS, FeedbackViewModel.FeedbackStatus.ATTACH_LINK_FAIL -> sending = false
                    else -> {
                    }
                }
            }
        })
        // The send button is always bound; the mail button is shown and bound only when developer
        // mode is on.
        requireView().findViewById<Button>(ViewIdResources.fragment_system_setting_feedback_send).setOnClickListener(clickListener)
        val isDeveloper = AppPreferences.getOrCreate(mainActivity.applicationContext).prefDeveloperMode
        if (isDeveloper){
            requireView().findViewById<Button>(ViewIdResources.fragment_system_setting_feedback_send_mail).visibility = View.VISIBLE
            requireView().findViewById<Button>(ViewIdResources.fragment_system_setting_feedback_send_mail).setOnClickListener(clickListener)
        }

    }

    /**
     * Gets the view model and registers the receiver before inflating, so both exist by the time
     * onActivityCreated and any broadcast use them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = obtainViewModel(this, FeedbackViewModel::class.java)
        broadcastManager = LocalBroadcastManager.getInstance(mainActivity)
        broadcastManager?.registerReceiver(logReceiver, IntentFilter("com.zendavel.afotalk.BROADCAST_LOGCAT_DUMPED"))
        return inflater.inflate(R.layout.fragment_system_setting_feedback, container, false)
    }

    private fun checkLoadingDone() {
        // Checks for exactly 0, so a dialog stays open while any of the four loads is still
        // outstanding.
        if (pendingRequests.get() == 0) {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Ends every send that reaches the log stage: it closes the dialog and shows the feedback
     * message, and confirming that message pops this fragment off the back stack.
     */
    private fun onAttachStepDone() {
        loadingDialog?.dismiss()
        showMessageDialog(
            mainActivity,
            getString(R.string.talksettings_feedback_message),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    fragmentManager!!.popBackStack()
                }

            }
        )
    }
}
