/*
 * Turns server state maps into rally point data. updateData reads the "support" section into a
 * RallyPointTroops object. It reads the "queue_rally" section into two Queue objects, one for
 * incoming and one for outgoing movements, then passes the map to the base Adapter. The class also
 * keeps two lists of RallyPointAbroad cities the user has marked: one for sending support back and
 * one for withdrawing support. These are filled one city at a time or all at once from the troop
 * data.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter used by rally point activity to load in the state data
 *
 */
public class RallyPointAdapter extends Adapter {

	private Queue mIncomingQueue = new Queue();
	private Queue mOutgoingQueue = new Queue();
	private RallyPointTroops mTroopsData = new RallyPointTroops();
	
	private ArrayList<RallyPointAbroad> mSlatedForSendBack = new ArrayList<RallyPointAbroad>();
	private ArrayList<RallyPointAbroad> mSlatedForWithdraw = new ArrayList<RallyPointAbroad>();
	
	public RallyPointAdapter(Context context) {
		super(context);
	}
	
	public Queue getQueue(boolean isIncoming){
		return isIncoming ? mIncomingQueue : mOutgoingQueue;
	}
	
	/**
	 * Clears the chosen queue and adds one entry per server map. For example, primary type "i"
	 * with subtype "s" and origin "Foo" becomes "Support from Foo" with the support icon. Outgoing
	 * entries get no icon. An unknown type or subtype leaves the prefix empty.
	 */
	private void makeQueue(ArrayList<HashMap<String,Object>> contents, boolean isIncoming) {
		Queue queue = getQueue(isIncoming);
		queue.clearQueue();
		
		for (HashMap<String,Object> hash : contents) {
			Object primaryType = hash.get("primary_type");
			String subType = hash.get("subtype").toString();
			Object eventId = hash.get("id");
			
			String name = "";
			int icon = 0;
			if ("o".equals(primaryType)) {
				if (subType.equals("a")) {
					name = name + "Attack on ";
				} else if (subType.startsWith("r")) {
					name = name + "Returning from ";
				} else if (subType.equals("s")) {
					name = name + "Support for ";
				}
				name = name + hash.get("target_name").toString();
			} else if ("i".equals(primaryType)) {
				if (subType.equals("a")) {
					icon = R.drawable.attack_icon_img;
					name = name + "Attack from ";
				} else if (subType.equals("s")) {
					icon = R.drawable.support_icon_img;
					name = name + "Support from ";
				}
				name = name + hash.get("origin_name").toString();
			}
			
			// Only outgoing attacks and supports can be cancelled, and only while a "cctcd" time
			// is present and still in the future.
			boolean canCancel = ("o".equals(primaryType) && ("a".equals(subType) || "s".equals(subType)) && hash.get("cctcd") != null &&
				PMTime.secondsLeft(PMTime.dateFromServer(hash.get("cctcd").toString())) > 0);
			
			// On phones the label is cut to 25 characters by TextFormatting. Tablets keep the full
			// text.
			queue.addEntry(CompatibilityTester.isTablet ? name
			        : TextFormatting.truncateString(name, 25),
			        PMTime.dateFromServer(hash.get("end_time").toString()),
			        canCancel,
			        eventId, true, icon, hash);
		}
	}
	
	@Override
	public void updateData(HashMap<String, Object> hash, boolean wasInit) {

		// The total and in-village troop maps are read from the top level of the update, but only
		// when a "support" section is present.
		if(hash.get("support") != null){
			HashMap<String, Object> supportData = (HashMap<String,Object>) hash.get("support");
			
			//receiving support troops
			mTroopsData.setTroopsReceived((ArrayList<HashMap<String,Object>>) supportData.get("received"));
			
			//sending support troops
			mTroopsData.setTroopsSent((ArrayList<HashMap<String,Object>>) supportData.get("sent"));
			
			//total troops
			mTroopsData.setTotalTroops((HashMap<String,Object>) hash.get("troops_total"));
			
			//troops in village
			mTroopsData.setTroopsInVillage((HashMap<String,Object>) hash.get("troops_in_village"));
		}
		
		if (hash.get("queue_rally") != null) {
			HashMap<String, Object> rallyQueue = (HashMap<String,Object>) hash.get("queue_rally");
			
			if (rallyQueue.get("ra_i") != null) {
				// The queue is rebuilt, and the same list is passed to addToAttacking. The same
				// happens for the outgoing list below, so both directions feed that call.
				makeQueue((ArrayList<HashMap<String,Object>>) rallyQueue.get("ra_i"), true);
				ArrayList<HashMap<String, Object>> attackingTroops = (ArrayList<HashMap<String,Object>>) rallyQueue.get("ra_i");
				mTroopsData.addToAttacking(attackingTroops);
			}
			
			if (rallyQueue.get("ra_o") != null) {
				makeQueue((ArrayList<HashMap<String,Object>>) rallyQueue.get("ra_o"), false);
				ArrayList<HashMap<String, Object>> attackingTroops = (ArrayList<HashMap<String,Object>>) rallyQueue.get("ra_o");
				mTroopsData.addToAttacking(attackingTroops);
			}
		}

		// The base class sees the full map only after the rally data has been updated.
		super.updateData(hash, wasInit);
	}
	
	protected RallyPointTroops getTroopData(){
		return mTroopsData;
	}
	
	protected void addSlatedForSendBack(RallyPointAbroad city){
		// RallyPointAbroad does not override equals, so this check is by identity. Adding the same
		// instance twice has no effect.
		if(!mSlatedForSendBack.contains(city)){
			mSlatedForSendBack.add(city);
		}
	}
	
	protected void removeFromSlatedForSendBack(RallyPointAbroad city){
		mSlatedForSendBack.remove(city);
	}
	
	protected ArrayList<RallyPointAbroad> getSlatedForSendBack(){
		return mSlatedForSendBack;
	}
	
	protected void addAllToSlatedForSendBack(){
		// A new list replaces the old one. Any list handed out earlier by getSlatedForSendBack
		// keeps its old contents.
		mSlatedForSendBack = new ArrayList<RallyPointAbroad>();
		for(RallyPointAbroad city : mTroopsData.getReceivedSupportCities()){
			mSlatedForSendBack.add(city);
		}
	}
	
	protected void removeAllFromSlatedForSendBack(){
		mSlatedForSendBack = new ArrayList<RallyPointAbroad>();
	}
	
	protected void addSlatedForWithdraw(RallyPointAbroad city){
		if(!mSlatedForWithdraw.contains(city)){
			mSlatedForWithdraw.add(city);
		}
	}
	
	protected void removeFromSlatedForWithdraw(RallyPointAbroad city){
		mSlatedForWithdraw.remove(city);
	}
	
	protected ArrayList<RallyPointAbroad> getSlatedForWithdraw(){
		return mSlatedForWithdraw;
	}
	
	protected void addAllToSlatedForWithdraw(){
		// This also builds a fresh list, here from the cities this city supports, so earlier
		// references from getSlatedForWithdraw are not updated.
		mSlatedForWithdraw = new ArrayList<RallyPointAbroad>();
		for(RallyPointAbroad city : mTroopsData.getSupportedCities()){
			mSlatedForWithdraw.add(city);
		}
	}
	
	protected void removeAllFromSlatedForWithdraw(){
		mSlatedForWithdraw = new ArrayList<RallyPointAbroad>();
	}
}
