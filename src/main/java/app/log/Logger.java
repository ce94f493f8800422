package app.log;

/**
 * The call screens' log: static calls handed on to the peer client's logger.
 */
public final class Logger {
    private static final app.peer.Logger log = app.peer.Logger.getLogger(Logger.class);

    private Logger() {
    }

    public static void debug(String message) {
        log.debug(message);
    }

    public static void error(String message) {
        log.error(message, null);
    }
}
