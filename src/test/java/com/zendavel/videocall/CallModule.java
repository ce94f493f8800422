package com.zendavel.videocall;

import android.content.Context;

import com.zendavel.videocall.data.source.DataRepository;
import com.zendavel.videocall.data.source.local.LocalDataSource;
import com.zendavel.videocall.data.source.local.VideoCallDatabase;
import com.zendavel.videocall.service.MessageDispatcher;
import com.zendavel.videocall.util.AppPreferences;
import com.zendavel.videocall.util.RoomManager;
import com.zendavel.videocall.util.SettingsPreferences;

/**
 * Robolectric makes a new Application for every test, while the call module's singletons keep the
 * first one they were given (in the app there is only one). Tests that run calls drop them first.
 */
public final class CallModule {
    private CallModule() {
    }

    public static void reset(Context context) throws ReflectiveOperationException {
        RoomManager.Companion.getInstance(context).disconnect();
        RoomManager.Companion.getInstance(context).reset();
        DataRepository.clear();
        LocalDataSource.Companion.clearInstance();
        for (Class<?> singleton : new Class<?>[] {ViewModelFactoryHolder.class, VideoCallDatabase.class,
                AppPreferences.class, SettingsPreferences.class, MessageDispatcher.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
