package li.yapp.sdk.interfaces;

import android.content.Context;

import io.reactivex.Observable;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Simple implement YLProgressDialog interface.
 * this implement required to call Network access(by YLSupportFragmentActivity.getRequestCacheObservable())
 * but not showing Progress Dialog.
 *
 * NOTE: to get instance, you should call createInstance(Context, YLSupportFragmentActivity.getRequestCacheObservable())
 */
public class YLSimpleProgressDialogInterface implements YLProgressDialogInterface{
    
    Context context;
    RequestCacheObservable requestCacheObservable;
    
    /**
     * The constructor is private, so instances come only from createInstance.
     */
    private YLSimpleProgressDialogInterface(Context context, RequestCacheObservable requestCacheObservable){
        this.context = context;
        this.requestCacheObservable = requestCacheObservable;
    }
    
    public static YLSimpleProgressDialogInterface createInstance(Context context, RequestCacheObservable requestCacheObservable){
        return new YLSimpleProgressDialogInterface(context, requestCacheObservable);
    }
    
    /**
     * Both dialog methods do nothing, so callers of the progress-dialog contract can run requests
     * with nothing shown on screen.
     */
    @Override
    public void showProgressDialog() {
        
    }
    
    @Override
    public void hideProgressDialog() {
        
    }
    
    /**
     * Every request goes through the RequestCacheObservable and Context given at creation.
     */
    @Override public Observable<Response> callRequestCache(Request.Builder request) {
        return requestCacheObservable.create(context, request);
    }
}
