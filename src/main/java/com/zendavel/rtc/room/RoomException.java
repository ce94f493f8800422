/*
 * Exception that takes its message and integer code from an ErrorCode and exposes the code.
 */
package com.zendavel.rtc.room;

public class RoomException extends Exception {

  private final int code;

  RoomException(ErrorCode errorCode) {
    super(errorCode.getMessage());
    code = errorCode.getCode();
  }

  public int getCode() {
    return code;
  }

}
