/*
 * Base fragment holding a navigation title. On resume, when a title is set, it logs a page view
 * with it and passes it to the host activity, which must be a YLFragmentActivity or the cast
 * fails.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import li.yapp.sdk.YLFragmentActivity;
import li.yapp.sdk.model.YLGoogleAnalytics;

public class YLFragment extends Fragment {
    private String title;

    public YLFragment() {
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.title != null) {
            final YLFragmentActivity ylFragmentActivity = (YLFragmentActivity)this.getActivity();
            YLGoogleAnalytics.trackPageView(this.getActivity(), this.title);
            ylFragmentActivity.setNavigationTitle(this.title);
        }
    }

    public void setNavigationTitle(final String title) {
        this.title = title;
    }

    public String getNavigationTitle() {
        return this.title;
    }
}
