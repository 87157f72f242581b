/*
 * Lays shop entries out as one flat list in two parts: first up to a configured number of shops
 * nearest a given location, then every shop again, grouped under category section headers.
 * setListItems does all the work up front, building the near list and the ordered section map.
 * getCount, getItem and getView then walk those two structures by position. Row positions run
 * through the near list first; the rest are counted across sections, where each section takes one
 * header row followed by its entries. Favorite state is looked up per row when it is bound and is
 * shown with an optional icon.
 */
package li.yapp.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON.Entry;
import li.yapp.sdk.rx.request.RequestCacheObservable;

public class YLShopSearchAdapter extends BaseAdapter {

    // カテゴリなしの場合のセクションタイトル
    private static String defaultCategory = "";

    /**
     * Key used for entries without a category label; that section is moved to the end of the list.
     */
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Maps each section name to its entries, in display order. Empty sections are never stored
     * here.
     */
    private LinkedHashMap<String, List<Entry>> sections;
    /**
     * Shops nearest the last location given, closest first; empty when no location was passed.
     */
    private List<Entry> nearItems;
    private RequestCacheObservable requestCacheObservable;

    /**
     * Total entries across all sections, used with the section count to size the list.
     */
    private int sectionItemCount = 0;

    /**
     * Source of the favorite icon; null or empty hides the favorite area on every row.
     */
    private String iconUrl = null;

    public YLShopSearchAdapter(YLBaseFragment fragment){
        this.activity = fragment.getActivity();
        this.requestCacheObservable = fragment.getRequestCacheObservable();
        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sections = new LinkedHashMap<String, List<Entry>>();
        // Starts from an empty list so that nearItems and sections are set before the list first
        // asks for a count.
        setListItems(new ArrayList<Entry>());
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Returns a new list holding the given entries that are marked as favorites, in their original
     * order; the input list is left unchanged.
     */
    static public List<Entry> filterWIthFavorite(Context activity, List<Entry> listItems){
        List<Entry> favoriteListItems = new ArrayList<Entry>();
        for (Entry entry : listItems) {
            if(YLFavorite.getInstance(activity, entry).has()){
                favoriteListItems.add(entry);
            }
        }
        return favoriteListItems;
    }

    /**
     * Rebuilds both the near list and the sections from scratch. With a null location no near list
     * is built, and only the sections are filled.
     */
    public void setListItems(List<Entry> listItems, Location location){
        sectionItemCount = 0;
        this.sections = new LinkedHashMap<String, List<Entry>>();

        List<Entry> sortedItems = new ArrayList<Entry>();
        LinkedHashMap<String, List<Entry>> categoriedItems = new LinkedHashMap<String, List<Entry>>();
        // ソート順設定に合わせたセクションを用意する
        String sortstrings = activity.getString(R.string.prefs_sort);
        // Sections named in the sort-order string are created first and in that order, so they
        // keep that order even when their entries arrive later. A named section that gets no
        // entries is dropped at the end.
        for (String section : sortstrings.split(",")) {
            List<Entry> itemlist = new ArrayList<Entry>();
            categoriedItems.put(section, itemlist);
        }

        int maxNearItemSize = this.activity.getResources().getInteger(R.integer.max_shop_search_near_item_size);
        // distances holds the maxNearItemSize smallest distances seen so far, sorted ascending,
        // with Float.MAX_VALUE in unfilled slots. Its last slot is the current cut-off.
        float[] results = new float[3];
        float[] distances = new float[maxNearItemSize];
        Arrays.fill(distances, Float.MAX_VALUE);
        for (Entry entry : listItems) {
            // 全店舗の中から近い順numItem件を作成する
            if(location != null) {
                // nearest stays at Float.MAX_VALUE when an entry has no usable geo link, and such
                // an entry then never passes the cut-off check below.
                float nearest = Float.MAX_VALUE;
                for (YLLink link : entry.link) {
                    Uri u = Uri.parse(link._href);
                    String scheme = u.getScheme();
                    if(scheme == null || !scheme.equals("geo")){
                        continue;
                    }
                    // For a link such as geo:35.6,139.7?q=x, the part after the colon is cut at
                    // the question mark and split on the comma, giving the two coordinates.
                    String[] latlon = u.toString().split(":")[1].split("\\?")[0].split(",");
                    // A malformed coordinate pair stops the scan of this entry's remaining links.
                    // Coordinates that are present but not numbers make parseFloat throw.
                    if(latlon.length != 2 || latlon[0].trim().equals("") || latlon[1].trim().equals("")){
                        break;
                    }
                    LatLng latlng = new LatLng(Float.parseFloat(latlon[0]), Float.parseFloat(latlon[1]));
                    // プロットされたポイントと自分の距離を取得
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), latlng.latitude, latlng.longitude, results);
                    // results[0] holds the distance in meters, so an entry with several geo links
                    // keeps its closest one.
                    nearest = Math.min(nearest, results[0]);
                }

                // 一番遠いのと比較して小さい場合
                if(distances[maxNearItemSize-1] > nearest){
                    distances[maxNearItemSize-1] = nearest;
                    Arrays.sort(distances);

                    // とりあえず、distanceをセットしておき、後にsortknr
                    entry.distance = nearest;
                    sortedItems.add(entry);
                }
            }

            // セクションにわけて表示するためにカテゴリを利用
            String category = null;
            // Only the first category's label is used; entries with no category or a null label go
            // to the default section.
            if(entry.category.size() > 0){
                category = entry.category.get(0)._label;
            }
            if(category == null){
                category = defaultCategory;
            }

            if(!categoriedItems.containsKey(category)){
                categoriedItems.put(category, new ArrayList<Entry>());
            }
            List<Entry> itemList = categoriedItems.get(category);
            // Each entry lands in exactly one section, whether or not it also made the near list,
            // so near shops appear twice.
            sectionItemCount++;
            itemList.add(entry);
            categoriedItems.put(category, itemList);
        }

        // 短い順にソート
        Collections.sort(sortedItems, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return Double.compare(lhs.distance, rhs.distance);
            }
        });
        nearItems = new ArrayList<Entry>();
        // Keeps the first maxNearItemSize of the sorted candidates, closest first.
        for (int i = 0, maxSize = Math.min(sortedItems.size(), maxNearItemSize); i < maxSize; i++) {
            Entry entry = sortedItems.get(i);
            if(entry != null)   nearItems.add(entry);
        }

        // カテゴリなしのものはセクションを最後にもってくる
        if(categoriedItems.containsKey(defaultCategory)){
            // Removing and re-adding the key moves the no-category section to the end of the map's
            // iteration order.
            List<Entry> itemList = categoriedItems.remove(defaultCategory);
            categoriedItems.put(defaultCategory, itemList);
        }

        // カテゴリごとに分けたデータを登録
        for (Map.Entry<String, List<Entry>> entry : categoriedItems.entrySet()) {
            // 要素がない場合は表示しない
            List<Entry> elements = entry.getValue();
            if(elements.size() == 0)    continue;
            this.sections.put(entry.getKey(), elements);
        }
    }

    public void setListItems(List<Entry> listItems){
        setListItems(listItems, null);
    }

    @Override
    public Entry getItem(int position) {
        // 近い順に表示
        if(nearItems.size() <= position){
            int offsetPosition = position - nearItems.size();
            int index = 0;
            for (Map.Entry<String, List<Entry>> store : this.sections.entrySet()) {
                List<Entry> sectionStores = store.getValue();
                if(index == offsetPosition) break;
                index++;
                for (Entry entry : sectionStores) {
                    if(index == offsetPosition) return entry;
                    index++;
                }
            }
            return null;
        }
        return nearItems.get(position);
    }

    @Override
    public int getCount() {
        // One row per near shop, one per section entry and one header per section; for the example
        // in getItem, 2 + 4 + 2 = 8.
        return nearItems.size() + sectionItemCount + this.sections.size();
    }

    /**
     * With an icon URL, the icon is tinted with the configured accessory text color and shown only
     * for favorites. INVISIBLE keeps its space, so row text lines up either way.
     */
    private void bindFavorite(View view, Entry s){
        YLCustomImageView favorite_icon = (YLCustomImageView) view.findViewById(R.id.favorite_icon);
        if(iconUrl == null || iconUrl.equals("")){
            View container = view.findViewById(R.id.favoriteContainer);
            container.setVisibility(View.GONE);
            return;
        }
        view.findViewById(R.id.favoriteContainer).setVisibility(View.VISIBLE);
        int foregroundColor = Color.parseColor(((YLApplication)activity.getApplication()).getConfig("tableviewcell-accessorytext-color"));
        favorite_icon.load(iconUrl, foregroundColor, foregroundColor, null);
        boolean hasFavorite = YLFavorite.getInstance(activity, s).has();
        favorite_icon.select(hasFavorite);
        if(hasFavorite){
            favorite_icon.setVisibility(View.VISIBLE);
        } else {
            favorite_icon.setVisibility(View.INVISIBLE);
        }
    }

    // TODO: Viewptホルダーパターンにする
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Walks positions the same way as getItem. Each row is freshly inflated, so convertView is
        // never reused.
        if(nearItems.size() <= position){
            int offsetPosition = position - nearItems.size();
            int index = 0;
            for (Map.Entry<String, List<Entry>> store : this.sections.entrySet()) {
                String name = store.getKey();
                List<Entry> sectionStores = store.getValue();
                if(index == offsetPosition) {
                    // セクションヘッダ
                    convertView = inflater.inflate(R.layout.cell_section, parent, false);

                    TextView section_title = (TextView) convertView.findViewById(R.id.title);
                    section_title.setText(name);
                    // ---------------------
                    // リストビューセクション
                    // ---------------------
                    YLCustomView.customListViewCellDetailText(activity, section_title);
                    YLCustomView.customListViewSection(activity, convertView);
                    return convertView;
                }
                index++;
                for (Entry entry : sectionStores) {
                    if(index == offsetPosition){
                        convertView = inflater.inflate(R.layout.cell_shop, parent, false);
                        TextView title = (TextView) convertView.findViewById(R.id.title);
                        TextView text = (TextView) convertView.findViewById(R.id.text);

                        title.setText(entry.title);
                        text.setText(entry.summary);
                        // ---------------------
                        // リストビューセルのカスタマイズ
                        // ---------------------
                        YLCustomView.customListViewCell(activity, convertView);
                        YLCustomView.customListViewCellText(activity, title);
                        YLCustomView.customListViewCellDetailText(activity, text);
                        bindFavorite(convertView, entry);

                        return convertView;
                    }
                    index++;
                }
            }
            // Reached only for a position past the last row; the incoming view is returned
            // unchanged.
            return convertView;
        }

        // セクションなしショップセルに変更
        convertView = inflater.inflate(R.layout.cell_near_shop, parent, false);

        Entry entry = nearItems.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        TextView distanceText = (TextView) convertView.findViewById(R.id.distanceText);

        title.setText(entry.title);
        text.setText(entry.summary);
        // A distance of zero or less shows no text. Otherwise the distance is shown only when
        // below max_display_distance kilometers: for example, 850 becomes "850.0 m" and 2340
        // becomes "2.3 km".
        if(entry.distance > 0){
            double distance = entry.distance;
            double kmdistance = distance / 1000.0;
            TypedValue maxDistance = new TypedValue();
            activity.getResources().getValue(R.dimen.max_display_distance, maxDistance, true);
            if(kmdistance < maxDistance.getFloat()){
                if(kmdistance < 1.0){
                    distanceText.setText(String.format("%.1f m", distance));
                } else {
                    distanceText.setText(String.format("%.1f km", kmdistance));
                }
            }
        }
        // ---------------------
        // リストビューセルのカスタマイズ
        // ---------------------
        YLCustomView.customListViewCell(activity, convertView);
        YLCustomView.customListViewCellText(activity, title);
        YLCustomView.customListViewCellDetailText(activity, text);
        YLCustomView.customListViewCellAccesoryText(activity, distanceText);
        bindFavorite(convertView, entry);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
