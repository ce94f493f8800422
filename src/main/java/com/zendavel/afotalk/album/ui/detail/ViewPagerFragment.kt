/*
 * Base for the pager pages: holds the tap callback and the page position, and empties the page's
 * view cache through clearViewCache when its view is destroyed.
 */
package com.zendavel.afotalk.album.ui.detail

import android.view.View
import androidx.fragment.app.Fragment

abstract class ViewPagerFragment : Fragment() {
    var callback: ViewPagerCallback? = null
    var position = 0

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    open fun clearViewCache(){
        viewCache?.clear()
    }

    interface ViewPagerCallback {
        fun onPhotoTap()
    }

    private var viewCache:HashMap<Int,View?>?=null
}
