/*
 * Mutable row object for the Token table, with a URL check delegated to YLUri and a helper that
 * derives an id when none is given.
 */
package li.yapp.sdk.model.orma;

import android.content.Context;

import li.yapp.sdk.util.YLUri;

/**
 * Model class
 */
public class Token
{
    // token types
    public static final String TOKEN_TYPE_COOKIE = "c";
    public static final String TOKEN_TYPE_TOKEN_WITH_HEADER = "t";


	public String url;
	public String tokenString;
    public String type;
    /**
     * Defaults to the empty string because Token_Schema rejects a null headerName on insert.
     */
    public String headerName = "";
    public String id;

    public boolean matchUrl(Context context, String matchUrl) {
        YLUri tokenUri = new YLUri(context, url);
        return tokenUri.isSameOriginAndPathOnToken(matchUrl);
    }

    public static Token withId(String id) {
        Token token = new Token();
        token.id = id;
        return token;
    }

    /**
     * A null or empty id is replaced by url, type and tokenString joined with colons: url "u",
     * type "c" and tokenString "x" give "u:c:x".
     */
    public static String getTokenIdFrom(String id, String url, String type, String tokenString) {
        if (id == null || id.isEmpty()) {
            return url + ":" + type + ":" + tokenString;
        } else {
            return id;
        }
    }

}
