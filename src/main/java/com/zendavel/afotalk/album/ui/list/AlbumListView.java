/*
 * Callbacks for an album list screen. They cover progress, refresh and loading states, and empty,
 * retry, error and warning output. They also deliver album, selected-album and file lists, an
 * album id, device info, an item count and a title. Because it extends ContextProvider, an
 * implementer must meet that interface as well.
 */
package com.zendavel.afotalk.album.ui.list;

import android.content.DialogInterface;

import com.zendavel.afotalk.album.data.models.ResultAlbum;
import com.zendavel.afotalk.album.data.models.ResultAlbumId;
import com.zendavel.afotalk.album.data.models.ResultFile;
import com.zendavel.afotalk.context.ContextProvider;
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo;

import java.util.List;

public interface AlbumListView extends ContextProvider {
    void hideProgress();

    void setRefreshing(boolean refreshing);

    void showAlbumId(ResultAlbumId response);

    void showAlbumInfo(AfotalkDeviceInfo afotalkDeviceInfo);

    void showAlbums(List<ResultAlbum> list);

    void showAlbumsPage(List<ResultAlbum> response);

    /**
     * The listener is handed to the dialog, which calls it when one of its buttons is clicked.
     */
    void showDialog(String title, String message, DialogInterface.OnClickListener onClickListener);

    void showEmptyState();

    void showError(String message);

    void showFiles(List<ResultFile> list);

    void showItemCount(int count);

    void showLoading();

    void showRetry();

    void showSelectedAlbums(List<ResultAlbum> list);

    void showTitle(String title);

    void showWarning(String message);
}
