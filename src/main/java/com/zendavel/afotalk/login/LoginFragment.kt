package com.zendavel.afotalk.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.remote.ApiManager
import com.zendavel.afotalk.data.source.remote.errorhandle.AfotalkApiErrorCode
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.closeKeyboard
import com.zendavel.afotalk.helpers.replaceFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.MarqueeTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Signs the account in with its user name and password, stores its tokens, then goes on to the
 * identity choice: the account's AfoTalk identities to reuse, or a new one when it has none.
 */
class LoginFragment : Fragment() {

    companion object factory {
        fun newInstance() = LoginFragment()

        fun create() = newInstance()
    }

    private lateinit var activity: LoginActivity
    private val prefs by lazy { AppPreferences.getOrCreate(requireContext().applicationContext) }
    private val progressDialog = ProgressDialogFragment()
    private val disposables = CompositeDisposable()
    /**
     * Set once this fragment has signed in, so an identity list loaded for an earlier sign-in does
     * not move on by itself.
     */
    private var signedIn = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as LoginActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()

        requireView().findViewById<Button>(R.id.login_sign_in).setOnClickListener {
            closeKeyboard(this, activity)
            val username = requireView().findViewById<EditText>(R.id.login_username).text.toString()
            val password = requireView().findViewById<EditText>(R.id.login_password).text.toString()
            signIn(username, password)
        }

        // An account with identities picks one of them or makes a new one there; one without goes
        // straight to making its first.
        activity.loginViewModel.afoTalkAccounts.observe(viewLifecycleOwner, Observer { accounts ->
            if (!signedIn) {
                return@Observer
            }
            if (accounts.isEmpty()) {
                replaceFragment(activity, CreateAfoTalkFragment.newInstance(), R.id.content_fragment)
            } else {
                replaceFragment(activity, ReuseAfotalkFragment.newInstance(), R.id.content_fragment)
            }
        })
    }

    private fun setupToolbar() {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.findViewById<MarqueeTextView>(R.id.toolbar_title).text = getString(R.string.login_title)
        // The identity screens put a back arrow here; the sign-in screen is the first.
        toolbar.navigationIcon = null
    }

    private fun signIn(username: String, password: String) {
        progressDialog.show(activity.supportFragmentManager, "LoadingDialog")
        val disposable = ApiManager.getInstance(activity).authApi().signIn(username, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (progressDialog.isAdded) {
                        progressDialog.dismiss()
                    }
                    prefs.qcloudAccessToken = it.accessToken ?: ""
                    prefs.qcloudRefreshToken = it.refreshToken ?: ""
                    signedIn = true
                    activity.loginViewModel.loadAccounts()
                },
                {
                    if (progressDialog.isAdded) {
                        progressDialog.dismiss()
                    }
                    // A wrong user name or password gets its own message; any other code is shown
                    // as "(code) message".
                    ApiErrorHandler.onError(activity, it) { code, message ->
                        when (code) {
                            AfotalkApiErrorCode.USER_OR_PASSWORD_IS_NOT_MATCHED ->
                                showMessageDialog(activity, getString(R.string.login_msg_incorrect))
                            else -> showMessageDialog(activity, "($code) $message")
                        }
                    }
                }
            )
        disposables.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }
}
