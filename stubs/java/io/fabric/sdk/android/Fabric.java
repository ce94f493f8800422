// Stand-in for Fabric (not served), the crash-report SDK's entry point: with() keeps the kits and
// sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(Arrays.asList(kits));
        return singleton;
    }
}
