/*
 * Shows one photo of the pager in a zoomable PhotoView, loading a small thumbnail first and then
 * the full image through Glide. onCreateView reads the Medium from the arguments and starts the
 * load. onActivityCreated then attaches the drag listener, because that listener needs the created
 * view. The listener and findCachedView share a per-id view cache, which onDestroyView empties
 * after clearing the Glide target. Taps on or beside the photo go to the pager callback.
 */
package com.zendavel.afotalk.album.ui.detail

import timber.log.Timber
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.davidmiguel.dragtoclose.DragToClose
import com.davidmiguel.dragtoclose.b_2
import com.github.chrisbanes.photoview.PhotoView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.common.constants.MEDIUM

class PhotoFragment() : ViewPagerFragment() {
    lateinit var view: ViewGroup
    lateinit var medium: Medium
    /**
     * Holds the latest setUserVisibleHint value. loadImage reads it to choose the request
     * priority, so the page currently shown is fetched ahead of its neighbours.
     */
    private var userVisible = false
    /**
     * Recolours photo_holder as dragging goes on. Each cast to ConstraintLayout needs the fragment
     * view to exist: without it findCachedView returns null and the cast throws.
     */
    private val dragListener = object : b_2 {
        override fun a(dragOffset: Float) {
            Timber.d("dragOffset = $dragOffset")

            // The comparison is exact, so any non-zero offset, even 0.01, makes the holder
            // transparent, and only a return to 0 restores black.
            if (dragOffset == 0F) {
                (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.BLACK)
            } else {
                (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // Sets the same transparent background that a non-zero offset gives.
        override fun b() {
            Timber.d("onStartDraggingView")
            (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.TRANSPARENT)
        }

        override fun c() {
            Timber.d("onViewCosed")
        }
    }

    /**
     * Stores the page index in the base-class field. A fragment rebuilt by the framework goes
     * through the no-argument constructor, so position then keeps its default of 0.
     */
    constructor(position: Int) : this() {
        this.position = position
    }

    /**
     * Shows the thumbnail from medium.thumbnailPath while the full image at medium.path loads,
     * both into photo_view.
     */
    private fun loadImage(dragOffset: Float = 0F) {
        val thumbnailRequest = Glide.with(this).load(medium.thumbnailPath)
        if (ViewPagerActivity.getScreenWidth() != 0) {
            ViewPagerActivity.getScreenWidth()
        }
        if (ViewPagerActivity.getScreenHeight() != 0) {
            ViewPagerActivity.getScreenHeight()
        }
        // RGB_565 uses 2 bytes per pixel instead of 4, so a 4000x3000 photo decodes to about 24 MB
        // rather than 48 MB. Priority is IMMEDIATE only while userVisible is true.
        val options = RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .priority(if (userVisible) Priority.IMMEDIATE else Priority.LOW)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(R.drawable.ic_album_photo)
        val request = Glide.with(context!!).load(medium.path).apply(options)
        request.thumbnail(thumbnailRequest)
        request.into(view.findViewById(R.id.photo_view) as PhotoView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Glide will not start work for a destroyed activity, so photo_view is cleared only while
        // the activity is still alive.
        if (!activity!!.isDestroyed) {
            Glide.with(context!!).clear((view.findViewById(R.id.photo_view) as PhotoView))
        }
        clearViewCache()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
    }

    /**
     * Requires the host to be a ViewPagerActivity, since the cast throws otherwise. The delete
     * itself goes to its presenter, keyed by album id and file id.
     */
    fun deleteMedium() {
        (activity as ViewPagerActivity).mViewPagerPresenter.deleteFile(medium.albumId,medium.fileId)

    }

    /**
     * The listener is attached here and not in onCreateView because findCachedView goes through
     * getView(), which is set only after onCreateView returns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (findCachedView(R.id.drag_to_close) as DragToClose).setDragListener(dragListener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        loadImage()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        view = inflater.inflate(R.layout.pager_photo_item, container, false) as ViewGroup
        // medium must be set before loadImage below. A missing MEDIUM argument makes the !! throw.
        medium = requireArguments().getParcelable(MEDIUM)!!

        (view.findViewById(R.id.photo_view) as PhotoView).apply {
            maximumScale = 8f
            mediumScale = 3f

            // Taps on the photo and outside it both end in dismissViewer.
            setOnOutsidePhotoTapListener {
                dismissViewer()
            }

            setOnPhotoTapListener{ _,_,_->
               dismissViewer()
            }
        }
        loadImage()


        return view
    }


    /**
     * When no callback is set, a tap does nothing.
     */
    private fun dismissViewer() {
        callback?.onPhotoTap()
    }
    private var viewCache2:HashMap<Int, View?>? = null
    override fun clearViewCache(){
        viewCache2?.clear()
    }

    // Looks up views in the fragment's root view once and caches them by id.
    fun findCachedView(resId:Int):View?{
        if(viewCache2==null){
            viewCache2 = HashMap()
        }

        // A stored null looks the same as a miss, so an id that was not found is looked up again
        // on every call.
        var cachedView = viewCache2!![resId]
        if (cachedView == null) {
            // With no fragment view, nothing is cached and null is returned.
            val root = getView() ?: return null
            cachedView = root.findViewById(resId)
            viewCache2!![resId] = cachedView
        }

        return cachedView
    }

}
