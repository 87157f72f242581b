/*
 * Activity that hosts a welcome fragment, handing it the intent extras unchanged, and ignores the
 * back key. Static helpers decide which feed links can serve as welcome pages. welcomeLinks keeps
 * http or https text/html links whose rel is related, alternate or via. availableLinks narrows
 * that list, and when isFirst is set it also drops links whose href is already in the stored set
 * of loaded welcome URLs. hasWelcome reports whether any links remain.
 */
package li.yapp.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import io.reactivex.Observable;
import io.reactivex.functions.Predicate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.fragment.webview.YLWelcomeFragment;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;

public class YLWelcomeActivity extends FragmentActivity {

    public static final String BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED = "BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED";

    public static final String BUNDLE_KEY_AVAILABLE_LINKS = "BUNDLE_KEY_AVAILABLE_LINKS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        YLWelcomeFragment fragment = new YLWelcomeFragment();
        fragment.setArguments(this.getIntent().getExtras());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * 今後表示される可能性がないcontent/linkを除外
     * @param isFirst    ウェルカムページを初めて表示する場合はtrue
     */
    public static List<YLLink> availableLinks(final Context context, final List<YLLink> links, boolean isFirst) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default set means that when nothing has been recorded, every welcome link is
        // kept.
        final Set<String> loadedUrls = prefs.getStringSet(YLDefaultManager.LOADED_WELCOME_URLS, new HashSet<String>());
        List<YLLink> L = welcomeLinks(links);
        // Example: if one of three welcome links has its href in loadedUrls, two are returned when
        // isFirst is true and all three otherwise. blockingGet runs the filter on the calling
        // thread.
        if (isFirst) return Observable.fromIterable(L).filter(new Predicate<YLLink>() {
            @Override
            public boolean test(YLLink l) {
                return !loadedUrls.contains(l._href);
            }
        }).toList().blockingGet();
        else return L;
    }

    /**
     * webサイト、text/html、link/@relが"related","alternate","via"のいずれかであるものを取得する。
     */
    public static List<YLLink> welcomeLinks(List<YLLink> links) {
        List<YLLink> result = Observable.fromIterable(links).filter(new Predicate<YLLink>() {
            @Override
            public boolean test(YLLink l) {
                // Example: a link with an https href, type text/html and rel alternate is kept.
                // The same link with rel self is dropped.
                String scheme = Uri.parse(l._href).getScheme();
                return (scheme.equals("http") || scheme.equals("https")) && // webサイト
                        l._type.equals("text/html") && // text/html
                        (l._rel.equals("related") || l._rel.equals("alternate") || l._rel.equals("via")); // link/@relが"related","alternate","via"のいずれか
            }
        }).toList().blockingGet();
        return result;
    }

    @Override
    public void onBackPressed() {
        // BACKキー禁止にする
    }

    /**
     * isFirst is always true here, so only links that have not yet been loaded count.
     */
    public static boolean hasWelcome(Context context, YLTabbarJSON tabbarJSON) {
        return availableLinks(context, tabbarJSON.feed.link, true).size() > 0;
    }

}
