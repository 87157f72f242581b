/*
 * Carries one navigation request to YLRouter.redirectToActivity, which reads it through the
 * getters. Callers start from one of the from() factories, set fields by chaining Builder methods,
 * then call build() or redirect(). build copies the builder's fields, turns on
 * switchGlobalRootFragment when the entry's URL has a non-empty switch_global query parameter, and
 * falls back to the entry's link when none was given. newBuilder turns a built config back into a
 * builder for variations, dropping the link.
 */
package li.yapp.sdk.model;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLUri;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.HttpUrl;

public class YLRedirectConfig {
    /**
     * Three modes for opening http links externally, which isSendExternalIntentOnHttp turns into a
     * boolean; new configs default to deciding by link type.
     */
    public static int SEND_EXTERNAL_INTENT_ON_HTTP_YES = 1;
    public static int SEND_EXTERNAL_INTENT_ON_HTTP_NO = 2;
    public static int SEND_EXTERNAL_INTENT_ON_HTTP_BY_LINK_TYPE = 3;
    public static int SEND_EXTERNAL_INTENT_ON_HTTP_DEFAULT = SEND_EXTERNAL_INTENT_ON_HTTP_BY_LINK_TYPE;
    protected YLCommonEntry entry;
    protected Bundle bundle;
    protected Context context;
    protected RequestCacheObservable requestCacheObservable;
    protected Class<? extends YLSupportFragmentActivity> activityClass;
    protected int parentFragmentId;
    protected YLBaseFragment fragment = null;
    protected YLLink link = null;
    protected boolean skipBackstack = false;
    protected boolean switchGlobalRootFragment = false;
    protected int sendExternalIntentOnHttp = SEND_EXTERNAL_INTENT_ON_HTTP_DEFAULT;

    /**
     * Package-private, so outside this package instances come from Builder.build, which replaces
     * the empty Bundle set here.
     */
    YLRedirectConfig(Context context, RequestCacheObservable requestCacheObservable) {
        this.context = context;
        this.requestCacheObservable = requestCacheObservable;
        this.bundle = new Bundle();
    }

    public static Builder from(Context context, RequestCacheObservable requestCacheObservable) {
        Builder builder = new Builder();
        builder.context = context;
        builder.requestCacheObservable = requestCacheObservable;
        return builder;
    }

    /**
     * 基本的なFragment間の遷移では本メソッドを使用します。
     *
     * @param fragment
     * @return Builder
     */
    public static Builder from(YLBaseFragment fragment) {
        // context comes from fragment.getActivity(), which is null for a detached fragment;
        // redirect() then returns false without routing.
        Builder builder = new Builder();
        builder.fragment = fragment;
        builder.context = fragment.getActivity();
        builder.requestCacheObservable = fragment.getRequestCacheObservable();
        return builder;
    }

    public static Builder from(YLMainActivity activity) {
        Builder builder = new Builder();
        builder.context = activity;
        builder.requestCacheObservable = activity.getRequestCacheObservable();
        return builder;
    }

    /**
     * The link is reset to null, so build derives it again from the entry. The Bundle is the same
     * object, not a copy, so putBundle on the new builder also changes this config's bundle.
     */
    public Builder newBuilder() {
        Builder b = new Builder();
        b.context = this.context;
        b.requestCacheObservable = this.requestCacheObservable;
        b.fragment = this.fragment;
        b.entry = this.entry;
        b.skipBackstack = this.skipBackstack;
        b.switchGlobalRootFragment = this.switchGlobalRootFragment;
        b.sendExternalIntentOnHttp = this.sendExternalIntentOnHttp;
        b.bundle = this.bundle;
        b.activityClass = this.activityClass;
        b.parentFragmentId = this.parentFragmentId;
        b.link = null;
        return b;
    }

    /**
     * @return contextが空の場合はfalse
     */
    public boolean redirect() {
        if (this.context != null) {
            YLRouter.redirectToActivity(this);
            return true;
        }
        return false;
    }

    public Context getContext() {
        return context;
    }

    public RequestCacheObservable getRequestCacheObservable() {
        return requestCacheObservable;
    }

    public YLCommonEntry getEntry() {
        return entry;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Class<? extends YLSupportFragmentActivity> getActivityClass() {
        return activityClass;
    }

    public int getParentFragmentId() {
        return parentFragmentId;
    }

    public YLBaseFragment getFragment() {
        return fragment;
    }

    public boolean isSkipBackstack() {
        return skipBackstack;
    }

    public boolean isSwitchGlobalRootFragment() {
        return switchGlobalRootFragment;
    }

    /**
     * YES gives true and NO gives false. BY_LINK_TYPE gives true only when a link exists,
     * canLoadUrl() is true and its type is exactly "text/html". Any other stored value gives
     * false.
     */
    public boolean isSendExternalIntentOnHttp() {
        if(sendExternalIntentOnHttp == SEND_EXTERNAL_INTENT_ON_HTTP_YES){
            return true;
        }
        else if(sendExternalIntentOnHttp == SEND_EXTERNAL_INTENT_ON_HTTP_NO){
            return false;
        }
        else if(sendExternalIntentOnHttp == SEND_EXTERNAL_INTENT_ON_HTTP_BY_LINK_TYPE){
            if(this.link != null && this.link.canLoadUrl()){
                if(this.link._type.equals("text/html")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Setters return this for chaining; nothing is checked until build().
     */
    public static class Builder {

        protected Context context;
        protected RequestCacheObservable requestCacheObservable;
        protected YLBaseFragment fragment = null;
        private YLCommonEntry entry;
        private Bundle bundle;
        private Class<? extends YLSupportFragmentActivity> activityClass;
        private int parentFragmentId;
        private boolean skipBackstack = false;
        private boolean switchGlobalRootFragment = false;
        private int sendExternalIntentOnHttp = SEND_EXTERNAL_INTENT_ON_HTTP_DEFAULT;

        // linkが解析されてentryに埋め込まれる。引き回すためにここにも用意。
        private YLLink link = null;

        public Builder() {
            this.bundle = new Bundle();
        }

        // 以下の関数群で必要な情報を詰めてセットします。

        public Builder entry(YLCommonEntry entry) {
            this.entry = entry;
            return this;
        }

        /**
         * Leaves link null, so build takes it from the fake entry through getUrlYLLink.
         */
        public Builder fakeEntry(String link) {
            this.entry = YLCommonEntry.makeFakeEntry(link);
            return this;
        }

        public Builder fakeEntry(YLLink link) {
            this.link = link;
            this.entry = YLCommonEntry.makeFakeEntry(link);
            return this;
        }

        public Builder bundle(Bundle bundle) {
            this.bundle = bundle;
            return this;
        }

        @Deprecated
        public Builder bundle(HashMap<String, Object> params) {
            // Each value is stored through toString(), so all values become strings, and a null
            // value throws NullPointerException; a null map yields an empty Bundle.
            Bundle b = new Bundle();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    b.putString(entry.getKey(), entry.getValue().toString());
                }
            }
            this.bundle = b;
            return this;
        }

        public Builder activityClass(Class<? extends YLSupportFragmentActivity> aClass) {
            this.activityClass = aClass;
            return this;
        }

        public Builder parentFragmentId(int id) {
            this.parentFragmentId = id;
            return this;
        }

        public Builder putBundle(String key, String value) {
            // bundle is null here only after bundle(null) was called.
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString(key, value);
            return this;
        }

        public Builder skipBackstack() {
            this.skipBackstack = true;
            return this;
        }

        public Builder switchGlobalRootFragment() {
            this.switchGlobalRootFragment = true;
            return this;
        }

        @Deprecated
        public Builder sendExternalIntentOnHttp(boolean value) {
            // The boolean form can only pick YES or NO, never the link-type mode.
            this.sendExternalIntentOnHttp = value ? SEND_EXTERNAL_INTENT_ON_HTTP_YES : SEND_EXTERNAL_INTENT_ON_HTTP_NO;
            return this;
        }

        /**
         * Stored unchecked; a value other than the three constants makes
         * isSendExternalIntentOnHttp return false.
         */
        public Builder sendExternalIntentOnHttp(int value) {
            this.sendExternalIntentOnHttp = value;
            return this;
        }

        public Builder catchHttpOnCurrentWebview() {
            this.sendExternalIntentOnHttp = SEND_EXTERNAL_INTENT_ON_HTTP_NO;
            return this;
        }

        /**
         * 代入した情報に基づいてYLRedirectConfigを生成します。
         *
         * @return YLRedirectConfig
         */
        public YLRedirectConfig build() {
            // entry must be set first through entry() or fakeEntry(), since getUrlLink() is called
            // on it unconditionally.
            YLRedirectConfig redirectConfig = new YLRedirectConfig(context, requestCacheObservable);
            redirectConfig.entry = entry;
            redirectConfig.link = link;
            redirectConfig.bundle = bundle;
            redirectConfig.activityClass = activityClass;
            redirectConfig.fragment = fragment;
            redirectConfig.parentFragmentId = parentFragmentId;
            redirectConfig.skipBackstack = skipBackstack;
            redirectConfig.switchGlobalRootFragment = switchGlobalRootFragment;

            // switch_globalがtrueを持っている(stringの空以外がセットされている)確認
            String urlLink = entry.getUrlLink();
            if (urlLink != null) {
                YLUri uri = new YLUri(context, urlLink);
                HttpUrl url = uri.getHttpUrl();
                if (url != null) {
                    String k = url.queryParameter("switch_global");
                    // Any non-empty value turns the flag on, e.g. "?switch_global=1". A flag
                    // already set on the builder cannot be turned off here.
                    if (k != null && !k.isEmpty()) {
                        redirectConfig.switchGlobalRootFragment = true;
                    }
                }
            }

            // linkがブランクだったらentryから取得し直す
            if (redirectConfig.link == null) {
                redirectConfig.link = redirectConfig.entry.getUrlYLLink();
            }

            redirectConfig.sendExternalIntentOnHttp = sendExternalIntentOnHttp;

            return redirectConfig;
        }

        /**
         * 即リダイレクト実行用
         */
        public void redirect() {
            // Builds and routes in one step; the boolean result of the config's redirect() is
            // discarded.
            build().redirect();
        }
    }
}
