/*
 * Declares one getter that hands out an Android Context.
 */
package com.zendavel.afotalk.context;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
