/*
 * Shows the apps returned by sign-in and activates the one the user taps. The list starts with the
 * entries passed in the "appJSON" extra. Each onResume fetches "api/app" again and shows those
 * fresh entries below a separator row, with a loading row at the end until the first fetch
 * completes. Tapping an app entry sends its id to
 * YLActivationCenter.activateWithActivationCodeObservable. On success the screen returns RESULT_OK
 * and finishes. MyAdapter maps list positions onto the two entry lists and the two fixed rows, and
 * the progress bar's enabled flag records whether the fetch is still pending.
 */
package li.yapp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.model.YLActivationCenter;
import li.yapp.sdk.model.gson.fragmented.YLAppJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;

public class YLActivationAppActivity extends YLActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_app);

        Bundle bundle = getIntent().getExtras();
        // Requires the "appJSON" extra written by YLActivationActivity. Its feed entries become
        // listItems, the block above the separator.
        String str = bundle.getString("appJSON");
        YLAppJSON appJSON = YLGsonUtil.gson().fromJson(str, YLAppJSON.class);

        adapter = new MyAdapter(this);
        adapter.setListItems(appJSON.feed.entry);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // getItem returns null for the separator and loading rows, so taps on them do
                // nothing.
                YLAppJSON.Entry entry = adapter.getItem(position);
                if (entry == null)
                {
                    return;
                }
                YLActivationCenter activationCenter = YLActivationCenter.defaultCenter(YLActivationAppActivity.this);
                // The entry id is the activation code. A failure leaves the screen open with a
                // toast, so the user can tap again.
                activationCenter.activateWithActivationCodeObservable(entry.id).subscribe(new Consumer<YLTabbarJSON>() {
                    @Override
                    public void accept(YLTabbarJSON tabbarJSON) {
                        activationCenterDidFinishActivating(tabbarJSON);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        Toast.makeText(YLActivationAppActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();

                    }
                });
            }
        });
    }

    MyAdapter adapter;

    private ListView listView;

    @Override
    protected void onResume() {
        super.onResume();
        //ここで更新
        String path = YLAPIUtil.getAbsoluteUrl(getApplicationContext(), "api/app");

        final RequestObservable<YLAppJSON> client =
                new RequestObservable<>(path, YLAppJSON.class, new Consumer<YLAppJSON> () {
                    @Override
                    public void accept(YLAppJSON appJSON) {
                        adapter.setEntries(appJSON.feed.entry);
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        adapter.setEntries(new ArrayList<YLAppJSON.Entry>());
                        adapter.notifyDataSetChanged();

                        throwable.printStackTrace();

                        Toast.makeText(YLActivationAppActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                });
        // Passes the activity's request cache, so the response may be served from that cache.
        client.request(this, getRequestCacheObservable());
    }


    public void activationCenterDidFinishActivating(YLTabbarJSON tabbarJSON) {
        // YLActivationActivity finishes on any result. The empty Intent carries no data.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    // アダプター作成
    class MyAdapter extends YLGsonFeedAdapter<YLAppJSON.Entry>
    {
        private ProgressBar progressBar;
        private View loadingView;
        private View spanView;
        public MyAdapter(Activity activity)
        {
            // The loading and separator views are inflated once and shared by every row of their
            // kind. An enabled progress bar means the api/app fetch has not completed yet.
            super(activity);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            extraEntries = new ArrayList<YLAppJSON.Entry>();

            loadingView = inflater.inflate(R.layout.cell_activation_loading, null, false);
            progressBar = (ProgressBar) loadingView.findViewById(R.id.progress_view);

            progressBar.setEnabled(true);

            spanView = inflater.inflate(R.layout.cell_activation_span, null, false);
        }

        public final void setEntries(List<YLAppJSON.Entry> entries) {
            // Disabling the progress bar is the signal that loading is over. getCount and
            // isLoadingPosition both read it, so the loading row disappears on the next
            // notifyDataSetChanged.
            progressBar.setEnabled(false);
            extraEntries = entries;
        }

        private List<YLAppJSON.Entry> extraEntries;

        @Override
        public final YLAppJSON.Entry getItem(int position)
        {
            int index = position;
            YLAppJSON.Entry item = null;

            // Layout example with 3 listItems, 2 extra entries and loading over: count = 3 + 2 + 1
            // + 0 = 6. Positions 0-2 are listItems, 3 is the separator (null), and 4-5 map to
            // extraEntries 0-1.
            boolean within = 0 <= index && index < listItems.size();

            if (within) {
                item = listItems.get(index);
            } else {
                // Position listItems.size() is the separator row. A loading position has no entry
                // either, so both yield null.
                if (index == listItems.size() || isLoadingPosition(index)) {
                    return null;
                }

                int currentSize = listItems.size();
                int extraEntriesSize = extraEntries.size();

                // Extra entries start one past the separator. Position 4 in the example maps to 4
                // - (1 + 3) = 0.
                within =
                        (1 + currentSize <= position) &&
                                (position < currentSize + 1 + extraEntriesSize);

                if (within) {
                    item = extraEntries.get(position - (1 + currentSize));
                }
            }

            return item;
        }

        /**
         * Counts the single separator row between the two lists.
         */
        private int headerCount = 1;

        private boolean isLoadingPosition(int position) {
            // extraEntries gains content only through setEntries, which also ends loading. While
            // loading it is therefore empty, and this test matches only the last row: with 3
            // listItems, position 4 but not the separator at 3.
            return progressBar.isEnabled() &&
                    listItems.size() + headerCount
                            <= position;
        }

        @Override
        public int getCount() {
            // Example while loading, with 3 listItems: 3 + 0 + 1 + 1 = 5 rows, namely three apps,
            // the separator and the loading row.
            return listItems.size() +
                    extraEntries.size() + headerCount +
                    (progressBar.isEnabled() ? 1 : 0);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            YLAppJSON.Entry entry = getItem(position);

            if ( isEnabled(position) ) {
                // A recycled view may be one of the shared loading or separator views, which must
                // not be rebound as an app cell, so a fresh cell is inflated instead.
                if (convertView == null || convertView == loadingView || convertView == spanView) {
                    convertView = inflater.inflate(R.layout.cell_activation_app, parent, false);
                }

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView titleView = (TextView) convertView.findViewById(R.id.name);

                // entry is non-null here because isEnabled returned true for this position.
                titleView.setText(entry.title);

                Bitmap bitmap = entry.getBitmapContent();
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                } else {
                    // Clears the icon so a recycled cell does not keep the previous app's image
                    // when this entry has no bitmap.
                    icon.setImageDrawable(null);
                }
            } else {
                // The separator and loading rows return their shared views unchanged, whatever
                // convertView was.
                convertView = isLoadingPosition(position)? loadingView : spanView;
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            YLAppJSON.Entry entry = getItem(position);

            // Only rows backed by an entry are enabled, which keeps the separator and loading rows
            // from being clickable.
            return entry != null;
        }

    }
}
