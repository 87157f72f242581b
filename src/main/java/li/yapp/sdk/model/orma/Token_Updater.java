/*
 * Builds UPDATE statements for the Token table. The column setters store new values in the
 * inherited contents map under backquoted column names, and the id filters choose which rows
 * change. Token_Relation.upsertWithoutTransaction uses this class through updater() and putAll.
 * The row count from execute then decides whether that method inserts instead.
 */
package li.yapp.sdk.model.orma;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.util.Arrays;
import java.util.Collection;

/**
 * Relation class for updating rows in {@link Token} table.
 */
public class Token_Updater extends Updater<Token, Token_Updater> {

	final Token_Schema schema;

	public Token_Updater(OrmaConnection conn, Token_Schema schema) {
		super(conn);
		this.schema = schema;
	}

	public Token_Updater(Token_Updater another) {
		super(another);
		this.schema = another.getSchema();
	}

	/**
	 * Starts from a Token_Relation's conditions, as Token_Relation.updater() does.
	 */
	public Token_Updater(Token_Relation another) {
		super(another);
		this.schema = another.getSchema();
	}

	@Override
	public Token_Updater clone() {
		return new Token_Updater(this);
	}

	@Override
	public Token_Schema getSchema() {
		return schema;
	}

	/**
	 * Update columns with a specified value.
	 * 
	 * @param value the value to update rows with.
	 * @return this Updater query object for chaining
	 */
	public Token_Updater url(String value) {
		// Keys carry backquotes to match the quoted names used in
		// Token_Relation.upsertWithoutTransaction. Setting the same column twice keeps only the
		// last value.
		contents.put("`url`", value);
		return this;
	}

	public Token_Updater tokenString(String value) {
		contents.put("`tokenString`", value);
		return this;
	}

	public Token_Updater type(String value) {
		contents.put("`type`", value);
		return this;
	}

    public Token_Updater headerName(String value) {
        contents.put("`headerName`", value);
        return this;
    }

	/**
	 * Rewrites the primary key of the matched rows, so a value equal to another row's id breaks
	 * the primary key constraint.
	 */
	public Token_Updater id(String value) {
		contents.put("`id`", value);
		return this;
	}

	/**
	 * Each filter adds a condition on the id column that limits which rows execute changes.
	 */
	public Token_Updater idEq(String value) {
		return where(schema.id, "=", value);
	}

	public Token_Updater idNotEq(String value) {
		return where(schema.id, "<>", value);
	}

	public Token_Updater idIn(Collection<String> value) {
		return in(false, schema.id, value);
	}

	public Token_Updater idNotIn(Collection<String> value) {
		return in(true, schema.id, value);
	}

	@SuppressWarnings("unchecked")
	public final Token_Updater idIn(String... value) {
		return idIn(Arrays.asList(value));
	}

	@SuppressWarnings("unchecked")
	public final Token_Updater idNotIn(String... value) {
		return idNotIn(Arrays.asList(value));
	}

	/**
	 * Textual comparison: idLt("9") also selects the id "10".
	 */
	public Token_Updater idLt(String value) {
		return where(schema.id, "<", value);
	}

	public Token_Updater idLe(String value) {
		return where(schema.id, "<=", value);
	}

	public Token_Updater idGt(String value) {
		return where(schema.id, ">", value);
	}

	public Token_Updater idGe(String value) {
		return where(schema.id, ">=", value);
	}

}
