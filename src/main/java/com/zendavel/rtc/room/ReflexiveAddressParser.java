/*
 * Returns the connection address of an ICE candidate only when its candidate line marks it as
 * server- or peer-reflexive, and null otherwise.
 */
package com.zendavel.rtc.room;

import org.webrtc.IceCandidate;

class ReflexiveAddressParser {

  static String getReflexiveAddress(IceCandidate iceCandidate) {
    String sdp = iceCandidate.sdp;

    String[] tokens = sdp.split(" ");
    int i=0;
    String foundation = tokens[i++];
    String component = tokens[i++];
    String transport = tokens[i++];
    String priority = tokens[i++];
    String connectionAddress = tokens[i++];
    String candidatePort = tokens[i++];
    // tokens[6] is the literal "typ"
    String candidateType = tokens[7];
    if("srflx".equals(candidateType) || "prflx".equals(candidateType)) {
      return connectionAddress;
    } else {
      return null;
    }
  }
}
