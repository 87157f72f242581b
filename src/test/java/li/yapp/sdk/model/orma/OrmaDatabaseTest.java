/*
 * Exercises the Orma API for Token rows against the SQLite database Robolectric provides. Each
 * test builds its own database, stores tokens made by one helper and reads them back through the
 * generated relation, update, delete and schema classes.
 */
package li.yapp.sdk.model.orma;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The Orma database of tokens: insert, select, update, upsert and delete. */
@RunWith(RobolectricTestRunner.class)
public class OrmaDatabaseTest {
    private static Token token(String url, String tokenString) {
        Token token = new Token();
        token.url = url;
        token.type = Token.TOKEN_TYPE_COOKIE;
        token.tokenString = tokenString;
        // The id is derived from url, type and token string; the test relies on the two URLs
        // giving distinct ids.
        token.id = Token.getTokenIdFrom(null, url, token.type, tokenString);
        return token;
    }

    @Test
    public void tokensAreInsertedSelectedUpdatedUpsertedAndDeleted() {
        OrmaDatabase orma = OrmaDatabase.builder(RuntimeEnvironment.getApplication()).build();
        Token a = token("http://a.example/", "1");
        Token b = token("http://b.example/", "2");
        orma.insertIntoToken(a);
        orma.insertIntoToken(b);
        // Ordering by id descending puts b first, so b's id sorts after a's.
        assertEquals("http://b.example/", orma.selectFromToken().orderByIdDesc().value().url);

        // execute returns the count of changed rows: one.
        assertEquals(1, orma.updateToken().idEq(a.id).tokenString("3").execute());
        assertEquals("3", orma.selectFromToken().idEq(a.id).value().tokenString);

        // An upsert updates a stored id and inserts a new one.
        b.headerName = "X-Token";
        // b is already stored, so the upsert updates its header name.
        assertEquals("X-Token", orma.relationOfToken().upsertWithoutTransaction(b).headerName);
        Token c = token("http://c.example/", "4");
        assertEquals("http://c.example/", orma.relationOfToken().upsertWithoutTransaction(c).url);

        // Deletes a and b, keeping only c.
        assertEquals(2, orma.deleteFromToken().idNotIn(c.id).execute());
        assertEquals(c.id, orma.selectFromToken().value().id);
    }

    @Test
    public void eachColumnReadsItsOwnColumnOfTheRow() {
        OrmaDatabase orma = OrmaDatabase.builder(RuntimeEnvironment.getApplication()).build();
        Token a = token("http://a.example/", "1");
        orma.insertIntoToken(a);
        Token_Schema schema = Token_Schema.INSTANCE;
        // Selects the schema's default columns so each column reads its own index from the cursor;
        // the cursor closes after the block.
        try (Cursor cursor = orma.getConnection().getWritableDatabase().rawQuery(
                "SELECT " + String.join(", ", schema.getDefaultResultColumns()) + " FROM `Token`", null)) {
            cursor.moveToFirst();
            assertEquals(a.id, schema.id.getFromCursor(cursor));
            assertEquals("1", schema.tokenString.getFromCursor(cursor));
            assertEquals("c", schema.type.getFromCursor(cursor));
        }
    }
}
