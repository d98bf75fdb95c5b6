// Stand-in for the Fabric SDK's Kit (crash reporting is not served here): a kit Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
