package li.yapp.sdk.model;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Optional;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 *  端末から広告管理用 ID を取得するためのシングルトンクラス
 *  ID の取得はかなり重たい処理のため、参照時には cache から取得できるようにすること。
 */
public class YLAdIDManager {

    private static final String TAG = YLAdIDManager.class.getSimpleName();

    private static YLAdIDManager instance = null;

    private Optional<AdvertisingIdClient.Info> optionalInfo = null;

    private AdvertisingIdClient.Info advertisingIdInfo = null;

    /**
     * The instance is created lazily, and the method is synchronized so concurrent first calls
     * create only one.
     */
    public synchronized static final YLAdIDManager getInstance() {
        if(instance == null) {
            instance = new YLAdIDManager();
        }
        return instance;
    }

    /**
     * 広告用 ID を端末から取得
     */
    private synchronized void fetchAdvertisingInfo(Context context) {
        // The lookup's failures are caught and become an absent Optional. A failed lookup is
        // therefore cached as absent and is retried on the next getAndRefreshIfNone.
        Observable<Optional<AdvertisingIdClient.Info>> advertisingIdObservable = Observable.just(context)
                .subscribeOn(Schedulers.io())
                .map(new Function<Context, Optional<AdvertisingIdClient.Info>>() {
                    @Override
                    public Optional<AdvertisingIdClient.Info> apply(@io.reactivex.annotations.NonNull Context context) throws Exception {
                        AdvertisingIdClient.Info info = null;
                        try {
                            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                        return info == null ? Optional.<AdvertisingIdClient.Info>absent() : Optional.of(info);
                    }
                });

        // blocks until the single result is available
        Object result = advertisingIdObservable.singleElement().blockingGet();
        // A null result means no value arrived. The NoSuchElementException propagates out of
        // getAndRefreshIfNone.
        if (result == null) {
            throw new NoSuchElementException();
        }
        optionalInfo = (Optional<AdvertisingIdClient.Info>) result;
    }

    /**
     * AdvertisingIdInfoを取得。
     * 無ければ再取得。
     * これを使う場合には非同期実行領域内から呼び出すことが望ましいと想定
     */
    public synchronized String getAndRefreshIfNone(Context context) {
        // A fetch happens only while optionalInfo is null or absent. After a successful fetch it
        // stays set, so later calls, even after clear(), reuse it.
        if(optionalInfo == null || !optionalInfo.isPresent()) {
            fetchAdvertisingInfo(context);
        }
        if(optionalInfo.isPresent()) {
            advertisingIdInfo = optionalInfo.get();
        }

        return getFromCache();
    }

    /**
     * AdvertisingIdInfoを取得。
     * 無ければなにもしない
     */
    public synchronized String getFromCache() {
        // An empty string is returned both when nothing is cached and when ad tracking is limited.
        // Callers cannot tell these cases apart.
        return
            (advertisingIdInfo == null || advertisingIdInfo.isLimitAdTrackingEnabled()) ?
            "" :
            advertisingIdInfo.getId();
    }

    /**
     * Only advertisingIdInfo is cleared. optionalInfo remains, so the next getAndRefreshIfNone
     * restores the same info without fetching.
     */
    public synchronized void clear() {
        advertisingIdInfo = null;
    }
}
