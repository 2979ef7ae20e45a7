/*
 * Keeps saved symbols in the SQLite file stocks.db through an SQLiteOpenHelper. open must run
 * before insertStock, because inserts go through the database field, which stays null until then.
 * close releases the helper's connection.
 */
package app.stocks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's saved stock list: one row per saved symbol in the table "stocks".
 */
public class StockDao {

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public StockDao(Context context) {
		// At schema version 1, onCreate runs only when the file does not exist yet, on the first
		// getWritableDatabase call.
		helper = new SQLiteOpenHelper(context, "stocks.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE stocks (_id INTEGER PRIMARY KEY AUTOINCREMENT, symbol TEXT NOT NULL)");
			}

			// The upgrade step does nothing, so raising the version number above 1 keeps the old
			// table unchanged.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** Returns the new row's id, or -1 on failure. */
	public long insertStock(String symbol) {
		ContentValues values = new ContentValues();
		values.put("symbol", symbol);
		// SQLiteDatabase.insert reports errors as -1 rather than throwing. The column has no
		// UNIQUE constraint, so saving the same symbol twice adds two rows.
		return database.insert("stocks", null, values);
	}
}
