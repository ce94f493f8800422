/*
 * Splits a dot-separated token and URL-safe Base64-decodes its first two segments as UTF-8 JSON;
 * only the payload object is returned. Fewer than two segments fails on the array index, and
 * invalid JSON in either segment throws JSONException.
 */
package com.zendavel.rtc.room;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

class TokenParser {
  public static ParsedToken parse(String token) throws UnsupportedEncodingException, JSONException {
    String[] tokenSplit = token.split("\\.");
    TokenParser.ParsedToken parsedToken = new TokenParser.ParsedToken();
    // The header segment is parsed but not kept
    new JSONObject(decodeSegment(tokenSplit[0]));
    parsedToken.payload = new JSONObject(decodeSegment(tokenSplit[1]));
    return parsedToken;
  }

  private static String decodeSegment(String segment) throws UnsupportedEncodingException {
    return new String(Base64.decode(segment, Base64.URL_SAFE), "UTF-8");
  }

  public static class ParsedToken {
    public JSONObject payload;

  }
}
