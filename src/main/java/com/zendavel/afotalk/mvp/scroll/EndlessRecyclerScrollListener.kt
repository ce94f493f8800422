package com.zendavel.afotalk.mvp.scroll

import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zendavel.afotalk.album.data.models.MediaPerDay

abstract class EndlessRecyclerScrollListener(layoutManager: LinearLayoutManager, dataList: ArrayList<MediaPerDay>) : RecyclerView.OnScrollListener() {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private var visibleThreshold = 3
    // The current offset index of data you have loaded
    private var currentPage = 0
    // The total number of items in the dataset after the last load
    private var previousTotalItemCount = 0
    // True if we are still waiting for the last set of data to load.
    private var loading = true
    // Sets the starting page index
    private var startingPageIndex = 0

    private var layoutManager: RecyclerView.LayoutManager
    private lateinit var mDataList:ArrayList<MediaPerDay>

    init {
        this.layoutManager = layoutManager
        this.mDataList = dataList
    }

    /**
     * Counts media in days 0..indexTo inclusive; a negative index gives 0. For example, days
     * holding 4, 2 and 5 items with indexTo 1 give 6. Throws if indexTo is past the end of
     * mDataList.
     */
    private fun getItemCountUpTo(indexTo: Int): Int {
        var itemCount = 0
        if (indexTo >= 0) {
            for (i in 0..indexTo) {
                val datePerDay: MediaPerDay? = mDataList.get(i)
                itemCount = itemCount + datePerDay!!.media.size
            }
        }
        return itemCount
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {

        // Rows are days, so totals are in media items; mDataList needs at least as many entries as
        // the layout manager has rows.
        val totalItemCount = getItemCountUpTo(layoutManager.itemCount - 1)

        var lastVisibleItemPosition = 0
        if (layoutManager is StaggeredGridLayoutManager) {
            // get maximum element within the list
            lastVisibleItemPosition =
                    getLastVisiblePosition((layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null))
        } else if (layoutManager is LinearLayoutManager) {
            lastVisibleItemPosition =
                    (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        } else if (layoutManager is GridLayoutManager) {
            lastVisibleItemPosition =
                    (layoutManager as GridLayoutManager).findLastVisibleItemPosition()
        }

        // If the total item count has dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        Log.w("onScrolled","lastVisibleItemPosition = " + lastVisibleItemPosition)
        Log.w("onScrolled","lastVisibleTotalItem = " + getItemCountUpTo(lastVisibleItemPosition))

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.

        if (!loading && getItemCountUpTo(lastVisibleItemPosition) + visibleThreshold > totalItemCount) {
            currentPage++
            onLoadMore(currentPage, totalItemCount)
            // Blocks further loads until the total grows past previousTotalItemCount.
            loading = true
        }
    }

    /**
     * Largest position across the spans; an empty array gives 0.
     */
    fun getLastVisiblePosition(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    // Defines the process for actually loading more data based on page
    // totalItemCount is index
    abstract fun onLoadMore(page: Int, index: Int)

}
