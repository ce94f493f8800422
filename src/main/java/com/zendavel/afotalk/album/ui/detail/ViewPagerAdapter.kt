package com.zendavel.afotalk.album.ui.detail

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.t
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.platform.mediaType

class ViewPagerAdapter(private val activity: ViewPagerActivity, fm: FragmentManager, private val media: List<Medium>) : t(fm) {
    /**
     * Keyed by pager position. An entry is added in f and removed in a, so only positions the
     * pager currently holds are present.
     */
    private val fragments = HashMap<Int, ViewPagerFragment>()

    override fun a(container: ViewGroup, position: Int, `object`: Any) {
        fragments.remove(position)
        super.a(container, position, `object`)
    }

    override fun c(): Int {
        return media.size
    }

    override fun d(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun f(container: ViewGroup, position: Int): Any {
        // The cast assumes every item from p is a ViewPagerFragment, which holds because p only
        // builds VideoFragment or PhotoFragment.
        val fragment = super.f(container, position) as ViewPagerFragment
        fragments[position] = fragment
        return fragment
    }

    override fun p(position: Int): Fragment {
        var fragment: ViewPagerFragment
        Log.d("MyPagerAdapter", "getItem(), position = $position")
        // A position outside media throws IndexOutOfBoundsException.
        val medium = media[position]
        val bundle = Bundle()
        bundle.putParcelable(mediaType, medium)
        bundle.putString("device_id", activity.deviceId)

        if (medium.video) {
            fragment = VideoFragment()
        } else {
            fragment = PhotoFragment(position)
        }
        fragment.D1(bundle)
        fragment.setCallback(activity)
        Log.d("MyPagerAdapter", "fragment.position = " + fragment.getPosition())
        Log.d("MyPagerAdapter", "getItem END ================================ ")
        return fragment
    }

    /**
     * Null for any position not currently held, including out-of-range ones.
     */
    fun getFragment(position: Int): ViewPagerFragment? {
        return fragments[position]
    }
}
