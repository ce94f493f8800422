/*
 * Drives one WebRTC peer connection for a room peer, along with the factory and media sources it
 * draws on. Calls such as createOffer, applyDescription and the candidate methods post a task to
 * the shared executor, and those tasks skip their work while the connection is null, that is
 * before initialize's task has run or after closePeerConnection. Remote candidates wait in a queue
 * until the remote description is set, then are drained into the connection. WebRTC's callbacks
 * pass through three inner observers to the PeerConnectionObserver, and two daemon timers post
 * stats polling and the event log's stop back onto the executor.
 */
package com.zendavel.rtc.room;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;

/**
 * One WebRTC peer connection and the factory its media comes from. Every call into WebRTC runs on
 * the executor shared by the room's peers, and WebRTC's events reach the PeerConnectionObserver.
 * Subclasses say which local tracks exist and how they are added to a connection.
 */
abstract class PeerCallbacks {
  private static final RtcLogger log = RtcLogger.getInstance(PeerCallbacks.class);

  /**
   * The settings a room's peer connections are made with.
   */
  static class PeerEvents {
    final int maxVideoBitrate;
    final int maxAudioBitrate;

    PeerEvents(int maxVideoBitrate, int maxAudioBitrate) {
      this.maxVideoBitrate = maxVideoBitrate;
      this.maxAudioBitrate = maxAudioBitrate;
    }
  }

  /**
   * Told of the connection's state changes; the room's peers pass none.
   */
  interface PeerStateListener {
  }

  protected final PeerEvents options;
  protected ExecutorService executor;
  protected PeerConnectionFactory peerConnectionFactory;
  protected PeerConnection peerConnection;
  protected PeerSetup peerSetup;
  /**
   * Which kinds of local track initialize adds to a new connection; attachLocalMedia copies them
   * from the peer that owns the media.
   */
  protected boolean audioEnabled;
  protected boolean videoEnabled;
  protected boolean dataEnabled;
  protected boolean audioDefaultEnabled;
  protected AudioSource audioSource;
  protected VideoSource videoSource;
  protected SurfaceTextureHelper surfaceTextureHelper;
  protected VideoCapturer videoCapturer;
  /**
   * When non-null, initialize starts an event log for the connection, taking its output directory
   * and maximum recording time from here.
   */
  protected RtcEventLogOption rtcEventLogOption;

  private PeerConnectionObserver observer;
  /**
   * Remote candidates that arrived before the remote description. Non-null means still queueing,
   * and drainCandidates sets it to null for good. It is read and written only inside executor
   * tasks.
   */
  private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
  private Timer statsTimer;
  private File logFile;
  private Timer rtcLogTimer;
  private long rtcLogTimeMillis;

  PeerCallbacks(Context context, EglBase eglBase, PeerEvents events, PeerStateListener listener, ExecutorService executor) {
    this.options = events;
    this.executor = executor;
  }

  public abstract void addLocalAudioTracks(PeerConnection peerConnection);

  public abstract void addLocalVideoTracks(PeerConnection peerConnection);

  public abstract void addLocalDataTracks(String dataChannelLabel, PeerConnection peerConnection);

  public abstract void createLocalAudioTracks();

  public abstract void createLocalVideoTracks();

  /**
   * Makes the factory and then the local tracks, on the calling thread, so that connections made
   * afterwards can add them.
   */
  void initFactory(PeerConnectionFactory.Options factoryOptions) {
    peerConnectionFactory = PeerConnectionFactory.builder().setOptions(factoryOptions).createPeerConnectionFactory();
    createLocalAudioTracks();
    createLocalVideoTracks();
  }

  /**
   * A connection of this peer sends the local peer's tracks, made by its factory.
   */
  void attachLocalMedia(PeerCallbacks localMedia) {
    // Takes the other peer's factory instead of building one, so initialize creates this
    // connection from it, with the same enabled kinds and event log option.
    peerConnectionFactory = localMedia.peerConnectionFactory;
    audioEnabled = localMedia.audioEnabled;
    videoEnabled = localMedia.videoEnabled;
    dataEnabled = localMedia.dataEnabled;
    rtcEventLogOption = localMedia.rtcEventLogOption;
  }

  void setObserver(PeerConnectionObserver observer) {
    this.observer = observer;
  }

  void setVideoCapturer(VideoCapturer videoCapturer) {
    this.videoCapturer = videoCapturer;
  }

  /**
   * Creates the connection with the local tracks and, when event logging is on, starts its log.
   * The renderers are unused: remote tracks get theirs through RemoteVideoTrack.
   */
  void initialize(VideoSink localRender, List<VideoSink> remoteSinks, VideoCapturer videoCapturer, PeerSetup peerSetup) {
    this.videoCapturer = videoCapturer;
    this.peerSetup = peerSetup;
    // The connection is made on the executor, so peerConnection stays null until this task runs,
    // and tasks that run before it find it null and do nothing.
    executor.execute(() -> {
      PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(peerSetup.iceServers);
      peerConnection = peerConnectionFactory.createPeerConnection(config, connectionObserver);
      if (audioEnabled) {
        addLocalAudioTracks(peerConnection);
      }
      if (videoEnabled) {
        addLocalVideoTracks(peerConnection);
      }
      if (dataEnabled) {
        addLocalDataTracks(null, peerConnection);
      }
      // Started inside the same task, after the tracks are added, so the connection already exists
      // when the log is attached.
      if (rtcEventLogOption != null) {
        startRtcEventLog();
      }
    });
  }

  private void startRtcEventLog() {
    rtcLogTimeMillis = System.currentTimeMillis();
    // Each start writes a fresh file named event_log_ plus the start millis in the configured
    // directory. logFile is assigned before the open, so it stays set even when the open throws.
    logFile = new File(rtcEventLogOption.getRtcEventLogOutputDir(), "event_log_" + rtcLogTimeMillis + ".log");
    try {
      ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_WRITE
          | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
      // A negative maximum recording time leaves the log unlimited.
      long maxTime = rtcEventLogOption.getMaxRecordingTime();
      // detachFd hands the raw descriptor over, so the ParcelFileDescriptor no longer owns or
      // closes it.
      peerConnection.startRtcEventLog(descriptor.detachFd(), -1);
      if (maxTime >= 0) {
        // A daemon timer whose task only posts the stop onto the executor, where the other
        // connection calls run. With maxTime 60000 the log stops about a minute after it started;
        // with 0 it stops at once.
        rtcLogTimer = new Timer("rtc-event-log", true);
        rtcLogTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            executor.execute(() -> {
              if (peerConnection != null) {
                peerConnection.stopRtcEventLog();
              }
            });
          }
        }, maxTime);
      }
    } catch (IOException e) {
      log.errorWithTrace("Failed to start the RTC event log.", e);
    }
  }

  String getLogFilePath() {
    return logFile != null ? logFile.getAbsolutePath() : null;
  }

  long getRtcLogTimeMillis() {
    return rtcLogTimeMillis;
  }

  void createOffer() {
    executor.execute(() -> {
      if (peerConnection != null) {
        peerConnection.createOffer(sdpObserver, new MediaConstraints());
      }
    });
  }

  void createAnswer() {
    executor.execute(() -> {
      if (peerConnection != null) {
        peerConnection.createAnswer(sdpObserver, new MediaConstraints());
      }
    });
  }

  /**
   * Sets the remote description; candidates that came before it are added once it is set.
   */
  void applyDescription(SessionDescription sdp) {
    executor.execute(() -> {
      if (peerConnection != null) {
        // Success goes to remoteSdpObserver, which drains the queued candidates; a failure goes to
        // reportError.
        peerConnection.setRemoteDescription(remoteSdpObserver, sdp);
      }
    });
  }

  void addRemoteIceCandidate(IceCandidate candidate) {
    executor.execute(() -> {
      if (peerConnection == null) {
        return;
      }
      // Until the first remote description is set the queue is non-null, so the candidate is held
      // for the drain; after the drain, candidates go straight into the connection.
      if (queuedRemoteCandidates != null) {
        queuedRemoteCandidates.add(candidate);
      } else {
        peerConnection.addIceCandidate(candidate);
      }
    });
  }

  void addIceCandidate(IceCandidate candidate) {
    addRemoteIceCandidate(candidate);
  }

  /**
   * Handles a "remove-candidates" message: the queued candidates go in first, then the batch is
   * taken out of the connection.
   */
  void addIceCandidates(IceCandidate[] candidates) {
    executor.execute(() -> {
      if (peerConnection == null) {
        return;
      }
      // Draining only when a remote description exists keeps the queue's rule: without one,
      // candidates stay queued and only the removal reaches the connection.
      if (peerConnection.getRemoteDescription() != null) {
        drainCandidates();
      }
      peerConnection.removeIceCandidates(candidates);
    });
  }

  private void drainCandidates() {
    // Takes effect once: nulling the queue makes later calls no-ops and sends later candidates
    // straight to the connection.
    if (queuedRemoteCandidates != null) {
      for (IceCandidate candidate : queuedRemoteCandidates) {
        peerConnection.addIceCandidate(candidate);
      }
      queuedRemoteCandidates = null;
    }
  }

  void setMaxVideoBitrate(int maxBitrateKbps) {
    executor.execute(() -> setMaxBitrate(MediaStreamTrack.VIDEO_TRACK_KIND, maxBitrateKbps));
  }

  void setMaxAudioBitrate(int maxBitrateKbps) {
    executor.execute(() -> setMaxBitrate(MediaStreamTrack.AUDIO_TRACK_KIND, maxBitrateKbps));
  }

  /**
   * Caps every sender of that kind; zero or less removes the cap.
   */
  private void setMaxBitrate(String kind, int maxBitrateKbps) {
    if (peerConnection == null) {
      return;
    }
    for (RtpSender sender : peerConnection.getSenders()) {
      if (sender.track() != null && kind.equals(sender.track().kind())) {
        RtpParameters parameters = sender.getParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
          // Every encoding of the sender gets the same cap in bits per second, so 500 kbps becomes
          // 500000; 0 or a negative value gives null, which lifts the cap.
          encoding.maxBitrateBps = maxBitrateKbps > 0 ? maxBitrateKbps * 1000 : null;
        }
        sender.setParameters(parameters);
      }
    }
  }

  /**
   * Collects the connection's stats every periodMs, or stops collecting.
   */
  void scheduleStatsCollection(boolean enable, int periodMs) {
    // Any running timer is cancelled first, so repeated calls leave at most one poll running.
    // Because enable false returns here, closePeerConnection can pass a period of 0.
    if (statsTimer != null) {
      statsTimer.cancel();
      statsTimer = null;
    }
    if (!enable) {
      return;
    }
    // Timer.schedule needs a positive period, so enabling with periodMs 0 or less throws
    // IllegalArgumentException. The first poll runs at once, and each tick only posts to the
    // executor.
    statsTimer = new Timer("stats", true);
    statsTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        executor.execute(() -> {
          if (peerConnection != null && observer != null) {
            peerConnection.getStats(report -> observer.onStatsReport(report));
          }
        });
      }
    }, 0, periodMs);
  }

  /**
   * Stops stats and the event log and closes the connection; the observer hears of it last.
   */
  void closePeerConnection() {
    // The timers stop on the calling thread right away, while the connection itself is closed
    // later in an executor task.
    scheduleStatsCollection(false, 0);
    if (rtcLogTimer != null) {
      rtcLogTimer.cancel();
    }
    executor.execute(() -> {
      if (peerConnection != null) {
        // logFile is set only by startRtcEventLog, so the stop is skipped when no log was begun.
        if (logFile != null) {
          peerConnection.stopRtcEventLog();
        }
        peerConnection.dispose();
        // Nulling the field turns the later guarded tasks into no-ops, and a second close skips
        // the dispose.
        peerConnection = null;
      }
      // The observer is told even when the connection was already gone, so with an observer set,
      // each close call yields one onPeerConnectionClosed.
      if (observer != null) {
        observer.onPeerConnectionClosed();
      }
    });
  }

  /**
   * Releases the local media and the factory, after the connections that used them.
   */
  void disposePeerConnection() {
    executor.execute(() -> {
      if (audioSource != null) {
        audioSource.dispose();
        audioSource = null;
      }
      if (videoSource != null) {
        videoSource.dispose();
        videoSource = null;
      }
      if (surfaceTextureHelper != null) {
        surfaceTextureHelper.dispose();
        surfaceTextureHelper = null;
      }
      if (peerConnectionFactory != null) {
        peerConnectionFactory.dispose();
        peerConnectionFactory = null;
      }
    });
  }

  private final SdpObserver sdpObserver = new SdpObserver() {
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
      executor.execute(() -> {
        if (peerConnection != null) {
          // Passing this sends a failure to set the description to onSetFailure; onSetSuccess is
          // empty. The observer gets the description as soon as the set is requested, without
          // waiting for it to succeed.
          peerConnection.setLocalDescription(this, sdp);
          observer.onLocalDescription(sdp);
        }
      });
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
      reportError("createSDP error: " + error);
    }

    @Override
    public void onSetFailure(String error) {
      reportError("setSDP error: " + error);
    }
  };

  /**
   * Once the remote description is in place, the candidates held back for it go in.
   */
  private final SdpObserver remoteSdpObserver = new SdpObserver() {
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
      // The drain is posted to the executor because the queue is only touched there; the null
      // check covers a close that ran in between.
      executor.execute(() -> {
        if (peerConnection != null) {
          drainCandidates();
        }
      });
    }

    @Override
    public void onCreateFailure(String error) {
      reportError("createSDP error: " + error);
    }

    @Override
    public void onSetFailure(String error) {
      reportError("setSDP error: " + error);
    }
  };

  private void reportError(String description) {
    log.error(description);
    if (observer != null) {
      observer.onPeerConnectionError(description);
    }
  }

  /**
   * These callbacks come on WebRTC's thread and call the observer without a null check, so
   * setObserver has to run before initialize creates the connection.
   */
  private final PeerConnection.Observer connectionObserver = new PeerConnection.Observer() {
    @Override
    public void onIceCandidate(IceCandidate candidate) {
      observer.onIceCandidate(candidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
      observer.onIceCandidatesRemoved(candidates);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
      log.debug("IceConnectionState: " + state);
      // Only CONNECTED, DISCONNECTED and FAILED are acted on; NEW, CHECKING, COMPLETED and CLOSED
      // are only logged.
      if (state == PeerConnection.IceConnectionState.CONNECTED) {
        observer.onIceConnected();
      } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
        observer.onIceDisconnected();
      } else if (state == PeerConnection.IceConnectionState.FAILED) {
        reportError("ICE connection failed.");
      }
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState state) {
      log.debug("PeerConnectionState: " + state);
      // The same three states are passed on for the overall connection, with FAILED reported as an
      // error rather than as a state.
      if (state == PeerConnection.PeerConnectionState.CONNECTED) {
        observer.onConnected();
      } else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) {
        observer.onDisconnected();
      } else if (state == PeerConnection.PeerConnectionState.FAILED) {
        reportError("DTLS connection failed.");
      }
    }

    @Override
    public void onAddStream(MediaStream stream) {
      observer.onAddStream(stream);
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
      observer.onRemoveStream(stream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
      observer.onDataChannel(dataChannel);
    }
  };
}
