/*
 * Stand-in for Google Play services' vision API (a camera device and its detectors; not served in
 * a form this code can use), with the members as the app calls them: a detector hands the items
 * found in a frame to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    /** The processor of this detector's results. */
    public Processor<T> processor;

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        /** The items detected, by id. */
        public final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> items) {
            detectedItems = items;
        }
    }

    /** Detects the items of one frame and hands them to the processor. */
    public void receiveFrame(SparseArray<T> items) {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }
}
