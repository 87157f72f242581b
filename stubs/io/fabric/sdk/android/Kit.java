/*
 * Stand-in for Fabric's kit base class (crash reporting, not served).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
