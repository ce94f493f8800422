/*
 * Lets the user replace or remove an avatar image taken with the camera or picked from the
 * gallery, and sends every chosen image through a square crop before showing it. Subclasses call
 * bindAvatarButton, which opens a bottom sheet. Choosing the camera first checks camera
 * permission, then writes the capture to a temp file exposed through a FileProvider URI. Results
 * arrive in onActivityResult: gallery (code 1) and camera (code 2) results start the crop. The
 * crop result is displayed and, when autoUpload is true, handed to the avatar ViewModel.
 */
package com.zendavel.afotalk.setting.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.BaseFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.dialog.AvatarBottomSheetDialogDialog
import com.zendavel.afotalk.helpers.obtainViewModel
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.utils.PermissionPrefs
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * autoUpload decides whether changes go straight to DeviceAvatarViewModel. When it is false,
 * avatarViewModel stays null and the chosen image only lands in croppedUri for the subclass to
 * use.
 */
abstract class ChangeAvatarFragment(private val autoUpload: Boolean) : BaseFragment() {

    companion object {
        private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    protected var avatarViewModel: DeviceAvatarViewModel? = null
        private set

    abstract val avatarView: ImageView
    abstract val userId: String
    abstract val deviceId: String
    abstract val placeholderResId: Int

    /**
     * Set to the crop output on a successful crop and cleared on delete; it is protected so
     * subclasses can read the final image.
     */
    protected var croppedUri: Uri? = null
    private var avatarDeleted: Boolean = false
    /**
     * Controls whether the bottom sheet offers Delete; it is seeded by bindAvatarButton and then
     * updated by crops and deletes.
     */
    private var hasAvatar: Boolean = false

    /**
     * Lazy because placeholderResId is abstract, so reading it during base-class construction
     * would see the subclass value uninitialized. RGB_565 stores two bytes per pixel.
     */
    protected val imageOptions by lazy {
        DisplayImageOptions.Builder()
            .showImageOnLoading(placeholderResId)
            .showImageForEmptyUri(placeholderResId)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
    }

    private val avatarRepository by lazy {
        PermissionPrefs.getInstance(mainActivity.applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera output URI, because the fragment may be recreated while the camera
        // app is in front.
        savedInstanceState?.getParcelable<Uri>("currentPhotoUri")?.let { currentPhotoUri = it }
        if (autoUpload) {
            avatarViewModel = obtainViewModel(
                this,
                this,
                DeviceAvatarViewModel::class.java
            )
            avatarViewModel?.activity = requireActivity()
        }
    }

    /**
     * A fresh sheet is built on each click, so Delete visibility reflects hasAvatar at that moment
     * rather than at bind time.
     */
    protected fun bindAvatarButton(
        button: View,
        avatarExists: Boolean
    ) {
        hasAvatar = avatarExists
        button.setOnClickListener {
            val avatarBottomSheetDialogDialog = AvatarBottomSheetDialogDialog()
            avatarBottomSheetDialogDialog.setShowDelete(hasAvatar)
            avatarBottomSheetDialogDialog.setOnItemClickListener {
                when (it) {
                    AvatarBottomSheetDialogDialog.Option.CAMERA -> {
                        if (mainActivity.hasPermissions(CAMERA_PERMISSIONS)) {
                            launchCamera()
                        } else {
                            // When the stored denied flag is set, the system prompt is skipped and
                            // the user gets a message instead.
                            if (avatarRepository.cameraDenied) {
                                Timber.e("Camera Permission Permanently Denied.")
                                showMessageDialog(
                                    mainActivity,
                                    getString(R.string.permission_msg_request_camera)
                                )
                            } else {
                                // 904: camera permission request
                                requestPermissions(
                                    CAMERA_PERMISSIONS,
                                    904
                                )
                            }
                        }
                    }
                    AvatarBottomSheetDialogDialog.Option.PHOTO -> {
                        // Select the avatar to use
                        val intent =
                            Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                        // Request code 1 marks a gallery pick in onActivityResult.
                        startActivityForResult(intent, 1)
                    }
                    AvatarBottomSheetDialogDialog.Option.DELETE -> {
                        avatarDeleted = true
                        hasAvatar = false
                        croppedUri = null
                        // The placeholder is shown immediately. With autoUpload, the delete also
                        // goes to the ViewModel; otherwise only local state changes.
                        avatarView.setImageResource(placeholderResId)
                        if (autoUpload) {
                            avatarViewModel?.deleteAvatar(userId, deviceId)
                        }
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            avatarBottomSheetDialogDialog.show(fragmentManager!!, "avatar_fragment")
        }
    }

    /**
     * The camera starts only if some activity handles the capture intent and the temp file was
     * created; an IOException is logged and the launch is dropped.
     */
    private fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(activity!!.packageManager)?.also {
            // create the file where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (e: IOException) {
                Timber.e(Log.getStackTraceString(e))
                null
            }
            photoFile?.also {
                val photoURI: Uri = FileProvider.getUriForFile(
                    mainActivity,
                    "com.zendavel.afotalk.provider",
                    it
                )
                // Stored before launching, because the code 2 branch of onActivityResult reads the
                // photo location from here, not from the result intent.
                currentPhotoUri = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, 2)
            }
        }
    }

    private lateinit var currentPhotoUri: Uri

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir: File? = mainActivity.externalCacheDir
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // currentPhotoUri is unset until the first camera launch; the isInitialized check avoids
        // an UninitializedPropertyAccessException.
        if (::currentPhotoUri.isInitialized) outState.putParcelable("currentPhotoUri", currentPhotoUri)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // 904 matches the request made in bindAvatarButton. A grant launches the camera right
            // away; otherwise the results are passed to mainActivity.updatePermissionRationale.
            904 -> if (mainActivity.checkPermissionsGranted(
                    permissions,
                    grantResults
                )
            ) {
                launchCamera()
            } else {
                mainActivity.updatePermissionRationale(permissions, grantResults)
            }
        }
    }

    /**
     * Codes 1 and 2 only produce a source URI and fall through to the crop. The crop code ends
     * here, and any other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var photoUri: Uri? = null

        // 1: picked from gallery, 2: taken with camera
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) return
            photoUri = data!!.data
        } else if (requestCode == 2) {
            if (resultCode != Activity.RESULT_OK) return
            photoUri = currentPhotoUri
        } else {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    val result = CropImage.getActivityResult(data)
                    // Set so the next bottom sheet offers Delete.
                    hasAvatar = true
                    croppedUri =
                        result.uri
                    ImageLoader.getInstance()
                        .displayImage(croppedUri.toString(), avatarView, imageOptions)
                    if (autoUpload) {
                        // The ViewModel receives a File built from the crop URI's path.
                        avatarViewModel?.updateAvatar(
                            userId,
                            deviceId,
                            File(croppedUri!!.path)
                        )
                    }
                }
            }
            return
        }

        // Passing this as the second argument routes the result to this fragment's
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE. The crop is fixed at a 1:1
        // aspect with a requested 256 by 256 output.
        CropImage.activity(photoUri)
            .setRequestedSize(256, 256)
            .setAspectRatio(1, 1)
            .setAutoZoomEnabled(false)
            .start(mainActivity, this)
    }
}
