/*
 * Wraps the SQLite database "tarotdb" with two tables: readings (date, client, question,
 * interpretation, cards, layout name) and cardnotes (per-card note text). open() must run before
 * any query method, because it sets mDb, and close() releases the helper. Reading rows become
 * Reading objects through cursor2Reading, which reads columns by position. Card notes are keyed by
 * the card id string, and the update method reports whether any row matched.
 */
package com.garrovex.tarot;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TarotDbAdapter {
	private static final String TAG = "TarotDbAdapter";

	// table
	private static final String DATABASE_TABLE = "readings";
	/**
	 * Added in schema version 3 and created both on install and on the 2→3 upgrade.
	 */
	private static final String DATABASE_TABLE_CN = "cardnotes";

	// keys (columns)
	public static final String K_ID = "_id";
	public static final String K_D = "date";
	public static final String K_P = "client";
	public static final String K_Q = "question";
	public static final String K_I = "interpretation";
	public static final String K_C = "cards";
	public static final String K_L = "layout";
	public static final String K_LD = "lt_name";

	// statements
	private static final String INSERT = "insert into " + DATABASE_TABLE
			+ "  (" + K_D + ", " + K_P + ", " + K_Q + ", " + K_I + ", " + K_C
			+ ", " + K_L + ", " + K_LD + ") values (?,?,?,?,?,?,?); ";
	private static final String INSERT_CN = "insert into " + DATABASE_TABLE_CN
			+ "  (card, date, notes) values (?,?,?); ";
	/**
	 * The last placeholder is the _id, matching the last element passed by updateReading.
	 */
	private static final String UPDATE = "update " + DATABASE_TABLE
			+ "  set " + K_D + "=?, " + K_P + "=?, " + K_Q + "=?, " + K_I
			+ "=?, " + K_C + "=?, " + K_L + "=?, " + K_LD + "=? where _id=?; ";
	/**
	 * Changes every row whose card matches, not just one.
	 */
	private static final String UPDATE_CN = "update " + DATABASE_TABLE_CN
			+ "  set date=?, notes=? where card=?; ";
	private static final String QUERY_CARDNOTES = "select notes from "
			+ DATABASE_TABLE_CN + " where card = ?; ";
	private static final String QUERY_ALL_CARDNOTES = "select card, notes from "
			+ DATABASE_TABLE_CN + " order by card; ";
	/**
	 * Date bounds are inclusive. The client value is a LIKE pattern, so "%" matches every client,
	 * and any % or _ inside a given name also act as wildcards.
	 */
	private static final String QUERY_UNAS = "select _id, date, client, question, lt_name from "
			+ DATABASE_TABLE
			+ " where date >= ? and date <= ? and client like ? order by date; ";
	/**
	 * The column order 0–7 is the order cursor2Reading reads, and this holds for all three
	 * full-row queries.
	 */
	private static final String QUERY_BD = "select _id, date, client, question, interpretation, cards, layout, lt_name from "
			+ DATABASE_TABLE
			+ " where date >= ? and date <= ? and client like ? order by date; ";
	private static final String QUERY_BI = "select _id, date, client, question, interpretation, cards, layout, lt_name from "
			+ DATABASE_TABLE + " where _id = ?; ";

	/**
	 * The question column holds the lookup name here. Sorting newest first makes the first row the
	 * latest save.
	 */
	private static final String QUERY_AUTOSAVE = "select _id, date, client, question, interpretation, cards, layout, lt_name from "
		+ DATABASE_TABLE + " where question = ? order by date desc; ";
	/**
	 * The interval is half-open: a reading dated exactly at the upper bound belongs to the next
	 * range.
	 */
	private static final String QUERY_CARD_OF_DAY = "select _id, date, client, question, interpretation, cards, layout, lt_name from "
		+ DATABASE_TABLE + " where date >= ? and date < ? and question = ? order by date; ";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * onUpgrade only acts on 2→3, and any other version pair leaves the schema as it is.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "tarotdb";
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE
			+ " (" + K_ID +" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ K_D +" INTEGER, " + K_P + " TEXT, " + K_Q + " TEXT, "
					+ K_I + " TEXT, " + K_C + " TEXT, " + K_L + " TEXT, "
					+ K_LD + " TEXT); ";

	private static final String DATABASE_EXTEND_CN = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_CN
		+ " (" + K_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ "card TEXT, date INTEGER, notes TEXT); ";

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install at version 3 gets both tables at once.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_EXTEND_CN);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 2 && newVersion == 3) {
				Log.w(TAG, "Upgrading database from version " + oldVersion
						+ " to " + newVersion);
				db.execSQL(DATABASE_EXTEND_CN);
			}
		}
	}

	public TarotDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * getWritableDatabase creates the database or runs onUpgrade as needed, and it can throw
	 * SQLException.
	 */
	public TarotDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Always adds a new row stamped with the current time, whether or not the card already has
	 * one. Returns false only on SQLException.
	 */
	public boolean insertCardNote(Card card) {
		boolean ret = false;
		try {
			this.mDb.execSQL(INSERT_CN, new Object[] { card.getCardId(),
					Calendar.getInstance().getTimeInMillis(),
					card.getCardNotes() });
			ret = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean updateCardNote(Card card) {
		boolean ret = false;
		try {
			this.mDb.execSQL(UPDATE_CN,
					new Object[] { Calendar.getInstance().getTimeInMillis(),
							card.getCardNotes(), card.getCardId() });
			// changes() counts rows touched by the last statement on this connection. Zero means
			// no note exists for the card, and the method then returns false.
			Cursor cursor = this.mDb.rawQuery("select changes() as CHANGES;",
					new String[] {});
			cursor.moveToFirst();
			int n = cursor.getInt(0);
			cursor.close();
			if (n >= 1) {
				ret = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Writes "" into the card when there is no row or the stored notes are NULL, and still returns
	 * true. Returns false only on SQLException, leaving the card unchanged.
	 */
	public boolean getCardNote(Card card) {
		boolean ret = true;
		String cNotes = "";
		try {
			Cursor cursor = this.mDb.rawQuery(QUERY_CARDNOTES,
					new String[] { card.getCardId() });
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false) {
				cNotes = cursor.getString(0);
			}
			cursor.close();
			if (cNotes == null) {
				cNotes = "";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		card.setCardNotes(cNotes);
		return ret;
	}

	/**
	 * Builds a card-to-notes map in card order. If a card has several rows, the later one
	 * overwrites the earlier. Errors are caught per row, so one bad row does not stop the loop.
	 */
	public HashMap<String, String> getCardNotes() {
		HashMap<String, String> cns = new HashMap<String, String>();
		Cursor cursor = this.mDb.rawQuery(QUERY_ALL_CARDNOTES,
				null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			try {
				cns.put(cursor.getString(0), cursor.getString(1));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();
		return cns;
	}

	public Reading createReading(Reading r) {
		this.mDb.execSQL(INSERT,
				new Object[] { r.getDate(), r.getClient(), r.getQuestion(),
						r.getInterpretation(), r.getCards(), r.getLayout(),
						r.getLtName() });
		// last_insert_rowid() gives the autoincrement id of the row just inserted on this
		// connection, which becomes the reading's id.
		Cursor cursor = this.mDb.rawQuery("select last_insert_rowid()", null);
		cursor.moveToFirst();
		long last = cursor.getLong(0);
		cursor.close();

		r.setReadingId(last);
		return r;
	}

	/**
	 * Does not check how many rows changed, so an unknown id silently updates nothing.
	 */
	public Reading updateReading(Reading r) {
		this.mDb.execSQL(UPDATE,
				new Object[] { r.getDate(), r.getClient(), r.getQuestion(),
						r.getInterpretation(), r.getCards(), r.getLayout(),
						r.getLtName(), r.getReadingId() });

		return r;
	}

	/**
	 * Returns the earliest reading with question equal to name in [from, to), or null when there
	 * is none.
	 */
	public Reading getCardOfDay(String name, long from, long to) {
		Reading r = null;
		// The bounds are bound as strings. Because date has INTEGER affinity, SQLite converts them
		// to numbers before comparing.
		String sFrom = String.valueOf(from);
		String sTo = String.valueOf(to);
		Cursor cursor = this.mDb.rawQuery(QUERY_CARD_OF_DAY,
				new String[] { sFrom, sTo, name });
		cursor.moveToFirst();
		if (cursor.isAfterLast() == false) {
			r = cursor2Reading(cursor);
		}
		cursor.close();
		return r;
	}

	public Reading getLastAutoSaved(String name) {
		Reading r = null;

		Cursor cursor = this.mDb.rawQuery(QUERY_AUTOSAVE, new String[] { name });
		cursor.moveToFirst();
		if (cursor.isAfterLast() == false) {
			r = cursor2Reading(cursor);
		}
		cursor.close();

		return r;
	}

	/**
	 * Reads columns by index, so it only fits the full eight-column queries, not QUERY_UNAS.
	 */
	private Reading cursor2Reading(Cursor cursor) {
		// build from fields
		return new Reading(cursor.getLong(0), cursor.getLong(1),
				cursor.getString(2), cursor.getString(3), cursor.getString(4),
				cursor.getString(5), cursor.getString(6), cursor.getString(7));
	}

	/**
	 * The caller owns the returned cursor and must close it. A null or empty client becomes "%",
	 * matching all clients.
	 */
	public Cursor getReadingsByDateCursor(long from, long to, String client) {
		String sFrom = String.valueOf(from);
		String sTo = String.valueOf(to);
		String sC = "%";

		if (client != null && !client.equals("")) {
			sC = client;
		}

		return this.mDb.rawQuery(QUERY_UNAS,
				new String[] { sFrom, sTo, sC });
	}

	/**
	 * Applies the same filter as the cursor variant but loads full rows, returning an empty list
	 * when nothing matches.
	 */
	public ArrayList<Reading> getReadingsByDate(long from, long to, String client) {
		ArrayList<Reading> result = new ArrayList<Reading>();
		String sFrom = String.valueOf(from);
		String sTo = String.valueOf(to);
		String sC = "%";

		if (client != null && !client.equals("")) {
			sC = client;
		}

		Cursor cursor = this.mDb.rawQuery(QUERY_BD,
				new String[] { sFrom, sTo, sC });
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			result.add(cursor2Reading(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	public Reading getReadingByReadingId(long readingId) {
		Reading r = null;
		String sReadingId = String.valueOf(readingId);

		Cursor cursor = this.mDb.rawQuery(QUERY_BI,
				new String[] { sReadingId });
		cursor.moveToFirst();
		if (cursor.isAfterLast() == false) {
			r = cursor2Reading(cursor);
		}
		cursor.close();
		return r;
	}

	public boolean deleteReading(long readingId) {
		// The id is a long, so concatenating it yields a plain number in the where clause. Returns
		// true when at least one row was removed.
		return this.mDb.delete(DATABASE_TABLE, K_ID + "=" + readingId, null) > 0;
	}

	/**
	 * Removes rows for name dated strictly before upTo. Passing the start of today, for example,
	 * keeps today's entry.
	 */
	public boolean deleteOldCardOfDay(String name, long upTo) {
		String d = String.valueOf(upTo);
		int n = this.mDb.delete(DATABASE_TABLE, K_D + " < ? and "
				+ K_Q + " = ?", new String[] { d, name });
		return (n > 0);
	}
}
