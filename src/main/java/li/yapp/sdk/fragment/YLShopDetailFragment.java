/*
 * Shows a shop's details with an embedded map. After the activity is created, reloadData fetches
 * the shop JSON from the tab link. Its callback turns on the host activity's favourite button,
 * fills the title, subtitle and image, reads a coordinate from a geo: link, and builds one row per
 * entry. The child map fragment reports through onMap, and the GoogleMap arrives asynchronously.
 * showLocation runs from both the data path and the map path and acts only once both the map and
 * the location exist, so either one may arrive first. While the page scrolls, a touch listener
 * moves the map camera, and onDetach hides the favourite button again.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.functions.Consumer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import li.yapp.sdk.R;
import li.yapp.sdk.YLFullScreenMapActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.view.YLCustomImageView;
import li.yapp.sdk.view.YLCustomView;

public class YLShopDetailFragment extends YLBaseFragment implements YLSupportMapFragment.OnDisallowInterceptListener {

    /**
     * Parsed from the shop's geo: link; showLocation and the route button read it.
     */
    LatLng location;
    private LinearLayout cellContainer;
    /**
     * Stored in onAttach. onDetach and the response callback use it to reach the favourite views
     * in the host activity's right bar.
     */
    Activity activity;
    ScrollView scrollView;
    YLShopDetailJSON detailJson;
    private YLSupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Set once, when the async callback delivers no map. After that, onMap and showLocation return
     * at once.
     */
    private boolean mapUnavailable = false;
    private View rootView;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // 希望リストのボタンを非表示にする
        View containerView = this.activity.findViewById(R.id.right_bar_favorite_container);
        if (containerView != null) {
            containerView.setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_shop_detail, container, false);
        YLCustomView.customFragmentView(this, rootView);

        this.scrollView = rootView.findViewById(R.id.scroll_view);
        YLCustomView.customListViewCell(getActivity(), this.scrollView);

        this.cellContainer = rootView.findViewById(R.id.cell_container);

        // The map fragment sits in the R.id.map container as a child. Its GoogleMap is requested
        // only later, in onMap.
        mapFragment = new YLSupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        // ここからイベント処理
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            // Last scroll position, in negated dp, kept across move events. It starts at 0, which
            // matches an unscrolled page.
            float previousY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer-index bits, so only the action type is compared.
                int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
                switch (maskedAction) {

                    // 単一指による ACTION_MOVE に関する処理
                    case MotionEvent.ACTION_MOVE:
                        if (scrollView != null && googleMap != null) {
                            CameraPosition currCameraPosition = googleMap.getCameraPosition();
                            float zoom = currCameraPosition.zoom;
                            // Converts pixel scroll to dp and negates it. For example, 300 px at
                            // density 2 gives -150.
                            float scrollY = -scrollView.getScrollY() / YLApplication.getDensity(getActivity());
                            // From -150 to -170 (20 dp further down), deltaY is 20, so the camera
                            // target moves north by 20 times the per-dp factor.
                            float deltaY = previousY - scrollY;
                            previousY = scrollY;
                            // Latitude offset per scrolled dp, halved for every zoom level above 13
                            double pos = 0.00005f;
                            // The cast truncates toward zero, so zoom 14.7 uses 2^1 and zoom 12.5
                            // uses 2^0. Below 13 the divisor falls under 1 and the step grows:
                            // zoom 11 gives 0.00005 / 0.25 = 0.0002.
                            double r = zoom - 13;
                            r = Math.pow(2, (int) r);
                            float _zoom = (float) (pos / r);
                            // Worked case: at zoom 13 a 20 dp delta adds 20 × 0.00005 = 0.001
                            // degrees of latitude; longitude is unchanged.
                            double targetY = currCameraPosition.target.latitude + deltaY * _zoom;//Yを加算
                            final LatLng pos2 = new LatLng(targetY, currCameraPosition.target.longitude);
                            CameraPosition.Builder builder = new CameraPosition.Builder();
                            builder.target(pos2);
                            // The zoom is reapplied so only the target moves. Bearing and tilt are
                            // not copied into the new position.
                            builder.zoom(zoom);
                            CameraPosition pos3 = builder.build();
                            CameraUpdate update = CameraUpdateFactory.newCameraPosition(pos3);
                            googleMap.moveCamera(update);
                        }
                        break;
                }
                // Returning false leaves the touch to the scroll view, so scrolling still works;
                // the listener only follows it.
                return false;
            }

        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads here so that the views from onCreateView and the host activity are both available
        // to the response callback.
        reloadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no map, the move handler and showLocation do nothing, and the next onMap asks the
        // new map fragment for a map.
        googleMap = null;
    }


    @Override
    public void reloadData() {
        setRequestObservable(
                new RequestObservable<YLShopDetailJSON>(tabbarLink._href, YLShopDetailJSON.class,
                        (Consumer<YLShopDetailJSON>) json -> {
                            detailJson = json;

                            final YLShopJSON.Feed feed = detailJson.feed;
                            // detailJson is stored even when the rest is skipped because the feed
                            // or the view is missing.
                            if (feed == null || cellContainer == null) {
                                return;
                            }

                            // 希望リストのボタンを有効にする
                            View containerView = this.activity.findViewById(R.id.right_bar_favorite_container);
                            if (containerView != null) {
                                String icon = detailJson.feed.icon;
                                YLCustomImageView button = this.activity.findViewById(R.id.right_bar_favorite);
                                if (icon != null) {
                                    button.setVisibility(View.VISIBLE);
                                    containerView.setVisibility(View.VISIBLE);
                                    String navBgColor = ((YLApplication) activity.getApplication()).getConfig("navigationbar-back-item-title-color");
                                    // The config value must be a colour string that
                                    // Color.parseColor accepts, or it throws. The same colour is
                                    // passed for both button states.
                                    int color = Color.parseColor(navBgColor);
                                    button.load(icon, color, color, null);
                                    YLFavorite favoriteInstance = YLFavorite.getInstance(activity, detailJson);
                                    // The starting selection shows whether this shop is already
                                    // stored as a favourite.
                                    button.select(favoriteInstance.has());
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Toggles: a selected button deletes the stored
                                            // favourite and clears the selection, otherwise it
                                            // saves and selects.
                                            if (button.isSelect()) {
                                                YLFavorite.getInstance(activity, detailJson).delete(getRequestCacheObservable());
                                                button.select(false);
                                            } else {

                                                YLFavorite.getInstance(activity, detailJson).save(getRequestCacheObservable());
                                                button.select(true);
                                            }
                                        }
                                    });
                                } else {
                                    button.setVisibility(View.GONE);
                                    containerView.setVisibility(View.GONE);
                                }
                            }

                            Activity activity = getActivity();
                            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout entryContainer = cellContainer.findViewById(R.id.entry_container);

                            String title = feed.title;
                            String subtitle = feed.subtitle;

                            ImageView image = cellContainer.findViewById(R.id.image);
                            TextView titleView = cellContainer.findViewById(R.id.title);
                            TextView subtitleView = cellContainer.findViewById(R.id.subtitle);
                            RelativeLayout subtitleBorder = cellContainer.findViewById(R.id.subtitle_border);
                            Button routeButton = cellContainer.findViewById(R.id.route_button);
                            TextView mapTitle = cellContainer.findViewById(R.id.map_title);
                            //背景色とボーダーの設定
                            YLCustomView.customBackgroundBorder(getActivity(), cellContainer.findViewById(R.id.title_border));
                            YLCustomView.customBackgroundBorder(getActivity(), cellContainer.findViewById(R.id.subtitle_border));
                            YLCustomView.customBackgroundBorder(getActivity(), cellContainer.findViewById(R.id.map_border));
                            //テキストの色と背景色の指定
                            YLCustomView.customListViewCellText(activity, titleView);
                            YLCustomView.customListViewCellDetailText(activity, subtitleView);
                            YLCustomView.customListViewCellDetailText(activity, mapTitle);



                            titleView.setText(title);
                            if (subtitle == null || subtitle.isEmpty()) {
                                subtitleView.setVisibility(View.GONE);
                                subtitleBorder.setVisibility(View.GONE);
                            } else {
                                subtitleView.setVisibility(View.VISIBLE);
                                subtitleBorder.setVisibility(View.VISIBLE);
                                subtitleView.setText(YLStringUtil.stripCR(subtitle));
                            }

                            // The same pattern is used again below to find image links among the
                            // entry links.
                            Pattern pattern = Pattern.compile("^image/.*");
                            for (YLLink link : feed.link) {
                                // Each image link starts a load into the same ImageView, so with
                                // several image links the later request takes the view.
                                if (pattern.matcher(link._type).matches() == true) {
                                    GlideApp.with(this)
                                           .load(link._href)
                                           .apply(new RequestOptions().fitCenter())
                                           .into(image);
                                }
                                if (link._href.startsWith("geo:")) {
                                    // Example: "geo:35.68,139.76?z=15" splits into two parts;
                                    // cutting at the first '?' or ';' leaves "35.68,139.76", which
                                    // gives two numbers. A second colon makes the length other
                                    // than 2 and skips the location. A non-numeric part makes
                                    // parseDouble throw.
                                    String[] geo = link._href.split(":");
                                    if (geo.length == 2) {
                                        String[] latlng = geo[1].split("[?;]")[0].split(",");
                                        if (latlng.length == 2) {
                                            location = new LatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
                                            // Does nothing until the map is ready; onMapReady
                                            // calls showLocation again later.
                                            showLocation();
                                        }
                                    }
                                    // The map title and route button are set up for every geo:
                                    // link, whether or not its coordinates parsed.
                                    mapTitle.setText(link._title);
                                    YLCustomView.customWiredButtonWithIconUrl(activity, routeButton, YLApplication.getIconPath("ico_map.png"));
                                    routeButton.setVisibility(View.VISIBLE);
                                    routeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Reads location when clicked, so it uses the last
                                            // geo: link parsed.
                                            YLRouter.redirectToRoute(activity, location);
                                        }
                                    });
                                }
                            }

                            // Clears the rows from an earlier load so a reload does not add them
                            // twice.
                            entryContainer.removeAllViews();
                            for (final YLShopJSON.Entry entry : feed.entry) {
                                String title2 = entry.title;
                                String detailText = entry.summary;

                                // Entries with a category use the bio cell layout; clicking it
                                // opens the entry's URL link, and a null or empty link does
                                // nothing.
                                if (!entry.category.isEmpty()) {

                                    final LayoutInflater inflater = LayoutInflater.from(activity);
                                    YLBioFragment.MultiTypeBioViewHolder viewHolder;
                                    View bioLayout = inflater.inflate(R.layout.cell_bio, entryContainer, false);
                                    bioLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String urlLink = entry.getUrlLink();
                                            if (urlLink == null || urlLink.isEmpty()) {
                                                return;
                                            }
                                            YLRouter.redirectToFakeEntry(YLShopDetailFragment.this, urlLink);
                                        }
                                    });

                                    viewHolder = new YLBioFragment.MultiTypeBioViewHolder(bioLayout, getRequestCacheObservable());
                                    viewHolder.bindElse(entry);
                                    entryContainer.addView(bioLayout);
                                }
                                else {

                                    // Entries without a category get a plain row with title,
                                    // summary and an optional button.
                                    View entryLayout = layoutInflater.inflate(R.layout.cell_shop_detail_entry_cell, entryContainer, false);

                                    TextView entryTitleView = entryLayout.findViewById(R.id.title);
                                    TextView entryDetailTextView = entryLayout.findViewById(R.id.summary);
                                    Button button = entryLayout.findViewById(R.id.button);

                                    entryContainer.addView(entryLayout);

                                    entryTitleView.setText(title2);
                                    // An empty summary hides its view, so the row shows only the
                                    // title.
                                    if (detailText.isEmpty() == true) {
                                        entryDetailTextView.setVisibility(View.GONE);
                                    } else {
                                        entryDetailTextView.setVisibility(View.VISIBLE);
                                        entryDetailTextView.setText(detailText);
                                    }
                                    YLCustomView.customListViewCellText(activity, entryTitleView);
                                    YLCustomView.customListViewCellDetailText(activity, entryDetailTextView);
                                    YLCustomView.customBackgroundBorder(getActivity(), entryLayout.findViewById(R.id.cell_border));
                                    // The button gets no icon for now; it is shown only if the
                                    // entry has an image link.
                                    YLCustomView.customWiredButtonWithIconUrl(activity, button, "");

                                    View.OnClickListener onClickListener = null;

                                    // Listeners are cleared before the links are checked, so a row
                                    // with no usable link does nothing on click.
                                    entryLayout.setOnClickListener(null);
                                    button.setOnClickListener(null);

                                    // An image-type link sets the button's icon, from its href,
                                    // and its text. An http, https, tel or mailto link makes a
                                    // click listener with the matching action. When several
                                    // qualify, the last one wins: an entry with tel: and then
                                    // https: tracks the URI action.
                                    for (YLLink link : entry.link) {
                                        String href = link._href;
                                        Matcher matcher = pattern.matcher(link._type);
                                        if (matcher.matches() == true) {
                                            YLCustomView.customWiredButtonWithIconUrl(activity, button, YLApplication.getIconPath(href));
                                            button.setVisibility(View.VISIBLE);
                                            button.setText(link._title);
                                        }

                                        int actionId = 0;
                                        boolean isGoogleAnalytics = false;
                                        if (href.startsWith("http:") || href.startsWith("https:")) {
                                            actionId = R.string.analytics_action_button_uri;
                                            isGoogleAnalytics = true;
                                        } else if (href.startsWith("tel:")) {
                                            actionId = R.string.analytics_action_button_telephone;
                                            isGoogleAnalytics = true;
                                        } else if (href.startsWith("mailto:")) {
                                            actionId = R.string.analytics_action_button_email;
                                            isGoogleAnalytics = true;
                                        }

                                        if (isGoogleAnalytics) {
                                            // The analytics label passed is the shop's feed title,
                                            // not the entry title.
                                            onClickListener = new YLShopDetailEntryClickListener(YLShopDetailFragment.this, href, actionId, title, entry);
                                        }
                                    }

                                    // A visible button takes the listener; otherwise the whole row
                                    // is clickable.
                                    if (onClickListener != null) {
                                        if (button.getVisibility() == View.VISIBLE) {
                                            button.setOnClickListener(onClickListener);
                                        } else {
                                            entryLayout.setOnClickListener(onClickListener);
                                        }
                                    }
                                }
                            }
                            return;
                        },
                        error -> {
                            error.printStackTrace();
                            // A failed fetch only logs and shows a toast; any rows already drawn
                            // stay as they were.
                            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                        }
                )
        );
    }

    @Override
    public void onDisallow() {
        // Stops the scroll view from intercepting touches, so gestures go to the map instead of
        // scrolling the page; onAllow gives the touches back.
        if (scrollView != null) scrollView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onAllow() {
        if (scrollView != null) scrollView.requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void onMap(YLSupportMapFragment fragment) {
        // Once the map is known to be unavailable, further calls do nothing.
        if (mapUnavailable) {
            return;
        }
        if (googleMap == null) {
            // The map arrives asynchronously; until then showLocation returns early, and this
            // callback calls it again.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    YLShopDetailFragment.this.googleMap = googleMap;
                    // A null map is treated as unavailable: the user sees an error toast and the
                    // whole map layout is hidden.
                    if (YLShopDetailFragment.this.googleMap == null) {
                        Context activity = getActivity();
                        Toast.makeText(activity, activity.getString(R.string.no_map_error), Toast.LENGTH_LONG).show();
                        mapUnavailable = true;
                        YLShopDetailFragment.this.rootView.findViewById(R.id.map_layout).setVisibility(View.GONE);
                    } else {
                        // Tapping the map opens the full-screen map activity with the same tab
                        // link, the current camera centre and zoom, and the current-location
                        // option without a button.
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {

                                CameraPosition currCameraPosition = YLShopDetailFragment.this.googleMap.getCameraPosition();
                                Intent intent = new Intent(getActivity(), YLFullScreenMapActivity.class);
                                intent.putExtra("link_href", tabbarLink._href);
                                intent.putExtra("currentLocationOption", YLFullScreenMapFragment.ShowCurrentLocationWithoutButton);
                                intent.putExtra("centerLocationLat", currCameraPosition.target.latitude);
                                intent.putExtra("centerLocationLng", currCameraPosition.target.longitude);
                                intent.putExtra("zoomSize", currCameraPosition.zoom);
                                startActivity(intent);
                            }
                        });
                        // Shows a location that was parsed before the map was ready.
                        showLocation();
                    }
                }
            });
        } else {
            // The map already exists, so the marker and camera can be refreshed at once.
            showLocation();
        }
    }

    /**
     * Places one marker and centres on it at zoom 13, the level at which the scroll-sync factor is
     * its base 0.00005 degrees per dp.
     */
    private void showLocation() {
        if (mapUnavailable || googleMap == null || location == null) {
            return;
        }
        // Clearing first means a reload leaves one marker, not several.
        googleMap.clear();
        MarkerOptions marker = new MarkerOptions();
        marker.position(location);
        googleMap.addMarker(marker);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(location);
        builder.zoom((float) 13);
        CameraPosition pos = builder.build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(pos);
        googleMap.moveCamera(update);
    }

}
