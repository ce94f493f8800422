package com.zendavel.afotalk;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.zendavel.afotalk.data.source.local.AfoTalkDatabase;
import com.zendavel.afotalk.data.source.local.AfoTalkLocalDataSource;
import com.zendavel.afotalk.data.source.remote.ApiManager;
import com.zendavel.afotalk.device.repository.DeviceRepository;
import com.zendavel.afotalk.receiver.BindingPreferences;
import com.zendavel.afotalk.receiver.RequestHeaders;
import com.zendavel.afotalk.utils.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a phone starts it, in every test that runs with the manifest's application (Robolectric
 * takes this class, named after it, in its place). On a phone each start is a new process, and the
 * manifest's content providers (WorkManager's initializer among them) are created before
 * Application.onCreate; Robolectric keeps the classes' static state from test to test and creates
 * no provider up front. So this drops what an earlier test left in the app's singletons and in
 * WorkManager, creates the providers, then runs MainApplication.onCreate.
 */
public class TestMainApplication extends MainApplication {
    /** The classes whose static `instance` holds the process's settings, services or database. */
    private static final Class<?>[] SINGLETONS = {
            AppPreferences.class, com.zendavel.videocall.util.AppPreferences.class, ApiManager.class,
            DeviceRepository.class, AfoTalkLocalDataSource.class, AfoTalkDatabase.class, ViewModelFactory.class,
            BindingPreferences.class, RequestHeaders.class,
            // The call module's, which keep the application (and the ringing call) they were made with.
            com.zendavel.videocall.ViewModelFactoryHolder.class, com.zendavel.videocall.ui.error.ErrorDialogManager.class,
            com.zendavel.videocall.util.CallSoundManager.class, com.zendavel.videocall.util.CallStateHolder.class,
            com.zendavel.videocall.util.CallManager.class, com.zendavel.videocall.util.RoomManager.class,
            com.zendavel.videocall.util.SettingsPreferences.class, com.zendavel.videocall.util.AppRTCAudioManager.class,
            com.zendavel.videocall.util.AudioDeviceManager.class, com.zendavel.videocall.service.MessageDispatcher.class,
            com.zendavel.videocall.data.source.DataRepository.class, com.zendavel.videocall.data.source.local.LocalDataSource.class,
            com.zendavel.videocall.data.source.local.VideoCallDatabase.class,
    };

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        for (Class<?> type : SINGLETONS) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Its constraint trackers watch the network and battery of the context they were made with.
        Trackers.setInstance(null);
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
