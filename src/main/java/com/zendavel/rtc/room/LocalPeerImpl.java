/*
 * Holds the local side of a room connection: the ICE server list built from the connect info, plus
 * the audio, video and data track wrappers from the connect parameters, each kept in a map keyed
 * by track name. createLocalAudioTracks and createLocalVideoTracks build WebRTC sources and tracks
 * through the factory set up in the constructor and attach them to the wrappers.
 * addLocalAudioTracks and addLocalVideoTracks then add each wrapper's getWebrtcTrack() to a given
 * PeerConnection, and addLocalDataTracks opens one data channel per data track on it.
 * Enabled-state changes from the wrappers reach the TrackStateListener tagged with this peer's id,
 * and release disposes capture resources, data tracks and the peer connection.
 */
package com.zendavel.rtc.room;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

class LocalPeerImpl extends BasePeerConnection implements LocalPeer {
  private static final RtcLogger log = RtcLogger.getInstance(LocalPeerImpl.class);
  /**
   * Forwards a track's enabled change with this peer's id; the null check covers a listener of
   * null passed to the constructor.
   */
  private LocalAudioTrack.AudioEnabledListener audioEnabledListener = new LocalAudioTrack.AudioEnabledListener() {
    @Override
    public void onEnabledChanged(String id, boolean enabled) {
      if (LocalPeerImpl.this.listener != null) {
        LocalPeerImpl.this.listener.onAudioTrackStateChanged(peerId, id, enabled);
      }
    }
  };
  private LocalVideoTrack.VideoEnabledListener videoEnabledListener = new LocalVideoTrack.VideoEnabledListener() {
    @Override
    public void onEnabledChanged(String id, boolean enabled) {
      if (LocalPeerImpl.this.listener != null) {
        LocalPeerImpl.this.listener.onVideoTrackStateChanged(peerId, id, enabled);
      }
    }
  };
  /**
   * Each map stays null when its list in the connect parameters was null, and release sets the
   * video and data maps back to null; a later track with the same name replaces an earlier one.
   */
  private Map<String, LocalAudioTrack> audioTracks;
  private Map<String, LocalVideoTrack> videoTracks;
  private Map<String, LocalDataTrack> dataTracks;
  private List<PeerConnection.IceServer> iceServers;
  private TrackStateListener listener;
  /**
   * Capture helpers and video sources displaced from the base fields by createLocalVideoTracks,
   * kept so release can dispose them.
   */
  private final List<SurfaceTextureHelper> earlierCaptureHelpers = new ArrayList<>();
  private final List<VideoSource> earlierVideoSources = new ArrayList<>();

  public LocalPeerImpl(Context context, String id, EglBase eglBase, ExecutorService executor, PeerCallbacks.PeerEvents events, ConnectParameters tracksInfo, RoomConnectInfoFetcher.ConnectInfo connectInfo, TrackStateListener listener) {
    super(context, id, eglBase, events, null, executor);
    this.listener = listener;
    iceServers = new ArrayList<>();
    // Every URL gets the same username and password from the connect info.
    for (String iceUrl : connectInfo.iceUrls) {
      iceServers.add(new PeerConnection.IceServer(iceUrl, connectInfo.iceUsername, connectInfo.icePassword));
    }
    List<LocalAudioTrack> audioTrackList = tracksInfo.getAudioTracks();
    // A non-null but empty list still sets the flag true and leaves an empty map.
    if (audioTrackList != null) {
      audioEnabled = true;
      audioTracks = new HashMap<>();
      for (LocalAudioTrack audioTrack : tracksInfo.getAudioTracks()) {
        audioTracks.put(audioTrack.getName(), audioTrack);
      }
    }
    log.debug("isAudioTrackEnabled " + audioEnabled);

    List<LocalVideoTrack> videoTrackList = tracksInfo.getVideoTracks();
    if (videoTrackList != null) {
      videoEnabled = true;
      videoTracks = new HashMap<>();
      for (LocalVideoTrack videoTrack : tracksInfo.getVideoTracks()) {
        videoTracks.put(videoTrack.getName(), videoTrack);
      }
    }
    log.debug("isVideoTrackEnabled " + videoEnabled);

    List<LocalDataTrack> dataTrackList = tracksInfo.getDataTracks();
    if (dataTrackList != null) {
      dataEnabled = true;
      dataTracks = new HashMap<>();
      for (LocalDataTrack dataTrack : tracksInfo.getDataTracks()) {
        dataTracks.put(dataTrack.getName(), dataTrack);
      }
    }
    log.debug("isDataTrackEnabled " + dataEnabled);

    rtcEventLogOption = tracksInfo.getRtcEventLogOption();
    // The factory is initialized with default options, after rtcEventLogOption has been set.
    initFactory(new PeerConnectionFactory.Options());
  }

  @Override
  public void addLocalVideoTracks(PeerConnection connection) {
    log.debug("addLocalVideoTracks");
    // videoTracks must be non-null here, so this needs video tracks in the connect parameters and
    // must run before release.
    for (Map.Entry<String, LocalVideoTrack> entry : videoTracks.entrySet()) {
      String id = entry.getKey();
      LocalVideoTrack track = entry.getValue();
      log.debug("name: " + track.getName() + " " + id);
      // The track's name is also its single stream id.
      connection.addTrack(track.getWebrtcTrack(), Collections.singletonList(track.getName()));
    }
  }

  void release() {
    log.debug("release");
    audioTracks = null;
    if (videoTracks != null) {
      // Capturers are released before the earlier helpers and sources they fed are disposed.
      if (!videoTracks.isEmpty()) {
        for (Map.Entry<String, LocalVideoTrack> entry : videoTracks.entrySet()) {
          entry.getValue().releaseCapturer();
        }
      }
    }
    videoTracks = null;
    for (SurfaceTextureHelper helper : earlierCaptureHelpers) {
      helper.dispose();
    }
    earlierCaptureHelpers.clear();
    for (VideoSource source : earlierVideoSources) {
      source.dispose();
    }
    earlierVideoSources.clear();
    if (dataTracks != null) {
      if (!dataTracks.isEmpty()) {
        for (Map.Entry<String, LocalDataTrack> entry : dataTracks.entrySet()) {
          entry.getValue().release();
        }
      }
    }
    dataTracks = null;
    // The peer connection is disposed last, after all track resources.
    disposePeerConnection();
  }

  public List<PeerConnection.IceServer> getIceServers() {
    // Returns the list itself, not a copy.
    return this.iceServers;
  }

  public VideoCapturer getVideoCapturer() {
    return videoCapturer;
  }

  @Override
  public void createLocalAudioTracks() {
    // With no audio tracks configured this does nothing.
    if (audioTracks == null) {
      return;
    }
    log.debug("createLocalAudioTracks");
    for (Map.Entry<String, LocalAudioTrack> entry : audioTracks.entrySet()) {
      String id = entry.getKey();
      LocalAudioTrack track = entry.getValue();
      // Only disabled options add a constraint; for example, echoCancellation false with the rest
      // true yields the single pair googEchoCancellation=false, and enabled options add nothing.
      MediaConstraints audioConstraints = new MediaConstraints();
      AudioOptions audioOptions = track.audioOptions;
      if (!audioOptions.echoCancellation) {
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
      }
      if (!audioOptions.autoGainControl) {
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
      }
      if (!audioOptions.highPassFilter) {
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
      }
      if (!audioOptions.noiseSuppression) {
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
      }
      // The audioSource field is overwritten on each pass, so it ends up holding the last track's
      // source.
      audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
      // The WebRTC track id is the map key, which is the track's name.
      org.webrtc.AudioTrack audioTrack = peerConnectionFactory.createAudioTrack(id, audioSource);
      log.debug("name: " + id + " id: " + audioTrack.id());
      track.attachTrack(audioTrack, this.executor, audioEnabledListener);
    }
  }

  @Override
  public void createLocalVideoTracks() {
    log.debug("createLocalVideoTracks");
    if (videoTracks == null) {
      return;
    }
    log.debug("createLocalVideoTracks");
    for (Map.Entry<String, LocalVideoTrack> entry : videoTracks.entrySet()) {
      String id = entry.getKey();
      LocalVideoTrack track = entry.getValue();
      VideoCapturer capturer = track.getCapturer();
      // A track with no capturer is skipped and gets no WebRTC track; the remaining tracks are
      // still processed.
      if (capturer == null) {
        log.error("Cannot get video capturer of track " + id);
        continue;
      }
      // Before the fields are replaced, the previous helper and source are saved for release; with
      // two video tracks, the first track's pair moves into the lists.
      if (surfaceTextureHelper != null) {
        earlierCaptureHelpers.add(surfaceTextureHelper);
      }
      if (videoSource != null) {
        earlierVideoSources.add(videoSource);
      }
      // Each track gets its own capture thread helper, sharing this peer's EGL context.
      surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
      videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast());
      capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
      int width = track.constraints.getDimensions().width;
      int height = track.constraints.getDimensions().height;
      log.debug("createLocalVideoTracks, " + width + ", " + height + ", 30");
      // Capture uses the track's dimensions at a fixed 30 fps; for example, 1280x720 gives
      // startCapture(1280, 720, 30).
      capturer.startCapture(width, height, 30);
      org.webrtc.VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(id, videoSource);
      log.debug("name: " + id + " id: " + videoTrack.id());
      track.attachTrack(videoTrack, this.executor, videoEnabledListener);
    }
  }

  @Override
  public Map<String, LocalAudioTrack> getAudioTracks() {
    return audioTracks;
  }

  @Override
  public Map<String, LocalDataTrack> getDataTracks() {
    return dataTracks;
  }

  @Override
  public String getId() {
    return peerId;
  }

  @Override
  public Map<String, LocalVideoTrack> getVideoTracks() {
    return videoTracks;
  }

  @Override
  public void addLocalDataTracks(String connectionId, PeerConnection connection) {
    log.debug("addLocalDataTracks, id: " + connectionId);
    // dataTracks must be non-null; one channel is created per track on this connection, and
    // connectionId lets the track keep its channels apart per connection.
    for (Map.Entry<String, LocalDataTrack> entry : dataTracks.entrySet()) {
      LocalDataTrack track = entry.getValue();
      log.debug("name: " + track.name);
      DataTrackOptions options = track.options;
      DataChannel.Init dcInit = new DataChannel.Init();
      dcInit.ordered = options.ordered;
      // The packet lifetime option maps onto the maximum retransmit time.
      dcInit.maxRetransmitTimeMs = options.maxPacketLifeTime;
      dcInit.maxRetransmits = options.maxRetransmits;
      DataChannel dc = connection.createDataChannel(track.name, dcInit);
      track.attachChannel(connectionId, dc);
    }
  }

  @Override
  public void addLocalAudioTracks(PeerConnection connection) {
    log.debug("addLocalAudioTracks");
    // audioTracks must be non-null, so audio tracks must be configured; this adds the tracks
    // createLocalAudioTracks attached.
    for (Map.Entry<String, LocalAudioTrack> entry : audioTracks.entrySet()) {
      String id = entry.getKey();
      LocalAudioTrack track = entry.getValue();
      log.debug("name: " + track.getName() + " " + id);
      connection.addTrack(track.getWebrtcTrack(), Collections.singletonList(track.getName()));
    }
  }
}
