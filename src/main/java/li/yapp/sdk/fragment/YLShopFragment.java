/*
 * Shows a shop list under a search header next to an embedded Google map, and reloads the shop
 * feed every time the fragment resumes. The loaded entries, optionally narrowed to favorites, fill
 * the list adapter. Once the location client is connected and fine location is granted, the last
 * known location centers the map, one marker is placed per geo link, and the location is passed to
 * the adapter. Typing in the search bar filters entries by a literal title match and redraws both
 * the list and the markers, while scrolling the list nudges the map camera's latitude. The map
 * arrives through the child map fragment's onMap callback, and the client is connected either
 * after data loads or after the map is ready; both routes end in refreshLocation.
 */
package li.yapp.sdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import li.yapp.sdk.R;
import li.yapp.sdk.YLFullScreenMapActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLShopSearchAdapter;

public class YLShopFragment extends YLBaseFragment implements TextWatcher, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, YLSupportMapFragment.OnDisallowInterceptListener {

    // for Google Map
    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    /**
     * Last location read in refreshLocation; null until then, or when the fused provider has none.
     */
    private Location currentLocation;

    // view components
    private View rootView;
    private ListView listView;
    private EditText searchBar;
    /**
     * Added as the list's header view, so list positions are one more than adapter indexes.
     */
    RelativeLayout searchHeader;
    private YLShopSearchAdapter shopAdapter;

    // data
    private final int noValue = -2;
    /**
     * Entries after the favorite filter; null before the first load. Search filtering and location
     * refreshes work from this list, not from what the adapter currently shows.
     */
    private List<YLShopJSON.Entry> entries;
    private YLSupportMapFragment mapFragment;
    /**
     * Set true after a location refresh, so the next focus on the search bar empties the text.
     */
    private Boolean clearSearchOnFocus = false;
    /**
     * Set once the map callback delivers null; after that, onMap ignores further calls.
     */
    private boolean mapUnavailable = false;

    public YLShopFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_shop, container, false);

        YLCustomView.customFragmentView(this, rootView);

        // connected later, once the data or the map is ready
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();

        shopAdapter = new YLShopSearchAdapter(this);

        // Inflated without a parent because addHeaderView attaches it to the list below.
        searchHeader = (RelativeLayout) inflater.inflate(R.layout.cell_shop_search_header, null, false);
        YLCustomView.customBackgroundBorder(getActivity(), searchHeader);

        searchBar = (EditText) searchHeader.findViewById(R.id.search_bar);
        searchBar.setHint(getString(R.string.search_bar_hint_shop));
        searchBar.addTextChangedListener(this);
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Calling setText("") fires onTextChanged with an empty string, which restores the
                // full entries on both the list and the map.
                if (clearSearchOnFocus != false) {
                    searchBar.setText("");
                    clearSearchOnFocus = false;
                }
            }
        });

        // commit() runs the replace asynchronously, so the map is not requested here; it is
        // fetched once the fragment reports back through onMap.
        mapFragment = new YLSupportMapFragment();

        getChildFragmentManager()
                .beginTransaction().replace(R.id.map, mapFragment)
                .commit();

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.addHeaderView(searchHeader);
        listView.setAdapter(shopAdapter);
        // onDisallow and onAllow later toggle this same flag while the map fragment handles
        // touches.
        listView.requestDisallowInterceptTouchEvent(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions count the search header, so they are shifted to adapter indexes.
                // Clicking the header gives -1, which is no shop.
                int idx = i - listView.getHeaderViewsCount();
                YLShopJSON.Entry entry = idx < 0 ? null : shopAdapter.getItem(idx);
                if (entry != null) {
                    YLRouter.redirectToActivity(YLShopFragment.this, entry);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // This holds the last known distance of the first visible ListView child from the top
            float previousOffset = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View item = absListView.getChildAt(0); // first visible child
                if (item == null || googleMap == null) {
                    // Don't do anything
                    return;
                }

                CameraPosition cp = googleMap.getCameraPosition();

                float fromZoom = cp.zoom;
                // Converts the child's top from pixels to density-independent units, so the camera
                // shift does not depend on screen density.
                float offset = item.getTop() / YLApplication.getDensity(getActivity());

                // How much has the top of the first child "moved" since we last checked?
                float delta = previousOffset - offset;
                previousOffset = offset;

                // The shift halves with each zoom level above 13. At zoom 13, scrolling content up
                // by 20 gives delta 20 and d = 20 × 0.00005 = 0.001 degrees of latitude; at zoom
                // 15 it gives 0.00025. The (int) cast truncates toward zero, so zoom 12.5 uses the
                // same factor as zoom 13.
                float d = (float) (delta * (0.00005f / Math.pow(2, (int) (fromZoom - 13))));
                LatLng shifted = new LatLng(cp.target.latitude + d, cp.target.longitude);
                CameraPosition.Builder cpb = new CameraPosition.Builder();
                cpb.target(shifted);
                cpb.zoom(fromZoom);
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cpb.build());
                googleMap.moveCamera(cu);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the tab fetches the feed again and reconnects the
        // client that onStop disconnected.
        reloadData();
    }

    @Override
    public void onStop() {
        // reloadData in onResume connects the client again on the next visit.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Matches the request code given to YLRuntimePermission in refreshLocation, so the
            // permission answer re-enters the same location path.
            case 100:
                refreshLocation();
                break;
            default:
                break;
        }
    }


    // ----------------------------------------------------------------------------------------
    // data loading

    @Override
    public void reloadData() {

        // The Consumer below is an anonymous class, so this captured reference stands for the
        // fragment when the redirect config is built.
        final YLShopFragment self = this;

        // setRequestObservable
        this.setRequestObservable(
                new RequestObservable(
                        this.tabbarLink._href,
                        YLShopJSON.class,
                        // Next
                        new Consumer() {
            @Override
            public final void accept(Object f) {
                YLShopJSON shop = (YLShopJSON) f;

                // favorite-shops-only が "1" の場合はフィルター処理をする (お気に入りのみ表示する)
                boolean isOnlyFavorite = false;
                if (shop.feed.options != null) {

                    String favoriteListString = shop.feed.options.get("favorite-shops-only");
                    if (favoriteListString != null) {
                        // Any value other than exactly "1", or a missing key, leaves the full feed
                        // shown.
                        isOnlyFavorite = favoriteListString.equals("1") ? true : false;
                    }
                }

                // お気に入りのみ表示する
                if (isOnlyFavorite) {
                    entries = shopAdapter.filterWIthFavorite(getActivity(), shop.feed.entry);
                }
                // 全店舗表示
                else {
                    entries = shop.feed.entry;
                }

                // With exactly one shop, the list is skipped and the shop's own screen opens
                // without adding a back-stack entry.
                if (entries.size() == 1) {
                    YLShopJSON.Entry sentry = entries.get(0);
                    YLRouter.redirectToActivity(YLRedirectConfig.from(self).entry(sentry).skipBackstack().build());
                } else {

                    shopAdapter.setIconUrl(shop.feed.icon);

                    // If the favorite filter left nothing, the adapter shows the whole feed, but
                    // the entries field stays empty. Searching and later location refreshes then
                    // work on that empty list.
                    if (entries.size() == 0) {
                        // set all stores
                        shopAdapter.setListItems(shop.feed.entry);
                    } else {
                        shopAdapter.setListItems(entries);
                    }

                    shopAdapter.notifyDataSetChanged();

                    // Either branch reaches refreshLocation: at once, or through onConnected after
                    // connect().
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    } else {
                        refreshLocation();
                    }
                }
            }
        },
                        // Error
                        new Consumer() {
            @Override
            public final void accept(Object object) {
                ((Throwable) object).printStackTrace();
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Returns entries itself, possibly null, for null or empty text; otherwise returns a new list
     * of entries whose title contains the text. For example, "Cafe" matches "The Cafe Bar", and
     * "a.b" matches only a literal "a.b", not "axb".
     */
    public List<YLShopJSON.Entry> filteredEntries(final String text) {

        List<YLShopJSON.Entry> filtered;
        if (null != text && ! text.isEmpty()) {
            filtered = new ArrayList<>();
            for (YLShopJSON.Entry feed : entries == null ? new ArrayList<YLShopJSON.Entry>() : entries) {
                String title = feed.title;
                // the search text is matched literally
                if (Pattern.compile(Pattern.quote(text)).matcher(title).find()) {
                    filtered.add(feed);
                }
            }
        } else {
            filtered = entries;
        }

        return filtered;
    }

    /**
     * Clears all markers and redraws them from entriesArg, centering the camera at zoom 13 on the
     * current location when one is known. Does nothing if either argument is null.
     */
    public void updateMap(List<YLShopJSON.Entry> entriesArg, GoogleMap googleMapArg) {

        if (entriesArg == null || googleMapArg == null) {
            return;
        }

        googleMapArg.clear();

        if (currentLocation != null) {
            LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            CameraPosition.Builder position = new CameraPosition.Builder();
            position.target(center);
            position.zoom(13f);
            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(position.build());
            googleMapArg.moveCamera(camera);
        }

        for (YLShopJSON.Entry feed : entriesArg) {

            for (YLLink link : feed.link) {
                // For "geo:35.1,139.2", the split gives "geo" and "35.1,139.2", and the second
                // split gives "35.1" and "139.2" as the marker's latitude and longitude.
                String [] ll = link._href.split(":", 2); // e.g. geo:lat,lon
                if (ll.length == 2 && ll[0].equals("geo")) {
                    String [] values = ll[1].split(",", 2);
                    if (values.length == 2 && !values[0].trim().equals("") && !values[1].trim().equals("")) {
                        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
                        googleMapArg.addMarker(markerOptions);
                    }
                    // Stops after the first geo link of an entry even if its values were blank, so
                    // each entry gets at most one marker.
                    break;
                }
            }
        }
    }


    // ----------------------------------------------------------------------------------------
    // TextWatcher implementation

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        // Runs on every keystroke: refilters, redraws the markers and refills the list with the
        // current location.
        List<YLShopJSON.Entry> shops = filteredEntries(charSequence.toString());

        updateMap(shops, googleMap);

        shopAdapter.setListItems(shops, currentLocation);
        shopAdapter.notifyDataSetChanged();

    }


    // ----------------------------------------------------------------------------------------
    // OnDisallowInterceptListener implementation

    @Override
    public void onDisallow() {
        if (listView != null) {
            listView.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onAllow() {
        if (listView != null) {
            listView.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onMap(YLSupportMapFragment mapFragment) {
        // Ignores calls after the map has been found unavailable, and calls from any map fragment
        // other than the one this fragment created.
        if (mapUnavailable == true || mapFragment != this.mapFragment) {
            return;
        }

        this.mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public final void onMapReady(GoogleMap googleMap) {

                YLShopFragment.this.googleMap = googleMap;

                // googleMap is null: the map cannot be shown
                if (YLShopFragment.this.googleMap == null) {
                    Context ctx = getActivity();
                    Toast.makeText(ctx, ctx.getString(R.string.no_map_error), Toast.LENGTH_LONG).show();
                    mapUnavailable = true;
                    rootView.findViewById(R.id.map_layout).setVisibility(View.GONE);
                } else {
                    YLShopFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                    // Initial center used until refreshLocation moves the camera to the device
                    // location.
                    YLShopFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.68949890136719, 139.69200134277344)));
                    YLShopFragment.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public final void onMapClick(LatLng latLng) {
                            Intent intent = new Intent(YLShopFragment.this.getActivity(), YLFullScreenMapActivity.class);
                            intent.putExtra("link_href", tabbarLink._href);
                            // The full-screen map gets the same feed link and the current zoom,
                            // and is told to center on the current location.
                            intent.putExtra("currentLocationOption", YLFullScreenMapFragment.UseCurrentLocationAsCenterLocation);
                            intent.putExtra("zoomSize", YLShopFragment.this.googleMap.getCameraPosition().zoom);
                            startActivity(intent);
                        }
                    });

                    // Same connect-or-refresh step as after data loading, so the map gets its
                    // location and markers whichever of the two finishes last.
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    } else {
                        refreshLocation();
                    }
                }
            }
        });
    }


    // ----------------------------------------------------------------------------------------
    // GoogleApiClient.ConnectionCallbacks implementation

    @Override
    public void onConnected(Bundle bundle) {
        // Connection completes asynchronously after connect(); this is where both connect calls
        // continue.
        refreshLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    // ----------------------------------------------------------------------------------------
    // GoogleApiClient.OnConnectionFailedListener implementation

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    // ----------------------------------------------------------------------------------------
    // other method

    private void refreshLocation() {

        FragmentActivity activity = getActivity();
        // Returns quietly while the client is still connecting or the fragment is detached;
        // onConnected calls back in once connected.
        if (!googleApiClient.isConnected() || activity == null) {
            return;
        }

        YLRuntimePermission permission = new YLRuntimePermission(activity, 100);
        // When a permission dialog is shown, the result comes back through
        // onRequestPermissionsResult with code 100, which calls this method again.
        if (permission.showPermissionDialog()) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // Both data and location are needed to draw; if entries is null but a location exists,
            // nothing is drawn until the next call, when data has loaded.
            if (entries != null && currentLocation != null) {

                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                    updateMap(entries, googleMap);
                }

                shopAdapter.setListItems(entries, currentLocation);
                shopAdapter.notifyDataSetChanged();
                // The search text typed before this point no longer matches what the list shows,
                // so the next focus on the bar resets it.
                clearSearchOnFocus = true;

            } else if (currentLocation == null) {

                // Shown when the fused provider returns no last location, whether or not entries
                // have loaded.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(this.getString(R.string.error));
                builder.setMessage(this.getString(R.string.location_error));
                builder.setPositiveButton(this.getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }

            // ダイアログ（インジケータ）を非表示にする
            hideProgressDialog();
        }
    }
}
