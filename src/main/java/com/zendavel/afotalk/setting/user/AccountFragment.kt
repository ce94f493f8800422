/*
 * Renders the account settings page on top of ChangeAvatarFragment, filling its text rows and
 * avatar from LiveData exposed by AccountInfoViewModel and by the inherited avatarViewModel.
 * Stored account values such as the device id, token, code and cached avatar URLs are read and
 * written through the AppPreferences instance held in accountHelper. onActivityCreated has to run
 * first: it creates the view model, starts the account load, registers the observers and attaches
 * the shared click listener to the four clickable rows. A tap either pushes another fragment into
 * R.id.content_fragment or opens a dialog, and confirming the sign-out dialog wipes the session
 * and restarts at LoginActivity.
 */
package com.zendavel.afotalk.setting.user

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResult
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.dialog.QRCodeDialogFragment
import com.zendavel.afotalk.helpers.addFragment
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.login.LoginActivity
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.ImageCacheCleaner
import com.zendavel.afotalk.utils.SessionCleaner
import de.hdodenhof.circleimageview.CircleImageView

class AccountFragment : ChangeAvatarFragment(true) {
    private lateinit var viewModel: AccountInfoViewModel
    /**
     * Lazy, so mainActivity is only touched on first use and not while the fragment is being
     * constructed.
     */
    private val accountHelper by lazy { AppPreferences.getOrCreate(mainActivity.applicationContext) }

    /**
     * One listener serves the four rows wired at the end of onActivityCreated; it branches on the
     * clicked view's id and ignores any id not listed.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.group_name -> {
                // The name screen gets the name currently shown on this page as its starting text,
                // plus the stored device id, token and code.
                mainActivity.addFragment(
                    ChangeNameFragment.newInstance(
                        requireView().findViewById<AppCompatTextView>(R.id.fragment_account_display_name).text.toString(),
                        accountHelper.userDeviceId,
                        accountHelper.userDeviceToken,
                        accountHelper.userDeviceCode,
                        false
                    ),
                    R.id.content_fragment
                )
            }
            R.id.group_afocode -> {
                showQrCodeDialog()
            }
            R.id.group_change_password -> {
                mainActivity.addFragment(
                    ChangePasswordFragment.newInstance(),
                    R.id.content_fragment
                )
            }
            R.id.fragment_account_sign_out -> {
                showSignOutDialog()
            }
        }

    }

    /**
     * Builds a confirm dialog where cancel only dismisses it and the positive button performs the
     * sign-out.
     */
    private fun showSignOutDialog() {
        MsgDialogFragment.Builder().apply {
            setTitle(getString(R.string.talksettings_msg_sign_out))
            setNegativeButton(getString(R.string.talksettings_cancel))
            setPositiveButton(
                getString(R.string.talksettings_sign_out),
                DialogInterface.OnClickListener { dialog, which ->
                    SessionCleaner.cleanUp(mainActivity.applicationContext)
                    // Session data is cleared before LoginActivity starts; NEW_TASK with
                    // CLEAR_TASK empties the existing task so Back cannot return to the signed-in
                    // screens, and finish() then closes this activity too.
                    mainActivity.startActivity(
                        Intent(mainActivity, LoginActivity::class.java).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    )
                    mainActivity.finish()
                }
            )
            show(mainActivity.supportFragmentManager, "LogoutDialog")
        }
    }

    private fun showQrCodeDialog() {
        // The QR dialog is given the stored device code together with a fixed platform label.
        val mQRCodeDialogFragment = QRCodeDialogFragment(accountHelper.userDeviceCode, "AFOTALK_ANDROID")
        mQRCodeDialogFragment.show(mainActivity.supportFragmentManager, "QRCodeDialog")

    }

    /**
     * The overrides below hand ChangeAvatarFragment the image view, ids and placeholder it works
     * with; avatarView goes through requireView, so it is only usable while the fragment has a
     * view.
     */
    override val avatarView: ImageView
        get() = requireView().findViewById(R.id.fragment_account_avatar)

    /**
     * deviceId is backed by userDeviceToken, while userId uses userDeviceId.
     */
    override val deviceId: String
        get() = accountHelper.userDeviceToken

    override val placeholderResId: Int
        get() = R.drawable.slice_userlist_default_pic_96

    override val userId: String
        get() = accountHelper.userDeviceId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * viewModel is lateinit, so this only works after onActivityCreated has assigned it; it resets
     * the title and reloads the account info.
     */
    override fun initViews() {
        setToolbarTitle(getString(R.string.talksettings_account))
        viewModel.loadAccountInfo()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)
        setMode(MainPageTarget.BACK)
        setToolbarTitle(getString(R.string.talksettings_account))

        // The view model's activity is set before loadAccountInfo is called; the observers below
        // are registered after the load starts, and LiveData still hands them its latest value
        // once they become active.
        viewModel = obtainViewModel(this, this, AccountInfoViewModel::class.java).apply {
            activity = requireActivity()
            loadAccountInfo()
        }

        // The string from getDisplayName is used as the avatar image URI, and whether it is
        // non-empty is what bindAvatarButton receives, so an empty string passes false.
        viewModel.getDisplayName().observe(this, Observer<String> {
            ImageLoader.getInstance().displayImage(it, requireView().findViewById<CircleImageView>(R.id.fragment_account_avatar), imageOptions)

            bindAvatarButton(
                requireView().findViewById<View>(R.id.fragment_account_change_avatar) as ImageButton,
                it.isNotEmpty()
            )

        })
        viewModel.getCrashlyticsStatus().observe(this, Observer<String> {
            requireView().findViewById<AppCompatTextView>(R.id.fragment_account_display_name).setText(it)
        })
        viewModel.getRatingStatus().observe(this, Observer<String> {
            requireView().findViewById<AppCompatTextView>(R.id.fragment_account_afo_code).setText(it)
        })
        viewModel.getPhone().observe(this, Observer<String> {
            requireView().findViewById<AppCompatTextView>(R.id.fragment_account_phone_number).setText(it)
        })
        viewModel.getEmail().observe(this, Observer<String> {
            requireView().findViewById<AppCompatTextView>(R.id.fragment_account_email).setText(it)
        })
        // The !! throws if the inherited avatarViewModel is null at this point.
        avatarViewModel?.getAvatarStatus()!!.observe(this, Observer<UpdateResult> {
            when (it) {
                // Both cached avatar URLs are evicted before device info is reloaded, so the
                // redisplay in the getDeviceInfo observer fetches the new image rather than the
                // cached one.
                UpdateResult.UPDATED -> {
                    ImageCacheCleaner.removeCached(accountHelper.userAvatarGlobal)
                    ImageCacheCleaner.removeCached(accountHelper.userAvatarCn)
                    avatarViewModel?.loadDeviceInfo(accountHelper.userDeviceCode)
                }
                UpdateResult.DELETED -> {
                    // Deletion clears the pending crop and evicts both cached URLs but does not
                    // redraw the avatar here.
                    croppedUri = null
                    ImageCacheCleaner.removeCached(accountHelper.userAvatarGlobal)
                    ImageCacheCleaner.removeCached(accountHelper.userAvatarCn)
                }
                UpdateResult.FAILED -> {
                    // The crop is discarded and the avatar is redrawn from getDisplayName's
                    // current value, which is null if that LiveData has not emitted yet.
                    croppedUri = null

                    // reassign avatar image, trigger refresh
                    ImageLoader.getInstance().displayImage(
                        viewModel.getDisplayName().value,
                        requireView().findViewById<CircleImageView>(R.id.fragment_account_avatar),
                        imageOptions
                    )
                }
            }
        })
        avatarViewModel?.getDeviceInfo()!!.observe(this, Observer<SearchDeviceResult> {
            // Missing avatar nodes become empty strings through orEmpty, so the stored URLs are
            // never null; only the global URL is displayed, while the CN one is kept for the cache
            // evictions above.
            accountHelper.userAvatarGlobal = it?.avatars?.global?.medium.orEmpty()
            accountHelper.userAvatarCn = it?.avatars?.cn?.medium.orEmpty()
            ImageLoader.getInstance().displayImage(
                accountHelper.userAvatarGlobal, requireView().findViewById<View>(R.id.fragment_account_avatar) as CircleImageView,
                imageOptions
            )
        })

        // Requires the layout inflated in onCreateView, since requireView throws when there is no
        // view.
        requireView().findViewById<View>(R.id.group_name).setOnClickListener(clickListener)
        requireView().findViewById<View>(R.id.group_afocode).setOnClickListener(clickListener)
        requireView().findViewById<View>(R.id.group_change_password).setOnClickListener(clickListener)
        requireView().findViewById<View>(R.id.fragment_account_sign_out).setOnClickListener(clickListener)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after super removes any items already added to the menu, leaving this page with
        // an empty options menu.
        menu.clear()
    }

    companion object {
        fun newInstance(): AccountFragment = AccountFragment()
    }
}
