package com.zendavel.rtc.room;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a room session: holds the local peer, remote peers and listeners; subclasses do the
 * actual join and disconnect.
 */
public abstract class Room {

  protected String name;
  protected String id;
  protected Listener.StatsListener statsListener;
  protected LocalPeer localPeer;
  protected Map<String, RemotePeer> remotePeers = new HashMap<String, RemotePeer>();
  protected final Context context;
  protected final Listener.RoomListener roomListener;
  protected final Listener.RemotePeerListener remotePeerListener;
  protected final Listener.RemoteDataListener remoteDataListener;

  Room(Context context, Listener.RoomListener roomListener, Listener.RemotePeerListener remotePeerListener, Listener.RemoteDataListener remoteDataListener) {
    this.context = context;
    this.roomListener = roomListener;
    this.remotePeerListener = remotePeerListener;
    this.remoteDataListener = remoteDataListener;
  }

  /**
   * @param context The context
   * @param params Connection parameters of creating room
   * @param roomListener The connection listener
   * @param remotePeerListener The peer and video renderer listener
   * @return The room
   */
  public synchronized static Room connect(Context context, final ConnectParameters params,
      final Listener.RoomListener roomListener,
      final Listener.RemotePeerListener remotePeerListener) {
    // Same as the five-argument form with no data channel listener.
    return connect(context, params, roomListener, remotePeerListener, null);
  }

  /**
   * @param context The context
   * @param params Connection parameters of creating room
   * @param roomListener The connection listener
   * @param remotePeerListener The peer and video renderer listener
   * @param remoteDataListener The remote data channel listener
   * @return The room
   */
  public synchronized static Room connect(Context context,
      final ConnectParameters params,
      final Listener.RoomListener roomListener,
      final Listener.RemotePeerListener remotePeerListener,
      final Listener.RemoteDataListener remoteDataListener) {
    // Sets the global log level on every connect, affecting all loggers.
    RtcLogger.setGlobalLevel(7);

    final Room room = new WebRtcRoom(context, roomListener, remotePeerListener, remoteDataListener);
    // The Handler binds to the calling thread's Looper, so connect must run on a thread that has
    // one; both outcomes are posted back to it.
    final Handler handler = new Handler();

    // Fetch the connect info, then join or report the failure on the calling thread.
    new RoomConnectInfoFetcher(params.getBaseUrl(), params.getToken(),
        new RoomConnectInfoFetcher.ConnectInfoCallback() {

      @Override
      public void onConnectInfo(final RoomConnectInfoFetcher.ConnectInfo connectInfo) {
        // join runs on the connecting thread, not on the fetcher's thread.
        handler.post(() -> {
          joinRoom(room, params, connectInfo);
        });
      }

      @Override
      public void onError(final String description) {
        handler.post(() -> {
          // The error description is discarded; the listener always receives
          // ROOM_CREATION_FAILED_EXCEPTION.
          notifyConnectionFailed(roomListener, room);
        });
      }

      private void notifyConnectionFailed(Listener.RoomListener roomListener, Room room) {
        roomListener.onConnectionFailed(room, new RoomException(ErrorCode.ROOM_CREATION_FAILED_EXCEPTION));
      }

      private void joinRoom(Room room, ConnectParameters connectParameters, RoomConnectInfoFetcher.ConnectInfo connectInfo) {
        room.join(connectParameters, connectInfo);
      }
    }).fetchAsync();

    // Returned before the fetch completes, so the room is not joined yet and id, name and
    // localPeer may still be unset.
    return room;
  }

  abstract void join(ConnectParameters connectParams, RoomConnectInfoFetcher.ConnectInfo connectInfo);

  public abstract void disconnect();

  public String getId() {
    return id;
  }

  public LocalPeer getLocalPeer() {
    return localPeer;
  }

  public String getName() {
    return name;
  }

  public Map<String, RemotePeer> getRemotePeers() {
    // Returns the live map, so callers see later changes to it.
    return remotePeers;
  }

  public abstract void registerStatsListener(final Listener.StatsListener statsListener);

  public abstract void unregisterStatsListener();

}
