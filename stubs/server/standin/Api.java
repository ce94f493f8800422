// Part of the stand-in server (see StandInServer): one server that the app calls.
package standin;

public abstract class Api {
    /** The hosts in the app's addresses that this Api answers for. */
    public abstract String[] hosts();

    /** The answer, or null for an unknown endpoint (404). */
    public abstract Response handle(Request request) throws Exception;
}
