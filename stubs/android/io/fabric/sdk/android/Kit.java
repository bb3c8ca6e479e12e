// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric is not served here; it does nothing).
package io.fabric.sdk.android;

public abstract class Kit {
}
