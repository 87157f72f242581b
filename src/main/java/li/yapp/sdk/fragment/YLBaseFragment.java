/*
 * Holds what every screen shares. In onCreate it is injected with the HTTP client and request
 * cache, then reads its entry and link from the arguments as JSON. Subclasses pass a request to
 * setRequestObservable, which keeps one Disposable, so starting another request or destroying the
 * fragment disposes the one in flight. onDestroy also hides the loading dialog. Progress calls
 * reach the host only when it is a YLSupportFragmentActivity.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.YLBarcodeReaderActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.interfaces.YLProgressDialogInterface;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of every routed screen. Its arguments carry the entry ("entry") and the link ("link") that
 * led here; the screen fetches its own feed from that link through setRequestObservable, with the
 * host's loading dialog, and the request ends with the fragment.
 */
public class YLBaseFragment extends YLFragment implements YLProgressDialogInterface {
    @Inject
    OkHttpClient okHttpClient;
    @Inject
    RequestCacheObservable requestCacheObservable;

    protected Bundle args;
    protected YLTabbarJSON.Entry tabbarEntry;
    protected YLLink tabbarLink;
    /**
     * Subscription of the running request. At most one is live, because each new request disposes
     * the previous one.
     */
    protected Disposable disposable;
    public boolean isMusicFragment;

    public YLBaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes first, so okHttpClient and requestCacheObservable are already set when
        // subclasses use them after super.onCreate.
        YLApplication.getApplicationComponent(getActivity()).inject(this);

        // Missing arguments become an empty Bundle, so args is never null for subclasses.
        args = getArguments() != null ? getArguments() : new Bundle();
        if (args.getString("entry") != null) {
            tabbarEntry = YLGsonUtil.gson().fromJson(args.getString("entry"), YLTabbarJSON.Entry.class);
        }
        // An explicit "link" argument wins. Otherwise the entry's first link is used, and with
        // neither, tabbarLink stays null. For example, an entry with links [a, b] and no "link"
        // argument gives a.
        if (args.getString("link") != null) {
            tabbarLink = YLGsonUtil.gson().fromJson(args.getString("link"), YLLink.class);
        } else if (tabbarEntry != null && !tabbarEntry.link.isEmpty()) {
            tabbarLink = tabbarEntry.link.get(0);
        }
    }

    /**
     * A plain container, R.id.content_fragment, for screens that host another fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setId(R.id.content_fragment);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any unfinished request together with the fragment.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Hides the host's loading dialog even when the request was disposed before it finished.
        hideProgressDialog();
    }

    /**
     * The barcode reader that this screen opened (request code 2) hands back the completion URL
     * that the scanned code fills in; it opens as any other link.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, null data or a missing completion extra does nothing.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(YLBarcodeReaderActivity.EX_BARCODE_COMPLETION) != null) {
            YLRouter.redirectToFakeEntry(this, data.getStringExtra(YLBarcodeReaderActivity.EX_BARCODE_COMPLETION));
        }
    }

    /**
     * Loads the screen's content; subclasses fetch their feed here.
     */
    public void reloadData() {
    }

    public void setRequestObservable(RequestObservable<?> requestObservable) {
        // The previous request is disposed first, so a reload replaces it instead of running
        // alongside it.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // The fragment is handed to the request. The returned Disposable is kept for the next call
        // or for onDestroy.
        disposable = requestObservable.request(this);
    }

    public void setRequestObservable(RequestObservable2<?> requestObservable) {
        // call() turns the RequestObservable2 into a RequestObservable, which then goes the same
        // way.
        setRequestObservable(requestObservable.call());
    }

    public RequestCacheObservable getRequestCacheObservable() {
        return requestCacheObservable;
    }

    public YLTabbarJSON.Entry getTabbarEntry() {
        return tabbarEntry;
    }

    public YLLink getTabbarLink() {
        return tabbarLink;
    }

    @Override
    public void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // Showing needs isAdded because getFragmentManager is used. Hiding has no such check, so
        // onDestroy can still hide the dialog.
        if (activity instanceof YLSupportFragmentActivity && isAdded()) {
            ((YLSupportFragmentActivity) activity).showProgressDialog(getFragmentManager());
        }
    }

    @Override
    public void hideProgressDialog() {
        FragmentActivity activity = getActivity();
        if (activity instanceof YLSupportFragmentActivity) {
            ((YLSupportFragmentActivity) activity).hideProgressDialog();
        }
    }

    @Override
    public Observable<Response> callRequestCache(Request.Builder request) {
        // Requests go through the shared request cache, with the host activity as context.
        return requestCacheObservable.create(getActivity(), request);
    }
}
