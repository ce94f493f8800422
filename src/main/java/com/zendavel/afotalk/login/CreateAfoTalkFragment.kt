/*
 * Lets a new user pick a display name and an optional square avatar, then binds the device and
 * opens MainActivity. Avatar taps open a bottom sheet that starts the camera (after a permission
 * check) or a gallery pick. Both results go through a crop screen that sets avatarUri. The create
 * button fetches an FCM token and calls viewModel.bindDevice. The observers then save the bind
 * data and upload the avatar if one is set, search the device, store the avatar URLs and finish
 * the login activity. All wiring happens in onActivityCreated, so clicks and results rely on it
 * having run.
 */
package com.zendavel.afotalk.login

import timber.log.Timber
import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.utils.StorageUtils
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewModelFactory
import com.zendavel.afotalk.dialog.AvatarBottomSheetDialogDialog
import com.zendavel.afotalk.dialog.ProgressDialogFragment
import com.zendavel.afotalk.helpers.closeKeyboard
import com.zendavel.afotalk.helpers.replaceFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.main.MainActivity
import com.zendavel.afotalk.setting.user.UpdateResult
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.MarqueeTextView
import com.zendavel.afotalk.utils.PermissionPrefs
import com.zendavel.videocall.util.DisplayOptions
import com.theartofdev.edmodo.cropper.CropImage

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Must be hosted by LoginActivity, because onAttach casts its context to that type.
 */
class CreateAfoTalkFragment : Fragment() {

    private lateinit var viewModel: DeviceBindViewModel
    /**
     * Shadows Fragment.getActivity() inside this class and is set by the cast in onAttach, so a
     * different host activity throws ClassCastException.
     */
    private lateinit var activity: LoginActivity
    /**
     * Both lazy delegates read activity on first access, so touching them before onAttach throws
     * UninitializedPropertyAccessException.
     */
    private val prefs by lazy { AppPreferences.getOrCreate(activity.applicationContext) }
    private val permissionHelper by lazy { PermissionPrefs.getOrCreate(activity.applicationContext) }
    /**
     * True after a successful crop and false after Delete; it decides whether the bottom sheet
     * offers Delete.
     */
    private var avatarUpdated: Boolean = false
    /**
     * Null means no avatar upload after binding; otherwise it holds the crop output URI.
     */
    private var avatarUri: Uri? = null
    /**
     * One shared dialog: shown on create, dismissed on token failure, after a bind without avatar,
     * or after the device search; isAdded checks guard each dismiss.
     */
    private val progressDialog = ProgressDialogFragment()

    @TargetApi(Build.VERSION_CODES.M)
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.d("${CreateAfoTalkFragment::class.java.simpleName} onAttach context")
        activity = context as LoginActivity
    }

    /**
     * The SDK check leaves the assignment to the Context overload on API 23 and up, so only older
     * devices take this path.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        Timber.d("${CreateAfoTalkFragment::class.java.simpleName} onAttach activity")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = activity as LoginActivity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_afotalk_avatar, container, false)
    }

    /**
     * Pick and capture results are both forwarded to CropImage. Because start(activity, this) is
     * used, the crop result comes back here under CROP_IMAGE_ACTIVITY_REQUEST_CODE and is then
     * displayed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Pick
            REQUEST_PICK -> if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK pick is expected to carry the chosen image URI in data. The crop is
                // forced to a 1:1 ratio and a 256 by 256 pixel output.
                CropImage.activity(data!!.data)
                    .setAutoZoomEnabled(false)
                    .setAspectRatio(1,1)
                    .setRequestedSize(256, 256)
                    .start(activity, this)
            }

            // Take photo
            REQUEST_CAPTURE_PHOTOS -> if (resultCode == Activity.RESULT_OK) {
                // Relies on launchCamera having set currentPhotoUri; the field is saved in
                // instance state and restored in onActivityCreated.
                CropImage.activity(currentPhotoUri)
                    .setAutoZoomEnabled(false)
                    .setAspectRatio(1,1)
                    .setRequestedSize(256, 256)
                    .start(activity, this)
            }

            // Crop photo
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                val result = CropImage.getActivityResult(data)
                // Setting avatarUpdated makes the next bottom sheet offer Delete. avatarUri is
                // later read as a file path when uploading.
                avatarUpdated = true
                avatarUri = result.uri

                // Relies on initImageLoader having run in onActivityCreated, since the loader is a
                // process-wide singleton.
                val imageLoader = ImageLoader.getInstance()
                imageLoader.displayImage(avatarUri.toString(),
                    requireView().findViewById<CircleImageView>(R.id.profile_image),
                    DisplayOptions.options)
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun onPermissionPermanentlyDenied(permission: Array<out String>, grantResults: IntArray) {
        // A denied permission whose rationale is no longer shown means never-ask-again was chosen.
        // For example, [CAMERA] with [DENIED] and no rationale sets cameraDenied, so the next
        // camera tap shows a message instead of requesting.
        permission.forEachIndexed { index, perm ->
            if (grantResults[index] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(perm)) {
                // User checked never ask again
                Timber.e("User CHECKED never ask again for $perm")

                // Save never ask flag
                if (perm == Manifest.permission.CAMERA) {
                    permissionHelper.cameraDenied = true
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            // A grant goes straight to the camera so the user does not need to tap again.
            REQUEST_CAMERA_PERMISSIONS -> if (allPermissionsGranted(permissions, grantResults)) {
                launchCamera()

            } else {
                onPermissionPermanentlyDenied(permissions, grantResults)
            }
        }
    }


    //region Photo
    private fun launchCamera() {
        // Does nothing visible when no camera app resolves the intent or the temp file cannot be
        // created; only the IOException is logged.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(activity.packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    Timber.e(Log.getStackTraceString(ex))
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // The authority string must match a FileProvider declared in the manifest. The
                    // content URI lets the camera app write into this app's cache file.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        activity,
                        "com.zendavel.afotalk.provider",
                        it
                    )
                    // Stored before launching so the REQUEST_CAPTURE_PHOTOS branch knows where the
                    // photo was written.
                    currentPhotoUri = photoURI
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_CAPTURE_PHOTOS)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // createTempFile adds random characters after this prefix plus the .jpg suffix, so two
        // captures within the same second still get distinct files.
        val imageFileName = "JPEG_${timeStamp}_"
        // externalCacheDir can be null; File.createTempFile then falls back to the default
        // temporary directory.
        val storageDir: File? = activity.externalCacheDir
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }
    /**
     * Read by the capture result branch. It is set by launchCamera or restored in
     * onActivityCreated.
     */
    private lateinit var currentPhotoUri: Uri

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check is needed because reading an unset lateinit property throws.
        if (::currentPhotoUri.isInitialized) {
            outState.putParcelable(KEY_CURRENT_PHOTO_URI, currentPhotoUri)
        }
    }
    //endregion

    private fun setupAvatarButton(view: View) {
        // Each click builds a fresh bottom sheet, so the Delete option always reflects the current
        // avatarUpdated.
        view.setOnClickListener {
            val modalBottomSheet = AvatarBottomSheetDialogDialog()
            modalBottomSheet.setShowDelete(avatarUpdated)
            modalBottomSheet.setOnItemClickListener { option ->
                when (option) {
                    AvatarBottomSheetDialogDialog.Option.CAMERA -> {
                        // Checks run in order: already granted launches the camera. A stored
                        // never-ask flag shows an explanation, because requesting again would be
                        // denied without a prompt. Otherwise the system prompt is shown.
                        if (hasPermissions(cameraPermissions)) {
                            launchCamera()
                        } else {
                            if (permissionHelper.cameraDenied) {
                                Timber.e("Camera Permission Permanently Denied.")
                                val msg = getString(R.string.permission_msg_request_camera)
                                showMessageDialog(activity, msg)

                            } else {
                                requestPermissions(
                                    cameraPermissions,
                                    REQUEST_CAMERA_PERMISSIONS
                                )
                            }
                        }
                    }
                    AvatarBottomSheetDialogDialog.Option.PHOTO -> Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    ).also {
                        startActivityForResult(it, REQUEST_PICK)
                    }
                    // Restores the default picture and clears both avatar fields, so binding will
                    // skip the upload.
                    AvatarBottomSheetDialogDialog.Option.DELETE -> {
                        requireView().findViewById<CircleImageView>(R.id.profile_image)
                            .setImageResource(R.drawable.slice_userlist_default_pic_96)
                        avatarUpdated = false
                        avatarUri = null
                    }
                    else -> {
                    }
                }
            }
            modalBottomSheet.show(fragmentManager!!, "avatar_fragment")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restoring the photo URI first lets a capture result that arrives after the fragment is
        // recreated still find its file.
        savedInstanceState?.getParcelable<Uri>(KEY_CURRENT_PHOTO_URI)?.let { currentPhotoUri = it }
        setupToolbar()
        initImageLoader()

        requireView().findViewById<Button>(R.id.create_afobot).visibility = View.VISIBLE
        // Scoped to this fragment via ViewModelProviders.of(this). The observers below are
        // registered on it afterwards.
        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance(activity)).get(DeviceBindViewModel::class.java)
        viewModel.activity = requireActivity()
        setupAvatarButton(requireView().findViewById<ImageButton>(R.id.select_user_image))
        requireView().findViewById<Button>(R.id.create_afobot).setOnClickListener {
            closeKeyboard(this, activity)
            requireView().findViewById<EditText>(R.id.edit_afotalk_display_name).text.toString().apply {
             // Only names of 1 to 32 characters proceed; for example, an empty or 33-character
             // name makes the click do nothing, with no message.
             if (this.isNotEmpty() && this.length <= 32) {
                 progressDialog.show(activity.supportFragmentManager, "LoadingDialog")
                 FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(
                     object : OnSuccessListener<InstanceIdResult> {
                         override fun onSuccess(instanceIdResult: InstanceIdResult) {
                             val token = instanceIdResult.token
                             Timber.d("FCM Token = $token")
                             // this@apply is the trimmed-free name string read from the EditText,
                             // passed with the FCM token.
                             viewModel.bindDevice(token, this@apply)
                         }
                     }
                 ).addOnFailureListener { e ->
                     Timber.e(Log.getStackTraceString(e))
                     if (progressDialog.isAdded) {
                         progressDialog.dismiss()
                     }
                 }

             }
            }
        }

        viewModel.bindResponse.observe(this, Observer {
            // Saves the bind credentials. The display name is read from the EditText again when
            // the response arrives, not from the value sent.
            prefs.userDeviceId = it.bindInfo.deviceId
            prefs.userDeviceCode = it.bindInfo.deviceCode
            prefs.userDeviceToken = it.bindInfo.deviceToken
            prefs.userDisplayName = requireView().findViewById<EditText>(R.id.edit_afotalk_display_name).text.toString()

            // With an avatar, the flow continues through updateAvatar and then the updateStatus
            // observer. Without one, it ends here by opening MainActivity.
            if (avatarUri != null) {
                // Treats the crop result URI's path as a local file path for the upload.
                viewModel.updateAvatar(it.bindInfo.deviceId, it.bindInfo.deviceToken, File(avatarUri?.path))
            } else {
                if (progressDialog.isAdded) {
                    progressDialog.dismiss()
                }
                activity.apply {
                    startActivity(Intent(context!!, MainActivity::class.java))
                    finish()
                }
            }
        })

        viewModel.updateStatus.observe(this, Observer {
            // Both outcomes call searchDevice, so a failed avatar upload still completes the
            // login.
            when (it) {
                UpdateResult.UPDATED -> {
                    viewModel.searchDevice(prefs.userDeviceCode)
                }
                else -> {
                    // Bound already; only the avatar failed, so the flow finishes without it.
                    viewModel.searchDevice(prefs.userDeviceCode)
                }
            }
        })

        viewModel.searchResponse.observe(this, Observer {
            if (progressDialog.isAdded) {
                progressDialog.dismiss()
            }
            // Reads only the first result entry and stores an empty string when a medium avatar
            // URL is missing.
            prefs.userAvatarGlobal = it.result[0]?.avatars?.global?.medium ?: ""
            prefs.userAvatarCn = it.result[0]?.avatars?.cn?.medium ?: ""

            activity.apply {
                startActivity(Intent(activity, MainActivity::class.java))
                finish()
            }
        })
    }

    /**
     * Returns true for a null array or below API 23, where permissions are granted at install.
     */
    private fun hasPermissions(permissions: Array<String>?): Boolean {
        var hasAllPermissions = true
        // Required runtime permission
        if (permissions != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Mark which permissions are already granted
                val notGranted = BooleanArray(permissions.size)
                permissions.forEachIndexed { index, permission ->
                    val granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                    // Despite its name, notGranted holds the granted flags, so containing false
                    // means at least one permission is missing. For example, [CAMERA] granted
                    // gives [true] and the result is true.
                    notGranted[index] = granted
                    if (granted && permission == Manifest.permission.CAMERA) {
                        // A grant made outside the app, such as in system settings, clears the
                        // stored never-ask flag.
                        permissionHelper.cameraDenied = false
                    }
                }
                hasAllPermissions = !notGranted.contains(false)
            }
        }
        return hasAllPermissions
    }

    /**
     * Uses the same inverted array as hasPermissions. A cancelled request arrives with empty
     * grantResults and returns false.
     */
    private fun allPermissionsGranted(permissions: Array<out String>, grantResults: IntArray): Boolean {
        //If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty()) {
            // Mark which permissions have been granted
            val notGranted = BooleanArray(permissions.size)
            permissions.forEachIndexed { index, permission ->
                val granted = grantResults[index] == PackageManager.PERMISSION_GRANTED
                notGranted[index] = granted
                if (granted && permission == Manifest.permission.CAMERA) {
                    permissionHelper.cameraDenied = false
                }
            }
            return !notGranted.contains(false)
        }
        return false
    }

    private fun setupToolbar() {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""

        val toolbarTitle = toolbar.findViewById<MarqueeTextView>(R.id.toolbar_title)
        toolbarTitle.text = getString(R.string.setup_afotalk_settings)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        // Going back clears both stored qcloud tokens before returning to the login fragment.
        toolbar.setNavigationOnClickListener {
            prefs.qcloudAccessToken = ""
            prefs.qcloudRefreshToken = ""
            replaceFragment(activity, LoginFragment.factory.create(), R.id.content_fragment)

        }
    }

    private fun initImageLoader() {
        val imageLoader: ImageLoader = ImageLoader.getInstance()
        // Configures the singleton only once per process. Disk entries expire after 60 * 5 = 300
        // seconds, and the memory cache is capped at 52,428,800 bytes. Worker threads run at
        // priority 3 (NORM_PRIORITY 5 minus 2). LIFO loads the newest request first.
        if (!imageLoader.isInited) {
            val cacheDir = StorageUtils.getCacheDirectory(context!!.applicationContext)
            val discCache = LimitedAgeDiskCache(cacheDir, (60 * 5).toLong())
            val options = ImageLoaderConfiguration.Builder(context!!.applicationContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(Md5FileNameGenerator())
                .memoryCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(discCache)
                .build()
            ImageLoader.getInstance().init(options)
        }
    }

    companion object {
        fun newInstance() = CreateAfoTalkFragment()

        private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)

        /**
         * These request codes separate the results in onActivityResult. Crop results use the
         * library's own code instead.
         */
        private const val REQUEST_PICK = 1
        private const val REQUEST_CAPTURE_PHOTOS = 2
        /**
         * Matched in onRequestPermissionsResult to route camera permission results.
         */
        private const val REQUEST_CAMERA_PERMISSIONS = 904
        /**
         * Bundle key used by onSaveInstanceState and onActivityCreated to carry currentPhotoUri.
         */
        private const val KEY_CURRENT_PHOTO_URI = "current_photo_uri"
    }

}
