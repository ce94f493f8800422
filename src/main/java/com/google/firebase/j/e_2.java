/*
 * Returns the text of kotlin.g_2.k, or null when that class cannot load.
 */
package com.google.firebase.j;

public final class e_2 {
    public static String a() {
        try {
            return kotlin.g_2.k.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
