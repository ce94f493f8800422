/*
 * Interface for loading an image from a URL path into an ImageView with a boxed placeholder id,
 * plus a variant with a Kotlin Boolean callback.
 */
package com.zendavel.afotalk.image.glide;

import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ImageLoader {

    void loadImage(ImageView target, String urlPath, Integer placeHolderResourceId);

    void loadImageWithCallback(ImageView target, String urlPath, Integer placeHolderResourceId,
                               Function1<? super Boolean, Unit> callback);

}
