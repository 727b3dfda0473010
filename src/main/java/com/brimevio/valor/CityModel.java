package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class CityModel extends Model {

	private static final long serialVersionUID = -1940911843314153139L;

	// Resource indexes
	public static final int WOOD_INDEX = 0;
	public static final int CLAY_INDEX = 1;
	public static final int ORE_INDEX = 2;
	public static final int PEOPLE_INDEX = 3;

	/**
	 * The ordinal is used as the index into mSubscriptionExpirationDates, and server subscription
	 * "1" lands at index 0. Reordering or inserting constants shifts which expiry each one reads.
	 */
	public static enum ESubscriptions {
		kWood, // wood
		kClay, // clay
		kOre, // iron
		kQueueExtender, // Queue
		kAurorasBlessing, // Auroras
		kTruce, // Truce
		kCombatMedics, // CM
		kLootThirst, // LT
		kPrestige, // Prestige
	}

	// add all dynamic mapping fields here
	@Override
	public Map<String, String> mapping() {
		// MAPPING is static and built once, so every instance shares the same read-only map.
		if (MAPPING == null) {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("mHasChangedCityName", "has_free_name_change");
			aMap.put("mPopCap", "max_population");
			aMap.put("mCurrPop", "current_population");
			aMap.put("mLoyalty", "loyalty");
			aMap.put("mWarehouseCapacity", "resources_capacity");
			aMap.put("mBeginnersProtection", "beginners_protection_on");
			aMap.put("numIncomingAttacks", "num_incoming_attacks_current");
			aMap.put("numIncomingMerchants", "num_incoming_merchants");

			aMap.put("troops_in_village", "troops_in_village");
			aMap.put("recruitDetails", "troops");
			aMap.put("troops_total", "troops_total");

			aMap.put("mResearchLevels", "flag_research");
			aMap.put("canDemolishBuildings", "can_demolish");
			MAPPING = Collections.unmodifiableMap(aMap);
		}

		return MAPPING;
	}

	// add all dynamic property fields here
	@Override
	public Map<String, Object> propertyTypes() {
		// PROPERTIES is per instance. The mLastUpdate default is the time of the first call on
		// this instance.
		if (PROPERTIES == null) {
			Map<String, Object> someMap = new HashMap<String, Object>();
			someMap.put("mLastUpdate", System.currentTimeMillis());
			someMap.put("mBuildings", new ArrayList<CityHallBuilding>());
			someMap.put("mResearch", new ArrayList<ForgeResearch>());
			someMap.put("mResources", new int[] { 0, 0, 0 });
			someMap.put("mCityName", "");
			someMap.put("mVID", "");
			someMap.put("mResourceRates", new float[] { 0, 0, 0 });
			someMap.put("mSubscriptionExpirationDates", new Date[3]);
			someMap.put("mCoords", "-1,-1");
			someMap.put("mContinent", "");
			someMap.put("mPoints", "");
			someMap.put("mLoyalty", 100);
			someMap.put("mPopCap", 0);
			someMap.put("mCurrPop", 0);
			someMap.put("mWarehouseCapacity", 0);
			someMap.put("mBeginnersProtection", false);
			someMap.put("mRallyEvents", new HashMap<String, RallyEvent>());

			someMap.put("mBeginnersProtectionEndDate", "");
			someMap.put("mResearchLevels", 1);
			someMap.put("mAllocatedResearchPoints", -1);
			someMap.put("mMaxResearchPoints", -1);
			someMap.put("mResearchDescription", "");

			someMap.put("mCanRevokeResearch", false);
			someMap.put("mHasChangedCityName", false);

			someMap.put("support", new HashMap<String, Object>());
			someMap.put("troops_total", new HashMap<String, Object>());
			someMap.put("troops_in_village", new HashMap<String, Object>());
			someMap.put("queue_rally", new HashMap<String, Object>());
			someMap.put("building_details", new HashMap<String, Object>());
			someMap.put("buildings", new ArrayList<Object>());
			someMap.put("building_levels", new HashMap<String, Object>());
			someMap.put("academy", new HashMap<String, Object>());
			someMap.put("queue_hq", new ArrayList<Object>());
			someMap.put("queue_market", new ArrayList<Object>());
			someMap.put("queue_troops", new HashMap<String, Object>());
			someMap.put("queue_research", new ArrayList<Object>());
			someMap.put("city_details", new HashMap<String, Object>());
			someMap.put("queue_barracks", new HashMap<String, Object>());
			someMap.put("market_info", new HashMap<String, Object>());
			someMap.put("research", new ArrayList<Object>());
			someMap.put("research_details", new HashMap<String, Object>());

			PROPERTIES = Collections.unmodifiableMap(someMap);
		}

		return PROPERTIES;
	}

	private static Map<String, String> MAPPING;
	private Map<String, Object> PROPERTIES;

	public CityModel(Context argContext) {
		if (argContext != null) {
			// A missing "vid" preference gives the id "-1".
			setProperty("mVID", Integer.toString(argContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("vid", -1)));
		}
	}

	/**
	 * Rally parse helpers
	 * 
	 */
	private void parseRally(HashMap<String, Object> jsonData) {
		if (null != jsonData.get("support"))
			setProperty("support", (HashMap<String, Object>) jsonData.get("support"));
		if (null != jsonData.get("troops_total"))
			setProperty("troops_total", (HashMap<String, Object>) jsonData.get("troops_total"));
		if (null != jsonData.get("troops_in_village"))
			setProperty("troops_in_village", (HashMap<String, Object>) jsonData.get("troops_in_village"));

		HashMap<String, Object> queue_rally = (HashMap<String, Object>) jsonData.get("queue_rally");
		if (queue_rally != null) {
			this.setProperty("queue_rally", queue_rally);

			// Events are rebuilt only when queue_rally is present. Without it the previous events
			// remain.
			this.clearRallyEvents();
			ArrayList<HashMap<String, Object>> aL = (ArrayList<HashMap<String, Object>>) queue_rally.get("ra_o");
			if (aL != null && aL.size() != 0) {

				for (HashMap<String, Object> hM : aL) {
					String coords = hM.get("target_coords").toString();
					// The event type is primary_type and subtype joined with no separator.
					String key = hM.get("primary_type").toString() + hM.get("subtype").toString();
					long date = PMTime.dateFromServer(hM.get("end_time").toString()).getTime();
					this.addToRallyEvents(coords, key, date);
				}
			}

			// Events are keyed by target coordinates, so an incoming entry replaces an outgoing
			// one aimed at the same coordinates. Within each list, the last entry for those
			// coordinates wins.
			aL = (ArrayList<HashMap<String, Object>>) queue_rally.get("ra_i");
			if (aL != null && aL.size() != 0) {

				for (HashMap<String, Object> hM : aL) {
					String coords = hM.get("target_coords").toString();
					String key = hM.get("primary_type").toString() + hM.get("subtype").toString();
					long date = PMTime.dateFromServer(hM.get("end_time").toString()).getTime();
					this.addToRallyEvents(coords, key, date);
				}
			}
		}
	}

	private void writeRally(HashMap<String, Object> jsonData) {
		jsonData.put("queue_rally", getProperty("queue_rally"));

		jsonData.put("support", getProperty("support"));
		jsonData.put("troops_total", getProperty("troops_total"));
		jsonData.put("troops_in_village", getProperty("troops_in_village"));
	}

	/*
	 * Parse buildings helper function
	 * 
	 * Details/Levels/Buildings
	 */
	private void parseBuildings(HashMap<String, Object> jsonData) {

		if (null != jsonData.get("buildings")) {
			// Building details come from the application datalist, not from this response. They
			// must be present whenever any building has a key, or the lookup below throws.
			HashMap<String, Object> cityDetails = (HashMap<String, Object>) ValorApplication.getApplication().datalist.get("building_details");
			ArrayList<Object> currentLevel = (ArrayList<Object>) jsonData.get("buildings");

			if (null != cityDetails) {
				setProperty("building_details", cityDetails);
			}

			setProperty("buildings", currentLevel);

			if (null != jsonData.get("building_levels")) {
				setProperty("building_levels", (HashMap<String, Object>) jsonData.get("building_levels"));
			}

			if (null != jsonData.get("academy")) {
				setProperty("academy", (HashMap<String, Object>) jsonData.get("academy"));
			}

			ArrayList<CityHallBuilding> tempArray = (ArrayList<CityHallBuilding>) getProperty("mBuildings");
			// mBuildings is emptied and rebuilt in server order, so earlier CityHallBuilding
			// objects are not reused.
			tempArray.clear();

			for (int i = 0; i < currentLevel.size(); i++) {
				HashMap<String, Object> obj = (HashMap<String, Object>) currentLevel.get(i);

				HashMap<String, Object> myDetails = null;
				if (null != obj.get("key")) {
					myDetails = (HashMap<String, Object>) cityDetails.get(obj.get("key"));
				}

				// A building without a key, or without a matching details entry, is left out of
				// mBuildings, though it stays in the raw "buildings" list.
				if (null == myDetails) {
					continue;
				}

				int[] tempTotalCost;
				tempTotalCost = new int[] { Integer.parseInt(obj.get("r_w").toString()), Integer.parseInt(obj.get("r_c").toString()), Integer.parseInt(obj.get("r_i").toString()),
						Integer.parseInt(obj.get("p_u").toString()) };

				CityHallBuilding tempBuilding = new CityHallBuilding((String) obj.get("name"), tempTotalCost, CityHallBuilding.drawables.get((String) obj.get("key")), (Integer) obj.get("level"),
						(Integer) obj.get("next_level"), (Integer) myDetails.get("max_level"), (String) obj.get("key"));

				tempBuilding.mTime = obj.get("time").toString();

				// Only 0 means there are no prerequisites. Any other number counts as having them.
				tempBuilding.mHasPrereqs = (0 == Integer.parseInt(obj.get("has_prereqs").toString())) ? false : true;
				tempBuilding.mPrereqString = obj.get("prereqs_string").toString();
				if (null != obj.get("prereq_string_demolish")) {
					tempBuilding.mPrereqStringDemolish = obj.get("prereq_string_demolish").toString();
				}

				tempBuilding.mTimeDemolish = obj.get("time_demolish").toString();
				tempBuilding.mNextLevelDemolish = Integer.parseInt(obj.get("next_level_demolish").toString());

				tempBuilding.mDescription = (String) myDetails.get("building_details");
				tempBuilding.mTables = (ArrayList<HashMap<String, Object>>) myDetails.get("tables");

				tempArray.add(tempBuilding);
			}
		}
	}

	private void writeBuildings(HashMap<String, Object> jsonData) {
		jsonData.put("building_details", getProperty("building_details"));
		jsonData.put("buildings", getProperty("buildings"));

		jsonData.put("building_levels", getProperty("building_levels"));
		jsonData.put("academy", getProperty("academy"));
	}

	private void parseResearch(HashMap<String, Object> jsonData) {
		if (null != jsonData.get("research")) {
			ArrayList<Object> currentLevel = (ArrayList<Object>) jsonData.get("research");

			setProperty("research", currentLevel);

			HashMap<String, Object> researchDetails = (HashMap<String, Object>) ValorApplication.getApplication().datalist.get("research_details");
			if (null != researchDetails) {
				setProperty("research_details", researchDetails);
			}

			ArrayList<ForgeResearch> tempArray = (ArrayList<ForgeResearch>) getProperty("mResearch");
			tempArray.clear();

			for (int i = 0; i < currentLevel.size(); i++) {
				HashMap<String, Object> obj = (HashMap<String, Object>) currentLevel.get(i);

				HashMap<String, Object> myDetails = null;
				if (null != researchDetails) {
					myDetails = (HashMap<String, Object>) researchDetails.get(obj.get("key"));
				}

				// ForgeResearch reads max_level, text and tables from the details, so a research
				// entry without details is left out of mResearch, though it stays in the raw
				// "research" list.
				if (null == myDetails) {
					continue;
				}

				ForgeResearch tempResearch = new ForgeResearch(obj, myDetails);

				tempArray.add(tempResearch);
			}
		}
	}

	private void writeResearch(HashMap<String, Object> jsonData) {
		if (null != getProperty("research")) {
			jsonData.put("research", getProperty("research"));
		}

		if (null != getProperty("research_details")) {
			jsonData.put("research_details", getProperty("research_details"));
		}
	}

	/**
	 * Tick resource and points by argCount seconds.
	 */
	public void tick(int argCount) {
		// Tick each resource by the equivalent of argCount seconds.

		int[] resources = (int[]) getProperty("mResources");
		// Rates are per hour, so each resource gains argCount * rate / 3600, and the compound
		// assignment truncates the result to int. At 360 per hour, 10 seconds adds 1. At 100 per
		// hour, 10 seconds adds 0.27, which is dropped, so short repeated ticks can add nothing.
		float[] rates = (float[]) getProperty("mResourceRates");

		// Loop through resources.
		for (int i = 0; i < rates.length; i++) {
			// Calculate hourly resource gain in seconds.
			resources[i] += argCount * rates[i] / 60 / 60;
		}
	}

	/**
	 * Updates this object's properties with the parsed contents of jsonData.
	 * Will automatically add a new object to the overviews object.
	 * 
	 * @param jsonData
	 *            JSON object data from Valor gamestate request.
	 * @return boolean
	 */
	@Override
	public boolean performUpdate(HashMap<String, Object> jsonData) {
		boolean returnVal = super.performUpdate(jsonData);

		// Parse village data first, in case the user swapped villages since
		// jsonData
		// was returned by the server.
		HashMap<String, Object> village = (HashMap<String, Object>) jsonData.get("village");

		// save off old village in case we swapped
		ValorApplication.getApplication().datalist.put("oldvillage", jsonData.get("village"));

		if (null != village) {
			HashMap<String, Object> newOverviews = (HashMap<String, Object>) ValorApplication.getApplication().getDatalist().get("new_overviews");
			ArrayList<Object> villages = (ArrayList<Object>) ValorApplication.getApplication().getDatalist().get("villages");

			if (newOverviews != null && villages != null) {
				String coords = village.get("id").toString();
				// A village already in new_overviews is not replaced.
				boolean bCanAdd = !newOverviews.containsKey(coords);

				if (bCanAdd) {
					// make sure village exists, for sanity!
					boolean bVillageExists = false;
					for (int i = 0; i < villages.size(); i++) {
						// Ids are compared as strings, so the entries in villages must render the
						// same way as the village id.
						if (coords.equals(villages.get(i).toString())) {
							bVillageExists = true;
							break;
						}
					}

					if (bVillageExists) {
						HashMap<String, Object> villageHash = new HashMap<String, Object>();
						villageHash.put("village", village);
						newOverviews.put(coords, villageHash);

						Object nic = ValorApplication.getApplication().getDatalist().get("num_incoming_attacks_current");
						if (null != nic)
							villageHash.put("num_incoming_attacks_current", nic);
					}
				}
			}
		}

		// This must stay after the overview step and before the queue, resource and building
		// fields. Moving those fields above it would let the clear and decode wipe them.
		if (village != null) {
			// A different id means the stored state belongs to another village. The model is
			// cleared and the cached file for this world and village is decoded before the fields
			// below are applied, so the fresh server values overwrite the cached ones. Decoding
			// also ticks resources for the time spent offline.
			if (!village.get("id").toString().equals((String) getProperty("mVID"))) {

				// Village has been swapped since the data was last pulled.
				this.clear();
				// Set new VID.
				setProperty("mVID", village.get("id").toString());

				// Try to decode new village's state.
				this.decode(ValorApplication.getApplication().getCacheDir() + ValorApplication.getApplication().getSavedWID() + "-" + (String) getProperty("mVID"));
			}

			setProperty("mCityName", village.get("city_name").toString());
			setProperty("mCoords", village.get("coords").toString());
			setProperty("mContinent", village.get("continent").toString());
			setProperty("mPoints", village.get("points").toString());
		}

		if (null != jsonData.get("queue_hq")) {
			setProperty("queue_hq", (ArrayList<Object>) jsonData.get("queue_hq"));
		}
		if (null != jsonData.get("queue_market")) {
			setProperty("queue_market", (ArrayList<Object>) jsonData.get("queue_market"));
		}
		if (null != jsonData.get("queue_troops")) {
			setProperty("queue_troops", (HashMap<String, Object>) jsonData.get("queue_troops"));
		}
		if (null != jsonData.get("queue_research")) {
			setProperty("queue_research", (ArrayList<Object>) jsonData.get("queue_research"));
		}
		if (null != jsonData.get("city_details")) {
			setProperty("city_details", jsonData.get("city_details"));
		}

		if (null != jsonData.get("queue_barracks")) {
			setProperty("queue_barracks", jsonData.get("queue_barracks"));
		}

		if (null != jsonData.get("market_info")) {
			setProperty("market_info", jsonData.get("market_info"));
		}

		// Record the time of this update.
		setProperty("mLastUpdate", System.currentTimeMillis());

		// Rally data is parsed after the village check, so a village swap cannot clear the new
		// events.
		this.parseRally(jsonData);

		if (null != jsonData.get("can_revoke")) {
			setProperty("mCanRevokeResearch", 0 != ((Number) jsonData.get("can_revoke")).intValue());
		}

		if (jsonData.containsKey("has_free_name_change")) {
			setProperty("mHasChangedCityName", 0 != ((Number) jsonData.get("has_free_name_change")).intValue());
		}

		if (jsonData.containsKey("beginners_protection_on")) {
			setProperty("mBeginnersProtection", 0 != ((Number) jsonData.get("beginners_protection_on")).intValue());
		}
		if (jsonData.containsKey("beginners_protection_end_date")) {
			setProperty("mBeginnersProtectionEndDate", (String) jsonData.get("beginners_protection_end_date"));
		}

		// Set population cap and current population, if successfully parsed.
		if (jsonData.get("max_population") != null) {
			setProperty("mPopCap", ((Number) jsonData.get("max_population")).intValue());
		}

		if (jsonData.get("current_population") != null) {
			setProperty("mCurrPop", ((Number) jsonData.get("current_population")).intValue());
		}

		if (jsonData.containsKey("flag_research")) {
			setProperty("mResearchLevels", ((Number) jsonData.get("flag_research")).intValue());
		}

		if (jsonData.containsKey("research_details")) {
			HashMap<String, Object> imgDetails = (HashMap<String, Object>) jsonData.get("research_details");
			if (imgDetails.containsKey("allocated_points")) {
				setProperty("mAllocatedResearchPoints", ((Number) imgDetails.get("allocated_points")).intValue());
			}

			if (imgDetails.containsKey("max_points")) {
				setProperty("mMaxResearchPoints", ((Number) imgDetails.get("max_points")).intValue());
			}

			if (imgDetails.containsKey("description")) {
				setProperty("mResearchDescription", (String) imgDetails.get("description"));
			}
		}

		// Set city loyalty, if successfully parsed.
		if (jsonData.containsKey("loyalty")) {
			setProperty("mLoyalty", (Integer) jsonData.get("loyalty"));
		}
		// Get maximum warehouse capacity.
		Object resources_capacity = jsonData.get("resources_capacity");
		if (null != resources_capacity) {
			int a = Integer.parseInt(resources_capacity.toString());
			setProperty("mWarehouseCapacity", a);
		}

		// Get current resource levels.
		HashMap<String, Object> jsonResources = (HashMap<String, Object>) jsonData.get("resources");
		if (null != jsonResources) {
			int[] resources = (int[]) getProperty("mResources");
			resources[CityModel.WOOD_INDEX] = Integer.parseInt(jsonResources.get("r_w").toString());
			resources[CityModel.CLAY_INDEX] = Integer.parseInt(jsonResources.get("r_c").toString());
			resources[CityModel.ORE_INDEX] = Integer.parseInt(jsonResources.get("r_i").toString());
		}

		// Get resource rates.
		HashMap<String, Object> jsonResourceRates = (HashMap<String, Object>) jsonData.get("resources_production");
		if (null != jsonResourceRates) {
			float[] resources = (float[]) getProperty("mResourceRates");
			resources[CityModel.WOOD_INDEX] = Float.parseFloat(jsonResourceRates.get("r_w").toString());
			resources[CityModel.CLAY_INDEX] = Float.parseFloat(jsonResourceRates.get("r_c").toString());
			resources[CityModel.ORE_INDEX] = Float.parseFloat(jsonResourceRates.get("r_i").toString());
		}

		// Buildings and research are parsed after resources and capacity have been set.
		this.parseBuildings(jsonData);
		this.parseResearch(jsonData);

		// Get subscriptions.
		HashMap<String, Object> subscriptions = (HashMap<String, Object>) jsonData.get("subscriptions");
		if (subscriptions != null) {
			// The array is sized by the number of subscriptions the server sent, not by the enum.
			// Any ordinal past its end reads as inactive.
			Date[] expDates = new Date[subscriptions.size()];

			// Loop through active subscriptions.
			for (int i = 0; i < subscriptions.size(); i++) {
				// Server keys are expected to be "1" to "n" with no gaps. A missing key returns
				// null and the next line throws.
				HashMap<String, Object> subscription = (HashMap<String, Object>) subscriptions.get(String.format("%d", i + 1));
				Object expDate = subscription.get("expire_time");
				expDates[i] = expDate == null ? null : PMTime.dateFromServer(expDate.toString());
			}

			// Set computed expiration dates array.
			setProperty("mSubscriptionExpirationDates", expDates);
		}

		return returnVal;
	}

	/**
	 * Writes data
	 * 
	 * @param jsonData
	 */
	public void writeData(HashMap<String, Object> jsonData) {
		synchronized (this) {

			HashMap<String, Object> village = new HashMap<String, Object>();

			village.put("city_name", this.getProperty("mCityName"));
			village.put("coords", this.getProperty("mCoords"));
			village.put("continent", this.getProperty("mContinent"));
			village.put("points", this.getProperty("mPoints"));
			village.put("id", this.getProperty("mVID"));

			jsonData.put("village", village);

			jsonData.put("queue_hq", this.getProperty("queue_hq"));
			jsonData.put("queue_market", this.getProperty("queue_market"));
			jsonData.put("queue_troops", this.getProperty("queue_troops"));
			jsonData.put("queue_research", this.getProperty("queue_research"));
			jsonData.put("city_details", this.getProperty("city_details"));
			jsonData.put("queue_barracks", this.getProperty("queue_barracks"));
			jsonData.put("market_info", this.getProperty("market_info"));

			this.writeRally(jsonData);

			if ((Boolean) this.getProperty("mCanRevokeResearch")) {
				jsonData.put("can_revoke", 1);
			} else {
				jsonData.put("can_revoke", 0);
			}

			jsonData.put("max_population", this.getProperty("mPopCap"));
			jsonData.put("current_population", this.getProperty("mCurrPop"));

			jsonData.put("flag_research", this.getProperty("mResearchLevels"));

			HashMap<String, Object> imgDetails = new HashMap<String, Object>();
			imgDetails.put("allocated_points", this.getProperty("mAllocatedResearchPoints"));
			imgDetails.put("max_points", this.getProperty("mMaxResearchPoints"));
			imgDetails.put("description", this.getProperty("mResearchDescription"));

			jsonData.put("research_details", imgDetails);

			jsonData.put("loyalty", this.getProperty("mLoyalty"));
			jsonData.put("resources_capacity", this.getProperty("mWarehouseCapacity"));

			int[] resources = (int[]) this.getProperty("mResources");
			HashMap<String, Object> jsonResources = new HashMap<String, Object>();
			jsonResources.put("r_w", resources[CityModel.WOOD_INDEX]);
			jsonResources.put("r_c", resources[CityModel.CLAY_INDEX]);
			jsonResources.put("r_i", resources[CityModel.ORE_INDEX]);
			jsonData.put("resources", jsonResources);

			float[] resourceRates = (float[]) this.getProperty("mResourceRates");
			HashMap<String, Object> jsonResourceRates = new HashMap<String, Object>();
			jsonResourceRates.put("r_w", resourceRates[CityModel.WOOD_INDEX]);
			jsonResourceRates.put("r_c", resourceRates[CityModel.CLAY_INDEX]);
			jsonResourceRates.put("r_i", resourceRates[CityModel.ORE_INDEX]);
			jsonData.put("resources_production", jsonResourceRates);

			this.writeBuildings(jsonData);
			this.writeResearch(jsonData);

			HashMap<String, Object> subscriptions = (HashMap<String, Object>) jsonData.get("subscriptions");
			if (subscriptions != null) {
				Date[] expDates = new Date[subscriptions.size()];

				// Loop through active subscriptions.
				for (int i = 0; i < subscriptions.size(); i++) {
					HashMap<String, Object> subscription = (HashMap<String, Object>) subscriptions.get(String.format("%d", i + 1));
					Object expDate = subscription.get("expire_time");
					expDates[i] = expDate == null ? null : PMTime.dateFromServer(expDate.toString());
				}

				// Set computed expiration dates array.
				setProperty("mSubscriptionExpirationDates", expDates);
			}

		}
	}

	/**
	 * Adds a rally event at coordinates argCoordinates with type argType and time argTime.
	 * 
	 * @param argCoordinates
	 *            Target coordinates.
	 * @param argType
	 *            Event type key.
	 * @param argTime
	 *            Time in milliseconds.
	 */
	public void addToRallyEvents(String argCoordinates, String argType, long argTime) {
		HashMap<String, RallyEvent> events = (HashMap<String, RallyEvent>) getProperty("mRallyEvents");
		if (events == null) {
			events = new HashMap<String, RallyEvent>();
			setProperty("mRallyEvents", events);
		}
		events.put(argCoordinates, new RallyEvent(argCoordinates, argType, argTime));
	}

	/**
	 * Retrievers all rally events
	 * 
	 * @return a list of Rally events (possibly empty)
	 */
	public RallyEvent[] getRallyEvents() {
		HashMap<String, RallyEvent> events = (HashMap<String, RallyEvent>) getProperty("mRallyEvents");
		if (events == null) {
			events = new HashMap<String, RallyEvent>();
		}
		// The order follows HashMap iteration and is not guaranteed. A missing map yields an empty
		// array.
		RallyEvent[] builtEvents = new RallyEvent[events.size()];
		int i = 0;
		for (Iterator<String> it = events.keySet().iterator(); it.hasNext(); ++i) {
			builtEvents[i] = events.get(it.next());
		}

		return builtEvents;
	}

	/**
	 * clear rally events
	 */
	public void clearRallyEvents() {
		setProperty("mRallyEvents", new HashMap<String, RallyEvent>());
	}

	/**
	 * Returns the current time as a UTC calendar.
	 */
	public Calendar getValorTime() {
		Calendar curCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		curCal.setTimeInMillis(System.currentTimeMillis());
		return curCal;
	}

	/**
	 * Encodes the CityModel object to the given file path.
	 * 
	 * @param argPath
	 *            Path to file.
	 * @return boolean
	 */
	@Override
	public boolean encode(String argPath) {
		return super.encode(argPath);
	}

	/**
	 * Decodes the up to-date CityModel object from the given file path.
	 * 
	 * @param argPath
	 *            Path to file.
	 * @return boolean
	 */
	@Override
	public boolean decode(String argPath) {
		// Load file data into object properties.
		if (!super.decode(argPath)) {
			return false;
		}

		// Tick offline if last update timestamp is not null.
		if ((Long) getProperty("mLastUpdate") != null) {
			// Tick difference in seconds between current time and last update time.
			int tickCount = (int) ((System.currentTimeMillis() - ((Long) getProperty("mLastUpdate"))) / 1000);
			// Whole seconds are ticked, and mLastUpdate moves forward by exactly those seconds
			// instead of jumping to now, so the leftover milliseconds carry into the next tick.
			// For example, 10,700 ms since the last update ticks 10 seconds, advances mLastUpdate
			// by 10,000 ms and leaves 700 ms pending.
			this.tick(tickCount);
			// Update last update timestamp to contemporary tick value.
			setProperty("mLastUpdate", tickCount * 1000L + ((Long) getProperty("mLastUpdate")));
		}
		return true;
	}

	/**
	 * Return number of available people in village.
	 * 
	 * @return int
	 */
	public int getAvailPeople() {
		int x = ((Integer) getProperty("mPopCap")) - ((Integer) getProperty("mCurrPop"));
		// A population above the cap reports 0 free people, never a negative number.
		return (x < 0) ? 0 : x;
	}

	/**
	 * Determines whether warehouse will overflow with argCost resources.
	 * 
	 * @param argCost
	 *            Array of resource costs ordered by CityModel.WOOD_INDEX, CityModel.CLAY_INDEX, CityModel.ORE_INDEX...
	 * @return boolean
	 */
	public boolean willOverflowWarehouse(int[] argCost) {
		int capacity = (Integer) getProperty("mWarehouseCapacity");
		int[] resources = (int[]) getProperty("mResources");
		// This is true if any one of the three resources would end above capacity. With capacity
		// 1000, 900 wood and a wood cost of 150, it overflows.
		return !(capacity - resources[CityModel.WOOD_INDEX] >= argCost[CityModel.WOOD_INDEX] && capacity - resources[CityModel.CLAY_INDEX] >= argCost[CityModel.CLAY_INDEX] && capacity - resources[CityModel.ORE_INDEX] >= argCost[CityModel.ORE_INDEX]);
	}

	/*
	 * canBuildObjectWithCost
	 * 
	 * @param argList Integer array of resource cost
	 * 
	 * @return int | -1 cant build, 0 or more you can build but you still dont have enough for the next one
	 */
	public int canBuildObjectWithCost(int[] argList) {
		// Any array other than wood, clay, ore and people returns 0 instead of a count.
		if (argList.length != 4) {
			return 0;
		}

		return canBuildObjectWithCost(argList[0], argList[1], argList[2], argList[3]);
	}

	public int[] calculateResourceDeficit(int[] argCost) {
		int[] resources = (int[]) getProperty("mResources");
		int deficit[] = new int[4];

		for (int i = 0; i < 4; ++i) {
			// Each entry is how much is missing, never negative. With 80 wood against a cost of
			// 100 it is 20. The people slot compares against free people, not total population.
			if (i == CityModel.PEOPLE_INDEX) {
				deficit[i] = -Math.min(this.getAvailPeople() - argCost[i], 0);
			} else {
				deficit[i] = -Math.min(resources[i] - argCost[i], 0);
			}
		}

		return deficit;
	}

	public int secondsBeforeRequirementsAreMet(int[] argCost) {
		float[] rates = (float[]) getProperty("mResourceRates");
		int[] deficit = calculateResourceDeficit(argCost);

		int max = -1;

		// When there are too few free people the answer stays -1, because only the three resources
		// are waited on.
		if (argCost[CityModel.PEOPLE_INDEX] <= this.getAvailPeople()) {
			max = 0;

			for (int i = 0; i < CityModel.PEOPLE_INDEX; ++i) {
				// The wait for each resource is deficit / hourly rate * 3600 seconds, and the
				// largest one wins. A deficit of 50 at 100 per hour gives 1800 seconds. A zero
				// rate divides to infinity, which the int cast turns into Integer.MAX_VALUE.
				if (deficit[i] != 0)
					max = Math.max(max, (int) ((((float) deficit[i]) / rates[i]) * 60.0F * 60.0F));
			}
		}

		return max;
	}

	/*
	 * canBuildObjectWithCost
	 * 
	 * @param argWood Wood cost
	 * 
	 * @param argClay Clay cost
	 * 
	 * @param argOre Ore cost
	 * 
	 * @return int | -1 cant build, 0 or more you can build but you still dont have enough for the next one
	 */
	public int canBuildObjectWithCost(int argWood, int argClay, int argOre, int argPeople) {
		int[] resources = (int[]) getProperty("mResources");
		int wood = resources[CityModel.WOOD_INDEX];
		int clay = resources[CityModel.CLAY_INDEX];
		int ore = resources[CityModel.ORE_INDEX];
		int buildingCapacity = (Integer) getProperty("mWarehouseCapacity");
		int buildCount = -1;

		// Each slot holds how many copies the current stock pays for in that resource. A zero cost
		// stores -1. For example, 500 wood, 300 clay, 200 ore and 5 free people against a cost of
		// 100/100/100/1 gives 5, 3, 2 and 5.
		int[] build = { 0, 0, 0, 0 };
		build[CityModel.WOOD_INDEX] = argWood == 0 ? -1 : (wood / argWood);
		build[CityModel.CLAY_INDEX] = argClay == 0 ? -1 : (clay / argClay);
		build[CityModel.ORE_INDEX] = argOre == 0 ? -1 : (ore / argOre);
		build[CityModel.PEOPLE_INDEX] = argPeople == 0 ? -1 : (this.getAvailPeople() / argPeople);

		boolean start = true;

		for (int i = 0, l = build.length; i < l; i++) {
			// Zero-cost entries (-1) are skipped, so the result is the minimum over the remaining
			// slots.
			if (build[i] < 0)
				continue;
			buildCount = start ? build[i] : Math.min(build[i], buildCount);
			start = false;
		}

		// -10 marks a cost that cannot be afforded now and that the warehouse could never hold at
		// once, so waiting alone will not make it affordable.
		if (buildCount <= 0 && (buildingCapacity < argWood || buildingCapacity < argClay || buildingCapacity < argOre)) {
			buildCount = -10;
		}

		return buildCount;
	}

	/**
	 * Subscription end date
	 * 
	 * @param argType
	 *            Subscription type.
	 * @return getTime time at which subscription returns if it is active.
	 */
	public long getSubscriptionExpirationDate(ESubscriptions argType) {
		// 0 is returned both for an inactive subscription and for one with no date.
		if (isSubscriptionActive(argType)) {
			return ((Date[]) getProperty("mSubscriptionExpirationDates"))[argType.ordinal()].getTime();
		}
		return 0;
	}

	/**
	 * Determines whether a subscription of type argType is currently active or not.
	 * 
	 * @param argType
	 *            Subscription type.
	 * @return boolean
	 */
	public boolean isSubscriptionActive(ESubscriptions argType) {
		return isSubscriptionActive(argType.ordinal());
	}

	/**
	 * Determines whether a subscription of type argType is currently active or not.
	 * 
	 * @param argType
	 *            Subscription type.
	 * @return boolean
	 */
	public boolean isSubscriptionActive(int argType) {
		Date[] expDates = (Date[]) getProperty("mSubscriptionExpirationDates");
		// An index past the stored dates, or a null date, counts as inactive rather than failing.
		if (argType >= expDates.length) {
			return false;
		}

		Date endDate = expDates[argType];
		if (endDate == null) {
			return false;
		}

		return (PMTime.secondsLeft(endDate) > 0) ? true : false;
	}

	/**
	 * Returns the building with a given argKey.
	 * 
	 * @param argKey
	 *            Building key.
	 * @return Building with argKey key, null if a building with given key fails to be found.
	 */
	public CityHallBuilding getBuilding(String argKey) {
		/* Linear search. */
		for (CityHallBuilding curBuilding : ((ArrayList<CityHallBuilding>) getProperty("mBuildings"))) {
			if (curBuilding.mKey.equals(argKey)) {
				return curBuilding;
			}
		}
		return null;
	}

	/**
	 * Returns the research with a given argKey.
	 * 
	 * @param argKey
	 *            Research key.
	 * @return Research with argKey key, null if a research with given key fails to be found.
	 */
	public ForgeResearch getResearch(String argKey) {
		/* Linear search. */
		for (ForgeResearch curResearch : ((ArrayList<ForgeResearch>) getProperty("mResearch"))) {
			if (curResearch.mKey.equals(argKey)) {
				return curResearch;
			}
		}
		return null;
	}
}
