package com.zendavel.afotalk.rating;

/**
 * The upload progress callback of the rating page: each result is the current file's upload
 * percentage, from 0 to 100.
 */
public interface RatingAsyncCallback extends RatingCallback<Object> {
}
