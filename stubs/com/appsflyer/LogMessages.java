/*
 * Stand-in for the AppsFlyer SDK (not served): logs the developer key in use.
 */
package com.appsflyer;

public class LogMessages {
    public static void a(String devKey) {
        AFLogger.b("devKey: " + devKey);
    }
}
