package com.zendavel.afotalk.login

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewModelFactory
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.helpers.replaceFragment

/**
 * Hosts the sign-in screen and the AfoTalk identity choice that follows it in content_fragment,
 * under the toolbar that each fragment titles.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * The signed-in account's AfoTalk identities, shared by LoginFragment, which loads them, and
     * ReuseAfotalkFragment, which lists them.
     */
    lateinit var loginViewModel: AccountListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before ViewModelFactory.getInstance(this) below, so the view models report errors
        // on this activity and not on one that is closing.
        ViewModelFactory.reset()
        setContentView(R.layout.activity_base)
        // The toolbar has no list to open here.
        findViewById<View>(R.id.toolbar_arrow).visibility = View.GONE
        loginViewModel = obtainViewModel(AccountListViewModel::class.java)
        loginViewModel.activity = this
        if (savedInstanceState == null) {
            replaceFragment(this, LoginFragment.newInstance(), R.id.content_fragment)
        }
    }
}
