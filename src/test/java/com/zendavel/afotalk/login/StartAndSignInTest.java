/*
 * Drives the start and sign-in screens through AppDriver against a StandInServer that publishes a
 * version, holds one account and logs each request. A test either launches the app or calls
 * signIn, which types into the login screen and taps the button. It then waits with runUntil for a
 * screen, text or view. Tests republish versions: 21 with 10 brings the optional dialog and 21
 * with 21 the forced one, while setUp's 20 with 10 brings none. The helpers at the end find a
 * shown text in any window and tap its nearest clickable ancestor.
 */
package com.zendavel.afotalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.NetworkConnectedWorker;
import com.zendavel.afotalk.R;
import com.zendavel.afotalk.album.data.models.ResponseRefreshToken;
import com.zendavel.afotalk.data.source.remote.ApiManager;
import com.zendavel.afotalk.main.MainActivity;
import com.zendavel.afotalk.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import standin.AuthApi;
import standin.Core2Api;
import standin.StandInServer;

/** The app's start (update check, then sign-in or the main screen), signing in, the identity choice. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {
    /**
     * The store link that the update dialog must open; it is published with each version.
     */
    private static final String STORE = "market://details?id=com.zendavel.afotalk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private StandInServer server;
    private AppPreferences prefs;
    private AuthApi.Account amy;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        // With only this version published, a launch shows no update dialog, as the first test
        // checks.
        server.versions.publish(20, 10, STORE);
        // Kept for its userId, which the tests compare with the server's owner of a token and use
        // to list the account's devices.
        amy = server.auth.addAccount("amy@example.com", "secret-1");
        prefs = AppPreferences.getOrCreate(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void withNoUpdateTheStartGoesOnToSignInOrWhenSignedInToTheMainScreen() throws Exception {
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.front() instanceof LoginActivity, 5000));
        // No update text, because the published version offers none.
        assertFalse(shows(R.string.update_msg_new_version));
        // MainApplication asked for the check-in work, to run on an unmetered network.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(NetworkConnectedWorker.class.getName()).get().size());

        // Signed in, with an identity picked: the main screen comes next.
        ResponseRefreshToken tokens = ApiManager.getInstance(app).authApi()
                .signIn("amy@example.com", "secret-1", "password", "afotalk-android", "").blockingGet();
        prefs.setQcloudAccessToken(tokens.getAccessToken());
        // The second launch finds an access token and an identity id and token in preferences, and
        // the start goes past sign-in to MainActivity.
        Core2Api.Device phone = server.core.addIdentity(amy.userId, "Amy's phone");
        prefs.setUserDeviceId(phone.deviceId);
        prefs.setUserDeviceToken(phone.token);
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.front() instanceof MainActivity, 5000));
    }

    @Test
    public void anOptionalUpdateOffersUpdateAndCloseAndCloseGoesOn() throws Exception {
        // Overrides setUp's version; update and close must both be offered.
        server.versions.publish(21, 10, STORE);
        driver.launch();
        assertTrue(driver.runUntil(() -> shows(R.string.update_msg_new_version), 5000));
        assertTrue(shows(R.string.update_update));
        // Close dismisses the dialog, and the start goes on to sign-in.
        click(app.getString(R.string.update_close));
        assertTrue(driver.runUntil(() -> driver.front() instanceof LoginActivity, 5000));
    }

    @Test
    public void aForcedUpdateOffersOnlyUpdateWhichOpensTheStore() throws Exception {
        // Both values 21: close must be missing, so update is the only way out.
        server.versions.publish(21, 21, STORE);
        Activity splash = driver.launch();
        assertTrue(driver.runUntil(() -> shows(R.string.update_msg_new_version), 5000));
        assertFalse(shows(R.string.update_close));
        click(app.getString(R.string.update_update));
        // Tapping update starts a VIEW intent for the store link and finishes the splash.
        Intent store = shadowOf(app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneStoresTheTokens() throws Exception {
        signIn("wrong-1");
        assertTrue(driver.runUntil(() -> shows(R.string.login_msg_incorrect), 5000));
        // The refused attempt leaves the access token empty.
        assertEquals("", prefs.getQcloudAccessToken());
        // The error dialog closes through the button showing the talksettings_close text.
        click(app.getString(R.string.talksettings_close));

        signIn("secret-1");
        // An account with no identity goes straight on to making one.
        assertTrue(driver.runUntil(() -> shown(R.id.edit_afotalk_display_name), 5000));
        // The server maps the stored access token to this account, and a refresh token was stored
        // as well.
        assertEquals(amy.userId, server.auth.userOf(prefs.getQcloudAccessToken()));
        assertFalse(prefs.getQcloudRefreshToken().isEmpty());
    }

    @Test
    public void aStoredIdentityIsPickedAndReusedOnThisPhone() throws Exception {
        Core2Api.Device identity = server.core.addIdentity(amy.userId, "Amy's phone");
        // Last used the last microsecond before midnight here.
        identity.updatedAt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC)
                .format(LocalDateTime.of(2024, 5, 1, 23, 59, 59, 999999000).atZone(ZoneId.systemDefault()));
        signIn("secret-1");
        // Each listed identity shows its name, device code and date of last use.
        assertTrue(driver.runUntil(() -> shows("Amy's phone") && shows(identity.deviceCode) && shows("2024/05/01"), 5000));
        click("Amy's phone");
        // Picking the identity brings up the setup_device_signed_out message before continuing.
        assertTrue(driver.runUntil(() -> shows(R.string.setup_device_signed_out), 5000));
        click(app.getString(R.string.setup_continue));
        assertTrue(driver.runUntil(() -> driver.front() instanceof MainActivity, 5000));
        // The server gave this phone a new token for the identity.
        assertEquals(identity.deviceId, prefs.getUserDeviceId());
        assertEquals(identity.token, prefs.getUserDeviceToken());
        // The display name is stored too, not only the device id and token.
        assertEquals("Amy's phone", prefs.getUserDisplayName());
    }

    @Test
    public void anIdentityIsCreatedWithANameAndAnAvatarButNotWithAnEmptyName() throws Exception {
        signIn("secret-1");
        assertTrue(driver.runUntil(() -> shown(R.id.create_afobot), 5000));
        // Create is tapped with the name still empty.
        driver.front().findViewById(R.id.create_afobot).performClick();
        driver.run(500);
        // After half a second the account still has no device, so the empty name never reached the
        // server.
        assertTrue(server.core.devicesOf(amy.userId).isEmpty());

        // The avatar: a picture picked in the gallery (another app), then cropped.
        driver.front().findViewById(R.id.select_user_image).performClick();
        assertTrue(driver.runUntil(() -> shows(R.string.sheet_choose_photo), 5000));
        click(app.getString(R.string.sheet_choose_photo));
        assertTrue(driver.runUntil(() -> !shows(R.string.sheet_choose_photo), 5000));
        // The login screen started the gallery pick, so it is the one that receives the result.
        Activity login = driver.front();
        // The gallery's answer is made up as a RESULT_OK for an ACTION_PICK on external images,
        // carrying a file URI to the picture() PNG.
        shadowOf(login).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The pick starts the cropper. Its intent is taken from the started activities and run in
        // a real CropImageActivity, and that activity's result code and intent are fed back to the
        // login screen.
        Intent crop = shadowOf(app).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(login).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        ((EditText) login.findViewById(R.id.edit_afotalk_display_name)).setText("Amy's phone");
        login.findViewById(R.id.create_afobot).performClick();
        assertTrue(driver.runUntil(() -> driver.front() instanceof MainActivity, 5000));
        Core2Api.Device made = server.core.devicesOf(amy.userId).get(0);
        assertEquals("Amy's phone", made.displayName);
        assertEquals(made.deviceId, prefs.getUserDeviceId());
        // The avatar upload shows in the request log as a POST to the new device's avatar path.
        assertTrue(server.requests.contains("POST /core2.api.service.example/v1.2/device/" + made.deviceId + "/avatar"));
    }

    /** Rotated while an identity is being named, then offline: the refused creation is reported on the new screen. */
    @Test
    public void anIdentityFailingAfterARecreateIsReportedOnTheNewScreen() throws Exception {
        signIn("secret-1");
        assertTrue(driver.runUntil(() -> shown(R.id.create_afobot), 5000));
        driver.front().findViewById(R.id.create_afobot).performClick();
        // The activity is recreated while the naming form is showing, and the form must be back on
        // the new activity.
        driver.recreate();
        assertTrue(driver.runUntil(() -> shown(R.id.edit_afotalk_display_name), 5000));
        // Removes the active network, so the create tap below finds no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) driver.front().findViewById(R.id.edit_afotalk_display_name)).setText("Amy's phone");
        driver.front().findViewById(R.id.create_afobot).performClick();
        // If the message never appears, the assertion message lists the texts that were shown.
        assertTrue(AppDriver.texts().toString(), driver.runUntil(() -> shows("No network connection."), 5000));
    }

    @Test
    public void anIdentityTakenOverOnAnotherPhoneSignsThisOneOut() throws Exception {
        Core2Api.Device identity = server.core.addIdentity(amy.userId, "Amy's phone");
        signIn("secret-1");
        assertTrue(driver.runUntil(() -> shows("Amy's phone"), 5000));
        // Another phone reuses the identity: the token listed here no longer works.
        server.core.renewToken(identity);
        Activity first = driver.front();
        // The name's text view itself may not take long presses, so the press goes to its first
        // long-clickable ancestor, the row.
        parentWith(find("Amy's phone"), View::isLongClickable).performLongClick();
        assertTrue(driver.runUntil(() -> shows(R.string.setup_msg_delete_code), 5000));
        click(app.getString(R.string.setup_delete));
        assertTrue(driver.runUntil(() -> shows(R.string.dialog_msg_afocode_signed_in_other_device), 5000));
        // Kept before closing, to check afterwards that the server no longer maps this token to a
        // user.
        String accessToken = prefs.getQcloudAccessToken();
        click(app.getString(R.string.talksettings_close));
        // A new LoginActivity must replace the first one, and the old access token must be dead on
        // the server.
        assertTrue(driver.runUntil(() -> driver.front() instanceof LoginActivity && driver.front() != first
                && server.auth.userOf(accessToken) == null, 5000));
        assertTrue(shown(R.id.login_sign_in));
        // Locally the access token is cleared, yet the identity is still one of the account's
        // devices on the server.
        assertEquals("", prefs.getQcloudAccessToken());
        assertTrue(server.core.devicesOf(amy.userId).contains(identity));
    }

    /** Starts the app and signs in as amy with this password. */
    private void signIn(String password) {
        // Reuses a login screen already in front, as after a refused attempt. Otherwise it
        // launches and waits up to five seconds for the sign-in button.
        if (!(driver.front() instanceof LoginActivity)) {
            driver.launch();
            assertTrue(driver.runUntil(() -> shown(R.id.login_sign_in), 5000));
        }
        Activity login = driver.front();
        ((EditText) login.findViewById(R.id.login_username)).setText("amy@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
    }

    /**
     * Writes an 8 by 8 PNG to the cache directory for the gallery result; try-with-resources
     * closes the stream before the file is handed on.
     */
    private File picture() throws Exception {
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private boolean shown(int id) {
        // True only when there is a front activity and it holds the view and the view is shown, so
        // a screen still launching counts as not showing it.
        View view = driver.front() == null ? null : driver.front().findViewById(id);
        return view != null && view.isShown();
    }

    private boolean shows(int text) {
        // Resolves the string resource through the application, then checks it among the texts
        // AppDriver reports.
        return shows(app.getString(text));
    }

    private static boolean shows(String text) {
        return AppDriver.texts().contains(text);
    }

    /** The shown text view with this text, in any window. */
    private static View find(String text) {
        // Windows are searched in the order AppDriver gives them. A missing text throws
        // AssertionError instead of returning null, so the test fails right there.
        for (View window : AppDriver.windows()) {
            View view = find(window, text);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("not shown: " + text);
    }

    private static View find(View view, String text) {
        // A match must be shown, a TextView and equal to the whole text; buttons qualify, being
        // TextViews.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first, parent before children, returning the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View parentWith(View view, java.util.function.Predicate<View> test) {
        // Starts with the view itself and climbs until the test passes. There is no stop at the
        // root, so such an ancestor must exist.
        while (!test.test(view)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the text, or the row or button that holds it. */
    private static void click(String text) {
        // Whichever comes first, the text's own view or the row holding it, gets the click if it
        // has a click listener.
        parentWith(find(text), View::hasOnClickListeners).performClick();
    }
}
