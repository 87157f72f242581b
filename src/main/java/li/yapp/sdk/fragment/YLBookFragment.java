/*
 * Shows a book feed as a vertical list of entry cells kept in step with a horizontal paging strip
 * of cover images. onCreateView builds the list with a spacer footer and wires the click and
 * scroll listeners, and onActivityCreated then calls reloadData to request the feed from
 * tabbarLink._href. A feed with a single entry swaps this fragment for a YLBookDetailFragment,
 * while several entries fill both the strip and the list adapter in the same order. When the list
 * settles it pages the strip, and when the strip changes page, onHorizontalScrollPageChanged
 * selects the matching list row.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.delegate.YLHorizontalScrollViewDelegate;
import li.yapp.sdk.model.gson.fragmented.YLBookJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLHorizontalScrollView;

public class YLBookFragment extends YLBaseFragment  implements YLHorizontalScrollViewDelegate {

    private static final String TAG = YLBookFragment.class.getSimpleName();

    /*---------------------------------------------------------------------------------------*
     * member variables
     *----------------------------------------------------------------------------------------*/

    private ListView listView;

    /**
     * Kept from onCreateView because the feed callback in reloadData inflates the page buttons
     * with it, so reloadData must run only after the view is created.
     */
    LayoutInflater inflater;
    /**
     * Shared by the row click listener, which reads entries by position, and by reloadData, which
     * fills it.
     */
    MyAdapter adapter;

    YLHorizontalScrollView scrollView;
    LinearLayout contentLayout;

    /*---------------------------------------------------------------------------------------*
     * view operations
     *----------------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.inflater = inflater;

        final View rootView = inflater.inflate(R.layout.fragment_book, container, false);

        // apply style
        YLCustomView.customFragmentView(this, rootView);

        FragmentActivity activity = getActivity();

        adapter = new MyAdapter(activity);

        // initialize listView
        listView = (ListView) rootView.findViewById(R.id.list);

        /**
         * spacer footer so that the last items can be scrolled up to the top
         */
        View footerText = new View(activity);
        int displayHeight = YLApplication.getDisplayHeight(activity);
        float density = YLApplication.getDensity(activity);
        // Footer height is the display height minus 230 dp, so on a 1920 px display at density 3.0
        // it is 1920 - 690 = 1230 px.
        footerText.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, displayHeight - (int)Math.floor(230 * density) ));
        listView.addFooterView(footerText);

        scrollView = (YLHorizontalScrollView) rootView.findViewById(R.id.scroll_view);
        // Registering this fragment lets the strip report page changes back through
        // onHorizontalScrollPageChanged.
        scrollView.delegate = this;
        contentLayout = (LinearLayout) rootView.findViewById(R.id.scroll_content);

        /**
         * perform action when tapping a cell on list
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a footer and no header is added, so a row position maps straight to the
                // feed entry at the same index.
                YLBookJSON.Entry action = adapter.getItem(position);
                YLRouter.redirectToActivity(YLBookFragment.this, action);
            }
        });

        /**
         * snap listView area and emulate paging on scroll completion
         */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // handle only when scroll completed
                if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return;
                }

                // The spacer footer is a plain View rather than a cell ViewGroup, so snapping is
                // skipped while the footer is the first visible child.
                if(!(view.getChildAt(0).getClass().equals(android.view.View.class))) {
                    // With a top of -70 and a bottom of 30, the row is mostly hidden, so the
                    // offset is 1 and the strip moves to the next row's page.
                    ViewGroup activeContainer = (ViewGroup) view.getChildAt(0);
                    // choose lower one in case item at top spans two pages
                    int offset = (Math.abs(activeContainer.getTop()) >= Math.abs(activeContainer.getBottom())) ? 1 : 0;
                    // scroll to position
                    scrollView.scrollToPage(view.getFirstVisiblePosition() + offset);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize data
        reloadData();
    }


    @Override
    public void reloadData(){
        // If the feed has no entries, neither branch runs, so the list and the strip stay empty; a
        // failed request shows a toast instead.
        setRequestObservable(new RequestObservable<>(
                tabbarLink._href,
                YLBookJSON.class,
                result -> {
                    final List<YLBookJSON.Entry> items = result.feed.entry;

                    // 本のデータが1件の場合
                    if(items.size() == 1) {
                        YLBookJSON.Entry item = items.get(0);

                        YLBookDetailFragment detailFragment = new YLBookDetailFragment();

                        hideProgressDialog();

                        // Copies this fragment's own arguments so the detail fragment inherits
                        // them, then adds "link" as the JSON of the entry's first link.
                        Bundle args = new Bundle(this.args);
                        final String jsonLink = YLGsonUtil.gson()
                                .toJson(item.link.get(0));
                        args.putString("link",jsonLink);

                        detailFragment.setArguments(args);

                        // Replaces content_fragment in the parent fragment's child manager, which
                        // takes this fragment off screen, so it needs a parent fragment.
                        FragmentManager fm = getParentFragment().getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.content_fragment, detailFragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        ft.commit();

                    }
                    else if (items.size() > 1) { // 本のデータが2件以上の場合
                        for (YLBookJSON.Entry item : items) {
                            // Passing contentLayout as the parent gives the button its layout
                            // params, but it is only attached by the addView call below.
                            ImageButton pageButton = (ImageButton) inflater.inflate(R.layout.pager_book, contentLayout, false);

                            GlideApp.with(YLBookFragment.this)
                                    .load(item.content._src)
                                    .apply(new RequestOptions()
                                                   .fitCenter())
                                    .into(pageButton);

                            pageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The loop variable is captured anew on each pass, so each
                                    // button routes to its own entry.
                                    YLRouter.redirectToActivity(YLBookFragment.this, item);
                                }
                            });
                            contentLayout.addView(pageButton);
                        }

                        // Measuring with no size limit gives the combined natural width of all the
                        // buttons before any layout pass.
                        contentLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        int contentWidth = contentLayout.getMeasuredWidth();
                        int displayWidth = YLApplication.getDisplayWidth(getActivity());
                        // The division is done on ints before the float conversion, so a content
                        // width of 1000 over 3 items gives 333.0 and assumes equal-width buttons.
                        float entryWidth = contentWidth / items.size();
                        // With a 1080 px display, (1080 - 333) / 2 = 373.5 rounds to 374, and
                        // equal padding on both ends lets the first and last button sit centered.
                        int pageMargin = Math.round((displayWidth - entryWidth) / 2);
                        contentLayout.setPadding(pageMargin, 0, pageMargin, 0);

                        // One page spans one entry's width, so strip page i lines up with list row
                        // i.
                        scrollView.enablePaging(entryWidth);

                        // The list gets the same ordered entries as the strip, which keeps a row
                        // index equal to its page number.
                        adapter.setListItems(items);
                        adapter.notifyDataSetChanged();

                    }

                },
                result -> Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show()
        ));
    }

    /**
     * サムネイル座標を元にスクロールを制御
     */
    @Override
    public void onHorizontalScrollPageChanged(final int page) {
        // Moving the row to the top also fires the list's scroll callbacks, which compute the same
        // page again.
        listView.setSelection(page);
    }

    /*---------------------------------------------------------------------------------------*
     * inner class
     *----------------------------------------------------------------------------------------*/

    /* custom adapter */
    public static class MyAdapter extends YLGsonFeedAdapter<YLBookJSON.Entry> {

        /**
         * Static, so it cannot reach the fragment's fields and uses the inflater and activity it
         * inherits from YLGsonFeedAdapter.
         */
        public MyAdapter(final Activity activity) {
            super(activity);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // inflate a new cell unless a view is being reused
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_book, parent, false);
            }

            // fetch current item
            YLBookJSON.Entry item = getItem(position);

            TextView title = (TextView) convertView.findViewById(R.id.title);

            // An empty title clears the text so a reused cell doesn't keep the previous entry's
            // title, and text styling is only applied when a title exists.
            if (!item.title.isEmpty()) {
                title.setText(item.title);
                YLCustomView.customListViewCellText(activity , title);
            } else {
                title.setText("");
            }

            // apply style
            YLCustomView.customListViewCell(activity, convertView);

            return convertView;
        }
    }


}
