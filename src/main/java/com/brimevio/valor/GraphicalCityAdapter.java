package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The adapter for the GraphicalCityActivity.
 */
public class GraphicalCityAdapter extends Adapter
{
	/**
	 * One queue per building. updateData rebuilds only those whose keys are present; the others
	 * keep their earlier entries.
	 */
	Queue mCityHallQueue;
	Queue mRallyPointIncoming;
	Queue mRallyPointOutgoing;
	Queue mBarracksQueue;
	Queue mStableQueue;
	Queue mWorkshopQueue;
	Queue mMarketQueue;
	Queue mResearchQueue;

	/**
	 * Creates an adapter for the GraphicalCityActivity.
	 * 
	 * @param ctx
	 *            the activity using the adapter
	 */
	public GraphicalCityAdapter(Context ctx)
	{
		super(ctx);

		mCityHallQueue = new Queue();
		mRallyPointIncoming = new Queue();
		mRallyPointOutgoing = new Queue();
		mBarracksQueue = new Queue();
		mStableQueue = new Queue();
		mWorkshopQueue = new Queue();
		mMarketQueue = new Queue();
		mResearchQueue = new Queue();
	}

	@Override
	public void updateData(HashMap<String, Object> data, boolean isRemove)
	{
		HashMap<String, Object> rallyPointData, troopQueues;

		// Fill the queues.
		if (data.containsKey("queue_hq"))
		{
			addEntriesToQueue(data, "queue_hq", mCityHallQueue);
		}
		if (data.containsKey("queue_barracks"))
		{
			// mBarracksQueue is also filled from "b_b" below. Each fill clears first, so when both
			// are present the troop entries replace these.
			addEntriesToQueue(data, "queue_barracks", mBarracksQueue);
		}
		if (data.containsKey("queue_market"))
		{
			addEntriesToQueue(data, "queue_market", mMarketQueue);
		}
		if (data.containsKey("queue_rally"))
		{
			rallyPointData  = (HashMap<String, Object>)data.get("queue_rally");

			// The nested keys are passed as the attribute, and addEntriesToQueue names these
			// entries by those keys.
			if (rallyPointData.containsKey("ra_i"))
			{
				addEntriesToQueue(rallyPointData, "ra_i", mRallyPointIncoming);
			}
			if (rallyPointData.containsKey("ra_o"))
			{
				addEntriesToQueue(rallyPointData, "ra_o", mRallyPointOutgoing);
			}
		}
		if (data.containsKey("queue_troops"))
		{
			troopQueues = (HashMap<String, Object>)data.get("queue_troops");

			if (troopQueues.containsKey("b_b"))
			{
				addEntriesToQueue(troopQueues, "b_b", mBarracksQueue);
			}
			if (troopQueues.containsKey("b_st"))
			{
				addEntriesToQueue(troopQueues, "b_st", mStableQueue);
			}
			if (troopQueues.containsKey("b_wo"))
			{
				addEntriesToQueue(troopQueues, "b_wo", mWorkshopQueue);
			}
		}
		if (data.containsKey("queue_research"))
		{
			addEntriesToQueue(data, "queue_research", mResearchQueue);
		}

		// The queues are filled before the base adapter sees the data.
		super.updateData(data, isRemove);
	}

	/**
	 * Fills a queue with the events from a given queue in a HashMap. This is a
	 * little bit hairier and uglier than the other queues because we display
	 * contents not directly available via querying an attribute on the hashmap.
	 */
	private void addEntriesToQueue(HashMap<String, Object> data, String attribute, Queue queue)
	{
		ArrayList<HashMap<String, Object>> listdata;
		HashMap<String, Object> hashData, upgradeData;
		Date d;
		String participant;

		// Clears before filling, so an empty list leaves an empty queue. A missing list throws.
		queue.clearQueue();
		listdata = (ArrayList<HashMap<String, Object>>)data.get(attribute);

		for (int i = 0; i < listdata.size(); i += 1)
		{
			hashData = listdata.get(i);

			// Get a name for the queue.
			if ("queue_hq".equals(attribute) || "queue_research".equals(attribute))
			{
				upgradeData = hashData;

				// Entries need is_upgrade, name, level and end_time. For example, is_upgrade 1
				// with level 3 gives "Name (Level 3)"; 0 gives "Name (Demolish)".
				if (Integer.parseInt(upgradeData.get("is_upgrade").toString()) > 0)
				{
					// Set caption to full name with level.
					participant = upgradeData.get("name").toString() + String.format(" (Level %s)", upgradeData.get("level"));
				}
				else
				{
					participant = upgradeData.get("name").toString() + " (Demolish)";
				}
			}
			else
			{
				participant = null;

				if ("queue_market".equals(attribute))
				{
					participant = "Market"; 
				}
				else if ("queue_barracks".equals(attribute))
				{
					participant = "Barracks";
				}
				else if ("ra_i".equals(attribute) || "ra_o".equals(attribute))
				{
					participant = "Rally";
				}
				else if ("b_b".equals(attribute) || "b_st".equals(attribute) || "b_wo".equals(attribute))
				{
					participant = "Troops";
				}
			}

			d = PMTime.dateFromServer(hashData.get("end_time").toString());
			queue.addEntry(participant, d, false, null, false, hashData);
		}
	}
}
