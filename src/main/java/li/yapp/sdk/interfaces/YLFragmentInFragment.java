/*
 * Declares what a fragment hosting other fragments exposes: front and root fragments, refresh,
 * touch interception and back-stack popping.
 */
package li.yapp.sdk.interfaces;

import android.support.v4.app.Fragment;

public interface YLFragmentInFragment {
    Fragment[] getFrontFragments();
    Fragment getContentRootFragment();
    void refreshOnViewInFront();
    void requestDisallowInterceptTouchEvent(boolean bool);
    boolean popFirstBackStack();
}
