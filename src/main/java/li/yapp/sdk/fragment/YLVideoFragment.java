/*
 * Shows a video feed as a list with a two-tab header bar, where each tab picks a different cell
 * layout for the same entries. onCreateView builds the tab bar as a list header and wires tab
 * clicks and item clicks. onResume calls reloadData, which fetches the feed, picks the starting
 * tab and gives the entries to the adapter. The tab index is shared state, kept in step in three
 * places: selectedTab, adapter.viewType and each button's selected flag. The list is re-bound
 * after every change. Item clicks open YouTube links through a vnd.youtube intent and route other
 * entries through YLRouter.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLCategoryList;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLVideoJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLImageView;

public class YLVideoFragment extends YLBaseFragment {

    private static final String TAG = YLVideoFragment.class.getSimpleName();

    private MyAdapter adapter;
    private ListView listView;
    LinearLayout tabBar;
    String[] tabTitles;
    /**
     * Sentinel meaning no tab has been chosen yet, so reloadData takes the starting tab from the
     * feed instead.
     */
    private int unsetTab = -1;
    /**
     * Once a tab is clicked or a feed has loaded, this keeps the choice across later reloads.
     */
    int selectedTab = unsetTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        YLCustomView.customFragmentView(this, view);

        adapter = new MyAdapter(getActivity());
        listView = (ListView)view.findViewById(R.id.list);

        // Inflated against listView only for layout params. It becomes a header view below, so
        // list position 0 is the tab bar and feed entries start at position 1.
        tabBar = (LinearLayout)inflater.inflate(R.layout.content_tab_bar, listView, false);
        tabTitles = new String[]{
            getString(R.string.video_tab_0),
            getString(R.string.video_tab_1)
        };

        int tabCount = tabTitles.length;
        // Each tab gets an equal share of the display width, rounded down; a 1080 px wide display
        // with 2 tabs gives 540 px per tab.
        int tabWidth = (int)Math.floor(YLApplication.getDisplayWidth(getActivity()) / tabCount);

        for (int i = 0; i < tabCount; i++) {

            LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.content_tab_indicator, null);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(param);
            tabBar.addView(linearLayout);

            Button button = (Button)linearLayout.findViewById(R.id.content_tab_button);

            // Tells customContentTab which button is the final one; with two tabs that is only i
            // == 1.
            Boolean isLast = (tabCount - 1 == i);
            YLCustomView.customContentTab(getActivity(), button, tabWidth, isLast);

            // The index is stored as a string tag so the single click handler can recover which
            // tab was pressed.
            button.setTag(String.format("%d", i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int index = Integer.parseInt(((Button)view).getTag().toString());

                    // Marks only the pressed button as selected and clears the rest.
                    for (int i = 0; i < tabBar.getChildCount(); i++) {

                        Button button = (Button)tabBar.getChildAt(i).findViewById(R.id.content_tab_button);
                        button.setSelected(i == index);
                    }

                    YLVideoFragment.this.selectedTab = index;
                    adapter.viewType = index;
                    // Setting the adapter again makes the ListView drop its recycled rows.
                    // Otherwise getView would be handed a cell inflated for the other layout.
                    listView.setAdapter(adapter);
                    // Scrolls so position 1, the first entry after the header, is at the top.
                    listView.setSelection(1);
                }
            });

            button.setText(tabTitles[i]);
        }

        // The header is added before the first setAdapter call, which older Android releases
        // require.
        listView.addHeaderView(tabBar);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setSelection(1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Click positions include the header; subtracting it maps list position 1 to
                // adapter entry 0.
                i -= listView.getHeaderViewsCount();

                YLVideoJSON.Entry entry = adapter.getItem(i);

                // Only the entry's first link is used, and a null or empty href makes the click do
                // nothing.
                YLLink link = entry.link.get(0);

                if (link == null || link._href == null || link._href.isEmpty()) {
                    return;
                }

                Uri uri = Uri.parse(link._href);
                YLApplication application = (YLApplication) getActivity().getApplication();

                // Background music is stopped before the video starts so the two do not play at
                // once.
                if(application.hasMusic) {
                    application.getMusicPlayer().stop();
                }

                // For youtube.com hosts the video id is the second path segment: the path
                // "/embed/abc" splits into ["", "embed", "abc"], so index 2 is "abc".
                if (uri.getHost().endsWith("youtube.com")) {

                    String videoId = uri.getPath().split("/")[2];

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    intent.putExtra("VIDEO_ID", videoId);

                    // If no installed app handles the vnd.youtube intent, the exception is
                    // swallowed and the click has no effect.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                    }
                } else {
                    YLRouter.redirectToActivity(YLVideoFragment.this, entry);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the feed whenever the fragment comes back into view.
        reloadData();
    }

    @Override
    public void reloadData() {

        // Fetches tabbarLink._href into a YLVideoJSON; the first consumer handles the parsed
        // result, the second shows a toast on failure.
        setRequestObservable(new RequestObservable(tabbarLink._href, YLVideoJSON.class, new Consumer() {
            @Override
            public void accept(Object object) {

                YLVideoJSON videoJSON = (YLVideoJSON)object;

                // A null result or a missing feed leaves the list as it was.
                if (videoJSON == null || videoJSON.feed == null) {
                    return;
                }

                int index;

                // A tab the user already chose wins over the feed's default.
                if (selectedTab != unsetTab) {
                    index = selectedTab;
                } else {
                    index = 0;

                    YLCategoryList categoryList = videoJSON.feed.category;

                    // The label lets break leave the whole if block at the first match, so the
                    // first "style" category decides the tab.
                    loop:
                    if (categoryList != null) {

                        for (YLCategory category : categoryList) {

                            if (category._scheme == null || category._term == null) {
                                continue;
                            }

                            // Only schemes whose last "/"-separated part is "style" count; a
                            // scheme ending "/style" with term "1" starts on the second tab. The
                            // term must parse as an integer.
                            String[] strings = category._scheme.split("\\/");
                            String lastComponent = strings[strings.length - 1];

                            if (lastComponent.equals("style")) {
                                index = Integer.parseInt(category._term);
                                break loop;
                            }
                        }
                    }
                }

                for (int i = 0; i < tabBar.getChildCount(); i++) {

                    Button button = (Button)tabBar.getChildAt(i).findViewById(R.id.content_tab_button);
                    button.setSelected(i == index);
                }

                // Applies the chosen tab the same way the click handler does, so both paths leave
                // the same state.
                selectedTab = index;
                adapter.viewType = index;
                listView.setAdapter(adapter);
                listView.setSelection(1);

                // Entries are handed over after viewType is set, so the refresh draws them
                // straight in the chosen layout.
                adapter.setListItems(videoJSON.feed.entry);
                adapter.notifyDataSetChanged();
            }
        }, new Consumer() {
            @Override
            public void accept(Object object) {
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
    }


    /**
     * Renders the same entries in one of two layouts chosen by viewType, which the fragment sets.
     * Value 0 uses cell_video with a YLImageView filled by YLImageUtil. Value 1 uses
     * cell_video_list with a plain ImageView loaded by Glide.
     */
    private static class MyAdapter extends YLGsonFeedAdapter<YLVideoJSON.Entry> {

        int viewType;

        public MyAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (viewType == 0) {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_video, parent, false);
                }

                YLVideoJSON.Entry entry = getItem(position);

                YLImageView imageView = (YLImageView) convertView.findViewById(R.id.icon);
                TextView textView = (TextView) convertView.findViewById(R.id.text);

                // Visibility is set explicitly in both branches because a recycled row may still
                // hide the view from an earlier entry.
                if (entry.content == null || entry.content._src == null || entry.content._src.isEmpty()) {
                    imageView.setVisibility(View.GONE);
                } else {

                    String urlString = entry.content._src;

                    // Sources containing "youtube" are treated as an image folder and get "/0.jpg"
                    // appended: a src of ".../vi/abc" becomes ".../vi/abc/0.jpg".
                    if (urlString.contains("youtube")) {
                        urlString = String.format("%s/0.jpg", entry.content._src);
                    }

                    YLImageUtil.setImageWithUri(activity, imageView, urlString);
                    imageView.setVisibility(View.VISIBLE);
                }

                if (entry.title == null || entry.title.isEmpty()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(entry.title);
                    textView.setVisibility(View.VISIBLE);
                }

                // Styling is applied on every bind, not just when the cell is inflated.
                YLCustomView.customListViewCell(activity, convertView);
                YLCustomView.customListViewCellText(activity, textView);
            }

            if (viewType == 1) {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_video_list, parent, false);
                }

                YLVideoJSON.Entry entry = (YLVideoJSON.Entry) getItem(position);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
                TextView textView = (TextView) convertView.findViewById(R.id.text);

                if (entry.content == null || entry.content._src == null || entry.content._src.isEmpty()) {
                    imageView.setVisibility(View.GONE);
                } else {

                    String urlString = entry.content._src;

                    if (urlString.contains("youtube")) {
                        urlString = String.format("%s/0.jpg", entry.content._src);
                    }

                    // Loads a 20%-size thumbnail first, then the full image, with no animation and
                    // no transformation.
                    GlideApp.with(activity)
                            .load(urlString)
                            .thumbnail(0.2f)
                            .apply(new RequestOptions()
                                    .dontAnimate()
                                    .dontTransform())
                            .into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                }
                if (entry.title == null || entry.title.isEmpty()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(entry.title);
                    textView.setVisibility(View.VISIBLE);
                }

                YLCustomView.customListViewCell(activity, convertView);
                YLCustomView.customListViewCellText(activity, textView);
            }

            return convertView;
        }
    }
}
