/*
 * Robolectric shadows for Play services classes, plus the GoogleApiClient subclass they hand out.
 * The Builder shadow gathers connection callbacks, and build() copies them into a Client. The
 * Client's connected flag gates FusedLocation.getLastLocation and decides what hasConnectedApi and
 * getConnectionResult report. Geofencing keeps two static maps keyed by request id: addGeofences
 * fills them, removeGeofences trims them, the resetter empties them between tests, and enter reads
 * them to fire a transition. A client must connect before any location is read.
 */
package li.yapp.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Google Play services app of the device (the host, which Robolectric lacks):
 * its services answer the app's served play-services calls. A client built by
 * GoogleApiClient.Builder connects at once and calls back on the main thread; the fused location
 * provider answers with the device's last known location (Robolectric's LocationManager, which the
 * launcher's location step sets); the geofencing service keeps the app's fences and reports
 * entering one as Play services does, by sending the fence's PendingIntent.
 */
public final class PlayServicesHost {
    /**
     * Only the nested classes are used, so the holder has no instances.
     */
    private PlayServicesHost() {
    }

    /** The availability check: services are installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // The context is ignored, so app code that checks availability always goes on to build
            // a client.
            return ConnectionResult.SUCCESS;
        }
    }

    /** GoogleApiClient.Builder: keeps the callbacks and builds a client of the host. */
    @Implements(GoogleApiClient.Builder.class)
    public static class Builder {
        /**
         * The builder being shadowed; returning it keeps the app's fluent builder chain working.
         */
        @RealObject
        private GoogleApiClient.Builder builder;
        /**
         * Each builder has its own shadow, so each builder keeps its own list.
         */
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        public GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return builder;
        }

        @Implementation
        public GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
            // The listener is dropped because Client's connect never fails.
            return builder;
        }

        @Implementation
        public GoogleApiClient build() {
            // Client copies the list, so callbacks added to the builder after build() never reach
            // this client.
            return new Client(callbacks);
        }
    }

    /** The fused location provider (FusedLocationApi). */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class FusedLocation {
        @Implementation
        public Location getLastLocation(GoogleApiClient client) {
            // The app must wait for onConnected, or call blockingConnect, before reading a
            // location.
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is read, so a fix simulated for another provider is not seen
            // here.
            return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    /** The geofencing service (GeofencingApi): the fences the app added, by request id. */
    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class Geofencing {
        /**
         * Both maps are keyed by request id. Re-adding an id replaces its fence and intent but
         * keeps its first insertion position.
         */
        private static final Map<String, Geofence> fences = new LinkedHashMap<>();
        private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

        @Implementation
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            // Every fence of one request shares that request's PendingIntent.
            for (Geofence fence : request.getGeofences()) {
                fences.put(fence.getRequestId(), fence);
                intents.put(fence.getRequestId(), intent);
            }
            return null;
        }

        @Implementation
        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
            // Removing through keySet drops whole entries. Ids that are not present are ignored.
            fences.keySet().removeAll(requestIds);
            intents.keySet().removeAll(requestIds);
            return null;
        }

        /**
         * The maps are static, so without this reset fences would leak from one test into the
         * next.
         */
        @Resetter
        public static void reset() {
            fences.clear();
            intents.clear();
        }

        /**
         * The device enters the fence of that request id at that location: its PendingIntent is
         * sent with the event's extras, as GeofencingEvent.fromIntent reads them. False when the
         * app has no such fence.
         */
        public static boolean enter(String requestId, Location location) {
            Geofence fence = fences.get(requestId);
            if (fence == null) {
                return false;
            }
            // The fence is written to a Parcel and marshalled into a byte array, and the list of
            // these arrays becomes the geofence-list extra. The parcel is recycled only after
            // marshall has produced its bytes.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            ArrayList<byte[]> triggering = new ArrayList<>();
            triggering.add(parcel.marshall());
            parcel.recycle();
            Intent event = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location);
            try {
                intents.get(requestId).send(RuntimeEnvironment.getApplication(), 0, event);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent becomes an unchecked exception, so the calling step
                // fails.
                throw new IllegalStateException(e);
            }
            return true;
        }
    }

    /**
     * Connection state is a single boolean: no binding happens and no service is involved.
     */
    static final class Client extends GoogleApiClient {
        /**
         * Holds its own copy of the builder's callbacks. Register and unregister change only this
         * copy.
         */
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // A second connect while connected does nothing, so callbacks fire once per connect.
            if (connected) {
                return;
            }
            connected = true;
            // Posting to the main looper makes onConnected arrive after connect returns, when the
            // looper next runs. The loop walks a copy, so a callback may unregister itself safely.
            // Re-checking connected means that if callback A calls disconnect, the next callback B
            // is skipped.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    if (connected) {
                        callback.onConnected(null);
                    }
                }
            });
        }

        @Override
        public ConnectionResult blockingConnect() {
            // This sets the flag without posting onConnected to any callback.
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            // The timeout is ignored because connecting is immediate.
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            // Clearing the flag first stops connect from returning early, so the callbacks are
            // posted again.
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Connecting never takes time here, so there is no in-between state.
            return false;
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // Every Api counts as connected once the flag is set.
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            // The result depends only on the flag; a disconnected client reports API_UNAVAILABLE.
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.API_UNAVAILABLE);
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException("no accounts on this host");
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            // Duplicates are allowed: a listener registered twice is called twice, and
            // unregistering removes one occurrence.
            callbacks.add(listener);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            // Failure listeners are never stored.
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            // The flag is the client's only state.
            writer.println(prefix + "connected=" + connected);
        }
    }
}
