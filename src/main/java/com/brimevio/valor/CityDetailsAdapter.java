/*
 * Pulls one city's details out of a nested response map and keeps them in fields that callers read
 * through getters. updateData takes the coordinates under body and uses them as the key into
 * city_details. It then copies the target village, owner and guild values before passing the map
 * to the superclass. Each group of fields changes only when its sub-map is present, so values from
 * an earlier update stay when a later response lacks that sub-map.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class CityDetailsAdapter extends Adapter {

	private String mCharacterName;
	private String mVillageTitle;
	private String mCharacterPoints;
	private String mVillagePoints;
	private String mGuildName;
	private String mGuildPoints;
	private int mGuildID;
	private String mStringData;
	private int mUserID;
	private boolean mControlsCity;
	private String mVillageID;
	private String mVillageCoords;
	private boolean mIsOwnCity;
	
	public CityDetailsAdapter(Context context) {
		super(context);
	}
	
	public void updateData(HashMap<String, Object> datahash,boolean isStale) {
	
		// datahash == null means to get it from the application's init data
		
		 
		if(datahash == null) { datahash = ValorApplication.initData; }
		
		HashMap<String, Object> cdhash = (HashMap<String, Object>) datahash.get("city_details");
		HashMap<String, Object> bodyhash = (HashMap<String, Object>) datahash.get("body");
		// Without city_details, body and a coords entry, no field changes and the map goes
		// straight to the superclass.
		if(cdhash != null && bodyhash != null && bodyhash.containsKey("coords")){
		   
		   String coords = bodyhash.get("coords").toString();
		   String cmpCoords = (String) mCallingActivity.delegate.getCityModel().getProperty("mCoords");
		   // mIsOwnCity is set on every update to whether these coordinates match the player's city.
		   mIsOwnCity = cmpCoords.equals(coords);

		   HashMap<String, Object> cityhash = (HashMap<String, Object>) cdhash.get(coords);
		   if(cityhash != null) {
		   	   // The whole city entry's text form is kept as returned by getStringData.
		   	   mStringData = cityhash.toString();
			   HashMap<String, Object> villagehash = (HashMap<String, Object>) cityhash.get("target_village");
				
			   if(villagehash != null) {
			     mVillageCoords = villagehash.get("coords").toString();
				  mVillageID = villagehash.get("id").toString();
				  // For city_name Ashford, coords C and continent 5 the title reads "Ashford (C)
				  // R5".
				  mVillageTitle = String.format("%s (%s) R%s", 
									villagehash.get("city_name").toString(),
									mVillageCoords,
									villagehash.get("continent").toString()
								 );
				
				  mVillagePoints = villagehash.get("points").toString();
			   }

			 HashMap<String, Object> charhash = (HashMap<String, Object>) cityhash.get("target_char");
			
			 // A target_char with no login leaves the character, user and guild fields as they
			 // were.
			 if(charhash != null && charhash.get("login") != null) {
			   mCharacterName = charhash.get("login").toString();
				mCharacterPoints = charhash.get("total_points").toString();
				
				// user_id and gid go through Integer.parseInt, so a value that is not plain
				// decimal text throws NumberFormatException.
				mUserID = Integer.parseInt(charhash.get("user_id").toString());
				
				// Compares the owner id as decimal text with the current user's UID string, so id
				// 42 matches only "42".
				mControlsCity = ((Integer) mUserID).toString().equals(mCallingActivity.delegate.getUser_2().getUID());
				
				mGuildID = Integer.parseInt(charhash.get("gid").toString());
				
				HashMap<String, Object> ghash = (HashMap<String, Object>) charhash.get("guild_info");
				// The guild fields are set only when guild_info has a name; otherwise the previous
				// guild values stay.
				if(ghash != null && ghash.get("name") != null) {
					mGuildName = ghash.get("name").toString();
					mGuildPoints = ghash.get("total_points").toString();
				}
				
			 }		
			}
		  
	    }
		
		// The superclass gets the map on every path, including the init data used in place of
		// null.
		super.updateData(datahash,isStale);
		
	}
	
	public boolean controlsCity() {
		return mControlsCity;
	}
	
	public boolean isOwnCity() {
		return mIsOwnCity;
	}
	
	public String getCharacterPoints() {
		return mCharacterPoints;
	}
	
	public String getStringData() {
		return mStringData;
	}
	
	public String getVillageTitle() {
		return mVillageTitle;
	}
	
	public String getCharacterName() {
		return mCharacterName;
	}
	
	public String getVillagePoints() {
		return mVillagePoints;
	}
	
	public int getGID() {
		return mGuildID;
	}
	
	public String getGuildPoints() {
		return mGuildPoints;
	}
	
	public String getGuildName() {
		return mGuildName;
	}
	
	public int getUID() {
		return mUserID;
	}
	
	public String getVID() {
		return mVillageID;
	}
	
	public String getVillageCoords() {
		return mVillageCoords;
	}
	
}
