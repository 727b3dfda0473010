/*
 * Serializable holder for one building's name, levels, upgrade costs, times and prerequisite data,
 * plus a shared table from building keys such as b_hq to image name patterns. The constructor sets
 * only the name, cost array, drawable, the three levels and the key. The other fields keep their
 * default values until something assigns them.
 */
package com.brimevio.valor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class CityHallBuilding implements Serializable {

	private static final long serialVersionUID = 3265633849066384019L;
	
	String mName;
	int[] mResourcesToNextUpgrade;
	String mDrawableResource;
	int mLevel;
	int mNextLevel;
	int mMaxLevel;
	String mKey;
	
	String mTime, mTimeDemolish;
	String mDescription;
	String mPrereqString;
	public String mPrereqStringDemolish;
	int mNextLevelDemolish;
	boolean mHasPrereqs;
	ArrayList<HashMap<String, Object>> mTables;

	/**
	 * Each pattern holds a %d for a number, so String.format on the b_f pattern with 3 gives
	 * farm_3, and the b_wa pattern adds an _icon suffix.
	 */
	static final HashMap<String, String> drawables = new HashMap<String, String>();
	
	static {
		drawables.put("b_hq", "cityhall_%d");
		drawables.put("b_b", "barracks_%d");
		drawables.put("b_st", "stable_%d");
		drawables.put("b_wo", "workshop_%d");
		drawables.put("b_a", "academy_%d");
		drawables.put("b_s", "forge_%d");
		drawables.put("b_r", "rally_%d");
		drawables.put("b_m", "market_%d");
		drawables.put("b_w", "lumbermill_%d");
		drawables.put("b_c", "quarry_%d");
		drawables.put("b_i", "ironmine_%d");
		drawables.put("b_f", "farm_%d");
		drawables.put("b_wh", "warehouse_%d");
		drawables.put("b_h", "hiding_place_%d");
		drawables.put("b_wa", "wall_%d_icon");
	}
	
	public CityHallBuilding (String name, 
			           int[] resourcesToNextUpgrade,
			           String drawRes,
			           int currentLevel,
			           int nextLevel,
			           int maxLevel,
			           String key) {
		mName = name;
		mResourcesToNextUpgrade = resourcesToNextUpgrade;
		mDrawableResource = drawRes;
		mLevel = currentLevel;
		mNextLevel = nextLevel;
		mMaxLevel = maxLevel;
		mKey = key;
	}
	
	/**
	 * Returns the same array the constructor stored, so changes made through it show in this
	 * building.
	 */
	public int[] getResourcesToNextUpgrade() {
		return mResourcesToNextUpgrade;
	}
	
}
