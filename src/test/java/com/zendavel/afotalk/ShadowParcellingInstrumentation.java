package com.zendavel.afotalk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Starting an activity as a phone does: the system gets the intent through a Parcel at once, so
 * what the caller does to the extras' objects afterwards doesn't reach the started activity.
 * Robolectric keeps the caller's intent object itself. Tests that need this name it in @Config.
 */
@Implements(Instrumentation.class)
public class ShadowParcellingInstrumentation extends ShadowInstrumentation {
    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, parcelled(who, intent), requestCode, options);
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            String target, Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, parcelled(who, intent), requestCode, options);
    }

    private static Intent parcelled(Context who, Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(who.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }
}
