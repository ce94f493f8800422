/*
 * Checks which update callback UpgradeChecker picks for app version code 20, given the version
 * file the server publishes. Each test gets a fresh server in setUp, which tearDown closes.
 * check() passes a callback that reports its choice as one string and waits for it; the tests
 * publish a file, then compare that string.
 */
package com.zendavel.afotalk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The callback that UpgradeChecker picks for the app's version code 20. */
    private String check() throws InterruptedException {
        // One slot is enough because a check reports a single outcome; a second add before the
        // poll would throw IllegalStateException.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        UpgradeChecker.getInstance().checkUpgradeAsync(20, new UpgradeChecker.UpgradeCallback() {
            @Override
            public void onOptionalUpdate(String url) {
                result.add("optional " + url);
            }

            @Override
            public void onForceUpdate(String url) {
                result.add("forced " + url);
            }

            @Override
            public void onNoUpdate() {
                result.add("none");
            }
        });
        // If no callback fires within ten seconds, poll returns null and the assertion fails
        // instead of the test hanging.
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void decidesFromThePublishedVersionFile() throws Exception {
        // With the app at 20, the test expects (20, 10) to give no update, (21, 20) an optional
        // one and (22, 21) a forced one.
        server.versions.publish(20, 10, "market://x");
        assertEquals("none", check());
        server.versions.publish(21, 20, "market://x");
        assertEquals("optional market://x", check());
        server.versions.publish(22, 21, "market://x");
        assertEquals("forced market://x", check());
    }

    @Test
    public void noVersionFileMeansNoUpdate() throws Exception {
        // With nothing published, the checker must still report onNoUpdate rather than leaving the
        // wait to time out.
        assertEquals("none", check());
    }
}
