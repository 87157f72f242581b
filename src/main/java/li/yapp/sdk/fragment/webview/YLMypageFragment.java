/*
 * Shows two web pages from a fetched feed in one screen and flips between them with a 3D turn.
 * YLMypageFragment only hosts YLMypageTwoViewFragment, passing its arguments on and forwarding
 * reloads to it. The child fetches the feed on every resume. When the feed has exactly two
 * entries, it places a YLMyWebviewFragment for each entry's content URL into view1 and view2,
 * giving each its own container id and its partner's. When a page navigates to a link the router
 * maps to transition 1, MyWebViewClient switches the two containers and runs
 * FrontBackSwitchAnimator on the child's root view.
 */
package li.yapp.sdk.fragment.webview;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import jp.wasabeef.blurry.Blurry;

import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLBrightness;
import li.yapp.sdk.model.gson.YLMypageJSON;
import li.yapp.sdk.model.gson.fragmented.YLCustomDetailJSON;
import li.yapp.sdk.rx.request.RequestObservable;

public class YLMypageFragment extends YLBaseFragment {

    /**
     * Created in onCreate, so reloadData relies on onCreate having run first.
     */
    YLMypageTwoViewFragment twoViewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child receives this fragment's arguments, so its tabbarLink comes from the same
        // Bundle, and any reload here is forwarded to it.
        twoViewFragment = new YLMypageTwoViewFragment();
        twoViewFragment.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(R.id.content_fragment, twoViewFragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // The action bar and its padding are hidden only inside a YLFragmentBaseActivity, and
        // nothing in this class shows them again.
        if(activity instanceof YLFragmentBaseActivity) {
            activity.findViewById(R.id.actionbar).setVisibility(View.GONE);
            activity.findViewById(R.id.actionbarPadding).setVisibility(View.GONE);
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();
        twoViewFragment.reloadData();
    }

    public static class YLMypageTwoViewFragment extends YLBaseFragment implements YLFragmentInFragment {
        /**
         * Kept so that the feed callback and getFrontFragments can look up views later; it is null
         * until onCreateView runs.
         */
        View rootView;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_mypage_two_view, container, false);
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Brightness stays high while this fragment is resumed and is reset in onPause, so the
            // two calls must stay paired.
            YLBrightness.switchBrightness(this.getActivity(), YLBrightness.BRIGHTNESS_HIGH);
            // The feed is fetched again on every resume, which replaces both web fragments each
            // time.
            reloadData();
        }

        @Override
        public void onPause() {
            super.onPause();
            YLBrightness.switchBrightness(this.getActivity(), YLBrightness.BRIGHTNESS_RESET);
        }

        @Override
        public void reloadData() {
            // The success lambda does nothing unless the fragment is still attached and the feed
            // has exactly two entries. For example, a feed with three entries shows nothing and
            // gives no toast.
            setRequestObservable(new RequestObservable<>(
                    this.tabbarLink._href,
                    YLMypageJSON.class,
                    (json) -> {
                        FragmentActivity activity = getActivity();
                        if(activity != null && json.feed.entry.size()==2) {
                            YLMypageJSON.ParsedCategory category = json.feed.getParsedCategory(activity);
                            // Entry 0 goes to view1 with currentId view_container1 and anotherId
                            // view_container2. Entry 1 gets the mirrored pair, so each page's web
                            // client knows which container to show and which to hide when it
                            // flips.
                            final Fragment fragment = new YLMyWebviewFragment();
                            final Bundle args = new Bundle();
                            args.putString("url", json.feed.entry.get(0).content._src);
                            args.putInt("currentId", R.id.view_container1);
                            args.putInt("anotherId", R.id.view_container2);

                            final Fragment fragment2 = new YLMyWebviewFragment();
                            final Bundle args2 = new Bundle();
                            args2.putString("url", json.feed.entry.get(1).content._src);
                            args2.putInt("currentId", R.id.view_container2);
                            args2.putInt("anotherId", R.id.view_container1);
                            fragment.setArguments(args);
                            fragment2.setArguments(args2);

                            FragmentManager fragmentManger = getChildFragmentManager();
                            // Two separate commits; each replace drops whatever fragment an
                            // earlier reload put into that slot.
                            fragmentManger.beginTransaction().replace(R.id.view1, fragment).commit();
                            fragmentManger.beginTransaction().replace(R.id.view2, fragment2).commit();

                            // A negative style skips the blur, and the background image keeps the
                            // visibility the layout gives it.
                            if(category.mypage_blur_effect_style >= 0) {
                                rootView.findViewById(R.id.mypage_background).setVisibility(View.VISIBLE);
                                // Radius 10 with sampling 8 blurs a one-eighth-size copy. For any
                                // style other than 0, 1 or 2, backgroundColor stays 0, which is a
                                // fully transparent overlay.
                                int blurSize = 10;
                                int downScaleFactor = 8;
                                int backgroundColor = 0;
                                switch (category.mypage_blur_effect_style) {
                                    case 0:
                                        // Alpha 0x78 over a grey whose HSV value is 1.0 for style
                                        // 0 (white), 0.5 for style 1 and 0.1 for style 2 (near
                                        // black).
                                        backgroundColor = Color.HSVToColor(0x78,
                                                new float[]{0.0f, 0.0f, 1.0f});
                                        break;
                                    case 1:
                                        backgroundColor = Color.HSVToColor(0x78,
                                                new float[]{0.0f,0.0f,0.5f});
                                        break;
                                    case 2:
                                        backgroundColor = Color.HSVToColor(0x78,
                                                new float[]{0.0f,0.0f,0.1f});
                                        break;
                                }

                                // The blur source is a view in the activity, not in this fragment,
                                // so it must already be measured before it is captured.
                                View customBackgroundView = activity.findViewById(R.id.custom_background_view);
                                // The blurred result is drawn into this fragment's own image view,
                                // behind the two pages.
                                ImageView backgroundView = rootView.findViewById(R.id.mypage_background_image);
                                // blur the captured background view into the mypage background image
                                Blurry.with(activity)
                                        .radius(blurSize)
                                        .sampling(downScaleFactor)
                                        .color(backgroundColor)
                                        .capture(customBackgroundView)
                                        .into(backgroundView);
                            }

                        }
                    },
                    (throwable) -> {
                        // On failure the user sees a toast only if the fragment is still attached;
                        // the stack trace is printed either way.
                        throwable.printStackTrace();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                        }
                    }));
        }

        @Override
        public boolean popFirstBackStack() {
            return false;
        }

        @Override
        public Fragment getContentRootFragment() {
            // Returns the parent only when it is a YLRootFragment; any other parent, or none,
            // gives null.
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null && parentFragment instanceof YLRootFragment) {
                return parentFragment;
            }
            return null;
        }

        @Override
        public Fragment[] getFrontFragments() {
            // If both slots are visible, view2 wins because it is checked last. If neither is
            // visible, or the slot holds no fragment, an empty array is returned, so the result
            // never holds more than one fragment.
            Fragment front = null;
            if(rootView.findViewById(R.id.view1).getVisibility() == View.VISIBLE) {
                front = getChildFragmentManager().findFragmentById(R.id.view1);
            }
            if(rootView.findViewById(R.id.view2).getVisibility() == View.VISIBLE) {
                front = getChildFragmentManager().findFragmentById(R.id.view2);
            }
            return (front==null)?new Fragment[0]:new Fragment[] { front };
        }

        @Override
        public void refreshOnViewInFront() {
            // Bringing this view to the front refetches the feed and rebuilds both pages.
            reloadData();
        }

        @Override
        public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
            // The request is passed up only to a parent that is a YLFragmentInFragment; otherwise
            // it is dropped.
            Fragment parentFragment = getParentFragment();
            if(parentFragment != null && parentFragment instanceof YLFragmentInFragment) {
                ((YLFragmentInFragment) parentFragment).requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        }
    }

    /**
     * A web detail page without a progress dialog or receivers, which loads only the "url"
     * argument set by YLMypageTwoViewFragment.
     */
    public static class YLMyWebviewFragment extends YLCustomDetailFragment {
        @Override
        public void showProgressDialog() {
            // Do nothing
        }

        @Override
        public void hideProgressDialog() {
            // Do nothing
        }

        @Override
        public void setupReceiver() {
            //do nothing
        }

        @Override
        public void clearReceiver() {
            //do nothing
        }

        @Override
        protected void updateWebview() {
            // Without a "url" argument, nothing is loaded and the WebView stays empty.
            if (!args.containsKey("url")) {
                return;
            }
            String url = args.getString("url");

            FragmentActivity activity = getActivity();
            // Loads with the extra headers computed for this URL, the same way the base fragment's
            // helpers are used elsewhere.
            loadUrl(activity, webView, url, getExtraHeaders(activity, url));
        }

        @Override
        public void reloadData() {
            super.reloadData();
        }

        @Override
        protected void setupWebview(WebView webview) {
            // Set after the base setup so that this client replaces whichever one super installed.
            // It receives args so it can read the container ids.
            super.setupWebview(webview);
            webview.setWebViewClient(new YLMypageFragment.MyWebViewClient(this, feed, args));
        }
    }

    public static class MyWebViewClient extends YLCustomDetailFragment.MyWebViewClient {

        /**
         * The hosting page's arguments, read for currentId and anotherId when a flip is requested.
         */
        Bundle args;

        public MyWebViewClient(YLBaseFragment fragment, YLCustomDetailJSON.Feed feed, Bundle args) {
            super(fragment, feed);
            this.args = args;
        }

        @Override
        protected boolean overrideUrlLoading(Context context, WebView view, Uri uri) {
            // Only transition 1 is handled here. Any other value, including other positive ones
            // such as 2, falls through the switch to the base client's handling.
            int transition = YLRouter.getTransition(context, uri.toString());
            if (transition > 0) {
                switch (transition) {
                    case 1:
                        int currentId = args.getInt("currentId");
                        int anotherId = args.getInt("anotherId");
                        // The parent is the two-view fragment, whose root view holds both
                        // containers.
                        Fragment parentFragment = fragment.getParentFragment();
                        if(parentFragment == null) {
                            // Returning true even when views are missing means the tapped URL is
                            // never loaded as a page.
                            return true;
                        }
                        View rootView = parentFragment.getView();
                        if(rootView == null) {
                            return true;
                        }
                        View currentView = rootView.findViewById(currentId);
                        View anotherView = rootView.findViewById(anotherId);
                        if(currentView != null && anotherView != null) {
                            // currentView starts visible and anotherView hidden, and the animator
                            // swaps them halfway through. The pivot is half of anotherView's
                            // current size, so 1080x1920 gives (540, 960).
                            currentView.setVisibility(View.VISIBLE);
                            anotherView.setVisibility(View.GONE);
                            FrontBackSwitchAnimator animator = new FrontBackSwitchAnimator(
                                    currentView, anotherView, anotherView.getWidth()/2, anotherView.getHeight()/2);
                            // The whole root view is animated, so both containers turn together.
                            rootView.startAnimation(animator);
                        }
                        return true;
                }
            }
            return super.overrideUrlLoading(context, view, uri);
        }
    }

    /**
     * Rotates a view a half turn around the Y axis and swaps the visibility of two views at the
     * edge-on point, so the second half shows the back view instead of the front one.
     */
    public static class FrontBackSwitchAnimator extends Animation {

        /**
         * Created in initialize, which the animation framework calls before any
         * applyTransformation.
         */
        private Camera camera;
        private float centerX;
        private float centerY;
        /**
         * Makes the visibility swap happen once per animation. It is never reset, so each instance
         * flips only once.
         */
        private boolean flipped;
        private View frontView;
        private View backView;

        public FrontBackSwitchAnimator(View frontView, View backView, int centerX, int centerY) {
            this.frontView = frontView;
            this.backView = backView;
            this.centerX = centerX;
            this.centerY = centerY;

            // Runs for 500 ms, and fillAfter keeps the final transform after the animation ends.
            setDuration(500);
            setFillAfter(true);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Degree runs from 0 to 90 in the first half. From the halfway point it drops by 180,
            // so it goes from -90 back to 0. For example, t=0.25 gives 45, t=0.5 gives -90 and t=1
            // gives 0, so the back view ends facing forward and not mirrored.
            float degree = 180.0f * interpolatedTime;
            if (interpolatedTime >= 0.5f) {
                degree -= 180;
                if (!flipped) {
                    frontView.setVisibility(View.GONE);
                    backView.setVisibility(View.VISIBLE);
                    flipped = true;
                }
            }
            Matrix matrix = transformation.getMatrix();
            // Save and restore undo this frame's rotation, so every frame rotates from zero and
            // not from the previous angle.
            camera.save();
            camera.rotateY(degree);
            camera.getMatrix(matrix);
            camera.restore();

            // Moving the pivot to the origin, rotating and moving it back makes the turn happen
            // around (centerX, centerY) and not around the top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
