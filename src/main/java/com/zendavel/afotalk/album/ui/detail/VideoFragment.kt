/*
 * Shows a video's still image in a zoomable PhotoView and hands playback to VideoActivity.
 * onCreateView reads the Medium and a device id from the arguments. It then makes both the photo
 * tap and the play outline icon start VideoActivity with medium.path, and loads the image.
 * onActivityCreated attaches the drag listener, which recolours photo_holder and pops the fragment
 * back stack in its c override. findCachedView and clearViewCache share a per-id view cache that
 * onDestroyView empties after clearing the Glide target.
 */
package com.zendavel.afotalk.album.ui.detail

import timber.log.Timber
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.davidmiguel.dragtoclose.DragToClose
import com.davidmiguel.dragtoclose.b_2
import com.github.chrisbanes.photoview.PhotoView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.common.constants.MEDIUM

class VideoFragment : ViewPagerFragment() {
    lateinit var medium: Medium
    lateinit var view: ViewGroup
    /**
     * Read in onCreateView and passed to VideoActivity on every launch.
     */
    private lateinit var deviceId: String
    private val tag = VideoFragment::class.java.simpleName

    private val dragListener = object : b_2 {
        override fun a(dragOffset: Float) {
            Timber.d("dragOffset = $dragOffset")

            // The holder is black only at an offset of exactly 0; any other offset leaves
            // photo_holder transparent.
            if (dragOffset == 0F) {
                (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.BLACK)
            } else {
                (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.TRANSPARENT)
            }
        }

        override fun b() {
            Timber.d("onStartDraggingView")
            (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.TRANSPARENT)
        }

        override fun c() {
            Timber.d("onViewCosed")
            // Pops the top entry of the host's fragment back stack. requireActivity throws if the
            // fragment is detached.
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    /**
     * Gives Glide the Medium object itself as the model, not a path, with thumbnailPath for the
     * quick first result. Unlike the photo page, no priority is set.
     */
    private fun loadThumbnail(dragOffset: Float = 0F) {
        val thumbnailRequest = Glide.with(context!!).load(medium.thumbnailPath)
        val options = RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(R.drawable.ic_album_video)
        val request = Glide.with(context!!).load(medium).apply(options)
        request.thumbnail(thumbnailRequest)
        request.into(view.findViewById(R.id.photo_view) as PhotoView)
    }

    private fun openVideo() {
        Log.d(tag, "photoClicked()")
        // Uses the same launch as the play outline handler in onCreateView.
        VideoActivity.start(activity!!,medium.path,deviceId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Same guard as the photo page, because Glide will not start work for a destroyed
        // activity.
        if (!activity!!.isDestroyed) {
            Glide.with(context!!).clear((view.findViewById(R.id.photo_view) as PhotoView))
        }
        clearViewCache()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Only forwards to the base class, since nothing here depends on visibility.
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Needs a ViewPagerActivity host, since the cast throws otherwise.
     */
    fun deleteMedium() {
        (activity as ViewPagerActivity).mViewPagerPresenter.deleteFile(medium.albumId,medium.fileId)
    }


    /**
     * Attached here because findCachedView needs getView(), which is set only after onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (findCachedView(R.id.drag_to_close) as DragToClose).setDragListener(dragListener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        loadThumbnail()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        view = inflater.inflate(R.layout.pager_video_item, container, false) as ViewGroup
        medium = requireArguments().getParcelable(MEDIUM)!!
        // A missing device_id argument makes the !! throw.
        deviceId = arguments?.getString("device_id")!!

        (view.findViewById(R.id.photo_view) as PhotoView).apply {
            maximumScale = 8f
            mediumScale = 3f

            // Taps outside the image only log and do not close the page.
            setOnOutsidePhotoTapListener {
                Log.d(this@VideoFragment.tag, "onClick, setOnOutsidePhotoTapListener()")
            }

            // A tap on the image opens the player, just as the play outline icon below does.
            setOnPhotoTapListener { view, x, y ->
                Log.d(this@VideoFragment.tag, "onClick, setOnPhotoTapListener()")
                openVideo()
            }
        }
        (view.findViewById(R.id.video_play_outline) as AppCompatImageView).setOnClickListener{
            VideoActivity.start(activity!!,medium.path,deviceId)
        }
        loadThumbnail()
        return view
    }

    private var viewCache3:HashMap<Int,View?>?=null
    override fun clearViewCache(){
        viewCache3?.clear()
    }

    // Looks up views in the fragment's root view once and caches them by id.
    fun findCachedView(resId:Int):View?{
        if(viewCache3==null){
            viewCache3 = HashMap()
        }

        var cachedView = viewCache3!![resId]
        if (cachedView == null) {
            // Returns null without caching anything while there is no fragment view.
            val root = getView() ?: return null
            cachedView = root.findViewById(resId)
            viewCache3!![resId] = cachedView
        }

        return cachedView
    }


}
