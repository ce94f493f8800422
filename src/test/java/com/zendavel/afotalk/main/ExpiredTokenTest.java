/*
 * Builds a signed-in identity with one robot, expires that identity's access token on the server
 * alone, then launches the app and expects the main screen to appear anyway.
 */
package com.zendavel.afotalk.main;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendavel.afotalk.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Core2Api;
import standin.StandInServer;

/**
 * The app's start with an access token that has run out: RefreshTokenIntercepter gets a new one
 * through AuthRepository with the refresh token, and the main screen loads as before.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredTokenTest {
    private StandInServer server;
    private SignedIn signedIn;
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // A new server for each test, closed in tearDown; SignedIn is built on this same instance,
        // so the identities it creates are the ones this server knows.
        server = new StandInServer().use();
        signedIn = new SignedIn(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void anExpiredAccessTokenIsRenewedWithTheRefreshToken() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        Core2Api.Robot robot = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(amy, robot);
        // The app's preferences still hold this token, which is why the stored value must differ
        // from it afterwards.
        server.auth.expire(amy.accessToken);

        app.launch();
        assertTrue(AppDriver.texts().toString(),
                app.runUntil(() -> AppDriver.texts().containsAll(Arrays.asList("Kitchen bot", "Amy")), 10000));
        String renewed = signedIn.prefs.getQcloudAccessToken();
        // Renewal is checked both ways: the stored token changed, and the server maps the new
        // token to a user.
        assertNotEquals(amy.accessToken, renewed);
        assertNotNull(server.auth.userOf(renewed));
    }
}
