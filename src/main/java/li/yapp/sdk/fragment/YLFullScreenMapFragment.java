/*
 * Displays shop locations from a fetched feed as markers on a full-screen Google map, optionally
 * centered on the device's last known location. The fragment arguments give the feed link, the
 * zoom, a bit-flag option and an optional fixed center. onResume fetches the feed, onMapReady
 * stores the map, and the location client's connection callbacks lead to moveToCurrentLocation.
 * These paths meet in updateMap, which returns without drawing until both the map and the feed are
 * present. The location client connects on demand and disconnects in onStop.
 */
package li.yapp.sdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;

import okhttp3.OkHttpClient;

public class YLFullScreenMapFragment extends YLSupportMapFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bit flags combined in the "currentLocationOption" argument; an option of 3 sets both.
     */
    public static int UseCurrentLocationAsCenterLocation = 1;
    public static int ShowCurrentLocationWithoutButton = 2;

    GoogleMap googleMap;
    /**
     * Filled by injection in onCreateView, then injected itself, and used by each feed request.
     */
    RequestCacheObservable requestCacheObservable;
    OkHttpClient okHttpClient;
    /**
     * The feed request in flight; it is disposed before a new one starts and on destroy.
     */
    Disposable mapDisposable;
    YLShopJSON shopJson;

    private float zoomSize;
    private boolean useCurrentLocationAsCenter;
    private String linkHref;
    private Location currentLocation;
    private GoogleApiClient googleApiClient;

    private boolean showCurrentLocationWithoutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        // Arguments are required: a fragment created without them fails at this line.
        linkHref = args.getString("link_href");

        // Built here but not connected; the connection starts from onMapReady or the feed
        // callback.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                // デフォルトの中心位置
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.68949890136719, 139.69200134277344)));

                // With neither location flag set, the map is drawn at once. This draws nothing yet
                // if the feed has not arrived, since updateMap needs both.
                if (!useCurrentLocationAsCenter && !showCurrentLocationWithoutButton) {
                    // 現在地を使用しないで地図表示
                    updateMap(shopJson);
                }

                // 現在位置を取得して中心位置を変更

                if (!googleApiClient.isConnected()) {
                    googleApiClient.connect();
                } else {
                    moveToCurrentLocation();
                }
            }
        });

        // The zoom defaults to 13.
        zoomSize = args.getFloat("zoomSize", 13f);
        int option = args.getInt("currentLocationOption", 0);
        // For option 2: 1 & 2 = 0 gives false here, and 2 & 2 = 2 gives true on the next line. For
        // option 0 both flags are false.
        useCurrentLocationAsCenter = (YLFullScreenMapFragment.UseCurrentLocationAsCenterLocation & option) > 0;
        showCurrentLocationWithoutButton = (YLFullScreenMapFragment.ShowCurrentLocationWithoutButton & option) > 0;

        ((YLApplication) getActivity().getApplication()).getApplicationComponent().inject(this);
        ((YLApplication) getActivity().getApplication()).getApplicationComponent().inject(requestCacheObservable);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // The client is reconnected later by onMapReady or by the next feed response.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(mapDisposable != null && !mapDisposable.isDisposed()) {
            mapDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Disposing first means only the latest request can deliver to shopJson.
        if(mapDisposable != null && !mapDisposable.isDisposed()) {
            mapDisposable.dispose();
        }
        mapDisposable = new RequestObservable<>(linkHref, YLShopJSON.class
                , new Consumer<YLShopJSON>() {
                    @Override
                    public void accept(YLShopJSON ylShopJSON) throws Exception {
                        shopJson = ylShopJSON;
                        // With the location as center, drawing waits for the connection;
                        // moveToCurrentLocation then calls updateMap.
                        if (useCurrentLocationAsCenter) {
                            if (!googleApiClient.isConnected()) {
                                googleApiClient.connect();
                            } else {
                                // 現在地を使用する場合
                                moveToCurrentLocation();
                            }
                        } else  {
                            Bundle args = getArguments();
                            // A fixed center is used only when both latitude and longitude are
                            // given.
                            if(args.containsKey("centerLocationLat") && args.containsKey("centerLocationLng")) {
                                double lat = args.getDouble("centerLocationLat");
                                double lng = args.getDouble("centerLocationLng");
                                currentLatLng = new LatLng(lat, lng);
                            }

                            if (showCurrentLocationWithoutButton) {
                                if (!googleApiClient.isConnected()) {
                                    googleApiClient.connect();
                                } else {
                                    // 現在地を使用する場合
                                    moveToCurrentLocation();
                                }
                            } else {
                                // 現在地を使用しないで地図表示
                                updateMap(ylShopJSON);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }).request(getActivity(), requestCacheObservable);
    }

    /**
     * Parses "geo:lat,lng". For "geo:35.5,139.5" the scheme part is "geo", the numbers split into
     * "35.5" and "139.5", and the result is LatLng(35.5, 139.5). Any other scheme or a blank
     * number gives null.
     */
    public LatLng parseForGeo(String data) {
        String[] scheme_part = data.split(":", 2);
        LatLng latLng;
        if (scheme_part.length == 2 && scheme_part[0].equals("geo")) {
            String[] numbers = scheme_part[1].split(",", 2);
            // Text that is present but not numeric makes Double.parseDouble throw
            // NumberFormatException, which is not caught here.
            if (numbers.length == 2 && !numbers[0].trim().equals("") && !numbers[1].trim().equals("")) {
                latLng = new LatLng(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]));
            } else {
                latLng = null;
            }
        } else {
            latLng = null;
        }
        return latLng;
    }

    public void updateMap(YLShopJSON json) {
        if (json == null || googleMap == null) return;
        // Clears the old markers first, since every call adds all markers again.
        googleMap.clear();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        if (showCurrentLocationWithoutButton) {
            View currentButton = getView().findViewById(2);
            if (currentButton != null) {
                currentButton.setVisibility(View.GONE);
            }
        }
        // json.feed.linkに入ってる地図
        LatLng centerPos = null, currentPos;
        // Only the first geo link in the feed's own links gets a marker; the loop stops there.
        for (YLLink link : json.feed.link) {
            currentPos = parseForGeo(link._href);
            if (currentPos != null) {

                googleMap.addMarker((new MarkerOptions()).position(currentPos));
                if (centerPos == null) {
                    centerPos = currentPos;
                }
                break;
            }
        }

        // Shop
        for (YLShopJSON.Entry p : json.feed.entry) {
            // Each shop likewise gets a marker for only its first geo link. The first position
            // found overall becomes the fallback center.
            for (YLLink link : p.link) {
                currentPos = parseForGeo(link._href);
                if (currentPos != null) {
                    if (centerPos == null) {
                        centerPos = currentPos;
                    }
                    googleMap.addMarker((new MarkerOptions()).position(currentPos));
                    break;
                }
            }
        }

        // The device location overrides any fixed center from the arguments only when centering on
        // the current location.
        if (useCurrentLocationAsCenter && currentLocation != null) {
            currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        }

        // currentLatLng wins over the first marker. When neither is set, the camera stays at the
        // default center from onMapReady.
        if (currentLatLng != null) {
            CameraUpdate cameraPos = CameraUpdateFactory.newCameraPosition((new CameraPosition.Builder())
                    .target(currentLatLng)
                    .zoom(zoomSize).build());
            googleMap.moveCamera(cameraPos);
        } else if (centerPos != null) {
            CameraUpdate cameraPos = CameraUpdateFactory.newCameraPosition((new CameraPosition.Builder())
                    .target(centerPos)
                    .zoom(zoomSize).build());
            googleMap.moveCamera(cameraPos);
        }
    }

    /**
     * Kept across calls, so a center set once is reused on every later redraw.
     */
    private LatLng currentLatLng;

    /**
     * Called after a connection succeeds or fails, from onMapReady when already connected, and
     * from the feed callback.
     */
    private void moveToCurrentLocation() {
        // Without a connected client or fine location permission there is no location either. A
        // null location shows the error dialog, and the shops are marked around the other center.
        currentLocation = googleApiClient.isConnected() && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
        if (currentLocation != null) {

            if (googleMap != null) {
                updateMap(shopJson);
            }
        } else {
            // 現在地取得が失敗
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.location_error));
            // The button has no action beyond closing the dialog.
            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            // The map is still drawn, centered on the fixed center or on the first marker.
            updateMap(shopJson);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reads the last known location now that the client is connected.
        moveToCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // After a failed connection isConnected() is false, so the location is null and the error
        // dialog is shown.
        moveToCurrentLocation();
    }
}
