/*
 * Lets the user change their account password. A tap on save first runs local checks on the three
 * password fields. If they pass, a change-password request is sent with the stored access token.
 * On success the session is cleared and the login screen opens in a fresh task. Both the checks
 * and the request read the EditTexts from the fragment's view. Requests are kept in a
 * CompositeDisposable and cleared with the view, so late results do not touch a destroyed view.
 */
package com.zendavel.afotalk.setting.user

import timber.log.Timber
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources
import com.zendavel.afotalk.data.source.remote.ApiManager
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.data.source.remote.models.ChangePasswordReqBody
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.login.LoginActivity
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.SessionCleaner
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.regex.Matcher
import java.util.regex.Pattern

class ChangePasswordFragment : BaseFragment() {

    /**
     * Lazy, so the context is read on first use, after the fragment is attached; reading it while
     * detached throws.
     */
    private val userManager by lazy {
        AppPreferences.getOrCreate(context!!)
    }

    private val disposables = CompositeDisposable()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setToolbarTitle(getString(R.string.talksettings_change_pw))
        // onActivityCreated runs after onCreateView, so the view exists here and the listener can
        // be attached.
        view!!.findViewById<Button>(ViewIdResources.save).setOnClickListener(saveClickListener)
    }

    private val saveClickListener = View.OnClickListener { view ->
        if (view.id == R.id.save && isFormValid()) {
            // Read only after isFormValid has passed, so these are the values that were just
            // checked.
            val currentPassword = this@ChangePasswordFragment.view!!.findViewById<EditText>(ViewIdResources.old_password).text.toString()
            val newPassword = this@ChangePasswordFragment.view!!.findViewById<EditText>(ViewIdResources.new_password).text.toString()
            // The request runs on the io scheduler and its results come back on the main thread,
            // because both callbacks show dialogs.
            disposables.add(ApiManager.getInstance(context!!).authApi().changePassword(
                userManager.qcloudAccessToken,
                ChangePasswordReqBody(currentPassword, newPassword)
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The session is cleaned up only through the dialog's button, not when the
                    // request succeeds.
                    val builder = MsgDialogFragment.Builder()
                    builder.setTitle(getString(R.string.talksettings_msg_pw_changed_signout))
                    builder.setPositiveButton(getString(R.string.talksettings_close),
                        DialogInterface.OnClickListener { _, _ ->
                            SessionCleaner.cleanUp(mainActivity.applicationContext)
                            // NEW_TASK together with CLEAR_TASK removes the existing activities,
                            // so back cannot return to signed-in screens.
                            mainActivity.startActivity(
                                Intent(activity, LoginActivity::class.java)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            )
                        })
                    builder.show(mainActivity.supportFragmentManager, "AlertDialog")
                }, { error ->
                    ApiErrorHandler.onError(activity!!, error) { code, msg ->
                        when (code) {
                            // This one server code gets a localized old-password message; every
                            // other code is shown raw as "(code) message".
                            1050005 -> showMessageDialog(mainActivity, getString(R.string.talksettings_msg_old_pw_incorrect))
                            else -> showMessageDialog(mainActivity, "($code) $msg")
                        }
                    }
                }))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_change_passwrod, container, false)
        return rootView
    }

    override fun initViews() {}

    override fun onDestroyView() {
        // clear rather than dispose, so the container stays usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * The checks run in order and only the first failure is reported. For "abc123" / "abc123" the
     * old password passes the ASCII check, then the equality branch fires and the new password
     * field is emptied.
     */
    private fun isFormValid(): Boolean {
        val oldPassword = view!!.findViewById<EditText>(ViewIdResources.old_password).text.toString()
        val password = view!!.findViewById<EditText>(ViewIdResources.new_password).text.toString()
        val passwordCheck = view!!.findViewById<EditText>(ViewIdResources.new_password_check).text.toString()
        var id = -1

        when {
            !isAsciiPassword(oldPassword) -> {
                showMessageDialog(mainActivity, getString(R.string.talksettings_msg_old_pw_format_error))
                id = ViewIdResources.old_password
            }
            oldPassword == password -> {
                showMessageDialog(mainActivity, getString(R.string.talksettings_msg_new_pw_same))
                id = ViewIdResources.new_password
            }
            // A weak new password and a mismatched confirmation get the same message.
            !isPasswordStrong(password) || password != passwordCheck -> {
                showMessageDialog(mainActivity, getString(R.string.talksettings_msg_new_pw_format_error))
                // This branch empties the new password here and the confirmation field below
                // through id, so both are cleared.
                view!!.findViewById<EditText>(ViewIdResources.new_password).setText("")
                id = ViewIdResources.new_password_check
            }
        }
        if (id != -1) {
            view!!.findViewById<EditText>(id).setText("")
            return false
        }
        return true
    }

    private fun isAsciiPassword(password: String): Boolean {
        // Accepts lengths 6 through 49.
        if (password.length >= 6 && password.length < 50) {
            val asciiChecker: Matcher =
                Pattern.compile("[\\x00-\\x7F]").matcher(password)
            var asciiCounter = 0
            while (asciiChecker.find()) {
                asciiCounter++
            }
            // Each match is one char in the range 0x00 to 0x7F. The count equals the length only
            // if every char is ASCII: "abcdé1" has 5 matches for length 6, so it fails.
            return asciiCounter == password.length
        }
        Timber.e("length size : " + password.length)
        return false
    }

    private fun isPasswordStrong(password: String): Boolean {
        // The lookaheads require at least one uppercase letter, one lowercase letter and one
        // digit, and the length must be 6 to 50. "Abc123" passes; "abc123" fails.
        val PASSWORD_PATTERN = Regex("^(?:(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])).{6,50}$")
        Timber.d("Check Password = ${PASSWORD_PATTERN.matches(password)}")
        return PASSWORD_PATTERN.matches(password)
    }

    companion object {
        fun newInstance(): ChangePasswordFragment {
            return ChangePasswordFragment()
        }
    }

}
