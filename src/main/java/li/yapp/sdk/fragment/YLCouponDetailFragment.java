/*
 * Shows the detail screen for one coupon. On each resume it checks a runtime permission, fetches
 * the coupon feed from the tab's link, and binds the first feed entry to a coupon card wrapped in
 * a ScrollView; the remaining entries become information rows. A YLCouponManager builds the coupon
 * state from the feed and decides whether the screen is removed, shown as used, or offered a
 * swipe-to-use bar. That bar is grown from zero width by the inner WidthAnimation and takes
 * touches only after the animation ends; its handler shares touchDownX, swipeWidth and scrollView
 * with the fragment.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.model.YLCoupon;
import li.yapp.sdk.model.YLCouponManager;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.fragmented.YLCouponDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLCouponJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.view.YLCustomView;

public class YLCouponDetailFragment extends YLBaseFragment {

    /**
     * The inflated coupon card; it is the only child of scrollView, and the response callback
     * looks up every bound view inside it.
     */
    private View rootView;
    /**
     * Taken from the feed on each successful load and passed to buildCoupon along with the feed.
     */
    private Date updatedDate;
    private DateFormat dateFormat;
    private YLCouponDetailJSON.Feed feed;
    private YLCouponManager couponManager;
    /**
     * Raw screen X of the last ACTION_DOWN on the swipe box, kept so ACTION_MOVE can measure drag
     * distance from it.
     */
    int touchDownX;
    /**
     * Resting width of the swipe box, read before it is collapsed to zero; it is the animation's
     * end width and the width restored when a swipe is abandoned.
     */
    int swipeWidth;
    /**
     * Outer container returned as the fragment view; the swipe handler tells it to stop
     * intercepting touches while a drag is in progress.
     */
    ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the card is added to scrollView below rather
        // than to the container Android passes in.
        rootView = inflater.inflate(R.layout.cell_coupon_list, container, false);
        scrollView = new ScrollView(getActivity());
        YLCustomView.customFragmentView(this, rootView);
        // The manager is created once per view and reused by every reload, so coupon state built
        // in one load is available to the next.
        couponManager = new YLCouponManager(getActivity());
        dateFormat = new SimpleDateFormat(getString(R.string.json_date_parse_format));
        // Wrapping the card lets the whole detail, including the information rows, scroll as one
        // unit.
        scrollView.addView(rootView);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the coupon each time the user returns, so a coupon
        // that became unavailable in the meantime gets removed.
        reloadData();
    }

    /**
     * Runs the permission checks, then registers a request whose success callback rebuilds the
     * whole card from the response; any request error only shows a no-data toast.
     */
    @Override
    public void reloadData() {
        // The checks use request code 103; reloadData stops without requesting if a dialog is
        // shown or the permission is missing.
        YLRuntimePermission permission = new YLRuntimePermission(getActivity(), 103);
        // When this shows a dialog, the load is abandoned here and is expected to run again on a
        // later resume.
        if (permission.showPermissionDialog()) {
            return;
        }
        if (!permission.hasPermission()) {
            permission.showPermissionAlert();
            return;
        }
        setRequestObservable(new RequestObservable<>(tabbarLink._href,
                YLCouponDetailJSON.class,
                couponDetailJSON -> {
                    // The feed is stored on the fragment before any view work, so it is set even
                    // when the coupon later turns out to be unavailable.
                    feed = couponDetailJSON.feed;
                    updatedDate = couponDetailJSON.feed.updated;
                    View rootView = YLCouponDetailFragment.this.rootView;
                    FragmentActivity context = getActivity();
                    // The first entry is the coupon itself, so the feed must hold at least one
                    // entry; subList(1, size) then yields every later entry as an information row,
                    // and is empty when the feed has exactly one entry.
                    YLCouponDetailJSON.Entry entry = feed.entry.get(0);
                    List<YLCouponDetailJSON.Entry> informations = feed.entry
                            .subList(1, feed.entry.size());
                    // Feed-level category settings supply the margin, tint and detail colours; the
                    // entry-level settings below supply only the title's colours.
                    YLCouponJSON.ParsedCategory globalSettings = feed.getParsedCategory(context);
                    YLCouponJSON.ParsedCategory settings = entry.getParsedCategory(context);
                    // The style flags read from the feed categories gate two features below: value
                    // 2 enables the swipe-to-use bar and value 4 shows the favorite controls.
                    YLCouponJSON.CouponStyle style = YLCouponJSON.CouponStyle.getStyleFromCategories(feed.category);
                    FrameLayout swipeBox = rootView.findViewById(R.id.swipeBox);
                    TextView swipeBoxText = rootView.findViewById(R.id.swipeBoxText);
                    LinearLayout useLayout = rootView.findViewById(R.id.useLayout);
                    LinearLayout usedLayout = rootView.findViewById(R.id.usedLayout);
                    View innerView = rootView.findViewById(R.id.inner_layout);
                    TextView title = rootView.findViewById(R.id.title);
                    ImageButton imageView = rootView.findViewById(R.id.image);
                    TextView subtext = rootView.findViewById(R.id.subtext);
                    View imageBorder = rootView.findViewById(R.id.imageBorder);
                    View favoriteBorder = rootView.findViewById(R.id.favoriteBorder);
                    View favoriteContainer = rootView.findViewById(R.id.favoriteContainer);
                    ImageButton favoriteButton = rootView.findViewById(R.id.favorite);
                    ImageButton unfavoriteButton = rootView.findViewById(R.id.unfavorite);
                    TextView favoriteText = rootView.findViewById(R.id.subtitle);
                    TextView usedDate = usedLayout.findViewById(R.id.usedDate);
                    TextView usedMessage = usedLayout.findViewById(R.id.usedMessage);
                    LinearLayout informationContainer = rootView.findViewById(R.id.informations);

                    // buildCoupon must run before getCoupon so the lookup by feed id finds the
                    // state derived from this response.
                    couponManager.buildCoupon(context, feed, updatedDate);
                    YLCoupon coupon = couponManager.getCoupon(feed.id);
                    // An unavailable coupon removes this fragment and shows a toast; the callback
                    // returns before any view is styled or filled.
                    if (!coupon.isAvailable()) {
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .remove(YLCouponDetailFragment.this)
                                .commit();
                        Toast.makeText(getActivity(), R.string.coupon_already_disabled, Toast.LENGTH_LONG).show();
                        return;
                    }

                    title.setBackgroundColor(settings.background_color);
                    title.setTextColor(settings.title_color);
                    LinearLayout.LayoutParams innerViewLayoutParams =
                            (LinearLayout.LayoutParams) innerView.getLayoutParams();
                    // Only the top and side margins come from the settings; the bottom margin is
                    // forced to zero.
                    innerViewLayoutParams.setMargins(globalSettings.margin, globalSettings.margin,
                            globalSettings.margin, 0);
                    innerView.setLayoutParams(innerViewLayoutParams);
                    swipeBox.setBackgroundColor(globalSettings.tint_color);
                    swipeBoxText.setTextColor(globalSettings.tint_text_color);
                    usedLayout.setBackgroundColor(globalSettings.tint_color);
                    usedDate.setTextColor(globalSettings.tint_text_color);
                    usedMessage.setTextColor(globalSettings.tint_text_color);

                    // The title starts hidden and is shown only for a non-empty entry title, which
                    // also becomes the analytics label; otherwise the label stays an empty string.
                    title.setVisibility(View.GONE);
                    String analyticsCouponDetailTitle = "";
                    if (entry.title != null && !entry.title.isEmpty()) {
                        analyticsCouponDetailTitle = entry.title;
                        title.setText(analyticsCouponDetailTitle);
                        title.setVisibility(View.VISIBLE);
                    }

                    // A null or empty image source hides the image button; otherwise Glide fits
                    // the image using the size the entry computes for this context.
                    if (entry.content._src == null || entry.content._src.isEmpty()) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        // 画像サイズ決め
                        YLGlideSupport.with(context).fitCenter(imageView, entry.content._src, entry.getContentImageSize(context));
                    }

                    YLCustomView.customBackgroundBorder(getActivity(), imageBorder);
                    YLCustomView.customBackgroundBorder(getActivity(), favoriteBorder);

                    // The expiry line appears only when the coupon supplies a message, and is
                    // hidden otherwise so a stale message from a previous load is not left
                    // visible.
                    if (coupon.getExpiredMessage() != null) {
                        subtext.setText(coupon.getExpiredMessage());
                        subtext.setVisibility(View.VISIBLE);
                    } else {
                        subtext.setVisibility(View.GONE);
                    }

                    // The feed icon and subtitle are applied only when present; a null value
                    // leaves whatever the layout already holds.
                    String favoriteIcon = feed.icon;
                    String favoriteTextValue = feed.subtitle;
                    if (favoriteIcon != null) {
                        GlideApp.with(YLCouponDetailFragment.this).load(favoriteIcon).apply(new RequestOptions().fitCenter()).into(favoriteButton);
                        // The selected-state icon is derived by swapping a trailing .png, so
                        // star.png loads star-selected.png; a URL without that ending is loaded
                        // unchanged for both buttons.
                        GlideApp.with(YLCouponDetailFragment.this).load(favoriteIcon.replaceFirst("\\.png$", "-selected.png")).apply(new RequestOptions().fitCenter()).into(unfavoriteButton);
                    }
                    if (favoriteTextValue != null) {
                        favoriteText.setText(favoriteTextValue);
                    }
                    // Exactly one of the two buttons is visible, reflecting the stored favorite
                    // flag; the click handlers below keep that pairing when toggled.
                    if (coupon.isFavorited()) {
                        favoriteButton.setVisibility(View.GONE);
                        unfavoriteButton.setVisibility(View.VISIBLE);
                    } else {
                        favoriteButton.setVisibility(View.VISIBLE);
                        unfavoriteButton.setVisibility(View.GONE);
                    }

                    // Without style flag 4 the favorite row and its border are hidden, though
                    // their click handlers are still attached.
                    if (style.has(4)) {
                        favoriteContainer.setVisibility(View.VISIBLE);
                        favoriteBorder.setVisibility(View.VISIBLE);
                    } else {
                        favoriteContainer.setVisibility(View.GONE);
                        favoriteBorder.setVisibility(View.GONE);
                    }

                    // Add click behaviour.
                    final String analyticsLabel = analyticsCouponDetailTitle;
                    // Tapping swaps the buttons at once and persists the flag through the request
                    // cache observable; only favoriting sends an analytics event.
                    favoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            favoriteButton.setVisibility(View.GONE);
                            unfavoriteButton.setVisibility(View.VISIBLE);
                            coupon.setFavorite(getRequestCacheObservable(), true);
                            YLGoogleAnalytics.trackEvent(getActivity(), getNavigationTitle(),  getString(R.string.analytics_action_button_favorite), analyticsLabel);
                        }
                    });
                    unfavoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            favoriteButton.setVisibility(View.VISIBLE);
                            unfavoriteButton.setVisibility(View.GONE);
                            coupon.setFavorite(getRequestCacheObservable(), false);
                        }
                    });

                    // A used coupon shows its last-used time, stored as epoch milliseconds and
                    // formatted with the coupon_used_date_format string, and hides the use area,
                    // so no swipe handler is installed.
                    if (coupon.isUsed()) {
                        Date date = new Date();
                        date.setTime(coupon.getLastUsedDate());
                        SimpleDateFormat usageDateFormat = new SimpleDateFormat(getString(R.string.coupon_used_date_format));
                        usedDate.setText(usageDateFormat.format(date));
                        usedLayout.setVisibility(View.VISIBLE);
                        useLayout.setVisibility(View.GONE);
                    } else if (style.has(2) && !coupon.isOutOfTerm()) {
                        // useButton is set and the coupon is in term. Allow swiping.
                        useLayout.setVisibility(View.VISIBLE);
                        swipeBoxText.setVisibility(View.INVISIBLE);
                        // The width is read before the box is collapsed, because that collapse
                        // sets the layout width to zero.
                        swipeWidth = swipeBox.getWidth();

                        // Collapse the swipe box before it is animated open.
                        ViewGroup.LayoutParams layoutParams = swipeBox.getLayoutParams();
                        layoutParams.width = 0;
                        swipeBox.setLayoutParams(layoutParams);

                        // Build animation and additional animations.
                        Animation slideInAnimation = new WidthAnimation(swipeBox, swipeWidth);
                        slideInAnimation.setDuration(1000);
                        Interpolator overshootInterpolator = new OvershootInterpolator();
                        // The overshoot curve briefly pushes the interpolated time past 1, so the
                        // box grows slightly wider than swipeWidth before settling.
                        slideInAnimation.setInterpolator(overshootInterpolator);
                        AnimationSet animationSet = new AnimationSet(false);
                        animationSet.addAnimation(slideInAnimation);
                        animationSet.setStartOffset(1000);
                        // The touch listener is attached in onAnimationEnd, so swipes cannot start
                        // while the box is still animating.
                        animationSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                swipeBoxText.setVisibility(View.VISIBLE);
                                // set the touch listener only once the animation has ended
                                swipeBox.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        // Raw coordinates are used because the box's own width
                                        // changes while dragging, which would shift view-relative
                                        // coordinates.
                                        int eventCoordinateX = (int) motionEvent.getRawX();
                                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                                            case MotionEvent.ACTION_DOWN:
                                                touchDownX = eventCoordinateX;
                                                // Blocking ScrollView interception keeps a sideways
                                                // drag from being taken over as a scroll; every UP
                                                // and CANCEL releases the block again.
                                                scrollView.requestDisallowInterceptTouchEvent(true);
                                                break;
                                            case MotionEvent.ACTION_MOVE:
                                                // Dragging left widens the box: with swipeWidth 200
                                                // and a down at 500, moving to 300 gives 200 - (300
                                                // - 500) = 400. Moving right gives values below 200,
                                                // which are ignored, so the box never shrinks below
                                                // its resting width.
                                                int calculatedWidth = swipeWidth - (eventCoordinateX - touchDownX);
                                                if (calculatedWidth > swipeWidth) {
                                                    ViewGroup.LayoutParams layoutParams = swipeBox.getLayoutParams();
                                                    layoutParams.width = calculatedWidth;
                                                    swipeBox.setLayoutParams(layoutParams);
                                                }

                                                break;
                                            case MotionEvent.ACTION_UP:
                                                // The swipe counts only once the box is at least as
                                                // wide as the whole use area; a shorter drag snaps
                                                // it back to swipeWidth.
                                                if (useLayout.getWidth() > swipeBox.getWidth()) {
                                                    ViewGroup.LayoutParams layoutParams = swipeBox.getLayoutParams();
                                                    layoutParams.width = swipeWidth;
                                                    swipeBox.setLayoutParams(layoutParams);
                                                } else {
                                                    Date date = new Date();
                                                    // Marks the coupon used and stamps the current time,
                                                    // then shows the used row with that time; the swipe
                                                    // box keeps its touch listener.
                                                    coupon.setUsed(true);
                                                    coupon.setLastusedDate(date);
                                                    YLGoogleAnalytics.trackEvent(getActivity(), getNavigationTitle(),  getString(R.string.analytics_action_button_use), analyticsLabel);
                                                    SimpleDateFormat usageDateFormat = new SimpleDateFormat(getString(R.string.coupon_used_date_format));
                                                    usedDate.setText(usageDateFormat.format(date));
                                                    usedLayout.setVisibility(View.VISIBLE);
                                                }
                                                scrollView.requestDisallowInterceptTouchEvent(false);
                                                break;
                                            case MotionEvent.ACTION_CANCEL:
                                                // A cancelled gesture always snaps back without
                                                // marking the coupon used.
                                                ViewGroup.LayoutParams layoutParams = swipeBox.getLayoutParams();
                                                layoutParams.width = swipeWidth;
                                                swipeBox.setLayoutParams(layoutParams);
                                                scrollView.requestDisallowInterceptTouchEvent(false);
                                                break;
                                        }
                                        // Returning true consumes every event, which is required
                                        // to keep receiving the MOVE and UP events of the same
                                        // gesture.
                                        return true;
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        // The set is attached to the view rather than started directly, so it runs
                        // when the swipe box is next drawn.
                        swipeBox.setAnimation(animationSet);
                    } else {
                        // No use button, or the coupon is out of term: hide the use area.
                        useLayout.setVisibility(View.GONE);
                        // INVISIBLE keeps the text's layout space while hiding it, as on the
                        // animated path before the bar opens.
                        swipeBoxText.setVisibility(View.INVISIBLE);
                    }

                    // build information
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Each extra entry adds one row, in place of the rows of the last load. Title and
                    // summary each appear only when non-empty, and each row shows its top border
                    // only.
                    informationContainer.removeAllViews();
                    for (YLCouponDetailJSON.Entry information : informations) {
                        // Each row is inflated against the container so it gets matching layout
                        // params, but attached only by the addView at the end of the loop.
                        View itemView = inflater.inflate(R.layout.cell_coupon_information, informationContainer, false);
                        TextView titleText = itemView.findViewById(R.id.title);
                        titleText.setVisibility(View.GONE);
                        if (information.title != null && !information.title.equals("")) {
                            titleText.setVisibility(View.VISIBLE);
                            titleText.setText(information.title);
                            titleText.setTextColor(globalSettings.detail_title_color);
                        }
                        TextView summaryText = itemView.findViewById(R.id.summary);
                        summaryText.setVisibility(View.GONE);
                        if (information.summary != null && !information.summary.equals("")) {
                            summaryText.setVisibility(View.VISIBLE);
                            summaryText.setText(information.summary);
                            summaryText.setTextColor(globalSettings.detail_text_color);
                        }
                        View topBorder = itemView.findViewById(R.id.topBorder);
                        topBorder.setVisibility(View.VISIBLE);
                        // The top border is styled with the same custom border as the image and
                        // favorite borders above, so row separators match them.
                        YLCustomView.customBackgroundBorder(getActivity(), topBorder);
                        View bottomBorder = itemView.findViewById(R.id.bottomBorder);
                        bottomBorder.setVisibility(View.GONE);

                        informationContainer.addView(itemView);
                    }
                },
                throwable -> Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show()));
    }

    /**
     * Drives a view's layout width from startWidth to endWidth by interpolated time; it changes
     * real layout, so neighbouring views reflow each frame.
     */
    private class WidthAnimation extends Animation {
        private ViewGroup target;
        private ViewGroup.LayoutParams layoutParams;
        private int startWidth;
        private int endWidth;

        /**
         * The start width is fixed at 0, matching the collapse done just before construction; the
         * target's layout params object is kept and changed in place on every frame.
         */
        public WidthAnimation(ViewGroup target, int endWidth) {
            this.target = target;
            this.startWidth = 0;
            this.endWidth = endWidth;
            this.layoutParams = this.target.getLayoutParams();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // With endWidth 200, an interpolated time of 0.5 gives 100; an overshoot value of 1.1
            // gives 220 before the curve settles at 200.
            layoutParams.width = (int) (startWidth + (endWidth - startWidth) * interpolatedTime);
            target.setLayoutParams(layoutParams);
        }
    }
}
