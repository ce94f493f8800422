// Stand-in for WebRTC's EglBase (the media engine is not served for this host): the shared
// rendering context of the video views. No frames are drawn here, so it holds no EGL state.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
