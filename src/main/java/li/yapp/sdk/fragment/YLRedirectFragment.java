/*
 * Requests the URL at tabbarLink each time the fragment resumes. If the response was reached
 * through a 302 redirect, it opens the final URL through YLRedirectConfig as a stand-alone entry
 * with skipBackstack. Any other outcome leaves the fragment as it is, and a failed request prints
 * its trace and shows a "no data" toast.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.fragmented.YLRedirectJSON;
import li.yapp.sdk.rx.request.RequestObservable;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class YLRedirectFragment extends YLBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public void reloadData() {
        super.reloadData();
        setRequestObservable(new RequestObservable(tabbarLink._href,
                YLRedirectJSON.class, new Consumer<YLRedirectJSON>() {
            @Override
            public void accept(final YLRedirectJSON json) {
                // The OkHttp response behind the result: request() holds the final URL after
                // redirects, and priorResponse() is set only when OkHttp followed a redirect or
                // retried.
                Response response = json.getResponse();
                if(response != null) {
                    Response priorResponse = response.priorResponse();
                    Request request = response.request();
                    if(priorResponse != null && request != null) {
                        int code = priorResponse.code();
                        HttpUrl url = request.url();
                        // Only a 302 on the immediately preceding hop triggers navigation; other
                        // codes such as 301 or 307 are ignored.
                        if(code == 302 && url != null) {
                            YLRedirectConfig config = YLRedirectConfig.from(YLRedirectFragment.this)
                                    .fakeEntry(url.toString())
                                    .skipBackstack()
                                    .build();
                            config.redirect();
                        }
                    }
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
    }
}
