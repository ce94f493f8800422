/*
 * A checked exception that carries a numeric code, a reason text and a URL, read back through
 * three getters.
 */
package com.zendavel.afotalk.dialog;

public class ApiResponseException extends Exception {

    private int code;
    private String reason;
    private String url;

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getUrl() {
        return url;
    }
}
