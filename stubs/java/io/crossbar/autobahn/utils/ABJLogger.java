// Stand-in for autobahn-java's logger (that jar is not served). Autobahn takes it off Android,
// which it tells by the JVM vendor; here it logs through android.util.Log like the Android one.
package io.crossbar.autobahn.utils;

public class ABJLogger extends ABALogger {
    public ABJLogger(String tag) {
        super(tag);
    }
}
