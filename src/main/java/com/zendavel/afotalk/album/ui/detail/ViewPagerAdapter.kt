/*
 * Supplies one page fragment per Medium to a ViewPager. getItem builds a VideoFragment for video
 * items and a PhotoFragment otherwise, and gives each the medium and the activity's device id text
 * as arguments and the activity as its callback. instantiateItem and destroyItem keep a
 * position-to-fragment map in step with the pager, which lets getFragment reach a live page.
 * Returning POSITION_NONE from getItemPosition makes the pager drop and rebuild every page on
 * notifyDataSetChanged.
 */
package com.zendavel.afotalk.album.ui.detail

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.platform.mediaType

class MyPagerAdapter(private val activity: ViewPagerActivity, fm: FragmentManager, private val media: List<Medium>) : FragmentStatePagerAdapter(fm) {
    /**
     * Keyed by pager position. An entry is added in instantiateItem and removed in destroyItem, so
     * only positions the pager currently holds are present.
     */
    private val fragments = HashMap<Int, ViewPagerFragment>()

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The entry is removed before the page is torn down, so getFragment returns null for this
        // position from now on.
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int {
        return media.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // Every existing page counts as removed, so a data change recreates all pages instead of
        // keeping stale ones.
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The cast assumes every item from getItem is a ViewPagerFragment, which holds because it
        // builds VideoFragment or PhotoFragment.
        val fragment = super.instantiateItem(container, position) as ViewPagerFragment
        fragments[position] = fragment
        return fragment
    }

    override fun getItem(position: Int): Fragment {
        var fragment: ViewPagerFragment
        Log.d("MyPagerAdapter", "getItem(), position = $position")
        val medium = media[position]
        val bundle = Bundle()
        bundle.putParcelable(mediaType, medium)
        // The device id text is read once, when the fragment is built, and is not refreshed
        // afterwards.
        bundle.putString("device_id", activity.getAfobotDeviceIdText())

        if (medium.video) {
            fragment = VideoFragment()
        } else {
            // Only PhotoFragment receives its pager position through the constructor.
            fragment = PhotoFragment(position)
        }
        fragment.arguments = bundle
        fragment.callback = activity
        Log.d("MyPagerAdapter", "fragment.position = " + fragment.position)
        Log.d("MyPagerAdapter", "getItem END ================================ ")
        return fragment
    }

    /**
     * Returns null for any position the pager has not instantiated or has already destroyed.
     */
    fun getFragment(position: Int): ViewPagerFragment? {
        return fragments[position]
    }
}
