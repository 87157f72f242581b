package li.yapp.sdk.interfaces;

import io.reactivex.Observable;

import okhttp3.Request;
import okhttp3.Response;

/**
 * What runs a request for a screen: it shows and hides the screen's progress and performs the
 * call.
 */
public interface YLProgressDialogInterface {
    void showProgressDialog();

    void hideProgressDialog();

    Observable<Response> callRequestCache(Request.Builder request);
}
