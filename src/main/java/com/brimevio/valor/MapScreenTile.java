/*
 * Holds the drawing state of one on-screen map cell tied to world coordinates. reset moves a
 * reused cell to new coordinates and clears its index fields. modifyTile then copies data from a
 * MapTile with the same coordinates and picks either a terrain index or, for a village, a building
 * index from point thresholds plus a relationship offset. setPointMap must be called before any
 * village tile is applied, because setBuilding reads the shared thresholds.
 */
package com.brimevio.valor;

import android.graphics.Point;

public class MapScreenTile
{
	/**
	 * The relationship offsets in setBuilding step by 5, matching this count of tiers.
	 */
	public final static int NUMBER_TIERS = 5;
	
	public float x;
	public float y;
	
	private boolean mIsBarbarian     = false;
	private boolean mHasGuild        = false;
	
	public int selector = -1;
	public int grass = 0;
	public int building = -1;
	public int flag = -1;
	public int rally = -1;
	public int beginnersProtection = -1;
	public int mountain = -1;
	public int mTerrain = -1;
	public int regionDivider = -1;
	public boolean truce = false;
	private int mVillageID;
	
	private int worldCoordX;
	private int worldCoordY;
	
	private MapTile mMapTile;
	
	private String stringRep;
	
	/**
	 * Village point thresholds shared by all tiles; setBuilding treats each array index as a tier.
	 */
	private static int[] sPointMap;
	
	public static void setPointMap(int[] pointMap) {
		sPointMap = pointMap;
	}
	
	/**
	 * Coordinates -1,-1 mark an unbound cell; regionDivider stays -1 and stringRep stays null
	 * here.
	 */
	public MapScreenTile()
	{
		worldCoordX = -1;
		worldCoordY = -1;
	}
	
	public MapScreenTile(int x, int y)
	{
		worldCoordX = x;
		worldCoordY = y;

		setRegionDivider();
		
		stringRep = "-1";
	}
	
	/**
	 * truce, mVillageID, mIsBarbarian and mHasGuild are not cleared here; they keep their values
	 * until a later village tile sets them.
	 */
	public void reset(int x, int y)
	{
		worldCoordX = x;
		worldCoordY = y;
		
		setRegionDivider();
		
		grass = 0;
		building = -1;
		flag = -1;
		rally = -1;
		mountain = -1;
		selector = -1;
		mTerrain = -1;
		mMapTile = null;
		beginnersProtection = -1;
	}
	
	public void destroyTile()
	{
		mMapTile = null;
	}
	
	/**
	 * For cells on 100-unit region edges: x % 100 of 0 with y % 100 of 99 gives 2, only the x test
	 * gives 0, only the y test gives 1, and neither gives -1. So (300,199) gives 2 and (301,199)
	 * gives 1.
	 */
	private void setRegionDivider()
	{
		if(worldCoordX % 100 == 0)
		{
			if(worldCoordY % 100 == 99)
				regionDivider = 2;
			else
				regionDivider = 0;
		}
		else
		{
			if(worldCoordY % 100 == 99)
				regionDivider = 1;
			else
				regionDivider = -1;
		}
	}
	
	@Override
	public String toString()
	{
		return "Coords: " + worldCoordX + ", " + worldCoordY + " | " + mMapTile;
	}
	
	/**
	 * Returns false and changes nothing when the MapTile's coordinates differ; every accepted tile
	 * sets grass to 1.
	 */
	public boolean modifyTile(MapTile mapTile)
	{
		if(mapTile.getWorldCoordX() != worldCoordX || mapTile.getWorldCoordY() != worldCoordY) return false;
	
		mMapTile = mapTile;
		grass = 1;
		
		if(mapTile.isTerrain()) {
			// map server terrain codes to terrain sprite indices
			switch(mapTile.getTerrainType()) {
				case 0:
					mTerrain = 0;
					break;
				case 1:
					mTerrain = 1;
					break;
				case 2:
					mTerrain = 2;
					break;
				case 3:
					mTerrain = 3;
					break;
				// Codes 0–3 keep their value and 12, 22 … 82 map to 4–11, so 42 becomes 7; any
				// other code gives -1.
				case 12:
					mTerrain = 4;
					break;
				case 22:
					mTerrain = 5;
					break;
				case 32:
					mTerrain = 6;
					break;
				case 42:
					mTerrain = 7;
					break;
				case 52:
					mTerrain = 8;
					break;
				case 62:
					mTerrain = 9;
					break;
				case 72:
					mTerrain = 10;
					break;
				case 82:
					mTerrain = 11;
					break;
				default:
					mTerrain = -1;
					break;
			}
			
			building = -1;
		} else if(mapTile.getVillageName() != null) {
				// A non-null village name marks a village tile, and mVillageID is updated only on
				// this path.
				mTerrain = -1;
				
				mVillageID = mapTile.getVillageId();
				
				setBuilding(
					mapTile.getVillagePoints(),
					mapTile.isBarbarian(),
					mapTile.getGuildId(),
					mapTile.isUsersVillage(),
					mapTile.isAlly(),
					mapTile.isEnemy(),
					mapTile.isNap(),
					mapTile.getRallySymbol(),
					mapTile.isTruceEnabled(),
					mapTile.getBeginnersProtection(),
					mapTile.hasGuild()
					);					
		}
		else {
			mTerrain = -1;
			building = -1;
		}

		return true;
	}
	
	/**
	 * Scans thresholds from the highest index down and keeps the first index whose threshold is
	 * below the points. With thresholds {0,300,1000,3000,9000}, 1500 points gives tier 2, and for
	 * an ally building 17. Offsets are checked in order: barbarian, ally, isNap, enemy, then own
	 * guild (a positive id equal to MapConstants._user_guild_id).
	 */
	private void setBuilding(int villagePoints, boolean isBarbarian, int guild_id, boolean isPlayerVillage, boolean isAlly, boolean isEnemy, boolean isNap, int rallySymbol, boolean isTruceEnabled, int beginnersProtectionState, boolean _hasGuild)
	{
		// tier from village points
		for(int i=sPointMap.length-1; i >= 0; i--)
		{
			if(villagePoints > sPointMap[i])
			{
				building = i;
				break;
			}
		}
		
		// offset by relationship to the player
		if(isBarbarian)
		{
			building += 0;
		}  	
		else if(isAlly)
		{
			building += 15;
		}
		else if(isNap)
		{
			building += 20;
		}
		else if(isEnemy)
		{
			building += 25;
		}
		else if(guild_id == MapConstants._user_guild_id && guild_id > 0)
		{
			building += 10;
		}
		else
		{	
			building += 5;
		}

		mIsBarbarian = isBarbarian;
		// A negative guild id forces mHasGuild to false, whatever flag was passed.
		mHasGuild = (guild_id < 0) ? false : _hasGuild;
		
		flag = (isPlayerVillage) ? 0 : -1;
		
		rally = rallySymbol;
		truce = isTruceEnabled;
		
		// Only state 1 gives protection index 0; every other state gives -1.
		if(beginnersProtectionState == 1)
			beginnersProtection = 0;
		else
			beginnersProtection = -1;
	}
	
	public String getStringCoords()
	{
		return String.format("%d,%d", worldCoordX, worldCoordY);
	}
	
	public Point getCoords()
	{
		return new Point(worldCoordX, worldCoordY);
	}
	
	/**
	 * Returns stringRep, which only the two-argument constructor sets, to "-1".
	 */
	public String getType()
	{
		return stringRep;
	}
	
	public boolean isBarbarian()
	{
		return mIsBarbarian;
	}
	
	public boolean hasGuild()
	{
		return mHasGuild;
	}
	
	public int getWorldCoordX() {
		return worldCoordX;
	}

	public int getWorldCoordY() {
		return worldCoordY;
	}
	
	public MapTile getMapTile()
	{
		return mMapTile;
	}
	
	public int getVillageID() {
		return mVillageID;
	}
}
