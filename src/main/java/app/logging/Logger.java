package app.logging;

/**
 * The data layer's log of failed requests, handed on to the peer client's logger.
 */
public final class Logger {
    private static final app.peer.Logger log = app.peer.Logger.getLogger(Logger.class);

    private Logger() {
    }

    public static void log(String message) {
        log.warn(String.valueOf(message));
    }
}
