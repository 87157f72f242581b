/*
 * Wraps a billing helper in RxJava Observables for buying, subscribing, restoring and checking
 * in-app products. The constructor picks one of two IabHelper implementations by a permission
 * check. Most flows first subscribe to AlreadyBoughtSubscribe, which runs setup and then an
 * inventory query that marks a Product as owned. Buy flows then flat-map into a purchase launch
 * that is skipped when the product is already owned. Listener classes turn billing callbacks into
 * onNext, onError or onComplete, and treat response codes 1 and -1005 as a plain completion rather
 * than an error. A purchase only counts when its developer payload equals the fixed string that is
 * also passed when launching purchase flows.
 */
package li.yapp.sdk.model;

import android.app.Activity;
import android.content.Context;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.util.YLIabUtil;
import li.yapp.sdk.view.YLSupportFragmentActivity;

public class YLIabHelper {
    private static final String logTag = YLIabHelper.class.getSimpleName();

    /**
     * Shared by every flow of this instance; set once in the constructor and set to null by
     * close().
     */
    IabHelper helper;
    /**
     * Passed to the helper's enableDebugLogging at the start of buy, buySubscription, restore and
     * check; starts false.
     */
    boolean debugLogEnabled = false;

    YLSupportFragmentActivity activity;

    public YLIabHelper( YLSupportFragmentActivity activity ) {
        this.activity = activity;

        // When the activity holds this billing permission, the alternative IabHelper subclass from
        // the other billing package is used; otherwise the standard helper. Both get the same
        // public key from resources.
        if( YLIabUtil.hasPermission( activity, "jp.co.valvilio.appmarket.billing.BIND" ) ) {
            helper = new jp.co.valvilio.appmarket.billing.util.IabHelper( activity, activity.getString( R.string.base64_encoded_public_key ) );
        }
        else {
            helper = new IabHelper( activity, activity.getString( R.string.base64_encoded_public_key ) );
        }
    }

    /**
     * Safe to call twice: the null check skips dispose once the helper has already been released.
     */
    public void close() {
        if( helper != null ) {
            helper.dispose();
            helper = null;
        }
    }

    /**
     * Emits the product with success true when it is already owned or once a new purchase
     * finishes. If the inventory step only completes (codes 1 or -1005), flatMap receives no item,
     * so no purchase is launched and the stream just completes.
     */
    public Observable<Product> buy( String productId ) {
        final Product product = new Product( productId );
        // Registers the helper with the activity before the flow is built; the helper field is
        // read here, at call time.
        activity.addInAppBillingHelper( helper );
        helper.enableDebugLogging( debugLogEnabled );
        // Nothing runs until subscription, and each subscription calls startSetup again on the
        // same helper.
        return Observable.create( new AlreadyBoughtSubscribe( helper, activity, product ) )
                .flatMap( new Function<Product, ObservableSource<Product>>() {
                    @Override
                    public ObservableSource<Product> apply( Product product ) {
                        // This product is the same instance created above, since
                        // GotInventoryListener emits the object it was given, now with success
                        // filled in.
                        return Observable.create( new DoBuySubscribe( helper, activity, product ) );
                    }
                } );
    }

    /**
     * Same as buy, except the purchase step launches a subscription flow instead of an "inapp"
     * one.
     */
    public Observable<Product> buySubscription( String productId ) {
        final Product product = new Product( productId );
        activity.addInAppBillingHelper( helper );
        helper.enableDebugLogging( debugLogEnabled );
        return Observable.create( new AlreadyBoughtSubscribe( helper, activity, product ) )
                .flatMap( new Function<Product, ObservableSource<Product>>() {
                    @Override
                    public ObservableSource<Product> apply( Product product ) {
                        return Observable.create( new DoSubscriptionSubscribe( helper, activity, product ) );
                    }
                } );
    }

    /**
     * Only checks ownership: emits the product once with success set from the inventory and never
     * launches a purchase.
     */
    public Observable<Product> restore( String productId ) {
        final Product product = new Product( productId );
        activity.addInAppBillingHelper( helper );
        helper.enableDebugLogging( debugLogEnabled );
        return Observable.create( new AlreadyBoughtSubscribe( helper, activity, product ) );
    }

    /**
     * With a null product, GotInventoryListener emits one Product for each owned SKU. The
     * just/flatMap wrapper reads the helper field only when the stream is subscribed, not when
     * check() is called.
     */
    public Observable<Product> check() {
        activity.addInAppBillingHelper( helper );
        helper.enableDebugLogging( debugLogEnabled );
        return Observable.just( true ).flatMap( new Function<Boolean, ObservableSource<Product>>() {
            @Override
            public ObservableSource<Product> apply( Boolean x ) {
                return Observable.create( new AlreadyBoughtSubscribe( helper, activity, null ) );
            }
        } );
    }

    public Observable<Product> consume() {
        // TODO: implements consuming sequence.
        return null;
    }

    /**
     * Mutable result carrier passed down the chain; success stays false until a listener sets it.
     */
    public static class Product {
        public String id;
        public boolean success;

        public Product( String id ) {
            this.id = id;
        }
    }

    /**
     * Emitted when the inventory query fails with a response other than 1 or -1005.
     */
    public static class QueryInventoryFinshedError extends Exception {

    }

    /**
     * Keeps the failing IabResult so a subscriber can read its response through getResult().
     */
    public static class PurchaceFinishResultError extends Exception {
        IabResult result;
        PurchaceFinishResultError( IabResult result ) {
            this.result = result;
        }

        public IabResult getResult(){
            return this.result;
        }
    }

    /**
     * Emitted when helper setup fails with a response other than 1 or -1005.
     */
    public static class ConnectionError extends Exception {

    }

    /**
     * Emitted when a finished purchase carries a developer payload other than the fixed string.
     */
    public static class PayloadError extends Exception {

    }

    /**
     * Turns an inventory query result into Product emissions. It works in one of two modes: for a
     * single given product, or for every owned SKU when the product is null.
     */
    private static class GotInventoryListener implements IabHelper.QueryInventoryFinishedListener {
        Context context;
        Product product;
        ObservableEmitter<Product> emitter;

        public GotInventoryListener( Context context, Product product, ObservableEmitter<Product> emitter ) {
            this.context = context;
            this.product = product;
            this.emitter = emitter;
        }

        @Override
        public final void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
            if( result.isFailure() ) {

                // 購入済みでないエラーケース以外・・・エラー終了
                if( result.getResponse() != 1 && result.getResponse() != -1005 ) {
                    emitter.onError( new QueryInventoryFinshedError() );
                }
                else {
                    // 購入済みでないエラーケースのハンドリングを行う場合はここに追記
                    emitter.onComplete();
                }
            }
            else {
                // Single-product mode always emits exactly one Product, owned or not, then
                // completes.
                if( product != null ) {
                    // An owned item only counts when its developer payload matches.
                    Purchase purchase = inventory.getPurchase( product.id );
                    // Example: the SKU is owned but with a different payload, so success is false
                    // and the product is still emitted; a subsequent buy step would then launch a
                    // purchase.
                    product.success = ( purchase != null && purchase.getDeveloperPayload().equals( "adgfhiapduhfpi" ) );
                    emitter.onNext( product );
                }
                else {
                    // Iterates a copy of the owned SKUs; an empty inventory emits nothing and goes
                    // straight to onComplete.
                    ArrayList<String> ids = new ArrayList<>( inventory.getAllOwnedSkus() );
                    for( String id : ids ) {
                        Product product = new Product( id );
                        Purchase purchase = inventory.getPurchase( product.id );
                        product.success = ( purchase != null && purchase.getDeveloperPayload().equals( "adgfhiapduhfpi" ) );
                        emitter.onNext( product );
                    }
                }
                emitter.onComplete();
            }
        }
    }

    /**
     * Turns a purchase-flow callback into one success emission or an error for the given product.
     * The payload is checked first and the SKU second.
     */
    private static class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        Context context;
        Product product;
        ObservableEmitter<Product> emitter;

        public PurchaseFinishedListener( Context context, Product product, ObservableEmitter<Product> emitter ) {
            this.context = context;
            this.product = product;
            this.emitter = emitter;
        }

        @Override
        public final void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
            if( result.isFailure() ) {

                // Codes 1 and -1005 complete without an item, so the subscriber sees neither
                // success nor error.
                if( result.getResponse() != 1 && result.getResponse() != -1005 ) {
                    emitter.onError( new PurchaceFinishResultError( result ) );
                }
                else {
                    emitter.onComplete();
                }
            }
            else if( purchase.getDeveloperPayload().equals( "adgfhiapduhfpi" ) ) {
                // A matching payload on a different SKU is reported as a "PurchaseNotFound" error
                // rather than a PayloadError.
                if( purchase.getSku().equals( product.id ) ) {
                    product.success = true;
                    emitter.onNext( product );

                    emitter.onComplete();
                }
                else {
                    emitter.onError( new Exception( "PurchaseNotFound" ) );
                }
            }
            else {
                emitter.onError( new PayloadError() );
            }
        }
    }

    /**
     * Starts helper setup on every subscription, then, if setup succeeds, queries the inventory
     * and hands results to GotInventoryListener.
     */
    public static class AlreadyBoughtSubscribe implements ObservableOnSubscribe<Product> {
        IabHelper helper;
        Activity activity;
        Product product;

        public AlreadyBoughtSubscribe( IabHelper helper, Activity activity, Product product ) {
            this.helper = helper;
            this.activity = activity;
            this.product = product;
        }

        @Override
        public void subscribe( final ObservableEmitter<Product> emitter ) {
            helper.startSetup( new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public final void onIabSetupFinished( IabResult result ) {
                    if( !result.isSuccess() ) {
                        // Oh noes, there was a problem.
                        if( result.getResponse() != 1 && result.getResponse() != -1005 ) {
                            emitter.onError( new ConnectionError() );
                        }
                        else {
                            // OK 購入済みでないエラーケースのケース
                            emitter.onComplete();
                        }
                    }
                    else {
                        if( helper == null ) {
                            emitter.onError( new Exception( "Connection Error" ) );
                        }
                        else {
                            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                            GotInventoryListener listener = new GotInventoryListener( activity, product, emitter );
                            // The query result arrives later in GotInventoryListener, which
                            // finishes this emitter.
                            helper.queryInventoryAsync( listener );

                        }
                    }
                }
            } );
        }
    }

    /**
     * Same setup and inventory sequence as AlreadyBoughtSubscribe, but it emits the raw Inventory
     * once without any payload check.
     */
    public static class AlreadyBoughtSubscribe2 implements ObservableOnSubscribe<Inventory> {
        IabHelper helper;
        Context context;

        public AlreadyBoughtSubscribe2( Context context, IabHelper helper ) {
            this.context = context;
            this.helper = helper;
        }

        @Override
        public void subscribe( final ObservableEmitter<Inventory> emitter ) {
            helper.startSetup( new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public final void onIabSetupFinished( IabResult result ) {
                    if( !result.isSuccess() ) {
                        // Oh noes, there was a problem.
                        if( result.getResponse() != 1 && result.getResponse() != -1005 ) {
                            emitter.onError( new ConnectionError() );
                        }
                        else {
                            // OK 購入済みでないエラーケースのケース
                            emitter.onComplete();
                        }
                    }
                    else {
                        if( helper == null ) {
                            emitter.onError( new ConnectionError() );
                        }
                        else {
                            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                            helper.queryInventoryAsync( new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public final void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
                                    if( result.isFailure() ) {

                                        if( result.getResponse() != 1 && result.getResponse() != -1005 ) {
                                            emitter.onError( new Exception( "onQueryInventoryFinshed error" ) );
                                        }
                                        else {
                                            emitter.onComplete();
                                        }
                                    }
                                    else {
                                        // Exactly one Inventory then completion on success;
                                        // failures with codes 1 or -1005 complete with no item.
                                        emitter.onNext( inventory );
                                        emitter.onComplete();
                                    }
                                }
                            } );
                        }
                    }
                }
            } );

        }


    }

    /**
     * Launches an "inapp" purchase with the fixed payload unless the inventory step already marked
     * the product as owned.
     */
    public static class DoBuySubscribe implements ObservableOnSubscribe<Product> {
        IabHelper helper;
        Activity activity;
        Product product;

        public DoBuySubscribe( IabHelper helper, Activity activity, Product product ) {
            this.helper = helper;
            this.activity = activity;
            this.product = product;
        }

        @Override
        public void subscribe( final ObservableEmitter<Product> emitter ) {
            // Already owned: re-emits the product with success true instead of buying again.
            if( product.success ) {
                //IAP済みの場合もsuccess return.
                emitter.onNext( product );
                emitter.onComplete();
                return;
            }

            PurchaseFinishedListener listener = new PurchaseFinishedListener( activity, product, emitter );
            // The result arrives in PurchaseFinishedListener, which completes or fails this
            // emitter.
            helper.launchPurchaseFlow( activity, product.id, "inapp", listener, "adgfhiapduhfpi" );
        }
    }

    public static class DoSubscriptionSubscribe implements ObservableOnSubscribe<Product> {
        IabHelper helper;
        Activity activity;
        Product product;

        public DoSubscriptionSubscribe( IabHelper helper, Activity activity, Product product ) {
            this.helper = helper;
            this.activity = activity;
            this.product = product;
        }

        @Override
        public void subscribe( final ObservableEmitter<Product> emitter ) {
            if( product.success ) {
                //IAP済みの場合もsuccess return.
                emitter.onNext( product );
                emitter.onComplete();
                return;
            }

            PurchaseFinishedListener listener = new PurchaseFinishedListener( activity, product, emitter );
            // Subscription purchase with the same payload; no item type argument is given here.
            helper.launchSubscriptionPurchaseFlow( activity, product.id, listener, "adgfhiapduhfpi" );
        }
    }

    /**
     * Ownership is decided by SKU alone, ignoring the payload. Example: owned SKUs "a" and "b"
     * with productId "b" give true. If setup or the query completes with codes 1 or -1005, no
     * Boolean is emitted at all.
     */
    public Observable<Boolean> isPurchased( YLSupportFragmentActivity activity, final String productId ) {
        activity.addInAppBillingHelper( helper );
        return Observable.create( new AlreadyBoughtSubscribe2( activity, helper ) ).map
                ( new Function<Inventory, Boolean>() {
                    @Override
                    public Boolean apply( Inventory inventory )  {
                        boolean success = false;
                        if( inventory != null ) {
                            for( String id : inventory.getAllOwnedSkus() ) {
                                if( id.equals( productId ) ) {
                                    success = true;
                                }
                            }
                        }
                        return success;
                    }
                } );
    }

    /**
     * 購入の実施(継続課金には対応していない)
     */
    public Observable<Boolean> purshase( final YLSupportFragmentActivity activity, final String productId ) {
        // Precondition: the helper must already be set up, because this method launches the
        // purchase flow without calling startSetup.
        activity.addInAppBillingHelper( helper );
        return Observable.create( new ObservableOnSubscribe<IabResult>() {
            @Override
            public void subscribe( final ObservableEmitter<IabResult> emitter ) {
                helper.launchPurchaseFlow( activity, productId, "inapp", new PurchaseFinishedListener2( activity, productId, emitter ),
                        "adgfhiapduhfpi" );
            }
        } )
                .map( new Function<IabResult, Boolean>() {
                    @Override
                    public Boolean apply( IabResult iabResult )  {
                        // Codes 1 and -1005 reach here as a failing result passed on by
                        // PurchaseFinishedListener2, so they map to false; only a completed
                        // purchase with matching payload and SKU maps to true.
                        return iabResult.isSuccess();
                    }
                } );
    }

    /**
     * Like PurchaseFinishedListener, but it works from a bare productId and emits the IabResult
     * instead of a Product.
     */
    private static class PurchaseFinishedListener2 implements IabHelper.OnIabPurchaseFinishedListener {

        Context context;
        String productId;
        ObservableEmitter<IabResult> emitter;

        public PurchaseFinishedListener2( Context context, String productId, ObservableEmitter<IabResult> emitter ) {
            this.context = context;
            this.productId = productId;
            this.emitter = emitter;
        }

        @Override
        public final void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
            if( result.isFailure() ) {

                if( result.getResponse() != 1 && result.getResponse() != -1005 ) {
                    // Other failure codes become an error whose message includes the result's
                    // text.
                    emitter.onError( new Exception( "PurchacesFinishResult:" + result ) );
                }
                else {
                    emitter.onNext( result );
                    emitter.onComplete();
                }
            }
            else {

                if( !purchase.getDeveloperPayload().equals( "adgfhiapduhfpi" ) ) {
                    emitter.onError( new PayloadError() );
                }
                else {
                    if( purchase.getSku().equals( productId ) ) {

                        emitter.onNext( result );
                        emitter.onComplete();
                    }
                    else {
                        emitter.onError( new Exception( "PurchaseNotFound" ) );
                    }
                }
            }
        }
    }

}
