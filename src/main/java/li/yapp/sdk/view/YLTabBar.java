/*
 * Builds a tab bar from a tab-bar feed and swaps the content fragment when a tab is picked. draw
 * must run first: it turns the feed entries into route items, inflates one tab view per item into
 * the activity's tabbar container, and then forces selection of the first tab. selectTab restyles
 * every tab for the new selection and replaces the displayed fragment, clearing the back stack
 * along the way. tabItems and the container's child views share indexes, and each button's tag
 * carries that index.
 */
package li.yapp.sdk.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLFragment;
import li.yapp.sdk.fragment.YLMoreFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;

public class YLTabBar {

    private LinearLayout tabContainer;
    /**
     * -1 until draw selects the first tab, so it matches no real index before then.
     */
    int selectedIndex = -1;
    public ArrayList<YLRouteitem> tabItems;
    private FragmentActivity activity;

    public YLTabBar(FragmentActivity activity){
        this.activity = activity;
    }

    public void draw(YLTabbarJSON tabbar){
        YLApplication application = (YLApplication)activity.getApplication();

        tabContainer = (LinearLayout)activity.findViewById(R.id.tabbar);
        tabItems = new ArrayList<YLRouteitem>();
        boolean hasMoreTab = false;
        for (YLTabbarJSON.Entry entry : tabbar.feed.entry) {

            Boolean validMenu = true;

            // more タブの存在確認とタブが非表示設定か確認
            for (YLCategory category : entry.category) {
                // An entry flagged as the more tab or as a right navigation-bar item gets no tab
                // of its own; the more flag instead adds one extra tab at the end. A flag counts
                // only when its term is "1".
                if(category._scheme.endsWith("tabbar?more") && category._term.equals("1")){
                    validMenu = false;
                    hasMoreTab = true;
                }

                if(category._scheme.endsWith("navigationbar?right") && category._term.equals("1")){
                    validMenu = false;
                }
            }

            if(!validMenu) continue;

            // TODO: icon名の必要性を検討する
            String icon_url = YLApplication.getIconPath(entry.content._src);
            YLRouteitem routeitem = new YLRouteitem();
            routeitem.title = entry.title;
            routeitem.icon_url = icon_url;
            routeitem.icon = 0;
            routeitem.clss = YLRootFragment.class;
            routeitem.entry = entry;
            tabItems.add(routeitem);
        }

        // The more tab always goes last, titled with the feed's subtitle and backed by an empty
        // entry.
        if(hasMoreTab){
            YLRouteitem routeitem = new YLRouteitem();
            routeitem.title = tabbar.feed.subtitle;
            routeitem.icon_url = YLApplication.getIconPath("00-more.png");
            routeitem.icon = 0;
            routeitem.clss = YLMoreFragment.class;
            routeitem.entry = new YLEntry();
            tabItems.add(routeitem);
        }

        // Config colors must be in a format Color.parseColor accepts, or it throws; an absent or
        // empty value keeps the default.
        int tint = Color.parseColor("#111111");
        String tabbar_tint_color = application.getConfig("tabbar-tint-color");
        if(tabbar_tint_color != null && !tabbar_tint_color.equals("")){
            tint = Color.parseColor(tabbar_tint_color);
        }

        // Every tab gets the same weight, so the row is split evenly: with 4 tabs, each gets 0.04
        // and a quarter of the width.
        float weight = (float)tabItems.size() / 100;
        for (int i = 0; i < tabItems.size(); i++) {
            YLRouteitem item = tabItems.get(i);
            View tab = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, null);
            tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight));
            tabContainer.addView(tab);

            ImageButton button = (ImageButton) tab.findViewById(R.id.tab_button);
            button.setBackgroundColor(tint);
            // The tab's index is stored as text and parsed back on click to pick the tab.
            button.setTag(String.format("%d", i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = Integer.parseInt(((ImageButton)view).getTag().toString());
                    selectTab(position, false);
                }
            });

            TextView titleTextView = (TextView) tab.findViewById(R.id.tab_title);
            titleTextView.setText(item.title);
            String tabbar_title_color = application.getConfig("tabbar-title-color");
            if(tabbar_title_color != null && !tabbar_title_color.equals("")){
                titleTextView.setTextColor(Color.parseColor(tabbar_title_color));
            }

            ImageView imageView = (ImageView) tab.findViewById(R.id.tab_icon);
            YLCustomView.customTabIconColor(activity, imageView, item);
        }

        // A lone tab hides the bar, but its fragment is still shown by the selection below.
        if(tabItems.size() == 1){
            tabContainer.setVisibility(View.GONE);
        }

        // Forced so that a redraw reselects the first tab even when it was already the selected
        // one.
        selectTab(0, true);

    }

    private void selectTab(int position, boolean force){
        // A tap on the tab that is already selected does nothing.
        if(!force && position == selectedIndex) return;
        selectedIndex = position;

        YLApplication application = (YLApplication)activity.getApplication();

        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tab = tabContainer.getChildAt(i);

            ImageView imageView = (ImageView) tab.findViewById(R.id.tab_icon);
            imageView.setSelected(i == position);

            TextView titleTextView = (TextView) tab.findViewById(R.id.tab_title);
            // Selected and unselected titles fall back to fixed colors when the config has none.
            if(i == position){
                String color = application.getConfig("tabbar-selected-image-title-color");
                if(color == null || color.equals("")) color = "#007aff";
                titleTextView.setTextColor(Color.parseColor(color));
            }
            else {
                String color = application.getConfig("tabbar-title-color");
                if(color == null || color.equals("")) color = "#c0c0c0";
                titleTextView.setTextColor(Color.parseColor(color));
            }
        }

        YLRouteitem item = tabItems.get(position);
        // A fresh fragment is built with an empty bundle on every selection. If none is built, the
        // tab styling changes but the content stays.
        YLFragment fragment = (YLFragment) item.getFragment(new Bundle());
        if(fragment != null) {
            fragment.setNavigationTitle(item.title);

            // すでに置かれているものがあれば削除する
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The old fragment is looked up under content_fragment, while the new one goes into
            // content.
            Fragment oldfragment = fragmentManager.findFragmentById(R.id.content_fragment);
            if (oldfragment != null) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(oldfragment);
                ft.setTransition(0);
                ft.commit();
            }
            // Runs the removal now so it is complete before the back stack is cleared.
            fragmentManager.executePendingTransactions();
            // Screens routed over the previous tab go with it: popped later, they would add a tab's
            // fragment that is already in place again.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // 選択されたものを追加する
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // replace also removes any fragment still held in the content container.
            ft.replace(R.id.content, fragment);
            ft.setTransition(0);
            ft.commit();
        }
    }
}
