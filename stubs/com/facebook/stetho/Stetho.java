/*
 * Stand-in for Stetho (a Chrome debugging bridge, not served here): nothing to attach to.
 */
package com.facebook.stetho;

import android.content.Context;

public class Stetho {
    public static void initializeWithDefaults(Context context) {
    }
}
