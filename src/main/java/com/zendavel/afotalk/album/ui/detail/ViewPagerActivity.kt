/*
 * The activity shows a swipeable pager over the media list shared through
 * PhotoListActivity.mediaList, opening at the medium whose path came in the intent, and lets the
 * user toggle full screen, delete or download the current item. onCreate reads the intent extras,
 * builds a ViewPagerPresenter with the device tokens and attaches itself as its view, then waits
 * for the first layout pass before filling the pager. Each page change updates currentIndex, which
 * currentMedium, the title, the delete button and downloads all read. A download checks storage
 * permission, stores the file name and asks the presenter for a link; showDeviceName passes that
 * link back to the presenter, and a receiver logs failed downloads. A delete goes through the
 * current fragment, and onDetailLoaded removes the matching medium from the shared list and
 * returns it as the result.
 */
package com.zendavel.afotalk.album.ui.detail

import timber.log.Timber
import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.flexbox.FlexboxLayout
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.data.models.BaseResponse
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.album.data.network.retrofit.RetrofitClient
import com.zendavel.afotalk.album.ui.list.PhotoListActivity
import com.zendavel.afotalk.album.views.MyViewPager
import com.zendavel.afotalk.data.remote.APIError
import com.zendavel.afotalk.common.constants.MEDIUM
import com.zendavel.afotalk.context.BaseActivity
import com.zendavel.afotalk.util.getFilenameFromPath
import com.zendavel.afotalk.common.util.hideActionBarAndSystemUi
import com.zendavel.afotalk.common.util.showActionBarAndHideNavigation
import com.zendavel.afotalk.common.util.showToastResource
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.PermissionPrefs
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.HttpException
import java.io.IOException

/**
 * DetailView receives the presenter's callbacks, OnPageChangeListener tracks the selected page,
 * and ViewPagerCallback receives taps from the page fragments.
 */
class ViewPagerActivity : BaseActivity(), DetailView, ViewPager.OnPageChangeListener, ViewPagerFragment.ViewPagerCallback {

    /**
     * Screen size lives in the companion so getScreenWidth and getScreenHeight can be read without
     * an activity reference; both stay 0 until updateScreenSize first runs in onCreate.
     */
    companion object {
        private var screenWidth = 0
            private set
        private var screenHeight = 0
            private set
        fun getScreenWidth() = screenWidth
        fun getScreenHeight() = screenHeight
        var permissionRequestKey = "request_permission_download"
        /**
         * The permission set that checkAndDownload both checks and requests.
         */
        private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

     /**
      * Used only by downloadReceiver when it logs a failed download.
      */
     private val tag = ViewPagerActivity::class.java.simpleName

     /**
      * Returns the activity itself; downloadReceiver uses it to reach the DownloadManager service.
      */
     override fun getContext() = this

    /**
     * Path of the medium to open first; findMediumIndex matches the list against it.
     */
    private var mediumPath = ""
    private var isFullScreen = false
    /**
     * -1 means no page selected yet: currentMedium then returns null, and setMediumList searches
     * by path instead of clamping.
     */
    private var currentIndex = -1
    /**
     * hashCode of the last list given to setMediumList, so a list with equal contents does not
     * rebuild the pager.
     */
    private var mediumListHash = 0
    private var afotalkDeviceToken = ""
    private var afobotDeviceToken = ""
    /**
     * Holds the persisted writeStorageDenied flag that decides between requesting permission and
     * showing a message.
     */
    private val prefs by lazy { PermissionPrefs.getInstance(applicationContext) }
    lateinit var mViewPagerPresenter: ViewPagerPresenter
    /**
     * One dialog instance, reused until dismissLoading clears it.
     */
    private var loadingDialog: ProgressDialogFragment? = null
    /**
     * Bridges the asynchronous link fetch: requestDownload stores the name, showDeviceName reads
     * it when the URL arrives.
     */
    private var pendingDownloadName = ""

    /**
     * When true, the delete button is shown on every page, not only on media from this device.
     */
    private var isAdmin = false

    fun getAfobotDeviceIdText() = afobotDeviceId

    override fun getLayoutResId() = R.layout.activity_medium

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first so the pair stays balanced even on the early finish below, because
        // onDestroy still unregisters it.
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Screen size is stored before the pager is filled.
        updateScreenSize()
        showActionBarAndHideNavigation(this)

        // Each of these four string extras must be present, since the !! throws otherwise; an
        // empty path is handled below.
        mediumPath = intent.getStringExtra(MEDIUM)!!
        afobotDeviceToken = intent.getStringExtra("afobot_device_token")!!
        afotalkDeviceToken = intent.getStringExtra("afotalk_device_token")!!
        afobotDeviceId = intent.getStringExtra("device_id")!!
        isAdmin = intent.getBooleanExtra("is_admin", false)
        Timber.i("get Intent, mAfobotDeviceToken = $afobotDeviceToken, mAfotalkDeviceToken =$afotalkDeviceToken, mAfobotDeviceId = $afobotDeviceId")
        // Returning before the presenter is built means mViewPagerPresenter, a lateinit, is never
        // assigned on this path.
        if (mediumPath.isEmpty()) {
            showToastResource(R.string.unknown_error_occurred)
            finish()
            return
        } else {
            // attachView(this) lets the presenter call back into onError, showDeviceName and
            // onDetailLoaded.
            mViewPagerPresenter = ViewPagerPresenter(afotalkDeviceToken, afobotDeviceToken, AppPreferences.obtain(this).qcloudAccessToken)
            mViewPagerPresenter.attachView(this)

        }
        setupToolbar()
        // Global layout fires repeatedly, so the listener removes itself and fills the pager only
        // once, after the pager has its size.
        findViewById<MyViewPager>(R.id.view_pager_medium).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<MyViewPager>(R.id.view_pager_medium).viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                    return
                }
                // With an empty shared list the pager is left without an adapter.
                if (PhotoListActivity.mediaList.isNotEmpty()) {
                    setMediumList(PhotoListActivity.mediaList)
                }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(downloadReceiver)
    }

    /**
     * Recomputes the stored size when this activity receives a configuration change, so a rotation
     * swaps width and height.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenSize()
    }

    /**
     * Only an HTTP 400 is examined further: its error body is parsed into APIError through the
     * shared Retrofit converter, and other failures are only logged; the loading dialog is
     * dismissed at the end.
     */
    @Throws(IOException::class)
    override fun onError(error: Throwable) {
        Timber.e(error)
        (error as? HttpException)?.let {
            if (it.code() == 400) {
                val converter: Converter<ResponseBody, *> = RetrofitClient.retrofit.responseBodyConverter<APIError>(
                        APIError::class.java, arrayOfNulls<Annotation>(0)
                )
                val error: APIError = converter.convert(it.response()!!.errorBody()!!) as APIError
                Timber.d("code = ${error.code}")
                Timber.d("message = ${error.message}")

                error.code?.let { code ->
                    when(code){
                        // For this code the current medium goes back to the caller as RESULT_OK
                        // under MEDIUM, the same result shape onDetailLoaded uses, and the screen
                        // closes.
                        1230004 -> {
                            val intent = Intent()
                            intent.putExtra(MEDIUM, currentMedium)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                }

            }
        }
        dismissLoading()
    }

    /**
     * Returns true without inflating anything, so the invalidate calls in onResume and
     * onPageSelected rebuild an empty menu.
     */
    override fun onCreateOptionsMenu(menu: Menu) = true

    override fun onResume() {
        super.onResume()

        invalidateOptionsMenu()
    }

    /**
     * Receives the URL the presenter fetched after requestDownload and hands it back to the
     * presenter for the actual download.
     */
    override fun showDeviceName(url: String) {
        Timber.d("onGetFileDownloadLink, url =  $url ")
        // The file name is the one recorded when the download was requested.
        mViewPagerPresenter.downloadFile(url, pendingDownloadName)
    }

    override fun onDetailLoaded(res: BaseResponse?, fileId:String) {
        dismissLoading()
        var indexToRemove:Int = -1
        var deleteMedium: Medium? = null
        // The medium whose fileId equals the given fileId is removed; with no match the screen
        // closes without a result.
        PhotoListActivity.mediaList.forEachIndexed { index, medium ->
            Timber.i("onDeleteAlbumFile, fileId = $fileId, medium.fileId = ${medium.fileId}")
            // The loop does not stop at a match, so the last matching medium wins: with fileIds
            // [a, b, a] and fileId a, indexToRemove ends as 2.
            if (fileId == medium.fileId){
                Timber.w("onDeleteAlbumFile, fileId.equals(medium.fileId)")
                indexToRemove = index
                deleteMedium = medium
            }
        }
        // The removal happens after the loop, so the list is not changed while it is being
        // iterated.
        if (indexToRemove > -1) {
            Timber.w("onDeleteAlbumFile, indexToRemove = $indexToRemove")
            PhotoListActivity.mediaList.removeAt(indexToRemove)
        }
        if (deleteMedium != null) {
            val intent = Intent()
            intent.putExtra(MEDIUM, deleteMedium)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    /**
     * Each tap flips the flag, and applySystemUiVisibility shows or hides the bars to match it.
     */
    override fun onPhotoTap() {
        Timber.i("fragmentClicked(), mIsFullScreen = $isFullScreen")
        isFullScreen = !isFullScreen
        Timber.i("toggle mIsFullScreen, mIsFullScreen = $isFullScreen")
        applySystemUiVisibility()
    }

    override fun onPageSelected(position: Int) {
        // Set first because updateTitle and currentMedium both read currentIndex.
        currentIndex = position
        updateTitle()
        supportInvalidateOptionsMenu()
        // Delete is offered to admins, or when the medium's deviceId equals this user's stored
        // userDeviceId; the click listener is replaced on each selection.
        if (isAdmin or (currentMedium!!.deviceId == AppPreferences.obtain(this).userDeviceId)) {
            findViewById<ConstraintLayout>(R.id.constraint_layout_delete).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.constraint_layout_delete).setOnClickListener {
                showDeleteDialog()
            }
        } else {
            findViewById<ConstraintLayout>(R.id.constraint_layout_delete).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Required by OnPageChangeListener and not needed here.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Full screen hides the action row together with the action bar and system UI; leaving it
     * shows them again.
     */
    private fun applySystemUiVisibility() {
        Timber.w("checkSystemUI(), mIsFullScreen = $isFullScreen")
        if (isFullScreen) {
            findViewById<FlexboxLayout>(R.id.flex_box_actions).visibility = View.GONE
            hideActionBarAndSystemUi(this)
        } else {
            findViewById<FlexboxLayout>(R.id.flex_box_actions).visibility = View.VISIBLE
            showActionBarAndHideNavigation(this)
        }
    }

    /**
     * On a completed download it looks up the id in DownloadManager and logs the reason code when
     * the status is not successful; success is not reported.
     */
    private val downloadReceiver = object: BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action!!
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                val query = DownloadManager.Query()
                // A missing id extra gives 0, and moveToFirst is then false when no such download
                // exists.
                val downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                query.setFilterById(downloadId)
                val manager = getContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val cursor: Cursor = manager.query(query)
                if (cursor.moveToFirst()) {
                    val downloadStatus = cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (DownloadManager.STATUS_SUCCESSFUL != downloadStatus) {
                        val columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        val reason = cursor.getInt(columnReason)
                        val msg = "Download failed: $reason"
                        Log.e(tag, msg)
                    }
                }
                cursor.close()
            }
        }
    }

    /**
     * getRealMetrics on API 17+ gives the full display size, including the system bars; older
     * versions fall back to getMetrics.
     */
    private fun updateScreenSize() {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(metrics)
        } else {
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        ViewPagerActivity.screenWidth = metrics.widthPixels
        ViewPagerActivity.screenHeight = metrics.heightPixels
    }

    /**
     * Assumes setupPager has already set a MyPagerAdapter on the pager; the cast fails while the
     * adapter is still null.
     */
    private val currentFragment: ViewPagerFragment?
        get() {
            val viewPagerAdapter: MyPagerAdapter = this.findViewById<MyViewPager>(R.id.view_pager_medium).adapter as MyPagerAdapter
            return viewPagerAdapter.getFragment(findViewById<MyViewPager>(R.id.view_pager_medium).currentItem)
        }

    /**
     * The index is clamped to the last element: currentIndex 5 with 3 media returns media[2].
     */
    private val currentMedium: Medium?
        get() {
            val media = PhotoListActivity.mediaList
            return if (media.isNotEmpty() && currentIndex != -1) {
                val index = Math.min(currentIndex, media.size - 1)
                media[index]
            } else {
                null
            }
        }

    /**
     * Returns the first index whose path equals mediumPath, otherwise 0: paths [x, y, z] with
     * mediumPath y give 1, and no match gives 0.
     */
    private fun findMediumIndex(): Int {
        currentIndex = 0
        PhotoListActivity.mediaList.forEachIndexed { index, medium ->
            if (medium.path == mediumPath) {
                return index
            }
        }
        return currentIndex
    }

    /**
     * The first call locates the opening medium by path; later calls keep the page but clamp it,
     * so index 4 with 3 media becomes 2, and an empty list gives -1.
     */
    private fun setMediumList(newMedia: ArrayList<Medium>) {
        if (newMedia.hashCode() == mediumListHash)
            return

        mediumListHash = newMedia.hashCode()

        PhotoListActivity.mediaList = newMedia

        currentIndex = if (currentIndex == -1) {
            findMediumIndex()
        } else {
            Math.min(currentIndex, PhotoListActivity.mediaList.size - 1)
        }

        setupPager()
    }

    private fun setupPager() {
        // toList() gives the adapter its own copy, so later removals from the shared list do not
        // change the pages it shows.
        val pagerAdapter = MyPagerAdapter(this, supportFragmentManager, PhotoListActivity.mediaList.toList())
        if (!isDestroyed) {
            findViewById<MyViewPager>(R.id.view_pager_medium!!).apply {
                adapter = pagerAdapter
                adapter!!.notifyDataSetChanged()

                // The listener is added after currentItem is set, so the first page reaches
                // onPageSelected only through the posted call below, which also sets the title and
                // the delete button for it.
                currentItem = currentIndex
                addOnPageChangeListener(this@ViewPagerActivity)
            }
        }
        findViewById<MyViewPager>(R.id.view_pager_medium!!).post {
            onPageSelected(findViewById<MyViewPager>(R.id.view_pager_medium!!).currentItem)
        }
    }

    /**
     * The title stays empty until the first page is selected; the download button starts the
     * permission check.
     */
    private fun setupToolbar() {
        supportActionBar?.apply {
            title = ""
        }
        findViewById<ConstraintLayout>(R.id.constraint_layout_download).setOnClickListener{
            permissionRequestKey = permissionRequestKey
            checkAndDownload()
        }
    }

    /**
     * Clearing the field lets showLoadingDialog create a fresh dialog; nothing happens when none
     * is shown.
     */
    private fun dismissLoading() {
        loadingDialog?.let {
            it.dismiss()
            loadingDialog = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 906: request code of the storage permission request for downloads
        if (requestCode == 906) {
            // Once granted, the download starts at once for the medium shown now; a denial is
            // recorded for checkAndDownload.
            if (allPermissionsGranted(permissions, grantResults)) {
                requestDownload(currentMedium!!.thumbnailPath, currentMedium!!.name)
            } else {
                handleDeniedPermissions(permissions, grantResults)
            }

        }
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true; otherwise every
     * permission must be granted, and a granted storage permission clears the stored denial, for
     * example after the user enables it in settings.
     */
    private fun hasStoragePermissions(permissions: Array<out String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionsGranted = BooleanArray(permissions.size)
            permissions.forEachIndexed { index, permission ->
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted[index] = true
                    if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        prefs.writeStorageDenied = false
                }
            }
            return !permissionsGranted.contains(false)
        } else {
            return true
        }
    }

    /**
     * An empty result, such as an interrupted request, counts as not granted; otherwise every
     * result must be granted.
     */
    private fun allPermissionsGranted(permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) return false

        val permissionsGranted = BooleanArray(permissions.size)
        permissions.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted[index] = true
                if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    prefs.writeStorageDenied = false
            }
        }
        return !permissionsGranted.contains(false)
    }

    /**
     * Confirming shows the loading dialog and asks the current fragment to delete, cast to
     * VideoFragment or PhotoFragment by the medium's video flag; onDetailLoaded and onError both
     * dismiss the dialog.
     */
    private fun showDeleteDialog() {
        MsgDialogFragment.Builder().apply {
            setTitle(getString(R.string.album_msg_delete))
            setPositiveButton(getString(R.string.album_delete)) { _, _->
                showLoadingDialog()
                if (currentMedium!!.video) {
                    (currentFragment!! as VideoFragment).deleteMedium()
                } else {
                    (currentFragment!! as PhotoFragment).deleteMedium()
                }
            }
            setNegativeButton(getString(R.string.album_cancel))
        }.show(supportFragmentManager, "DeleteDialog")
    }

    /**
     * A denial with no rationale to show means the user chose not to be asked again; only then is
     * writeStorageDenied set for the storage permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun handleDeniedPermissions(permissions: Array<out String>, grantResults: IntArray) {
        for ((i, s) in permissions.withIndex()) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // Update the user's choice as the result has come
                if (!shouldShowRequestPermissionRationale(s)) {
                    Timber.e("User CHECKED never ask again for $s")

                    when (s) {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> prefs.writeStorageDenied = true
                    }
                }
            }
        }
    }

    /**
     * There are three paths: download when permitted, a message when storage was permanently
     * denied, otherwise a system permission request answered in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun checkAndDownload() {
        if (hasStoragePermissions(storagePermissions)) {
            requestDownload(currentMedium!!.thumbnailPath, currentMedium!!.name)
        } else {
            if (prefs.writeStorageDenied) {
                Timber.e("Some Permission Permanently Denied.")
                showMessageDialog(this, getString(R.string.permission_msg_request_album))
            } else {
                requestPermissions(storagePermissions, 906)
            }
        }
    }

    /**
     * Reuses the dialog instance while it has not been dismissed through dismissLoading.
     */
    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogFragment()
        }
        loadingDialog?.show(supportFragmentManager, "LoadingDialog")
    }

    /**
     * The name is stored before the asynchronous fetch because showDeviceName receives only the
     * URL; the link is looked up by the current medium's albumId and fileId.
     */
    private fun requestDownload(filePath: String, fileName: String) {
        pendingDownloadName = fileName
        mViewPagerPresenter.fetchFileDownloadLink(currentMedium!!.albumId, currentMedium!!.fileId)
    }

    /**
     * The title is the file name taken from the medium's thumbnailPath; the size check skips an
     * index that is past the end of the shared list.
     */
    private fun updateTitle() {
        runOnUiThread {
            if (currentIndex < PhotoListActivity.mediaList.size) {
                title = PhotoListActivity.mediaList[currentIndex].thumbnailPath.getFilenameFromPath()
            }
        }
    }
}
