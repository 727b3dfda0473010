/*
 * Turns the queue_hq list of a response into the city hall Queue and reads the can_demolish flag;
 * CityHallActivity reads both through getQueue and canDemolish. The constructor starts with an
 * empty Queue, so getQueue never returns null. requestData asks for village/get at background
 * priority.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;

public class CityHallAdapter extends Adapter {

	private Queue mCityHallQueue;
	protected Queue getQueue(){
		return mCityHallQueue;
	}

	private boolean mCanDemolish;
	public boolean canDemolish(){ return mCanDemolish; }
	
	public CityHallAdapter(CityHallActivity cha){
		super(cha);
		mCallingActivity = cha;
		createStubData();
	}
	
	private void createStubData()
	{
		mCityHallQueue = new Queue();
	}
	
	public void requestData(HashMap<String,Object> indata) {
		if ( indata == null ) {
			indata = new HashMap<String, Object>();
		}
		indata.put("skip_error",1);
		Connection conn = new Connection(this,"base_server","village/get",indata);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}
	
	public void updateData(HashMap<String,Object> datahash,boolean isStale) {
		
		if(datahash == null) { return; }
		
		// only the first queue entry is running; the rest are waiting
		ArrayList<HashMap<String,Object>> q = (ArrayList<HashMap<String,Object>>) datahash.get("queue_hq");
		if(q != null) {
			// The queue is cleared only when queue_hq is present; a response without it keeps the
			// old entries.
			mCityHallQueue.clearQueue();
			boolean firstQueue = true;
			for(int i = 0; i < q.size(); i++) {
				HashMap<String, Object> h = q.get(i);
				String title;
				// With name Farm and level 3, is_upgrade 1 gives "Farm (Level 3)" and is_upgrade 0
				// gives "Farm (Demolish)".
				if (Integer.parseInt(h.get("is_upgrade").toString()) > 0) {
					title = h.get("name").toString() + String.format(" (Level %s)", h.get("level"));
				} else {
					title = h.get("name").toString() + " (Demolish)";
				}
				// The first entry gets an end time and a speedup timespan; each later entry gets
				// the first element of its duration list instead.
				if (firstQueue) {
					mCityHallQueue.addEntry(title,
							PMTime.dateFromServer(h.get("end_time").toString()),
							true,
							h.get("assignment_id"),
							false,
							Integer.parseInt(h.get("speedup_timespan").toString())
							);
					firstQueue = false;
				} else {
					mCityHallQueue.addEntry(title,
							((ArrayList<String>) h.get("duration")).get(0).toString(),
							true,
							h.get("assignment_id"));
				}
			}
		}
		Object canDemolish = datahash.get("can_demolish");
		if (canDemolish != null) {
			// "0" gives false and any other integer gives true; a missing key keeps the previous
			// value.
			mCanDemolish = Integer.parseInt(canDemolish.toString()) != 0;
		}
		super.updateData(datahash,isStale);
		
	}
	
}
