/*
 * Holds one route's title, icon, fragment class, entry and link, and builds the route's fragment
 * once on request, then returns that same instance.
 */
package li.yapp.sdk.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLGsonUtil;

public class YLRouteitem {
    private Fragment instance;
    public String title;
    public int icon;
    public String icon_url;
    public Class<?> clss;
    public YLEntry entry;
    public YLLink link;

    public Fragment getInstance() {
        return instance;
    }

    public void setInstance(Fragment instance) {
        this.instance = instance;
    }

    /**
     * Only the first call instantiates clss through its no-arg constructor and copies overlay,
     * plus entry and link as JSON under "entry" and "link", into its arguments. Later calls ignore
     * overlay. If instantiation fails, the trace is printed, null is returned and the next call
     * tries again.
     */
    public Fragment getFragment(Bundle overlay) {
        if (instance == null) {
            try {
                instance = (Fragment) clss.newInstance();
                Bundle b = new Bundle(overlay);
                if (entry != null) {
                    b.putString("entry", YLGsonUtil.gson().toJson(entry));
                }
                if (link != null) {
                    b.putString("link", YLGsonUtil.gson().toJson(link));
                }
                instance.setArguments(b);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }
}
