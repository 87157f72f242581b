/*
 * Stand-in for the vision API's native barcode detector (an internal class of Play services, not
 * served), named as the app calls it.
 */
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.vision.barcode.BarcodeDetector;

public class ew {
    private final BarcodeDetector.Options options;

    public ew(Context context, BarcodeDetector.Options options) {
        this.options = options;
    }

    /** Whether the detector is ready; this one needs no download. */
    public boolean isOperational() {
        return true;
    }

    public int formats() {
        return options.formats == 0 ? ~0 : options.formats;
    }
}
