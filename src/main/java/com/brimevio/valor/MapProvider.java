/*
 * Stores map tile rows for one game world in a per-world SQLite file and serves them through the
 * ContentProvider query and insert calls. getMapProvider keeps one static provider and one static
 * DatabaseHelper, and rebuilds both when the world id changes. The helper names its file from the
 * static world id, so that id must be set before the helper is built. Rows are written singly by
 * insert or in one transaction by batchInsert, and read back by query. When getProjection is the
 * projection, the *_COLUMN indices match cursor positions. delete and the helper's onUpgrade
 * remove the whole database file, not single rows.
 */
package com.brimevio.valor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MapProvider extends ContentProvider
{
	/**
	 * _ID sits at cursor index 0 in getProjection, which is why the column indices below start at
	 * 1.
	 */
	public final static String ID = "_ID";

	/**
	 * Each column is described by three constants: its name, its position in the getProjection
	 * array and a SQLite type name.
	 */
	public final static String COORDS = "COORDINATES";
	public final static int COORDS_COLUMN = 1;
	public final static String COORDS_TYPE = "TEXT";
	
	public final static String TERRAIN = "TERRAIN"; 
	public final static int TERRAIN_COLUMN = 2;
	public final static String TERRAIN_TYPE = "REAL"; 
	
	public final static String VILLAGE_NAME = "VILLAGE_NAME";
	public final static int VILLAGE_NAME_COLUMN = 3;
	public final static String VILLAGE_NAME_TYPE = "TEXT";
	
	public final static String VILLAGE_ID = "VILLAGE_ID";
	public final static int VILLAGE_ID_COLUMN = 4;
	public final static String VILLAGE_ID_TYPE = "REAL";	
	
	public final static String VILLAGE_POINTS = "VILLAGE_POINTS";
	public final static int VILLAGE_POINTS_COLUMN = 5;
	public final static String VILLAGE_POINTS_TYPE = "REAL";
	
	public final static String IS_BARBARIAN = "IS_BARBARIAN";
	public final static int IS_BARBARIAN_COLUMN = 6;
	public final static String IS_BARBARIAN_TYPE = "REAL";	
	
	public final static String USER_ID = "USER_ID";
	public final static int USER_ID_COLUMN = 7;
	public final static String USER_ID_TYPE = "REAL";	
	
	public final static String TRUCE_ENABLED = "TRUCE_ENABLED";
	public final static int TRUCE_ENABLED_COLUMN = 8;
	public final static String TRUCE_ENABLED_TYPE = "REAL";	

	public final static String CONTINENT = "CONTINENT";
	public final static int CONTINENT_COLUMN = 9;
	public final static String CONTINENT_TYPE = "REAL";		
	
	public final static String CHUNK_COORDS = "CHUNK_COORDS";
	public final static int CHUNK_COORDS_COLUMN = 10;
	public final static String CHUNK_COORDS_TYPE = "TEXT";	
	
	public final static String TILE_ID = "TILE_ID";
	public final static int TILE_ID_COLUMN = 11;
	public final static String TILE_ID_TYPE = "REAL";		
	
	public final static String USER_POINTS = "USER_POINTS";
	public final static int USER_POINTS_COLUMN = 12;
	public final static String USER_POINTS_TYPE = "REAL";		
	
	public final static String LOGIN = "LOGIN";
	public final static int LOGIN_COLUMN = 13;
	public final static String LOGIN_TYPE = "TEXT";		
	
	public final static String HAS_GUILD = "HAS_GUILD";
	public final static int HAS_GUILD_COLUMN = 14;
	public final static String HAS_GUILD_TYPE = "REAL";
		
	public final static String GUILD_POINTS = "GUILD_POINTS";
	public final static int GUILD_POINTS_COLUMN = 15;
	public final static String GUILD_POINTS_TYPE = "REAL";		
	
	public final static String GUILD_TAG = "GUILD_TAG";
	public final static int GUILD_TAG_COLUMN = 16;
	public final static String GUILD_TAG_TYPE = "TEXT";		
	
	public final static String GUILD_NAME = "GUILD_NAME";
	public final static int GUILD_NAME_COLUMN = 17;
	public final static String GUILD_NAME_TYPE = "TEXT";		
	
	public final static String BEGINNERS_PROTECTION = "BEGINNERS_PROTECTION";
	public final static int BEGINNERS_PROTECTION_COLUMN = 18;
	public final static String BEGINNERS_PROTECTION_TYPE = "REAL";	
	
	public final static String GUILD_ID = "GUILD_ID";
	public final static int GUILD_ID_COLUMN = 19;
	public final static String GUILD_ID_TYPE = "REAL";
	
	public final static String TRUCE_ENABLED_TIMESTAMP = "TRUCE_ENABLED_TIMESTAMP";
	public final static int TRUCE_ENABLED_TIMESTAMP_COLUMN = 20;
	public final static String TRUCE_ENABLED_TIMESTAMP_TYPE = "REAL";	
	
	public final static String EXPIRY_TIMESTAMP = "EXPIRY_TIMESTAMP";
	public final static int EXPIRY_TIMESTAMP_COLUMN = 21;
	public final static String EXPIRY_TIMESTAMP_TYPE = "REAL";	
	
	public final static int NUMBER_OF_COLUMNS = 4;
	
	/**
	 * Row URIs are built by appending the new row id to this base; id 42 gives .../Map/42.
	 */
	public static final Uri CONTENT_ID_URI_BASE 
	    = Uri.parse("content://com.brimevio.android.MapProvider/Map/");

	/**
	 * Static state shared by every instance: the current provider and the world id it was built
	 * for. DatabaseHelper reads _worldId to name and to delete its file.
	 */
	private static MapProvider _provider = null;
	private static String _worldId;
	
	/**
	 * Returns the cached provider when the requested world matches the last one; otherwise it
	 * closes the old helper and builds a new provider and helper. The provider must be constructed
	 * first, because its constructor sets _worldId, which the DatabaseHelper constructor reads for
	 * the file name; switching to world "b" uses "mapb.db". worldId must not be null, since equals
	 * is called on it.
	 */
	public static synchronized MapProvider getMapProvider(String worldId, PMActivity ctx)
	{
		if(worldId.equals(_worldId) && _provider != null)
			return _provider;
		
		if(mOpenHelper != null)
			mOpenHelper.close();
		
		_provider = new MapProvider(worldId, ctx);
		mOpenHelper = new DatabaseHelper(ctx);
		
		return _provider;
	}
	
	/**
	 * The platform needs a public no-argument constructor to instantiate a ContentProvider; this
	 * one sets no world id and no helper.
	 */
	public MapProvider()
	{
		
	}
	
	/**
	 * Only records the world id in the shared static field; the context argument is not stored.
	 */
	private MapProvider(String worldId, Context ctx) {
		_worldId = worldId;
	}
	
	/**
	 * Reports success without opening anything; the database helper exists only after
	 * getMapProvider has run.
	 */
	@Override
	public boolean onCreate()
	{
	    getContext();

	    return true;
	}

	/**
	 * This order defines the *_COLUMN constants, from ID at 0 through EXPIRY_TIMESTAMP at 21, for
	 * 22 entries.
	 */
	protected static String[] getProjection() {
		return new String[] {ID,
							COORDS,
							TERRAIN,
							VILLAGE_NAME,
							VILLAGE_ID,
							VILLAGE_POINTS,
							IS_BARBARIAN,
							USER_ID,
							TRUCE_ENABLED,
							CONTINENT,
							CHUNK_COORDS,
							TILE_ID,
							USER_POINTS,
							LOGIN,
							HAS_GUILD,
							GUILD_POINTS,
							GUILD_TAG,
							GUILD_NAME,
							BEGINNERS_PROTECTION,
							GUILD_ID,
							TRUCE_ENABLED_TIMESTAMP,
							EXPIRY_TIMESTAMP
							
		};
	}
	
	/**
	 * Returns null until getMapProvider has created the helper. The first open creates the file
	 * and the table through DatabaseHelper.onCreate. The uri and sortOrder arguments are not
	 * passed to the query.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		if(mOpenHelper == null) return null;
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		// do the query
		return db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/**
	 * Closes the shared static helper, so it affects every MapProvider instance; getMapProvider
	 * must have created the helper first.
	 */
	public void close()
	{
		mOpenHelper.close();
	}
	
	/*
	 * Inserts all rows in one transaction; a failed insert recreates the table
	 * and aborts the whole batch.
	 */
	public Uri[] batchInsert(Uri uri, ContentValues[] values) {
		// One slot per input value, filled in the same order as the inserts.
		Uri[] uris = new Uri[values.length];
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			int i = 0;
			for(ContentValues value : values) {
				// SQLiteDatabase.insert returns -1 on failure instead of throwing; AUTOINCREMENT
				// ids start at 1, so a positive id means the row was stored.
				long rowID = db.insert(TABLE_NAME, null, value);
				
				if (rowID > 0)					 
				{
					Uri _uri = ContentUris.withAppendedId(CONTENT_ID_URI_BASE, rowID);
					uris[i++] = _uri;
				}
				else
				{
					mOpenHelper.onCreate(db);
					// Throwing skips setTransactionSuccessful, so endTransaction in the finally
					// block rolls back the rows already inserted in this batch. With three values
					// where the second fails, the first row is undone and no array is returned.
					throw new SQLException("insert failed: " + uri);		
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return uris;
	}	

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		long rowID = db.insert(TABLE_NAME, null, values);
		
		if (rowID > 0)					 
		{
			Uri _uri = ContentUris.withAppendedId(CONTENT_ID_URI_BASE, rowID);
			return _uri; 
		}
		else
		{					
			throw new SQLException("insert failed: " + uri);
		}
	}	
	
	/*
	 * Ignores the selection and drops the whole map database.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		// onUpgrade does not read the version numbers; it deletes this world's file and closes the
		// shared helper. The method returns 0 whatever was removed.
		mOpenHelper.onUpgrade(db, 1, 2);
		
		return 0;
	}

	/**
	 * Nothing is changed; the method always returns 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs)
	{
		return 0;
	}	
	
	/**
	 * Names its database "map" + world id + ".db" from the static _worldId at construction time.
	 * It keeps the activity for preference writes and for deleting the file.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper
	{	
		PMActivity ctx;
		
		DatabaseHelper(PMActivity _ctx)
		{
			super((Context)_ctx, DATABASE_NAME + _worldId + ".db", null, DATABASE_VERSION);
			ctx = _ctx;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Builds the Map table with an autoincrementing _ID key, followed by the columns in
			// getProjection order.
			db.execSQL(
				"CREATE TABLE " + TABLE_NAME + 
					" (" + 
					ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT," +
					COORDS 					+ " " + COORDS_TYPE				+ "," +
					TERRAIN					+ " " + TERRAIN_TYPE 			+ ", " +
					VILLAGE_NAME 			+ " " + VILLAGE_NAME_TYPE 		+ ", " +
					VILLAGE_ID	 			+ " " + VILLAGE_ID 				+ ", " +
					VILLAGE_POINTS			+ " " + VILLAGE_POINTS 			+ ", " +
					IS_BARBARIAN			+ " " + IS_BARBARIAN 			+ ", " +
					USER_ID					+ " " + USER_ID 				+ ", " +
					TRUCE_ENABLED			+ " " + TRUCE_ENABLED 			+ ", " +
					CONTINENT				+ " " + CONTINENT 				+ ", " +
					CHUNK_COORDS			+ " " + CHUNK_COORDS 			+ ", " +
					TILE_ID					+ " " + TILE_ID 				+ ", " +
					USER_POINTS				+ " " + USER_POINTS 			+ ", " +
					LOGIN					+ " " + LOGIN 					+ ", " +					
					HAS_GUILD				+ " " + HAS_GUILD 				+ ", " +					
					GUILD_POINTS			+ " " + GUILD_POINTS 			+ ", " +					
					GUILD_TAG				+ " " + GUILD_TAG 				+ ", " +					
					GUILD_NAME				+ " " + GUILD_NAME 				+ ", " +					
					BEGINNERS_PROTECTION	+ " " + BEGINNERS_PROTECTION 	+ ", " +
					GUILD_ID				+ " " + GUILD_ID 				+ ", " +
					TRUCE_ENABLED_TIMESTAMP	+ " " + TRUCE_ENABLED_TIMESTAMP	+ ", " +
					EXPIRY_TIMESTAMP 		+ " " + EXPIRY_TIMESTAMP 		+ ");"
	        );

			// Once the table exists, writes the int 1 under "map_db_" plus the delegate's saved
			// world id in the "Settings" preferences. commit writes before onCreate returns.
			SharedPreferences settings = ctx.getSharedPreferences("Settings", 0);
	    	String keyName = String.format("map_db_" + ctx.delegate.getSavedWID());
			
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt(keyName, 1);
	    	editor.commit();
		}

		/**
		 * Deletes the file named after the current static _worldId, then closes the shared helper
		 * through the cached provider, so _provider must already be set.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			ctx.deleteDatabase(DATABASE_NAME + _worldId + ".db");
			
			_provider.close();
		}
	}
	
	/**
	 * Shared by all provider instances and replaced by getMapProvider on each world switch.
	 */
	private static DatabaseHelper mOpenHelper;
	/**
	 * The table name matches the Map path segment of CONTENT_ID_URI_BASE.
	 */
	private static final String TABLE_NAME = "Map";
	private static final String DATABASE_NAME = "map";
	private static final int DATABASE_VERSION = 1;
}
