/*
 * Only priorities above info pass on to AfotalkLogTree, so the logs that remain still get the
 * "[afotalk]" tag prefix.
 */
package com.zendavel.afotalk.utils;

import android.util.Log;

/**
 * Drops verbose, debug and info logs.
 */
public class QuietLogTree extends AfotalkLogTree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return;
        }
        super.log(priority, tag, message, t);
    }
}
