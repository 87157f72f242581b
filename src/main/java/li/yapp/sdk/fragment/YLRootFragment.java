/*
 * Hosts one child fragment per link in the "entry" argument that YLRouter maps to a fragment
 * class, with a tab bar that is shown only when there are two or more. onCreateView builds
 * tabItems and one button per item; onResume loads the selected tab into R.id.content_fragment
 * when that container is empty; and selectTab swaps the child through the child fragment manager.
 * Back handling, visibility hints, refresh requests and touch-interception requests are passed on
 * to the child or to the parent fragment through YLFragmentInFragment.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.webview.YLMypageFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLRootFragment extends YLFragment implements YLFragmentInFragment {

    private LinearLayout tabBar;

    /**
     * Built only while null, so when the view is recreated on the same instance, the earlier
     * routes are reused instead of being added a second time.
     */
    protected ArrayList<YLRouteitem> tabItems = null;
    private Fragment currentFragment;
    /**
     * Survives view recreation on this instance, so onResume restores the same tab.
     */
    private int selectedTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root, container, false);

        YLCustomView.customFragmentView(this, view);

        tabBar = (LinearLayout)view.findViewById(R.id.content_tabbar);
        YLCustomView.customContentTabLayout(getActivity(), tabBar);
        tabBar.setVisibility(View.GONE);

        FragmentActivity activity = getActivity();
        YLEntry entry = null;
        Bundle args = getArguments();
        // Without a non-null "entry" argument, no routes are built and the screen stays empty.
        if(args != null && args.containsKey("entry") && args.getString("entry") != null) {
            entry = YLGsonUtil.gson().fromJson(args.getString("entry"), YLEntry.class);
        }

        if(tabItems == null){
            tabItems = new ArrayList<>();

            if(entry != null){
                for(YLLink link : entry.link){
                    // Links without an href or without a routed class are skipped, so button i
                    // always matches tabItems.get(i) even when it is not link i.
                    if(link._href != null && !link._href.isEmpty()){
                        Class clss = YLRouter.getFragmentClass(activity, link._href);
                        if(clss != null){
                            YLRouteitem item = new YLRouteitem();
                            if(link._title != null){
                                item.title = link._title;
                            }
                            item.clss = clss;
                            item.entry = entry;
                            item.link = link;

                            tabItems.add(item);
                        }
                    }
                }
            }
        }

        int tabCount = tabItems.size();
        if(tabCount > 0){
            int displayWidth = YLApplication.getDisplayWidth(activity);
            // Equal tab widths, rounded down: a 1080-wide display with 3 tabs gives 360 each.
            int width = (int)Math.floor((double)displayWidth / (double)(tabCount));
            for(int i=0; i<tabCount; i++){
                YLRouteitem routeitem = tabItems.get(i);

                LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.content_tab_indicator, null);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
                tabBar.addView(linearLayout);

                Button button = (Button)linearLayout.findViewById(R.id.content_tab_button);
                Boolean isLastCell = (tabCount - 1 == i) ? true : false;
                YLCustomView.customContentTab(activity, button, width, isLastCell);

                button.setTag(String.format("%d", i));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String tabTag = (String)((Button)view).getTag();
                        int tabIndex = Integer.parseInt(tabTag);
                        // Not forced, so tapping the tab that is already selected does nothing.
                        selectTab(tabIndex, false);
                    }
                });
                button.setText(routeitem.title);
                YLCustomView.customListViewCellAccesoryText(activity, button);
            }

            // With one route, the bar stays hidden, but its fragment is still shown.
            if(tabCount > 1){
                tabBar.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.content_fragment);
        // A child restored by the child fragment manager is kept; a new one is created only when
        // the container is empty.
        if(fragment == null){
            selectTab(selectedTab, true);
        }
    }

    private void selectTab(int index, boolean force) {
        if (!force && index == selectedTab) {
            return;
        }
        // With no routes, even a forced selection does nothing, so get(index) is never called on
        // an empty list.
        if(tabItems.size() <= 0){
            return;
        }

        selectedTab = index;

        for (int i = 0; i < tabBar.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout)tabBar.getChildAt(i);
            Button button = (Button)linearLayout.findViewById(R.id.content_tab_button);
            button.setSelected(i == index);
        }

        YLRouteitem routeitem = tabItems.get(index);

        // The route builds its fragment from this fragment's own arguments. When it returns null,
        // the buttons and selectedTab already show the new tab, but the old child stays in place.
        currentFragment = routeitem.getFragment(getArguments());

        if (currentFragment == null) {
            return;
        }

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content_fragment, currentFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Replaces whatever child is in the container, without animation and without adding to the
        // back stack.
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // currentFragment is set only by selectTab, so a child restored by the fragment manager
        // does not get the hint until a tab is selected.
        if (currentFragment != null) {
            currentFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Returns true when a back step was consumed. A nested child is asked first; otherwise the
     * back stack of the child's own manager is popped, or this fragment's child manager when no
     * child is present.
     */
    @Override
    public boolean popFirstBackStack() {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.content_fragment);

        if(fragment instanceof YLFragmentInFragment && ((YLFragmentInFragment) fragment).popFirstBackStack()){
            return true;
        }

        manager = (fragment != null) ? fragment.getFragmentManager() : manager;
        if(manager != null && 0 < manager.getBackStackEntryCount()){
            manager.popBackStack();
            return true;
        }

        return false;
    }

    /**
     * There is no separate content root here, so this returns null.
     */
    @Override
    public Fragment getContentRootFragment() {
        return null;
    }

    /**
     * Returns either an empty array or the single fragment currently in the container.
     */
    @Override
    public Fragment[] getFrontFragments(){
        ArrayList<Fragment> frontFragments = null;

        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.content_fragment);
        if(fragment != null) {
            frontFragments = new ArrayList<>();
            frontFragments.add(fragment);
        }

        return (frontFragments == null)? new Fragment[] {} : frontFragments.toArray(new Fragment[frontFragments.size()]);
    }

    @Override
    public void refreshOnViewInFront() {
        Fragment[] frontFragments = getFrontFragments();
        // Nested containers refresh in turn, a web view page reloads its data, and other fragment
        // types are left as they are.
        for(Fragment fragment : frontFragments) {
            if(fragment instanceof YLFragmentInFragment){
                ((YLFragmentInFragment)fragment).refreshOnViewInFront();
            } else if(fragment instanceof YLMypageFragment.YLMyWebviewFragment){
                ((YLMypageFragment.YLMyWebviewFragment)fragment).reloadData();
            }
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Passed up only when the parent fragment implements YLFragmentInFragment; otherwise the
        // request is dropped.
        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof YLFragmentInFragment){
            ((YLFragmentInFragment)parent).requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

}
