/*
 * Builds DELETE conditions on the Token id column. Each filter returns the result of the inherited
 * where or in call so calls can be chained, and running the delete is left to the Deleter base
 * class.
 */
package li.yapp.sdk.model.orma;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.util.Arrays;
import java.util.Collection;

/**
 * Relation class for deleting rows in {@link Token} table.
 */
public class Token_Deleter extends Deleter<Token, Token_Deleter> {

	/**
	 * Kept so the id column and getSchema stay available on every copy.
	 */
	final Token_Schema schema;

	public Token_Deleter(OrmaConnection conn, Token_Schema schema) {
		super(conn);
		this.schema = schema;
	}

	/**
	 * Copies another deleter's state through the base constructor, which is how clone works.
	 */
	public Token_Deleter(Token_Deleter another) {
		super(another);
		this.schema = another.getSchema();
	}

	/**
	 * Starts from a Token_Relation; Token_Relation.deleter() uses this to carry its conditions
	 * into a delete.
	 */
	public Token_Deleter(Token_Relation another) {
		super(another);
		this.schema = another.getSchema();
	}

	@Override
	public Token_Deleter clone() {
		return new Token_Deleter(this);
	}

	@Override
	public Token_Schema getSchema() {
		return schema;
	}

	public Token_Deleter idEq(String value) {
		return where(schema.id, "=", value);
	}

	public Token_Deleter idNotEq(String value) {
		return where(schema.id, "<>", value);
	}

	public Token_Deleter idIn(Collection<String> value) {
		// The boolean picks IN when false and NOT IN when true.
		return in(false, schema.id, value);
	}

	public Token_Deleter idNotIn(Collection<String> value) {
		return in(true, schema.id, value);
	}

	@SuppressWarnings("unchecked")
	public final Token_Deleter idIn(String... value) {
		return idIn(Arrays.asList(value));
	}

	@SuppressWarnings("unchecked")
	public final Token_Deleter idNotIn(String... value) {
		return idNotIn(Arrays.asList(value));
	}

	/**
	 * id is TEXT, so comparisons are textual: idLt("9") also matches "10" because "1" sorts before
	 * "9".
	 */
	public Token_Deleter idLt(String value) {
		return where(schema.id, "<", value);
	}

	public Token_Deleter idLe(String value) {
		return where(schema.id, "<=", value);
	}

	public Token_Deleter idGt(String value) {
		return where(schema.id, ">", value);
	}

	public Token_Deleter idGe(String value) {
		return where(schema.id, ">=", value);
	}
}
