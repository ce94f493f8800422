package com.zendavel.afotalk.album.ui.detail;

import com.zendavel.afotalk.context.BasePresenter;

/**
 * The presenter base of DetailView: delete a file, fetch its download link, download it.
 */
public abstract class DetailBasePresenter extends BasePresenter {
    public abstract void deleteFile(String albumId, String fileId);

    public abstract void fetchFileDownloadLink(String albumId, String fileId);

    public abstract void downloadFile(String url, String fileName);
}
