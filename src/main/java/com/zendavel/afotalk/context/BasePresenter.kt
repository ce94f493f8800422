/*
 * Holds a nullable view between attachView and detachView; getView returns null once detached or
 * before any attach.
 */
package com.zendavel.afotalk.context

open class BasePresenter {
    private var view: ContextProvider? = null

    open fun attachView(mvpView: ContextProvider) {
        view = mvpView
    }

    open fun detachView() {
        view = null
    }

    fun getView(): ContextProvider? {
        return view
    }
}
