/*
 * Holds one village's name, points, coordinates, region and guild id, with no setters. The points
 * are reformatted with thousands commas once in the constructor, so getPoints returns the display
 * string rather than the raw value.
 */
package com.brimevio.valor;

public class VillageModel {
	private String mName;
	private String mPoints;
	private String mCoords;
	private String mRegion;
	private int guildID;
	
	public String getName() {
		return mName;
	}
	public String getPoints() {
		return mPoints;
	}
	public String getCoords() {
		return mCoords;
	}
	public String getRegion() {
		return mRegion;
	}
	public int getGuildID() {
		return guildID;
	}
	public VillageModel(String name, String points, String coords, String region, int guildid) {
		mName = name;
		mPoints = TextFormatting.addCommaForThousands(points);
		mCoords = coords;
		mRegion = region;
		guildID = guildid;
	}
	
	
}
