package com.zendavel.afotalk;

/**
 * What the Android build would generate: the product flavor this app is built as.
 */
public final class BuildConfig {
    public static final String FLAVOR = "prod";
}
