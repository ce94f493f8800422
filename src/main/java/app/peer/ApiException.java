/*
 * Raised by RequestSender when a JSON reply carries a nonzero error field.
 */
package app.peer;

public class ApiException extends CallException {
    public ApiException(String method, String url, int code, String reason) {
        super(method, url, code, reason);
    }
}
