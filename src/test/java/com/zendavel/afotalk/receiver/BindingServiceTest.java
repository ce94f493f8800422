/*
 * Drives BindingService under Robolectric against a fresh StandInServer, with a user device id
 * stored in AppPreferences for the peer to bind to. checkIn is the shared first step: it starts
 * the service and returns the only peer once the server has handed it a binding nonce. Later steps
 * deliver push messages, with that nonce or a spoiled one, to finish or refuse the binding.
 * Assertions read both the server's request log and the BindingPreferences flags, so they check
 * what was sent and what the phone kept.
 */
package com.zendavel.afotalk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BindingServiceTest {
    /**
     * Made anew in each setUp and closed in tearDown, so every test starts from empty peer, push
     * and request records.
     */
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only to pump the main looper; runUntil returns false rather than throwing when its time
     * limit passes, so every wait is wrapped in assertTrue.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Read from the factory after the server is created, and checked by the tests for the phone's
     * stored checked-in, upgraded and bound flags.
     */
    private BindingPreferences binding;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        binding = BindingPreferences.BindingPreferencesFactory.get(app);
        // The signed-in phone's AfoTalk device, which the peer binds to.
        AppPreferences.getOrCreate(app).setUserDeviceId("talk000042");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Starts BindingService as MainActivity does and waits until it has asked for the binding. */
    private PeerApi.Peer checkIn() {
        // The service works asynchronously, so the test waits up to 20000 ms for exactly one peer
        // that also has a bindingNonce. A peer without a nonce has not yet asked to be bound.
        BindingService.Companion.start(app);
        assertTrue(driver.runUntil(() -> server.peers.peers.size() == 1
                && server.peers.peers.values().iterator().next().bindingNonce != null, 20000));
        // The condition above guarantees the map holds one entry, so the first value is that peer.
        return server.peers.peers.values().iterator().next();
    }

    /**
     * The body is a JSON string, not a nested object, with expire in seconds since the epoch.
     * Callers pass currentTimeMillis / 1000 plus or minus an offset, for example -1 for a push
     * that has just expired.
     */
    private static void pushBind(long expire, String nonce) throws Exception {
        FcmPush.deliver(Map.of("body", new JSONObject().put("event", "bind").put("expire", expire).put("nonce", nonce).toString()));
    }

    private long postedBindings() {
        // Counts only POSTs to a peer's binding path that carry a query string; the PUT and GET
        // binding requests of the other tests never match.
        return server.requests.stream().filter(r -> r.startsWith("POST /api.cloud.example/restful/v2/peer/") && r.contains("/binding?")).count();
    }

    /** The phone joins Wi-Fi: the network turns unmetered and the system tells its listeners. */
    private void joinWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built from scratch with Wi-Fi transport plus internet, validated and not-metered
        // capabilities; leaving out NOT_METERED would keep the network metered.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Stored for the current active network, so a later capability query returns the Wi-Fi
        // set.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // The older NetworkInfo view is set to connected Wi-Fi as well, so code reading either API
        // sees the same network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing shadow state notifies no one, so each callback the app registered is called by
        // hand, as the system would on a change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        }
    }

    @Test
    public void onAnUnmeteredNetworkTheAppStartsTheCheckIn() {
        // On the mobile network the work MainApplication queued waits.
        driver.run(1500);
        // After 1.5 s on the default network, the service has not reached the server at all.
        assertTrue(server.peers.peers.isEmpty());

        joinWifi();

        // A peer with checkIn set shows the service ran to its check-in once the network became
        // unmetered.
        assertTrue(driver.runUntil(() -> server.peers.peers.size() == 1
                && server.peers.peers.values().iterator().next().checkIn != null, 20000));
    }

    @Test
    public void registersChecksInAndAsksToBeBound() throws Exception {
        PeerApi.Peer peer = checkIn();

        // The key is registered, a token got by signing the server's nonce, then the check-in.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /api.cloud.example/restful/v2/peer/" + peer.uid + "/token?signature=")));
        // The check-in reports Build.MODEL, which under Robolectric is the emulated device's model
        // string.
        assertEquals(android.os.Build.MODEL, peer.checkIn.getString("model"));
        // The binding names the device id stored in setUp.
        assertEquals("talk000042", peer.binding);
        // Verification happens only after a bind push, so a fresh check-in leaves it false.
        assertFalse(peer.verified);
        assertTrue(binding.isCheckedIn());
        assertTrue(binding.isUpgradedToV2());
        assertFalse(binding.isBound());
    }

    @Test
    public void aBindPushCompletesTheBinding() throws Exception {
        PeerApi.Peer peer = checkIn();

        // Delivers the last push the server queued for this peer, which carries the real nonce.
        FcmPush.deliverLast(server.peers.pushes);

        assertTrue(driver.runUntil(binding::isBound, 20000));
        assertTrue(peer.verified);
        // The service is expected to stop itself once bound; null means it is no longer running.
        assertTrue(driver.runUntil(() -> driver.service(BindingService.class) == null, 5000));
        // The next start finds the binding verified and asks for none.
        long puts = server.requests.stream().filter(r -> r.startsWith("PUT /api.cloud.example/restful/v2/peer/" + peer.uid + "/binding")).count();
        // A second start after binding: it should read the binding and stop without writing.
        BindingService.Companion.start(app);
        // Two GETs in all: the first run's and this start's.
        assertTrue(driver.runUntil(() -> server.requests.stream().filter(r -> r.startsWith("GET /api.cloud.example/restful/v2/peer/" + peer.uid + "/binding")).count() == 2, 20000));
        assertTrue(driver.runUntil(() -> driver.service(BindingService.class) == null, 5000));
        // The PUT count is unchanged, so the verified binding was not written again.
        assertEquals(puts, server.requests.stream().filter(r -> r.startsWith("PUT /api.cloud.example/restful/v2/peer/" + peer.uid + "/binding")).count());
        assertTrue(binding.isBound());
    }

    @Test
    public void anExpiredOrForgedBindPushBindsNothing() throws Exception {
        PeerApi.Peer peer = checkIn();

        // Correct nonce, but expiry one second ago: the push is dropped before any request, so
        // after 1 s no POST was made.
        pushBind(System.currentTimeMillis() / 1000 - 1, peer.bindingNonce);
        driver.run(1000);
        assertEquals(0, postedBindings());

        // Expiry ten minutes ahead with a wrong nonce: the phone still posts once, and the
        // server's answer decides.
        pushBind(System.currentTimeMillis() / 1000 + 600, "not-the-nonce");
        assertTrue(driver.runUntil(() -> postedBindings() == 1, 20000));
        // A further 500 ms lets the reply be handled before the flags are checked; neither the
        // peer nor the phone counts as bound.
        driver.run(500);
        assertFalse(peer.verified);
        assertFalse(binding.isBound());
    }
}
