/*
 * Stand-in for the Marketing Cloud SDK (not served): its version, as the User-Agent names it.
 */
package com.salesforce.marketingcloud.util;

public final class SdkVersion {
    private SdkVersion() {
    }

    public static String getVersion() {
        return "5.0.0";
    }
}
