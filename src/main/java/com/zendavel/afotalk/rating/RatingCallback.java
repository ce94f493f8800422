/*
 * Generic callback with one method for a result of type T and one for a failure.
 */
package com.zendavel.afotalk.rating;

public interface RatingCallback<T> {

    void onResult(T result);

    void onError(Throwable e);
}
