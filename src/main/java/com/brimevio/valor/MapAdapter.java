/*
 * Supplies map chunks, arrays of MapTile, from an in-memory cache keyed by chunk origin. Data
 * comes first from the local map database and then from the server. getChunk returns the cached
 * chunk or null, and on a miss it queues a MapDBQuery. onDBQueryFinished either caches a fresh
 * database chunk and calls updateData itself, or falls back to a MapConnection. Database queries
 * and connections each wait in a FIFO queue and at most 9 of each run at once. Each finish
 * callback removes its entry from the running list and drains its queue.
 */
package com.brimevio.valor;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

public class MapAdapter extends Adapter
{
	//chunk parameters
	public static final int CHUNK_SIZE = 36;
	/**
	 * 14,400,000 ms is four hours, the longest a chunk read from the database is used without
	 * going to the server.
	 */
	public static final long MAX_CHUNK_AGE = 14400000L;

	private HashMap<Point, MapTile[]> mChunks;

	/**
	 * Callers get null until a chunk is loaded and must ask again later. A new database query is
	 * queued only when no query, queued or running, and no connection for the same origin is
	 * already pending, so repeated calls for one missing chunk start one lookup. The list checks
	 * rely on MapDBQuery equality.
	 */
	protected synchronized MapTile[] getChunk(Point p)
	{
		if(mChunks == null)
		{
			mChunks = new HashMap<Point, MapTile[]>();
		}
		MapTile[] chunk = mChunks.get(p);

		if(chunk == null)
		{
			MapDBQuery query = new MapDBQuery(this, p);
			if(!mDBQueries.contains(query) && !mDBQueriesQueue.contains(query) && !listContainsChunk(mConnectionQueue, p) && !listContainsChunk(mConnections, p))
			{
				mDBQueriesQueue.add(query);
				processDBQueryQueue();
			}
		}
		return chunk;
	}
	
	private boolean listContainsChunk(ArrayList<MapConnection> list, Point chunkOrigin)
	{
		// Connections are matched by chunk origin alone.
		for (MapConnection existingConnection : list) {
			if (existingConnection.getChunkOrigin().equals(chunkOrigin)) {
				return true;
			}
		}
		
		return false;
	}

	private static final int MAX_MAP_CONNECTIONS = 9;
	private static final int MAX_DB_QUERIES = 9;

	private ArrayList<MapConnection> mConnections, mConnectionQueue;
	private ArrayList<MapDBQuery> mDBQueries, mDBQueriesQueue;

	public boolean findingChunk()
	{
		// This is true while any lookup for any chunk is waiting or running.
		return !mDBQueries.isEmpty() || !mDBQueriesQueue.isEmpty() || !mConnectionQueue.isEmpty() || !mConnections.isEmpty();
	}
	
	private static MapTile createTileFromCursorPosition(Cursor cursor)
	{
		// Column 1 holds coordinates as "x,y". The fields read from columns 2 to 21 mirror the
		// values that updateDb writes.
		String[] chunkCoords = cursor.getString(1).split(",");
		int x = Integer.parseInt(chunkCoords[0]);
		int y = Integer.parseInt(chunkCoords[1]);
		Point pos = new Point(x, y);
		
		MapTile mt = new MapTile(pos);
		mt.setTerrain(cursor.getInt(2));
		mt.setVillageName(cursor.getString(3));
		mt.setVillageId(cursor.getInt(4));
		mt.setVillagePoints(cursor.getInt(5));
		mt.setIsBarbarian(cursor.getInt(6) == 1);
		mt.setUserId(cursor.getInt(7));
		mt.setTruceEnabled(cursor.getInt(8) == 1);
		mt.setContinent(cursor.getInt(9));
		mt.setChunkCoords(cursor.getString(10));
		mt.setTileId(cursor.getInt(11));
		mt.setUserPoints(cursor.getInt(12));
		mt.setLogin(cursor.getString(13));
		mt.setHasGuild(cursor.getInt(14) == 1);
		mt.setGuildPoints(cursor.getInt(15));
		mt.setGuildTag(cursor.getString(16));
		mt.setGuildName(cursor.getString(17));
		mt.setBegProtection(cursor.getInt(18));
		mt.setGuildId(cursor.getInt(19));
		mt.setTruceEnabledTS(cursor.getInt(20));
		mt.setExpiration(cursor.getLong(21));
		
		return mt;
	}

	private final PMActivity mCtx;

	public MapAdapter(PMActivity ctx)
	{
		super(ctx);
		mCtx = ctx;
		mChunks = null;
		
		mDBQueriesQueue = new ArrayList<MapDBQuery>();
		mDBQueries = new ArrayList<MapDBQuery>(MAX_DB_QUERIES);
		mConnections = new ArrayList<MapConnection>(MAX_MAP_CONNECTIONS);
		mConnectionQueue = new ArrayList<MapConnection>();

	}
	
	//return whole chunk, null if the db does not hold all of its tiles
	public MapTile[] buildChunkFromDb(int chunkX, int chunkY)
	{
		Uri baseUri = MapProvider.CONTENT_ID_URI_BASE;
		MapProvider mp = MapProvider.getMapProvider(mCtx.delegate.getSavedWID(),mCtx);
		// The query selects every row whose CHUNK_COORDS text is "chunkX,chunkY".
		Cursor cursor = mp.query(baseUri, MapProvider.getProjection(), "CHUNK_COORDS=?", new String[] {chunkX + "," + chunkY}, null);
		MapTile[] rval = null;
		
		if( cursor != null && cursor.getCount() > 0 )
		{
			Point realChunkSize = MapConstants.getChunkSize(new Point(chunkX, chunkY));
			int expectedNumberOfTiles = realChunkSize.x * realChunkSize.y;
			int tilesOutOfBounds = 0;
			
			MapTile[] tiles = new MapTile[expectedNumberOfTiles];
			while(cursor.moveToNext())
			{
				MapTile tile = createTileFromCursorPosition(cursor);
				Point coords = tile.getCoords();
				int xOffset = coords.x - chunkX;
				if(xOffset < 0)
				{
					// Negative offsets are shifted up by 500 before indexing.
					xOffset += 500;
				}
				int yOffset = coords.y - chunkY;
				if(yOffset < 0)
				{
					yOffset += 500;
				}
				// Tiles are stored row by row. If the chunk is 36 wide, a tile at (40,3) in the
				// chunk at (36,0) has offsets 4 and 3 and lands at index 3*36+4 = 112.
				int arrIndex = yOffset * realChunkSize.x + xOffset;
				if(arrIndex < 0 || arrIndex >= tiles.length)
				{
					tilesOutOfBounds++;
					continue;
				}
				tiles[arrIndex] = tile;
			}
			
			// The array is returned only when enough in-bounds rows were found to fill the
			// expected size; otherwise the result is null and the caller goes to the server.
			if(cursor.getCount() - tilesOutOfBounds >= expectedNumberOfTiles)
			{
				rval = tiles;
			}
		}
		
		if(cursor != null)
		{
			cursor.close();
		}
		return rval;
	}
	
	@Override
	public void onConnectionFinished(Connection connection)
	{
		// Only connections still tracked as running trigger a drain. Those that cancelConnections
		// already removed do nothing here.
		if (mConnections.remove(connection))
		{
			processConnectionQueue();
		}
	}
	
	public void onDBQueryFinished(MapDBQuery query, MapTile[] chunk)
	{
		if (mDBQueries.remove(query))
		{
			processDBQueryQueue();
		}
		
		Point chunkOrigin = query.getChunkOrigin();
		
		// A null chunk or an expired chunk falls through to a server request for the same origin.
		if (chunk != null && !isChunkExpired(chunk))
		{
			updateChunk(chunk);
			
			// Normally updateData is called when a connection finishes, but since we're getting the chunk from the local db we have to call it ourselves...
			HashMap<String, Object> data = new HashMap<String, Object>();
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("my_x", chunkOrigin.x);
			body.put("my_y", chunkOrigin.y);
			body.put("skip_error", 1);
			data.put("body", body);
			updateData(data, true);
		}
		else
		{
			callServerUpdateData(chunkOrigin.x, chunkOrigin.y);
		}
	}
	
	private boolean isChunkExpired(MapTile[] chunk)
	{
		if (chunk == null)
			return true;
		
		// The age comes from the first tile's expiration timestamp only. Chunks of zero or one
		// tile always count as expired.
		if (chunk.length > 1)
		{
			long expire = chunk[0].getExpiration();
			long current = System.currentTimeMillis();
			long chunkAge = current - expire;
			return (chunkAge > MAX_CHUNK_AGE);
		}
		else
		{
			return true;
		}
	}
	
	public void updateChunk(MapTile[] chunk)
	{
		if(chunk == null || chunk.length == 0)
		{
			return;
		}
		// After resetModel the cache is null and results are dropped until getChunk recreates the
		// map.
		if(mChunks != null)
		{
			// The chunk is keyed by its first tile's coordinates, which must equal the origin that
			// getChunk looks up.
			mChunks.put(chunk[0].getCoords(), chunk);
		}
	}

	//the tiles of one chunk
	protected void updateDb(MapTile[] chunk)
	{
		ContentValues[] cvs = new ContentValues[chunk.length];
		MapProvider mp = MapProvider.getMapProvider(mCtx.delegate.getSavedWID(),mCtx);
		int i = 0;
		Uri baseUri = MapProvider.CONTENT_ID_URI_BASE;
		
		for(MapTile tile : chunk)
		{
			ContentValues cv = new ContentValues();
			cv.put("COORDINATES", Integer.toString(tile.getCoords().x) + "," + Integer.toString(tile.getCoords().y));
			cv.put("TERRAIN", tile.getTerrainType());
			cv.put("VILLAGE_NAME", tile.getVillageName());
			cv.put("VILLAGE_ID", tile.getVillageId());
			cv.put("VILLAGE_POINTS", tile.getVillagePoints());
			cv.put("IS_BARBARIAN", tile.isBarbarian());
			cv.put("USER_ID", tile.getUserId());
			cv.put("TRUCE_ENABLED", tile.isTruceEnabled());
			cv.put("CONTINENT", tile.getContinent());
			cv.put("CHUNK_COORDS", tile.getChunkCoords());
			cv.put("TILE_ID", tile.getTileId());
			cv.put("USER_POINTS", tile.getUserPoints());
			cv.put("LOGIN", tile.getLogin());
			cv.put("HAS_GUILD", tile.hasGuild());
			cv.put("GUILD_POINTS", tile.getGuildPoints());
			cv.put("GUILD_TAG", tile.getGuildTag());
			cv.put("GUILD_NAME", tile.getGuildName());
			cv.put("BEGINNERS_PROTECTION", tile.getBeginnersProtection());
			cv.put("GUILD_ID", tile.getGuildId());
			cv.put("TRUCE_ENABLED_TIMESTAMP", tile.getTruceEnabledTimestamp());
			cv.put("EXPIRY_TIMESTAMP", tile.getExpiration());
			cvs[i++] = cv;
		}
		// All tiles of the chunk are written in a single batch insert.
		mp.batchInsert(baseUri, cvs);
	}
	
	//clear in-memory chunks
	protected void resetModel()
	{
		mChunks = null;
	}
	
	private void callServerUpdateData(int chunkX, int chunkY)
	{
		//add a connection to get new data from the server
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("my_x", chunkX);
		body.put("my_y", chunkY);
		body.put("skip_error", 1);

		//server address
		SharedPreferences settings = mCtx.getSharedPreferences("Settings", 0);
		// The endpoint is the saved "base_server" setting with "maps" appended.
		String serverAddress = settings.getString("base_server", "") + "maps";

		//call the server to load updated chunk information
		MapConnection mc = new MapConnection(this, serverAddress, body, chunkX, chunkY);
		// A duplicate connection, by MapConnection equality, is not queued again. The queue is
		// still drained in either case.
		if (!mConnections.contains(mc) && !mConnectionQueue.contains(mc))
		{
			mConnectionQueue.add(mc);
		}
		processConnectionQueue();
	}

	private void processConnectionQueue()
	{
		// Connections start oldest first, and only while fewer than MAX_MAP_CONNECTIONS are
		// running.
		while (mConnectionQueue.size() > 0 && mConnections.size() < MAX_MAP_CONNECTIONS)
		{
			// Take the oldest queued connection
			MapConnection connection = mConnectionQueue.remove(0);
			// Add to in progress list
			mConnections.add(connection);
			connection.execute(new Void[0]);
		}
	}
	
	private void processDBQueryQueue()
	{
		// Queries follow the same oldest-first rule, capped by MAX_DB_QUERIES.
		while (mDBQueriesQueue.size() > 0 && mDBQueries.size() < MAX_DB_QUERIES)
		{
			MapDBQuery query = mDBQueriesQueue.remove(0);
			mDBQueries.add(query);
			query.execute(new Void[0]);
		}
	}
	
	/*
	 * Clears out any queued data connections and cancels running ones.
	 */
	public void cancelConnections()
	{
		// Queued connections are simply dropped. Running ones are removed first and then
		// cancelled, so a late onConnectionFinished does not start new ones. Database queries are
		// left running.
		mConnectionQueue.clear();
		while (!mConnections.isEmpty())
		{
			mConnections.remove(mConnections.size()-1).cancel(false); // Don't interrupt a connection in progress.
		}
	}
}
