/*
 * Resolves the activation code: a user override stored under "YLActivationCode" in
 * YLDefaultManager takes priority, otherwise the original code is derived from the device's first
 * locale via the codes_from_language XML, falling back to the activation_code string resource. The
 * original code is computed once and kept in memory until clear() runs. setActivationCode() and
 * clear() write the override through YLDefaultManager, so both classes share one preference store.
 */
package li.yapp.sdk.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import java.util.Locale;

import li.yapp.sdk.R;
import li.yapp.sdk.util.ResourcesAdditions;

/**
 * アクティベーション関連の処理をおこなうクラス
 */
public class YLActivationCodeManager {

    private Context                 context;
    private static YLActivationCodeManager instance;
    private        YLDefaultManager        defaultManager;
    private        String                  cachedActivationCode = null;


    protected YLActivationCodeManager(Context context) {
        this.context = context;
        this.defaultManager = YLDefaultManager.getInstance(context);
    }

    public static YLActivationCodeManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is kept; contexts passed to later calls are ignored.
            instance = new YLActivationCodeManager(context);
        }
        return instance;
    }

    /**
     * 現在設定されているアクティベーション用のコードを取得する。
     */
    public String getActivationCode() {
        // With an empty default, a missing key comes back as the empty string, and defaults() also
        // writes it; the empty string means no override.
        String activationCode = defaultManager.defaults("YLActivationCode", "");

        // 未設定の場合は、リソースと言語の設定からコードを取得する
        if (activationCode.isEmpty()) {
            return getOriginalActivationCode();
        }

        return activationCode;
    }


    /**
     * リソースと言語の設定から元のアクティベーション用のコードを取得する。
     */
    public String getOriginalActivationCode() {
        // An empty cached value counts as unset, so an empty result is recomputed on every call
        // rather than reused.
        if (cachedActivationCode == null || cachedActivationCode.isEmpty() ) {

            String ActivationCode = context.getString(R.string.activation_code);
            Locale locale = getDefaultLocale();
            if (locale != null) {
                // A locale entry replaces the resource code only when non-empty; e.g. for ja_JP
                // with no "ja_JP" key but a "ja" key, the "ja" value is used.
                String localeCode = getActivationCodeWithLocaleString(locale);
                if (localeCode != null && !localeCode.isEmpty()) {
                    ActivationCode = localeCode;
                }
            }
            cachedActivationCode = ActivationCode;
        }
        return cachedActivationCode;
    }

    /**
     * アクティベーション用のコードを削除する。
     */
    public void clear() {
        // Stores an empty string, which getActivationCode treats as no override; dropping the
        // cache makes the next read reload resources and locale.
        defaultManager.setDefaults("", "YLActivationCode");
        cachedActivationCode = null;
    }

    protected Bundle codesFromLanguage() {
        Resources res = context.getResources();
        return ResourcesAdditions.getResourcesExtras(res, R.xml.codes_from_language);
    }

    public String getActivationCodeWithLocaleString(Locale locale) {
        Bundle             bundle = codesFromLanguage();
        // Tries the full locale string first (e.g. "en_US"), then the bare language ("en"); empty
        // values count as missing, so the result is either non-empty or null.
        String ActivationCode = bundle.getString(locale.toString());
        if (ActivationCode == null || ActivationCode.isEmpty()) {
            ActivationCode = bundle.getString(locale.getLanguage());
            if (ActivationCode == null || ActivationCode.isEmpty()) {
                ActivationCode = null;
            }
        }
        return ActivationCode;
    }

    public Locale getDefaultLocale() {
        Locale locale;

        // From API 24 the first entry of the configuration's locale list is used, or null if the
        // list is empty; older versions use the single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            if (localeList.size() > 0) {
                locale = localeList.get(0);
            } else {
                locale = null;
            }
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }
    /**
     * アクティベーション用のコードを設定する
     *
     * @param code アクティベーション用のコード
     */
    public void setActivationCode(String code) {
        // A null code is ignored and leaves any stored override unchanged.
        if(code == null){
            return;
        }
        // Only a code that differs from the original is stored; passing the original clears any
        // earlier override, so the app goes back to it.
        defaultManager.setDefaults(code.equals(getOriginalActivationCode()) ? "" : code, "YLActivationCode");
    }
}
