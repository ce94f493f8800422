/*
 * Timber debug tree that prefixes every tag with "[afotalk]" and otherwise logs the message
 * unchanged.
 */
package com.zendavel.afotalk.utils;

import timber.log.Timber;

public class AfotalkLogTree extends Timber.DebugTree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        super.log(priority, "[afotalk]" + tag, message, t);
    }

}
