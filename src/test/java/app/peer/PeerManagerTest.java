package app.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeerManagerTest {
    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper until the callback has an outcome: the result, or the error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object await(java.util.function.Consumer<ResultCallback> call) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        call.accept(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                outcome.set(result == null ? "done" : result);
            }

            @Override
            public void onError(Throwable error) {
                outcome.set(error);
            }
        });
        for (int i = 0; i < 1000 && outcome.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome.get();
    }

    @Test
    public void registersAndChecksInWithASignedNonce() throws Exception {
        PeerManager peer = (PeerManager) await(cb -> PeerManager.connectPeer(context, new HashMap<>(), cb));
        String uid = peer.getCredentials().getUserId();
        assertEquals("done", await(cb -> peer.registerDevice("", cb)));

        assertEquals(android.os.Build.MODEL, server.peers.peers.get(uid).checkIn.getString("model"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /api.cloud.example/restful/v2/peer/" + uid + "/token?signature=")));
        // The next start finds the stored identity, and the server knows it.
        PeerManager again = (PeerManager) await(cb -> PeerManager.connectPeer(context, new HashMap<>(), cb));
        assertEquals(uid, again.getCredentials().getUserId());
    }

    @Test
    public void aNonceSignedWithAnotherKeyGetsNoToken() throws Exception {
        PeerManager peer = (PeerManager) await(cb -> PeerManager.connectPeer(context, new HashMap<>(), cb));
        // The server now holds another key for this peer, so the phone's signature fails.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        server.peers.peers.get(peer.getCredentials().getUserId()).key = generator.genKeyPair().getPublic();

        Object outcome = await(cb -> peer.registerDevice("", cb));
        assertTrue(String.valueOf(outcome), outcome instanceof ApiException);
        assertEquals(403, ((ApiException) outcome).getCode());
        assertEquals(null, server.peers.peers.get(peer.getCredentials().getUserId()).checkIn);
    }
}
