package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the result of a simulated battle. Every list has one entry per RallyPointTroops.TROOP_KEYS
 * index.
 */
public class SimulatorAdapter extends Adapter {
	
	// which side won the simulated battle
	public enum EVictor {
		kAttacker,
		kDefender
	}
	
	/**
	 * Stays null until a reply names "sim_a" or "sim_d" as winner.
	 */
	protected EVictor victor;

	// was there any damage on the wall
	protected boolean isWallDamage = false;
	
	// was there damage on any of the ballistas
	protected boolean isCatDamage = false;
	
	// the simulation results
	protected ArrayList<Integer> totalAttackers; // all of the attackers originally, in the order of TROOP_KEYS
	protected ArrayList<Integer> deadAttackers; // all other attackers that died, in the order of TROOP_KEYS
	protected ArrayList<Integer> totalDefenders; // all of the defenders originally, in the order of TROOP_KEYS
	protected ArrayList<Integer> deadDefenders; // all of the defenders who died, in the order of TROOP_KEYS
	protected int startingBallistaTargetLevel; // the original level of the ballista target
	protected int resultingBallistaTargetLevel; // the resulting ballista target level
	protected int startingWallLevel; // the original wall level
	protected int resultingWallLevel; // the resulting wall level

	public SimulatorAdapter(Context context) {

		super(context);
		
		// allocate the arrays that we will need to hold the simulation results
		totalAttackers = new ArrayList<Integer>();
		deadAttackers = new ArrayList<Integer>();
		totalDefenders = new ArrayList<Integer>();
		deadDefenders = new ArrayList<Integer>();
		
	}
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> data, boolean isDelta) {
		
		// setup the data hash map
		if(data == null) data = ValorApplication.initData;

		// see who won
		String victorString = (String)data.get("winner");
		// Any other winner value leaves victor as it was.
		if("sim_a".equals(victorString))
		{
			// the attacker won
			victor = EVictor.kAttacker;
		} else if ("sim_d".equals(victorString))
		{
			// the defender won
			victor = EVictor.kDefender;
		}
		
		// get the troop counts here
		HashMap<String, Object> chunk = (HashMap<String, Object>)data.get("body");
		HashMap<String, Object> deadAttackingUnits = (HashMap<String, Object>)data.get("dead_attacking_units");
		
		// Without a "body" chunk, no counts or levels are read and only the base adapter sees the
		// data.
		if(chunk != null)
		{
			// update the attackers with the values they have
			for(int i = 0; i < RallyPointTroops.TROOP_KEYS.length; i++)
			{
				// get the key at the index
				String key = RallyPointTroops.TROOP_KEYS[i];
				
				// check if this update has an attackers corresponding to this key
				int totalAttackers = 0;
				int deadAttackers = 0;
				// Totals are stored under "sim_a_" plus the troop key, and dead counts under the
				// bare key. A missing key counts as 0. Values go through toString, so both numbers
				// and numeric strings parse, and other text throws NumberFormatException.
				if(chunk.containsKey("sim_a_" + key)){
					totalAttackers = Integer.parseInt(chunk.get("sim_a_" + key).toString());
				}
				if(deadAttackingUnits.containsKey(key)){
					deadAttackers = Integer.parseInt(deadAttackingUnits.get(key).toString());
				}
				
				// add this to our list
				this.totalAttackers.add(totalAttackers);
				this.deadAttackers.add(deadAttackers);
			}
			
			// update the defenders with the values they have
			HashMap<String, Object> deadDefendingUnits = (HashMap<String, Object>)data.get("dead_defending_units");
			for(int i = 0; i < RallyPointTroops.TROOP_KEYS.length; i++)
			{
				// get the key at the index
				String key = RallyPointTroops.TROOP_KEYS[i];
				
				// check if this update has defenders corresponding to this key
				int totalDefenders = 0;
				int deadDefenders = 0;
				// Defender totals use the "sim_d_" prefix, and dead counts come from
				// "dead_defending_units".
				if(chunk.containsKey("sim_d_" + key)){
					totalDefenders = Integer.parseInt(chunk.get("sim_d_" + key).toString());
				}
				if(deadDefendingUnits.containsKey(key)){
					deadDefenders = Integer.parseInt(deadDefendingUnits.get(key).toString());
				}
				
				// add this to our list
				this.totalDefenders.add(totalDefenders);
				this.deadDefenders.add(deadDefenders);
			}
			
			// set the remaining information
			startingBallistaTargetLevel = Integer.parseInt(chunk.get("sim_cat").toString());
			resultingBallistaTargetLevel = Integer.parseInt(data.get("resulting_cat_target_level").toString());
			resultingWallLevel = Integer.parseInt(data.get("resulting_wall_level").toString());
			startingWallLevel = Integer.parseInt(chunk.get("sim_wall").toString());
			
			// the wall took damage
			if(startingWallLevel != resultingWallLevel) isWallDamage = true;
			// one of the ballistas took damage
			if(startingBallistaTargetLevel != resultingBallistaTargetLevel) isCatDamage = true;
			
		}
		
		// pass the data on to the base adapter
		super.updateData(data, isDelta);

	}

}
