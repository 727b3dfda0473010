/*
 * Keeps a local SQLite table of store orders, one row per order id, and marks rows once the server
 * has confirmed them. The constructor opens the database for writing, which creates the table on
 * first use. The update and query calls use that open handle, so close() must come after them.
 */
package com.brimevio.dungeons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of Google Play orders, one row per order id with its latest state. serverVerified
 * stays 0 until the game server has confirmed the order, so verification can be retried.
 */
public class PurchaseDatabase {

	/**
	 * Raising this runs onUpgrade, which leaves the table as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "purchase.db";

	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";

	static final String HISTORY_ORDER_ID_COL = "_id";
	static final String HISTORY_STATE_COL = "state";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
	static final String HISTORY_PURCHASE_SERVER_VERIFIED_COL = "serverVerified";

	/**
	 * Cursor column order: order id, product id, state, time, payload, verified. This differs from
	 * the table's creation order, so readers index by this array.
	 */
	private static final String[] HISTORY_COLUMNS = {
			HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
			HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL,
			HISTORY_PURCHASE_SERVER_VERIFIED_COL };

	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public void setPurchaseVerified(String orderId) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_PURCHASE_SERVER_VERIFIED_COL, 1);
		// Sets serverVerified to 1 for the row whose order id matches. With no matching row,
		// nothing changes. The id is bound as an argument, so it needs no quoting.
		mDb.update(PURCHASE_HISTORY_TABLE_NAME, values, HISTORY_ORDER_ID_COL + "=?",
				new String[] { orderId });
	}

	/** Every order, verified or not; callers filter on serverVerified. */
	public Cursor queryAllItemsFromHistoryForVerify() {
		return mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null,
				null, null, null, null);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists.
		}

		private void createPurchaseTable(SQLiteDatabase db) {
			// The primary key on _id allows one row per order id. state holds a PurchaseState
			// ordinal.
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
					+ HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
					+ HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_STATE_COL + " INTEGER, "
					+ HISTORY_PURCHASE_TIME_COL + " INTEGER, "
					+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
					+ HISTORY_PURCHASE_SERVER_VERIFIED_COL + " INTEGER)");
		}
	}
}
