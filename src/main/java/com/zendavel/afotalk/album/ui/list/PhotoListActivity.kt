/*
 * Shows one device's album as a list of day groups and lets the user upload, view, download and
 * delete its files. onCreate reads device tokens from the launching intent, builds the presenter
 * and asks it to create the album; the presenter then calls back through the AlbumListView
 * methods, which set currentAlbumId and load files in pages of LIMIT through requestAlbumFiles,
 * where the isRequesting flag lets only one load run at a time. Each loaded file becomes a Medium
 * that is appended to the companion-level mediaList and grouped by creation date into
 * mediaPerDayList, which the adapter and the scroll listener both read. Uploads go through
 * UploadService's static queue and report back as EventBus events handled in onEvent, which is
 * registered only between onResume and onPause. A long click starts selection mode, which swaps
 * the action bar for a selection bar and turns off pull-to-refresh.
 */
package com.zendavel.afotalk.album.ui.list

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.grabner.circleprogress.TextMode
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.data.models.AlbumUploadItem
import com.zendavel.afotalk.album.data.models.EventObject
import com.zendavel.afotalk.album.data.models.MediaPerDay
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.album.data.models.ResultAlbum
import com.zendavel.afotalk.album.data.models.ResultAlbumId
import com.zendavel.afotalk.album.data.models.ResultFile
import com.zendavel.afotalk.album.data.models.ResultFileId
import com.zendavel.afotalk.album.services.UploadService
import com.zendavel.afotalk.album.ui.detail.ViewPagerActivity
import com.zendavel.afotalk.common.extensions.showToastMessage
import com.zendavel.afotalk.common.extensions.utcToDate
import com.zendavel.afotalk.common.keys.getMediaType
import com.zendavel.afotalk.core.common.event.EventMessages
import com.zendavel.afotalk.image.glide.GlideImageLoader
import com.zendavel.afotalk.context.BaseActivity
import com.zendavel.afotalk.mvp.scroll.EndlessRecyclerScrollListener
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.login.LoginActivity
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.FileUtils
import com.zendavel.afotalk.utils.PermissionPrefs
import com.zendavel.afotalk.utils.SessionCleaner
import kotlinx.android.synthetic.main.activity_photo_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.io.File

class PhotoListActivity : BaseActivity(), AlbumListView, MediaAdapter.OnMediaActionListener, View.OnClickListener {

    /**
     * Log tag used by the android.util.Log calls in onMediaClick and requestAlbumFiles.
     */
    private val tag: String = PhotoListActivity::class.java.simpleName

    /**
     * Queue size recorded in onPause and after files are queued; onResume compares it with the
     * live queue size, and if they differ while the service is not running it reloads the list,
     * e.g. 3 recorded and 0 now triggers a reload.
     */
    private var lastUploadCount = 0

    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException, so
     * onStart and the view callbacks rely on onCreate having run first.
     */
    lateinit var mPhotoListPresenter: PhotoListPresenter

    /**
     * Single-load guard: set in requestAlbumFiles and cleared in showFiles and onPause; while it
     * is true, further requestAlbumFiles calls are dropped and createAlbum returns early.
     */
    private var isRequesting: Boolean = false
    /**
     * Stays null until the first non-empty page arrives in showFiles, so every adapter?. call
     * before that does nothing.
     */
    private var adapter: AlbumAdapter? = null

    /**
     * Used both to start and to stop UploadService; the stop paths create it first when this
     * instance never started the service.
     */
    private var uploadServiceIntent: Intent? = null

    /**
     * Set to true only by showAlbumInfo and never reset; it lets deleteSelectedMedia include files
     * from any device and is passed to the viewer.
     */
    private var isAdmin: Boolean = false
    private var isSelectionMode = false
    /**
     * Set by setRefreshing(false) and by the delete dialog; hideProgress consumes it once to clear
     * the adapter's selection.
     */
    private var needsReload = false

    /**
     * Created and shown by showLoadingDialog before a delete; dismissLoadingDialog drops it so the
     * next delete builds a fresh fragment.
     */
    private var loadingDialog: ProgressDialogFragment? = null

    /**
     * These three come from required intent extras in onCreate; afotalkDeviceToken is appended to
     * every file URL, and both tokens are passed on to the viewer.
     */
    private var afobotDeviceToken = ""
    private var afotalkDeviceToken = ""
    private var afobotDisplayName = ""

    /**
     * Both helpers are resolved on first use from the application context, and that same instance
     * is reused after that.
     */
    private val sessionManager: AppPreferences by lazy { AppPreferences.getOrCreate(applicationContext) }
    private val permissionHelper: PermissionPrefs by lazy { PermissionPrefs.getInstance(applicationContext) }



    /**
     * Deliberately left empty; this screen takes no action for this callback.
     */
    override fun showSelectedAlbums(albumList: List<ResultAlbum>?) {}

    override fun showWarning(exception: String) {
        showToastMessage(exception)
    }

    /**
     * Only this exact count closes the screen; any other value is ignored.
     */
    override fun showItemCount(count: Int) {
        if (count == 1020001) {
            finish()
        }
    }

    /**
     * Matching the album's device id to the stored user device id is the only way isAdmin becomes
     * true.
     */
    override fun showAlbumInfo(afotalkDeviceInfo: AfotalkDeviceInfo) {
        val userDeviceId = sessionManager.userDeviceId
        if (afotalkDeviceInfo.deviceId == userDeviceId) {
            isAdmin = true
        }
    }

    /**
     * currentAlbumId is taken from the first album, the same one showAlbums keeps.
     */
    override fun showAlbumsPage(albumList: List<ResultAlbum>?) {
        // Hides the progress bar that createAlbum showed.
        showRetry()
        // albumList must not be null; the !! throws otherwise.
        if (albumList!!.isEmpty()) {
            Timber.d(" EMPTY !")
            // With no album there is nothing to upload into, so the placeholder replaces the list
            // and the upload button is turned off.
            constraint_layout_no_photos.visibility = View.VISIBLE
            recycler_view_media_grid.visibility = View.GONE
            iv_action_right.isEnabled = false
        } else {
            albumList.first().let { album ->
                currentAlbumId = album?.albumId
                // Loads the first page at offset 0 and then checks the quota; the load is dropped
                // if another request is still pending.
                requestAlbumFiles(currentAlbumId, sortKey, 0)
                currentAlbumId?.let { mPhotoListPresenter.checkAlbumQuota(it) }
            }
        }
    }

    override fun showAlbumId(resultAlbumId: ResultAlbumId?) {
        showRetry()
        Timber.d(" onCreateAlbum, baseResponse  = $resultAlbumId")
        // The id comes from the response; a null response or a missing id makes the quota call
        // below throw on !!.
        currentAlbumId = resultAlbumId?.albumId
        requestAlbumFiles(currentAlbumId, sortKey, 0)
        mPhotoListPresenter.checkAlbumQuota(currentAlbumId!!)
    }

    /**
     * Ends any delete or selection state, then shows the refresh spinner and calls refreshListener
     * directly, because setting isRefreshing on SwipeRefreshLayout does not fire its listener by
     * itself.
     */
    override fun hideProgress() {
        dismissLoadingDialog()
        setSelectionMode(false)
        if (needsReload) {
            needsReload = false
            adapter?.clearSelection()
        }
        media_refresh_layout.isRefreshing = true
        refreshListener.onRefresh()
    }

    override fun showLoading() {
        // Builds a one-button dialog whose button clears the session through SessionCleaner and
        // opens LoginActivity with NEW_TASK and CLEAR_TASK, so the current task is removed and
        // Back cannot return to this screen.
        val dialogBuilder = MsgDialogFragment.Builder()
            .setTitle(getString(R.string.dialog_msg_afocode_signed_in_other_device))
            .setPositiveButton(getString(R.string.album_close),
                DialogInterface.OnClickListener { _, _ ->
                    SessionCleaner.cleanUp(this)
                    val intent = Intent(this, LoginActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                })

        dialogBuilder.show(supportFragmentManager, "LogoutDialog")
    }

    /**
     * Appends the page to what is already loaded rather than replacing it; callers that want a
     * fresh list (refresh, showEmptyState, onUploadAlbumFileSuccess) clear both lists first.
     */
    override fun showFiles(resultFileList: List<ResultFile>?) {
        showRetry()
        isRequesting = false

        // A null or empty page goes to the else branch; every field used below is dereferenced
        // with !!, so a result with any of them null throws.
        if (resultFileList != null && resultFileList.isNotEmpty()) {
            for (resultFile in resultFileList) {
                // Video detection uses only the ending of the MIME type, e.g. "video/quicktime"
                // counts as a video.
                val isVideo = isVideoFile(resultFile.mimeType!!)
                // Both URLs get the tokens as query parameters, e.g. a thumbnail path p becomes
                // p?access_token=A&device_token=D.
                val thumbnailUrl =
                    resultFile.thumbnailUrl!! + "?access_token=" + sessionManager.qcloudAccessToken + "&device_token=" + afotalkDeviceToken
                val fileUrl =
                    resultFile.fileUrl!! + "?access_token=" + sessionManager.qcloudAccessToken + "&device_token=" + afotalkDeviceToken
                val medium = Medium(
                    resultFile.fileId!!,
                    resultFile.albumId!!,
                    resultFile.deviceId!!,
                    resultFile.name!!,
                    thumbnailUrl,
                    fileUrl,
                    isVideo,
                    resultFile.updatedAt!!,
                    resultFile.createdAt!!,
                    resultFile.size!!
                )
                // Added to the flat list unconditionally, while addMediaToGroup skips a medium
                // already present in its day group.
                mediaList.add(medium)
                addMediaToGroup(medium)
            }

            Timber.d(" onGetAlbumFiles, mMedia.size  = " + mediaList.size)

            // The first non-empty page creates the adapter over the shared day list; later pages
            // hand over the same list again and refresh the whole data set.
            if (adapter == null) {
                val imageLoader = GlideImageLoader(this)
                adapter = AlbumAdapter(mediaPerDayList, imageLoader, this)
                recycler_view_media_grid!!.adapter = adapter
            } else {
                adapter!!.setDayList(mediaPerDayList)
            }

            adapter?.notifyDataSetChanged()

            media_refresh_layout.isRefreshing = false
            // Recounted because new items that join a checked day arrive already selected.
            if (isSelectionMode) {
                updateSelectionTitle()
            }

        } else {
            Timber.d(" onGetAlbumFiles, mMedia.size  = " + mediaList.size)
            // The placeholder is shown only when nothing has loaded yet, so an empty later page
            // leaves the existing list in place.
            if (mediaList.size == 0) {
                recycler_view_media_grid!!.visibility = View.GONE
                constraint_layout_no_photos.visibility = View.VISIBLE
            }
        }
    }

    override fun getContext(): Context = this

    override fun getLayoutResId(): Int = R.layout.activity_photo_list

    override fun showTitle(exception: String) {
        showToastMessage(exception)
    }

    /**
     * Only hides the progress bar; other views are left unchanged.
     */
    override fun showRetry() {
        progress_bar.visibility = View.GONE
    }

    /**
     * Keeps the first album as the upload target; for an empty list it stays unchanged, and
     * onActivityResult dereferences it with !! when files are picked.
     */
    override fun showAlbums(groups: List<ResultAlbum>?) {
        if (groups!!.isNotEmpty()) {
            currentAlbum = groups[0]
        }
    }

    /**
     * Clears both lists and reloads from offset 0.
     */
    override fun showEmptyState() {
        showRetry()
        mediaList.clear()
        mediaPerDayList.clear()
        requestAlbumFiles(currentAlbumId, sortKey, 0)
    }

    /**
     * Whatever the text, the user sees the same no-network dialog; the text is only logged.
     */
    override fun showError(exception: String) {
        Timber.v("onUnknownHostException(), exception = $exception")
        showRetry()
        media_refresh_layout.isRefreshing = false
        val errorMsg = getString(R.string.dialog_msg_no_network)
        val close = getString(R.string.talksettings_close)
        showAlertDialog(errorMsg, close, "")
    }

    /**
     * true ends any delete or selection state at once; false only marks needsReload so the next
     * hideProgress clears the selection.
     */
    override fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            dismissLoadingDialog()
            setSelectionMode(false)
            adapter?.clearSelection()
        } else {
            needsReload = true
        }
    }

    override fun showDialog(message: String, positiveText: String, positiveOnClickListener: DialogInterface.OnClickListener) {
        val dialogBuilder = MsgDialogFragment.Builder()
            .setTitle(message)
            .setPositiveButton(positiveText, positiveOnClickListener)
        dialogBuilder.show(supportFragmentManager, "AlertDialog")
    }

    /**
     * Returns true only when an active network reports CONNECTED; a network that is still
     * connecting counts as unavailable.
     */
    private fun isNetworkAvailable(): Boolean {
        val appContext = applicationContext ?: return false
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.state == NetworkInfo.State.CONNECTED
    }

    /**
     * When offline it stops the spinner and shows a dialog without clearing anything, so the
     * current list stays visible; when online it clears both lists and reloads from offset 0.
     */
    private val refreshListener = SwipeRefreshLayout.OnRefreshListener {
        if (!isNetworkAvailable()) {
            media_refresh_layout.isRefreshing = false
            val errorMsg = getString(R.string.dialog_msg_no_network)
            val close = getString(R.string.talksettings_close)
            showAlertDialog(errorMsg, close, "")
            return@OnRefreshListener
        }

        mediaList.clear()
        mediaPerDayList.clear()
        requestAlbumFiles(currentAlbumId, sortKey, 0)
    }

    /**
     * Each row is a day group; the scroll listener holds a reference to the companion day list,
     * which the shown code only ever clears and never reassigns, so that reference stays current.
     */
    private fun setupRecyclerView() {
        with(recycler_view_media_grid) {
            val gridLayoutManager = LinearLayoutManager(context)
            layoutManager = gridLayoutManager
            isNestedScrollingEnabled = false
            // Removes any earlier listener so that a repeated setup does not add a second
            // load-more trigger.
            clearOnScrollListeners()
            addOnScrollListener(LoadMoreListener(gridLayoutManager, mediaPerDayList, this@PhotoListActivity))
        }
    }

    /**
     * All five views send their clicks to onClick, which dispatches on the view id.
     */
    private fun setupClickListeners() {
        tv_action_bar_title.setText(R.string.album_album)

        iv_back.setOnClickListener(this)
        iv_action_right.setOnClickListener(this)
        iv_upload_cancel.setOnClickListener(this)
        iv_selection_cancel.setOnClickListener(this)
        iv_selection_more.setOnClickListener(this)
    }

    /**
     * The first long click puts both the adapter and the activity into selection mode; later ones
     * only update the count and the day header.
     */
    override fun onMediaLongClick(date: String, medium: Medium, selected: Boolean) {
        if (!this.isSelectionMode) {
            adapter?.updateSelectionMode(true)
            setSelectionMode(true)
        }
        updateSelectionTitle()
        updateDateCheckState(date)
    }

    /**
     * changed means the tap toggled a selection; otherwise the tap opens the viewer, which gets
     * the medium path under the getMediaType() key plus the tokens, device id and admin flag.
     */
    override fun onMediaClick(date: String, medium: Medium, changed: Boolean) {
        if (changed) {
            updateSelectionTitle()
            updateDateCheckState(date)
        } else {
            val intent = Intent(this, ViewPagerActivity::class.java)
            intent.putExtra(getMediaType(), medium.path)
            Log.w(tag, "itemClicked")
            intent.putExtra("afotalk_device_token", afotalkDeviceToken)
            intent.putExtra("afobot_device_token", afobotDeviceToken)
            intent.putExtra("device_id", afobotDeviceId)
            intent.putExtra("is_admin", isAdmin)
            startActivityForResult(intent, REQUEST_VIEW_MEDIA)
        }
    }

    /**
     * Sets every medium of the matching day to the given state; when no day matches, nothing
     * changes except that the title is recounted.
     */
    override fun onDateChecked(date: String, checked: Boolean) {
        val group = mediaPerDayList.firstOrNull { it.date == date }
        group?.media?.forEach {
            it.selected = checked
        }
        adapter?.notifyDataSetChanged()
        updateSelectionTitle()
    }

    //region Action bar
    private fun onUploadClicked() {
        checkPermissionsAndPickFile()
    }

    /**
     * Hides the upload bar in every case; when the service is running it clears the static queue
     * and then stops the service. The first two log calls are for diagnostics only.
     */
    private fun cancelUpload() {
        uploading_bar.visibility = View.GONE
        if (UploadService.isRunning()) {
            Timber.d("1. UploadService.isRunning")
        } else {
            Timber.d("2. UploadService.is Not Running")
        }

        if (UploadService.isRunning()) {
            Timber.d("2. UploadService.mUploadQueue.clear()")
            if (uploadServiceIntent == null) {
                uploadServiceIntent = Intent(this, UploadService::class.java)
            }
            UploadService.uploadQueue.clear()
            stopService(uploadServiceIntent)
        }
    }
    //endregion

    private fun requestAlbumFiles(albumId: String?, sortKey: String?, offset: Int) {
        if (isRequesting) return
        Timber.d("Enter -> getMedia()")
        isRequesting = true
        recycler_view_media_grid!!.visibility = View.VISIBLE
        constraint_layout_no_photos.visibility = View.GONE
        Log.i(tag, "requestAlbumFiles()")

        mPhotoListPresenter.loadAlbumFiles(albumId, sortKey, offset, LIMIT)
    }

    /**
     * The progress bar is shown first; if a load is pending it is hidden again and no album
     * request is sent.
     */
    private fun createAlbum(deviceId: String) {
        Timber.d("Enter -> createAlbum()")
        showProgressBar()
        if (isRequesting) {
            showRetry()
            return
        }
        mPhotoListPresenter.createAlbum(deviceId)
    }

    /**
     * The result is only logged; every call reloads the whole list from offset 0.
     */
    fun onUploadAlbumFileSuccess(resultFileId: ResultFileId?) {
        Timber.d(" onUploadAlbumFile, resultFileId  = $resultFileId")

        // reload
        mediaList.clear()
        mediaPerDayList.clear()
        requestAlbumFiles(currentAlbumId, sortKey, 0)
    }

    /**
     * Three cases: both permissions granted opens the picker; neither flagged as permanently
     * denied asks the system, with the answer arriving in onRequestPermissionsResult; otherwise a
     * dialog explains what is needed.
     */
    @TargetApi(23)
    private fun checkPermissionsAndPickFile() {
        if (hasAllPermissions(storagePermissions)) {
            openFilePicker()
        } else if (!permissionHelper.readStorageDenied && !permissionHelper.writeStorageDenied) {
            requestPermissions(storagePermissions, PERMISSIONS_REQUEST_STORAGE_UPLOAD)
        } else {
            Timber.w("Some Permission Permanently Denied.")
            val errorMessage = getString(R.string.permission_msg_request_album)
            showMessageDialog(errorMessage)
        }
    }

    /**
     * Same flow as for uploads, but only the write-denied flag routes to the explanation dialog.
     */
    @TargetApi(23)
    private fun requestDownloadPermissions() {
        if (hasAllPermissions(storagePermissions)) {
            downloadSelectedMedia()
        } else if (permissionHelper.writeStorageDenied) {
            Timber.w("Some Permission Permanently Denied.")
            val errorMessage = getString(R.string.permission_msg_request_album)
            showMessageDialog(errorMessage)
        } else {
            requestPermissions(storagePermissions, PERMISSIONS_REQUEST_STORAGE_DOWNLOAD)
        }
    }

    private fun openFilePicker() {
        val intent = Intent()
        val mimeTypes = arrayOf("image/jpeg", "image/png", "video/mp4", "video/quicktime")
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_PICK_FILE)
        }
    }

    /**
     * A multi-item pick arrives in clipData and a single pick in data.data; each file is checked
     * for a resolvable path, a supported extension and its size before it is queued.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }

            var unsupportedCount = 0
            val clipData = data.clipData

            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val item = clipData.getItemAt(i)
                    // A path that cannot be resolved or is empty counts as unsupported.
                    val path = FileUtils.getFilePath(this, item.uri)
                    if (path.isNullOrEmpty()) {
                        unsupportedCount++
                        continue
                    }

                    if (!isSupportedMediaFile(path)) {
                        unsupportedCount++
                        continue
                    }

                    val ai = AlbumUploadItem(currentAlbum!!, path)
                    // Files over 300,000,000 bytes are not queued; each one opens its own dialog,
                    // and only the last item of the pick also hides the upload bar.
                    if (File(path).length() > 300000000) {
                        onExceedUploadSize(i == clipData.itemCount - 1)
                    } else {
                        UploadService.uploadQueue.add(ai)
                    }
                }
            } else {
                val path = FileUtils.getFilePath(this, data.data)

                if (path.isNullOrEmpty() || isSupportedMediaFile(path) == false) {
                    unsupportedCount++

                } else {
                    val ai = AlbumUploadItem(currentAlbum!!, path)
                    if (File(path).length() > 300000000) {
                        onExceedUploadSize(true)
                    } else {
                        UploadService.uploadQueue.add(ai)
                    }
                }
            }
            // One dialog covers all rejected files, e.g. 3 rejected files still give a single
            // message.
            if (unsupportedCount > 0) {
                showDialog(
                    getString(R.string.album_msg_format_not_supported),
                    getString(R.string.album_close),
                    NoOpClickListener
                )
            }

            // Starts the service when it is idle; if it is already running, the new items only
            // change the remaining-count text.
            if (!UploadService.isRunning()) {
                uploadServiceIntent = Intent(this, UploadService::class.java)
                startService(uploadServiceIntent)
            } else {
                updateUploadProgressText()
            }
            // Recorded so that onResume can tell whether the queue changed while this screen was
            // away.
            lastUploadCount = UploadService.uploadQueue.size

        } else if (requestCode == REQUEST_VIEW_MEDIA && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }

            // The viewer returns the Medium under the same key; the code removes it from its day
            // group, found from createdAt, and drops the group once it is empty. mediaList is left
            // unchanged.
            val viewMedium = data.getParcelableExtra<Medium>(getMediaType()!!)

            val fileDate = viewMedium!!.createdAt!!.utcToDate()
            val group = mediaPerDayList.firstOrNull { it.date == fileDate }

            val deleteMedium = group?.media?.firstOrNull { it.fileId == viewMedium.fileId }

            if (deleteMedium != null) {
                group?.media?.remove(deleteMedium)
            }

            if (group?.media?.size == 0) {
                mediaPerDayList.remove(group)
            }

            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * fromMulti also hides the progress and upload bars; the size dialog is shown either way.
     */
    fun onExceedUploadSize(fromMulti: Boolean) {
        Timber.v("onExceedUploadSize()")
        if (fromMulti) {
            showRetry()
            uploading_bar.visibility = View.GONE
        }

        MsgDialogFragment.Builder()
            .setTitle(getString(R.string.album_msg_over_size))
            .setPositiveButton(getString(R.string.album_close))
            .show(supportFragmentManager, "AlertDialog")
    }

    /**
     * Case-insensitive suffix check, e.g. "video/MP4" gives true and "image/png" gives false.
     */
    private fun isVideoFile(mimeType: String): Boolean {
        return (mimeType.endsWith("mp4", true)) || mimeType.endsWith("quicktime", true) || mimeType.endsWith("mov", true)
    }

    /**
     * Compares the text after the last dot, case-insensitively, e.g. "/a/b.JPG" gives "JPG" and
     * true, while "clip.mp4.tmp" gives "tmp" and false; a path with no dot is compared as a whole.
     */
    private fun isSupportedMediaFile(path: String): Boolean {
        val suffix = path.substring(path.lastIndexOf(".") + 1)
        return "jpg".equals(suffix, ignoreCase = true) || "jpeg".equals(suffix, ignoreCase = true) || "png".equals(suffix, ignoreCase = true)
                || "mp4".equals(suffix, ignoreCase = true) || "mov".equals(suffix, ignoreCase = true)
    }

    /**
     * A medium for a new day starts a new group appended at the end; a medium that joins an
     * existing day copies that day's dateChecked, so it arrives selected when the day is checked.
     */
    private fun addMediaToGroup(medium: Medium) {
        val fileDate = medium.createdAt!!.utcToDate()
        val group = mediaPerDayList.firstOrNull { it.date == fileDate }

        if (group == null) {
            val newGroup = MediaPerDay()
            newGroup.date = fileDate
            newGroup.media.add(medium)
            mediaPerDayList.add(newGroup)
        } else if (!group.media.contains(medium)) {
            medium.selected = group.dateChecked
            group.media.add(medium)
        }
    }

    /**
     * Pull-to-refresh is turned off while selecting, which keeps a refresh from clearing the lists
     * under an active selection.
     */
    private fun setSelectionMode(enabled: Boolean) {
        isSelectionMode = enabled
        media_refresh_layout.isEnabled = !enabled
        adapter?.updateSelectionMode(enabled)

        if (enabled) {
            album_selection_bar.visibility = View.VISIBLE
            album_action_bar.visibility = View.GONE
        } else {
            album_selection_bar.visibility = View.GONE
            album_action_bar.visibility = View.VISIBLE
        }
    }

    /**
     * A null view or an unknown id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> onBackPressed()

            R.id.iv_action_right -> onUploadClicked()

            R.id.iv_upload_cancel -> cancelUpload()

            R.id.iv_selection_cancel -> {
                adapter?.clearSelection()
                setSelectionMode(false)
            }
            R.id.iv_selection_more -> showMoreBottomSheet()
        }
    }

    /**
     * All four extras are required; a missing one throws. The presenter must exist before
     * setupRecyclerView, and createAlbum starts the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Leave room for the status bar
        val rootView = root_view
        // Top padding equals the status bar height from getStatusBarHeight.
        rootView.setPadding(0, getStatusBarHeight(), 0, 0)

        val intent = intent
        val deviceId = intent.getStringExtra("device_id")!!
        afobotDeviceId = deviceId
        afobotDeviceToken = intent.getStringExtra("afobot_device_token")!!
        afotalkDeviceToken = intent.getStringExtra("afotalk_device_token")!!
        afobotDisplayName = intent.getStringExtra("afobot_display_name")!!
        media_refresh_layout.setOnRefreshListener(refreshListener)

        // The stored access token must exist; the !! throws otherwise.
        mPhotoListPresenter = PhotoListPresenter(afotalkDeviceToken, afobotDeviceToken, afobotDeviceId, sessionManager.qcloudAccessToken!!, afobotDisplayName)
        mPhotoListPresenter.attachView(this)
        mPhotoListPresenter.getDeviceId(afobotDeviceId)

        setupClickListeners()
        setupRecyclerView()

        createAlbum(afobotDeviceId)
    }

    /**
     * The lists live in the companion object and outlive this activity, so clearing them here
     * makes the next instance start empty.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPhotoListPresenter.detachView()

        // Clear the static lists
        mediaList.clear()
        mediaPerDayList.clear()
    }

    /**
     * Handles the upload state events: start, progress, finish and the upload errors.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventObject: EventObject) {
        // Dispatches on the message by comparing it with the EventMessages values; a message
        // matching none of them is ignored.
        when (eventObject.message) {
            // Resets the progress circle to 0 with empty text and no unit, then shows the bar and
            // the remaining count.
            EventMessages.uploadStart() -> {
                cpv_uploading.setUnitVisible(false)
                cpv_uploading.setShowTextWhileSpinning(false)
                cpv_uploading.setTextMode(TextMode.TEXT)
                cpv_uploading.setText("")
                cpv_uploading.setValue(0f)
                uploading_bar.visibility = View.VISIBLE
                updateUploadProgressText()
            }

            EventMessages.uploadProgress() -> {
                val progress = eventObject.progress.toFloat()
                cpv_uploading.setValue(progress)
            }

            // Hides the bar and reloads the list from offset 0.
            EventMessages.uploadFinish() -> {
                uploading_bar.visibility = View.GONE
                onUploadAlbumFileSuccess(null)
            }

            // Refreshes the remaining count, resets the circle and reloads the list.
            EventMessages.uploadUpdate() -> {
                updateUploadProgressText()
                cpv_uploading.setValue(0f)
                onUploadAlbumFileSuccess(null)
            }

            EventMessages.uploadException() -> {
                // The error text must be present; the !! throws otherwise.
                val exception: String = eventObject.extraMessage!!
                showTitle(exception)
            }

            EventMessages.unknownHost() -> {
                showError("UnknownHostException")
            }

            EventMessages.socketTimeout() -> {
                showWarning("SocketTimeoutException")
            }

            // Empties the queue and stops the service before telling the user that the upload
            // failed.
            EventMessages.uploadCanceled() -> {
                if (uploadServiceIntent == null) {
                    uploadServiceIntent = Intent(this, UploadService::class.java)
                }
                UploadService.uploadQueue.clear()
                stopService(uploadServiceIntent)
                showUploadError()
            }

            EventMessages.formatNotSupported() -> {
                showAlertDialog("file format is not supported", "OK", "Cancel")
            }

            EventMessages.exceedSize() -> {
                onExceedUploadSize(true)
            }

            // Stops the service only if it is running, then hides the bar and shows a dialog whose
            // button closes it.
            EventMessages.exceedQuota() -> {
                if (UploadService.isRunning()) {
                    if (uploadServiceIntent == null) {
                        uploadServiceIntent = Intent(this, UploadService::class.java)
                    }
                    UploadService.uploadQueue.clear()
                    stopService(uploadServiceIntent)
                }
                uploading_bar.visibility = View.GONE
                showDialog(
                    getString(R.string.album_msg_over_quota),
                    getString(R.string.album_close),
                    DismissClickListener
                )
            }
        }
    }

    /**
     * Writes the queue size into the format string, e.g. 4 queued files give that string formatted
     * with 4; nothing changes when the service is idle.
     */
    private fun updateUploadProgressText() {
        if (UploadService.isRunning()) {
            tv_left_files.text = String.format(getString(R.string.album_uploading), UploadService.uploadQueue.size)
        }
    }

    /**
     * A day is checked only when all of its media are selected, so an empty group counts as
     * checked; the list is refreshed only when the state changes, and a date with no group changes
     * nothing.
     */
    private fun updateDateCheckState(date: String) {
        val group = mediaPerDayList.firstOrNull { it.date == date }
        val checked = group?.media?.all { it.selected } ?: true

        if (group?.dateChecked != checked) {
            group?.dateChecked = checked
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Counts selected media across all days; reaching 0, e.g. by deselecting the last item, leaves
     * selection mode on its own.
     */
    private fun updateSelectionTitle() {
        var selectedCount = 0
        mediaPerDayList.forEach { group ->
            selectedCount += group.media.count { it.selected }
        }

        if (selectedCount == 0) {
            setSelectionMode(false)
        } else {
            // Set number of selected items to title
            tv_selection_bar_title.text = String.format(getString(R.string.album_select_files), selectedCount)
        }
    }

    /**
     * Only shows the progress bar; showRetry hides it again.
     */
    private fun showProgressBar() {
        progress_bar.visibility = View.VISIBLE
    }

    /**
     * Dismisses the dialog only while it is showing, then drops the reference.
     */
    private fun dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog?.dialog!!.isShowing) {
            loadingDialog?.dismiss()
            loadingDialog = null
        }
    }

    /**
     * When offline, a dialog replaces the sheet; each action closes the sheet after starting its
     * work.
     */
    private fun showMoreBottomSheet() {
        if (!isNetworkAvailable()) {
            val errorMsg = getString(R.string.dialog_msg_no_network)
            val close = getString(R.string.album_close)
            showAlertDialog(errorMsg, close, "")
            return
        }
        val dialog = BottomSheetDialog(this, R.style.CustomBottomSheetDialogTheme)
        val view = layoutInflater.inflate(R.layout.activity_photo_list_more_bottom_sheet, null)
        val download = view.findViewById<AppCompatTextView>(R.id.bottom_sheet_download)
        download.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requestDownloadPermissions()
                dialog.dismiss()
            }
        })

        val delete = view.findViewById<AppCompatTextView>(R.id.bottom_sheet_delete)
        delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showDeleteDialog()
                dialog.dismiss()
            }
        })

        val cancel = view.findViewById<AppCompatTextView>(R.id.cancel)
        cancel.setOnClickListener(CancelClickListener(dialog))
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * After a confirmed delete, needsReload holds whether some selected files were refused.
     */
    private fun showDeleteDialog() {
        MsgDialogFragment.Builder()
            .setTitle(getString(R.string.album_msg_delete_selected_file))
            .setNegativeButton(getString(R.string.album_cancel))
            .setPositiveButton(getString(R.string.album_delete), DialogInterface.OnClickListener { _, _ ->
                    needsReload = false
                    needsReload = deleteSelectedMedia()
                })
            .show(supportFragmentManager, "DeleteAlertDialog")
    }

    /**
     * Reuses the existing fragment if there is one.
     */
    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogFragment()
        }
        loadingDialog?.show(supportFragmentManager, "LoadingDialog")
    }

    /**
     * Gathers the selected media of every day; the presenter is called only when at least one is
     * selected, and selection mode ends in both cases.
     */
    private fun downloadSelectedMedia() {
        val selectedMedia = ArrayList<Medium>()
        mediaPerDayList.forEach { group ->
            group.media.filter { it.selected }.forEach {
                selectedMedia.add(it)
            }
        }

        if (selectedMedia.size > 0) {
            mPhotoListPresenter.downloadFiles(currentAlbumId!!, selectedMedia)
        }

        setSelectionMode(false)
    }

    /**
     * Only the user's own files are kept, or all of them for an admin; e.g. 3 selected files with
     * 1 from another device and no admin gives one failure dialog and 2 files passed on with
     * offset 0. Returns whether any file was refused.
     */
    private fun deleteSelectedMedia(): Boolean {
        val selectedMedia = ArrayList<Medium>()
        var hasFailed = false
        mediaPerDayList.forEach { group ->
            group.media.filter { it.selected }.forEach {
                if (isAdmin || (it.deviceId == sessionManager.userDeviceId)) {
                    selectedMedia.add(it)
                } else {
                    hasFailed = true
                }
            }
        }

        if (hasFailed) {
            MsgDialogFragment.Builder()
                .setTitle(getString(R.string.album_msg_delete_failed))
                .setPositiveButton(getString(R.string.album_close))
                .show(supportFragmentManager, "DeleteFailedDialog")
        }

        if (selectedMedia.size > 0) {
            showLoadingDialog()
            mPhotoListPresenter.addFileToAlbum(currentAlbumId!!, selectedMedia, 0)
        } else {
            setSelectionMode(false)
            adapter?.clearSelection()
        }

        return hasFailed
    }

    /**
     * A denied permission for which shouldShowRequestPermissionRationale is false is treated as
     * "don't ask again", and its flag is saved so later clicks show the explanation dialog
     * instead.
     */
    @TargetApi(23)
    private fun handlePermissionDenied(permissions: Array<String>, grantResults: IntArray) {
        permissions.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                // Check to see if user has CHECKED Never Ask Again
                if (shouldShowRequestPermissionRationale(permission) == false) {
                    Timber.w("User CHECKED never ask again for $permission")
                    when (permission) {
                        Manifest.permission.READ_EXTERNAL_STORAGE -> permissionHelper.readStorageDenied = true
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> permissionHelper.writeStorageDenied = true
                    }
                }
            }
        }
    }

    /**
     * An empty grantResults array means the request ended without an answer, so the result is
     * false; each granted permission clears its denied flag, e.g. [GRANTED, DENIED] clears the
     * read flag and returns false.
     */
    private fun allPermissionsGranted(permissions: Array<String>, grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) {
            return false
        }
        val states = BooleanArray(permissions.size)
        permissions.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                states[index] = true
                when (permission) {
                    Manifest.permission.READ_EXTERNAL_STORAGE -> permissionHelper.readStorageDenied = false
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> permissionHelper.writeStorageDenied = false
                }
            }
        }
        return !states.contains(false)
    }

    /**
     * Hides the progress and upload bars and shows a toast.
     */
    fun showUploadError() {
        showRetry()
        uploading_bar.visibility = View.GONE
        showToastMessage(getString(R.string.album_upload_error))
    }

    /**
     * The dialog gets only a title and a positive button.
     */
    fun showAlertDialog(message: String, positiveText: String, negativeText: String) {
        val dialogBuilder = MsgDialogFragment.Builder()
            .setTitle(message)
            .setPositiveButton(positiveText)

        dialogBuilder.show(supportFragmentManager, "AlertDialog")
    }

    /**
     * Registers for events and brings the upload bar in line with the service; when the service is
     * idle and the queue changed since onPause, the list reloads.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)

        if (UploadService.isRunning()) {
            cpv_uploading.setTextMode(TextMode.TEXT)
            cpv_uploading.setText("")
            cpv_uploading.setUnitVisible(false)
            cpv_uploading.setShowTextWhileSpinning(false)
            uploading_bar.visibility = View.VISIBLE
            updateUploadProgressText()
        } else {
            uploading_bar.visibility = View.GONE
            if (lastUploadCount != UploadService.uploadQueue.size) {
                onUploadAlbumFileSuccess(null)
            }
        }

        // The quota is checked only once an album id is known.
        currentAlbumId?.let { mPhotoListPresenter.checkAlbumQuota(it) }

        adapter?.notifyDataSetChanged()
    }

    /**
     * Paired with onStop, so the presenter's upload subscription lasts only while the screen is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        mPhotoListPresenter.subscribeUploadEvents()
    }

    override fun onStop() {
        super.onStop()
        mPhotoListPresenter.unsubscribeUploadEvents()
    }

    /**
     * Clearing isRequesting here keeps a load that never finished from blocking later loads; the
     * EventBus unregistration pairs with the registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        lastUploadCount = UploadService.uploadQueue.size
        EventBus.getDefault().unregister(this)
        isRequesting = false
        media_refresh_layout.isRefreshing = false
    }

    /**
     * Unknown request codes return at once; the denied handling runs only after a known request
     * that was not fully granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSIONS_REQUEST_STORAGE_UPLOAD -> {
                if (allPermissionsGranted(permissions, grantResults)) {
                    openFilePicker()
                    return
                }
            }
            PERMISSIONS_REQUEST_STORAGE_DOWNLOAD -> {
                if (allPermissionsGranted(permissions, grantResults)) {
                    downloadSelectedMedia()
                    return
                }
            }
            else -> return
        }
        handlePermissionDenied(permissions, grantResults)
    }

    /**
     * Before API 23 permissions are granted at install time, so the result is true; from API 23
     * on, each granted permission also clears its denied flag.
     */
    private fun hasAllPermissions(permissions: Array<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val states = BooleanArray(permissions.size)
            permissions.forEachIndexed { index, permission ->
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    states[index] = true
                    when (permission) {
                        Manifest.permission.READ_EXTERNAL_STORAGE -> permissionHelper.readStorageDenied = false
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> permissionHelper.writeStorageDenied = false
                    }
                }
            }
            return !states.contains(false)
        } else {
            return true
        }
    }

    companion object {
        /**
         * Request codes that tell apart the results arriving in onActivityResult and
         * onRequestPermissionsResult.
         */
        private const val REQUEST_PICK_FILE = 101
        private const val REQUEST_VIEW_MEDIA = 103
        private const val PERMISSIONS_REQUEST_STORAGE_UPLOAD = 905
        private const val PERMISSIONS_REQUEST_STORAGE_DOWNLOAD = 906
        /**
         * Page size; LoadMoreListener multiplies it by the page index to get the offset.
         */
        private const val LIMIT = 30

        private val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * Shared across instances and survives onDestroy; only code inside this class can assign
         * it.
         */
        var currentAlbumId: String? = null
            private set
        private var currentAlbum: ResultAlbum? = null
        /**
         * Shared with the rest of the program as a static list; onDestroy clears it instead of
         * replacing it.
         */
        var mediaList = ArrayList<Medium>()
        var mediaPerDayList = ArrayList<MediaPerDay>()
            private set
        /**
         * Sort key passed to the presenter with every page request.
         */
        val sortKey = "-created_at"
    }

    /**
     * Closes the bottom sheet given to it.
     */
    private class CancelClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Passed as the button handler when that button needs no action of its own.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    /**
     * Closes the dialog explicitly when the button is pressed.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Turns a page index from the scroll listener into an offset, e.g. page 2 with LIMIT 30 gives
     * offset 60. It goes through requestAlbumFiles, so it is dropped while another load is
     * pending.
     */
    private class LoadMoreListener(layoutManager: LinearLayoutManager, info: ArrayList<MediaPerDay>, private val activity: PhotoListActivity) :
        EndlessRecyclerScrollListener(layoutManager, info) {
        override fun onLoadMore(page: Int, total: Int) {
            val offset = page * LIMIT
            Timber.i("onLoadMore(), page = $page, page*LIMIT = $offset")
            activity.requestAlbumFiles(currentAlbumId, sortKey, offset)
        }
    }
}
