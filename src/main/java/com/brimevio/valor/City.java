/*
 * Holds one city's state as the client sees it: resource stock, hourly production rates,
 * population, warehouse capacity, subscriptions, buildings, research, rally events and an offset
 * to server time. Callers fill it through setters and read it through getters. getResources and
 * getResourceRates return the live arrays, so writes through them change the city. The cost checks
 * work together: calculateResourceDeficit feeds secondsBeforeRequirementsAreMet, and the array
 * form of canBuildObjectWithCost forwards to the four-argument form, which also checks warehouse
 * capacity.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class City {
	
	/**
	 * Starts at 100 and changes only through setLoyalty.
	 */
	private int mLoyalty = 100;
	/**
	 * getAvailPeople derives free people from this cap and mCurrPop.
	 */
	private int mPopCap = 0;
	private int mCurrPop = 0;

	/**
	 * One limit that applies to each resource separately. It starts at 0 until setWarehouseCap is
	 * called, and both willOverflowWarehouse and canBuildObjectWithCost read it.
	 */
	private int mWarehouseCapacity = 0;
	
	/**
	 * These indices are shared by mResources, mResourceRates and the cost arrays. The rates array
	 * has only slots 0 to 2, because people have no production rate.
	 */
	public static final int WOOD_INDEX = 0;
	public static final int CLAY_INDEX = 1;
	public static final int ORE_INDEX = 2;
	public static final int PEOPLE_INDEX = 3;
	
	private int mResources[];
	/**
	 * Units per hour: secondsBeforeRequirementsAreMet turns deficit divided by rate into seconds
	 * by multiplying by 3600.
	 */
	private float mResourceRates[];
	
	private String mCoords;
	private String mContinent;
	private String mPoints;
	
	private String				mCityName;
	
	private String				mVID;
	
	/**
	 * Milliseconds added to the device clock by getValorTime.
	 */
	private long mServerTimeDelta;

	
	private boolean mBeginnersProtection = false;
	/**
	 * Stored as text and never parsed in this class.
	 */
	private String mBeginnersProtectionEndDate = null;
	
	/**
	 * Ordinals index mSubscriptionExpirationDates. Both constructors allocate three slots, so only
	 * kWood, kClay and kOre fit unless setSubscriptionExpirationDates supplies a longer array.
	 * isSubscriptionActive reports false for any ordinal past the end.
	 */
	public static enum ESubscriptions {
		kWood,
		kClay,
		kOre,
		kQueueExtender,
		kAurorasBlessing,
		kTruce,
		kCombatMedics,
		kLootThirst,
		kPrestige
	}
	
	/**
	 * A null slot means no subscription of that kind.
	 */
	private Date[]				mSubscriptionExpirationDates;
	private ArrayList<CityHallBuilding> mBuildings;
	private ArrayList<ForgeResearch>	mResearch;
	
	private int					mResearchLevels;
	private int					mAllocatedResearchPoints;
	private int					mMaxResearchPoints;
	
	private String				mResearchDescription;
	
	/**
	 * Keyed by event id and created lazily. It becomes null again after clearRallyEvents.
	 */
	private HashMap<String, RallyEvent>	mRallyEvents;
	
	private boolean				mCanRevokeResearch;
	
	
	public City(Context context) {
		mBuildings = new ArrayList<CityHallBuilding>();
		mResearch = new ArrayList<ForgeResearch>();
		mResearchLevels = 1;
		// Both research point counts stay at -1 until their setters run.
		mAllocatedResearchPoints = -1;
		mMaxResearchPoints = -1;
		mResearchDescription = "";
		mResources = new int[4];
		mResources[WOOD_INDEX] = 0;
		mResources[CLAY_INDEX] = 0;
		mResources[ORE_INDEX] = 0;
		mResources[PEOPLE_INDEX] = 0;
		
		mResourceRates = new float[3];
		mResourceRates[WOOD_INDEX] = 0;
		mResourceRates[CLAY_INDEX] = 0;
		mResourceRates[ORE_INDEX] = 0;

		mSubscriptionExpirationDates = new Date[3];
		// Reads the int "vid" from the private "Settings" preferences. When the key is absent this
		// yields the string "-1".
		mVID = Integer.toString(context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("vid", -1));
		mCoords = "-1,-1";
	}
	
	/**
	 * Keeps the caller's array without copying it. Only resources and subscription slots are set;
	 * the rates, buildings and research fields stay null.
	 */
	public City(int[] resources) {
		mResources = resources;

		mSubscriptionExpirationDates = new Date[3];
	}
	
	/**
	 * A second event with the same id replaces the first.
	 */
	public void addToRallyEvents(String id, String status, long duration) {
		if (mRallyEvents == null) {
			mRallyEvents = new HashMap<String, RallyEvent>();
		}
		mRallyEvents.put(id, new RallyEvent(id, status, duration));
	}
	
	/**
	 * Order follows HashMap iteration, not insertion. A null map is recreated, so the result is an
	 * empty array after clearRallyEvents.
	 */
	public RallyEvent[] getRallyEvents() {
		if (mRallyEvents == null) {
			mRallyEvents = new HashMap<String, RallyEvent>();
		}
		RallyEvent[] result = new RallyEvent[mRallyEvents.size()];
		int index = 0;
		for (String id : mRallyEvents.keySet()) {
			result[index] = mRallyEvents.get(id);
			index++;
		}
		return result;
	}
	
	public void clearRallyEvents() {
		mRallyEvents = null;
	}
	
	public void setCoords(String coords) {
		mCoords = coords;
	}
	
	public void setContinent(String continent) {
		mContinent = continent;
	}
	
	public void setPoints(String points) {
		mPoints = points;
	}
	
	/**
	 * Literal slots 0, 1 and 2 match WOOD_INDEX, CLAY_INDEX and ORE_INDEX.
	 */
	public void setWood(int wood) {
		mResources[0] = wood;
	}
	public void setClay(int clay) {
		mResources[1] = clay;
	}
	public void setOre(int ore) {
		mResources[2] = ore;
	}
	
	public void setWoodRate(float rate) {
		mResourceRates[WOOD_INDEX] = rate;
	}
	
	public void setClayRate(float rate) {
		mResourceRates[CLAY_INDEX] = rate;
	}
	
	public void setOreRate(float rate) {
		mResourceRates[ORE_INDEX] = rate;
	}
	
	public void setTimeDelta(long timeDelta) {
		 mServerTimeDelta = timeDelta;
	 }
	
	 public long getTimeDelta() {
		 return mServerTimeDelta;
	 }
	 
	 /**
	  * A UTC calendar set to the device time plus mServerTimeDelta. For example, a delta of 5000
	  * gives a time 5 seconds ahead of the device.
	  */
	 public Calendar getValorTime() {
		 Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		 long serverTimeMillis = System.currentTimeMillis() + mServerTimeDelta;
		 c.setTimeInMillis(serverTimeMillis);
		 return c;
	 }
	
	public int getWood() {
		return mResources[WOOD_INDEX];
	}
	
	public int getClay() {
		return mResources[CLAY_INDEX];
	}
	
	public int getOre() {
		return mResources[ORE_INDEX];
	}
	
	public float[] getResourceRates()
	{
		return mResourceRates;
	}

	public float getWoodRate() {
		return mResourceRates[WOOD_INDEX];
	}
	
	public float getClayRate() {
		return mResourceRates[CLAY_INDEX];
	}
	
	public float getOreRate() {
		return mResourceRates[ORE_INDEX];
	}
	
	/**
	 * The result is clamped at zero. With cap 50 and current 60 it returns 0, not -10.
	 */
	public int getAvailPeople() {
		int avail = mPopCap - mCurrPop;
		if (avail < 0) {
			avail = 0;
		}
		
		return avail;
	}
	
	public int[] getResources() {
		return mResources;
	}
	
	public String getCoords() {
		return mCoords;
	}
	
	public String getContinent() {
		return mContinent;
	}
	
	public String getPoints() {
		return mPoints;
	}
	
	/**
	 * True when any one addition exceeds the free space left for its resource. With capacity 1000
	 * and wood 900, adding 150 leaves 100 < 150, so true; adding exactly 100 is false. Only slots
	 * 0 to 2 of the argument are read.
	 */
	public boolean willOverflowWarehouse(int[] woodClayOre) {
		if ((mWarehouseCapacity - mResources[WOOD_INDEX] < woodClayOre[WOOD_INDEX]) ||
			(mWarehouseCapacity - mResources[CLAY_INDEX] < woodClayOre[CLAY_INDEX]) ||
			(mWarehouseCapacity - mResources[ORE_INDEX] < woodClayOre[ORE_INDEX])) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * An array whose length is not 4 returns 0 without checking anything.
	 */
	public int canBuildObjectWithCost(int cost[]) {
		if (cost.length == 4) {
			return canBuildObjectWithCost(cost[0], cost[1], cost[2], cost[3]);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Shortfall for each of the four slots, with 0 where stock covers the cost. Stock 300 against
	 * cost 500 gives 200; stock 600 gives 0.
	 */
	public int[] calculateResourceDeficit(int cost[]) {
		int result[] = new int[4];
		for (int i = 0; i < 4; ++i) {
			result[i] = -Math.min(mResources[i] - cost[i], 0);
		}
		
		return result;
	}
	
	/**
	 * Returns -1 when the people cost exceeds getAvailPeople. Otherwise it returns the longest
	 * wait across wood, clay and ore, in seconds. A deficit of 200 at 100 per hour gives
	 * 200/100*3600 = 7200. With a zero rate and a deficit, the float division is infinite, and the
	 * int cast turns it into Integer.MAX_VALUE.
	 */
	public int secondsBeforeRequirementsAreMet(int cost[]) {
		int deficit[] = calculateResourceDeficit(cost);
		int time = -1;
		// People are judged by free population, not by the people slot of the deficit.
		if (cost[PEOPLE_INDEX] <= getAvailPeople()) {
			time = 0;
			for (int i = 0; i < 3; ++i) {
				if (deficit[i] != 0) {
					int seconds = (int) (deficit[i] / mResourceRates[i] * 60 * 60);
					time = Math.max(time, seconds);
				}
			}
		}
		
		return time;
	}
	
	/**
	 * How many times the cost fits in stock, the minimum over the resources checked. Wood 500/100
	 * is 5 and clay 300/100 is 3, so the result is 3. A zero cost marks its slot -1, and such
	 * slots are skipped, so the result is the minimum over the remaining slots.
	 */
	public int canBuildObjectWithCost(int woodCost, int clayCost, int oreCost, int popCost) {
		int[] capacities = { 0, 0, 0, 0 };
		int building = -1;
		capacities[WOOD_INDEX] = (woodCost == 0) ? -1 : (getWood() / woodCost);
		capacities[CLAY_INDEX] = (clayCost == 0) ? -1 : (getClay() / clayCost);
		capacities[ORE_INDEX] = (oreCost == 0) ? -1 : (getOre() / oreCost);
		capacities[PEOPLE_INDEX] = (popCost == 0) ? -1 : (getAvailPeople() / popCost);
		boolean firstValue = true;
		
		for (int i = 0; i < capacities.length; ++i) {
			if (capacities[i] >= 0) {
				if (firstValue) {
					building = capacities[i];
					firstValue = false;
				}
				else {
					building = Math.min(capacities[i], building);
				}
			}
		}
		
		// When nothing fits, -10 marks that at least one single cost exceeds the warehouse
		// capacity. For example, capacity 1000 and wood cost 1200 gives -10. If every cost is
		// zero, building stays -1 and is returned as is, as long as the capacity is not negative.
		if (building <= 0) {
			if ((mWarehouseCapacity < woodCost) || (mWarehouseCapacity < clayCost) || (mWarehouseCapacity < oreCost)) {
				building = -10;
			}
		}
		
		return building;
	}
	
	public void setName(String name) {
		mCityName = name;
	}
	
	public String getName() {
		return mCityName;
	}
	
	public void setSubscriptionExpirationDates(Date[] subscriptionExpirationDates) {
		mSubscriptionExpirationDates = subscriptionExpirationDates;
	}
	
	/**
	 * Expiry time in epoch milliseconds, or 0 when the subscription is inactive.
	 */
	public long getSubscriptionExpirationDate(ESubscriptions subscriptionEnum) {
		long timestamp = 0;
		
		if (isSubscriptionActive(subscriptionEnum)) {
			Date expiresDate = (Date) mSubscriptionExpirationDates[subscriptionEnum.ordinal()];
			timestamp = expiresDate.getTime();
		}
		
		return timestamp;
	}
	
	public boolean isSubscriptionActive(ESubscriptions subscriptionEnum) {
		return isSubscriptionActive(subscriptionEnum.ordinal());
	}
	
	/**
	 * A date counts only while PMTime.secondsLeft is positive, so expired and null dates both read
	 * as inactive.
	 */
	public boolean isSubscriptionActive(int subscriptionEnumOrdinal) {
		if (subscriptionEnumOrdinal >= mSubscriptionExpirationDates.length) {
			return false;
		}
		else {
			
			Date subscriptionExpirationDate = mSubscriptionExpirationDates[subscriptionEnumOrdinal];
			if (subscriptionExpirationDate == null) {
				return false;
			}
			else {
				long timeRemaining = PMTime.secondsLeft(subscriptionExpirationDate);
				return (timeRemaining > 0);
			}
		}
	}
	
	public String getVID() {
		return mVID;
	}
	
	public void setVID(String vid) {
		mVID = vid;
	}
	
	public int getPopCap() {
		return mPopCap;
	}
	
	public void setPopCap(int popCap) {
		mPopCap = popCap;
	}
	
	public int getCurrPop() {
		return mCurrPop;
	}
	
	public void setCurrPop(int currPop) {
		mCurrPop = currPop;
	}
	
	public void setWarehouseCap(int warehouseCap) {
		mWarehouseCapacity = warehouseCap;
	}
	
	public int getWarehouseCap() {
		return mWarehouseCapacity;
	}
	
	public ArrayList<CityHallBuilding> getBuildings() {
		return mBuildings;
	}
	
	/**
	 * Linear scan that returns the first building whose mKey equals key, or null.
	 */
	public CityHallBuilding getBuilding(String key) {
		CityHallBuilding result = null;
		for (CityHallBuilding building : mBuildings) {
			if (building.mKey.equals(key)) {
				result = building;
				break;
			}
		}
		return result;
	}
	
	public ArrayList<ForgeResearch> getResearch() {
		return mResearch;
	}
	
	/**
	 * Same first-match scan over research entries; returns null when no key matches.
	 */
	public ForgeResearch getResearch(String key) {
		ForgeResearch result = null;
		for (ForgeResearch research : mResearch) {
			if (research.mKey.equals(key)) {
				result = research;
				break;
			}
		}
		return result;
	}
	
	public int getLoyalty() {
		return mLoyalty;
	}
	
	/**
	 * The Integer is unboxed, so passing null throws NullPointerException.
	 */
	public void setLoyalty(Integer loyalty) {
		mLoyalty = loyalty;
	}
	
	public boolean hasBeginnersProtection() {
		return mBeginnersProtection;
	}
	
	public void setBeginnersProtection(boolean value) {
		mBeginnersProtection = value;
	}
	
	public String getBeginnersProtectionEndDate() {
		return mBeginnersProtectionEndDate;
	}
	
	public void setBeginnersProtectionEndDate(String value) {
		mBeginnersProtectionEndDate = value;
	}
	
	public void setResearchLevels(int value) {
		mResearchLevels = value;
	}
	
	public int getResearchLevels() {
		return mResearchLevels;
	}
	
	public void setAllocatedResearchPoints(int value) {
		mAllocatedResearchPoints = value;
	}
	
	public int getAllocatedResearchPoints() {
		return mAllocatedResearchPoints;
	}
	
	public void setMaxResearchPoints(int value) {
		mMaxResearchPoints = value;
	}
	
	public int getMaxResearchPoints() {
		return mMaxResearchPoints;
	}
	
	public void setResearchDescription(String value) {
		mResearchDescription = value;
	}
	
	public String getResearchDescription() {
		return mResearchDescription;
	}
	
	public void setCanRevokeResearch(boolean value) {
		mCanRevokeResearch = value;
	}
	
	public boolean getCanRevokeResearch() {
		return mCanRevokeResearch;
	}
	
}
