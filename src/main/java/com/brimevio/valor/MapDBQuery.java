/*
 * Loads one chunk from local storage with MapAdapter.buildChunkFromDb on a worker thread, then
 * passes itself and the tiles to onDBQueryFinished on the UI thread. Like MapConnection, queries
 * compare equal when their chunk origins match.
 */
package com.brimevio.valor;

import android.graphics.Point;
import android.os.AsyncTask;

public class MapDBQuery extends AsyncTask<Void, Void, MapTile[]> {
	private MapAdapter mAdapter;
	private Point mChunkOrigin;

	public MapDBQuery(MapAdapter adapter, Point chunkOrigin) {
		mAdapter = adapter;
		mChunkOrigin = chunkOrigin;
	
	}
	
	public Point getChunkOrigin() {
		return mChunkOrigin;
	}

	@Override
	protected MapTile[] doInBackground(Void... params) {
		MapTile [] chunk = mAdapter.buildChunkFromDb(mChunkOrigin.x, mChunkOrigin.y);
		return chunk;
	}
	
	@Override
	protected void onPostExecute(MapTile [] chunk) {
		mAdapter.onDBQueryFinished(this,chunk);	
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MapDBQuery)) {
			return false;
		}
		return ((MapDBQuery) obj).mChunkOrigin.equals(this.mChunkOrigin);
	}
}
