// Stand-in for the Crashlytics kit (not served): a crash-report service, not rebuilt; it records
// nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
