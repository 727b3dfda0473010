/*
 * Turns server result maps into troop lists and recruit queues for RecruitActivity's three tabs.
 * Tab indexes 0, 1 and 2 match the result keys b_b, b_st and b_wo, and getData and getQueue return
 * the matching list or queue, or null for any other index. updateData rebuilds only the tabs whose
 * key appears in the result, then passes the result on to the superclass.
 */
package com.brimevio.valor;

import android.content.Context;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RecruitAdapter extends Adapter {
	
	/**
	 * These lists are cleared and refilled in place and never replaced.
	 */
	ArrayList<Troop> mBarracksTroops;
	ArrayList<Troop> mStableTroops;
	ArrayList<Troop> mWorkshopTroops;
	private Queue mBarracksQueue;
	private Queue mStableQueue;
	private Queue mWorkshopQueue;
	
	public RecruitAdapter(Context context) {
		super(context);
		// The context must be a RecruitActivity, or this cast throws ClassCastException.
		mCallingActivity = (RecruitActivity)context;
		mBarracksTroops = new ArrayList<Troop>();
		mStableTroops = new ArrayList<Troop>();
		mWorkshopTroops = new ArrayList<Troop>();
		mBarracksQueue = new Queue();
		mStableQueue = new Queue();
		mWorkshopQueue = new Queue();
	}
	
	public ArrayList<Troop> getData(int i) {
		switch(i){
		case 0:
			return mBarracksTroops;
		case 1:
			return mStableTroops;
		case 2:
			return mWorkshopTroops;
		}
		return null;
	}
	
	public Queue getQueue(int i) {
		switch(i) {
		case 0:
			return mBarracksQueue;
		case 1:
			return mStableQueue;
		case 2:
			return mWorkshopQueue;
		}
		return null;
	}

	/**
	 * Each label is the unit count, a space and the translated type; for example, num_units 10
	 * gives "10 " followed by the translated type.
	 */
	private void makeQueue(ArrayList<HashMap<String, Object>> array, int topTabIndex) {
		boolean isFirst = true;
		for (int i = 0; i < array.size(); i++) {
			HashMap<String, Object> entry = array.get(i);
			
			/* Put together the name and quantity. */
			String name = entry.get("num_units").toString();
			name += " ";
			name += Translator.translate(entry.get("primary_type").toString());
			
			if (isFirst) {
				// Only the first entry gets an absolute end time from the server. Later entries
				// get their duration string, since they have not started yet.
				getQueue(topTabIndex).addEntry(name, PMTime.dateFromServer(entry.get("end_time").toString()), true, entry.get("id"), false);
				isFirst = false;
			} else {
				getQueue(topTabIndex).addEntry(name, entry.get("duration").toString(), true, entry.get("id"));
			}
		}
	}
	
	/* We need the troops in the village (quantities) and the troops to recruit */
	private void makeTroops(ArrayList<HashMap<String,Object>> array, HashMap<String,Object> quantitiesTable, int topTabIndex) {
		Iterator<HashMap<String, Object>> iter = array.iterator();
		while(iter.hasNext()) {
			HashMap<String, Object> entry = iter.next();
			
			/* The troop needs it's recruit cost (it's cost from the troop map) */
			Troop troop = new Troop(	
					entry.get("key").toString(), 
					entry.get("name").toString(), 
					new int[] { 
							Integer.parseInt(entry.get("r_w").toString()), 
							Integer.parseInt(entry.get("r_c").toString()), 
							Integer.parseInt(entry.get("r_i").toString()), 
							Integer.parseInt(entry.get("p_u").toString())
							},
					entry.get("time").toString());
			
			/* Set the troops quantity. */		
			getData(topTabIndex).add(troop);
			troop.setPrereqText((String)entry.get("prereqs_string"));
			// Every troop key must appear in the quantities table; a missing key makes the
			// toString call throw.
			troop.setQuantity(Integer.parseInt(quantitiesTable.get(entry.get("key").toString()).toString()));
			
			// Any non-null value sets the flag, whatever that value is.
			if (entry.get("has_prereqs") != null) {
				troop.setHasPrereqs(true);
			} else {
				troop.setHasPrereqs(false);
			}
		}
	}

	@Override
	public void updateData(HashMap<String, Object> result, boolean append) {
		
		if (result.get("troops") != null) {
			HashMap<String,Object> troopsTable = (HashMap<String,Object>)result.get("troops");
			HashMap<String,Object> troopQtTable = (HashMap<String,Object>)result.get("troops_in_village");
			
			// Troop lists are rebuilt only when troops_in_village is also present; otherwise every
			// list keeps its earlier contents.
			if (troopQtTable != null) {
				if (troopsTable.get("b_b") != null) {
					mBarracksTroops.clear();
					makeTroops((ArrayList<HashMap<String,Object>>)troopsTable.get("b_b"), troopQtTable, 0);
				}
	
				if (troopsTable.get("b_st") != null) {
					mStableTroops.clear();
					makeTroops((ArrayList<HashMap<String,Object>>)troopsTable.get("b_st"), troopQtTable, 1);
				}
		
				if (troopsTable.get("b_wo") != null) {
					mWorkshopTroops.clear();
					makeTroops((ArrayList<HashMap<String,Object>>)troopsTable.get("b_wo"), troopQtTable, 2);
				}
			}
		}
	
		// A queue is cleared and rebuilt only when the result holds its key; the others stay as
		// they were.
		if (result.get("queue_troops") != null) {
			HashMap<String,Object> queueResult = (HashMap<String,Object>)result.get("queue_troops");
		
			if (queueResult.get("b_b") != null) {
				mBarracksQueue.clearQueue();
				makeQueue((ArrayList<HashMap<String, Object>>)queueResult.get("b_b"),0);
			}
			
			if (queueResult.get("b_st") != null) {
				mStableQueue.clearQueue();
				makeQueue((ArrayList<HashMap<String, Object>>)queueResult.get("b_st"),1);
			}
			
			if (queueResult.get("b_wo") != null) {
				mWorkshopQueue.clearQueue();
				makeQueue((ArrayList<HashMap<String, Object>>)queueResult.get("b_wo"),2);
			}
		}
		
		// The superclass gets the result only after the lists and queues are rebuilt.
		super.updateData(result, append);
	}
	
}
