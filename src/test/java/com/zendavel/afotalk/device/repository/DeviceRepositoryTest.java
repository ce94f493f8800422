/*
 * Runs DeviceRepository against a StandInServer, with Robolectric supplying the application
 * context. setUp starts the server, clears ApiManager, and builds the preferences and the
 * repository from the same context. It then registers the one account every test signs in with.
 * Tests that reach the network call signIn first, which stores the tokens in AppPreferences where
 * the repository's calls pick them up. The last test calls no sign-in and only writes and reads
 * members. tearDown closes the server after each test.
 */
package com.zendavel.afotalk.device.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.room.EmptyResultSetException;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;
import com.zendavel.afotalk.RepositoryProvider;
import com.zendavel.afotalk.album.data.models.ResponseRefreshToken;
import com.zendavel.afotalk.data.remote.APIError;
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo;
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo;
import com.zendavel.afotalk.data.source.remote.ApiManager;
import com.zendavel.afotalk.data.source.remote.models.DeviceBindInfo;
import com.zendavel.afotalk.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;
import standin.Core2Api;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceRepositoryTest {
    private StandInServer server;
    private Context context;
    private AppPreferences prefs;
    private DeviceRepository repository;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        ApiManager.Companion.clear();
        context = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getOrCreate(context);
        // Built after the server is in use and ApiManager is cleared, and from the same context as
        // prefs, so the tokens signIn writes there are the ones its calls send.
        repository = RepositoryProvider.createRepository(context);
        // Only this account exists, so the signIn below succeeds and secret-2 in the refusal test
        // matches nothing.
        server.auth.addAccount("amy@example.com", "secret-1");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Signs in through the auth API directly rather than the login screen, and stores both tokens.
     * blockingGet makes the sign-in finish before the test goes on.
     */
    private void signIn() {
        ResponseRefreshToken tokens = ApiManager.getInstance(context).authApi().signIn("amy@example.com", "secret-1",
                "password", "afotalk-android", "").blockingGet();
        prefs.setQcloudAccessToken(tokens.getAccessToken());
        prefs.setQcloudRefreshToken(tokens.getRefreshToken());
    }

    @Test
    public void signInWithAWrongPasswordIsRefused() throws Exception {
        // blockingGet rethrows the HTTP failure as HttpException, so reaching fail means the
        // server accepted the wrong password.
        try {
            ApiManager.getInstance(context).authApi().signIn("amy@example.com", "secret-2",
                    "password", "afotalk-android", "").blockingGet();
            fail("signed in with a wrong password");
        } catch (HttpException e) {
            // The 400 body that ApiErrorHandler reads: the "user or password is not matched" code.
            assertEquals(400, e.code());
            // Reads the error body into APIError with a Moshi that has the Kotlin reflection
            // adapter, to check the server's own error code and not just the status.
            APIError error = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build().adapter(APIError.class).fromJson(e.response().errorBody().string());
            assertEquals(Integer.valueOf(1050005), error.getCode());
        }
    }

    @Test
    public void aBoundPhoneAndTheRobotItJoinsAreListed() {
        signIn();
        // The bind info of the newly registered phone carries the device id and device token that
        // identify it in the later calls.
        DeviceBindInfo phone = repository.createAfocode("push-token", "Amy's phone").blockingGet().getBindInfo();
        List<AfotalkDeviceInfo> identities = repository.getAfoTalkAccount().blockingGet();
        assertEquals(phone.getDeviceId(), identities.get(0).getDeviceId());

        // Seeds a robot on the server itself; its token is what the linked-robot list must later
        // report for it.
        Core2Api.Robot robot = server.core.addRobot("AFO-0001", "Robo");
        // The first to join a robot becomes its admin.
        assertEquals("admin", repository.joinAfobot(robot.device.deviceId, phone.getDeviceId(), phone.getDeviceToken())
                .blockingGet().getResult().getRole());
        // Listed for the phone's device id after the join, so the join must already be on the
        // server.
        List<AfobotDeviceInfo> robots = repository.getAfotalkLinkedAfobots(true, phone.getDeviceId()).blockingGet();
        assertEquals("Robo", robots.get(0).getDisplayName());
        assertEquals(robot.device.token, robots.get(0).getDeviceToken());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallSentAgain() {
        signIn();
        String expired = prefs.getQcloudAccessToken();
        // Expiring the stored token makes the next call fail on the server. The repository must
        // then post to the token endpoint, store a new access token and send the list call again.
        server.auth.expire(expired);

        // Zero identities, because this account never created one; an empty list rather than an
        // error shows the retried call succeeded.
        assertEquals(0, repository.getAfoTalkAccount().blockingGet().size());
        assertNotEquals(expired, prefs.getQcloudAccessToken());
        assertTrue(server.requests.contains("POST /account.api.service.example/oauth/token"));
    }

    @Test
    public void onlyAcceptedMembersAndAdminsAreStored() {
        // Three links to one robot: an admin still pending, an accepted member that is online, and
        // a member still pending.
        AfotalkDeviceInfo admin = new AfotalkDeviceInfo();
        admin.setAfobotDeviceId("bot1");
        admin.setDeviceId("talk1");
        admin.setRole("admin");
        admin.setStatus("pending");
        AfotalkDeviceInfo member = new AfotalkDeviceInfo();
        member.setAfobotDeviceId("bot1");
        member.setDeviceId("talk2");
        member.setRole("member");
        member.setStatus("ok");
        member.setOnline(true);
        AfotalkDeviceInfo asking = new AfotalkDeviceInfo();
        asking.setAfobotDeviceId("bot1");
        asking.setDeviceId("talk3");
        asking.setRole("member");
        asking.setStatus("pending");

        // subscribeOn(Schedulers.io()) keeps the Room work off the test's main thread, which Room
        // refuses by default. blockingAwait makes the write finish before the read.
        repository.saveMembers(Arrays.asList(admin, member, asking)).subscribeOn(Schedulers.io()).blockingAwait();

        List<AfotalkDeviceInfo> stored = repository.getAfobotMembers(false, "bot1").subscribeOn(Schedulers.io()).blockingGet();
        // Only talk3 is dropped: the pending admin is kept and the pending member is not, and the
        // two remaining come back in the order saved.
        assertEquals(Arrays.asList("talk1", "talk2"), Arrays.asList(stored.get(0).getDeviceId(), stored.get(1).getDeviceId()));
        assertTrue(stored.get(1).isOnline());
        // The admin is looked up only among accepted links.
        repository.getAfobotAdminInfo("bot1").subscribeOn(Schedulers.io()).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(EmptyResultSetException.class);
    }
}
