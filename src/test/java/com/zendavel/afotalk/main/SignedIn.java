package com.zendavel.afotalk.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.RepositoryProvider;
import com.zendavel.afotalk.album.data.models.ResponseRefreshToken;
import com.zendavel.afotalk.data.source.remote.ApiManager;
import com.zendavel.afotalk.data.source.remote.models.DeviceBindInfo;
import com.zendavel.afotalk.device.repository.DeviceRepository;
import com.zendavel.afotalk.utils.AppPreferences;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;


import standin.Core2Api;
import standin.StandInServer;

/**
 * The state the main screen starts from: accounts signed in with their AfoTalk identities (made
 * through the app's own API calls) and robots on the stand-in server. The app's preferences hold
 * the identity last used.
 */
public final class SignedIn {
    /** An account with its AfoTalk identity. */
    public static final class Identity {
        String accessToken;
        String refreshToken;
        String name;
        public DeviceBindInfo device;
    }

    final StandInServer server;
    final Context context = RuntimeEnvironment.getApplication();
    final AppPreferences prefs = AppPreferences.getOrCreate(context);
    final DeviceRepository repository;

    public SignedIn(StandInServer server) {
        this.server = server;
        ApiManager.Companion.clear();
        // The app's start (TestMainApplication) clears its singletons, as a new process would; the
        // time a screen was last opened, kept against a clock that starts again, too.
        try {
            Field lastOpened = Class.forName("com.zendavel.afotalk.helpers.ActivityFragmentKtKt").getDeclaredField("lastClickTime");
            lastOpened.setAccessible(true);
            lastOpened.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        repository = RepositoryProvider.createRepository(context);
    }

    /** Signs the account in and makes its AfoTalk identity, as the sign-in screens do. */
    public Identity identity(String user, String name) {
        server.auth.addAccount(user, "secret-1");
        ResponseRefreshToken tokens = ApiManager.getInstance(context).authApi()
                .signIn(user, "secret-1", "password", "afotalk-android", "").blockingGet();
        Identity identity = new Identity();
        identity.accessToken = tokens.getAccessToken();
        identity.refreshToken = tokens.getRefreshToken();
        identity.name = name;
        prefs.setQcloudAccessToken(identity.accessToken);
        identity.device = repository.createAfocode("reg-" + name, name).blockingGet().getBindInfo();
        use(identity);
        return identity;
    }

    /** The app now runs as this identity. */
    public void use(Identity identity) {
        prefs.setQcloudAccessToken(identity.accessToken);
        prefs.setQcloudRefreshToken(identity.refreshToken);
        prefs.setUserDeviceId(identity.device.getDeviceId());
        prefs.setUserDeviceCode(identity.device.getDeviceCode());
        prefs.setUserDeviceToken(identity.device.getDeviceToken());
        prefs.setUserDisplayName(identity.name);
        // The push token was sent today, so the main screen does not ask Firebase again.
        prefs.setPrefUpdateDeviceTime(System.currentTimeMillis());
    }

    /** The identity asks to join the robot: the first one becomes its admin at once. */
    public void join(Identity identity, Core2Api.Robot robot) {
        use(identity);
        repository.joinAfobot(robot.device.deviceId, identity.device.getDeviceId(), identity.device.getDeviceToken()).blockingGet();
    }

    /** The admin lets the identity in. */
    public void accept(Identity admin, Identity member, Core2Api.Robot robot) {
        use(admin);
        repository.acceptJoinAfobot(robot.device.deviceId, robot.device.token, member.device.getDeviceId()).blockingAwait();
    }

    /** Taps the view showing this text (the row or button that holds it, a list's row), the topmost first. */
    public static void tap(String text) {
        List<View> windows = AppDriver.windows();
        Collections.reverse(windows);
        for (View window : windows) {
            View view = find(window, text);
            while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null && view.getParent() instanceof AdapterView) {
                // A list's row: the list takes the tap.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to tap shows " + text + ": " + AppDriver.texts());
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
