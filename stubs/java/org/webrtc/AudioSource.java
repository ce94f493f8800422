// Stand-in for WebRTC's AudioSource (media engine not served for this host): no microphone.
package org.webrtc;

public class AudioSource extends MediaSource {
}
