package li.yapp.sdk;

import android.support.v4.app.Fragment;

import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;

/**
 * An activity whose content, R.id.content, is a routed fragment: the navigation bar shows the
 * front screen's title, back goes back inside the content first, and a reload refreshes the
 * screens in front.
 */
public class YLFragmentActivity extends YLActivity {
    private String navigationTitle;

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
