/*
 * Stand-in for the vision API's camera source (a camera device; not served), with the members as
 * the app calls them. This host has no camera: while a source runs, the frames it would see are
 * handed in through scan(), and its frame processor passes them to the detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;

public class CameraSource {
    private static CameraSource running;

    private zzb processor;
    private boolean autoFocus;
    private int facing;
    private float fps;

    /** The frame processor, which feeds the detector. */
    public class zzb {
        private final Detector<Barcode> detector;

        public zzb(Detector<?> detector) {
            this.detector = (Detector<Barcode>) detector;
        }

        void process(Barcode barcode) {
            SparseArray<Barcode> items = new SparseArray<>();
            items.put(0, barcode);
            detector.receiveFrame(items);
        }
    }

    /** Sets the frame processor. */
    public static void a(CameraSource source, zzb processor) {
        source.processor = processor;
    }

    /** Turns autofocus on. */
    public static void a(CameraSource source) {
        source.autoFocus = true;
    }

    /** Uses the back camera. */
    public static void b(CameraSource source) {
        source.facing = 0;
    }

    /** Frames per second. */
    public static void c(CameraSource source) {
        source.fps = 15f;
    }

    /** Preview size. */
    public static void d(CameraSource source) {
    }

    /** Focus mode. */
    public static void e(CameraSource source) {
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        running = this;
        return this;
    }

    public void stop() {
        if (running == this) {
            running = null;
        }
    }

    public void release() {
        stop();
    }

    /**
     * The camera sees a barcode: the running source's processor detects it. False when no source
     * runs.
     */
    public static boolean scan(int format, String rawValue) {
        CameraSource source = running;
        if (source == null || source.processor == null) {
            return false;
        }
        source.processor.process(new Barcode(format, rawValue));
        return true;
    }

    public static class Builder {
        /** The detector that the frames go to. */
        public final Detector<?> detector;
        /** The source being built. */
        public final CameraSource source = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }
    }
}
