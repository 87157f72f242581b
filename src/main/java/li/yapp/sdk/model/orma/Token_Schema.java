/*
 * Describes the Token table to the Orma connection. This covers the column definitions, the table
 * name and optional alias, the SQL for create, drop and insert, and the mapping between Token
 * fields and statement arguments or cursor rows. Every positional mapping follows one column
 * order: url, tokenString, type, headerName, id. defaultResultColumns, getColumns, the INSERT
 * column list, convertToArgs, bindArgs and newModelFromCursor all share that order, so a column
 * that is added or moved must change in all of them together. The registered INSTANCE is the
 * schema that OrmaDatabase and the query classes use.
 */
package li.yapp.sdk.model.orma;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.github.gfx.android.orma.ColumnDef;
import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Schema;
import com.github.gfx.android.orma.internal.Aliases;
import com.github.gfx.android.orma.internal.Schemas;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Token_Schema implements Schema<Token> {

	/**
	 * Schemas.register receives the new schema, and its return value becomes the shared instance
	 * used across the package.
	 */
	public static final Token_Schema INSTANCE = Schemas.register(new Token_Schema());

	private final String tableAlias;

	public final ColumnDef<Token, String> url;

	public final ColumnDef<Token, String> tokenString;

	public final ColumnDef<Token, String> type;

	public final ColumnDef<Token, String> headerName;

	public final ColumnDef<Token, String> id;

	private final String[] defaultResultColumns;

	public Token_Schema() {
		this(null);
	}

	public Token_Schema(Aliases.ColumnPath tableAlias) {
		// A null ColumnPath leaves the table without an alias; the no-argument constructor relies
		// on this.
		this.tableAlias = (tableAlias != null ? tableAlias.getAlias() : null);
		// id is created first but listed last in every column order below. It is the primary key
		// that getPrimaryKey returns.
		id = new ColumnDef<Token, String>(this, "id", String.class, "TEXT", ColumnDef.PRIMARY_KEY) {
			@Override
			public final String getFromCursor(Cursor cursor) {
				// Reads by column name, not position, so it works on any cursor that has an "id"
				// column. getColumnIndexOrThrow throws IllegalArgumentException when that column
				// is missing.
				return cursor.getString(cursor.getColumnIndexOrThrow("id"));
			}

			@Override
			public final Object getSerialized(Token model) {
				return model.id;
			}
		};
		url = new ColumnDef<Token, String>(this, "url", String.class, "TEXT", 0) {
			@Override
			public final String getFromCursor(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow("url"));
			}

			@Override
			public final Object getSerialized(Token model) {
				return model.url;
			}
		};
		tokenString = new ColumnDef<Token, String>(this, "tokenString", String.class, "TEXT", 0) {
			@Override
			public final String getFromCursor(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow("tokenString"));
			}

			@Override
			public final Object getSerialized(Token model) {
				return model.tokenString;
			}
		};
		type = new ColumnDef<Token, String>(this, "type", String.class, "TEXT", 0) {
			@Override
			public final String getFromCursor(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow("type"));
			}

			@Override
			public final Object getSerialized(Token model) {
				return model.type;
			}
		};
		headerName = new ColumnDef<Token, String>(this, "headerName", String.class, "TEXT", 0) {
			@Override
			public final String getFromCursor(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow("headerName"));
			}

			@Override
			public final Object getSerialized(Token model) {
				return model.headerName;
			}
		};
		// Qualified names are taken only after all columns exist. This order is the one
		// newModelFromCursor reads by offset.
		defaultResultColumns = new String[] {url.getQualifiedName(), tokenString.getQualifiedName(), type.getQualifiedName(), headerName.getQualifiedName(), id.getQualifiedName()};
	}

	@Override
	public Class<Token> getModelClass() {
		return Token.class;
	}

	@Override
	public String getTableName() {
		return "Token";
	}

	@Override
	public String getEscapedTableName() {
		return "`Token`";
	}

	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public String getEscapedTableAlias() {
		return (tableAlias != null ? "`" + tableAlias + "`" : null);
	}

	@Override
	public String getSelectFromTableClause() {
		// Alias "t" gives "`Token` AS `t`"; with no alias the clause is just "`Token`".
		String baseName = getEscapedTableName();
		String alias = getEscapedTableAlias();
		StringBuilder buf = new StringBuilder();
		buf.append(baseName);

		if (alias != null) {
			buf.append(" AS ").append(alias);
		}
		return buf.toString();
	}

	@Override
	public ColumnDef<Token, String> getPrimaryKey() {
		return id;
	}

	public List<ColumnDef<Token, ?>> getColumns() {
		return Arrays.<ColumnDef<Token, ?>>asList(url, tokenString, type, headerName, id);
	}

	@Override
	public String[] getDefaultResultColumns() {
		return defaultResultColumns;
	}

	@Override
	public String getCreateTableStatement() {
		// Every column except id is NOT NULL, and convertToArgs mirrors this by rejecting null
		// fields.
		return "CREATE TABLE `Token` (`url` TEXT NOT NULL, `tokenString` TEXT NOT NULL, `type` TEXT NOT NULL, `headerName` TEXT NOT NULL, `id` TEXT PRIMARY KEY)";
	}

	@Override
	public List<String> getCreateIndexStatements() {
		return Collections.emptyList();
	}

	public String getDropTableStatement() {
		return "DROP TABLE IF EXISTS `Token`";
	}

	@Override
	public String getInsertStatement(int onConflict, boolean allColumns) {
		StringBuilder buf = new StringBuilder();
		buf.append("INSERT");
		// The codes map to SQLite conflict clauses: 5 gives "INSERT OR REPLACE INTO `Token` (...)
		// VALUES (?,?,?,?,?)". allColumns does not change the statement.
		switch (onConflict) {
			case 0:  // none
				break;
			case 1:  // rollback
				buf.append(" OR ROLLBACK");
				break;
			case 2:  // abort
				buf.append(" OR ABORT");
				break;
			case 3:  // fail
				buf.append(" OR FAIL");
				break;
			case 4:  // ignore
				buf.append(" OR IGNORE");
				break;
			case 5:  // replace
				buf.append(" OR REPLACE");
				break;
			default:
				throw new IllegalArgumentException("Invalid OnConflict algorithm: " + onConflict);
		}
		buf.append(" INTO `Token` (`url`,`tokenString`,`type`,`headerName`,`id`) VALUES (?,?,?,?,?)");
		return buf.toString();
	}

	@Override
	public Object[] convertToArgs(OrmaConnection conn, Token model, boolean allColumns) {
		// One slot per column in insert order. allColumns is not read, so every column is always
		// included.
		Object[] args = new Object[5];

		if (model.url == null) {
			throw new IllegalArgumentException("Token.url must not be null, or use @Nullable to declare it as NULL");
		}
		args[0] = model.url;

		if (model.tokenString == null) {
			throw new IllegalArgumentException("Token.tokenString must not be null, or use @Nullable to declare it as NULL");
		}
		args[1] = model.tokenString;

        if (model.type == null) {
            throw new IllegalArgumentException("Token.type must not be null, or use @Nullable to declare it as NULL");
        }
        args[2] = model.type;

        if (model.headerName == null) {
            throw new IllegalArgumentException("Token.headerName must not be null, or use @Nullable to declare it as NULL");
        }
        args[3] = model.headerName;

		// id has no NOT NULL in the table, yet a null id is refused here too.
		if (model.id == null) {
			throw new IllegalArgumentException("Token.id must not be null, or use @Nullable to declare it as NULL");
		}
		args[4] = model.id;

		return args;
	}

	@Override
	public void bindArgs(OrmaConnection conn, SQLiteStatement stmt, Token model, boolean allColumns) {
		// SQLiteStatement indexes start at 1, so index 1 fills the first placeholder (url) and
		// index 5 the last (id). No null checks happen here, unlike convertToArgs.
		stmt.bindString(1, model.url);
		stmt.bindString(2, model.tokenString);
		stmt.bindString(3, model.type);
        stmt.bindString(4, model.headerName);
		stmt.bindString(5, model.id);
	}

	@Override
	public Token newModelFromCursor(OrmaConnection conn, Cursor cursor, int offset) {
		Token model = new Token();

		// Offsets let the row start partway into the cursor: with offset 2, url is read from
		// column 2 and id from column 6.
		model.url = cursor.getString(0 + offset);
		model.tokenString = cursor.getString(1 + offset);
		model.type = cursor.getString(2 + offset);
        model.headerName = cursor.getString(3 + offset);
		model.id = cursor.getString(4 + offset);
		return model;
	}

}
