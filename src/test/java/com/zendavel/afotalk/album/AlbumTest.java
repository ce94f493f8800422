package com.zendavel.afotalk.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.DownloadManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;
import com.zendavel.afotalk.album.data.models.EventObject;
import com.zendavel.afotalk.album.data.models.Medium;
import com.zendavel.afotalk.album.services.UploadService;
import com.zendavel.afotalk.album.ui.detail.MyPagerAdapter;
import com.zendavel.afotalk.album.ui.detail.PhotoFragment;
import com.zendavel.afotalk.album.ui.detail.VideoActivity;
import com.zendavel.afotalk.album.ui.detail.VideoFragment;
import com.zendavel.afotalk.album.ui.detail.ViewPagerActivity;
import com.zendavel.afotalk.album.ui.list.PhotoListActivity;
import com.zendavel.afotalk.core.common.event.EventMessages;
import com.zendavel.afotalk.data.source.local.AfoTalkDatabase;
import com.zendavel.afotalk.data.source.remote.models.DeviceBindInfo;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.main.SignedIn;
import com.zendavel.afotalk.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.reactivex.Completable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.schedulers.Schedulers;
import standin.AlbumApi;
import standin.Core2Api;
import standin.StandInServer;

/**
 * Runs with the manifest's application, so each test's app starts with its singletons and
 * WorkManager dropped, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /** A 1x1 PNG. */
    static final byte[] PNG = {
            (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1,
            8, 6, 0, 0, 0, 0x1F, 0x15, (byte) 0xC4, (byte) 0x89, 0, 0, 0, 0x0D, 'I', 'D', 'A', 'T', 0x78, (byte) 0x9C,
            0x63, (byte) 0xF8, (byte) 0xCF, (byte) 0xC0, (byte) 0xF0, 0x1F, 0, 0x05, 0, 0x01, (byte) 0xFF, (byte) 0x89,
            (byte) 0x99, 0x3D, 0x1D, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
    /**
     * One day after MAY_1, so files put at these times fall into two days of the list, and the
     * later day comes first in it.
     */
    static final Instant MAY_2 = Instant.parse("2024-05-02T12:00:00Z");
    static final Instant MAY_1 = Instant.parse("2024-05-01T12:00:00Z");

    /**
     * Set up anew in each test; the tear-down closes it unless serverClosed says a test closed it
     * already.
     */
    StandInServer server;
    AppDriver driver;
    Context context;
    AppPreferences prefs;
    /**
     * The robot whose album the tests open; robotId is its device's id, which the server's album
     * calls are keyed by.
     */
    Core2Api.Robot robot;
    String robotId;
    SignedIn signedIn;
    /** This phone's AfoTalk identity, of the account signed in. */
    SignedIn.Identity amy;
    /**
     * The device of the phone's identity; uploads are checked to carry its id.
     */
    DeviceBindInfo phone;
    /**
     * Guards the one close of the server, whether a test, onEvent or the tear-down does it.
     */
    boolean serverClosed;
    /**
     * Set only by runStartedService, so the tear-down destroys only a service this test built
     * itself and not the one the driver follows.
     */
    ServiceController<UploadService> service;
    /**
     * Filled by onEvent, so it only gets values in tests that register this object on the
     * EventBus.
     */
    final List<Float> progress = new ArrayList<>();
    /** The network goes once a file is being sent. */
    boolean offlineWhileSent;

    @Before
    public void setUp() throws Exception {
        // use() returns the same server, now the one the app's requests go to.
        server = new StandInServer().use();
        context = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getOrCreate(context);
        // A fresh install: the process keeps the app's database and preferences, and the time of
        // the last screen opened against a clock that starts again.
        Completable.fromAction(AfoTalkDatabase.Companion.getInstance(context)::clearAllTables)
                .subscribeOn(Schedulers.io()).blockingAwait();
        // Runs only after the tables are empty, because blockingAwait waits for the clearing on
        // the io thread.
        prefs.clearAll();
        signedIn = new SignedIn(server);
        amy = signedIn.identity("amy@example.com", "Amy");
        phone = amy.device;
        // A new robot in each test; its members are set by members() or by openAlbum.
        robot = server.core.addRobot("AFO-0001", "Robo");
        robotId = robot.device.deviceId;
        // Granted up front, so picking a file raises no permission request that the tests would
        // have to answer.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built last, so that its constructor grants the install-time permissions on the
        // application set up above.
        driver = new AppDriver();
    }

    /** The robot's members: the first joins and is its admin, the admin lets the others in. */
    void members(SignedIn.Identity admin, SignedIn.Identity... others) {
        signedIn.join(admin, robot);
        for (SignedIn.Identity other : others) {
            signedIn.join(other, robot);
            // Each other identity must be accepted by the admin after joining, in this order.
            signedIn.accept(admin, other, robot);
        }
        // Whichever identities joined or accepted above, the app's requests are then made as the
        // phone's identity.
        signedIn.use(amy);
    }

    @After
    public void tearDown() {
        // The user leaves the album: its screens close (the list they share is emptied then).
        while (driver.front() != null) {
            driver.front().finish();
            driver.run(50);
        }
        EventBus.getDefault().unregister(this);
        if (service != null) {
            service.destroy();
        }
        // Drops the TestScheduler that the retry tests put in place of the computation scheduler.
        RxJavaPlugins.reset();
        // The queue is static, so an upload left in it would carry over into the next test.
        UploadService.Companion.getUploadQueue().clear();
        if (!serverClosed) {
            server.close();
        }
    }

    /**
     * From the app's start: the main screen shows the robot (Amy its admin unless a test made it
     * otherwise), and its album button opens the album, which shows this many files; then the
     * album's first calls are through.
     */
    Activity openAlbum(int files) {
        // A null role means no test has set the robot's members, so the phone's identity joins
        // alone and becomes its admin.
        if (server.core.roleOf(robotId, phone.getDeviceId()) == null) {
            members(amy);
        }
        driver.launch();
        // The assertion message lists the texts shown, so a failure shows what the main screen
        // showed instead of the robot's name.
        assertTrue(AppDriver.texts().toString(), driver.runUntil(() -> AppDriver.texts().contains("Robo"), 10000));
        driver.run(1000);
        // A dialog about Bluetooth and location may cover the main screen; it is closed so the
        // album button below can be reached.
        if (AppDriver.texts().contains("Allow Bluetooth and location in Settings to find AfoBots nearby.")) {
            click("Close");
            driver.run(500);
        }
        driver.front().findViewById(R.id.main_album_btn).performClick();
        // All three must hold: the list screen is in front, the album's files were asked for, and
        // the static media list has the expected count.
        assertTrue(driver.runUntil(() -> driver.front() instanceof PhotoListActivity
                && server.requests.stream().anyMatch(r -> r.contains("/file?"))
                && PhotoListActivity.Companion.getMediaList().size() == files, 10000));
        // Waits until paging and other first calls have stopped, so later checks of
        // server.requests see them all.
        settle();
        return driver.front();
    }

    List<String> listedNames() {
        // Reads the static list of the list screen, in its order, which is newest first in the
        // tests below.
        List<String> names = new ArrayList<>();
        for (Medium medium : PhotoListActivity.Companion.getMediaList()) {
            names.add(medium.getName());
        }
        return names;
    }

    /** The user picks this file in the system's file picker, which answers with its uri. */
    void pick(Activity album, File file) {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), picker);
        album.findViewById(R.id.iv_action_right).performClick();
        // Takes the picker's plain intent off the queue of started activities, so that the
        // driver's next run does not try to start the picker itself, whose class is not in the
        // app.
        shadowOf(album).getNextStartedActivity();
        // The album's startActivityForResult record, answered at once with RESULT_OK and the
        // file's uri.
        ShadowActivity.IntentForResult request = shadowOf(album).getNextStartedActivityForResult();
        shadowOf(album).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the service the album started, as the system would. */
    void runStartedService() {
        // Must run right after pick, before the driver runs: otherwise the driver's follow takes
        // this intent off the queue and starts the service itself.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        // Built here rather than by the driver, so the test holds the controller and can check or
        // destroy the service itself.
        service = Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    }

    File file(String name, int size) throws IOException {
        // Starts with the PNG's bytes; for a size of 2000 the bytes after them are filled with
        // (byte) i, so they count up and wrap every 256. A size below PNG.length cuts the PNG
        // short.
        byte[] bytes = Arrays.copyOf(PNG, size);
        for (int i = PNG.length; i < size; i++) {
            bytes[i] = (byte) i;
        }
        // Written into the app's cache directory; a file of the same name is overwritten.
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Subscribe
    public void onEvent(EventObject event) {
        // Only upload progress events are recorded; other messages on the bus are ignored.
        if (EventMessages.uploadProgress().equals(event.getMessage())) {
            progress.add(event.getProgress());
            // Closes the server on the first progress event only, when the test asked for it, so
            // the network goes while a part is being sent.
            if (offlineWhileSent && !serverClosed) {
                server.close();
                serverClosed = true;
            }
        }
    }

    /** The grid cells on screen, day after day. */
    static List<View> cells(Activity activity) {
        List<View> cells = new ArrayList<>();
        // A list of days, each holding its own grid; only the views laid out on screen are found,
        // day by day and cell by cell.
        RecyclerView days = activity.findViewById(R.id.recycler_view_media_grid);
        for (int i = 0; i < days.getChildCount(); i++) {
            RecyclerView grid = days.getChildAt(i).findViewById(R.id.rv_album);
            for (int j = 0; j < grid.getChildCount(); j++) {
                cells.add(grid.getChildAt(j));
            }
        }
        return cells;
    }

    /** Clicks the view showing this text, in the window on top that shows it. */
    static void click(String text) {
        List<View> windows = AppDriver.windows();
        // Looks in the top window first, so a dialog's button wins over a view with the same text
        // beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) {
                // Climbs from the text up to the nearest clickable parent, as a tap on a label
                // reaches the row around it.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + AppDriver.texts());
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly and only a shown view; children are searched depth-first
        // and the first match is taken.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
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

    @Test
    public void theAlbumIsListedByDayAndMoreIsLoadedAtItsEnd() throws Exception {
        // 31 files in the later day plus one in the earlier day make 32, more than the 30 of one
        // page.
        for (int i = 0; i < 31; i++) {
            server.album.put(robotId, "may2-" + i + ".png", "image/png", PNG, MAY_2.plusSeconds(i));
        }
        server.album.put(robotId, "may1.png", "image/png", PNG, MAY_1);

        // A page is 30 files; the rest comes once the list shows its end.
        Activity album = openAlbum(32);
        // offset=30 shows that the second page was asked for once the first page's end came into
        // view.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/file?") && r.contains("offset=30")));
        RecyclerView days = album.findViewById(R.id.recycler_view_media_grid);
        // Brings the second day into the layout, so its date header is among the texts shown.
        days.scrollToPosition(1);
        driver.run(300);
        List<String> texts = AppDriver.texts();
        assertTrue(texts.toString(), texts.contains("2024/05/02") && texts.contains("2024/05/01"));
        assertEquals(2, PhotoListActivity.Companion.getMediaPerDayList().size());
        // The later day comes first and holds all 31 of its files, split over both pages.
        assertEquals(31, PhotoListActivity.Companion.getMediaPerDayList().get(0).getMedia().size());

        // Pulled down, the list is loaded again from its first page, with what the robot added
        // meanwhile.
        server.album.put(robotId, "new.png", "image/png", PNG, MAY_2.plusSeconds(60));
        // Back to the top first, so the list is at its start when it is pulled down.
        days.scrollToPosition(0);
        settle();
        pullDown(album.findViewById(R.id.media_refresh_layout));
        // After the reload only the first page of 30 is listed, and the newest file comes first.
        assertTrue(driver.runUntil(() -> listedNames().size() == 30 && listedNames().get(0).equals("new.png"), 10000));
    }

    /** Runs the app until it has sent no request for a second. */
    void settle() {
        // Holds the last request count and the time it changed; an array, because the lambda can't
        // assign a local.
        long[] last = {0, System.currentTimeMillis()};
        driver.runUntil(() -> {
            if (last[0] != server.requests.size()) {
                last[0] = server.requests.size();
                last[1] = System.currentTimeMillis();
            }
            // True once a full second has passed with no new request; the 10 s limit ends the wait
            // anyway, and its result is ignored.
            return System.currentTimeMillis() - last[1] > 1000;
        }, 10000);
    }

    /** The user pulls the list down; the spinner's animation, which calls the listener at its end, doesn't run here. */
    public static void pullDown(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // A private field of the library; reading it by name fails with NoSuchFieldException if it
        // is not there.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void aPhotoAndAVideoArePagedAndTheVideoPlays() {
        // The video is older, so the photo is the first cell and the viewer's first page.
        server.album.put(robotId, "clip.mp4", "video/mp4", PNG, MAY_2);
        server.album.put(robotId, "photo.png", "image/png", PNG, MAY_2.plusSeconds(10));
        Activity album = openAlbum(2);

        cells(album).get(0).performClick();
        assertTrue(driver.runUntil(() -> driver.front() instanceof ViewPagerActivity
                && ((ViewPager) driver.front().findViewById(R.id.view_pager_medium)).getAdapter() != null, 10000));
        ViewPagerActivity viewer = (ViewPagerActivity) driver.front();
        ViewPager pager = viewer.findViewById(R.id.view_pager_medium);
        assertEquals(2, pager.getAdapter().getCount());
        MyPagerAdapter pages = (MyPagerAdapter) pager.getAdapter();
        assertTrue(pages.getFragment(0) instanceof PhotoFragment);
        // The page's own Download hands the file to the download manager.
        viewer.findViewById(R.id.constraint_layout_download).performClick();
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        assertTrue(driver.runUntil(() -> shadowOf(downloads).getRequestCount() == 1, 10000));
        assertEquals("photo.png", shadowOf(shadowOf(downloads).getRequest(0)).getDescription());

        // Runs 300 ms after the page change, so the video's fragment is made before the test reads
        // it.
        pager.setCurrentItem(1);
        driver.run(300);
        VideoFragment video = (VideoFragment) pages.getFragment(1);
        video.getView().findViewById(R.id.video_play_outline).performClick();
        assertTrue(driver.runUntil(() -> driver.front() instanceof VideoActivity, 5000));
        String url = driver.front().getIntent().getStringExtra("video_url");
        assertTrue(url, url.startsWith(server.address() + "/album.api.example/") && url.contains(server.album.files(robotId).get(1).fileId));
    }

    @Test
    public void aFileDeletedInTheViewerLeavesTheList() {
        server.album.put(robotId, "keep.png", "image/png", PNG, MAY_1);
        // The newer file, so it is the first cell that is opened and deleted.
        server.album.put(robotId, "drop.png", "image/png", PNG, MAY_2);
        Activity album = openAlbum(2);
        cells(album).get(0).performClick();
        assertTrue(driver.runUntil(() -> driver.front() instanceof ViewPagerActivity
                && driver.front().findViewById(R.id.constraint_layout_delete).isShown(), 10000));
        Activity viewer = driver.front();

        viewer.findViewById(R.id.constraint_layout_delete).performClick();
        driver.run(200);
        // The second Delete, in the dialog that asks to confirm.
        click("Delete");
        assertTrue(driver.runUntil(() -> driver.front() == album, 10000));
        // The viewer's result, handed back to the list as the system does.
        ShadowActivity.IntentForResult request = shadowOf(album).getNextStartedActivityForResult();
        shadowOf(album).receiveResult(request.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(Arrays.asList("keep.png"), listedNames());
        assertEquals(1, PhotoListActivity.Companion.getMediaPerDayList().size());
        assertEquals("keep.png", server.album.files(robotId).get(0).name);
    }

    @Test
    public void selectedFilesAreDownloadedAndDeleted() throws Exception {
        server.album.put(robotId, "one.png", "image/png", PNG, MAY_2.plusSeconds(2));
        server.album.put(robotId, "two.png", "image/png", PNG, MAY_2.plusSeconds(1));
        server.album.put(robotId, "three.png", "image/png", PNG, MAY_1);
        Activity album = openAlbum(3);

        // A long press starts the selection with the first cell; the plain click then adds the
        // second.
        cells(album).get(0).performLongClick();
        cells(album).get(1).performClick();
        album.findViewById(R.id.iv_selection_more).performClick();
        driver.run(200);
        click("Download");
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        assertTrue(driver.runUntil(() -> shadowOf(downloads).getRequestCount() == 2, 10000));
        // The newest file comes first, so the first request is for one.png.
        ShadowDownloadManager.ShadowRequest first = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("one.png", first.getDescription());
        // What the download manager fetches: the file's bytes, with the tokens the app gave it.
        HttpURLConnection connection = (HttpURLConnection) new URL(first.getUri().toString()).openConnection();
        for (Pair<String, String> header : first.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        assertArrayEquals(PNG, connection.getInputStream().readAllBytes());

        // Selects the same two cells again for deleting; the first Delete is the menu's, the
        // second confirms it.
        cells(album).get(0).performLongClick();
        cells(album).get(1).performClick();
        album.findViewById(R.id.iv_selection_more).performClick();
        driver.run(200);
        click("Delete");
        driver.run(200);
        click("Delete");
        assertTrue(driver.runUntil(() -> listedNames().equals(Arrays.asList("three.png")), 10000));
        // The server has only one file left, not just the list.
        assertEquals(1, server.album.files(robotId).size());
    }

    @Test
    public void aPickedFileIsUploadedInPartsAndListed() throws Exception {
        Activity album = openAlbum(0);
        // Registered after the album opens, so only this upload's progress events are recorded.
        EventBus.getDefault().register(this);
        // 5 MB plus 1000 bytes, so the file is sent in one full 5 MB part and then one of 1000
        // bytes.
        File picked = file("picked.png", 5 * 1024 * 1024 + 1000);

        pick(album, picked);
        runStartedService();
        assertTrue(driver.runUntil(() -> listedNames().contains("picked.png"), 20000));
        AlbumApi.AlbumFile uploaded = server.album.files(robotId).get(0);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), server.album.bytes(uploaded));
        assertEquals(phone.getDeviceId(), uploaded.deviceId);
        // Made resumable, sent in two parts of at most 5 MB, then closed.
        assertEquals(Arrays.asList("part_number=1", "part_number=2", "close"), server.requests.stream()
                .filter(r -> r.startsWith("PUT /album.api.example/")).map(r -> r.contains("part_number=") ? r.substring(r.indexOf("part_number=")) : "close")
                .collect(Collectors.toList()));
        // The last progress reported is the whole file, 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0.0001f);
        // At least one progress value falls between 0.4 and 0.6, so progress was reported while
        // the file was still being sent.
        assertTrue(progress.stream().anyMatch(p -> p > 0.4f && p < 0.6f));
    }

    @Test
    public void aPickedVideoIsUploadedUnderItsName() throws Exception {
        Activity album = openAlbum(0);

        // The video's size and rotation can't be read here: it is sent with its name and type only.
        pick(album, file("clip.mp4", 2000));
        // The service's intent is taken before any driver run, so the test owns the service.
        runStartedService();
        assertTrue(driver.runUntil(() -> listedNames().contains("clip.mp4"), 20000));
        AlbumApi.AlbumFile uploaded = server.album.files(robotId).get(0);
        assertEquals("clip.mp4", uploaded.name);
        assertEquals("video/mp4", uploaded.mimeType);
    }

    @Test
    public void aFullAlbumTakesNoUpload() throws Exception {
        server.album.put(robotId, "big.png", "image/png", PNG, MAY_2);
        // The quota equals the one file already stored, so no more room is left.
        server.album.setQuota(robotId, PNG.length);
        Activity album = openAlbum(1);

        pick(album, file("picked.png", 2000));
        runStartedService();
        assertTrue(driver.runUntil(() -> AppDriver.texts().contains("The album is full. Delete some files and try again."), 10000));
        assertEquals(1, server.album.files(robotId).size());
        // No upload was started: no POST to the file path reached the server.
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("POST ") && r.contains("/file?")));
    }

    @Test
    public void aFullAlbumMetAfterTheUserLeftEndsTheUpload() throws Exception {
        server.album.put(robotId, "big.png", "image/png", PNG, MAY_2);
        server.album.setQuota(robotId, PNG.length);
        Activity album = openAlbum(1);

        // The user leaves the album as soon as the file is picked: no screen hears that it is full.
        pick(album, file("picked.png", 2000));
        // No runStartedService here: the driver's next run starts the service from its queue and
        // destroys it once it stops itself, after which service() returns null.
        album.finish();
        assertTrue(driver.runUntil(() -> driver.service(UploadService.class) == null, 10000));
        assertTrue(UploadService.Companion.getUploadQueue().isEmpty());
    }

    /** Runs the app, moving the retry clock on 30 s at a time, until done holds. */
    private boolean retryUntil(TestScheduler clock, BooleanSupplier done) {
        // Each check moves the TestScheduler on by 30 s, which runs retries delayed on the
        // computation scheduler; the 20 s limit is real time.
        return driver.runUntil(() -> {
            clock.advanceTimeBy(30, TimeUnit.SECONDS);
            return done.getAsBoolean();
        }, 20000);
    }

    @Test
    public void anUploadWithoutNetworkIsGivenUpAfterItsRetries() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Set before the album opens, so the app's delayed work on the computation scheduler waits
        // on this clock and not on real time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Activity album = openAlbum(0);
        // Closed after the album has loaded, so only the upload meets the missing network.
        server.close();
        serverClosed = true;

        pick(album, file("picked.png", 2000));
        runStartedService();
        // Each failed try is followed by another 30 s later, ten times.
        assertTrue(retryUntil(clock, () -> "Upload failed.".equals(ShadowToast.getTextOfLatestToast())));
        // The upload bar is hidden again once the upload is given up.
        assertEquals(View.GONE, album.findViewById(R.id.uploading_bar).getVisibility());
        assertTrue(UploadService.Companion.getUploadQueue().isEmpty());
    }

    @Test
    public void anUploadCutOffMidwayIsGivenUpAndTheNextPickIsTried() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Activity album = openAlbum(0);
        EventBus.getDefault().register(this);
        // onEvent closes the server on the first progress event.
        offlineWhileSent = true;

        // The network goes while the first part is sent: the part is tried ten times more, then the upload ends and the service stops itself.
        pick(album, file("picked.png", 5 * 1024 * 1024 + 1000));
        runStartedService();
        assertTrue(retryUntil(clock, () -> album.findViewById(R.id.uploading_bar).getVisibility() == View.GONE
                && shadowOf(service.get()).isStoppedBySelf()));
        // The system then destroys the service.
        service.destroy();
        // Giving this upload up shows no toast; the toast comes only in the second half of the
        // test.
        assertEquals(0, ShadowToast.shownToastCount());

        // Still without network, the next pick is tried again, and given up.
        pick(album, file("next.png", 2000));
        // Builds a new service controller for the second pick and keeps it in the field in place
        // of the first.
        runStartedService();
        assertTrue(retryUntil(clock, () -> "Upload failed.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theRobotsUploadPushReloadsTheAlbum() {
        server.album.put(robotId, "old.png", "image/png", PNG, MAY_1);
        openAlbum(1);
        server.album.put(robotId, "fresh.png", "image/png", PNG, MAY_2);

        // The push as it comes from the server, holding only its event name.
        FcmPush.deliver(Collections.singletonMap("event", "upload_album_file"));
        // Reloaded from the server, the list shows the new file before the old one, newest first.
        assertTrue(driver.runUntil(() -> listedNames().equals(Arrays.asList("fresh.png", "old.png")), 10000));
    }

    @Test
    public void filesTheAlbumCannotTakeAreRefused() throws Exception {
        Activity album = openAlbum(0);

        // The gif is refused before any service starts; its dialog is closed so the next pick
        // starts from the album alone.
        pick(album, file("animation.gif", 2000));
        assertTrue(driver.runUntil(() -> AppDriver.texts().contains("This file format is not supported."), 5000));
        click("Close");
        driver.run(200);
        // Over 300,000,000 bytes (a sparse file: it takes no room).
        File big = file("big.png", 2000);
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // Only the length grows; the file's first 2000 bytes stay as written.
            sparse.setLength(300000001L);
        }
        pick(album, big);
        assertTrue(driver.runUntil(() -> AppDriver.texts().contains("This file is too large to upload."), 5000));
        // Neither pick put an upload in the queue.
        assertTrue(UploadService.Companion.getUploadQueue().isEmpty());
    }

    @Test
    public void onlyTheRobotsAdminOrTheUploaderMayDeleteAFile() {
        // Put by the server rather than from this phone, so the phone's identity did not upload
        // it.
        server.album.put(robotId, "robot.png", "image/png", PNG, MAY_2);
        // Amy is a member here; Bob, the robot's admin, let her in.
        members(signedIn.identity("bob@example.com", "Bob"), amy);
        Activity album = openAlbum(1);

        cells(album).get(0).performLongClick();
        album.findViewById(R.id.iv_selection_more).performClick();
        driver.run(200);
        click("Delete");
        driver.run(200);
        click("Delete");
        assertTrue(driver.runUntil(() -> AppDriver.texts().contains("Some files could not be deleted."), 5000));
        // The refusal happens in the app: no DELETE request reaches the server.
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("DELETE ")));
        assertEquals(1, server.album.files(robotId).size());
    }
}
