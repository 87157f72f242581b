/*
 * Shows a coupon feed as a list with two tabs: all coupons, and favorites only. Each resume calls
 * reloadData, which checks a runtime permission and then requests the feed from tabbarLink. Its
 * success callback stores feed fields that the adapter reads, such as icon, subtitle, update date
 * and links. It then resets the adapter's filter cache and the coupon manager, and switches
 * between the list and the empty-state views. The adapter builds its filtered list lazily through
 * couponManager. selectTab and each reload clear that cache and the manager, so the list is
 * rebuilt on the next read.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SizeReadyCallback;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLWelcomeActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLCoupon;
import li.yapp.sdk.model.YLCouponManager;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLCouponJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLCouponFragment extends YLBaseFragment
{
    /**
     * Reads the enclosing fragment's iconUrl, subtitle, couponManager, updatedDate and links.
     * Whoever replaces entries or favoritesOnly must also set filteredEntries to null, or the old
     * filtered list keeps being served.
     */
    class MyAdapter extends BaseAdapter
    {
        /**
         * Starts as a default style and is replaced by the style built from the feed's categories;
         * has(4) decides whether favorite controls are shown.
         */
        YLCouponJSON.CouponStyle couponStyle;
        List<YLCouponJSON.Entry> entries;
        /**
         * Null means stale; getFilteredEntries recomputes it on the next read.
         */
        List<YLCouponJSON.Entry> filteredEntries;
        YLBaseFragment fragment;
        private LayoutInflater inflater;
        /**
         * Set by selectTab: false for tab 0, true for any other tab.
         */
        boolean favoritesOnly;

        public MyAdapter(YLBaseFragment fragment)
        {
            this.couponStyle = new YLCouponJSON.CouponStyle();
            this.entries = new ArrayList<>();
            this.fragment = fragment;
            this.inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Builds a coupon for each entry against updatedDate and drops unavailable or ended ones.
         * For example, entries A (available), B (ended) and C (available, favorited) give [A, C]
         * on the all tab and [C] on the favorites tab.
         */
        private List<YLCouponJSON.Entry> getFilteredEntries()
        {
            if (this.filteredEntries == null) {
                List<YLCouponJSON.Entry> filteredEntries = new ArrayList<>();
                for (YLCouponJSON.Entry entry : this.entries) {
                    YLCoupon coupon = couponManager.buildCoupon(getActivity(), entry, updatedDate);
                    if (!coupon.isAvailable()) {
                        continue;
                    }
                    if (coupon.isEnd()) {
                        continue;
                    }
                    // When favoritesOnly is false this keeps every surviving entry; otherwise only
                    // favorited ones.
                    if (!this.favoritesOnly || coupon.isFavorited()) {
                        filteredEntries.add(entry);
                    }
                }
                this.filteredEntries = filteredEntries;
            }
            return this.filteredEntries;
        }

        @Override
        public final int getCount()
        {
            return getFilteredEntries().size();
        }

        public final YLCouponJSON.Entry getEntry(int position)
        {
            // Returns null for a position at or past the end; getView checks for that and then
            // leaves the cell unbound.
            return (getFilteredEntries().size() > position) ? getFilteredEntries().get(position) : null;
        }

        @Override
        public final Object getItem(int position)
        {
            return getEntry(position);
        }

        @Override
        public final long getItemId(int position)
        {
            return 0;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup parent)
        {
            // Icon images and subtitle are applied only when a new cell is inflated; recycled
            // views are reused with whatever they got then.
            if (view == null) {
                view = this.inflater.inflate(R.layout.cell_coupon_list, parent, false);
                if (iconUrl != null) {
                    ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.favorite);
                    YLGlideSupport.with(this.fragment).fitCenter(favoriteButton, iconUrl, null);
                    ImageButton unfavoriteButton = (ImageButton) view.findViewById(R.id.unfavorite);
                    // The unfavorite button shows the selected variant of the icon, e.g.
                    // "star.png" becomes "star-selected.png"; a URL not ending in .png is left
                    // unchanged.
                    YLGlideSupport.with(this.fragment).fitCenter(unfavoriteButton, iconUrl.replaceFirst("\\.png$", "-selected.png"), null);
                    favoriteButton.setVisibility(View.VISIBLE);
                    unfavoriteButton.setVisibility(View.GONE);
                }
                if (subtitle != null) {
                    ((TextView)view.findViewById(R.id.subtitle)).setText(subtitle);
                }
            }
            FragmentActivity activity = this.fragment.getActivity();
            final YLCouponJSON.Entry entry = getEntry(position);
            if (entry != null) {
                FragmentActivity activity2 = getActivity();
                final String id = entry.id;
                YLCouponJSON.ParsedCategory parsedCategory = entry.getParsedCategory(activity);
                TextView title = (TextView)view.findViewById(R.id.title);
                View layout = view.findViewById(R.id.inner_layout);
                final View registrationMask = view.findViewById(R.id.registrationMask);
                title.setBackgroundColor(parsedCategory.background_color);
                title.setTextColor(parsedCategory.title_color);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                // Category margin on left, top and right; the bottom margin is always 0.
                layoutParams.setMargins(parsedCategory.margin, parsedCategory.margin, parsedCategory.margin, 0);
                layout.setLayoutParams(layoutParams);
                title.setVisibility(View.GONE);
                if (entry.title != null && !entry.title.isEmpty()) {
                    title.setText(entry.title);
                    title.setVisibility(View.VISIBLE);
                }
                final ImageButton couponImage = (ImageButton)view.findViewById(R.id.image);
                // Below API 21 the registration mask is sized by hand. With no image it fills the
                // cell; with an image it takes the image's size once SizeViewTarget reports it. On
                // API 21 and later only the image visibility is set.
                if (Build.VERSION.SDK_INT < 21) {
                    if (entry.content == null || entry.content._src == null) {
                        final ViewGroup.LayoutParams maskLayoutParams = registrationMask.getLayoutParams();
                        maskLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        maskLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        couponImage.setVisibility(View.GONE);
                    }
                    else {
                        couponImage.setVisibility(View.VISIBLE);
                        new YLFreeLayoutFragment.SizeViewTarget(couponImage, new SizeReadyCallback() {
                            @Override
                            public void onSizeReady(int width, int height) {
                                final ViewGroup.LayoutParams layoutParams = registrationMask.getLayoutParams();
                                layoutParams.height = height;
                                layoutParams.width = width;
                                couponImage.requestLayout();
                            }
                        });
                        YLGlideSupport.with(activity2).fitCenter(couponImage, entry.content._src, entry.getContentImageSize(activity2));
                    }
                }
                else if (entry.content == null || entry.content._src == null) {
                    couponImage.setVisibility(View.GONE);
                }
                else {
                    couponImage.setVisibility(View.VISIBLE);
                    YLGlideSupport.with(activity2).fitCenter(couponImage, entry.content._src, entry.getContentImageSize(activity2));
                }
                final String couponTitle = entry.title;
                View.OnClickListener imageButtonOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YLRouter.redirectToActivity(fragment, entry);
                    }
                };
                // When the category needs registration and the user isn't registered, the mask
                // covers the cell. A tap on it opens the welcome screen, and the image and title
                // listeners are set to null so those taps do nothing.
                if (parsedCategory.registration_required && !new YLDefaultManager(activity2).getRegistered()) {
                    registrationMask.setVisibility(View.VISIBLE);
                    registrationMask.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(getActivity(), YLWelcomeActivity.class);
                            // Serializes the alternate links kept by the latest successful reload.
                            intent.putExtra("BUNDLE_KEY_AVAILABLE_LINKS", YLGsonUtil.gson().toJson(links));
                            intent.putExtra("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", true);
                            startActivity(intent);
                        }
                    });
                    imageButtonOnClickListener = null;
                }
                else {
                    registrationMask.setVisibility(View.GONE);
                }
                // Listeners are set on every bind, so a recycled cell doesn't keep the previous
                // entry's listener; passing null clears it.
                view.findViewById(R.id.imageLayout).setOnClickListener(imageButtonOnClickListener);
                view.findViewById(R.id.title).setOnClickListener(imageButtonOnClickListener);
                view.findViewById(R.id.image).setOnClickListener(imageButtonOnClickListener);
                YLCustomView.customBackgroundBorder(getActivity(), view.findViewById(R.id.imageBorder));
                YLCustomView.customBackgroundBorder(getActivity(), view.findViewById(R.id.favoriteBorder));
                final YLCoupon coupon = couponManager.getCoupon(id);
                TextView subtext = (TextView)view.findViewById(R.id.subtext);
                View favoriteContainer = view.findViewById(R.id.favoriteContainer);
                View favoriteBorder = view.findViewById(R.id.favoriteBorder);
                // Same flag that decides, in reloadData, whether the tab bar header is shown.
                if (this.couponStyle.has(4)) {
                    favoriteContainer.setVisibility(View.VISIBLE);
                    favoriteBorder.setVisibility(View.VISIBLE);
                }
                else {
                    favoriteContainer.setVisibility(View.GONE);
                    favoriteBorder.setVisibility(View.GONE);
                }
                // The subtext is visible only when the coupon has an expired message.
                if (coupon.getExpiredMessage() != null) {
                    subtext.setText(coupon.getExpiredMessage());
                    subtext.setVisibility(View.VISIBLE);
                }
                else {
                    subtext.setVisibility(View.GONE);
                }
                final View favoriteButton = view.findViewById(R.id.favorite);
                final View unfavoriteButton = view.findViewById(R.id.unfavorite);
                // The two buttons are swapped so that exactly one of them is visible for the
                // coupon's current state.
                if (coupon.isFavorited()) {
                    favoriteButton.setVisibility(View.GONE);
                    unfavoriteButton.setVisibility(View.VISIBLE);
                }
                else {
                    favoriteButton.setVisibility(View.VISIBLE);
                    unfavoriteButton.setVisibility(View.GONE);
                }
                // notifyDataSetChanged rebinds cells so the buttons swap. filteredEntries is left
                // as is, so list membership changes only at the next selectTab or reload.
                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        coupon.setFavorite(getRequestCacheObservable(), true);
                        YLCouponFragment.this.adapter.notifyDataSetChanged();
                        // Only favoriting is tracked in analytics, with the coupon title as the
                        // label.
                        YLGoogleAnalytics.trackEvent(getActivity(), getNavigationTitle(), getString(R.string.analytics_action_button_favorite), couponTitle);
                    }
                });
                unfavoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        coupon.setFavorite(getRequestCacheObservable(), false);
                        YLCouponFragment.this.adapter.notifyDataSetChanged();
                    }
                });
                LinearLayout useLayout = (LinearLayout)view.findViewById(R.id.useLayout);
                LinearLayout useTextLayout = (LinearLayout)view.findViewById(R.id.useTextLayout);
                LinearLayout usedLayout = (LinearLayout)view.findViewById(R.id.usedLayout);
                TextView usedDate = (TextView)usedLayout.findViewById(R.id.usedDate);
                TextView usedMessage = (TextView)usedLayout.findViewById(R.id.usedMessage);
                // Category tint colors apply first; the check below overrides the text color when
                // the category has no tint-text-color appearance.
                usedLayout.setBackgroundColor(parsedCategory.tint_color);
                usedDate.setTextColor(parsedCategory.tint_text_color);
                usedMessage.setTextColor(parsedCategory.tint_text_color);
                // Without a tint-text-color appearance on the category, the used date and message
                // fall back to white.
                if (!entry.category.hasCategoryAppearance(activity, "tint-text-color")) {
                    usedDate.setTextColor(Color.WHITE);
                    usedMessage.setTextColor(Color.WHITE);
                }
                // The last used time is taken as epoch milliseconds and formatted with the pattern
                // from the coupon_used_date_format resource.
                if (coupon.isUsed()) {
                    final Date date = new Date();
                    date.setTime(coupon.getLastUsedDate());
                    usedDate.setText(new SimpleDateFormat(getString(R.string.coupon_used_date_format)).format(date));
                    usedLayout.setVisibility(View.VISIBLE);
                    useLayout.setVisibility(View.GONE);
                    useTextLayout.setVisibility(View.GONE);
                }
                else {
                    usedLayout.setVisibility(View.GONE);
                    useLayout.setVisibility(View.VISIBLE);
                    useTextLayout.setVisibility(View.VISIBLE);
                }
                // Runs after either branch, so the use and use-text layouts always end hidden;
                // only usedLayout's visibility depends on isUsed.
                useLayout.setVisibility(View.GONE);
                useTextLayout.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Feed icon URL; when null, the favorite buttons keep the images from the cell layout.
     */
    String iconUrl;
    YLCouponManager couponManager;
    ListView listView;
    LinearLayout tabBar;
    RelativeLayout informationLayout;
    LinearLayout noCouponLayout;
    YLCouponJSON couponJson;
    MyAdapter adapter;
    String subtitle;
    /**
     * Passed to buildCoupon for every entry when the filter is rebuilt.
     */
    Date updatedDate;
    /**
     * Only links whose rel is "alternate", kept from the last successful reload.
     */
    List<YLLink> links;
    private DateFormat dateFormat;

    public YLCouponFragment() {
    }

    /**
     * Inflates the layout, builds a two-tab header, wires the adapter and item clicks, then
     * selects tab 0. The list stays empty until reloadData supplies entries.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {

        final RelativeLayout relativeLayout = (RelativeLayout)layoutInflater.inflate(R.layout.fragment_coupon, viewGroup, false);
        YLCustomView.customFragmentView(this, relativeLayout);
        this.couponManager = new YLCouponManager(this.getActivity());
        this.listView = (ListView)relativeLayout.findViewById( R.id.list);
        this.informationLayout = (RelativeLayout) relativeLayout.findViewById(R.id.informationLayout);
        this.noCouponLayout = (LinearLayout) relativeLayout.findViewById(R.id.noCoupon);
        this.tabBar = (LinearLayout)layoutInflater.inflate(R.layout.content_tab_bar, this.listView, false);
        final String[] array = {this.getString(R.string.coupon_tab_0), this.getString(R.string.coupon_tab_1)};
        // Each tab takes half the display width, e.g. 1080 gives 540.
        final int n = (int)Math.floor(YLApplication.getDisplayWidth(this.getActivity()) / 2);
        for (int i = 0; i < 2; ++i) {
            final LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(this.getActivity()).inflate(R.layout.content_tab_indicator, null);
            linearLayout.setLayoutParams((ViewGroup.LayoutParams)new LinearLayout.LayoutParams(n, -1));
            this.tabBar.addView((View)linearLayout);
            final Button button = (Button)linearLayout.findViewById(R.id.content_tab_button);
            final Boolean b = 1 == i;
            YLCustomView.customContentTab(this.getActivity(), button, n, b);
            // The tab index is stored as a string tag and parsed back in the click listener to
            // pick the tab.
            button.setTag(String.format("%d", i));
            button.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    YLCouponFragment.this.selectTab(Integer.parseInt(((Button)view).getTag().toString()));
                }
            });
            button.setText(array[i]);
        }
        this.adapter = new MyAdapter(this);
        // The header is added before setAdapter, which ListView requires before API 19.
        this.listView.addHeaderView((View)this.tabBar);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                // Positions count the tab bar above the coupons.
                final YLCouponJSON.Entry entry = YLCouponFragment.this.adapter.getEntry(n - listView.getHeaderViewsCount());
                YLRouter.redirectToActivity(YLCouponFragment.this, entry);
            }
        });
        this.dateFormat = new SimpleDateFormat(this.getString(R.string.json_date_parse_format));
        this.selectTab(0);
        return (View)relativeLayout;
    }

    /**
     * Marks only button n as selected and sets favoritesOnly for any n other than 0. It clears the
     * manager and the cache before notifying, so getCount rebuilds the list for the new tab.
     */
    private void selectTab(final int n) {
        for (int i = 0; i < this.tabBar.getChildCount(); ++i) {
            ((Button)this.tabBar.getChildAt(i).findViewById(R.id.content_tab_button)).setSelected(i == n);
        }
        this.adapter.favoritesOnly = (n != 0);
        this.couponManager.clear();
        this.adapter.filteredEntries = null;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadData() {
        // If showPermissionDialog returns true, nothing else happens in this call. If it returns
        // false and permission is missing, an alert is shown and no request is made.
        final YLRuntimePermission ylRuntimePermission = new YLRuntimePermission(this.getActivity(), 103);
        if (!ylRuntimePermission.showPermissionDialog()) {
            if (!ylRuntimePermission.hasPermission()) {
                ylRuntimePermission.showPermissionAlert();
                return;
            }
            this.couponManager.clear();
            // Requests the feed at the tab bar link. The success consumer fills the fragment and
            // adapter; the error consumer only shows a toast.
            this.setRequestObservable(new RequestObservable(this.tabbarLink._href, YLCouponJSON.class, new Consumer<YLCouponJSON>(){
                @Override
                public void accept(final YLCouponJSON json) {

                    FragmentActivity activity = getActivity();
                    YLCouponFragment.this.couponJson = json;
                    YLCouponFragment.this.iconUrl = json.feed.icon;
                    YLCouponFragment.this.subtitle = json.feed.subtitle;
                    YLCouponFragment.this.updatedDate = json.feed.updated;
                    // The style is derived from the feed categories and shared by the header
                    // toggle below and the adapter's favorite controls.
                    final YLCouponJSON.CouponStyle style = YLCouponJSON.CouponStyle.getStyleFromCategories(json.feed.category);
                    // Keeps only links with rel "alternate". These are later handed to the welcome
                    // screen. A link with a null _rel is skipped.
                    YLCouponFragment.this.links = Observable.fromIterable(json.feed.link).filter(new Predicate<YLLink>() {
                        @Override
                        public boolean test(YLLink link) {
                            return "alternate".equals(link._rel);
                        }
                    }).toList().blockingGet();
                    YLCouponFragment.this.adapter.couponStyle = style;
                    final MyAdapter adapter = YLCouponFragment.this.adapter;
                    adapter.entries = json.feed.entry;
                    // The manager is cleared before the cache is reset, so coupons are rebuilt for
                    // the new entries and updatedDate.
                    YLCouponFragment.this.couponManager.clear();
                    adapter.filteredEntries = null;
                    YLCouponFragment.this.adapter.notifyDataSetChanged();
                    // Any header is taken to mean the tab bar is attached, since the tab bar is
                    // the only header this fragment adds.
                    boolean b = YLCouponFragment.this.listView.getHeaderViewsCount() > 0;
                    // The tab bar is added or removed so it matches the style: shown only when
                    // favorites are enabled.
                    if (style.has(4)) {
                        if (!b) {
                            YLCouponFragment.this.listView.addHeaderView((View)YLCouponFragment.this.tabBar);
                        }
                    }
                    else if (b) {
                        YLCouponFragment.this.listView.removeHeaderView((View)YLCouponFragment.this.tabBar);
                    }
                    // getCount runs the filter here; an empty result hides the list and shows the
                    // no-coupon views.
                    if (YLCouponFragment.this.adapter.getCount() == 0) {
                        YLCouponFragment.this.listView.setVisibility(View.GONE);
                        YLCouponFragment.this.informationLayout.setVisibility(View.VISIBLE);
                        YLCouponFragment.this.noCouponLayout.setVisibility(View.VISIBLE);
                        // The height is half the current width, e.g. 720 gives 360; if the layout
                        // hasn't been measured yet the width is 0.
                        int view_height = YLCouponFragment.this.noCouponLayout.getWidth() / 2;
                        final ViewGroup.LayoutParams noCouponLayoutParams = YLCouponFragment.this.noCouponLayout.getLayoutParams();
                        noCouponLayoutParams.height = view_height;
                        YLCouponFragment.this.noCouponLayout.setLayoutParams(noCouponLayoutParams);
                        final TextView noCouponText = (TextView) YLCouponFragment.this.noCouponLayout.findViewById(R.id.noCouponText);
                        YLCustomView.customListViewCellDetailText(activity, noCouponText);
                    } else {
                        YLCouponFragment.this.listView.setVisibility(View.VISIBLE);
                        YLCouponFragment.this.informationLayout.setVisibility(View.GONE);
                        YLCouponFragment.this.noCouponLayout.setVisibility(View.GONE);
                    }
                }
            }, new Consumer<Throwable>(){
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // On failure the previous entries and views are left unchanged.
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is requested again on every resume, not only the first time.
        reloadData();
    }

}
