/*
 * Fetches room and ICE connection details from an app server's REST endpoint using a bearer token,
 * and hands the result to a callback. The constructor fixes the URL and falls back to a built-in
 * default host when no app server is given. fetch performs a blocking GET, parses the JSON reply
 * into a ConnectInfo and calls onConnectInfo, or calls onError on an HTTP, I/O or JSON failure.
 * fetchAsync runs fetch on a new thread, so the callback arrives on that thread.
 */
package com.zendavel.rtc.room;

import android.util.Log;

import app.metadata.ServerOverride;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoomConnectInfoFetcher {
  private static final RtcLogger LOG = RtcLogger.getInstance(RoomConnectInfoFetcher.class);
  protected final String url;
  protected final String token;
  protected final ConnectInfoCallback callback;

  /**
   * A plain holder for the parsed reply. Its fields are public and mutable, and either URL list
   * may be null when the reply lacks it.
   */
  class ConnectInfo {
    public String roomToken;
    public List<String> roomUrls;
    public String iceUsername;
    public String icePassword;
    public List<String> iceUrls;
    public ConnectInfo(String roomname, String roomToken, List<String> roomUrls,
                       String iceUsername, String icePassword, List<String> iceUrls) {
      this.roomToken = roomToken;
      this.roomUrls = roomUrls;
      this.iceUsername = iceUsername;
      this.icePassword = icePassword;
      this.iceUrls = iceUrls;
    }
  }

  interface ConnectInfoCallback {
    void onConnectInfo(ConnectInfo info);
    void onError(String error);
  }

  public RoomConnectInfoFetcher(String appserver, String token,
                                ConnectInfoCallback callback) {
    if (appserver != null) {
      this.url = appserver + "/restful/v2/room/connectinfo";
    } else {
      this.url = "https://rtc-master.api.videocloud.example/restful/v2/room/connectinfo";
    }
    this.token = token;
    this.callback = callback;
  }

  /**
   * The \A delimiter matches only at the start of input, so next() returns the whole stream as one
   * string; an empty stream yields "".
   */
  protected static String readStream(InputStream inputStream) {
    Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }

  public void fetchAsync() {
    new Thread(this::fetch).start();
  }

  /**
   * This method blocks on the network, so on Android it must not run on the main thread; use
   * fetchAsync there.
   */
  public void fetch() {
    HttpURLConnection connection = null;
    try {
      LOG.debug("url: " + this.url);
      connection = (HttpURLConnection) new URL(ServerOverride.url(this.url)).openConnection();
      connection.setRequestMethod("GET");
      connection.setUseCaches(false);
      connection.setDoInput(true);
      // Connect and read each time out after 8000 ms. A timeout surfaces as an IOException and is
      // reported through onError.
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("Authorization","Bearer " + token);
      int responseCode = connection.getResponseCode();
      // Any status other than 200 is treated as an error, including other 2xx codes, and the body
      // is then not read.
      if (responseCode != 200) {
        LOG.debug("response " + responseCode + " " + connection.getResponseMessage());
        connection.disconnect();
        this.callback.onError("response code: " + responseCode);
        return;
      }
      String jsonReply = readStream(connection.getInputStream());
      connection.disconnect();
      // The reply carries the room token and ICE credentials, so only its size is logged.
      LOG.debug("response length: " + jsonReply.length());
      JSONObject joReply = new JSONObject(jsonReply);
      // A reply without "room" or "ice_servers" is still accepted: the strings stay empty and the
      // URL lists stay null.
      JSONObject joRoomName = joReply.optJSONObject("room");
      String roomName = "";
      String roomToken = "";
      List<String> roomUrls = null;
      if (joRoomName != null) {
        roomName = joRoomName.optString("name");
        roomToken = joRoomName.optString("token");
        JSONArray jaUrls = joRoomName.optJSONArray("urls");
        if (jaUrls != null) {
          roomUrls = new ArrayList<>();
          for(int i = 0; i < jaUrls.length(); ++i) {
            // Each array entry is turned into a string whatever its JSON type, so a numeric entry
            // 3478 becomes "3478".
            roomUrls.add(jaUrls.get(i).toString());
          }
        }
      }
      String user = "";
      String password = "";
      List<String> iceUrls = null;
      JSONObject joIceServers = joReply.optJSONObject("ice_servers");
      if (joIceServers != null) {
        user = joIceServers.optString("user");
        password = joIceServers.optString("password");
        JSONArray jaUrls = joIceServers.optJSONArray("urls");
        if (jaUrls != null) {
          iceUrls = new ArrayList<>();
          for(int i = 0; i < jaUrls.length(); ++i) {
            iceUrls.add(jaUrls.get(i).toString());
          }
        }
      }
      LOG.debug("roomToken received: " + !roomToken.isEmpty());
      ConnectInfo info = new ConnectInfo(roomName, roomToken, roomUrls, user, password, iceUrls);
      this.callback.onConnectInfo(info);

    } catch (IOException | JSONException e) {
      if (connection != null) {
        connection.disconnect();
      }
      this.callback.onError(Log.getStackTraceString(e));
    }
  }
}
