/*
 * Requests one map chunk from the server and turns the reply into tiles. After the base Connection
 * fetches the raw response on the background thread, the reply's "chunk" object is read; its keys
 * are "x,y" strings. Tiles go into a row-major MapTile array sized by MapConstants.getChunkSize,
 * and missing slots get default tiles. The array is written through MapAdapter.updateDb while
 * still in the background, then handed to updateChunk on the UI thread. equals compares only chunk
 * origins, so two requests for the same chunk count as equal.
 */
package com.brimevio.valor;

import android.graphics.Point;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MapConnection extends Connection {
	private MapTile mChunk[];
	private MapAdapter mAdapter;
	private Point mChunkOrigin;


	public MapConnection(MapAdapter adapter, String action, HashMap<String, Object> body, int chunk_x, int chunk_y)
	{
		super(adapter, "", action, body);
		mAdapter = adapter;
		mChunkOrigin = new Point(chunk_x, chunk_y);
		parseToHash = false;
	}
	public Point getChunkOrigin() {
		return mChunkOrigin;
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		
		if (response != null) {
			
			// The request body must carry the chunk origin as Integer values for my_x and my_y. A
			// chunk near the world edge is smaller: origin (498, 0) gives 2 columns and 6 rows.
			int my_x = (Integer) mBody.get("my_x");
			int my_y = (Integer) mBody.get("my_y");
			Point chunkSize = MapConstants.getChunkSize(new Point(my_x, my_y));
			int rows = chunkSize.y;
			int cols = chunkSize.x;
			mChunk = new MapTile[rows*cols];
			JsonFactory f = new JsonFactory();
			JsonParser jp = null;
			try {
				jp = f.createJsonParser(response);
				jp.nextToken(); // object top-level initializer
				// Only the top-level "chunk" field is read.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String name = jp.getCurrentName();
					if ("chunk".equals(name)) {
						if(jp.nextToken() == JsonToken.START_OBJECT) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String coordinateString = jp.getCurrentName();
								// Only keys that split into exactly two parts become tiles.
								String [] coordStrings = coordinateString.split(",");
								if (coordStrings.length == 2) {
									int tile_x = Integer.parseInt(coordStrings[0]);
									int tile_y = Integer.parseInt(coordStrings[1]);
									JsonToken t = jp.nextToken();
									MapTile tile;
									// A tile value can be a full object, a bare int type, or
									// anything else; the last case yields a default tile.
									if(t == JsonToken.START_OBJECT) {
										tile = new MapTile(tile_x, tile_y, jp);
									}
									else if( t == JsonToken.VALUE_NUMBER_INT )
									{
										int type = jp.getIntValue();
										tile = new MapTile(tile_x, tile_y, type);
									}
									else
									{
										Point coord = new Point( tile_x, tile_y );
										tile = new MapTile( coord );
									}
									
									// Converts world coordinates to a row-major slot. With origin
									// (12, 30), tile "14,31" gives row 1, column 2 and index 1*6+2
									// = 8. Tiles outside the chunk are dropped.
									int row = tile_y - my_y;
									int col = tile_x - my_x;
									if (col >= 0 && row >= 0 && col < cols && row < rows) {
										mChunk[row * cols + col] = tile;
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// ignored; missing tiles are filled in below
			}
			
			if (jp != null) {
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// fill in tiles the response did not contain
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					if (mChunk[r * cols + c] == null) {
						Point t = new Point(my_x + c, my_y + r);
						mChunk[r * cols + c] = new MapTile(t);
					}
				}
			}
			
			mAdapter.updateDb(mChunk);
			
			// The request body is exposed under "body"; MapGLGame.requestAction reads my_x and
			// my_y from it.
			if(mResponse == null) {
				mResponse = new HashMap<String, Object>();
			}
			mResponse.put("body", mBody);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// mChunk is still null here if the response was null, and updateChunk receives that null.
		mAdapter.updateChunk(mChunk);

		super.onPostExecute(null);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MapConnection)) {
			return false;
		}
		return ((MapConnection) obj).mChunkOrigin.equals(this.mChunkOrigin);
	}
}
