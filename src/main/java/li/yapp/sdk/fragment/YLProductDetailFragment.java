/*
 * Shows a horizontally paged product detail screen with a slide-up info panel and a toolbar of
 * link buttons. reloadData takes the entry list from the "list_items" argument, or a single entry
 * copied from tabbarEntry when that argument is absent. It hands the list to a
 * FragmentStatePagerAdapter that reports three times the entry count, then starts on the middle
 * copy at the entry whose first link matches tabbarLink. Each page is a
 * YLProductDetailVerticalFragment that calls back through YLProductDetailItemDelegate.
 * productDetailItemDidFocus rebuilds buttons, share menu, panel text and category table for the
 * focused entry, and moveItemInfo slides the panel while modalView fades behind it. onCreateView
 * must run before reloadData, which runs on every onResume.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.animation.MarginAnimation;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.delegate.YLProductDetailItemDelegate;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.YLShareItem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLProductDetailJSON;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLShareMenuAdapter;

/**
 * 商品詳細画面
 */
public class YLProductDetailFragment extends YLBaseFragment implements YLProductDetailItemDelegate {
    /**
     * Toolbar buttons. The link-driven ones are disabled at the start of each
     * productDetailItemDidFocus and re-enabled only by a link on the entry with the matching
     * _title and a non-empty href. actionButton and infoButton are never disabled here.
     */
    private ImageButton
            actionButton,
            telButton,
            mailButton,
            cartButton,
            infoButton,
            uriButton,
            twitterButton,
            facebookButton,
            rssButton;

    private JazzyViewPager viewPager;
    /**
     * Owns the entry list; pager positions map onto entries modulo the list size, so three pager
     * positions show each entry.
     */
    private MyFragmentPagerAdapter pagerAdapter;
    private LinearLayout toolbar;
    /**
     * Its measured height is what sizes infoBackground and, at first, infoLayout in
     * productDetailItemDidFocus.
     */
    private LinearLayout innerInfoLayout;

    private TextView infoTitle, infoSummary;
    /**
     * modalView is the overlay shown while the info panel is open; tapping it closes the panel,
     * and while it is visible page taps do not toggle the bars.
     */
    private ImageView modalView, upArrow, downArrow;
    private RelativeLayout infoLayout;
    private View infoBackground;
    /**
     * Open state of the info panel. It starts true, but each productDetailItemDidFocus resets it
     * to false; infoButton and infoTitle flip it and a modalView tap clears it.
     */
    Boolean infoExpanded = true;

    private TableLayout infoTable;

    /**
     * Taken from the hosting activity's layout rather than this fragment's; its measured height
     * places the open panel and the up arrow.
     */
    View naviBar;

    int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_product_detail, container, false);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The adapter keeps this fragment so that every page it creates gets this fragment as its
        // delegate.
        pagerAdapter = new MyFragmentPagerAdapter(fm, this);
        viewPager = (JazzyViewPager) rootView.findViewById(R.id.view_pager);
        viewPager.setFadeEnabled(true);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                final int pos = viewPager.getCurrentItem();
                // When a swipe or jump is settling, the page at getCurrentItem() is asked to
                // reload its item data through reloadCurrentPage.
                if(state == ViewPager.SCROLL_STATE_SETTLING) {
                    reloadCurrentPage();
                }
                // Example: 4 entries give getCount() 12 and realCount 4, so resting at position 9
                // jumps without animation to 4 + 9 % 4 = 5, which shows the same entry. The user
                // can then keep swiping either way. The step assumes at least one entry, since
                // realCount is a divisor.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // jump back into the middle copy of the tripled entry list
                    final int realCount = pagerAdapter.getCount() / 3;
                    final int thirdIndex = realCount + (pos % realCount);
                    if(pos != thirdIndex) {
                        viewPager.setCurrentItem(thirdIndex, false);
                    }
                }
            }
            @Override
            public void onPageScrolled(int index, float v, int i1) {
            }

            @Override
            public void onPageSelected(int index) {
            }
        });

        infoLayout = (RelativeLayout) rootView.findViewById(R.id.info);
        modalView = (ImageView)rootView.findViewById(R.id.modal_view);
        infoBackground = rootView.findViewById(R.id.info_background);
        // Tapping the overlay only closes the panel; an already closed panel is left alone, and
        // the slide takes 300 ms.
        modalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoExpanded) {
                    infoExpanded = false;
                    moveItemInfo(infoExpanded, 300);
                }
            }
        });

        infoTitle = (TextView) rootView.findViewById(R.id.info_title);
        infoTable = (TableLayout) rootView.findViewById(R.id.info_table);
        infoSummary = (TextView) rootView.findViewById(R.id.info_summary);


        final Activity activity = getActivity();
        innerInfoLayout = (LinearLayout) rootView.findViewById(R.id.info_inner);

        // Applies the shared list-cell styling from YLCustomView to the panel container, its title
        // and summary text, and the panel background.
        YLCustomView.customListViewCell(activity, innerInfoLayout);
        YLCustomView.customListViewCellText(activity, infoTitle);
        YLCustomView.customListViewCellDetailText(activity, infoSummary);
        YLCustomView.customItemInfoView(activity, infoBackground);

        toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);
        actionButton = (ImageButton)rootView.findViewById(R.id.toolbar_action_button);
        uriButton = (ImageButton)rootView.findViewById(R.id.toolbar_uri_button);
        telButton = (ImageButton)rootView.findViewById(R.id.toolbar_tel_button);
        mailButton = (ImageButton)rootView.findViewById(R.id.toolbar_mail_button);
        cartButton = (ImageButton)rootView.findViewById(R.id.toolbar_cart_button);
        infoButton = (ImageButton)rootView.findViewById(R.id.toolbar_info_button);
        facebookButton = (ImageButton)rootView.findViewById(R.id.toolbar_fb_button);
        twitterButton = (ImageButton)rootView.findViewById(R.id.toolbar_tw_button);
        rssButton = (ImageButton)rootView.findViewById(R.id.toolbar_rss_button);

        naviBar = activity.findViewById(R.id.navi_bar);
        // The activity's content container may be absent; when present its padding is cleared to
        // zero on every side.
        LinearLayout contentLayout = (LinearLayout)activity.findViewById(R.id.content_container);
        if(contentLayout != null) {
            contentLayout.setPadding(0, 0, 0, 0);
        }

        upArrow = (ImageView)rootView.findViewById(R.id.upwardsarrow);
        downArrow = (ImageView)rootView.findViewById(R.id.downwardsarrow);
        return rootView;
    }

    /**
     * Reloads the current page.
     */
    private void reloadCurrentPage() {
        // instantiateItem returns the page fragment the adapter already holds for this position,
        // or builds one through getItem. The cast relies on getItem always producing
        // YLProductDetailVerticalFragment.
        final YLProductDetailVerticalFragment f = (YLProductDetailVerticalFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        f.reloadItemData();
    }

    @Override
    public void reloadData() {

        List<YLProductDetailJSON.Entry> displayedEntries;
        // With no list argument there is a single entry: tabbarEntry is serialised and parsed back
        // as a YLProductDetailJSON.Entry. Paging is turned off because only one entry exists.
        if(isDirectLink()) {
            displayedEntries = new ArrayList<YLProductDetailJSON.Entry>();
            final String jsonValue = YLGsonUtil.gson().toJson(tabbarEntry);
            final YLProductDetailJSON.Entry entry = YLGsonUtil.gson().fromJson(jsonValue, YLProductDetailJSON.Entry.class);
            displayedEntries.add(entry);
            viewPager.setPagingEnabled(false);
        } else {
            final String params = args.getString("list_items");
            // A TypeToken is needed so Gson can read the JSON array into a generic List of
            // entries.
            final Type entryType = new TypeToken<List<YLProductDetailJSON.Entry>>() {
            }.getType();
            displayedEntries = YLGsonUtil.gson().fromJson(params, entryType);
            viewPager.setPagingEnabled(true);
        }

        // The list is swapped in before notifyDataSetChanged so getCount() below already reflects
        // the new entries.
        pagerAdapter.entries = displayedEntries;
        pagerAdapter.notifyDataSetChanged();

        // Equals displayedEntries.size(), because getCount() triples it.
        int realCount = (pagerAdapter.getCount() / 3);
        int startIdx = 0;
        // The first entry whose first link href equals tabbarLink._href wins; if none matches,
        // startIdx stays 0. Each entry must have at least one link for this lookup.
        for(int i = 0; i < displayedEntries.size(); i++) {
            final YLProductDetailJSON.Entry entry = displayedEntries.get(i);
            final YLLink entryLink = entry.link.get(0);
            if(entryLink._href.equals(tabbarLink._href)) {
                startIdx = i;
                break;
            }
        }
        // Example: 5 entries with the match at index 2 give setCurrentItem(7), the same entry in
        // the middle copy, shown without animation.
        startIdx += realCount;
        viewPager.setCurrentItem(startIdx, false);
    }

    @Override
    public void productDetailItemDidFocus(final YLProductDetailJSON.Entry entry, final int entryIndex) {

        final List<YLLink> links = entry.link;

        {
            // Only links present on this entry re-enable a button; visibility set for an earlier
            // entry is left as it was.
            YLCustomView.setButtonEnabled(uriButton, false);
            YLCustomView.setButtonEnabled(telButton, false);
            YLCustomView.setButtonEnabled(mailButton, false);
            YLCustomView.setButtonEnabled(cartButton, false);
            YLCustomView.setButtonEnabled(facebookButton, false);
            YLCustomView.setButtonEnabled(twitterButton, false);
            YLCustomView.setButtonEnabled(rssButton, false);
        }

        final Activity activity = getActivity();
        // getActivity() is null when the fragment is detached, and then nothing past this point is
        // updated.
        if(activity != null) {
            Uri uriLink = null;
            String title = entry.title;

            // Each recognised _title shows its button, enables it when the href is non-empty, and
            // installs a listener that captures this link. A later link with the same _title
            // replaces the earlier listener.
            for (final YLLink link : links) {
                final String linkUri = link._href;
                final Uri oHref = Uri.parse(linkUri);

                if(link._title != null) {
                    if (link._title.equals("buy")) {
                        // Only a "buy" link sets uriLink, which later becomes the share menu's
                        // link; with several buy links the last one is kept.
                        uriLink = oHref;
                        // buy	商品購入リンク
                        cartButton.setVisibility(View.VISIBLE);
                        YLCustomView.setButtonEnabled(cartButton, !linkUri.isEmpty());
                        cartButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                YLGoogleAnalytics.trackEvent(activity, getNavigationTitle(), getString(R.string.analytics_action_button_buy), title);
                                YLRedirectConfig.from(YLProductDetailFragment.this)
                                        .fakeEntry(link)
                                        .redirect();
                            }
                        });
                    }
                    else if (link._title.equals("telephone")) {
                        // telephone	電話をかける
                        telButton.setVisibility(View.VISIBLE);
                        YLCustomView.setButtonEnabled(telButton, !linkUri.isEmpty());
                        telButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                YLGoogleAnalytics.trackEvent(activity, getNavigationTitle(), getString(R.string.analytics_action_button_telephone), title);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                final String[] array = {	oHref.getHost()	};
                                builder.setTitle(getString(R.string.call_telephone));
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                                        final String telString = oHref.toString().replace("//", "").replace("-", "");
                                        intent.setData(Uri.parse( telString ));
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            }
                        });

                    }
                    else if (link._title.equals("email")) {
                        // email	メール作成
                        mailButton.setVisibility(View.VISIBLE);
                        YLCustomView.setButtonEnabled(mailButton, !linkUri.isEmpty());
                        mailButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                YLGoogleAnalytics.trackEvent(activity, getNavigationTitle(), getString(R.string.analytics_action_button_email), title);
                                final Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // The message/rfc822 type limits the chooser to mail-capable apps.
                                intent.setType("message/rfc822");
                                // The recipient is the piece after the first colon; for mailto:x
                                // it is x. The href therefore needs a colon, and anything after a
                                // second colon is dropped.
                                final String[] addr = oHref.toString().split(":");
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ addr[1] });
                                startActivity(intent);
                            }
                        });

                    }
                    else if (link._title.equals("uri")) {

                        // uri	uriをひらく
                        uriButton.setVisibility(View.VISIBLE);
                        YLCustomView.setButtonEnabled(uriButton, !linkUri.isEmpty());

                        uriButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                YLGoogleAnalytics.trackEvent(activity, getNavigationTitle(), getString(R.string.analytics_action_button_uri), title);
                                YLRedirectConfig.from(YLProductDetailFragment.this)
                                        .fakeEntry(link)
                                        .redirect();
                            }
                        });

                    }
                    else if (link._title.equals("twitter")) {
                        twitterButton.setVisibility(View.VISIBLE);
                        YLCustomView.setButtonEnabled(twitterButton, !linkUri.isEmpty());
                        twitterButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                YLGoogleAnalytics.trackEvent(activity, getNavigationTitle(), getString(R.string.analytics_action_button_twitter), title);
                                YLRedirectConfig.from(YLProductDetailFragment.this)
                                        .fakeEntry(link)
                                        .redirect();
                            }
                        });

                    }
                    else if (link._title.equals("facebook")) {
                        facebookButton.setVisibility(View.VISIBLE);
                        YLCustomView.setButtonEnabled(facebookButton, !linkUri.isEmpty());
                        facebookButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                YLGoogleAnalytics.trackEvent(activity, getNavigationTitle(), getString(R.string.analytics_action_button_facebook), title);
                                YLRedirectConfig.from(YLProductDetailFragment.this)
                                        .fakeEntry(link)
                                        .redirect();
                            }
                        });
                    }
                    else if (link._title.equals("rss")) {
                        rssButton.setVisibility(View.VISIBLE);
                        YLCustomView.setButtonEnabled(rssButton, !linkUri.isEmpty());

                        rssButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                YLGoogleAnalytics.trackEvent(activity, getNavigationTitle(), getString(R.string.analytics_action_button_rss), title);
                                YLRedirectConfig.from(YLProductDetailFragment.this)
                                        .fakeEntry(link)
                                        .redirect();
                            }
                        });
                    }
                }
            }

            // Null unless the entry had a "buy" link.
            final String ulink = (uriLink == null ? null : uriLink.toString());

            // The share dialog lists the default share items. Their click handler gets the entry
            // title, the buy link (possibly null), the first link's href and the content type, the
            // last two read at tap time.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ListView lv = new ListView(activity);
                    lv.setOnItemClickListener(YLShareItem.defaultOnItemClickListener(activity, entry.title, ulink, entry.link.get(0)._href, entry.content._type));

                    final YLShareMenuAdapter adapter = new YLShareMenuAdapter(activity);
                    adapter.setListItems(YLShareItem.defaultListItems(activity));

                    lv.setAdapter(adapter);

                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.share_menu_title))
                            .setView(lv)
                            .show();
                }
            });

            infoTitle.setText(entry.title);

            infoSummary.setText(entry.summary);

            // category
            final List<YLCategory> oCategory = entry.category;

            // category cell create
            infoTable.removeAllViews();
            // One row per category: a right-aligned "label:" cell with 10 px right padding, then
            // the term, both styled like list cells.
            for(final YLCategory category : oCategory) {
                TextView label = new TextView(activity);
                label.setPadding(0, 0, 10, 0);
                label.setGravity(Gravity.RIGHT);
                label.setText(category._label + ":");

                TextView value = new TextView(activity);
                value.setText(category._term);

                YLCustomView.customListViewCellText(activity, label);
                YLCustomView.customListViewCellDetailText(activity, value);

                TableRow row = new TableRow(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(label);
                row.addView(value);
                infoTable.addView(row, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }

            // info open/close
            int displayHeight = YLApplication.getDisplayHeight(activity);
            final int displayWidth = YLApplication.getDisplayWidth(activity);
            float density = YLApplication.getDensity(activity);

            // Each view is measured against the full display width with unbounded height, giving
            // natural heights before any layout pass; the values below rely on these measurements.
            infoTitle.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED));
            infoTable.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED));

            innerInfoLayout.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED));
            toolbar.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED));

            // Background and panel start at the inner layout's height. When the margin check below
            // runs, it overwrites the panel height on the same LayoutParams object.
            ViewGroup.LayoutParams bgLp = infoBackground.getLayoutParams();
            bgLp.height = innerInfoLayout.getMeasuredHeight();
            infoBackground.setLayoutParams(bgLp);

            FrameLayout.LayoutParams infoLp = (FrameLayout.LayoutParams) infoLayout.getLayoutParams();
            infoLp.height = innerInfoLayout.getMeasuredHeight();
            infoLayout.setLayoutParams(infoLp);

            // Focusing an entry always leaves the panel in its closed state.
            infoExpanded = false;
            // offsetPx is 20 dp in pixels. Example at density 2 with a 1920 px display, 100 px
            // title and 150 px toolbar: offset 40, margin 1920 - 100 - 150 - 40 = 1630, leaving
            // only the title strip above the toolbar. moveItemInfo computes the same value as its
            // closed margin.
            final int offsetPx = Math.round(20 * density);
            final int openTranslation = displayHeight - infoTitle.getMeasuredHeight() - toolbar.getMeasuredHeight() - offsetPx;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams();
            // The panel is repositioned only when its top margin differs. Its height becomes
            // display minus navi bar, toolbar and two offsets; with a 120 px navi bar in the
            // example above, 1920 - 120 - 150 - 80 = 1570.
            if(layoutParams.topMargin != openTranslation) {
                layoutParams.setMargins(0, openTranslation, 0, 0);
                layoutParams.height = displayHeight - naviBar.getMeasuredHeight() - toolbar.getMeasuredHeight() - offsetPx * 2;
                infoLayout.setLayoutParams(layoutParams);
            }

            // The toolbar info button and a tap on the panel title both toggle the panel with the
            // same 300 ms slide.
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoExpanded = !infoExpanded;
                    moveItemInfo(infoExpanded, 300);
                }
            });
            infoTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoExpanded = !infoExpanded;
                    moveItemInfo(infoExpanded, 300);
                }
            });

            // info up/down arrow
            ViewGroup.MarginLayoutParams upLp = (ViewGroup.MarginLayoutParams) upArrow.getLayoutParams();
            // The up arrow sits 10 dp below the navigation bar; the down arrow sits 20 dp above
            // the closed panel, at 1630 - 40 = 1590 in the example above.
            upLp.topMargin = naviBar.getMeasuredHeight() + Math.round(10 * density);
            upArrow.setLayoutParams(upLp);

            ViewGroup.MarginLayoutParams downLp = (ViewGroup.MarginLayoutParams) downArrow.getLayoutParams();
            downLp.topMargin = openTranslation - Math.round(20 * density);
            downArrow.setLayoutParams(downLp);

            // Both arrows are shown only when entryIndex is above 1; for 0 or 1 both are removed
            // from layout.
            if (entryIndex > 1) {
                upArrow.setVisibility(View.VISIBLE);
                downArrow.setVisibility(View.VISIBLE);
            } else {
                upArrow.setVisibility(View.GONE);
                downArrow.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onResume(){
        super.onResume();

        reloadData();
    }

    /**
     * Slides the info panel between its closed top margin (title strip above the toolbar) and its
     * open one (navigation bar height plus 10 dp) over duration ms. MarginAnimation gets
     * openMargin then closeMargin when closing, and the reverse when opening. modalView fades
     * along with it.
     */
    public void moveItemInfo(Boolean isOpen, int duration) {

        final int displayHeight = YLApplication.getDisplayHeight(this.getActivity());
        float density = YLApplication.getDensity(getActivity());
        final int offsetPx = Math.round(20 * density);

        final int closeMargin = displayHeight - infoTitle.getMeasuredHeight() - toolbar.getMeasuredHeight() - offsetPx;
        final int openMargin = naviBar.getMeasuredHeight() + (offsetPx/2);

        Animation marginAnimation;
        Animation alphaAnimation;
        if (!isOpen) {
            marginAnimation = new MarginAnimation(infoLayout, 0, 0, openMargin, closeMargin);
            alphaAnimation = new AlphaAnimation(1f, 0f);
        } else {
            marginAnimation = new MarginAnimation(infoLayout, 0, 0, closeMargin, openMargin);
            // The overlay is made visible before opening so its fade-in can be seen and it can
            // catch taps while the panel is open.
            modalView.setVisibility(View.VISIBLE);
            alphaAnimation = new AlphaAnimation(0f, 1f);
        }
        marginAnimation.setDuration(duration);
        infoLayout.startAnimation(marginAnimation);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Only after a close does the overlay become GONE, so productDetailItemDidClick stays
            // blocked for the whole time the panel is open.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isOpen) {
                    modalView.setVisibility(View.GONE);
                }
                infoLayout.setVisibility(View.VISIBLE);
            }
        });
        alphaAnimation.setDuration(duration);
        modalView.startAnimation(alphaAnimation);
    }

    @Override
    public void productDetailItemDidLoad(String pageUrl, List<YLProductDetailJSON.Entry> entries) {

        final YLProductDetailJSON.Entry entry = pagerAdapter.getEntry(viewPager.getCurrentItem());
        final String currentEntryUrl = entry.link.get(0)._href;

        if(currentEntryUrl.equals(pageUrl)) {
            reloadCurrentPage();
        }
    }

    /**
     * When reversible, the view becomes VISIBLE before fading in. setFillAfter keeps the final
     * alpha once the 300 ms animation ends.
     */
    private static void fadeIn(View v, Boolean reversible) {
        if (reversible) {
            v.setVisibility(View.VISIBLE);
        }
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setFillAfter(true);
        anim.setDuration(300);
        v.startAnimation(anim);
    }

    /**
     * Fades to transparent over 300 ms and keeps that state; when reversible, the view becomes
     * GONE at the end, which fadeIn undoes.
     */
    private void fadeOut(final View v, final Boolean reversible) {
        Animation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (reversible) {
                    v.setVisibility(View.GONE);
                }
            }
        });
        v.startAnimation(anim);
    }

    @Override
    public void productDetailItemDidClick(final YLProductDetailJSON.Entry entry) {
        if (modalView.getVisibility() != View.VISIBLE) {
            if (naviBar.getVisibility() == View.VISIBLE) {
                fadeOut(naviBar, true);
                fadeOut(toolbar, true);
                fadeOut(infoLayout, true);
                // Arrow alpha here uses the 0 to 255 range of ImageView.setAlpha(int).
                upArrow.setAlpha(0);
                downArrow.setAlpha(0);
            } else {
                fadeIn(naviBar, true);
                fadeIn(toolbar, true);
                fadeIn(infoLayout, true);
                upArrow.setAlpha(255);
                downArrow.setAlpha(255);
            }
        }
    }

    /**
     * Pages are YLProductDetailVerticalFragment instances built on demand. reloadData replaces
     * entries wholesale before calling notifyDataSetChanged.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        List<YLProductDetailJSON.Entry> entries = new ArrayList<YLProductDetailJSON.Entry>();
        private YLProductDetailFragment fragment;

        @Override
        public final Fragment getItem(final int i) {
            // Each page gets the outer fragment as delegate and its entry as JSON under
            // "root_entry", taken modulo the list size so all three copies show the same entry.
            final YLProductDetailVerticalFragment vertical = new YLProductDetailVerticalFragment();
            vertical.setDelegate(fragment);
            final YLProductDetailJSON.Entry entry = getEntry(i);

            final Bundle b = new Bundle();

            b.putString("root_entry", YLGsonUtil.gson().toJson(entry));

            vertical.setArguments(b);

            return vertical;
        }

        public MyFragmentPagerAdapter(final FragmentManager fm, final YLProductDetailFragment fragment) {
            super(fm);
            this.fragment = fragment;
        }

        /**
         * Example: 4 entries and position 9 give entry 1. The list must not be empty, since its
         * size is the divisor.
         */
        public final YLProductDetailJSON.Entry getEntry(final int i) {
            return this.entries.get(i % this.entries.size());
        }

        @Override
        public int getCount() {
            // Tripling lets the page listener keep the user in the middle copy, so swiping past
            // either end of the list wraps around.
            return this.entries.size() * 3;
        }
    }

    /**
     * True when the fragment arguments carry no "list_items" JSON; reloadData then shows only
     * tabbarEntry with paging disabled.
     */
    public boolean isDirectLink() {
        return args.getString("list_items") == null;
    }
}
