// Stand-in for WebRTC's CapturerObserver (media engine not served for this host): nothing is
// captured, so nothing is reported.
package org.webrtc;

public interface CapturerObserver {
}
