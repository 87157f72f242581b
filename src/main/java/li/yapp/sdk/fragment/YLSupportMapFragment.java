/*
 * Wraps the map's view in a layout that watches touches and tells a parent fragment implementing
 * OnDisallowInterceptListener when a press starts and ends. That parent also receives this
 * fragment through onMap once the activity is created. A parent without the interface receives
 * none of these calls, and touches still reach the map unchanged.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * タッチ開始/終了を親フラグメントへ通知するマップフラグメント
 */
public class YLSupportMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        TouchWrapper frameLayout = new TouchWrapper(getActivity());
        // The map view is nested inside the wrapper so that the wrapper sees each touch before the
        // map does.
        frameLayout.addView(layout);
        return frameLayout;
    }

    public static YLSupportMapFragment newInstance() {
        return new YLSupportMapFragment();
    }

    public YLSupportMapFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment parentFragment = this.getParentFragment();
        // onMap is called only when the parent fragment implements the listener; otherwise nothing
        // is reported.
        if (parentFragment instanceof YLSupportMapFragment.OnDisallowInterceptListener) {
            ((YLSupportMapFragment.OnDisallowInterceptListener) parentFragment).onMap(this);
        }
    }

    /**
     * Implemented by a parent fragment that receives this map fragment and wants to know when a
     * press on the map starts (onDisallow) and ends (onAllow).
     */
    public interface OnDisallowInterceptListener {
        void onMap(final YLSupportMapFragment fragment);

        void onDisallow();

        void onAllow();
    }

    private class TouchWrapper extends RelativeLayout {

        public TouchWrapper(final Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(final MotionEvent event) {
            Fragment parentFragment = YLSupportMapFragment.this.getParentFragment();
            if (parentFragment instanceof YLSupportMapFragment.OnDisallowInterceptListener) {

                // Masking strips the pointer index bits, so the down and up actions match.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        ((YLSupportMapFragment.OnDisallowInterceptListener) parentFragment).onDisallow();
                        break;

                    case MotionEvent.ACTION_UP:
                        ((YLSupportMapFragment.OnDisallowInterceptListener) parentFragment).onAllow();
                        break;
                }

            }

            // The default result is returned unchanged, so the wrapper only observes touches and
            // the map still receives them.
            return super.onInterceptTouchEvent(event);
        }

    }
}
