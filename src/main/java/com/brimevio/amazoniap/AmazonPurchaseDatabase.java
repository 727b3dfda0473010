/*
 * Stores Amazon purchase history in SQLite, in one "history" table holding product id, receipt
 * token, user id and a serverVerified flag of 0 or 1 per row. Each instance opens a writable
 * database in its constructor and must be released with close(); AmazonAdapter does this around
 * every call.
 */
package com.brimevio.amazoniap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AmazonPurchaseDatabase {

	private static final String TAG = "PurchaseDatabase";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "amazon_purchase.db";

	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";

	static final String HISTORY_ROWID_COL = "_id";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_ORDER_TOKEN_COL = "token";
	static final String HISTORY_USER_ID_COL = "userId";
	static final String HISTORY_PURCHASE_SERVER_VERIFIED_COL = "serverVerified";

	/**
	 * Projection used by queryAllItemsFromHistoryForVerify, so the cursor exposes these five
	 * columns.
	 */
	private static final String[] HISTORY_COLUMNS = {
			HISTORY_ROWID_COL, HISTORY_PRODUCT_ID_COL,
			HISTORY_ORDER_TOKEN_COL, HISTORY_USER_ID_COL,
			HISTORY_PURCHASE_SERVER_VERIFIED_COL };

	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public AmazonPurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	protected long insertOrder(String purchaseToken, String sku, String userId) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_PRODUCT_ID_COL, sku);
		values.put(HISTORY_ORDER_TOKEN_COL, purchaseToken);
		values.put(HISTORY_USER_ID_COL, userId);
		values.put(HISTORY_PURCHASE_SERVER_VERIFIED_COL, 0);

		// No _id is supplied, so replace inserts a fresh row and returns its new id, or -1 on
		// error; every new row starts with serverVerified 0.
		return mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
	}

	/**
	 * Sets serverVerified to 1 on the row whose _id matches the given id string.
	 */
	public boolean setPurchaseVerified(String id) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_PURCHASE_SERVER_VERIFIED_COL, 1);

		mDb.update(PURCHASE_HISTORY_TABLE_NAME, values, "_id=?",
				new String[] { id });

		return false;
	}

	/**
	 * Returns every history row, verified or not, and callers filter on serverVerified.
	 */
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
			// Nothing happens for a target version of 1; any other target drops the history table,
			// losing stored purchases, and recreates it empty.
			if (newVersion == 1) {
				return;
			}
			Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: "
					+ newVersion);
			db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
			createPurchaseTable(db);
		}

		private void createPurchaseTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
					+ HISTORY_ROWID_COL + " INTEGER PRIMARY KEY, "
					+ HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_USER_ID_COL + " TEXT, "
					+ HISTORY_ORDER_TOKEN_COL + " TEXT, "
					+ HISTORY_PURCHASE_SERVER_VERIFIED_COL + " INTEGER)");
		}
	}
}
