/*
 * Geometry helpers for a 500 by 500 tile world with wrapping coordinates, split into 6 by 6 chunks
 * and 100 by 100 continents. The class also holds mutable static fields for the signed-in user's
 * id, guild relations, rally events and truce map; MapGLGame fills these in onCreate and onResume.
 */
package com.brimevio.valor;

import android.graphics.Point;

import java.util.HashMap;

public final class MapConstants {
	public static final int WORLD_TILE_SIZE = 500;

	public static final int TILES_ON_SIDE_OF_CHUNK = 6;

	public static final int NUMBER_OF_TILES_IN_SUBSTRATE = 3600;
	public static final int TILES_ON_SIDE_OF_SUBSTRATE = 60;
	public static final int CHUNK_SIZE = TILES_ON_SIDE_OF_CHUNK * TILES_ON_SIDE_OF_CHUNK;
	public static final int CONTINENT_SIZE = 100;
	public static int user_id; 
	public static GuildModel [] _allies; 
	public static GuildModel [] _enemies; 
	public static GuildModel [] _naps; 
	public static int _user_guild_id;
	public static RallyEvent [] _rally_events;
	public static HashMap<String,Boolean> _truce;
	/**
	 * Wraps any int into 0..499: -3 becomes 497, and 1003 becomes 3.
	 */
	static int legalCoordinate(int coordinate) {
		int legal = coordinate % WORLD_TILE_SIZE;
		// Java's % keeps the sign of the dividend
		if (legal < 0)
			legal += WORLD_TILE_SIZE;
		return legal;
	}
	
	/**
	 * Applies the same wrap to both axes in place.
	 */
	static void normalizeCoordinate(Point coordinate) {
		coordinate.x = coordinate.x % WORLD_TILE_SIZE;
		if (coordinate.x < 0)
			coordinate.x += WORLD_TILE_SIZE;
		coordinate.y = coordinate.y % WORLD_TILE_SIZE;
		if (coordinate.y < 0)
			coordinate.y += WORLD_TILE_SIZE;
	}
	
	/**
	 * The string must be "x,y". Fewer parts or non-numeric text throw an exception.
	 */
	public static Point stringToPointCoord(String coordinate) {
		String [] coords = coordinate.split(",");
		int x = Integer.parseInt(coords[0]);
		int y = Integer.parseInt(coords[1]);
		return new Point(x,y);
	}
	
	public static Point convertTileToChunk(String coordinate) {
		Point tile = stringToPointCoord(coordinate);
		convertTileToChunk(tile);
		return tile;
	}
	
	/**
	 * Snaps a tile in place to its chunk origin. Values just above 500 are shifted down one world
	 * width only for the remainder, so (14, 31) becomes (12, 30) and x = 505 becomes 500.
	 */
	static void convertTileToChunk(Point tile) {
		int x = tile.x;
		x = (x <= WORLD_TILE_SIZE) ? x : x - WORLD_TILE_SIZE; //wrap around if x > 500
		int y = tile.y;
		y = (y <= WORLD_TILE_SIZE) ? y : y - WORLD_TILE_SIZE; 
		tile.x -= x % TILES_ON_SIDE_OF_CHUNK;
		tile.y -= y % TILES_ON_SIDE_OF_CHUNK;
	}
	
	/**
	 * 500 is not a multiple of 6, so the last chunk on each axis is partial. Origin x = 498 gives
	 * min(2, 6) = 2 columns. The result is returned as (cols, rows).
	 */
	static Point getChunkSize(Point origin) {
		
		  int rows = Math.min((WORLD_TILE_SIZE) - origin.y , TILES_ON_SIDE_OF_CHUNK);
		  int cols = Math.min((WORLD_TILE_SIZE) - origin.x , TILES_ON_SIDE_OF_CHUNK);

		  return new Point(cols,rows);
	}
	
	/**
	 * Drops the remainder on each axis and numbers continents ten per row. For example, (250, 130)
	 * gives 2 + 1*10 = 12.
	 */
	static int continentAtCoordinate(int x, int y) {
	  int col = x - (x % CONTINENT_SIZE);
	  int row = y - (y % CONTINENT_SIZE);
	  return (col / CONTINENT_SIZE) + ((row / CONTINENT_SIZE) * 10);
	}
}
