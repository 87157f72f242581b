/*
 * Scans one barcode with the camera and returns it to the calling activity. The intent can set the
 * barcode formats, which default to 256, and a completion URL template. Detection is set up at
 * once when camera permission is already held, otherwise after the permission result. The preview
 * starts in onResume, stops in onPause and is released in onDestroy. The first frame containing a
 * barcode builds the result intent with createCompletionIntent and finishes the activity.
 */
package li.yapp.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.ew;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import li.yapp.sdk.view.YLCameraSourcePreview;
import li.yapp.sdk.view.YLSupportFragmentActivity;

public class YLBarcodeReaderActivity extends YLSupportFragmentActivity {
//    這個值可以以option的狀態，填入CodeReader的動作，把QR、Code 128、EAN…等放入想要讀取碼也有機能
    public static final String EX_BARCODE_FORMATS = "EX_BARCODE_FORMATS";
    /**
     * Extra holding the completion URL template. The same key returns the filled-in URL in the
     * result.
     */
    public static final String EX_BARCODE_COMPLETION = "EX_BARCODE_COMPLETION";

    public final static String INTENT_RESULT_BARCODE = "INTENT_RESULT_BARCODE";

    private static final String TAG = YLBarcodeReaderActivity.class.getSimpleName();

    private CameraSource cameraSource;
    private YLCameraSourcePreview preview;

    /**
     * Used when the activity has no intent or the intent lacks EX_BARCODE_FORMATS.
     */
    private int barcodeFormats = 256;

    private String completionUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_reader);

        preview = (YLCameraSourcePreview) findViewById(R.id.preview);

        Intent intent = getIntent();
        if (intent != null) {
            barcodeFormats = intent.getIntExtra(EX_BARCODE_FORMATS, 256);
            completionUrl = intent.getStringExtra(EX_BARCODE_COMPLETION);
        }

        //カメラが許可されているか否か
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Detection starts at once only with camera permission. Otherwise it requests permission
        // with code 2, also when a rationale is due. Until granted, cameraSource stays null, so
        // onResume starts no preview.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startBarcodeDetection();
        } else {
            final String[] permissions = new String[]{Manifest.permission.CAMERA};
            boolean shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.CAMERA);
            if (shouldShowRequestRationale) {
                Log.w(TAG, "Camera permission was denied before; requesting it again.");
            }
            ActivityCompat.requestPermissions(this, permissions, 2);
        }
    }

    /**
     * Percent-encodes twice. For example, "a b" becomes "a+b" and then "a%2Bb". If encoding fails,
     * the raw input is returned unchanged.
     */
    public static String encodeTwice(String raw) {
        String result = raw;
        try {
            result = URLEncoder.encode(URLEncoder.encode(raw, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        return result;
    }

    /**
     * Percent-encodes once. For example, "a&b" becomes "a%26b". If encoding fails, the raw input
     * is returned.
     */
    public static String encodeOnece(String raw) {
        String result = raw;
        try {
            result = URLEncoder.encode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        return result;
    }

    public static Intent createCompletionIntent(String barcode, String completionUrl) {
        Intent completionIntent = null;
        // A null or empty barcode yields a null intent, so no result is set.
        if (barcode != null && ! barcode.isEmpty() ) {
            completionIntent = new Intent();

            Bundle b = new Bundle();
            if (completionUrl != null && !completionUrl.isEmpty()) {
                if (completionUrl.contains("##BARCODE_URL_REPLACEMENT##")) {
                    // The placeholder receives the barcode as-is, unencoded. Without a
                    // placeholder, the encoded barcode is appended, so a template ending in
                    // "?code=" and the barcode "A B" give "?code=A+B".
                    completionUrl = completionUrl.replace("##BARCODE_URL_REPLACEMENT##", barcode);
                } else {
                    completionUrl += encodeOnece(barcode);
                }
                b.putString(EX_BARCODE_COMPLETION, completionUrl);
            }
            // The raw barcode is always included. The completion URL is included only when a
            // non-empty template was supplied.
            b.putString(INTENT_RESULT_BARCODE, barcode);
            completionIntent.putExtras(b);
        }
        return completionIntent;
    }

    /**
     * カメラ設定を行う
     */
    @SuppressLint("InlinedApi")
    private void startBarcodeDetection() {
        BarcodeDetector.Builder barcodeDetectorBuilder = new BarcodeDetector.Builder(this);
        int formats = this.barcodeFormats;
        barcodeDetectorBuilder.options.formats = formats;
        // detector backed by the builder's context and format options
        ew detectorImpl = new ew(barcodeDetectorBuilder.context, barcodeDetectorBuilder.options);
        BarcodeDetector barcodeDetector = new BarcodeDetector(detectorImpl, (byte) 0);
        barcodeDetector.processor = new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.detectedItems;
                if(barcodes.size() > 0){
                    // Only the first detected barcode is used, even when one frame contains
                    // several.
                    String barcodeString = barcodes.valueAt(0).rawValue;
                    Intent result = createCompletionIntent(barcodeString, completionUrl);
                    if (result != null) {
                        setResult(RESULT_OK, result);
                    }
                    // Finishes even when no result intent was built. The caller then gets the
                    // default canceled result.
                    YLBarcodeReaderActivity.this.finish();
                }
            }
        };
        // When the detector is not operational, this checks for the sticky low-storage broadcast:
        // registerReceiver with a null receiver just returns the current sticky intent. The toast
        // is only a warning, and setup continues.
        if(!barcodeDetector.nativeDetector.isOperational()){
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
            if(hasLowStorage){
                Toast.makeText(this, "low_storage_error", Toast.LENGTH_LONG).show();
            }
        }
        CameraSource.Builder builder = new CameraSource.Builder(this, barcodeDetector);
        // apply the camera settings and attach the frame processor for the detector
        CameraSource.d(builder.source);
        CameraSource.b(builder.source);
        CameraSource.c(builder.source);
        CameraSource.e(builder.source);
        CameraSource.a(builder.source);
        CameraSource.a(builder.source, builder.source.new zzb(builder.detector));
        // Stored only after the builder is fully configured. onResume starts the preview only once
        // this field is non-null.
        this.cameraSource = builder.source;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        // A missing or outdated Play services install only shows the error dialog. The camera
        // preview is still attempted below.
        if (result != ConnectionResult.SUCCESS) {
            final int RC_HANDLE_GMS = 9001;
            api.getErrorDialog((Activity) this, result, RC_HANDLE_GMS, null).show();
        }
        if (cameraSource != null) {
            try {
                //プレビュー枠の設定
                preview.start(cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // A source that failed to start is released and cleared, so later resumes do not
                // try it again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview is stopped on each pause and released only on destroy, so a resume can
        // restart it.
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is the one used in onCreate. Other codes go to the default handling.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so create the camerasource
            startBarcodeDetection();
            return;
        }
        // Logs the denial, then shows a dialog whose button finishes the activity, since scanning
        // cannot proceed without the camera.
        Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? Integer.valueOf(grantResults[0]) : "(empty)"));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                YLBarcodeReaderActivity.this.finish();
            }
        };
        new AlertDialog.Builder(this)
                .setTitle("Multitracker sample")
                .setMessage("FIXME-string permission")
                .setPositiveButton("FIXME-string ok", listener)
                .show();
    }

}
