/*
 * Registers circular enter-geofences with Google Play services for notification entries whose
 * category marks them as geofence type. connectGeoFence stores the entries and connects or
 * reconnects a GoogleApiClient; onConnected removes earlier fences, parses each geofence region,
 * saves the new id list in defaults and registers the fences with a PendingIntent to
 * YLGeoFenceIntentService carrying all entries as JSON. One static instance is shared, and
 * getInstance swaps its context on each call.
 */
package li.yapp.sdk.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.service.YLGeoFenceIntentService;
import li.yapp.sdk.util.YLGsonUtil;

public class YLGeoFence implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    /**
     * Ids recorded in the last onConnected; persisted so they can be removed after a restart too.
     */
    private List<String> requestIds = new ArrayList<String>();
    private GoogleApiClient googleApiClient;
    /**
     * The constructor also assigns this, so the most recently constructed object becomes the
     * shared one.
     */
    private static YLGeoFence instance;
    /**
     * Set by connectGeoFence before any client exists, since only that method creates the client
     * whose connection triggers onConnected.
     */
    private List<YLNotifyNotificationJSON.Entry> entries;

    public YLGeoFence(Context context) {
        this.context = context;
        instance = this;
    }

    public static YLGeoFence getInstance(Context context) {
        if (instance == null) {
            instance = new YLGeoFence(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * A first call builds and connects the client; later calls disconnect and reconnect it so
     * onConnected runs again with the new entries.
     */
    public void connectGeoFence(List<YLNotifyNotificationJSON.Entry> entries) {
        this.entries = entries;
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this).build();
            googleApiClient.connect();
        } else {
            googleApiClient.disconnect(); // 一先ず解除
            googleApiClient.connect();
        }
    }

    /**
     * Reconnecting triggers onConnected, which removes and re-registers fences for the stored
     * entries.
     */
    public void resume() {
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    public void pause() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Removes both this session's ids and ids saved from an earlier run, which matters after a
     * restart when requestIds starts empty. The in-memory list is cleared even with no client; the
     * saved list is replaced only later in onConnected.
     */
    public void removeOldGeofence() {
        if (googleApiClient != null) {// 削除
            if (requestIds.size() > 0) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, requestIds);
            }
            List<String> oldIds = YLDefaultManager.getInstance(context).getStringArray("DEFAULTS_GEOFENCE_REQUEST_IDS");
            if (oldIds.size() > 0) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, oldIds);
            }
        }
        requestIds.clear();
    }

    @Override
    public void onConnected(Bundle bundle) {
        removeOldGeofence();

        // With no entries or no fine-location permission, old fences are still removed but nothing
        // new is registered or saved.
        if (entries.size() > 0) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();
                for (YLNotifyNotificationJSON.Entry entry : entries) {
                    // Categories are matched by scheme suffix; if several match, the last one
                    // wins.
                    String region = "";
                    String notificationType = "";
                    for (YLCategory category : entry.category) {
                        if (category._scheme.endsWith("/ns/notification?type")) {
                            notificationType = category._term;
                        } else if (category._scheme.endsWith("/ns/geofence?region")) {
                            region = category._term;
                        }
                    }
                    String requestId = entry.id;
                    // Every entry's id is recorded, geofence type or not, so it is saved and
                    // removed next time.
                    requestIds.add(requestId);

                    if (notificationType.equals("geofence")) {
                        // Expected form "geo:LAT,LNG;u=RADIUS"; e.g. "geo:35.0,139.0;u=50" gives
                        // latitude 35.0, longitude 139.0 and a 50 m radius.
                        String rowGeofence = region.split("geo:")[1];
                        String[] rows = rowGeofence.split(";u=");
                        String[] geo = rows[0].split(",");
                        float radius = Float.parseFloat(rows[1]); // 半径(m)

                        int responsiveness = context.getResources().getInteger(R.integer.geofence_notification_responsiveness);

                        Geofence.Builder builder = new Geofence.Builder();
                        builder.setRequestId(entry.id);
                        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                        Geofence.Builder circularRegion = builder.setCircularRegion(
                                Double.parseDouble(geo[0]),
                                Double.parseDouble(geo[1]),
                                radius);
                        Geofence.Builder geofence = circularRegion.setExpirationDuration(Geofence.NEVER_EXPIRE);
                        geofence.setNotificationResponsiveness(responsiveness);
                        geofenceList.add(geofence.build());
                    }
                }

                // Saved so the next removeOldGeofence can remove these fences even from a new
                // process.
                YLDefaultManager.getInstance(context).setStringArray(requestIds, "DEFAULTS_GEOFENCE_REQUEST_IDS");

                if (geofenceList.size() > 0) {
                    Intent serviceIntent = new Intent(context, YLGeoFenceIntentService.class);
                    // The full entry list is sent, not only the geofence entries.
                    serviceIntent.putExtra("entries", YLGsonUtil.gson().toJson(entries));
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and
                    // replaces its extras with the latest entries.
                    PendingIntent geofencePendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofenceList).build();
                    LocationServices.GeofencingApi.addGeofences(googleApiClient, request, geofencePendingIntent);
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returns true at the first entry whose notification-type category has term "geofence", using
     * the same scheme suffix as onConnected.
     */
    public static boolean hasGeofence(YLNotifyNotificationJSON json) {
        for (YLNotifyNotificationJSON.Entry entry : json.feed.entry) {
            for (YLCategory category : entry.category) {
                if (category._scheme.endsWith("/ns/notification?type") && category._term.equals("geofence")) {
                    return true;
                }
            }
        }
        return false;
    }
}
