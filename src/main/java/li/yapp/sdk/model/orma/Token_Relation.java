/*
 * Wraps the Token table in one chainable object. id filters and ordering narrow it, and
 * selector(), updater() and deleter() turn the current state into typed query objects.
 * upsertWithoutTransaction writes a Token by first trying an UPDATE keyed on its id and falling
 * back to an INSERT, then reads the stored row back. reload fetches the stored copy of a model by
 * id.
 */
package li.yapp.sdk.model.orma;

import android.content.ContentValues;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Relation;

import java.util.Arrays;
import java.util.Collection;

/**
 * Relation class for handling {@link Token}.
 */
public class Token_Relation extends Relation<Token, Token_Relation> {

	final Token_Schema schema;

	public Token_Relation(OrmaConnection conn, Token_Schema schema) {
		super(conn);
		this.schema = schema;
	}

	public Token_Relation(Token_Relation another) {
		super(another);
		this.schema = another.getSchema();
	}

	@Override
	public Token_Relation clone() {
		return new Token_Relation(this);
	}

	@Override
	public Token_Schema getSchema() {
		return schema;
	}

	/**
	 * Looks the row up by model.id only, so the argument's other fields play no part.
	 */
	public Token reload(Token model) {
		return selector().idEq(model.id).value();
	}

	@Override
	public Token upsertWithoutTransaction(Token model) {
		// Keys are backquoted to match the names the Updater setters use. All five columns are
		// written, id included.
		ContentValues contents0 = new ContentValues();
		contents0.put("`url`", model.url);
		contents0.put("`tokenString`", model.tokenString);
		contents0.put("`type`", model.type);

		contents0.put("`headerName`", model.headerName);

		contents0.put("`id`", model.id);

		// id is the primary key, so the update touches at most one row. A non-zero count means the
		// row existed, and it is read back by id.
		if (updater()
				.idEq(model.id)
				.putAll(contents0)
				.execute() != 0) {
			return selector()
					.idEq(model.id)
					.value();
		} else {
			// No row had this id, so the same values are inserted and the new row is fetched by
			// the SQLite rowid that insert returned.
			long rowId = conn.insert(schema, contents0);
			return conn.findByRowId(schema, rowId);
		}
	}

	@Override
	public Token_Selector selector() {
		// Passes this relation in so the selector keeps its conditions; updater and deleter below
		// do the same.
		return new Token_Selector(this);
	}

	@Override
	public Token_Updater updater() {
		return new Token_Updater(this);
	}

	@Override
	public Token_Deleter deleter() {
		return new Token_Deleter(this);
	}

	public Token_Relation idEq(String value) {
		return where(schema.id, "=", value);
	}

	public Token_Relation idNotEq(String value) {
		return where(schema.id, "<>", value);
	}

	public Token_Relation idIn(Collection<String> value) {
		return in(false, schema.id, value);
	}

	public Token_Relation idNotIn(Collection<String> value) {
		return in(true, schema.id, value);
	}

	@SuppressWarnings("unchecked")
	public final Token_Relation idIn(String... value) {
		return idIn(Arrays.asList(value));
	}

	@SuppressWarnings("unchecked")
	public final Token_Relation idNotIn(String... value) {
		return idNotIn(Arrays.asList(value));
	}

	public Token_Relation idLt(String value) {
		return where(schema.id, "<", value);
	}

	public Token_Relation idLe(String value) {
		return where(schema.id, "<=", value);
	}

	public Token_Relation idGt(String value) {
		return where(schema.id, ">", value);
	}

	public Token_Relation idGe(String value) {
		return where(schema.id, ">=", value);
	}

	public Token_Relation orderByIdAsc() {
		return orderBy(schema.id.orderInAscending());
	}

	public Token_Relation orderByIdDesc() {
		return orderBy(schema.id.orderInDescending());
	}

}
