package com.brimevio.valor;

/**
 * A representation of a player city abroad who is either receiving support troops
 * from this player city, or providing support troops to it.
 *
 */
public class RallyPointAbroad {
	
	private String mCityName;
	private String mCoords;
	private String mContinent;
	private String mUserId;
	/**
	 * Stored and returned by reference, so callers that change the array change this object too.
	 */
	private int[] mTroops;
	
	/**
	 * No equals is defined, so contains and remove in lists match the same instance only.
	 */
	public RallyPointAbroad(String name, int[] troops, String coords, String continent, String userId){
		mCityName = name;
		mTroops = troops;
		mCoords = coords;
		mContinent = continent;
		mUserId = userId;
	}
	
	// getters and setters
	protected String getUserId(){
		return mUserId;
	}
	
	protected String getCoords(){
		return mCoords;
	}
	
	protected void setCoords(String coords){
		mCoords = coords;
	}
	
	protected String getContinent(){
		return mContinent;
	}
	
	protected void setContinent(String continent){
		mContinent = continent;
	}
	
	protected String getCityName(){
		return mCityName;
	}
	
	protected void setCityName(String cityName){
		mCityName = cityName;
	}
	
	protected int[] getTroops(){
		return mTroops;
	}
	
	protected void setTroops(int[] troops){
		mTroops = troops;
	}
}
