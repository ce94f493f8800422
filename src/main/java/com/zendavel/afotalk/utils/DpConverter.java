/*
 * Scales dp by the display density and truncates, so 10.5 dp at density 1.5 gives 15 px, not 16.
 */
package com.zendavel.afotalk.utils;

import android.content.Context;

/**
 * Convert dp to px
 */
public class DpConverter {
    public static int dpToPx(float dp, Context context){
        return (int) (dp * getDensity(context));
    }

    private static float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }
}
