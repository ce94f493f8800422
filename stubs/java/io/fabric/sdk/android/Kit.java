// Stand-in for Fabric's Kit type (not served): a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
