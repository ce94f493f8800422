package com.zendavel.afotalk.album.ui.detail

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
    private lateinit var deviceId: String
    private val tag = VideoFragment::class.java.simpleName

    private val dragListener = object : b_2 {
        override fun a(dragOffset: Float) {
            j.a.a.a("dragOffset = $dragOffset")

            if (dragOffset == 0F) {
                (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.BLACK)
            } else {
                (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.TRANSPARENT)
            }
        }

        override fun b() {
            j.a.a.a("onStartDraggingView")
            (findCachedView(R.id.photo_holder) as ConstraintLayout).setBackgroundColor(Color.TRANSPARENT)
        }

        override fun c() {
            j.a.a.a("onViewCosed")
            u1().V().U0()
        }
    }

    private fun loadThumbnail(dragOffset: Float = 0F) {
        val thumbnailRequest = Glide.with(u()!!).load(medium.thumbnailPath)
        val options = RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.b)
            .a0(R.drawable.ic_album_video)
        val request = Glide.with(u()!!).load(medium).apply(options)
        request.N0(thumbnailRequest)
        request.into(view.findViewById(R.id.photo_view) as PhotoView)
    }

    private fun openVideo() {
        Log.d(tag, "photoClicked()")
        VideoActivity.start2(m()!!,medium.path,deviceId)
    }

    override fun B0() {
        super.B0()
        if (!m()!!.isDestroyed) {
            Glide.with(u()!!).clear((view.findViewById(R.id.photo_view) as PhotoView))
        }
        clearViewCache()
    }

    override fun I1(isVisibleToUser: Boolean) {
        super.I1(isVisibleToUser)
    }

    fun openVideoFromPresenter() {
        (m() as ViewPagerActivity).getPresenter().deleteFile(medium.albumId,medium.fileId)
    }


    override fun o0(savedInstanceState: Bundle?) {
        super.o0(savedInstanceState)
        (findCachedView(R.id.drag_to_close) as DragToClose).setDragListener(dragListener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        loadThumbnail()
    }

    override fun y0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        view = inflater.inflate(R.layout.pager_video_item, container, false) as ViewGroup
        medium = v1().getParcelable(MEDIUM)!!
        deviceId = s()?.getString("device_id")!!

        (view.findViewById(R.id.photo_view) as PhotoView).apply {
            maximumScale = 8f
            mediumScale = 3f

            setOnOutsidePhotoTapListener {
                Log.d(tag, "onClick, setOnOutsidePhotoTapListener()")
            }

            setOnPhotoTapListener { view, x, y ->
                Log.d(tag, "onClick, setOnPhotoTapListener()")
                openVideo()
            }
        }
        (view.findViewById(R.id.video_play_outline) as AppCompatImageView).setOnClickListener{
            VideoActivity.start2(m()!!,medium.path,deviceId)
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
            val root = X() ?: return null
            cachedView = root.findViewById(resId)
            viewCache3!![resId] = cachedView
        }

        return cachedView
    }


}
