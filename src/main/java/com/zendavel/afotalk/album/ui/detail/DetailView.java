/*
 * Callbacks for a detail screen: a loaded BaseResponse with its text, an error whose handler may
 * throw IOException, and a device name.
 */
package com.zendavel.afotalk.album.ui.detail;

import com.zendavel.afotalk.album.data.models.BaseResponse;
import com.zendavel.afotalk.context.ContextProvider;

import java.io.IOException;

public interface DetailView extends ContextProvider {
    void onDetailLoaded(BaseResponse baseResponse, String text);

    void onError(Throwable throwable) throws IOException;

    void showDeviceName(String deviceName);
}
