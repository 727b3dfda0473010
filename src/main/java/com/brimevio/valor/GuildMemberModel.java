/*
 * Holds one guild member parsed from a server map. Login, rank, village count and formatted total
 * points are kept as strings, and user id and level as ints.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class GuildMemberModel {

	private String mName, mRank, mNumberVillages, mTotalPoints;
	private int mUserID, mLevel;
	private boolean mAdmin;
	
	/**
	 * Every key read here must be present, or toString on the missing entry throws
	 * NullPointerException; a non-numeric "user_id", "level" or "admin" throws
	 * NumberFormatException.
	 */
	public GuildMemberModel(HashMap<String, Object> memberInfo) {
		mName = memberInfo.get("login").toString();
		mUserID = Integer.parseInt(memberInfo.get("user_id").toString());
		mRank = memberInfo.get("rank").toString();
		mNumberVillages = memberInfo.get("num_villages").toString();
		mTotalPoints = TextFormatting.addCommaForThousands(memberInfo.get("total_points").toString());
		mLevel = Integer.parseInt(memberInfo.get("level").toString());
		// Only an "admin" value of exactly 1 marks an admin; 0, 2 or any other integer does not.
		if(Integer.parseInt(memberInfo.get("admin").toString()) == 1) mAdmin = true;
		else mAdmin = false;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getUserID() {
		return mUserID;
	}
	
	public String getRank() {
		return mRank;
	}
	
	public String getNumberVillages() {
		return mNumberVillages;
	}
	
	public String getTotalPoints() {
		return mTotalPoints;
	}
	
	public boolean isAdmin() {
		return mAdmin;
	}
	
	public int getLevel() {
		return mLevel;
	}
	
	/**
	 * Rank codes numbered 0 to 3, from WARLORD to WARRIOR.
	 */
	protected static final int WARLORD = 0;
	protected static final int GENERAL = 1;
	protected static final int CAPTAIN = 2;
	protected static final int WARRIOR = 3;
}
