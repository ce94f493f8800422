/*
 * Checked exception that keeps a numeric code. Its message has the form "<account> <sender>:
 * <code> <message>", for example "a b: 404 missing".
 */
package app.peer;

@SuppressWarnings("serial")
public class CallException extends Exception {

    private int code;

    public CallException(String accountName, String sender, int code, String message) {
        super(accountName + " " + sender + ": " + code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
