/*
 * Runs the README's examples under Robolectric: tokens() walks an Orma database of tokens through
 * insert, select, update, reload, upsert and delete, printing each result, and
 * marketingCloudAnalytics() runs the two Marketing Cloud examples. main() hands this class to
 * Start.runInHost.
 */
package li.yapp.sdk;

import com.salesforce.marketingcloud.analytics.events.AnalyticsEventExample;
import com.salesforce.marketingcloud.analytics.upload.EtAnalyticsExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import li.yapp.sdk.model.orma.OrmaDatabase;
import li.yapp.sdk.model.orma.Token;

/**
 * The README's examples of parts that the app does not call yet: the Orma database of tokens, and
 * a Marketing Cloud analytics event and upload.
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=li.yapp.sdk.Examples
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {
    public static void main(String[] args) {
        Start.runInHost(Examples.class);
    }

    /**
     * Fills a Token and gives it the id that Token.getTokenIdFrom derives from its url, type and
     * token string, with null as the first argument; the header name takes no part in the id.
     */
    private static Token token(String url, String type, String tokenString, String headerName) {
        Token token = new Token();
        token.url = url;
        token.type = type;
        token.tokenString = tokenString;
        token.headerName = headerName;
        token.id = Token.getTokenIdFrom(null, url, type, tokenString);
        return token;
    }

    private static void print(String what, Token token) {
        System.out.println(what + ": " + token.id + " url=" + token.url + " type=" + token.type
                + " tokenString=" + token.tokenString + " headerName=" + token.headerName);
    }

    @Test
    public void tokens() {
        OrmaDatabase orma = OrmaDatabase.builder(RuntimeEnvironment.getApplication()).build();
        // Two tokens with different URLs and types, so the two derived ids differ and both rows
        // can be inserted.
        Token cookie = token("http://localhost:8765/api/tab/legal", Token.TOKEN_TYPE_COOKIE, "session=1", "");
        Token header = token("http://localhost:8765/api/tab/pr", Token.TOKEN_TYPE_TOKEN_WITH_HEADER, "abc", "X-Token");
        orma.insertIntoToken(cookie);
        orma.insertIntoToken(header);
        // Ordering by id ascending makes the first row printed not depend on insertion order.
        print("selected first", orma.selectFromToken().orderByIdAsc().value());
        print("selected by id", orma.selectFromToken().idEq(header.id).value());

        // Changes the stored row only; reload then reads it back into the cookie object, which
        // still held "session=1" before.
        orma.updateToken().idEq(cookie.id).tokenString("session=2").execute();
        print("updated", orma.relationOfToken().reload(cookie));
        header.tokenString = "xyz";
        // The header token's row already exists, so this upsert writes the changed token string to
        // it.
        print("upserted", orma.relationOfToken().upsertWithoutTransaction(header));

        // Prints the count of rows deleted; the select after it then shows the row that remains.
        System.out.println("deleted: " + orma.deleteFromToken().idIn(cookie.id).execute());
        print("left", orma.selectFromToken().orderByIdAsc().value());
    }

    @Test
    public void marketingCloudAnalytics() {
        // Both examples take fixed inputs, the epoch for the event and the Robolectric application
        // as the context.
        AnalyticsEventExample.run(new Date(0));
        EtAnalyticsExample.run(RuntimeEnvironment.getApplication());
    }
}
