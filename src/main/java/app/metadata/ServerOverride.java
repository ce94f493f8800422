package app.metadata;

/**
 * The one setting that points the app's servers at another machine: the system property
 * "afotalk.server" (for example http://127.0.0.1:8080). Unset, every address stays as written;
 * set, https://host/path becomes {setting}/host/path, so each server keeps its own prefix.
 */
public final class ServerOverride {
    public static final String PROPERTY = "afotalk.server";

    private ServerOverride() {
    }

    public static String url(String url) {
        String base = System.getProperty(PROPERTY);
        int start = url.indexOf("://");
        if (base == null || base.isEmpty() || start < 0) {
            return url;
        }
        return base + "/" + url.substring(start + 3);
    }
}
