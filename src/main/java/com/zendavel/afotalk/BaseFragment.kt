/*
 * Gives the app's fragments a shared base that ties them to the hosting MainActivity and its
 * toolbar, logs each lifecycle step, and clears a view cache when the view is torn down. The
 * activity reference is set in onAttach and the toolbar is looked up in onActivityCreated, or
 * earlier through the Activity overload of onAttach below API 23. setMode and setToolbarTitle must
 * only run after those steps, or the lateinit fields throw. Subclasses supply initViews.
 */
package com.zendavel.afotalk

import timber.log.Timber
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zendavel.afotalk.main.MainActivity
import com.zendavel.afotalk.main.MainPageTarget
import com.zendavel.afotalk.utils.MarqueeTextView

abstract class BaseFragment : Fragment() {
    protected lateinit var mainActivity: MainActivity
    protected lateinit var toolbar: Toolbar

    private var viewCache: HashMap<Any, Any>? = null

    abstract fun initViews()

    protected fun setMode(mode: MainPageTarget) {
        mainActivity.setToolbarMode(mode)
    }

    protected fun setToolbarTitle(title: String) {
        // The built-in title is blanked so that only the marquee text view inside the toolbar
        // shows the text.
        toolbar.title = ""
        val tvTitle = toolbar.findViewById<MarqueeTextView>(R.id.toolbar_title)
        tvTitle.text = title
    }

    /**
     * This is to release unneeded view cache to avoid leaking to much memory
     */
    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d(javaClass.simpleName + " onDestroyView")
        // Clear view cache
        clearViewCache()
    }

    override fun onDetach() {
        super.onDetach()
        Timber.d(javaClass.simpleName + " onDetach")

    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.d(javaClass.simpleName + " onAttach context")
        // The cast means the fragment can only be attached to a MainActivity; any other host
        // throws a ClassCastException here.
        this.mainActivity = context as MainActivity
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        Timber.d(javaClass.simpleName + " onAttach activity")
        // The Context overload already assigns mainActivity, so the cast and toolbar lookup here
        // run only on devices below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mainActivity = activity as MainActivity
            toolbar = mainActivity.findViewCached(R.id.toolbar) as Toolbar
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d(javaClass.simpleName + " onCreate")
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Timber.d(javaClass.simpleName + " onActivityCreated")
        toolbar = mainActivity.findViewCached(R.id.toolbar) as Toolbar
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d(javaClass.simpleName + " onDestroy")
    }
}
