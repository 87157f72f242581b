/*
 * Builds SELECT queries on the Token table, filtered and ordered by id. Each method returns the
 * object from the inherited where, in or orderBy call so calls chain, and reading rows is left to
 * the Selector base class. Token_Relation.selector() and Token_Relation.reload start from this
 * class.
 */
package li.yapp.sdk.model.orma;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Selector;

import java.util.Arrays;
import java.util.Collection;

/**
 * Relation class for selecting rows in {@link Token} table.
 */
public class Token_Selector extends Selector<Token, Token_Selector> {

	final Token_Schema schema;

	public Token_Selector(OrmaConnection conn, Token_Schema schema) {
		super(conn);
		this.schema = schema;
	}

	public Token_Selector(Token_Selector another) {
		super(another);
		this.schema = another.getSchema();
	}

	/**
	 * Takes over the relation's conditions through the base constructor, as
	 * Token_Relation.selector() does.
	 */
	public Token_Selector(Token_Relation another) {
		super(another);
		this.schema = another.getSchema();
	}

	@Override
	public Token_Selector clone() {
		return new Token_Selector(this);
	}

	@Override
	public Token_Schema getSchema() {
		return schema;
	}

	public Token_Selector idEq(String value) {
		return where(schema.id, "=", value);
	}

	public Token_Selector idNotEq(String value) {
		return where(schema.id, "<>", value);
	}

	public Token_Selector idIn(Collection<String> value) {
		// false yields IN and true yields NOT IN over the given ids.
		return in(false, schema.id, value);
	}

	public Token_Selector idNotIn(Collection<String> value) {
		return in(true, schema.id, value);
	}

	@SuppressWarnings("unchecked")
	public final Token_Selector idIn(String... value) {
		// Wraps the varargs with Arrays.asList and hands them to the collection form.
		return idIn(Arrays.asList(value));
	}

	@SuppressWarnings("unchecked")
	public final Token_Selector idNotIn(String... value) {
		return idNotIn(Arrays.asList(value));
	}

	/**
	 * Compares id as text, so "10" counts as less than "9".
	 */
	public Token_Selector idLt(String value) {
		return where(schema.id, "<", value);
	}

	public Token_Selector idLe(String value) {
		return where(schema.id, "<=", value);
	}

	public Token_Selector idGt(String value) {
		return where(schema.id, ">", value);
	}

	public Token_Selector idGe(String value) {
		return where(schema.id, ">=", value);
	}

	/**
	 * Orders by text, so ids "10", "2" and "9" come back in that order.
	 */
	public Token_Selector orderByIdAsc() {
		return orderBy(schema.id.orderInAscending());
	}

	public Token_Selector orderByIdDesc() {
		return orderBy(schema.id.orderInDescending());
	}

}
