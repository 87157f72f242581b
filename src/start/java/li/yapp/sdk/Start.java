package li.yapp.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;

import contentserver.ContentServer;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, with the content server of stubs/ on this machine, and
 * plays the steps it is given (see README). After each step it prints the activity in front, its
 * fragments and the texts on screen, and saves the screen as target/screen-&lt;n&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the steps travel as a property.
        System.setProperty("start.steps", String.join("\n", args));
        runInHost(Start.class);
    }

    /** Runs the tests of that class in Robolectric and exits with their outcome. */
    static void runInHost(Class<?> tests) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(tests);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String property = System.getProperty("start.steps", "");
        String[] steps = property.isEmpty() ? new String[0] : property.split("\n");
        ContentServer server = ContentServer.startDefault();
        try {
            Host host = new Host();
            int shot = 0;
            boolean launched = false;
            for (String step : steps) {
                if (step.startsWith("code=") || step.startsWith("uri=")) {
                    host.launch(step);
                    launched = true;
                } else if (!launched && step.startsWith("location=")) {
                    // The device knows where it is before the app starts.
                    Host.locate(step.substring(9));
                    continue;
                } else {
                    if (!launched) {
                        host.launch("");
                        launched = true;
                    }
                    host.step(step);
                }
                host.report(++shot, step);
            }
            if (!launched) {
                host.launch("");
                host.report(++shot, "start");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Plays the device: starts the activities the app starts, hands results back, and lets the
     * main looper and the requests settle.
     */
    public static class Host {
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /** The binder that each service gave its first bind, while the service runs. */
        private final Map<String, IBinder> binders = new HashMap<>();
        /** The app's startService and stopService calls, in order: the intent, and true for a start. */
        private final List<Map.Entry<Intent, Boolean>> serviceCalls = new ArrayList<>();
        /** The services that the app started and has not stopped, as the ActivityManager lists them. */
        private final java.util.Set<ComponentName> started = new java.util.LinkedHashSet<>();
        /** The device's media store, which the app saves images to. */
        public final MediaStoreHost mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, android.provider.MediaStore.AUTHORITY);
        /** Intents for other apps (browser, mail, dialer, share), newest last. */
        public final List<Intent> external = new ArrayList<>();
        private int startId;
        private int toasts;
        /** Status-bar notifications already printed. */
        private final java.util.Set<Notification> notified = new java.util.HashSet<>();
        /** Permission requests already printed, of every activity. */
        private final java.util.Set<ShadowActivity.PermissionsRequest> asked = new java.util.HashSet<>();

        /** How long every piece of media lasts on this device (its player decodes none). */
        public static final int MEDIA_DURATION_MS = 30000;

        /** Binds the app's services as the system does: a bind creates the service, a start starts it. */
        public Host() throws Exception {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
            Application app = RuntimeEnvironment.getApplication();
            // The device has Bluetooth LE, switched on.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            BluetoothAdapter.getDefaultAdapter().enable();
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared) {
                Class<?> cls = classOrNull(info.name);
                if (cls != null && Service.class.isAssignableFrom(cls) && !IntentService.class.isAssignableFrom(cls)) {
                    ComponentName component = new ComponentName(app, info.name);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new BoundService(info.name));
                }
            }
            // Robolectric records a bind as a start; the host tells them apart as it hears them.
            Object instrumentation = Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            ReflectionHelpers.setField(instrumentation, "startedServices", new ServiceCalls(true));
            ReflectionHelpers.setField(instrumentation, "stoppedServices", new ServiceCalls(false));
            listRunningServices();
        }

        /** The device's ActivityManager lists the services that run started. */
        private void listRunningServices() {
            List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (ComponentName name : started) {
                android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
                info.service = name;
                info.started = true;
                running.add(info);
            }
            shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }

        /** Robolectric's record of the app's starts or stops, which the host hears in order. */
        private class ServiceCalls extends ArrayList<Intent.FilterComparison> {
            private final boolean start;

            ServiceCalls(boolean start) {
                this.start = start;
            }

            @Override
            public boolean add(Intent.FilterComparison call) {
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getMethodName().equals("bindService")))) {
                    // bindService returns at once; the system creates the service when the main looper reaches it.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> bind(call.getIntent()));
                } else {
                    serviceCalls.add(new java.util.AbstractMap.SimpleEntry<>(call.getIntent(), start));
                }
                return super.add(call);
            }
        }

        /** A bind creates the app's service and asks it for its binder, once while it runs. */
        private void bind(Intent intent) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name != null && classOrNull(name) != null && !binders.containsKey(name)) {
                binders.put(name, service(name).get().onBind(intent));
            }
        }

        /** What a bind hands the app: the binder of the service that runs now. */
        private class BoundService extends android.os.Binder {
            private final String name;

            BoundService(String name) {
                this.name = name;
            }

            @Override
            public android.os.IInterface queryLocalInterface(String descriptor) {
                IBinder binder = binders.get(name);
                return binder == null ? null : binder.queryLocalInterface(descriptor);
            }
        }

        private ServiceController<? extends Service> service(String name) {
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(classOrNull(name).asSubclass(Service.class)).create();
                services.put(name, controller);
            }
            return controller;
        }

        private static Class<?> classOrNull(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        public Activity current() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        /** Launches the splash: code=<c> as the extra, uri=<u> as the URL scheme, else plainly. */
        public void launch(String step) {
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
            }
            for (ActivityController<? extends Activity> controller : stack) {
                controller.destroy();
            }
            stack.clear();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (step.startsWith("code=")) {
                intent.putExtra("code", step.substring(5));
            } else if (step.startsWith("uri=")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(step.substring(4)));
            }
            intent.setClass(RuntimeEnvironment.getApplication(), YLSplashActivity.class);
            start(intent);
            settle();
        }

        public void step(String step) {
            Activity activity = current();
            if (step.startsWith("route=")) {
                YLRouter.redirectToFakeEntry(activity, ((YLSupportFragmentActivity) activity).getRequestCacheObservable(), step.substring(6));
            } else if (step.startsWith("click=")) {
                click(step.substring(6));
            } else if (step.startsWith("tap=")) {
                tap(step.substring(4));
            } else if (step.startsWith("text=")) {
                String[] parts = step.substring(5).split("=", 2);
                ((EditText) find(parts[0], 0)).setText(parts[1]);
            } else if (step.startsWith("key=")) {
                String[] parts = step.substring(4).split("=", 2);
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[1]);
                View view = find(parts[0], 0);
                view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (step.startsWith("link=")) {
                // The WebView in front is tapped on a link to that URL.
                WebView webView = (WebView) findShown(current().getWindow().getDecorView(), WebView.class);
                String url = step.substring(5);
                if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
                    webView.loadUrl(url);
                }
            } else if (step.startsWith("touch=")) {
                swipe(find(step.substring(6), 0), "none");
            } else if (step.startsWith("swipe=")) {
                String[] parts = step.substring(6).split("=", 2);
                String name = parts[0].contains("#") ? parts[0].substring(0, parts[0].indexOf('#')) : parts[0];
                int index = parts[0].contains("#") ? Integer.parseInt(parts[0].substring(parts[0].indexOf('#') + 1)) : 0;
                swipe(find(name, index), parts[1]);
            } else if (step.startsWith("show=")) {
                // The user scrolls until the view is on screen.
                View view = find(step.substring(5), 0);
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            } else if (step.startsWith("wait=")) {
                // Time passes on the device (animations, timers) before it settles again.
                long until = System.currentTimeMillis() + Long.parseLong(step.substring(5));
                while (System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    drawFrame();
                    followStarts();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            } else if (step.startsWith("scan=")) {
                // The camera sees a QR code holding that text.
                if (!CameraSource.scan(Barcode.QR_CODE, step.substring(5))) {
                    throw new IllegalStateException("no camera runs on " + current());
                }
            } else if (step.startsWith("location=")) {
                locate(step.substring(9));
            } else if (step.startsWith("beacon=")) {
                beacon(step.substring(7).split(","));
            } else if (step.startsWith("geofence=")) {
                // The device enters the app's fence of that request id.
                LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
                if (!PlayServicesHost.Geofencing.enter(step.substring(9), manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))) {
                    throw new IllegalStateException("the app has no fence " + step.substring(9));
                }
            } else if (step.startsWith("broadcast=")) {
                // The system broadcasts that action (android.intent.action.BOOT_COMPLETED).
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(step.substring(10)));
            } else if (step.startsWith("push=")) {
                // GCM delivers a message: its data are the step's fields, a=b&c=d.
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
                push.setPackage(RuntimeEnvironment.getApplication().getPackageName());
                push.addCategory(RuntimeEnvironment.getApplication().getPackageName());
                for (String field : step.substring(5).split("&")) {
                    String[] pair = field.split("=", 2);
                    push.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
                }
                RuntimeEnvironment.getApplication().sendBroadcast(push);
                // Google Play services also starts the app's GCM listener services.
                Intent listener = new Intent(push.getAction()).setPackage(push.getPackage()).putExtras(push);
                for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(listener, 0)) {
                    RuntimeEnvironment.getApplication().startService(listener.setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
                }
            } else if (step.equals("home")) {
                // The user leaves the app for the home screen.
                stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
            } else if (step.equals("notification")) {
                // The user taps the newest notification of the status bar.
                List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
                try {
                    shown.get(shown.size() - 1).contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            } else if (step.startsWith("permission=")) {
                answerPermissions(step.substring(11).equals("grant"));
            } else if (step.equals("back")) {
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            settle();
        }

        /** A quick swipe across the middle of the view, toward left, right, up or down; none is a touch. */
        private static void swipe(View view, String direction) {
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
            float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
            // Across most of the screen sideways, a third of the view up or down.
            float distance = dx != 0 ? view.getRootView().getWidth() * 0.8f : view.getHeight() / 3f;
            // A frame passes between the events, so the screen lays out what the moves changed.
            long down = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                        android.view.MotionEvent.ACTION_MOVE, x + dx * distance * i / 5, y + dy * distance * i / 5, 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_UP, x + dx * distance, y + dy * distance, 0));
        }

        /** The user answers the app's last permission request. */
        private static android.app.NotificationManager notificationManager() {
            return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        /**
         * An iBeacon nearby advertises uuid,major,minor[,rssi]: the device's time runs on until the
         * app scans, the scan hears the beacon, and the time runs on until that scan ends.
         */
        private void beacon(String[] fields) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            if (!passUntil(() -> !scanner.getScanCallbacks().isEmpty())) {
                throw new IllegalStateException("the app does not scan");
            }
            UUID uuid = UUID.fromString(fields[0]);
            byte[] record = new byte[30];
            // Flags, then the manufacturer data of an iBeacon: 4c 00 02 15, uuid, major, minor, power.
            ByteBuffer.wrap(record).put(new byte[] {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15})
                    .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                    .putShort((short) Integer.parseInt(fields[1])).putShort((short) Integer.parseInt(fields[2]))
                    .put((byte) -59);
            ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ReflectionHelpers.ClassParameter.from(byte[].class, record));
            int rssi = fields.length > 3 ? Integer.parseInt(fields[3]) : -50;
            ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), scanRecord, rssi,
                    SystemClock.elapsedRealtimeNanos());
            // The Bluetooth stack reports what it hears to each running scan.
            for (android.bluetooth.le.ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            passUntil(() -> scanner.getScanCallbacks().isEmpty());
        }

        /** Runs the device's time on (at most two minutes) until done is true. */
        private boolean passUntil(BooleanSupplier done) {
            long end = SystemClock.uptimeMillis() + 120000;
            while (!done.getAsBoolean()) {
                if (SystemClock.uptimeMillis() > end) {
                    return false;
                }
                if (workersRunning()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                } else {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                followStarts();
            }
            return true;
        }

        /** The device's position fix, "lat,lng", which the location services answer with. */
        public static void locate(String latLng) {
            String[] parts = latLng.split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(parts[0]));
            location.setLongitude(Double.parseDouble(parts[1]));
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(location);
        }

        private void answerPermissions(boolean grant) {
            // The system's question covers the screen: the activity is paused until it is answered.
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            top.windowFocusChanged(false).pause();
            Activity activity = current();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                String permission = request.requestedPermissions[i];
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
                } else {
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                            .setShouldShowRequestPermissionRationale(permission, true);
                }
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            top.resume().windowFocusChanged(true);
        }

        /** The window in front: a dialog that shows, else the activity's. */
        public View front() {
            Dialog dialog = dialog();
            return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        }

        /** The dialog on top of those that the activity in front shows, or null. */
        private Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                android.content.Context context = shown.get(i).getContext();
                while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
                    context = ((android.content.ContextWrapper) context).getBaseContext();
                }
                if (shown.get(i).isShowing() && context == current()) {
                    return shown.get(i);
                }
            }
            return null;
        }

        /** Taps the text on screen (scrolling down to it), through the row or view that takes the tap. */
        private void tap(String text) {
            for (int tries = 0; tries < 30; tries++) {
                View view = findText(front(), text);
                if (view != null) {
                    press(view);
                    return;
                }
                View scrolling = findShown(front(), RecyclerView.class);
                if (scrolling == null || !scrolling.canScrollVertically(1)) {
                    scrolling = findShown(front(), AbsListView.class);
                }
                if (scrolling == null || !scrolling.canScrollVertically(1)) {
                    break;
                }
                if (scrolling instanceof AbsListView) {
                    ((AbsListView) scrolling).scrollListBy(scrolling.getHeight() / 2);
                } else {
                    scrolling.scrollBy(0, scrolling.getHeight() / 2);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            throw new IllegalArgumentException("no text " + text + " on " + current());
        }

        /** Taps the view, or the nearest one around it that takes taps (a list row among them). */
        private static void press(View view) {
            while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null && view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (view != null) {
                view.performClick();
            }
        }

        private static View findText(View view, String text) {
            if (!view.isShown()) {
                return null;
            }
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                // Later children lie on top: the one that takes the tap.
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View found = findText(group.getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private void click(String target) {
            String name = target;
            int index = 0;
            if (target.contains("#")) {
                name = target.substring(0, target.indexOf('#'));
                index = Integer.parseInt(target.substring(target.indexOf('#') + 1));
            }
            View view = find(name, index);
            if (view instanceof AdapterView && target.contains("#")) {
                AdapterView<?> list = (AdapterView<?>) view;
                View row = list.getChildAt(index - list.getFirstVisiblePosition());
                list.performItemClick(row, index, list.getItemIdAtPosition(index));
            } else {
                press(view);
            }
        }

        /**
         * The n-th shown view with that id (or, for views made in code, of that class), or the list
         * when it is the only one.
         */
        private View find(String name, int index) {
            int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "li.yapp.sdk");
            List<View> found = new ArrayList<>();
            collect(front(), id, name, found);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("no view " + name + " on " + current());
            }
            if (found.size() == 1 && found.get(0) instanceof AdapterView) {
                return found.get(0);
            }
            return found.get(index);
        }

        private static View findShown(View view, Class<?> type) {
            if (!view.isShown()) {
                return null;
            }
            if (type.isInstance(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View found = findShown(group.getChildAt(i), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static void collect(View view, int id, String name, List<View> found) {
            if ((id != 0 ? view.getId() == id : view.getClass().getSimpleName().equals(name)) && view.isShown()) {
                found.add(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), id, name, found);
                }
            }
        }

        private void start(Intent intent) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : stack) {
                    controller.destroy();
                }
                stack.clear();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            controller.setup().windowFocusChanged(true);
        }

        /**
         * Runs the main looper until nothing new happens for a while, following the app's starts;
         * a screen that keeps ticking (a countdown) is left after some seconds.
         */
        public void settle() {
            long start = System.currentTimeMillis();
            long lastWork = start;
            long lastTask = start;
            while (System.currentTimeMillis() - start < 6000) {
                // The device's clock runs with the real one, so animations and delayed posts go on.
                // Posts due now or soon (a reload a second later) count as work to come.
                long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
                boolean tasks = !shadowOf(Looper.getMainLooper()).isIdle()
                        || (next != 0 && next - android.os.SystemClock.uptimeMillis() <= 1500);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                drawFrame();
                long now = System.currentTimeMillis();
                if (followStarts() || workersRunning()) {
                    lastWork = now;
                }
                if (tasks) {
                    lastTask = now;
                }
                // Quiet: no work for a while, and no posts either, or only the posts of something
                // that keeps ticking.
                if (now - lastWork >= 800 && (now - lastTask >= 800 || now - lastWork >= 2000)) {
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        private Bitmap frame;

        /**
         * The display draws the window in front, as a device does every frame: scrolls and view
         * animations move on only while they are drawn.
         */
        private void drawFrame() {
            if (current() == null) {
                return;
            }
            View window = front();
            if (window.getWidth() <= 0 || window.getHeight() <= 0) {
                return;
            }
            // The frame's time, which view animations read while they are drawn.
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            if (attachInfo != null) {
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
            }
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(frame));
        }

        /** True while a worker of the app's libraries (requests, image decoding) is at work. */
        private static boolean workersRunning() {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();
                if (thread.getState() == Thread.State.RUNNABLE
                        && (name.startsWith("glide-") || name.startsWith("Rx") || name.startsWith("OkHttp"))) {
                    return true;
                }
            }
            return false;
        }

        private boolean followStarts() {
            if (!serviceCalls.isEmpty()) {
                Map.Entry<Intent, Boolean> call = serviceCalls.remove(0);
                ComponentName component = call.getKey().getComponent();
                if (component != null && classOrNull(component.getClassName()) != null) {
                    if (call.getValue()) {
                        Service service = service(component.getClassName()).withIntent(call.getKey()).startCommand(0, ++startId).get();
                        started.add(component);
                        if (service instanceof IntentService) {
                            // Its worker thread handles the intent before the device goes on.
                            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                        }
                    } else if (started.remove(component)) {
                        services.remove(component.getClassName()).destroy();
                        binders.remove(component.getClassName());
                    }
                    listRunningServices();
                }
                return true;
            }
            Activity top = current();
            if (top == null) {
                return false;
            }
            ShadowActivity shadow = shadowOf(top);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(next);
                return true;
            } else if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                external.add(next);
                System.out.println("external: " + next.getAction() + " " + next.getDataString());
                return true;
            }
            if (top.isFinishing() && stack.size() > 0) {
                ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                finished.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Activity below = current();
                    ShadowActivity.IntentForResult request = shadowOf(below).getNextStartedActivityForResult();
                    // Permission questions went to the system, not to this activity.
                    while (request != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
                        request = shadowOf(below).getNextStartedActivityForResult();
                    }
                    if (request != null) {
                        Intent data = shadow.getResultIntent();
                        System.out.println("result: " + shadow.getResultCode() + " " + (data == null ? "" : data.getExtras()));
                        shadowOf(below).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    stack.get(stack.size() - 1).start().resume().windowFocusChanged(true);
                }
                return true;
            }
            return false;
        }

        /** Prints the screen and saves it as target/screen-n.png. */
        public void report(int n, String step) throws IOException {
            Activity activity = current();
            System.out.println("== step " + n + ": " + step);
            if (activity == null) {
                System.out.println("no activity");
                return;
            }
            System.out.println("activity: " + activity.getClass().getSimpleName());
            if (activity instanceof FragmentActivity) {
                printFragments(((FragmentActivity) activity).getSupportFragmentManager(), "  ");
            }
            View decor = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            texts(decor, texts);
            System.out.println("texts: " + texts);
            for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
                if (notified.add(notification)) {
                    System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && asked.add(request)) {
                System.out.println("permission request " + request.requestCode + ": " + java.util.Arrays.toString(request.requestedPermissions));
            }
            View dialog = front() == decor ? null : front();
            if (dialog != null) {
                System.out.println("dialog: " + texts());
            }
            File file = new File("target/screen-" + n + ".png");
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            drawSurfaces(decor, canvas);
            if (dialog != null) {
                canvas.drawARGB(0x80, 0, 0, 0);
                canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file.getPath());
        }

        /** The screen in front: the innermost routed fragment of the activity's content. */
        public Fragment screen() {
            Fragment fragment = ((FragmentActivity) current()).getSupportFragmentManager().findFragmentById(R.id.content);
            while (fragment != null && fragment.getChildFragmentManager().findFragmentById(R.id.content_fragment) != null) {
                fragment = fragment.getChildFragmentManager().findFragmentById(R.id.content_fragment);
            }
            return fragment;
        }

        /** The texts shown in the window in front. */
        public List<String> texts() {
            List<String> texts = new ArrayList<>();
            texts(front(), texts);
            return texts;
        }

        /** What the SurfaceView in front shows now, or null. */
        public Bitmap surface() {
            View view = findShown(front(), SurfaceView.class);
            return view == null ? null : ((SurfaceScreen) Shadow.extract(view)).frame();
        }

        /** SurfaceViews show what the app last posted to their surfaces (see SurfaceScreen). */
        private static void drawSurfaces(View view, Canvas canvas) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof SurfaceView) {
                Bitmap frame = ((SurfaceScreen) Shadow.extract(view)).frame();
                if (frame != null) {
                    int[] at = new int[2];
                    view.getLocationInWindow(at);
                    canvas.drawBitmap(frame, null, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    drawSurfaces(group.getChildAt(i), canvas);
                }
            }
        }

        private static void printFragments(FragmentManager manager, String indent) {
            for (Fragment fragment : manager.getFragments()) {
                if (fragment == null) {
                    continue;
                }
                System.out.println(indent + "fragment: " + fragment.getClass().getSimpleName()
                        + (fragment.isVisible() ? "" : " (hidden)"));
                printFragments(fragment.getChildFragmentManager(), indent + "  ");
            }
        }

        private static void texts(View view, List<String> texts) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof WebView) {
                ShadowWebView web = shadowOf((WebView) view);
                texts.add("web: " + (web.getLastLoadDataWithBaseURL() != null
                        ? web.getLastLoadDataWithBaseURL().baseUrl + " " + web.getLastLoadDataWithBaseURL().data
                        : web.getLastLoadedUrl()));
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts(group.getChildAt(i), texts);
                }
            }
        }
    }
}
