/*
 * Fixed set of error codes. Each one pairs a numeric code with a readable message, and the leading
 * digit groups them: 1 for tokens, 2 for rooms, 3 for ICE/P2P and 7 for generic errors.
 */
package com.zendavel.rtc.room;

/* package */  enum ErrorCode {
    ACCESS_TOKEN_INVALID_EXCEPTION(10001,"Access token is invalid."),
    /**
     * Streaming errors
     */
    ROOM_CREATION_FAILED_EXCEPTION(20001, "Room creation failed."),

    /**
     * P2P errors
     */
    ICE_SERVERS_INVALID_EXCEPTION(30001, "ICE servers uri is invalid."),
    ICE_CONNECTION_FAILED_EXCEPTION(30002, "ICE connection failed."),

    /**
     * Generic errors
     */
    UNKNOWN_ERROR(70001, "Unknown error.")
    ;

    private int code;
    private String message;

    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
