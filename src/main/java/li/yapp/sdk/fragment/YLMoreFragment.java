/*
 * Builds the "more" menu list. It holds the tab bar entries flagged as more items, each opening a
 * YLRootFragment, followed by fixed rows for logout, preferences and debug logs. onActivityCreated
 * fills the adapter once from the application's tab bar data and attaches it, and when the view is
 * created again it reattaches the same adapter. A click either runs a fixed action, matched by its
 * title, or replaces the content container with the item's fragment on the back stack. onResume
 * and onPause toggle the application's isMore flag, and onResume also hands this screen to the
 * music player when the app has music.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.YLPreferenceActivity;
import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.view.YLCustomView;

public class YLMoreFragment extends YLFragment {
    private ListView listView;
    /**
     * Kept as a field so it survives view recreation; onActivityCreated builds and fills it only
     * while it is null.
     */
    private MyAdapter adapter;
    /**
     * Passed to the music player as its mode on every resume; onCreateView resets it to false each
     * time the view is built.
     */
    public boolean isMusicFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more, container, false);
        YLCustomView.customFragmentView(this, root);

        isMusicFragment = false;

        listView = (ListView)root.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with a null clss are the fixed actions and are told apart only by their
                // title matching a string resource. Feed rows always carry YLRootFragment.class,
                // so they take the else branch.
                YLRouteitem routeitem = (YLRouteitem)adapter.getItem(position);

                if (routeitem.clss == null) {
                    if (routeitem.title.equals(getString(R.string.logout))) {
                        Activity activity = getActivity();
                        // Logout clears the stored activation code, starts the splash screen and
                        // finishes this activity, so pressing back cannot return to the menu.
                        YLActivationCodeManager.getInstance(activity).clear();
                        final Intent i = new Intent(activity, YLSplashActivity.class);
                        startActivity(i);
                        activity.finish();
                    } else if (routeitem.title.equals(getString(R.string.preference))){
                        final Activity activity = getActivity();
                        final Intent i = new Intent(activity, YLPreferenceActivity.class);
                        startActivityForResult(i, 1);
                    } else if (routeitem.title.equals(getString(R.string.debug_log))) {
                        final Activity activity = getActivity();
                        final Intent i = new Intent(activity, YLDebugLogsActivity.class);
                        startActivity(i);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    // If no fragment comes back, the click has no effect.
                    final YLFragment fragment = (YLFragment)routeitem.getFragment(bundle);

                    if(fragment != null) {
                        FragmentManager manager = getActivity().getSupportFragmentManager();

                        FragmentTransaction transaction = manager.beginTransaction();

                        // Replaces the host activity's content container with no transition
                        // animation, and adds it to the back stack so that back returns to this
                        // list.
                        transaction.replace(R.id.content, fragment);
                        transaction.setTransition(0);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        YLApplication application = (YLApplication)getActivity().getApplication();
        // True only while this screen is resumed; onPause sets it back to false.
        application.isMore = true;
        if(application.hasMusic) {
            YLMusicPlayer musicPlayer = application.getMusicPlayer();
            // The cast means the host activity must be a YLMainActivity whenever the app has
            // music; its soundBall becomes the player's current sound control.
            musicPlayer.changeMode(isMusicFragment);
            //サウンドアクション処理
            musicPlayer.setCurrentSoundBall( ( (YLMainActivity) getActivity() ).soundBall, getActivity() );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        YLApplication application = (YLApplication)getActivity().getApplication();
        application.isMore = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On the first call the listener fills the adapter and only then sets it on the list. On
        // later calls the already filled adapter is reattached directly.
        if(adapter == null) {
            final Activity activity = getActivity();
            final YLApplication application = (YLApplication)activity.getApplication();
            adapter = new MyAdapter(activity);
            application.getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
                @Override
                public void onRetrieve(YLTabbarJSON json) {
                    for(YLEntry entry : json.feed.entry) {
                        Boolean isMore = false;
                        for(YLCategory category : entry.category) {
                            // An entry counts as a more item when any of its categories has a
                            // scheme ending in "tabbar?more" and the term "1"; the first match
                            // ends the scan.
                            if(category._scheme.endsWith("tabbar?more") && category._term.equals("1")) {
                                isMore = true;
                                break;
                            }
                        }

                        if(isMore) {
                            String icon_url = "";
                            // The icon path is built only for a non-empty content source.
                            // Otherwise icon_url stays empty and getView hides the row's icon.
                            if(!entry.content._src.equals("")){
                                icon_url = YLApplication.getIconPath(entry.content._src);
                            }
                            YLRouteitem routeitem = new YLRouteitem();
                            routeitem.title = entry.title;
                            routeitem.icon = 0;
                            routeitem.icon_url = icon_url;
                            routeitem.clss = YLRootFragment.class;
                            routeitem.entry = entry;

                            adapter.addItem(routeitem);
                        }
                    }

                    // activation codeがらみの項目を追加
                    if (getActivity().getString(R.string.activation_code).equals("")) {
                        // ログアウト
                        YLRouteitem routeitem = new YLRouteitem();
                        routeitem.title = getString(R.string.logout);
                        routeitem.icon = 0;
                        routeitem.clss = null;
                        routeitem.entry = null;
                        adapter.addItem(routeitem);

                        //もっと見る画面ダウンロード設定を追加
                        routeitem = new YLRouteitem();
                        routeitem.title = getString(R.string.preference);
                        routeitem.icon = 0;
                        routeitem.clss = null;
                        routeitem.entry = null;
                        adapter.addItem(routeitem);
                    }

                    // The debug log row is added only when the debug boolean resource is true.
                    if (getResources().getBoolean(R.bool.debug)) {
                        YLRouteitem routeitem = new YLRouteitem();
                        routeitem.title = getString(R.string.debug_log);
                        routeitem.icon = 0;
                        routeitem.clss = null;
                        routeitem.entry = null;
                        adapter.addItem(routeitem);
                    }

                    adapter.notifyDataSetChanged();
                    // The final row order is feed items first, then logout and preferences, then
                    // debug log.
                    listView.setAdapter(adapter);
                }
            });
        }
        else {
            listView.setAdapter(adapter);
        }
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Rows are kept in insertion order, and a row's position is also its id.
         */
        private ArrayList<YLRouteitem> items = new ArrayList<>();

        public MyAdapter(Context context) {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(YLRouteitem item) {
            items.add(item);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Activity activity = getActivity();
            YLRouteitem routeitem = (YLRouteitem)getItem(position);
            View result = convertView;
            if(convertView == null){
                result = inflater.inflate(R.layout.cell_more, parent, false);
            }

            ImageView icon = (ImageView)result.findViewById(R.id.icon);
            TextView title = (TextView)result.findViewById(R.id.title);

            // With neither a resource icon nor a URL, the icon is hidden and its drawable is
            // cleared, so a recycled cell cannot show the previous row's image.
            if(routeitem.icon == 0 && (routeitem.icon_url == null || routeitem.icon_url.equals(""))) {
                icon.setVisibility(View.GONE);
                icon.setImageDrawable(null);
            }
            else{
                icon.setVisibility(View.VISIBLE);

                // カスタムView(Listアイコン色)
                YLCustomView.customListIconColor(activity, icon, routeitem);
            }
            title.setText(routeitem.title);

            // カスタムView
            YLCustomView.customListViewCell(activity, result);
            YLCustomView.customListViewCellText(activity, title);

            return result;
        }
    }
}
