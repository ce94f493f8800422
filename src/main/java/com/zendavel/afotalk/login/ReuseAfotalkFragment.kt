/*
 * Shows the devices already linked to the account and lets the user either rebind one to this
 * phone or delete one. The list comes from the hosting LoginActivity's view model, sorted newest
 * first. Tapping an entry and confirming fetches the FCM token, binds the device, stores the bind
 * result in preferences, then looks the device up for avatars and opens MainActivity.
 * Long-pressing and confirming unbinds the device, removes it from the view model's list and
 * refreshes the adapter. All requests share one loading dialog and one CompositeDisposable.
 */
package com.zendavel.afotalk.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import com.zendavel.afotalk.R
import com.zendavel.afotalk.RepositoryProvider
import com.zendavel.afotalk.ViewIdResources
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.replaceFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.main.MainActivity
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.MarqueeTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class ReuseAfotalkFragment : Fragment() {

  companion object Factory {
    fun newInstance(): ReuseAfotalkFragment {
      return ReuseAfotalkFragment()
    }
  }

  /**
   * Shared by showLoading and dismissLoading; null means no dialog has been created since the last
   * successful dismiss.
   */
  private var progressDialog: ProgressDialogFragment? = null
  private lateinit var reuseAfoTalkAdapter: AccountListAdapter
  /**
   * Lazy because requireContext only works once the fragment is attached.
   */
  private val prefs by lazy { AppPreferences.getOrCreate(requireContext().applicationContext) }
  /**
   * Holds every request subscription; it is cleared only in onDestroy.
   */
  private val disposables = CompositeDisposable()


  /**
   * Only dismisses and forgets the dialog when it is actually showing; otherwise the instance is
   * kept and showLoading reuses it.
   */
  private fun dismissLoading() {
    progressDialog?.run {
      if (dialog?.isShowing == true) {
        progressDialog?.dismiss()
        progressDialog = null
      }
    }
  }

  /**
   * Throws if the host is not LoginActivity or afoTalkAccounts has no value yet. The adapter gets
   * a sorted copy, so the view model's own list keeps its order.
   */
  private fun setupAccountList() {
    val accounts = (activity as LoginActivity).loginViewModel.afoTalkAccounts.value!!
    reuseAfoTalkAdapter = AccountListAdapter(requireContext(), accounts.sortedWith(DeviceInfoComparator()), this::onItemClick, this::onItemLongClick)
    requireView().findViewById<RecyclerView>(ViewIdResources.recycler_view_afotalk_account).apply {
      adapter = reuseAfoTalkAdapter
      layoutManager = LinearLayoutManager(requireContext()).apply {
        orientation = LinearLayoutManager.VERTICAL
      }
      addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }
  }

  /**
   * Back navigation blanks the stored access, refresh and device tokens before returning to
   * LoginFragment.
   */
  private fun setupToolbar() {
    (activity as LoginActivity).findViewById<Toolbar>(ViewIdResources.toolbar).apply {
      title = ""
      findViewById<MarqueeTextView>(ViewIdResources.toolbar_title).text = getString(R.string.setup_select_afocode)
      setNavigationIcon(R.drawable.ic_arrow_back)
      setNavigationOnClickListener {
        prefs.qcloudAccessToken = ""
        prefs.qcloudRefreshToken = ""
        prefs.userDeviceToken = ""
        replaceFragment(activity as AppCompatActivity, LoginFragment.newInstance(), R.id.content_fragment)
      }
    }
  }

  /**
   * Rebinding starts only from the dialog's positive button; cancel does nothing.
   */
  private fun onItemClick(device: AfotalkDeviceInfo) {
    MsgDialogFragment.Builder().apply {
      setTitle(getString(R.string.setup_device_signed_out))
      setNegativeButton(getString(R.string.setup_cancel))
      setPositiveButton(getString(R.string.setup_continue)) { _, _ ->
        reuseDevice(device.deviceCode, device.displayName)
      }
    }.show(fragmentManager!!, "ReuseAfoCodeDialog")
  }

  /**
   * Here the positive slot is Cancel and the negative slot is Delete. The method returns false to
   * the adapter.
   */
  private fun onItemLongClick(device: AfotalkDeviceInfo): Boolean {
    MsgDialogFragment.Builder().apply {
      setTitle(getString(R.string.setup_msg_delete_code))
      setPositiveButton(getString(R.string.setup_cancel))
      setNegativeButton(getString(R.string.setup_delete)) { _, _ ->
        deleteDevice(device.deviceId, device.token)
      }
    }.show(fragmentManager!!, "DeleteAfoCodeDialog")
    return false
  }

  /**
   * The loading dialog opened here stays up through bindDevice and searchDevice; every failure
   * path dismisses it, and success dismisses it in searchDevice.
   */
  private fun reuseDevice(deviceCode: String, displayName: String) {
    showLoading()
    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
      val deviceToken = instanceIdResult.token
      Timber.d("FCM Token received")
      val repository = RepositoryProvider.createRepository(requireContext().applicationContext)
      val disposable = repository.bindDevice(deviceToken, deviceCode, displayName)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              {
                // Bind results are saved before the avatar lookup; the display name comes from the
                // chosen entry, not from the response.
                prefs.userDeviceId = it.bindInfo.deviceId
                prefs.userDeviceCode = it.bindInfo.deviceCode
                prefs.userDeviceToken = it.bindInfo.deviceToken
                prefs.userDisplayName = displayName
                searchDevice(it.bindInfo.deviceCode)
              },
              {
                dismissLoading()
                ApiErrorHandler.onError(requireActivity(), it)
              }
          )
      disposables.add(disposable)
    }.addOnFailureListener {
      dismissLoading()
      ApiErrorHandler.onError(requireActivity(), it)
    }
  }

  private fun showLoading() {
    // Reuses a dialog that was never dismissed instead of creating a second one.
    progressDialog = progressDialog ?: ProgressDialogFragment()
    progressDialog?.run {
      show(this@ReuseAfotalkFragment.fragmentManager!!, "LoadingDialog")
    }
  }

  /**
   * Continues the reuse flow after a successful bind and finishes it by leaving the login screen.
   */
  private fun searchDevice(deviceCode: String) {
    val repository = RepositoryProvider.createRepository(requireContext().applicationContext)
    val disposable = repository.searchDevice(deviceCode)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            {
              // Only the first search result is read; a missing avatar level stores an empty
              // string.
              prefs.userAvatarGlobal = it.result[0]?.avatars?.global?.medium ?: ""
              prefs.userAvatarCn = it.result[0]?.avatars?.cn?.medium ?: ""
              dismissLoading()
              requireActivity().startActivity(Intent(requireContext(), MainActivity::class.java))
              // Finishing LoginActivity removes it from the back stack, so Back from MainActivity
              // does not return here.
              requireActivity().finish()
            },
            {
              dismissLoading()
              ApiErrorHandler.onError(requireActivity(), it)
            }
        )
    disposables.add(disposable)
  }

  /**
   * On success the entry is removed from the view model's list itself, which this code treats as
   * an ArrayList so it can mutate it.
   */
  private fun deleteDevice(deviceId: String, token: String) {
    showLoading()
    val repository = RepositoryProvider.createRepository(requireContext().applicationContext)
    val disposable = repository.unbindDevice(deviceId, token)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            {
              val accounts = (activity as LoginActivity).loginViewModel.afoTalkAccounts.value!! as ArrayList<AfotalkDeviceInfo>
              // If no entry has this deviceId, the list and adapter are left as they are, and the
              // dialog is still dismissed.
              accounts.find {
                it.deviceId == deviceId
              }?.let {
                accounts.remove(it)
                // The remaining accounts are sorted again before the adapter gets them, keeping
                // newest first.
                reuseAfoTalkAdapter.updateAccounts(accounts.sortedWith(DeviceInfoComparator()))
              }
              dismissLoading()
            },
            {
              dismissLoading()
              ApiErrorHandler.onError(requireActivity(), it) { code, message ->
                when (code) {
                  // This error code gets a fixed localized message. Any other code is shown as
                  // code plus server text, for example code 500 with message "busy" becomes "(500)
                  // busy".
                  1210004 -> {
                    val msg = requireActivity().getString(R.string.setup_msg_delete_code_failed)
                    showMessageDialog(activity as AppCompatActivity, msg)
                  }
                  else -> {
                    showMessageDialog(activity as AppCompatActivity, "(${code}) ${message}")
                  }
                }
              }
            }
        )

    disposables.add(disposable)

  }

  /**
   * Only calls super; subscriptions outlive the view until onDestroy.
   */
  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Setup runs here because it needs both the inflated view and the created LoginActivity.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setupToolbar()
    setupAccountList()

    // Adding a new code replaces this fragment with CreateAfoTalkFragment in the same container.
    requireView().findViewById<Button>(ViewIdResources.btn_added_afocode).setOnClickListener {
      replaceFragment(activity as AppCompatActivity, CreateAfoTalkFragment.newInstance(), R.id.content_fragment)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // attachToRoot is false because the fragment manager adds the view to the container itself.
    return inflater.inflate(R.layout.fragment_reuse_afotalk, container, false)

  }

  override fun onDestroy() {
    super.onDestroy()
    // Disposing cancels any request still in flight. A CompositeDisposable that has been disposed
    // also disposes anything added to it later.
    disposables.dispose()
  }

}
