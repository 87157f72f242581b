/*
 * Stand-in for the vision API's barcode (not served): the format and the raw value read.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    /** The format. */
    public final int a;
    /** The raw value. */
    public final String c;

    public Barcode(int format, String rawValue) {
        a = format;
        c = rawValue;
    }
}
