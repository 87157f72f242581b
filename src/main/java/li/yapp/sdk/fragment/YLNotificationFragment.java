/*
 * Fetches the notification feed from the app's "api/notification" endpoint and shows it as a list,
 * newest first. The first fetch starts in onActivityCreated through reloadData. The response
 * callback drops entries tied to geofence, ibeacon or pull categories. It then merges the rest
 * with notifications cached in a local SQLite table through getMergedEntryList, and swaps the
 * result into the adapter. Each row shows the title, summary, date, an icon chosen by notification
 * type and an optional content image. Tapping a row opens its first link, either in an external
 * viewer or through the app router.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.database.YLNotificationLog;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLNotificationJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLISO8601Date;
import li.yapp.sdk.view.YLCustomView;

public class YLNotificationFragment extends YLBaseFragment {

    private static final String TAG = YLNotificationFragment.class.getSimpleName();

    private ListView listView;
    /**
     * Created in onCreateView and used by onResume and the request callback, so reloadData must
     * not run before the view exists; onActivityCreated follows onCreateView in the fragment
     * lifecycle.
     */
    private MyAdapter adapter;

    public YLNotificationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        adapter = new MyAdapter(getActivity());

        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);

        YLCustomView.customFragmentView(this, view);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // getEntry returns null for a position past the end of the list, so such a click
                // does nothing.
                final YLNotificationJSON.Entry entry = adapter.getEntry(position);
                if (entry != null) {
                    // Only the first link of an entry is used, and an entry with no links ignores
                    // taps.
                    if (entry.link != null && entry.link.size() > 0) {
                        YLLink link = entry.link.get(0);
                        Uri uri = Uri.parse(link._href);
                        String type = link._type;
                        // A "text/html" link opens in an external app through ACTION_VIEW; any
                        // other link type goes to the router, which receives the whole entry
                        // rather than the link.
                        if (uri != null && "text/html".equals(type)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            //TabEntry
                            YLRouter.redirectToActivity(YLNotificationFragment.this, entry);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current entries without a new request.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First and only automatic fetch; later fetches need an explicit reloadData call.
        reloadData();
    }

    @Override
    public void reloadData() {
        /**
         * get feed url
         */
        String uri = YLAPIUtil.getAbsoluteUrl(getActivity(), "api/notification");
        // The request is handed to setRequestObservable from the base class, which runs it and
        // calls one of the two consumers.
        setRequestObservable(new RequestObservable<>(uri, YLNotificationJSON.class,
                new Consumer<YLNotificationJSON>() {
                    @Override
                    public void accept(YLNotificationJSON data) throws Exception {
                        FragmentActivity activity = getActivity();
                        // getActivity returns null once the fragment is detached, so a late
                        // response is dropped instead of touching the database or adapter.
                        if(activity != null) {
                            //suppress pull notification
                            List<YLNotificationJSON.Entry> entries =
                                    new ArrayList<>(Collections2.filter(data.feed.entry, new Predicate<YLNotificationJSON.Entry>() {
                                        @Override
                                        public boolean apply(final YLNotificationJSON.Entry input) {
                                            // An entry is kept only if its category list is
                                            // non-null and holds no null category and no term
                                            // geofence, ibeacon or pull; e.g. [push] passes, while
                                            // [push, pull] or a null list is dropped.
                                            if(input != null && input.category != null) {
                                                return Collections2.filter(input.category, new Predicate<YLCategory>() {
                                                    @Override
                                                    public boolean apply(YLCategory category) {
                                                        return category == null
                                                                || category._term.equals("geofence")
                                                                || category._term.equals("ibeacon")
                                                                || category._term.equals("pull");
                                                    }
                                                }).size() == 0;
                                            }
                                            return false;
                                        }
                                    }));
                            // Replaces the adapter's list as a whole with the merged, sorted copy.
                            adapter.entries = getMergedEntryList(activity, entries);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The error toast is shown only while the fragment is attached.
                    Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }
        }));
    }

    /**
     * merge request data and local cache
     */
    protected List<YLNotificationJSON.Entry> getMergedEntryList(Context context, List<YLNotificationJSON.Entry> entries) {
        // Server entries claim their ids first, so a cached row with the same id is skipped and
        // the server copy wins. Duplicate ids within the server list itself are all kept, because
        // only cached rows are checked against idPool.
        Set<String> idPool = new TreeSet<>();
        List<YLNotificationJSON.Entry> list = new ArrayList<>(entries);

        for(YLNotificationJSON.Entry entry : list) {
            idPool.add(entry.id);
        }

        // Opens the local notification log for reading; the cursor and database are both closed
        // once the rows are read.
        YLNotificationLog dbHelper = new YLNotificationLog(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // Reads at most the first 200 rows in descending id order, so cached rows beyond that
        // never reach the list.
        Cursor cursor = database.query(
                "notifications",  // The table to query
                new String[]{"id", "entry", "updated_at"}, // The columns to return
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null, // don't group the rows
                null,  // don't filter by row groups
                "id desc",  // The sort order
                "200"       // max data range
        );

        // moveToFirst returns false on an empty table, leaving the list as just the server
        // entries.
        if (cursor.moveToFirst()) {
            do {
                String entryJson = cursor.getString(cursor.getColumnIndex("entry"));
                String updatedAt = cursor.getString(cursor.getColumnIndex("updated_at"));
                YLNotificationJSON.Entry entry = YLGsonUtil.gson().fromJson(entryJson, YLNotificationJSON.Entry.class);
                // The updated value from the cached JSON is replaced by the row's updated_at
                // column, so sorting uses the stored timestamp.
                entry.updated = YLISO8601Date.parse(updatedAt).getDate();

                if(!idPool.contains(entry.id)) {
                    list.add(entry);
                    idPool.add(entry.id);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();

        //sort
        Collections.sort(list, new Comparator<YLNotificationJSON.Entry>() {
            @Override
            public int compare(YLNotificationJSON.Entry entry1, YLNotificationJSON.Entry entry2) {
                Date date1 = entry1.updated == null ? new Date(0) : entry1.updated;
                Date date2 = entry2.updated == null ? new Date(0) : entry2.updated;
                return  -date1.compareTo(date2);
            }
        });

        return list;
    }

    private class MyAdapter extends BaseAdapter {

        private Context context;
        private int displayWidth;
        private int displayHeight;
        private LayoutInflater inflater;
        /**
         * Package-visible so the fragment's callback can swap the list; it starts empty, so
         * getCount is 0 before the first response.
         */
        List<YLNotificationJSON.Entry> entries = new ArrayList<>();

        public MyAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Display size is read once, from the context the adapter was built with.
            this.displayWidth = YLApplication.getDisplayWidth(context);
            this.displayHeight = YLApplication.getDisplayHeight(context);

        }

        public final YLNotificationJSON.Entry getEntry(int position) {
            YLNotificationJSON.Entry entry = null;

            // Returns null instead of throwing when position is at or past the end.
            if (entries.size() > position) {
                entry = entries.get(position);
            }
            return entry;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            return getEntry(i);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are row positions, not entry ids, so they change when the list is replaced.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Cells are recycled, so every field below is reset or overwritten on each call.
                convertView = inflater.inflate(R.layout.cell_notification, parent, false);
            }

            final FragmentActivity activity = getActivity();

            YLNotificationJSON.Entry entry = getEntry(position);

            //find views from layout
            ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
            TextView titleText  = (TextView)convertView.findViewById(R.id.titleText);
            TextView descriptionText = (TextView)convertView.findViewById(R.id.descriptionText);
            TextView dateView = (TextView)convertView.findViewById(R.id.dateView);
            ImageView iconImageView = (ImageView)convertView.findViewById(R.id.iconImageView);

            titleText.setText(entry.title);
            descriptionText.setText(entry.summary);
            // Cleared first so a recycled cell does not keep the icon of an earlier row when this
            // entry gets none.
            iconImageView.setImageDrawable(null);

            //set postDate
            String timeValue = YLISO8601Date.getDateString(entry.updated, 1);
            // Cleared first; only a non-empty formatted date is written, so an entry without one
            // shows a blank date.
            dateView.setText("");
            // Supplies the host used to build the fixed icon URLs below.
            YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(activity);
            if(timeValue != null && !timeValue.isEmpty()) {
                dateView.setText(timeValue);
            }

            // Push notifications, and entries of no type, get no icon. ibeacon and geofence
            // notifications load a fixed icon from the API host.
            String type = entry.category.getCategoryValue(context, "notification?type");
            if (type != null && !type.equals("push")) {

                if (type.equals("ibeacon")) {
                    String ibeaconImageUrl = String.format("http://%s/static/2x/icon/275-broadcast.png", endpoint.getHost());

                    // Glide bound to the activity ties the image request to that activity's
                    // lifecycle.
                    GlideApp.with((Activity) activity)
                            .load(ibeaconImageUrl)
                            .into(iconImageView);
                } else if (type.equals("geofence")) {
                    String geofenceImageUrl = String.format("http://%s/static/2x/icon/07-map-marker.png", endpoint.getHost());

                    GlideApp.with((Activity) activity)
                            .load(geofenceImageUrl)
                            .into(iconImageView);
                }
            }

            //load image
            if (entry.content != null && entry.content._src != null) {
                // The content image is fit-centered using the size the entry reports for this
                // activity.
                YLGlideSupport.with(activity).fitCenter(imageView, entry.content._src, entry.getContentImageSize(activity));
            } else {
                // Cleared so a recycled cell does not show the previous row's image.
                imageView.setImageDrawable(null);
            }

            return convertView;
        }

    }
}
