/*
 * Abstract presenter base for the album list that adds nothing to BasePresenter.
 */
package com.zendavel.afotalk.album.ui.list;

import com.zendavel.afotalk.context.BasePresenter;

public abstract class AlbumListBasePresenter extends BasePresenter {
}
