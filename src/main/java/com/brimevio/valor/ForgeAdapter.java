/*
 * Adapter for the research screen that, on each data update, rebuilds mQueue from the server's
 * queue_research list before handing the data to the base Adapter. ForgeActivity reads mQueue in
 * doLayout to decide whether to show a QueueView.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ForgeAdapter extends Adapter {
	public Queue mQueue = new Queue();
	
	public ForgeAdapter(Context context) {
		super(context);
	}
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean shouldRefresh) {
		if(data != null) {
			if(shouldRefresh) {
				// Only refreshing updates pass the data to the delegate's connectionAction, and
				// this happens before the queue is read.
				mCallingActivity.delegate.connectionAction(data);
			}
		}	

		//set the queue
		ArrayList<?> aList = data != null ? (ArrayList<?>)data.get("queue_research") : null;
		// A missing queue_research list leaves mQueue as it was; a present one, even empty, clears
		// it first.
		if(aList != null)
		{
			mQueue.clearQueue();
			for(int i = 0; i < aList.size(); i++)
			{
				HashMap<?,?> aQueueEntry = (HashMap<?,?>)aList.get(i);
				String desc = "";
				// is_upgrade above 0 gives, for example, Wall (Level 3); otherwise the name is
				// followed by (Demolish).
				if(Integer.parseInt(aQueueEntry.get("is_upgrade").toString()) > 0)
				{
					desc = aQueueEntry.get("name").toString() + String.format(" (Level %s)", aQueueEntry.get("level"));
				}
				else
				{
					desc = aQueueEntry.get("name").toString() + " (Demolish)";
				}
				// Only the first entry gets a server end time and a speedup timespan; later
				// entries pass the first element of their duration list.
				if(i == 0)
				{
					mQueue.addEntry(desc, PMTime.dateFromServer(aQueueEntry.get("end_time").toString()), true, aQueueEntry.get("assignment_id"), false, Integer.parseInt(aQueueEntry.get("speedup_timespan").toString()));
				}
				else
				{
					mQueue.addEntry(desc, ((ArrayList<?>)aQueueEntry.get("duration")).get(0).toString(), true, aQueueEntry.get("assignment_id"));
				}
			}
		}
		super.updateData(data, shouldRefresh);
	}
}
