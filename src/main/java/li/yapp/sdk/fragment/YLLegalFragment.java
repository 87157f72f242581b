package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import li.yapp.sdk.R;
import li.yapp.sdk.YLWebActivity;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.gson.fragmented.YLLegalJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.view.YLCustomView;

public class YLLegalFragment extends YLBaseFragment {
    private TextView copyrightText;
    private ImageButton badgeButton;
    private ListView listView;
    /**
     * The click handler and the reloadData callback both use this adapter, so it must exist before
     * reloadData runs; that holds because onCreateView comes before onActivityCreated.
     */
    private MyAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable  Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_legal, container, false);

        adapter = new MyAdapter(getActivity());

        listView = (ListView) root.findViewById(R.id.list);
        listView.setAdapter(adapter);

        copyrightText = (TextView)root.findViewById(R.id.app_copyright);
        badgeButton = (ImageButton) root.findViewById(R.id.yappli_badge);
        // Opens a fixed address in an external viewer through ACTION_VIEW; the button is only made
        // visible by reloadData when a logo is present.
        badgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/"));
                startActivity(intent);
            }
        });

        // カスタムView(text)
        YLCustomView.customListViewCellDetailText(getActivity(), copyrightText);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With 3 feed entries getCount is 4, so position 3 is the license row and opens
                // YLWebActivity with type 1 instead of reading an entry.
                if(position == adapter.getCount() - 1) { //Licenseセル
                    Intent intent = new Intent(root.getContext(), YLWebActivity.class);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                } else {
                    // Every other position maps directly to a feed entry, which YLRouter turns
                    // into the matching screen.
                    YLLegalJSON.Entry entry = (YLLegalJSON.Entry)adapter.getItem(position);
                    YLRouter.redirectToActivity(YLLegalFragment.this, entry);
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadData();
    }

    @Override
    public void reloadData() {
        // The success callback replaces the list with the feed entries and refreshes it. The error
        // callback only prints the stack trace and shows a long toast, so the list keeps whatever
        // it showed before.
        setRequestObservable(new RequestObservable<>(tabbarLink._href, YLLegalJSON.class, (json)->{
            adapter.setListItems(json.feed.entry);
            adapter.notifyDataSetChanged();

            // copyright
            copyrightText.setText(json.feed.rights);

            // badge
            String logo = json.feed.logo;
            // The logo is loaded only when it is non-null and non-empty; it is fitted inside the
            // button, and only then is the button made visible.
            if (null != logo && !logo.isEmpty()) {
                GlideApp.with(YLLegalFragment.this)
                        .load(logo)
                        .apply(new RequestOptions().fitCenter())
                        .into(badgeButton);

                badgeButton.setVisibility(View.VISIBLE);
            }
        }, (error)->{
            error.printStackTrace();
            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
        }));
    }

    /**
     * リスト表示用アダプタクラス
     */
    private class MyAdapter extends YLGsonFeedAdapter<YLLegalJSON.Entry> {
        public MyAdapter(Activity activity) {
            super(activity);
        }

        /**
         * Because the count is one higher than the number of entries, any code that reads an entry
         * by position must first rule out the last index.
         */
        @Override
        public int getCount() {
            // LicenseのCellを追加
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and a new cell is inflated only when none is given;
            // the title is overwritten in both cases.
            View result = convertView;
            if(convertView == null){
                result = inflater.inflate(R.layout.cell_legal, parent, false);
            }

            TextView title = (TextView)result.findViewById(R.id.title);
            // The license row is found here by comparing with listItems.size(), while the click
            // handler uses getCount() - 1, so the two agree only while the parent's count equals
            // the list size.
            if(position == listItems.size()) { // リストにLicenseが表示されるようにする
                title.setText(R.string.license);
            }
            else {
                YLLegalJSON.Entry entry = (YLLegalJSON.Entry)getItem(position);
                title.setText(entry.title);
            }

            return result;
        }
    }
}
