package li.yapp.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLNotificationDialogFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * An activity whose content, R.id.content, is a routed fragment: the navigation bar shows the
 * front screen's title, back goes back inside the content first, and a reload refreshes the
 * screens in front. While it is in front, the notifications that YLNotifier broadcasts show in
 * the notification dialog: an entry as it is, a push's entry id looked up first.
 */
public class YLFragmentActivity extends YLActivity {
    private String navigationTitle;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String entry = intent.getStringExtra("Entry");
            if (entry != null) {
                showNotification(YLGsonUtil.gson().fromJson(entry, YLNotifyNotificationJSON.Entry.class));
            } else if (intent.getStringExtra("entry_id") != null && intent.getStringExtra("entry_id").startsWith("urn:yappli:")) {
                // As the startup path does, an urn: id is looked up by id, any other by number.
                final String id = intent.getStringExtra("entry_id");
                YLNotifier.getInstance(context).retrieveNotificationJSON(getRequestCacheObservable(), new YLNotifier.OnRetrieveNotificationListener() {
                    @Override
                    public void onRetrieve(YLNotifyNotificationJSON notifications) {
                        YLNotifyNotificationJSON.Entry found = notifications.findById(id);
                        if (found != null) {
                            showNotification(found);
                        }
                    }
                });
            } else if (intent.getStringExtra("entry_id") != null) {
                YLNotifier.getInstance(context).findFromCacheOrRequest(getRequestCacheObservable(), intent.getStringExtra("entry_id"),
                        new YLNotifier.OnRetrieveNotificationEntryListener() {
                            @Override
                            public void onRetrieve(YLNotifyNotificationJSON.Entry found) {
                                showNotification(found);
                            }
                        });
            }
        }
    };

    private void showNotification(YLNotifyNotificationJSON.Entry entry) {
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().add(YLNotificationDialogFragment.newInstance(entry), "notification").commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("INTENT_FILTER_NOTIFICATION"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    public void setNavigationTitle(String title) {
        navigationTitle = title;
        if (navigationBar != null) {
            navigationBar.setTitle(title);
        }
    }

    public String getNavigationTitle() {
        return navigationTitle;
    }

    /**
     * No ad network is configured for this app, so no banner is placed.
     */
    protected void setupAd() {
    }

    /**
     * Reloads the screens in front of the content.
     */
    @Override
    public void reloadData() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);
        if (content instanceof YLFragmentInFragment) {
            for (Fragment front : ((YLFragmentInFragment) content).getFrontFragments()) {
                if (front instanceof YLBaseFragment) {
                    ((YLBaseFragment) front).reloadData();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);
        if (content instanceof YLFragmentInFragment && ((YLFragmentInFragment) content).popFirstBackStack()) {
            return;
        }
        super.onBackPressed();
    }
}
