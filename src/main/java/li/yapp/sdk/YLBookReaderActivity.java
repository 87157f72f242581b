/*
 * Shows a book as swipeable full-screen page images, using the feed URL taken from the launching
 * intent's "entry" extra. reloadData runs on every resume and requests the feed. It reads the
 * binding direction and the "via" store link, then orders the page URLs into pageSources. Once the
 * first page has downloaded, it hands that array to both the pager adapter and the thumbnail strip
 * adapter and prefetches every page in the background. The pager index, the seek bar progress and
 * the thumbnail position use one numbering, so each control can move the others; for right-to-left
 * books index 0 is the last page. Dragging the seek bar swaps the pager for the thumbnail strip
 * and back, and a single tap on a page toggles the controller bar.
 */
package li.yapp.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.YLShareItem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBookSkuJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLImageViewTouch;
import li.yapp.sdk.view.YLShareMenuAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends YLActivity, whose reloadData this overrides and whose getRequestCacheObservable is
 * passed to the feed request.
 */
public class YLBookReaderActivity extends YLActivity {

    static final String TAG2 = YLBookReaderActivity.class.getSimpleName();

    LayoutInflater inflater;

    JazzyViewPager viewPager;
    RecyclerView scrollView;
    LinearLayoutManager scrollLayoutManager;
    LinearLayout controller;
    RelativeLayout progressBarBg;
    ProgressBar progressBar;

    TextView titleView;
    Button recommendButton;
    Button buyButton;
    SeekBar seekBar;
    TextView pageNumberView;

    MyAdapter pagerAdapter;
    ThumbnailAdapter thumbnailAdapter;

    /**
     * Feed entries in feed order, replaced wholesale by each successful load; its size is the page
     * count used by every page-number formula below.
     */
    List<YLBookSkuJSON.Entry> entries = new ArrayList<>();
    /**
     * Page image URLs in pager order, reversed for right-to-left books; the same array object is
     * given to both adapters, so a pager index and a thumbnail position name the same page.
     */
    String[] pageSources;
    int loadedCount;

    /**
     * True when the last settle or seek landed on pager index 0; it works with
     * pendingShowController so that a second idle at that index brings the controller back.
     */
    Boolean atFirstPage = false;
    /**
     * Armed by an idle state at index 0 and cleared by every settle or seek bar change, so the
     * controller fades in only on an idle that follows an armed idle with no page change between
     * them.
     */
    Boolean pendingShowController = false;
    /**
     * Defaults to right-to-left until a feed's binding category says 1.
     */
    Boolean rightToLeft = true;

    /**
     * Feed request in flight; reloadData disposes it before starting the next one.
     */
    private Disposable disposable;
    /**
     * Background prefetch of every page image, disposed on reload and in onDestroy.
     */
    private Disposable prefetchDisposable;
    /**
     * Kept so the next load can remove it before adding a new one; otherwise each reload would
     * stack another listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_reader);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewPager = findViewById(R.id.view_pager);
        scrollView = findViewById(R.id.scroll_view);
        titleView = findViewById(R.id.title);
        pageNumberView = findViewById(R.id.page_number);
        seekBar = findViewById(R.id.seekbar);
        controller = findViewById(R.id.controller);
        progressBarBg = findViewById(R.id.progress_bar_bg);
        progressBar = findViewById(R.id.progress_bar);
        recommendButton = findViewById(R.id.recommend_button);
        buyButton = findViewById(R.id.buy_button);

        viewPager.setFadeEnabled(true);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Stack);
        viewPager.setPageMargin(30);  //ページ間マージン
        pagerAdapter = new MyAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // Keeps the thumbnail strip, page label and pager in step with the seek bar; it is held in
        // a local so the strip's layout listener below can call it too.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            // LinearLayoutManager measures the offset from the start after padding, and the strip
            // gets a full screen width of padding on load, so this centres the chosen thumbnail:
            // with a 1080 px screen and a 120 px image width the offset is -540-60 = -600, the
            // item's left edge lands at 1080-600 = 480 and its centre at 540.
            int scrollOffset = -(YLApplication.getDisplayWidth(YLBookReaderActivity.this) / 2);
            int thumbHalfWidth = (int) (getResources().getDimension(R.dimen.pager_book_reader_scroller_image_width) / 2);

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scrollLayoutManager.scrollToPositionWithOffset(progress, scrollOffset - thumbHalfWidth);
                int pageCount = entries.size();
                // Example with 10 pages: progress 0 reads 10/10 right-to-left and 1/10
                // left-to-right, while progress 9 reads 1/10 and 10/10.
                int pageNumber = rightToLeft ? pageCount - progress : progress + 1; //右めくり時はprogress/pageCountと逆になる
                pageNumberView.setText(String.format("%d/%d", pageNumber, pageCount));
                // Progress changes made in code, such as the pager settling or a layout pass of
                // the strip, also land here, so they too reset the edge state.
                atFirstPage = viewPager.getCurrentItem() == 0;
                pendingShowController = false;

            }

            // Starting a drag fades the pager out over 300 ms and sets it GONE when the fade ends,
            // while the strip is made VISIBLE before its fade-in so the fade is seen.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AlphaAnimation viewPagerFadeOut = new AlphaAnimation(1, 0);
                viewPagerFadeOut.setDuration(300);
                viewPagerFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewPager.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                viewPager.startAnimation(viewPagerFadeOut);

                scrollView.setVisibility(View.VISIBLE);
                AlphaAnimation scrollFadeIn = new AlphaAnimation(0, 1);
                scrollFadeIn.setDuration(300);
                scrollFadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Scrolls again once the strip is showing, since the earlier scroll calls
                        // may have run while it was GONE and not yet laid out.
                        int progress = seekBar.getProgress();
                        scrollLayoutManager.scrollToPositionWithOffset(progress, scrollOffset - thumbHalfWidth);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                scrollView.startAnimation(scrollFadeIn);
            }

            // Ending a drag moves the pager straight to the chosen index, fades out the strip and
            // the controller, and brings the pager back with a fade plus zoom.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();

                scrollLayoutManager.scrollToPositionWithOffset(progress, scrollOffset - thumbHalfWidth);

                viewPager.setCurrentItem(seekBar.getProgress());

                AlphaAnimation scrollFadeOut = new AlphaAnimation(1, 0);  //to hide
                scrollFadeOut.setDuration(300);
                scrollFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                scrollView.startAnimation(scrollFadeOut);

                AlphaAnimation controllerFadeOut = new AlphaAnimation(1, 0);  //to hide
                controllerFadeOut.setDuration(300);
                controllerFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        controller.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                controller.startAnimation(controllerFadeOut);

                viewPager.setVisibility(View.VISIBLE);
                AnimationSet animationSet = new AnimationSet(true);
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(300);
                // The pivot values are absolute pixels at half the display width and height, so
                // the page grows from the screen centre from scale 0 to 1 over the same 300 ms as
                // the fade.
                ScaleAnimation zoomIn = new ScaleAnimation(0, 1, 0, 1, YLApplication.getDisplayWidth(YLBookReaderActivity.this) / 2, YLApplication.getDisplayHeight(YLBookReaderActivity.this) / 2);
                zoomIn.setDuration(300);
                animationSet.addAnimation(fadeIn);
                animationSet.addAnimation(zoomIn);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Sets the chosen page again once the pager is fully shown, using the
                        // progress at that moment.
                        viewPager.setCurrentItem(seekBar.getProgress());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                viewPager.startAnimation(animationSet);
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        // Opens a share menu for the intent's entry; its title and the content _src and _type go
        // to the default share item click listener.
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A missing title or content key makes the JSON lookups throw JSONException,
                    // which is only printed, so no dialog appears.
                    Bundle bundle = getIntent().getExtras();
                    JSONObject entry = new JSONObject(bundle.getString("entry"));
                    Context ctx = view.getContext();
                    ListView listView = new ListView(ctx);
                    AdapterView.OnItemClickListener listener = YLShareItem.defaultOnItemClickListener(
                            YLBookReaderActivity.this, entry.getString("title"),
                            "", entry.getJSONObject("content").getString("_src"), entry.getJSONObject("content").getString("_type"));
                    listView.setOnItemClickListener(listener);
                    YLShareMenuAdapter listViewAdapter = new YLShareMenuAdapter(ctx);
                    ArrayList<YLShareItem> items = YLShareItem.defaultListItems(ctx);
                    listViewAdapter.setListItems(items);
                    listView.setAdapter(listViewAdapter);

                    // The dialog's only body is the list of default share items.
                    new AlertDialog.Builder(ctx)
                            .setTitle(getString(R.string.share_menu_title))
                            .setView(listView)
                            .show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Horizontal strip of thumbnails shown only while the seek bar is being dragged.
        scrollLayoutManager = new LinearLayoutManager(this);
        scrollLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailAdapter = new ThumbnailAdapter(this);
        scrollView.setLayoutManager(scrollLayoutManager);
        scrollView.setAdapter(thumbnailAdapter);
        // Every layout pass of the strip, including the one after the padding is set on load,
        // replays onProgressChanged with the current progress so the centring offset and page
        // label are applied again at the new size.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                listener.onProgressChanged(seekBar, seekBar.getProgress(), false);
            }
        });

        progressBar.setMax(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        YLCustomView.customActivityView(this);
        // Runs on every resume, so coming back to the activity refetches the feed; the fresh-load
        // check further down keeps the reader on its current page in that case.
        YLBookReaderActivity.this.reloadData();
    }

    @Override
    public void reloadData() {
        // The overlay stays up until the first page image is downloaded or the request fails.
        progressBarBg.setVisibility(View.VISIBLE);
        Bundle bundle = getIntent().getExtras();
        YLEntry entry = YLGsonUtil.gson().fromJson(bundle.getString("entry"), YLEntry.class);
        // Only the href of the entry's first link is used as the feed URL.
        String href = entry.link.get(0)._href;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (prefetchDisposable != null) {
            prefetchDisposable.dispose();
        }
        // Both buttons stay hidden unless the new feed carries a "via" link.
        recommendButton.setVisibility(View.GONE); //関連ブック
        buyButton.setVisibility(View.GONE); //ストア
        disposable = new RequestObservable<YLBookSkuJSON>(
                href,
                YLBookSkuJSON.class,
                new Consumer<YLBookSkuJSON>() {
                    @Override
                    public void accept(YLBookSkuJSON json) {

                        // Only the last '/'-separated segment of each category scheme is compared,
                        // so any scheme ending in book?binding counts; term 1 gives left-to-right
                        // and every other number gives right-to-left, a later matching category
                        // overrides an earlier one, and a non-numeric term makes parseInt throw.
                        for (YLCategory category : json.feed.category) {
                            String[] schemes = category._scheme.split("\\/");
                            String scheme = schemes[schemes.length - 1];
                            if (scheme.equals("book?binding")) {
                                String strBinding = category._term;
                                int binding = Integer.parseInt(strBinding);
                                switch (binding) {
                                    case 0: //rightToLeft
                                        rightToLeft = true;
                                        break;
                                    case 1:
                                        rightToLeft = false;
                                        break;
                                    default: //rightToLeft
                                        rightToLeft = true;
                                }
                            }
                        }

                        titleView.setText(json.feed.title);
                        YLGoogleAnalytics.trackPageView(YLBookReaderActivity.this, json.feed.title);
                        // Each "via" link shows both buttons and overwrites the buy button's label
                        // and target, so with several "via" links the last one wins.
                        for (final YLLink link : json.feed.link) {
                            if (link._rel.equals("via")) {
                                //関連ブック表示可
                                recommendButton.setVisibility(View.VISIBLE);
                                //ストア表示可
                                buyButton.setVisibility(View.VISIBLE);
                                buyButton.setText(link._title);
                                buyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The buy button hands the link's href to whatever app
                                        // handles ACTION_VIEW for it.
                                        Uri uri = Uri.parse(link._href);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }

                        entries = json.feed.entry;
                        pageNumberView.setText(String.format("1/%d", entries.size()));
                        // Progress runs from 0 to size-1, one step per pager index.
                        seekBar.setMax(entries.size() -1);
                        pageSources = new String[entries.size()];
                        progressBar.setMax(entries.size());
                        loadedCount = 0;
                        int pageIndex = 0;
                        for (YLEntry entry : entries) {
                            String pageSource = entry.content._src;
                            // Right-to-left reverses the order: entries A, B, C become [C, B, A],
                            // so A, the first page, sits at index 2 and reads 3-2 = 1 of 3.
                            int targetIndex = rightToLeft ? entries.size() - 1 - pageIndex : pageIndex;
                            pageSources[targetIndex] = pageSource;
                            pageIndex++;
                        }

                        loadedCount = entries.size() * 2;
                        // An empty feed only hides the overlay and leaves both adapters untouched.
                        if (entries.isEmpty()) {
                            progressBarBg.setVisibility(View.GONE);
                            return;
                        }
                        //Glide
                        GlideApp.with(YLBookReaderActivity.this)
                                .downloadOnly()
                                .load(entries.get(0).content._src)
                                .into(new SimpleTarget() {
                                    @Override
                                    public void onResourceReady(Object resource, Transition transition) {
                                        // prefetch the remaining pages in the background
                                        prefetchDisposable = Observable
                                                .fromIterable(entries)
                                                .subscribeOn(Schedulers.io())
                                                .delay(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                                                .observeOn(Schedulers.io())
                                                .map(new Function<YLBookSkuJSON.Entry, Object>() {
                                                    @Override
                                                    public Object apply(YLBookSkuJSON.Entry entry) throws Exception {
                                                        return GlideApp.with(YLBookReaderActivity.this)
                                                                .downloadOnly()
                                                                .load(entry.content._src)
                                                                .submit();
                                                    }
                                                })
                                                .subscribe(new Consumer<Object>(){
                                                    @Override
                                                    public void accept(Object result) {
                                                    }
                                                }, new Consumer<Throwable>(){
                                                    @Override
                                                    public void accept(Throwable throwable) {
                                                        // A failure is printed and ends the prefetch stream;
                                                        // pages not yet started are then loaded only when
                                                        // the pager or strip binds them.
                                                        throwable.printStackTrace();
                                                    }
                                                });

                                        // Since loadedCount was set to twice the entry count just
                                        // above, this holds whenever there is at least one entry.
                                        // An empty feed returns before the download starts.
                                        if (loadedCount / 2f / entries.size() == 1f) {
                                            AlphaAnimation progressFadeOut = new AlphaAnimation(1, 0);
                                            progressFadeOut.setDuration(300);
                                            progressFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    progressBarBg.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                            progressBarBg.startAnimation(progressFadeOut);
                                            // Must be read before the items are replaced, since
                                            // the length check is what tells a first load from a
                                            // reload.
                                            boolean freshLoad = pagerAdapter.items.length == 0;
                                            // Both adapters share pageSources, so pager and strip
                                            // positions match page for page.
                                            pagerAdapter.items = pageSources;
                                            pagerAdapter.notifyDataSetChanged();
                                            thumbnailAdapter.items = pageSources;
                                            thumbnailAdapter.notifyDataSetChanged();

                                            int startIndex = viewPager.getCurrentItem();
                                            // An adapter with no pages yet is taken as a fresh load. It
                                            // starts on the first page, which is index size-1 for
                                            // right-to-left books. Otherwise the position is kept, so
                                            // a reload on resume stays on the same page.
                                            startIndex = freshLoad ? (rightToLeft ? entries.size() - 1 : 0) :  startIndex;
                                            int pageCount = entries.size();
                                            // Example: a fresh right-to-left load of 5 pages
                                            // starts at index 4 and shows 1/5.
                                            int pageNumber = rightToLeft ? pageCount - startIndex : startIndex + 1; //右めくり時はprogress/pageCountと逆になる
                                            pageNumberView.setText(String.format("%d/%d", pageNumber, pageCount));

                                            seekBar.setMax(entries.size() - 1);
                                            // Setting the progress also fires onProgressChanged,
                                            // which scrolls the strip to the same index.
                                            seekBar.setProgress(startIndex);
                                            // Jumps without a smooth scroll, so no page change
                                            // animation runs on load.
                                            viewPager.setCurrentItem(startIndex, false);
                                            if (pageChangeListener != null) {
                                                viewPager.removeOnPageChangeListener(pageChangeListener);
                                            }
                                            pageChangeListener = new ViewPager.OnPageChangeListener() {
                                                @Override
                                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                                }

                                                @Override
                                                public void onPageSelected(int position) {

                                                }

                                                @Override
                                                public void onPageScrollStateChanged(int state) {
                                                    // SETTLING marks a page change in progress: the
                                                    // label and seek bar follow the pager's current
                                                    // item, and the edge state is recomputed and
                                                    // disarmed.
                                                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                                                        int pageCount = entries.size();
                                                        int pageNumber = rightToLeft ? pageCount - viewPager.getCurrentItem() : viewPager.getCurrentItem() + 1; //右めくり時はprogress/pageCountと逆になる
                                                        pageNumberView.setText(String.format("%d/%d", pageNumber, pageCount));
                                                        seekBar.setProgress(viewPager.getCurrentItem());

                                                        atFirstPage = viewPager.getCurrentItem() == 0;
                                                        pendingShowController = false;
                                                    }
                                                    // Trace at index 0: a settle sets atFirstPage and
                                                    // clears pending, the next idle arms pending, and a
                                                    // later idle reached with no settle between, as when
                                                    // a drag at that edge moves no page, fades the
                                                    // controller in.
                                                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                                                        if (pendingShowController) {
                                                            controller.setVisibility(View.VISIBLE);
                                                            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                                                            fadeIn.setDuration(300);
                                                            controller.startAnimation(fadeIn);
                                                        } else if (atFirstPage) {
                                                            pendingShowController = true;
                                                        }
                                                    }
                                                }
                                            };
                                            viewPager.addOnPageChangeListener(pageChangeListener);

                                            int dummyWidth = YLApplication.getDisplayWidth(activity);
                                            // A screen width of padding on both sides lets even
                                            // the first and last thumbnails scroll to the centre
                                            // offset used by the seek bar listener.
                                            scrollView.setPadding(dummyWidth, 0, dummyWidth, 0);
                                        }
                                    }
                                });
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // On a failed request the overlay is removed and a no-data toast is shown;
                        // the adapters keep whatever pages they had.
                        progressBarBg.setVisibility(View.GONE);
                        Toast.makeText(YLBookReaderActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }
        ).request(this, getRequestCacheObservable());
    }

    @Override
    protected void onDestroy() {
        // Stops background prefetching when the activity goes away.
        if (prefetchDisposable != null) {
            prefetchDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Pager adapter over an array of page URLs; it starts empty so reloadData can tell a first
     * load by a length of 0.
     */
    private class MyAdapter extends PagerAdapter {

        String[] items;
        private LayoutInflater inflater;
        private Activity activity;

        public MyAdapter(Activity activity) {
            this.activity = activity;
            this.items = new String[]{};
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemPosition(Object object) {
            // As a result every notifyDataSetChanged tears down and rebuilds each live page, which
            // reruns its Glide load.
            return POSITION_NONE; //ないと更新されない
        }

        @Override
        public int getCount() {
            return items.length;
        }

        /**
         * Builds one zoomable page: the image is loaded as a bitmap fitted to the view, a single
         * tap toggles the controller, and zooming locks paging.
         */
        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            @SuppressWarnings("CheckResult") ViewPager pager = (ViewPager)viewGroup;
            View view = inflater.inflate(R.layout.pager_book_reader, pager, false);
            final String imageUrl = items[position];
            YLImageViewTouch imageView = view.findViewById(R.id.image_view);
            // DiskCacheStrategy.DATA keeps the downloaded source data on disk, which the
            // downloadOnly prefetch has already filled.
            GlideApp.with(activity)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(new ImageTouchTarget(imageView));
            imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                                @Override
                                public void onSingleTapConfirmed() {
                                    // A tap hides the controller with a 300 ms fade and sets it
                                    // GONE at the end, or shows it and fades it in if it is
                                    // hidden.
                                    if (controller.getVisibility() == View.VISIBLE) {
                                        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                                        fadeOut.setDuration(300);
                                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                controller.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });
                                        controller.startAnimation(fadeOut);
                                    } else {
                                        controller.setVisibility(View.VISIBLE);
                                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                                        fadeIn.setDuration(300);
                                        controller.startAnimation(fadeIn);
                                    }
                                }
                            }
            );

            imageView.setZoomListener(new YLImageViewTouch.OnZoomListener() {
                @Override
                public void OnZoom(float current) {
                    // Swiping between pages works only at zoom 1, so panning a zoomed page does
                    // not turn it.
                    viewPager.setPagingEnabled(current == 1);
                }

                @Override
                public void OnZoomAnimationCompleted(float current) {

                }
            });

            pager.addView(view, 0);
            ((JazzyViewPager)viewPager).setObjectForPosition(view, position);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its view, so identity comparison is enough.
            return view == (View)object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only views are removed, matching the objects returned by instantiateItem.
            if(object instanceof View) {
                container.removeView(((View)object));
            }
        }

        /**
         * Hands a loaded bitmap to the touch image view instead of letting Glide set it directly.
         */
        class ImageTouchTarget extends SimpleTarget<Bitmap> {
            YLImageViewTouch imageView;

            public ImageTouchTarget(YLImageViewTouch imageView) {
                this.imageView = imageView;
            }

            @Override
            public void onResourceReady(Bitmap resource, Transition glideAnimation) {
                Bitmap bitmap = resource;
                Matrix matrix = imageView.getDisplayMatrix();
                // Keeps the view's current display matrix and allows zoom from 1 to 7.
                imageView.setImageBitmap(bitmap, matrix, 1f, 7);
            }
        }
    }

    /**
     * Plain holder; the item view itself is the ImageButton used in binding.
     */
    private class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        public ThumbnailViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Strip adapter over the same URL array as the pager; its position equals the pager index and
     * seek bar progress.
     */
    private class ThumbnailAdapter extends RecyclerView.Adapter {

        private Activity activity;
        String[] items;

        public ThumbnailAdapter(Activity activity) {
            this.activity = activity;
            this.items = new String[]{};
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_book_reader_scroller, parent, false);
            ThumbnailViewHolder vh = new ThumbnailViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
            String imageUrl = items[position];
            // The scroller layout's root view must be an ImageButton, since it is cast directly.
            ImageButton imageButton = (ImageButton) thumbnailViewHolder.itemView;
            GlideApp.with(activity)
                    .load(imageUrl)
                    .thumbnail(0.3f)
                    .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(imageButton);
        }

        @Override
        public int getItemCount() {
            return items.length;
        }
    }
}
