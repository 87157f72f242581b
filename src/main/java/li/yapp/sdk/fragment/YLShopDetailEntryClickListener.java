/*
 * Handles a click on a shop detail entry: when the href is not empty, it logs an analytics event
 * and then opens the entry through YLRouter. The fragment supplies the navigation title and
 * resolves actionId to the event's action string, and title is the event label.
 */
package li.yapp.sdk.fragment;

import android.view.View;

import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;

class YLShopDetailEntryClickListener implements View.OnClickListener {

    final YLShopDetailFragment fragment;
    final String href;
    final int actionId;
    final String title;
    final YLShopJSON.Entry entry;

    YLShopDetailEntryClickListener(YLShopDetailFragment fragment, String href, int actionId, String title, YLShopJSON.Entry entry) {
        this.fragment = fragment;
        this.href = href;
        this.actionId = actionId;
        this.title = title;
        this.entry = entry;
    }

    @Override
    public void onClick(View view) {
        // An empty href makes the click do nothing, with no tracking and no navigation.
        if (href.isEmpty() == false) {
            YLGoogleAnalytics.trackEvent(fragment.getActivity(), fragment.getNavigationTitle(), fragment.getString(actionId), title);
            YLRouter.redirectToActivity(fragment, entry);
        }
    }
}
