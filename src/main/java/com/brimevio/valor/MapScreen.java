package com.brimevio.valor;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import com.badlogic.androidgames.framework.Input.TouchEvent;
import com.badlogic.androidgames.framework.Screen;
import com.badlogic.androidgames.framework.impl.GLGraphics;

import java.util.HashMap;
import java.util.List;

/**
 * The world map screen of MapGLGame. It keeps one MapScreenTile for every tile in view around the
 * center, asks the game (and through it MapAdapter) for the chunks that cover them, and fills the
 * tiles as the chunks arrive. Dragging moves the center. A tap selects a tile; on a village it
 * enters the player's own city or opens the details of any other one, and a long press sends
 * troops to the village.
 */
public class MapScreen extends Screen {
	// Edge of one tile in pixels at compatibility ratio 1
	private static final float TILE_SIZE = 50.0f;
	// A press held at least this long, without dragging, sends troops instead of opening the village
	private static final long LONG_PRESS_MS = 500L;
	// Lowest village points of each building tier, used when the world sends no mapping
	private static final int[] DEFAULT_POINT_MAP = {0, 300, 1000, 3000, 9000};
	private static final String LOAD_METRIC = "load_ms";

	private MapGLGame mGame;
	private int mCenterX;
	private int mCenterY;
	private final float mTileSize;
	private final int mHalfCols;
	private final int mHalfRows;
	private final int mCols;
	private final int mRows;
	// Row-major, mCols x mRows tiles, the center tile in the middle
	private MapScreenTile[] mTiles;
	private MapScreenTile mSelectedTile;
	// Time each missing chunk in view was asked for, keyed by chunk origin
	private HashMap<Point, ChunkMetric> mChunkMetrics;

	private boolean mTouching;
	private boolean mDragging;
	private int mTouchStartX;
	private int mTouchStartY;
	private long mTouchStartTime;
	private int mDragCenterX;
	private int mDragCenterY;

	/**
	 * @param rand_mapping the world's "village_point_mapping": building tier ("0" to "4") to the
	 *        village points above which a village shows that tier. Null or missing tiers take the
	 *        defaults.
	 */
	public MapScreen(MapGLGame game, int centerX, int centerY, HashMap<String,Object> rand_mapping) {
		mGame = game;
		mCenterX = MapConstants.legalCoordinate(centerX);
		mCenterY = MapConstants.legalCoordinate(centerY);
		MapScreenTile.setPointMap(getPointMap(rand_mapping));
		mChunkMetrics = new HashMap<Point, ChunkMetric>();

		// enough tiles to cover the whole display from the center, and one more on each side
		mTileSize = TILE_SIZE * CompatibilityTester.compatibilityRatio;
		DisplayMetrics metrics = game.getResources().getDisplayMetrics();
		mHalfCols = (int)(metrics.widthPixels / (2 * mTileSize)) + 1;
		mHalfRows = (int)(metrics.heightPixels / (2 * mTileSize)) + 1;
		mCols = 2 * mHalfCols + 1;
		mRows = 2 * mHalfRows + 1;

		mTiles = new MapScreenTile[mCols * mRows];
		placeTiles();
	}

	private static int[] getPointMap(HashMap<String,Object> rand_mapping) {
		int[] pointMap = new int[MapScreenTile.NUMBER_TIERS];
		for (int i = 0; i < pointMap.length; i++) {
			Object points = rand_mapping != null ? rand_mapping.get(Integer.toString(i)) : null;
			pointMap[i] = points != null ? Integer.parseInt(points.toString()) : DEFAULT_POINT_MAP[i];
		}
		return pointMap;
	}

	/**
	 * Gives every screen tile the world coordinates of its place around the center, wrapped into
	 * the world, and clears what it showed.
	 */
	private void placeTiles() {
		int left = mCenterX - mHalfCols;
		int top = mCenterY - mHalfRows;
		for (int row = 0; row < mRows; row++) {
			for (int col = 0; col < mCols; col++) {
				int x = MapConstants.legalCoordinate(left + col);
				int y = MapConstants.legalCoordinate(top + row);
				int i = row * mCols + col;
				if (mTiles[i] == null) {
					mTiles[i] = new MapScreenTile(x, y);
				} else {
					mTiles[i].reset(x, y);
				}
			}
		}
		mSelectedTile = null;
	}

	/**
	 * Asks for every chunk in view. Chunks MapAdapter holds come back at once through
	 * processChunk; the others come from the local database or the server later.
	 */
	private void requestChunks() {
		long now = System.currentTimeMillis();
		for (MapScreenTile tile : mTiles) {
			if (tile.getMapTile() == null) {
				Point origin = new Point(tile.getWorldCoordX(), tile.getWorldCoordY());
				MapConstants.convertTileToChunk(origin);
				if (!mChunkMetrics.containsKey(origin)) {
					mChunkMetrics.put(origin, new ChunkMetric(LOAD_METRIC, now));
				}
			}
		}
		int left = MapConstants.legalCoordinate(mCenterX - mHalfCols);
		int top = MapConstants.legalCoordinate(mCenterY - mHalfRows);
		mGame.processChunksBetweenTiles(new Point(left, top), new Point(left + mCols - 1, top + mRows - 1));
	}

	/**
	 * Puts the chunk's tiles on the screen tiles with the same coordinates. Tiles out of view are
	 * skipped.
	 */
	public void processChunk(MapTile[] chunk, Point chunk_origin) {
		if (mTiles == null) {
			return;
		}
		for (MapTile mapTile : chunk) {
			if (mapTile == null) {
				continue;
			}
			MapScreenTile tile = getScreenTile(mapTile.getWorldCoordX(), mapTile.getWorldCoordY());
			if (tile != null) {
				tile.modifyTile(mapTile);
			}
		}

		ChunkMetric metric = mChunkMetrics.remove(chunk_origin);
		if (metric != null) {
			metric.setDifference(LOAD_METRIC, System.currentTimeMillis());
			Log.d("MAP", "chunk " + chunk_origin.x + "," + chunk_origin.y + " " + metric);
		}
	}

	/**
	 * The screen tile showing world tile (x,y), or null when it is out of view.
	 */
	public MapScreenTile getScreenTile(int x, int y) {
		if (mTiles == null) {
			return null;
		}
		int col = MapConstants.legalCoordinate(x - (mCenterX - mHalfCols));
		int row = MapConstants.legalCoordinate(y - (mCenterY - mHalfRows));
		if (col >= mCols || row >= mRows) {
			return null;
		}
		return mTiles[row * mCols + col];
	}

	/**
	 * Centers the map on (x,y), wrapped into the world (e.g. 600 becomes 100), and loads what
	 * comes into view.
	 */
	public void updateCenterPoint(int x, int y) {
		mCenterX = MapConstants.legalCoordinate(x);
		mCenterY = MapConstants.legalCoordinate(y);
		placeTiles();
		mChunkMetrics.clear();
		mGame.updateLocation(new Point(mCenterX, mCenterY));
		requestChunks();
	}

	/**
	 * Clears the tiles and loads the chunks in view again, after MapAdapter dropped its chunks.
	 */
	public void refreshScreen() {
		if (mTiles == null) {
			return;
		}
		placeTiles();
		mChunkMetrics.clear();
		requestChunks();
	}

	public void destroyTiles() {
		if (mTiles != null) {
			for (MapScreenTile tile : mTiles) {
				if (tile != null) {
					tile.destroyTile();
				}
			}
		}
		mTiles = null;
		mSelectedTile = null;
		mChunkMetrics.clear();
	}

	@Override
	public void update(float deltaTime) {
		List<TouchEvent> events = mGame.getInput().getTouchEvents();
		for (TouchEvent event : events) {
			// only the first finger moves or taps the map
			if (event.pointer != 0) {
				continue;
			}
			switch (event.type) {
				case TouchEvent.TOUCH_DOWN:
					mTouching = true;
					mDragging = false;
					mTouchStartX = event.x;
					mTouchStartY = event.y;
					mTouchStartTime = event.time;
					mDragCenterX = mCenterX;
					mDragCenterY = mCenterY;
					break;
				case TouchEvent.TOUCH_DRAGGED:
					if (!mTouching) {
						break;
					}
					int dx = event.x - mTouchStartX;
					int dy = event.y - mTouchStartY;
					// a move of less than a quarter tile still counts as a tap
					if (!mDragging && Math.abs(dx) < mTileSize / 4 && Math.abs(dy) < mTileSize / 4) {
						break;
					}
					mDragging = true;
					// the map follows the finger: dragging right brings the tiles on the left into view
					int newX = MapConstants.legalCoordinate(mDragCenterX - Math.round(dx / mTileSize));
					int newY = MapConstants.legalCoordinate(mDragCenterY - Math.round(dy / mTileSize));
					if (newX != mCenterX || newY != mCenterY) {
						updateCenterPoint(newX, newY);
					}
					break;
				case TouchEvent.TOUCH_UP:
					if (mTouching && !mDragging) {
						touchTile(getTileAtPixel(event.x, event.y), event.time - mTouchStartTime >= LONG_PRESS_MS);
					}
					mTouching = false;
					mDragging = false;
					break;
			}
		}
	}

	/**
	 * The center tile is drawn in the middle of the game's view.
	 */
	private MapScreenTile getTileAtPixel(int px, int py) {
		GLGraphics graphics = mGame.getGLGraphics();
		int col = (int)Math.floor((px - graphics.getWidth() / 2.0f) / mTileSize + 0.5f);
		int row = (int)Math.floor((py - graphics.getHeight() / 2.0f) / mTileSize + 0.5f);
		if (Math.abs(col) > mHalfCols || Math.abs(row) > mHalfRows) {
			return null;
		}
		return getScreenTile(mCenterX + col, mCenterY + row);
	}

	/**
	 * Selects the tile and shows its location. On a loaded village a long press sends troops;
	 * a tap enters the player's own city or asks the server for any other city's details
	 * (barbarian, guild, ally, NAP, enemy or unaligned alike).
	 */
	private void touchTile(MapScreenTile tile, boolean longPress) {
		if (tile == null) {
			return;
		}
		if (mSelectedTile != null) {
			mSelectedTile.selector = -1;
		}
		tile.selector = 0;
		mSelectedTile = tile;
		mGame.updateLocation(tile.getCoords());

		MapTile mapTile = tile.getMapTile();
		if (mapTile == null || mapTile.isTerrain() || mapTile.getVillageName() == null) {
			return;
		}
		if (longPress) {
			mGame.sendTroops(tile.getStringCoords(), mapTile.isBarbarian());
		} else if (mapTile.isUsersVillage()) {
			mGame.callJumpToVillage(mapTile.getVillageId());
		} else {
			mGame.callVillageForEnter(tile.getStringCoords(), mapTile.getVillageId());
		}
	}

	@Override
	public void resume() {
		if (mTiles == null) {
			return;
		}
		mGame.updateLocation(new Point(mCenterX, mCenterY));
		requestChunks();
	}

	/**
	 * Chunk requests still queued or running are dropped; resume asks again for what is missing.
	 */
	@Override
	public void pause() {
		mGame.cancelConnections();
	}
}
