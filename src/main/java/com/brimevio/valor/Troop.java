/*
 * Holds one recruitable troop type: its key, display name, per-resource cost, recruit time string,
 * quantity and prerequisite state. Callers read the cost array and the image through the protected
 * accessors. getMaxTroopType works out how many units the given resources can pay for.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Troop { 
	
	private String mKey;
	private int mQuantity;
	private String mPrereqText = "";
	private boolean mPrereqsMet = false;
	private String mName;
	private int[] mCost;
	private String mTime;
	
	/**
	 * Placeholder values: all four costs are zero and the time is "00:00:00"; the quantity starts
	 * at 0 and prerequisites start as not met.
	 */
	public Troop() {
		mName = "Namus";
		mCost = new int[] {0,0,0,0};
		mTime = "00:00:00";
		mKey = "StringlyKey";
	}
	
	public Troop(String key, String name, int[] resources, String time) {
		mName = name;
		mCost = resources;
		mTime = time;
		mKey = key;
	}
	
	/**
	 * Maps each of nine known troop names to a short image key by exact, case-sensitive
	 * comparison, then loads that key through ImageManager.
	 */
	protected Drawable getImageResource(Context context) {
		String image = "";
		if( mName.equals("Lancer") ) {
			image = "t_sf";
		}
		if( mName.equals("Sentry") ) {
			image = "t_sw";
		}
		if( mName.equals("Berserker") ) {
			image = "t_a";
		}
		if( mName.equals("Scout") ) {
			image = "t_sc";
		}
		if( mName.equals("Knight") ) {
			image = "t_lc";
		}
		if( mName.equals("Guardian") ) {
			image = "t_hc";
		}
		if( mName.equals("Ram") ) {
			image = "t_r";
		}
		if( mName.equals("Ballista") ) {
			image = "t_c";
		}
		if( mName.equals("Scholar") ) {
			image = "t_n";
		}
		return ImageManager.getImageDrawable(context, image);
	}
	
	protected boolean hasPrereqs() {
		return mPrereqsMet;
	}
	
	protected void setHasPrereqs(boolean prereqs) {
		mPrereqsMet = prereqs;
	}
	
	protected String getPrereqText() {
		return mPrereqText;
	}
	
	protected void setPrereqText(String text) {
		mPrereqText = text;
	}
	
	protected int getQuantity() {
		return mQuantity;
	}
	
	protected void setQuantity(int quant) {
		mQuantity = quant;
	}
	
	protected String getName() {
		return mName;
	}
	
	protected int[] getResourcesToRecruit() {
		return mCost;
	}
	
	protected String getTime() {
		return mTime;
	}
	
	protected String getKey() {
		return mKey;
	}
	
	/**
	 * Each resource's integer quotient over its cost, rounded down, limits the count, and the
	 * smallest limit wins; e.g. costs {50,30,70,10} with 500, 300, 350, 1000 give 10, 10, 5 and
	 * 100, so the result is 5.
	 */
	protected int getMaxTroopType(int lumber, int clay, int iron, int food) {
		int max = 0;
		
		int[] maxResource = new int[] {0, 0, 0, 0 };
		
		maxResource[0] = lumber/mCost[0];
		maxResource[1] = clay/mCost[1];
		maxResource[2] = iron/mCost[2];
		maxResource[3] = food/mCost[3];

		for (int j = 0; j < maxResource.length; j++){
			// The first quotient seeds the minimum, so the starting 0 never wins the comparison.
			if(j == 0) {
				max = maxResource[j];
			}
			if(maxResource[j] < max){
				max = maxResource[j];
			}
		}
		
		return max;
	}

}
