/*
 * Builds a three-column grid of square image cells from the entries decoded out of the "feed"
 * argument. It sends taps to the parent fragment when that fragment implements the click listener.
 * The adapter sizes each cell from the screen width, so the cells stay square, and it loads each
 * entry's content image through Glide, tied to this fragment. When the parent fragment supplies a
 * ViewGroup through ParentViewGetter, the grid is added to that group and the group is returned as
 * this fragment's view; otherwise the grid itself is returned.
 */
package li.yapp.sdk.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * The home feed ("feed" argument) as a grid of thumbnails. A tap tells the parent fragment which
 * entry; a parent that gives a view of its own gets the grid inside it.
 */
public class YLHomeThumbnailFragment extends Fragment {
    /**
     * The column count also divides the screen width into the cell size, so changing it changes
     * both.
     */
    private static final int COLUMNS = 3;

    public interface OnThumbnailButtonClickListener {
        void onThumbnailButtonClick(View v, int position);
    }

    public interface ParentViewGetter {
        ViewGroup getParentView();
    }

    /**
     * Starts empty so the adapter has a list even without a "feed" argument; the decoded list
     * replaces it whole.
     */
    private List<YLHomeJSON.Entry> entries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey("feed")) {
            // The decoded list becomes the adapter's backing list below, so it must be assigned
            // before the adapter is built.
            entries = YLGsonUtil.gson().fromJson(args.getString("feed"), YLHomeJSON.Feed.class).entry;
        }

        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Cell edge in pixels: a 1080-pixel-wide screen gives 360-pixel squares, and integer
        // division drops any remainder.
        final int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        grid.setAdapter(new ArrayAdapter<YLHomeJSON.Entry>(inflater.getContext(), 0, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every view this adapter returns is an ImageView made here, so a recycled
                // convertView can be cast back.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                }
                String src = getItem(position).content._src;
                // Unlike the vertical list, this also accepts a null _src and treats it like an
                // empty one.
                if (src != null && !src.isEmpty()) {
                    GlideApp.with(YLHomeThumbnailFragment.this).load(src).centerCrop().into(imageView);
                } else {
                    // Clearing cancels any load still pending for a recycled cell, so an earlier
                    // entry's image cannot land in it later.
                    GlideApp.with(YLHomeThumbnailFragment.this).clear(imageView);
                    imageView.setImageDrawable(null);
                }
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped when the parent fragment does not implement the listener;
                // position indexes entries.
                if (getParentFragment() instanceof OnThumbnailButtonClickListener) {
                    ((OnThumbnailButtonClickListener) getParentFragment()).onThumbnailButtonClick(view, position);
                }
            }
        });

        if (getParentFragment() instanceof ParentViewGetter) {
            ViewGroup parentView = ((ParentViewGetter) getParentFragment()).getParentView();
            parentView.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Returning the parent's group makes that group, not the grid, this fragment's root
            // view.
            return parentView;
        }
        return grid;
    }
}
