/*
 * Gives access to the Token table through one OrmaConnection. builder(context).build() creates a
 * new connection from the base builder's defaults and the one-entry SCHEMAS list. Every Token
 * helper here passes that same connection and Token_Schema.INSTANCE to a query or insert object.
 * Transactions, migrate and deleteAll go straight to the connection. The AsCompletable and
 * AsSingle variants do nothing until an RxJava subscriber subscribes, and then run on whatever
 * scheduler the caller chooses.
 */
package li.yapp.sdk.model.orma;

import android.content.Context;
import android.database.Cursor;

import com.github.gfx.android.orma.Inserter;
import com.github.gfx.android.orma.ModelFactory;
import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.OrmaDatabaseBuilderBase;
import com.github.gfx.android.orma.Schema;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Orma database
 */
public class OrmaDatabase
{
	/**
	 * Returned by Builder.getSchemaHash, so the base builder reads this value whenever a database
	 * is built.
	 */
	public static String SCHEMA_HASH = "4F862506F8785DADF4846E55DEBC233AA1DE260893A1F9CC0DA1CE4E3B15E3BA";

	/**
	 * Holds only Token_Schema.INSTANCE. The same list goes to every OrmaConnection that
	 * Builder.build creates and is what getSchemas returns.
	 */
	public static final List<Schema<?>> SCHEMAS = Arrays.asList((Schema<?>)Token_Schema.INSTANCE);

	private final OrmaConnection connection;

	public OrmaDatabase(OrmaConnection connection)
	{
		this.connection = connection;
	}

	public static Builder builder(Context context)
	{
		return new Builder(context);
	}

	public List<Schema<?>> getSchemas()
	{
		return SCHEMAS;
	}

	public void migrate()
	{
		connection.migrate();
	}

	public OrmaConnection getConnection()
	{
		return connection;
	}

	/**
	 * @param runnable A task to execute. <code>runnable</code> is executed in an exclusive transaction.
	 */
	public void transactionSync(final Runnable runnable)
	{
		connection.transactionSync(runnable);
	}

	/**
	 * Nothing runs at call time. Each subscription runs task in its own exclusive transaction, and
	 * an exception thrown by task reaches the subscriber as an error.
	 */
	public Completable transactionAsCompletable(final Runnable task)
	{
		return Completable.fromRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				transactionSync(task);
			}
		});
	}

	public void transactionNonExclusiveSync(final Runnable runnable)
	{
		connection.transactionNonExclusiveSync(runnable);
	}

	/**
	 * Same deferred shape as transactionAsCompletable, but it goes through
	 * transactionNonExclusiveSync.
	 */
	public Completable transactionNonExclusiveAsCompletable(final Runnable task)
	{
		return Completable.fromRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				transactionNonExclusiveSync(task);
			}
		});
	}

	public void deleteAll()
	{
		connection.deleteAll();
	}

	/**
	 * Create a Token instance from a Cursor, reading the columns from index 0.
	 * This method won't close the cursor.
	 *
	 * @param cursor  A cursor pointing  the data.
	 * @return        A new Token instance.
	 */
	public Token newTokenFromCursor(Cursor cursor)
	{
		// Offset 0 means the cursor's first five columns must be url, tokenString, type,
		// headerName and id in that order, matching Token_Schema.newModelFromCursor.
		return Token_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
	}

	public Token createToken(ModelFactory<Token> modelFactory)
	{
		return connection.createModel(Token_Schema.INSTANCE, modelFactory);
	}

	public Token_Relation relationOfToken()
	{
		return new Token_Relation(connection, Token_Schema.INSTANCE);
	}

	public Token_Selector selectFromToken()
	{
		return new Token_Selector(connection, Token_Schema.INSTANCE);
	}

	public Token_Updater updateToken()
	{
		return new Token_Updater(connection, Token_Schema.INSTANCE);
	}

	public Token_Deleter deleteFromToken()
	{
		return new Token_Deleter(connection, Token_Schema.INSTANCE);
	}

	/**
	 * Uses a plain INSERT with all columns, so a model whose id already exists is not replaced and
	 * runs into the primary key constraint.
	 */
	public long insertIntoToken(Token model)
	{
		return prepareInsertIntoToken().execute(model);
	}

	public Inserter<Token> prepareInsertIntoToken()
	{
		// onConflict 0 makes Token_Schema.getInsertStatement emit a plain INSERT. Values 1 to 5
		// add OR ROLLBACK, ABORT, FAIL, IGNORE or REPLACE, and any other value throws
		// IllegalArgumentException.
		return prepareInsertIntoToken(0, true);
	}

	public Inserter<Token> prepareInsertIntoToken(int onConflict)
	{
		return prepareInsertIntoToken(onConflict, true);
	}

	public Inserter<Token> prepareInsertIntoToken(int onConflict, boolean allColumns)
	{
		return new Inserter<>(connection, Token_Schema.INSTANCE, onConflict, allColumns);
	}

	public Single<Inserter<Token>> prepareInsertIntoTokenAsSingle()
	{
		return prepareInsertIntoTokenAsSingle(0, true);
	}

	public Single<Inserter<Token>> prepareInsertIntoTokenAsSingle(final int onConflict)
	{
		return prepareInsertIntoTokenAsSingle(onConflict, true);
	}

	public Single<Inserter<Token>> prepareInsertIntoTokenAsSingle(final int onConflict, final boolean allColumns)
	{
		// The Inserter is built only on subscription, so a failure while building it reaches the
		// subscriber as an error instead of being thrown here.
		return Single.fromCallable(new Callable<Inserter<Token>>()
		{
			@Override
			public Inserter<Token> call()
			{
				return new Inserter<>(connection, Token_Schema.INSTANCE, onConflict, allColumns);
			}
		});
	}

	public static class Builder extends OrmaDatabaseBuilderBase<Builder>
	{
		public Builder(Context context)
		{
			super(context);
		}

		@Override
		protected String getSchemaHash()
		{
			return SCHEMA_HASH;
		}

		public OrmaDatabase build()
		{
			// fillDefaults() is called on each build, so each OrmaDatabase built gets its own new
			// OrmaConnection.
			return new OrmaDatabase(new OrmaConnection(fillDefaults(), SCHEMAS));
		}
	}
}
