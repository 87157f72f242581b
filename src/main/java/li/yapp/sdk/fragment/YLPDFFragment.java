/*
 * Shows a PDF inside a WebView by loading a bundled HTML viewer page and passing it the PDF's file
 * URL. The source comes from the arguments: "url" is downloaded through YLNetworkUtil, while
 * "path" names a file that must lie inside the app cache directory. onCreate falls back to the tab
 * bar link when neither is given. Resolving the source runs on the io scheduler and the viewer
 * loads on the main thread; a missing or rejected source shows a toast. The resolved file is kept
 * in pdfFile so onDestroy can delete it when deleteOnDestroy is set.
 */
package li.yapp.sdk.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import li.yapp.sdk.R;
import li.yapp.sdk.util.YLNetworkUtil;

public class YLPDFFragment extends YLBaseFragment {
    static final String TAG = YLPDFFragment.class.getSimpleName();
    /**
     * Bundled page loaded in place of a page that fails to load.
     */
    static String errorPageUrl = "file:///android_asset/error_page.html";

    WebView webView;
    /**
     * Subscription of the chain that turns the arguments into a file URL; it is disposed in
     * onDestroyView.
     */
    Disposable disposable;

    /**
     * Assigned on the io thread, either in the download callback or in the path branch, and read
     * in onDestroy.
     */
    File pdfFile;
    boolean deleteOnDestroy = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Defaults to false, so the file is kept unless the caller asks for deletion.
            deleteOnDestroy = arguments.getBoolean("deleteOnDestroy", false);
            // Routed here, the link that led here is the document itself.
            if (!arguments.containsKey("url") && !arguments.containsKey("path") && tabbarLink != null) {
                arguments.putString("url", tabbarLink._href);
            }
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.fragment_pdf, container, false );

        webView = (WebView) v.findViewById( R.id.webView );

        final WebSettings settings = webView.getSettings();
        // The bundled viewer page needs JavaScript to render the PDF.
        settings.setJavaScriptEnabled( true );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            settings.setAllowUniversalAccessFromFileURLs( false );
            settings.setAllowFileAccessFromFileURLs( true );
        }

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
                super.onReceivedError( view, request, error );
                // This callback also fires for subresources, so only a main-frame failure switches
                // to the error page.
                if( request.isForMainFrame() ) {
                    view.loadUrl( errorPageUrl );
                }
            }
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                super.onReceivedError( view, errorCode, description, failingUrl );
                view.loadUrl( errorPageUrl );
            }
        });
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks console messages as handled, so they are not logged.
                return true;
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                // Consumes long presses, so the WebView shows no selection or context menu.
                return true;
            }
        });

        // Reads the arguments as onCreate left them, including any url fallback it added, because
        // onCreate runs before onCreateView.
        disposable = Observable.just(getArguments())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Bundle, Observable<String>>() {
                    @Override
                    public Observable<String> apply(final Bundle bundle) throws Exception {
                        // A "url" argument wins over "path" when both are present.
                        if( bundle != null && bundle.containsKey("url")){
                            return Observable.create(new ObservableOnSubscribe<String>() {
                                @Override
                                public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                                    String url = bundle.getString("url");
                                    YLNetworkUtil.downloadPDF(getActivity(), okHttpClient, url, new YLNetworkUtil.OnDownloadPDF() {
                                        @Override
                                        public void onDownload(File file) {
                                            pdfFile = file;
                                            // Emits once when the download finishes; no onComplete
                                            // is sent, and the stream ends when it is disposed.
                                            emitter.onNext("file://" + file.getPath());
                                        }
                                    });
                                }
                            });
                        }else if(bundle != null && bundle.containsKey("path")){
                            String path = bundle.getString("path");
                            if(path != null) {
                                final File file = new File(path);
                                File cacheDir = getActivity().getCacheDir();
                                //キャッシュ領域にあるファイルの場合のみ
                                String cachePath = cacheDir.getCanonicalPath();
                                String filePath = file.getCanonicalPath();
                                // Canonical paths resolve ".." and symlinks, and the added
                                // separator requires the file to sit strictly below the cache dir.
                                // E.g. ".../cache/../files/a.pdf", or a sibling folder whose name
                                // starts with "cache", is rejected and falls through to the error
                                // below.
                                if(filePath.startsWith(cachePath + File.separator)) {
                                    pdfFile = file;
                                    return Observable.create(new ObservableOnSubscribe<String>() {
                                        @Override
                                        public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                                            emitter.onNext("file://" + file.getPath());
                                        }
                                    });
                                }
                            }
                        }
                        // Reached when there is no usable url or path; the error ends in the toast
                        // consumer.
                        return Observable.create(new ObservableOnSubscribe<String>() {
                            @Override
                            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                                emitter.onError(new Throwable("No argument"));
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) throws Exception {
                        try {
                            webView.loadUrl("file:///android_asset/simpleviewer.html?file=" + URLEncoder.encode(path, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // The toast is shown only while the fragment is still attached.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Keeps a late download result from reaching a WebView that has been torn down.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes only when the caller asked for it, and it applies to downloaded and
        // path-supplied files alike.
        if (deleteOnDestroy && pdfFile != null && pdfFile.exists()) {
            pdfFile.delete();
            pdfFile = null;
        }
    }
}
