package com.zendavel.afotalk.album.ui.detail;

import com.zendavel.afotalk.context.BasePresenter;

/**
 * Ties the presenter base to DetailView and adds no members.
 */
public abstract class DetailBasePresenter extends BasePresenter<DetailView> {
}
