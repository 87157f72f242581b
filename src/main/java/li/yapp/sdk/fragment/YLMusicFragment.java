/*
 * Shows a music tab as two linked horizontal pagers: one of album artwork and one of per-album
 * track lists, both filled from the album feed that reloadData fetches. Each pager adapter repeats
 * the album list three times. When a drag settles outside the middle copy, the pager jumps to the
 * same album in the middle copy, so swiping seems endless. A drag on either pager is mirrored onto
 * the other through the shared scrollSource, pagerScrollX and listScrollX fields. Track-list pages
 * request each album's detail feed when first built, cache it by album index, and hand track lists
 * to the application's shared music player, whose local broadcasts move playback between albums.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLMusicDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLMusicJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLMusicFragment extends YLBaseFragment {
    private ViewPager albumPager;
    private ViewPager listPager;
    private ViewPager scrollSource; // NOTE: null means no pager is being dragged.
    private TextView titleView;
    private TextView buyButton;
    private MyPagerAdapter albumAdapter;
    private MyListPagerAdapter listAdapter;
    private LinearLayout pageControl;
    /**
     * The single, unrepeated album list from the last successful feed; both adapters hold tripled
     * copies of it, and playNeighbor and the page dots index this list directly.
     */
    private List<YLMusicJSON.Entry> entries = new ArrayList<>();
    /**
     * Last pager position drawn by updatePage; starting at -1 means the first call always redraws,
     * since pager positions are never negative.
     */
    private int currentPosition = -1;
    /**
     * Scroll offset of the album pager at the previous mirrored frame, so each onPageScrolled call
     * sends only the movement since the last one.
     */
    private int pagerScrollX;
    private int listScrollX;
    /**
     * Allows at most one automatic start of playback per created view; the first detail load or
     * update broadcast that uses it clears it.
     */
    private boolean autoPlay;

    private YLMusicPlayer musicPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the inherited isMusicFragment flag in onCreate, so it is already set before any
        // view is built.
        isMusicFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);
        YLCustomView.customFragmentView(this, rootView);

        Activity activity = getActivity();
        YLApplication application = (YLApplication) getActivity().getApplication();
        // The player comes from the application object, so it is shared with anything else that
        // asks the application for it and outlives this view.
        musicPlayer = application.getMusicPlayer();

        // Reset on every view creation, so a rebuilt view may auto-start playback once more.
        autoPlay = true;

        albumPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        listPager = (ViewPager) rootView.findViewById(R.id.list_pager);
        titleView = (TextView) rootView.findViewById(R.id.title);
        buyButton = (TextView) rootView.findViewById(R.id.album_buy_button);
        pageControl = (LinearLayout) rootView.findViewById(R.id.page_control);

        // Both pagers stay disabled until the success handler in reloadData enables them, once
        // there are entries to show.
        albumPager.setEnabled(false);
        listPager.setEnabled(false);

        // The buy button stays hidden until updatePage finds a "via" link in the current album's
        // detail feed.
        buyButton.setVisibility(View.GONE);

        albumPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // NOP
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the pager the user is dragging pushes its movement to the other, so the
                // mirrored scroll does not feed back into the pager that started it.
                if (scrollSource != null && scrollSource.equals(albumPager)) {
                    int scrollX = albumPager.getScrollX();
                    int deltaX = scrollX - pagerScrollX;

                    // Scales the delta by (0.5 + positionOffset): with a 10px delta, an offset of
                    // 0.2 gives round(10 + 10 × -0.3) = 7px, and an offset of 0.8 gives 13px.
                    deltaX = (int) Math.round(deltaX + deltaX * (positionOffset - 0.5));

                    listPager.scrollBy(deltaX, 0);

                    pagerScrollX = scrollX;
                }

                // Once the album pager rests exactly on a page, the list pager is moved to the
                // same position, which corrects any drift left by the rounded deltas.
                if (positionOffset == 0 && positionOffsetPixels == 0) {
                    // NOTE: Pages are stopping.
                    listPager.setCurrentItem(position, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int currentItem = albumPager.getCurrentItem();

                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scrollSource = albumPager;
                    // Records the offset where the drag starts, so the first mirrored delta is
                    // measured from there.
                    pagerScrollX = albumPager.getScrollX();
                }

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollSource = null;

                    int adapterCount = albumAdapter.getCount();

                    // Wraps into the middle copy without animation. With 4 albums the count is 12
                    // and the middle copy is positions 4 to 7: position 3 (last album, first copy)
                    // jumps to 12/3×2−1 = 7, and position 8 (first album, last copy) jumps to 4.
                    if (currentItem < adapterCount / 3) {
                        albumPager.setCurrentItem(adapterCount / 3 * 2 - 1, false);
                        // The list pager follows the jump so both pagers keep showing the same
                        // album.
                        listPager.setCurrentItem(albumPager.getCurrentItem());

                        // NOTE: scroll by 1px.
                        albumPager.beginFakeDrag();
                        albumPager.fakeDragBy(1);
                        albumPager.endFakeDrag();
                    } else if (currentItem >= adapterCount / 3 * 2) {
                        albumPager.setCurrentItem(adapterCount / 3, false);
                        listPager.setCurrentItem(albumPager.getCurrentItem());

                        // NOTE: scroll by 1px.
                        albumPager.beginFakeDrag();
                        albumPager.fakeDragBy(1);
                        albumPager.endFakeDrag();
                    }
                }
            }
        });

        // Mirrors the album pager's listener in the other direction; only this listener also
        // refreshes the title, page dots and buy button.
        listPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // NOP
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Same scaled mirroring as above, from the list pager's drag onto the album pager.
                if (scrollSource != null && scrollSource.equals(listPager)) {
                    int scrollX = listPager.getScrollX();
                    int deltaX = scrollX - listScrollX;

                    deltaX = (int) Math.round(deltaX + deltaX * (positionOffset - 0.5));

                    albumPager.scrollBy(deltaX, 0);

                    listScrollX = scrollX;
                }

                if (positionOffset == 0 && positionOffsetPixels == 0) {
                    // NOTE: Pages are stopping.
                    albumPager.setCurrentItem(position, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int currentItem = listPager.getCurrentItem();

                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scrollSource = listPager;
                    listScrollX = listPager.getScrollX();
                }

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollSource = null;

                    int adapterCount = listAdapter.getCount();

                    // Same wrap as the album pager: with 12 pages, positions 0 to 3 go to 7 and
                    // positions 8 to 11 go to 4.
                    if (currentItem < adapterCount / 3) {
                        listPager.setCurrentItem(adapterCount / 3 * 2 - 1, false);
                        albumPager.setCurrentItem(listPager.getCurrentItem());

                        // NOTE: scroll by 1px.
                        listPager.beginFakeDrag();
                        listPager.fakeDragBy(1);
                        listPager.endFakeDrag();
                    } else if (currentItem >= adapterCount / 3 * 2) {
                        listPager.setCurrentItem(adapterCount / 3, false);
                        albumPager.setCurrentItem(listPager.getCurrentItem());

                        // NOTE: scroll by 1px.
                        listPager.beginFakeDrag();
                        listPager.fakeDragBy(1);
                        listPager.endFakeDrag();
                    }

                    // currentItem was read before the wrap jump, but updatePage reduces it modulo
                    // the album count, so the pre-jump position shows the same album.
                    updatePage(currentItem);
                }
            }
        });

        // The album adapter must be attached before the list adapter is built, because that
        // constructor reads it back through albumPager.getAdapter().
        albumAdapter = new MyPagerAdapter(activity);
        albumPager.setAdapter(albumAdapter);

        listAdapter = new MyListPagerAdapter(this, musicPlayer, albumPager, listPager);
        listPager.setAdapter(listAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here, after onCreateView has created the pagers and adapters that the
        // success handler fills.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered in onResume and removed in onPause, so player broadcasts reach
        // this fragment only while it is resumed; the action strings must match the sender's
        // exactly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(albumCompletionReceiver, new IntentFilter("YLSoundballOnAlbumCompletionNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(movePrevAlbumReceiver, new IntentFilter("YLSoundballOnMovePrevAlbumNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(controlChangedReceiver, new IntentFilter("YLSoundballControlChangedNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(didUpdateReceiver, new IntentFilter("YLSoundBallDidUpdateReceiver"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(albumCompletionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(movePrevAlbumReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(controlChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(didUpdateReceiver);
    }

    @Override
    public void reloadData() {
        // Request the tab's URL without its query string.
        String requestUrl = tabbarLink._href.split("\\?").length > 1 ? tabbarLink._href.split("\\?")[0] : tabbarLink._href;

        // On success, stores the albums, enables and fills both pagers, then chooses the starting
        // album from the tab link or from what the player is already playing.
        setRequestObservable(new RequestObservable<>(requestUrl, YLMusicJSON.class, new Consumer<YLMusicJSON>(){
            @Override
            public void accept(YLMusicJSON musicJSON){
                entries = musicJSON.feed.entry;

                albumPager.setEnabled(true);
                listPager.setEnabled(true);

                albumAdapter.setEntries(entries);
                albumAdapter.notifyDataSetChanged();

                listAdapter.setEntries(entries);
                listAdapter.notifyDataSetChanged();

                Uri uri = Uri.parse(tabbarLink._href);
                // Starts at the first page of the middle copy, so the user can swipe either way at
                // once; with 4 albums that is 12/3 = 4.
                int position = albumAdapter.getCount() / 3;

                int i;

                // Appending "#" to both sides makes a link match only the whole href or the part
                // before its fragment: href "x/a#2" matches link "x/a", but href "x/ab" does not.
                for (i = 0; i < entries.size(); ++i) {
                    String urlLink = entries.get(i).getUrlLink();

                    if (urlLink != null && (tabbarLink._href + "#").startsWith(urlLink + "#")) {
                        // NOTE: urlLink が present ならば、それが tabbarLink._href の prefix であるかチェックする。
                        break;
                    }
                }

                // The loop ends with i equal to the size only when no link matched.
                if (i == entries.size()) {
                    i = -1;
                }

                int selectedIndex = -1;

                if (i != -1) {
                    selectedIndex = i;
                } else if (musicPlayer.isPlaying()) {
                    String soundBallID = musicPlayer.getPlayingEntry().id;

                    if (soundBallID != null) {
                        for (i = 0; i < entries.size(); ++i) {
                            if (soundBallID.startsWith(entries.get(i).id + ":")) {
                                break;
                            }
                        }

                        if (i != entries.size()) {
                            selectedIndex = i;
                        }
                    }
                }

                // With 4 albums and selectedIndex 2 the position becomes 6; with no match it stays
                // on the middle copy's first album.
                if (selectedIndex >= 0) {
                    position += selectedIndex;
                }

                albumPager.setCurrentItem(position, false);
                listPager.setCurrentItem(position, false);

                // A URL fragment is read as a track index and kept in pendingIndex; the list
                // adapter plays that track once the current album's detail feed arrives, then
                // resets it.
                if (uri.getFragment() != null) {
                    int songNo = Integer.parseInt(uri.getFragment());

                    listAdapter.pendingIndex = songNo;
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // On failure only a toast is shown, and both pagers stay disabled.
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Moves playback one album forward or back from the album whose title equals the given entry's
     * title, wrapping at both ends. Going back plays the new album's last track, going forward its
     * first. Only the first title match is used, and nothing happens when no title matches.
     */
    void playNeighbor(int step, YLMusicJSON.Entry entry) {
        for (int i = 0; i < entries.size(); ++i) {
            YLEntry check = entries.get(i);

            if (!entry.title.equals(check.title)) {
                continue;
            }

            // The wrap below covers one step: with 4 albums, index 3 plus 1 gives 4, which becomes
            // 0, and index 0 minus 1 gives -1, which becomes 3.
            i += step;

            List<YLMusicJSON.Entry> result;

            if (step < 0) {
                if (i < 0) {
                    i = entries.size() - 1;
                }

                // This local list of the new album's tracks hides the field, so the album itself
                // is read through this.entries; getEntries returns null while that album's detail
                // feed is not loaded.
                List<YLMusicJSON.Entry> entries = listAdapter.getEntries(i);

                result = musicPlayer.setDetailEntries(this.entries.get(i), entries);
                musicPlayer.play(result.get(result.size() - 1), true);
            } else {
                if (entries.size() == i) {
                    i = 0;
                }

                List<YLMusicJSON.Entry> entries = listAdapter.getEntries(i);

                result = musicPlayer.setDetailEntries(this.entries.get(i), entries);
                musicPlayer.play(result.get(0), true);
            }

            // If the player is still not playing, the artwork is still changed to the first
            // track's image.
            if (!musicPlayer.isPlaying()) {
                YLMusicJSON.Entry feedFirstEntry = result.get(0);

                musicPlayer.changeImage(feedFirstEntry.content._src);
            }
            break;
        }
    }

    /**
     * Redraws the page dots, title line and buy button for a pager position. A repeated position
     * or a detached fragment returns early; currentPosition is updated only after the activity
     * check.
     */
    void updatePage(int position) {
        if (currentPosition == position) {
            return;
        }

        Activity activity = this.getActivity();

        if (activity == null) {
            return;
        }

        currentPosition = position;

        int count = entries.size();
        // The same as position % count for non-negative positions: with 4 albums, position 6 gives
        // index 2.
        int currentIndex = position - count * (position / count);

        if (getActivity() != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The dots are rebuilt on each call, one per album, and only the current album's dot
            // gets the "on" image.
            pageControl.removeAllViews();

            for (int i = 0; i < entries.size(); ++i) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.music_page_control_circle, pageControl, false);

                if (i == currentIndex) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.music_page_control_circle_on));
                }

                pageControl.addView(imageView);
            }
        }

        // The album adapter holds the tripled list, so the raw position is used here without
        // reduction.
        YLMusicJSON.Entry entry = albumAdapter.getEntry(position);

        final String authors = entry.authorsWithComma(activity);
        final String title = entry.title;

        titleView.setText(title + " — " + authors);

        // This local list is the album's detail tracks, or null while its detail feed is not
        // loaded, in which case the artwork is left alone.
        final List<YLMusicJSON.Entry> entries = listAdapter.getEntries(position);

        if (entries != null && musicPlayer != null && !musicPlayer.isPlaying()) {
            YLMusicJSON.Entry feedFirstEntry = entries.get(0);

            musicPlayer.changeImage(feedFirstEntry.content._src);
        }

        YLMusicJSON.Feed feed = listAdapter.getFeed(position);

        // Hidden first so an album without "via" links does not keep the previous album's button.
        buyButton.setVisibility(View.GONE);

        if (feed != null) {
            final List<YLLink> links = feed.link;
            Boolean buyLink = false;

            for (YLLink link : links) {
                if (link._rel.equals("via")) {
                    buyLink = true;
                    break;
                }
            }

            if (buyLink) {
                buyButton.setVisibility(View.VISIBLE);
                // The listener captures this album's links and title, so the button always acts on
                // the album that was current when it was set.
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBuyMenu(links, title);
                    }
                });
            }
        }
    }

    /**
     * Opens a store page for an album: it collects the "via" links, opens a single link directly,
     * and otherwise shows a dialog listing them. Callers in this class call it only when at least
     * one "via" link exists. Each open also records an analytics event with the navigation title,
     * the buy action and the album title.
     */
    void showBuyMenu(final List<YLLink> links, final String title) {
        List<YLLink> viaLinks = new ArrayList<>();

        for (YLLink link : links) {
            if (link._rel.equals("via")) {
                viaLinks.add(link);
            }
        }

        if (viaLinks.size() == 1) {
            // リンクが一つの場合メニューを出さずに直接遷移する
            YLGoogleAnalytics.trackEvent(getActivity(), getNavigationTitle(), getString(R.string.analytics_action_button_buy), title);

            Uri uri = Uri.parse(viaLinks.get(0)._href);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            Activity activity = getActivity();

            ListView listView = new ListView(activity);
            // The dialog list gets only the "via" links, so dialog positions index viaLinks.
            final YLMusicMenuAdapter adapter = new YLMusicMenuAdapter(activity);
            adapter.setListItems(viaLinks);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Logs the same analytics event as the single-link case before opening the
                    // chosen link.
                    YLGoogleAnalytics.trackEvent(getActivity(), getNavigationTitle(), getString(R.string.analytics_action_button_buy), title);

                    Uri uri = Uri.parse(adapter.getItem(position)._href);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            listView.setAdapter(adapter);

            new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.buy_menu_title))
                    .setView(listView)
                    .show();
        }
    }

    /**
     * Lists buy links in the dialog, each with its title and the music action icon. setListItems
     * must be called before the list is shown, because links starts as null.
     */
    public class YLMusicMenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<YLLink> links;

        public YLMusicMenuAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setListItems(List<YLLink> links) {
            this.links = links;
        }

        @Override
        public YLLink getItem(int position) {
            return this.links.get(position);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public int getCount() {
            return this.links.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row, so every field below is set again on
            // each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_music_menu, parent, false);
            }

            // init entry
            YLLink entry = getItem(position);

            // init UI component
            TextView menuTitle = (TextView)convertView.findViewById(R.id.menu_title);

            // update view
            menuTitle.setText(entry._title);
            menuTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_music, 0, 0, 0);

            return convertView;
        }
    }

    /**
     * Builds the track rows of one album's detail feed: a 1-based number, the title and an
     * optional buy button. A play icon replaces the number on the row whose title equals the
     * player's playing entry, unless the player's selected control is "stop".
     */
    private static class MyAdapter extends YLGsonFeedAdapter<YLMusicJSON.Entry> {
        YLMusicPlayer player;
        YLMusicFragment fragment;

        public MyAdapter(YLMusicFragment fragment, YLMusicPlayer player) {
            super(fragment.getActivity());

            this.fragment = fragment;
            this.player = player;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            YLMusicJSON.Entry entry;
            View view;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_music, parent, false);
            }

            entry = getItem(position);
            view = convertView;

            final ImageView playButton = (ImageView) view.findViewById(R.id.play_button);
            final TextView no = (TextView) view.findViewById(R.id.no);
            final TextView titleView = (TextView) view.findViewById(R.id.title);
            final TextView buyButton = (TextView) view.findViewById(R.id.buy_button);
            final List<YLLink> links = entry.link;
            final String title = entry.title;

            // Same "via" link check as updatePage, here applied to the track's own links.
            Boolean buyLink = false;

            for (YLLink link : entry.link) {
                if (link._rel.equals("via")) {
                    buyLink = true;
                    break;
                }
            }

            if (buyLink) {
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showBuyMenu(links, title);
                    }
                });
            } else {
                buyButton.setVisibility(View.GONE);
            }

            // Resets both views on every bind, because a recycled row may still show the previous
            // play icon.
            no.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);

            if (this.player != null) {
                YLMusicJSON.Entry playingEntry = this.player.getPlayingEntry();

                // Show the play icon on the row of the entry being played.
                if (playingEntry != null && playingEntry.title.equals(entry.title) &&
                        this.player.currentSoundBall != null && this.player.currentSoundBall.selectedControl != null
                        && !this.player.currentSoundBall.selectedControl.equals("stop")) {
                    no.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    YLCustomView.customMusicIconColor(activity, playButton, R.drawable.btn_play_list);
                }
            }
            // Row numbers are 1-based: position 0 shows "1".
            no.setText(String.valueOf(position + 1));
            titleView.setText(entry.title);

            // Customize template by parent app's style if it has.
            YLCustomView.customListViewCell(activity, view);
            YLCustomView.customListViewCellText(activity, no);
            YLCustomView.customListViewCellDetailText(activity, titleView);

            return convertView;
        }
    }

    /**
     * Builds the album artwork pages from a tripled album list. Returning POSITION_NONE from
     * getItemPosition makes the pager rebuild every page after notifyDataSetChanged, so new
     * entries appear at once.
     */
    private static class MyPagerAdapter extends PagerAdapter {
        List<YLMusicJSON.Entry> entries = new ArrayList<>();
        private LayoutInflater inflater;
        private Activity activity;

        public MyPagerAdapter(Activity activity) {
            super();

            this.activity = activity;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Entries are repeated three times so the pager can loop endlessly.
        public void setEntries(List<YLMusicJSON.Entry> entries) {
            // For example 4 albums give 12 entries, in the order 0–3, 0–3, 0–3.
            this.entries = new ArrayList<>();

            int count = entries.size();

            for (int i = 0; i < 3; ++i) {
                for (int ii = 0; ii < count; ++ii) {
                    YLMusicJSON.Entry entry = entries.get(ii);

                    this.entries.add(entry);
                }
            }
        }

        public YLMusicJSON.Entry getEntry(int position) {
            return this.entries.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            YLMusicJSON.Entry entry;

            view = inflater.inflate(R.layout.pager_music, (ViewPager) container, false);

            entry = entries.get(position);

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

            {
                final String src = entry.content._src;

                // Each image view is hidden first and shown and loaded only when its source string
                // is present, so a recycled layout never shows an empty frame.
                imageView.setVisibility(View.GONE);

                if (!src.equals("")) {
                    imageView.setVisibility(View.VISIBLE);
                    GlideApp.with(activity).load(src).apply(new RequestOptions().fitCenter()).into(imageView);
                }
            }

            ImageView albumImageView = (ImageView) view.findViewById(R.id.album_image_view);

            {
                final String src = entry.source.icon;

                albumImageView.setVisibility(View.GONE);

                if (!src.equals("")) {
                    albumImageView.setVisibility(View.VISIBLE);
                    GlideApp.with(activity).load(src).apply(new RequestOptions().fitCenter()).into(albumImageView);
                }
            }

            ViewPager pager = (ViewPager) container;

            // The page view is added to the pager here, and destroyItem removes the same view.
            pager.addView(view, 0);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Builds the track-list pages. feeds and requests are sized like the tripled entries but
     * indexed only by album index, so only the first third is used: one cached detail feed and one
     * request slot per album.
     */
    private static class MyListPagerAdapter extends PagerAdapter {
        private List<YLMusicJSON.Entry> entries = new ArrayList<>();
        private List<Disposable> requests = new ArrayList<>();
        private List<YLMusicJSON.Feed> feeds = new ArrayList<>();
        /**
         * Track index to play once the current album's detail feed arrives; -1 means none.
         * reloadData sets it from the URL fragment.
         */
        int pendingIndex = -1;
        private LayoutInflater inflater;
        private ViewPager albumPager;
        private ViewPager listPager;
        private MyPagerAdapter albumAdapter;
        private YLMusicPlayer musicPlayer;
        YLMusicFragment fragment;

        public MyListPagerAdapter(YLMusicFragment fragment, YLMusicPlayer musicPlayer, ViewPager albumPager, ViewPager listPager) {
            super();

            this.fragment = fragment;
            this.musicPlayer = musicPlayer;
            this.albumPager = albumPager;
            this.listPager = listPager;
            // Reads the album adapter from the pager, so that adapter must already be set when
            // this constructor runs.
            this.albumAdapter = (MyPagerAdapter) albumPager.getAdapter();
            this.inflater = (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces all three lists, which drops every cached feed and request slot, so each
         * album's detail feed is requested again when its page is next built.
         */
        public final void setEntries(List<YLMusicJSON.Entry> entries) {
            this.entries = new ArrayList<>();
            this.feeds = new ArrayList<>();
            this.requests = new ArrayList<>();

            int count = entries.size();

            for (int i = 0; i < 3; ++i) {
                for (int ii = 0; ii < count; ++ii) {
                    YLMusicJSON.Entry entry = entries.get(ii);

                    this.entries.add(entry);
                    this.feeds.add(null);
                    this.requests.add(null);
                }
            }
        }

        public final YLMusicJSON.Feed getFeed(int position) {
            int count = entries.size() / 3;
            // With 12 entries there are 4 albums, so position 9 gives 9 − 4 × 2 = 1. Before any
            // setEntries, feeds is empty and null is returned.
            int index = position - count * (position / count);
            YLMusicJSON.Feed feed = null;

            if (feeds.size() > 0) {
                feed = feeds.get(index);
            }

            return feed;
        }

        public final List<YLMusicJSON.Entry> getEntries(int position) {
            YLMusicJSON.Feed feed;
            List<YLMusicJSON.Entry> result = null;

            if ((feed = getFeed(position)) != null) {
                result = feed.entry;
            }

            return result;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Album index for this page; pages of every copy share one cached feed and one request
            // slot.
            int index = position % (getCount() / 3);
            ViewPager pager = (ViewPager) container;
            final View view = inflater.inflate(R.layout.pager_music_list, pager, false);
            final ListView listView = (ListView) view.findViewById(R.id.list);
            final MyAdapter adapter = new MyAdapter(this.fragment, this.musicPlayer);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Plays from the album now shown on the pagers, not from the page this
                    // listener was built for; the inner position is the tapped row.
                    List<YLMusicJSON.Entry> entries = getEntries(listPager.getCurrentItem());

                    musicPlayer.setDetailEntries(albumAdapter.getEntry(albumPager.getCurrentItem()), entries);
                    musicPlayer.playAtIndex(position, true);
                }
            });
            YLCustomView.customListView((YLApplication) this.fragment.getActivity().getApplication(), listView);

            // A loaded feed is reused. Otherwise the detail is requested at most once per album,
            // because the request slot stays set unless the request fails.
            if (feeds.get(index) != null) {
                adapter.setListItems(feeds.get(index).entry);
                adapter.notifyDataSetChanged();

                pager.addView(view);
            } else {
                final YLMusicJSON.Entry entry = entries.get(index);
                // The album's first link is taken as the URL of its detail feed.
                YLLink link = entry.link.get(0);

                if (this.requests.get(index) == null) {
                    Disposable request = new RequestObservable<>(link._href, YLMusicDetailJSON.class, new Consumer<YLMusicDetailJSON>(){
                        @Override
                        public void accept(YLMusicDetailJSON json){
                            List<YLMusicJSON.Entry> entries = json.feed.entry;

                            // Caches the feed and rebuilds all pages, so the other two copies of
                            // this album also get its track list.
                            feeds.set(index, json.feed);
                            adapter.setListItems(entries);
                            adapter.notifyDataSetChanged();
                            pager.getAdapter().notifyDataSetChanged();

                            // Only album 0's first load may auto-start, and not while a track is
                            // already playing or a pending index is waiting.
                            if (fragment.autoPlay && index == 0 && musicPlayer.currentSoundBall != null) {
                                fragment.autoPlay = false;

                                if (!musicPlayer.isPlaying() && pendingIndex == -1) {
                                    musicPlayer.playAtIndex(0, false);
                                }
                            }

                            // Album index of the page on screen, so the player is switched only
                            // when the loaded album is the visible one.
                            int currentItem = listPager.getCurrentItem() % (getCount() / 3);

                            {
                                if (index == currentItem) {
                                    musicPlayer.setDetailEntries(entry, entries);
                                    fragment.updatePage(currentItem);

                                    // A pending index is played once and then reset, so later
                                    // loads play the first track instead.
                                    if (pendingIndex >= 0) {
                                        musicPlayer.playAtIndex(pendingIndex, true);
                                        pendingIndex = -1;
                                    } else if (!musicPlayer.isPlaying()) {
                                        musicPlayer.playAtIndex(0, false);
                                    }
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                            // Clearing the slot lets the next build of this page request the
                            // detail feed again.
                            requests.set(index, null);
                            Toast.makeText(fragment.getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                        }
                    }).request(fragment.getActivity(), fragment.getRequestCacheObservable());

                    // The slot is filled with the subscription returned by request, which marks
                    // this album as already requested.
                    this.requests.set(index, request);
                }

                pager.addView(view);
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Handles the player's album-completion broadcast: the finished entry comes as JSON in
     * "currentEntry" and playback moves one album forward.
     */
    private BroadcastReceiver albumCompletionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentEntryJSON = intent.getStringExtra("currentEntry");
            YLMusicJSON.Entry currentEntry = YLGsonUtil.gson().fromJson(currentEntryJSON, YLMusicJSON.Entry.class);

            playNeighbor(1, currentEntry);
        }
    };

    /**
     * Handles the player's move-to-previous-album broadcast; playback moves one album back,
     * starting at that album's last track.
     */
    private BroadcastReceiver movePrevAlbumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentEntryJSON = intent.getStringExtra("currentEntry");
            YLMusicJSON.Entry currentEntry = YLGsonUtil.gson().fromJson(currentEntryJSON, YLMusicJSON.Entry.class);

            playNeighbor(-1, currentEntry);
        }
    };

    private BroadcastReceiver controlChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String controlType = intent.getStringExtra("controlType");

            // Both cases rebuild every list page, through POSITION_NONE, so the play icon moves to
            // the new row; other control types change nothing.
            if (controlType.equals("prev") || controlType.equals("next")) {
                listAdapter.notifyDataSetChanged();
            }

            if (controlType.equals("play")) {
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver didUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Load the first album's details and start auto play if it is still pending.
            if (entries.size() == 0) { return; }

            // Album 0's detail feed is fetched again here, apart from the list adapter's cache.
            final YLMusicJSON.Entry musics_entry = entries.get(0);

            YLLink link = musics_entry.link.get(0);
            new RequestObservable<YLMusicDetailJSON>(link._href, YLMusicDetailJSON.class, new Consumer<YLMusicDetailJSON>() {
                @Override
                public void accept(YLMusicDetailJSON json) {
                    final List<YLMusicJSON.Entry> entry = json.feed.entry;

                    // Starts playback only if autoPlay is still set and the list adapter has
                    // already cached album 0's feed; the tracks passed to the player come from
                    // this response.
                    if (autoPlay && listAdapter.getEntries(0) != null) {
                        autoPlay = false;
                        if (!musicPlayer.isPlaying()) {
                            musicPlayer.setDetailEntries(musics_entry, entry);
                            musicPlayer.playAtIndex(0, false);
                        }
                        updatePage(0);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }).request(getActivity(), getRequestCacheObservable());
        }
    };

}
