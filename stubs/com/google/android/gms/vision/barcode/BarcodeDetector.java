/*
 * Stand-in for the vision API's barcode detector (not served), with the members as the app calls
 * them: it keeps the barcodes of the formats it was built for.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.internal.ew;
import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {
    /** The native detector. */
    public final ew nativeDetector;

    public BarcodeDetector(ew detector, byte unused) {
        nativeDetector = detector;
    }

    @Override
    public void receiveFrame(SparseArray<Barcode> items) {
        SparseArray<Barcode> accepted = new SparseArray<>();
        for (int i = 0; i < items.size(); i++) {
            if ((items.valueAt(i).format & nativeDetector.formats()) != 0) {
                accepted.put(items.keyAt(i), items.valueAt(i));
            }
        }
        super.receiveFrame(accepted);
    }

    public static class Options {
        /** The barcode formats to detect, as a bit set. */
        public int formats = 0;
    }

    public static class Builder {
        public final Context context;
        public final Options options = new Options();

        public Builder(Context context) {
            this.context = context;
        }
    }
}
