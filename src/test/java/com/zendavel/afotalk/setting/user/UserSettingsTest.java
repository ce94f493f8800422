/*
 * Walks the settings screens of a signed-in app against StandInServer. setUp signs a user in
 * through SignedIn, which also stores the identity in AppPreferences, and each test launches the
 * app, opens settings with the toolbar icon and taps through screens by their visible text. Checks
 * read three places: texts shown in the app's windows, requests and records kept by the server,
 * and stored preferences. tap waits 600 ms before and after each tap so pending work settles, and
 * shows polls the window texts until all expected strings appear. Some tests recreate the activity
 * or change permissions and network state to check the rebuilt screens.
 */
package com.zendavel.afotalk.setting.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;
import com.zendavel.afotalk.data.source.remote.models.DeviceBindInfo;
import com.zendavel.afotalk.login.LoginActivity;
import com.zendavel.afotalk.main.SignedIn;
import com.zendavel.afotalk.utils.AppPreferences;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.zendavel.videocall.CallingActivity;
import com.zendavel.videocall.SettingActivity;
import com.zendavel.videocall.util.CallFunctionType;
import com.zendavel.videocall.util.CallType;
import com.zendavel.videocall.util.SettingsPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import standin.Core2Api;
import standin.HelpDesk;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    /**
     * The Robolectric application, the same context the app's own code runs in.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();
    private StandInServer server;
    private AppPreferences prefs;
    /**
     * Kept from sign-in so screens can be checked for the user's device code and the server for
     * its device record.
     */
    private DeviceBindInfo device;

    @Before
    public void setUp() throws Exception {
        // Created first so that the sign-in requests made just below reach this server.
        server = new StandInServer().use();
        // The app starts signed in as Amy.
        device = new SignedIn(server).identity("amy@example.com", "Amy").device;
        // Read after sign-in, which has already stored the tokens and device fields these tests
        // compare against.
        prefs = AppPreferences.getOrCreate(context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls for up to 10000 ms and returns false rather than failing, so callers wrap it in
     * assertTrue, often with the current texts as the message.
     */
    private boolean shows(String... texts) {
        return app.runUntil(() -> AppDriver.texts().containsAll(Arrays.asList(texts)), 10000);
    }

    /** Starts the app and opens the settings with the toolbar's settings icon. */
    private void openSettings() {
        app.launch();
        assertTrue(app.runUntil(() -> app.front() instanceof com.zendavel.afotalk.main.MainActivity, 10000));
        // One more second for the main screen to settle before the toolbar's children are read.
        app.run(1000);
        Toolbar toolbar = app.front().findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, on the expectation that the settings
        // icon is among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The current texts are the failure message, so a wrong screen shows what was on it.
        assertTrue(AppDriver.texts().toString(), shows("AfoTalk settings", "Account", "Support"));
    }

    /** Taps the view showing this text, once the screen has settled. */
    private void tap(String text) {
        // Settling before the tap lets the view being tapped appear; settling after lets the tap's
        // result show.
        app.run(600);
        SignedIn.tap(text);
        app.run(600);
    }

    @Test
    public void accountShowsItsAfoCodeAsAQrCode() throws Exception {
        openSettings();
        tap("Account");
        // Name, device code and account e-mail all show on the account screen.
        assertTrue(AppDriver.texts().toString(), shows("Amy", device.getDeviceCode(), "amy@example.com"));
        tap(device.getDeviceCode());
        // The last window is the topmost, here the dialog holding the QR image.
        ImageView image = (ImageView) AppDriver.windows().get(AppDriver.windows().size() - 1).findViewById(R.id.qrcode_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text must carry the device code and the device type as query parameters.
        assertTrue(text, text.contains("afocode=" + device.getDeviceCode() + "&devicetype=AFOTALK_ANDROID"));
    }

    /** Rotated while a dialog shows: the account comes back without the dialog, whose listeners went with the old screen. */
    @Test
    public void aDialogShownWhileTheScreenIsRecreatedCloses() {
        openSettings();
        tap("Account");
        tap(device.getDeviceCode());
        assertTrue(AppDriver.windows().get(AppDriver.windows().size() - 1).findViewById(R.id.qrcode_image) != null);
        // Recreated while the QR dialog is open; the helper then requires that only one window is
        // left.
        recreate();
        // The account screen rebuilt after recreation still answers taps.
        tap("Sign out");
        assertTrue(shows("Sign out of AfoTalk?"));
        // Recreated again, this time with the sign-out confirmation open.
        recreate();
    }

    /** Recreates the screen: the account shows again, with no dialog over it. */
    private void recreate() {
        app.recreate();
        assertTrue(AppDriver.texts().toString(), shows("Amy", device.getDeviceCode(), "amy@example.com"));
        // One window means the activity alone, with no dialog over it.
        assertEquals(AppDriver.texts().toString(), 1, AppDriver.windows().size());
    }

    @Test
    public void aPickedPhotoBecomesTheAvatar() throws Exception {
        openSettings();
        tap("Account");
        app.front().findViewById(R.id.fragment_account_change_avatar).performClick();
        tap("Choose a photo");
        File photo = new File(context.getCacheDir(), "amy.jpg");
        // Four arbitrary bytes, compared with the upload at the end; no decoding of them is
        // needed.
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
        Activity main = app.front();
        // Hands the picked file's Uri back to the activity, as the image picker would.
        shadowOf(main).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The cropper hands the photo back; it is uploaded and the new avatar's address stored.
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The crop activity is built from the intent the app started and run through its
        // lifecycle; its result code and intent are passed back to the main activity.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The stored avatar address stays empty until the upload finishes.
        assertTrue(app.runUntil(() -> !prefs.getUserAvatarGlobal().isEmpty(), 10000));
        try (InputStream in = new URL(prefs.getUserAvatarGlobal()).openStream()) {
            // The upload must hold exactly the four bytes written above.
            assertArrayEquals(new byte[] {1, 2, 3, 4}, in.readAllBytes());
        }
    }

    @Test
    public void signingOutGoesBackToSignIn() {
        openSettings();
        tap("Account");
        // The first "Sign out" is the account row and the second is the dialog's button.
        // SignedIn.tap searches the topmost window first, so the second tap reaches the dialog.
        tap("Sign out");
        assertTrue(shows("Sign out of AfoTalk?"));
        tap("Sign out");
        assertTrue(app.runUntil(() -> app.front() instanceof LoginActivity, 10000));
        // Signing out leaves an empty access token in the preferences.
        assertEquals("", prefs.getQcloudAccessToken());
        // Token revocation on the server is asynchronous, so the DELETE request is waited for.
        assertTrue(app.runUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("DELETE /account.api.service.example/oauth/token")), 10000));
    }

    @Test
    public void aNewNameIsStoredOnTheServerAndShown() {
        openSettings();
        tap("Account");
        // Tapping the name opens the name editor.
        tap("Amy");
        EditText name = app.front().findViewById(R.id.user_name);
        View save = app.front().findViewById(R.id.save_change);
        assertEquals("Amy", name.getText().toString());
        // An empty name can't be saved.
        name.requestFocus();
        name.setText("");
        // With the field empty, the save button is disabled.
        assertFalse(save.isEnabled());
        name.setText("Amy Pond");
        tap("Save");
        // The new name is checked on the server's record for the user's device.
        assertTrue(app.runUntil(() -> "Amy Pond".equals(server.core.device(device.getDeviceId()).displayName), 10000));
        assertTrue(AppDriver.texts().toString(), shows("Amy Pond", "Change password"));
    }

    /**
     * Fills all three fields and clicks the save button directly, so each call is one attempt.
     */
    private void changePassword(String old, String fresh, String again) {
        ((EditText) app.front().findViewById(R.id.old_password)).setText(old);
        ((EditText) app.front().findViewById(R.id.new_password)).setText(fresh);
        ((EditText) app.front().findViewById(R.id.new_password_check)).setText(again);
        app.front().findViewById(R.id.save).performClick();
    }

    @Test
    public void aChangedPasswordSignsOut() {
        openSettings();
        tap("Account");
        tap("Change password");
        changePassword("secret-1", "Newpass1", "Newpass1");
        assertTrue(shows("Your password has been changed. Please sign in again."));
        tap("Close");
        assertTrue(app.runUntil(() -> app.front() instanceof LoginActivity, 10000));
        // The server's account now holds the new password.
        assertEquals("Newpass1", server.auth.account("amy@example.com").password);
        // As with signing out, the access token is cleared.
        assertEquals("", prefs.getQcloudAccessToken());
    }

    @Test
    public void aWrongOrMistypedPasswordIsRefused() {
        openSettings();
        tap("Account");
        tap("Change password");
        // The new password typed differently the second time: nothing is sent.
        changePassword("secret-1", "Newpass1", "Newpass2");
        // One message covers both rules, length and character classes, and the repeat mismatch.
        assertTrue(shows("The new password needs 6 to 50 characters with an uppercase letter, a lowercase letter and a digit, typed the same twice."));
        tap("Close");
        // The server refuses a wrong current password.
        changePassword("Wrong1x", "Newpass1", "Newpass1");
        assertTrue(shows("The current password is incorrect."));
        // Exactly one PUT: the mismatched attempt sent nothing and the wrong-password attempt sent
        // one.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("PUT /account.api.service.example/v1.2/account/password")).count());
        // The refused attempt leaves the stored password unchanged.
        assertEquals("secret-1", server.auth.account("amy@example.com").password);
    }

    @Test
    public void advancedSettingsAreStored() {
        openSettings();
        tap("Advanced settings");
        Switch crashReports = app.front().findViewById(R.id.advanced_setting_crashlytics_switch);
        // Crash reports are on by default.
        assertTrue(crashReports.isChecked());
        crashReports.performClick();
        // Turning them off shows a note that takes effect only after a restart.
        assertTrue(shows("Crash reports will stop after the app restarts."));
        tap("Close");
        app.front().findViewById(R.id.advanced_setting_rating_switch).performClick();
        app.front().findViewById(R.id.advanced_setting_ringtone_switch).performClick();
        // A single click on each switch must leave all three settings off.
        assertFalse(prefs.getPrefCrashlyticsEnabled());
        assertFalse(SettingsPreferences.Companion.getInstance(context).isRatingPageEnabled());
        assertFalse(SettingsPreferences.Companion.getInstance(context).isRingtoneEnabled());
    }

    @Test
    public void feedbackOpensACaseWithTheLog() throws Exception {
        // Two products and one country and timezone are registered before the form loads.
        server.auth.helpdesk.addProduct("AfoBot S1");
        server.auth.helpdesk.addProduct("Router X");
        server.auth.helpdesk.addCountry("TW", "Taiwan");
        server.auth.helpdesk.addTimezone("Asia/Taipei", "(GMT+08:00) Taipei");
        openSettings();
        tap("Feedback");
        assertTrue(AppDriver.texts().toString(), shows("amy@example.com"));
        Spinner model = app.front().findViewById(R.id.spinner_model);
        // Only the robots are offered, after N/A.
        assertTrue(app.runUntil(() -> model.getCount() == 2, 10000));
        assertEquals("AfoBot S1", model.getItemAtPosition(1));
        // Position 1 of each spinner is the entry after the first; the country and timezone picks
        // are checked below as their codes.
        model.setSelection(1);
        ((Spinner) app.front().findViewById(R.id.spinner_country)).setSelection(1);
        ((Spinner) app.front().findViewById(R.id.spinner_timezone)).setSelection(1);
        ((EditText) app.front().findViewById(R.id.feedback_description)).setText("The robot does not answer.");
        // Another app's screen (the mail chooser, say) comes over the form, and Amy comes back.
        app.start(new Intent(context, Activity.class));
        // Finishing the other screen brings the main screen back, and the form's entries must have
        // survived.
        app.front().finish();
        assertTrue(app.runUntil(() -> app.front() instanceof com.zendavel.afotalk.main.MainActivity, 10000));
        tap("Send");
        // Sending may take up to 20000 ms, which covers collecting and uploading the log.
        assertTrue(AppDriver.texts().toString(), app.runUntil(() -> AppDriver.texts().contains("Thank you. Your feedback has been sent."), 20000));

        // The first and only case the help desk has recorded.
        HelpDesk.Case sent = server.auth.helpdesk.cases().get(0);
        assertEquals("amy@example.com", sent.form.getString("email"));
        assertEquals("AfoBot S1", sent.form.getString("productModel"));
        assertEquals("TW", sent.form.getString("country"));
        assertEquals("Asia/Taipei", sent.form.getString("timeZone"));
        assertEquals("The robot does not answer.", sent.form.getString("description"));
        // The log collected since a while ago, zipped, is the case's attachment.
        HelpDesk.Upload log = server.auth.helpdesk.upload(sent.attachments.get(0).getString("attachmentLink"));
        // The attachment's name shows it is a zip archive.
        assertTrue(log.name, log.name.endsWith(".zip"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(log.content))) {
            // Its first entry is a log file.
            assertTrue(zip.getNextEntry().getName().endsWith(".log"));
        }
    }

    @Test
    public void feedbackWithoutADescriptionOrAValidEmailIsRefused() {
        openSettings();
        tap("Feedback");
        assertTrue(AppDriver.texts().toString(), shows("amy@example.com"));
        // An empty description is refused before anything is sent.
        tap("Send");
        assertTrue(shows("Please describe the problem."));
        tap("Close");
        ((EditText) app.front().findViewById(R.id.old_password)).setText("amy@example");
        ((EditText) app.front().findViewById(R.id.feedback_description)).setText("The robot does not answer.");
        tap("Send");
        // With a description given, the malformed address is refused next.
        assertTrue(shows("Please enter a valid email address."));
        // Neither refused attempt created a case on the server.
        assertTrue(server.auth.helpdesk.cases().isEmpty());
    }

    @Test
    public void inDeveloperModeTheLogGoesByEmail() throws Exception {
        // Set before launch so the feedback screen offers sending by e-mail.
        prefs.setPrefDeveloperMode(true);
        openSettings();
        tap("Feedback");
        assertTrue(AppDriver.texts().toString(), shows("amy@example.com"));
        ((EditText) app.front().findViewById(R.id.feedback_description)).setText("The robot does not answer.");
        tap("Send by email");
        // Once the log is collected, the report goes to the mail app the user picks.
        Activity main = app.front();
        // A one-element array lets the lambda keep the chooser intent across polls.
        Intent[] chooser = new Intent[1];
        assertTrue(app.runUntil(() -> {
            // Each poll drains every intent started for a result and keeps the last chooser seen.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(next.intent.getAction()) ? next.intent : chooser[0];
            }
            return chooser[0] != null;
        }, 20000));
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@feedback.example", mail.getDataString());
        // The body names the device code on its own line and ends with the typed message.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
                .contains("Device Code: " + device.getDeviceCode() + "\n") && mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Message:\nThe robot does not answer."));
        // The attached Uri's path is opened as a local file holding the zipped log.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(log))) {
            assertTrue(zip.getNextEntry().getName().endsWith(".log"));
        }
    }

    @Test
    public void aSupportContactIsCalled() throws Exception {
        // The help-desk contact is backed by a robot record, so the call has a device to ring.
        Core2Api.Robot desk = server.core.addRobot("AFO-HELP", "Help desk");
        server.support.addContact("AFO-HELP", "Questions about your AfoBot");
        server.peers.callee(desk.device.deviceId);
        // This host has no media decoder: the ringing plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openSettings();
        tap("Support");
        assertTrue(AppDriver.texts().toString(), shows("Help desk", "Questions about your AfoBot"));
        // Permissions granted beforehand, so the tap goes straight to calling.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        tap("Help desk");
        // The desk's device rings.
        assertTrue(app.runUntil(() -> app.front() instanceof CallingActivity && server.peers.lastCall() != null, 10000));
        assertEquals(desk.device.deviceId, server.peers.lastCall().callee);
        Intent call = app.front().getIntent();
        // The calling screen's intent names the desk's device id and display name.
        assertEquals(desk.device.deviceId, call.getStringExtra("extra_partner"));
        assertEquals("Help desk", call.getStringExtra("extra_partner_name"));
        // A support call is an outgoing audio call.
        assertEquals(CallType.AUDIO, call.getSerializableExtra("call_type"));
        assertEquals(CallFunctionType.VIDEO_CALL_OUTGOING, call.getSerializableExtra("function_type"));
        // The calling screen names the desk, looked up on the server by its device id.
        TextView name = app.front().findViewById(com.zendavel.videocall.R.id.dialing_layout_name);
        // The name on the calling screen is filled in asynchronously, so it is polled.
        assertTrue(name.getText().toString(), app.runUntil(() -> "Help desk".equals(name.getText().toString()), 10000));
        // Amy hangs up (Back) before the desk answers: the ringing stops and the call screen closes.
        ((CallingActivity) app.front()).getOnBackPressedDispatcher().onBackPressed();
        // Back ends the call before the desk answers and closes the calling screen.
        assertTrue(app.runUntil(() -> !(app.front() instanceof CallingActivity), 10000));

        // With the permissions taken back, the tap asks for them; allowed in the prompt, the call
        // is a voice call as well.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Taken before the tap, since the permission request is recorded on this activity.
        Activity main = app.front();
        tap("Help desk");
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, prompt.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The prompt's answer is delivered by hand with both permissions granted.
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(app.runUntil(() -> app.front() instanceof CallingActivity, 10000));
        // The call placed after the prompt is again an audio call.
        assertEquals(CallType.AUDIO, app.front().getIntent().getSerializableExtra("call_type"));
        ((CallingActivity) app.front()).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(app.runUntil(() -> !(app.front() instanceof CallingActivity), 10000));
    }

    /** Offline and rotated: the support list, loaded again, reports the lost network on the new screen. */
    @Test
    public void aSupportContactFailingAfterARecreateIsReportedOnTheNewScreen() throws Exception {
        server.core.addRobot("AFO-HELP", "Help desk");
        server.support.addContact("AFO-HELP", "Questions about your AfoBot");
        openSettings();
        tap("Support");
        assertTrue(AppDriver.texts().toString(), shows("Help desk"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Recreating reloads the support list, and the error must show on the new screen.
        app.recreate();
        assertTrue(AppDriver.texts().toString(), shows("No network connection."));
    }

    @Test
    public void webRtcSettingsAreSavedAndReadBack() {
        openSettings();
        // Developer mode: ten taps on the version.
        for (int i = 0; i < 10; i++) {
            // Ten clicks on the version turn developer mode on and reveal the WebRTC settings.
            app.front().findViewById(R.id.app_version).performClick();
        }
        tap("WebRTC settings");
        assertTrue(app.runUntil(() -> app.front() instanceof SettingActivity, 10000));
        tap("Video resolution");
        tap("HD (1280 x 720)");
        // The choice is stored under pref_resolution_key in the video-call preferences file.
        assertEquals("HD (1280 x 720)", context.getSharedPreferences("com.zendavel.videocall.room.prefs", Context.MODE_PRIVATE)
                .getString(context.getString(com.zendavel.videocall.R.string.pref_resolution_key), null));
        // Opened again, the screen reads the choice back.
        app.front().finish();
        tap("WebRTC settings");
        // The reopened screen shows the stored resolution as the current choice.
        assertTrue(AppDriver.texts().toString(), shows("Video resolution", "HD (1280 x 720)"));
    }
}
