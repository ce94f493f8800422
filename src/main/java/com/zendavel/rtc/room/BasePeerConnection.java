/*
 * Abstract base that passes its construction arguments up to PeerCallbacks and also keeps the peer
 * id, context and EGL base in protected fields for subclasses.
 */
package com.zendavel.rtc.room;

import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.webrtc.EglBase;

abstract class BasePeerConnection extends PeerCallbacks {

  protected String peerId;
  protected Context context;
  protected EglBase eglBase;

  public BasePeerConnection(Context context, String peerId, EglBase eglBase, PeerCallbacks.PeerEvents events, PeerCallbacks.PeerStateListener listener, ExecutorService executor) {
    super(context, eglBase, events, listener, executor);
    this.peerId = peerId;
    this.context = context;
    this.eglBase = eglBase;
  }

}
