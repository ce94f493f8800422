package com.zendavel.videocall;

import com.zendavel.videocall.data.History;
import com.zendavel.videocall.data.source.local.VideoCallDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** What the call module stored, as the call tests read it. */
public final class CallModule {
    private CallModule() {
    }

    /** The status of the session in the call history, read off the main thread as Room wants. */
    public static String history(String session) {
        AtomicReference<String> status = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            for (History h : VideoCallDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).historyDao().getHistory()) {
                if (h.getSession().equals(session)) {
                    status.set(h.getStatus());
                }
            }
        });
        reader.start();
        try {
            reader.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return status.get();
    }
}
