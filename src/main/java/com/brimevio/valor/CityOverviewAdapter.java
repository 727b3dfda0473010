package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns the city model map into display state: countdowns in milliseconds (null when there is
 * nothing to count), the rally queues, market counts and the list of buildings under construction.
 */
public class CityOverviewAdapter extends Adapter{
	private boolean mOutboundSupportExists = false, mInboundSupportExists = false, mOutboundAttackExists = false, mInboundAttackExists = false;
	private RallyEvent mNearestIncomingEvent, mNearestOutgoingEvent;
	private Long mHQTimer, mMarketIncomingTimer, mMarketOutgoingTimer, mWarehouseTimer, mRallyPointIncomingTimer, mRallyPointOutgoingTimer,
					mBarracksTimer, mStableTimer, mWorkshopTimer, mAcademyTimer, mForgeTimer,mBeginnersProtectionTimer;
				
	private ArrayList<String> mUnderConstruction;
	
	
	private float mWoodRate = 0; //store the wood res rate here.
	private float mClayRate = 0;
	private float mIronRate = 0;
	boolean mClaySubActive = false;
	boolean mWoodSubActive = false;
	boolean mIronSubActive = false;
	
	private Queue mIncomingQueue;
	private Queue mOutgoingQueue;
	
	private int mMarketOutgoingCount;
	private int mMarketIncomingCount;
	private String mMarketOutgoingType;
	
	private String mLoyalty;
	
	protected enum RallyType{ATTACK, SUPPORT, RETURNING_ATTACK};
	
	public CityOverviewAdapter(Context context){
		super(context);
		mIncomingQueue = new Queue();
		mOutgoingQueue = new Queue();
	}

	public Queue getQueue(boolean inbound){
		if(inbound){
			return mIncomingQueue;
		}else{
			return mOutgoingQueue;
		}
	}
	
	/**
	 * Rebuilds the rally queue for one direction from scratch, so entries from an earlier update
	 * never linger. Every item must carry "subtype" and "end_time".
	 */
	private void makeQueue(ArrayList<HashMap<String, Object>> queue, boolean inbound){
		Queue mQueue = getQueue(inbound);
		mQueue.clearQueue();
		for (HashMap<String, Object> item : queue) {
			Object type = item.get("primary_type");
			String subtype = item.get("subtype").toString();
			Object id = item.get("id");
			
			String target_city_name = "";
			// Outgoing labels: "a" is an attack, any subtype starting with "r" is a return, "s" is
			// support. An unknown subtype leaves just the bare city name.
			if ("o".equals(type)) {
				if (subtype.equals("a")) {
					target_city_name += "Attack on ";
				} else if (subtype.startsWith("r")) // process the
																// return
																// attack
					target_city_name += "Returning from ";
				else if (subtype.equals("s"))
					target_city_name += "Support for ";
				
				target_city_name += item.get("target_name").toString();

			} else if ("i".equals(type)) {
				if (subtype.equals("a"))
					target_city_name += "Attack from ";
				else if (subtype.equals("s"))
					target_city_name += "Support from ";
				
				target_city_name += item.get("origin_name").toString();
			}

			boolean cancellable = false;
			// Only outgoing attacks and supports can be cancelled, and only while "cctcd" lies in
			// the future. A missing "cctcd" means not cancellable.
			if ("o".equals(type)
					&& ("a".equals(subtype) || "s".equals(subtype))) {
				if (item.get("cctcd") != null) {
					Long cancelTimeLeft = PMTime.secondsLeft(PMTime.dateFromServer(
							item.get("cctcd").toString()));
					if (cancelTimeLeft > 0) { // still inside the cancel window
						cancellable = true;
					}
				}
			}

			
			if(!CompatibilityTester.isTablet){ //shorten the name for small screens
				target_city_name = TextFormatting.truncateString(target_city_name,25);
			}
			
			// Entries are added in the order the server sent them.
			mQueue.addEntry(target_city_name , PMTime.dateFromServer(item.get("end_time").toString()), cancellable, id, true, item);
			
			
		}
		
	}
	
	@Override
	public void updateData(HashMap<String, Object> model, boolean updateDisplay){
	
		if(model.containsKey("loyalty")){
			mLoyalty = model.get("loyalty").toString();
		}
		ArrayList<HashMap<String,Object>> hqQueue = (ArrayList<HashMap<String,Object>>) model.get("queue_hq");
		// Recreated on every update, so it is empty rather than stale when "queue_hq" is absent.
		mUnderConstruction = new ArrayList<String>();
		if ((hqQueue!= null)){
			mHQTimer = getTimer(hqQueue );
			for (HashMap<String,Object> buildingInProgress : hqQueue){
				mUnderConstruction.add((String)buildingInProgress.get("key"));
			}
				
		}
		
		ArrayList<HashMap<String,Object>> marketQueue = (ArrayList<HashMap<String,Object>>) model.get("queue_market");
		
		// When the key is absent, the market, troop and forge timers keep their values from the
		// previous update.
		if(marketQueue != null){
			mMarketOutgoingTimer = getMarketOutgoingTimer(marketQueue);
			mMarketIncomingTimer = getMarketIncomingTimer(marketQueue);
		}
		
		HashMap<String,Object> trainingQueues = (HashMap<String,Object>) model.get("queue_troops");
		
		if(trainingQueues != null){
			ArrayList<HashMap<String,Object>> bQueue, stQueue, woQueue, aQueue;
			bQueue = (ArrayList<HashMap<String,Object>>)trainingQueues.get("b_b");
			mBarracksTimer = getTimer(bQueue);
			stQueue = (ArrayList<HashMap<String,Object>>)trainingQueues.get("b_st");
			mStableTimer = getTimer(stQueue);
			woQueue = (ArrayList<HashMap<String,Object>>)trainingQueues.get("b_wo");
			mWorkshopTimer = getTimer(woQueue);
			aQueue = (ArrayList<HashMap<String,Object>>)trainingQueues.get("b_a");
			mAcademyTimer = getTimer(aQueue);
		}
		
		
		/*Rally Point Logic*/
		HashMap<String,Object> rallyQueues = (HashMap<String,Object>) model.get("queue_rally");
		
		if(rallyQueues != null){
			// An empty or missing rally list clears its timer to null, unlike the timers above,
			// and its queue.
			ArrayList<HashMap<String,Object>> outgoingQueue = (ArrayList<HashMap<String,Object>>)rallyQueues.get("ra_o");
			
			/*Outgoing rally point*/
			if((outgoingQueue != null) && (outgoingQueue.size() != 0)){
				mRallyPointOutgoingTimer = getRallyTimer(outgoingQueue, true);
				
			}else{
				//it's null
				mRallyPointOutgoingTimer = null;
				mOutgoingQueue.clearQueue();
			}
			
			ArrayList<HashMap<String,Object>> incomingQueue = (ArrayList<HashMap<String,Object>>)rallyQueues.get("ra_i");
			
			//*incoming rally point*
			if((incomingQueue != null) && (incomingQueue.size() != 0)){
				mRallyPointIncomingTimer = getRallyTimer(incomingQueue, false);
				
			}else{
				//it's null
				mRallyPointIncomingTimer = null;
				mIncomingQueue.clearQueue();
			}
		}
		
		mWarehouseTimer = buildWarehouseTimer();
		
		ArrayList<HashMap<String,Object>> forgeQueue = (ArrayList<HashMap<String,Object>>)model.get("queue_research");
		if(forgeQueue != null){
			mForgeTimer = getTimer(forgeQueue);
		}
		
		/*Beginners protection?*/
		if((Boolean)ValorApplication.getApplication().getCityModel().getProperty("mBeginnersProtection")){
			
			// Seconds are turned into milliseconds to match every other timer here.
			mBeginnersProtectionTimer = PMTime.secondsLeft(PMTime.dateFromServer((String) ValorApplication.getApplication().getCityModel().getProperty("mBeginnersProtectionEndDate"))) * 1000L;
			
			
		}else{
			mBeginnersProtectionTimer = null;
		}
		/* queue logic from server */
		HashMap<String,Object>serverQueue = (HashMap<String,Object>) model.get("queue_rally");
		if(serverQueue != null){
			
			if(serverQueue.get("ra_i") != null){
				makeQueue((ArrayList<HashMap<String,Object>>)serverQueue.get("ra_i"),true);
				
			}
			if(serverQueue.get("ra_o") != null){
				makeQueue((ArrayList<HashMap<String,Object>>)serverQueue.get("ra_o"),false);
			}
		
		}
		// Kept last so that all fields are already updated when the base class runs.
		super.updateData(model, updateDisplay);
		
	}
	
	/**
	 * Returns the remaining time of the last item in the list, not the soonest one, because each
	 * pass overwrites the timer. For example, an end 60 s ahead with a speedup of 10 gives 50000
	 * ms.
	 */
	private Long getTimer(ArrayList<HashMap<String,Object>> queue){
		  
		long timer = 0l;
		
		for(HashMap<String, Object> queueItem : queue){
			// Uses server time: the local clock is corrected by PMTime.timeDelta.
			timer = PMTime.dateFromServer(queueItem.get("end_time").toString()).getTime() - System.currentTimeMillis() - PMTime.timeDelta;

			if(queueItem.containsKey("speedup_timespan")){
				timer -= (Long.parseLong(queueItem.get("speedup_timespan").toString()) * 1000);
			
			}
		}
		// An empty queue leaves the timer at 0 and gives null, and so does a result of exactly 0.
		// A result can be negative once end_time has passed.
		if(timer == 0){
			return null;
		}else{
			return timer;
		}
	}
	
	/**
	 * Gives the time until the earliest end_time and records the count and type of that movement.
	 * Returns null for an empty list.
	 */
	private Long getRallyTimer(ArrayList<HashMap<String,Object>> queue, boolean outgoing){
		long soonest = -1;
		long timer = 0l;
		if(outgoing){
			// A new event each call, so the count starts at 0 and the type is null until a known
			// subtype is seen.
			mNearestOutgoingEvent = new RallyEvent();
		}else{
			mNearestIncomingEvent = new RallyEvent();
		}
		for(HashMap<String, Object> queueItem : queue){
			long endTime = PMTime.dateFromServer(queueItem.get("end_time").toString()).getTime();
			
			if(outgoing){
				mNearestOutgoingEvent.addEvent();
			}else{
				mNearestIncomingEvent.addEvent();
			}
			
			// Because of ">=", when several items share an end time the later one in the list
			// wins.
			if((soonest == -1) || (soonest >= endTime)){
				soonest = endTime;
				timer = endTime - System.currentTimeMillis() - PMTime.timeDelta;
				
				if(queueItem.get("subtype").equals("s") && outgoing){
					mNearestOutgoingEvent.setType(RallyType.SUPPORT);
				}else if(queueItem.get("subtype").equals("a") && outgoing){
					mNearestOutgoingEvent.setType(RallyType.ATTACK);
				}else if(queueItem.get("subtype").equals("ra") && outgoing){
					mNearestOutgoingEvent.setType(RallyType.RETURNING_ATTACK);
				}else if(queueItem.get("subtype").equals("s") && !outgoing){
					mNearestIncomingEvent.setType(RallyType.SUPPORT);
				}else if(queueItem.get("subtype").equals("a") && !outgoing){
					mNearestIncomingEvent.setType(RallyType.ATTACK);
				}else if(queueItem.get("subtype").equals("ra") && !outgoing){
					mNearestIncomingEvent.setType(RallyType.RETURNING_ATTACK);
				}
			
			}
		}
		if(soonest == -1){
			return null;
		}else{
			return timer;
		}
	}

	/**
	 * Only "s" and "t" items count as outgoing. The count restarts at 0 on each call.
	 */
	private Long getMarketOutgoingTimer(ArrayList<HashMap<String,Object>> queue){
		mMarketOutgoingCount = 0;
		long soonest = -1;
		long timer = 0l;
		
		for(HashMap<String, Object> queueItem : queue){
			if(("s".equals(queueItem.get("primary_type")))||("t".equals(queueItem.get("primary_type")))){
				mMarketOutgoingCount++;
				long endTime = PMTime.dateFromServer(queueItem.get("end_time").toString()).getTime();

				if((soonest == -1) || (soonest >= endTime)){
					soonest = endTime;
					timer = endTime - System.currentTimeMillis() - PMTime.timeDelta;
					
					mMarketOutgoingType = (String) queueItem.get("primary_type");
					
				}
			}
		}
		if(soonest == -1){
			return null;
		}else{
			return timer;
		}
	}
	
	public String getMarketOutgoingType(){
		return mMarketOutgoingType;
	}
	
	public int getMarketOutgoingCount(){
		return mMarketOutgoingCount;
	}
	
	public int getMarketIncomingCount(){
		return mMarketIncomingCount;
	}
	
	/**
	 * Only "r" items count as incoming. Otherwise it uses the same earliest-end rule as the
	 * outgoing timer.
	 */
	private Long getMarketIncomingTimer(ArrayList<HashMap<String,Object>> queue){
		mMarketIncomingCount = 0;
		long soonest = -1;
		long timer = 0l;
		for(HashMap<String, Object> queueItem : queue){
			if("r".equals(queueItem.get("primary_type"))){
				mMarketIncomingCount++;
				long endTime = PMTime.dateFromServer(queueItem.get("end_time").toString()).getTime();

				if((soonest == -1) || (soonest >= endTime)){
					soonest = endTime;
					timer = endTime - System.currentTimeMillis() - PMTime.timeDelta;
				}
			}
		}
		if(soonest == -1){
			return null;
		}else{
			return timer;
		}
	}
	
	  /**
	   * Time until the first of wood, clay or iron reaches warehouse capacity, in milliseconds.
	   * Both arrays use index 0 for wood, 1 for clay and 2 for iron.
	   */
	  private Long buildWarehouseTimer(){

		  	float[] resourceRates = (float[])mCallingActivity.delegate.getCityModel().getProperty("mResourceRates");
		  	
		  	// The stored rates are boosted below, so the rate getters return the boosted values.
		  	mWoodRate = resourceRates[0];
		  	mClayRate = resourceRates[1];
		  	mIronRate = resourceRates[2];
		  	
		  	mWoodSubActive = mCallingActivity.delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kWood);
			mClaySubActive = mCallingActivity.delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kClay);
			mIronSubActive = mCallingActivity.delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kOre);
		  	
			//we need to add 25% on to the rate if a production subscription is active
			if (mWoodSubActive) {
				mWoodRate *= 1.25;
			}
			
			if (mClaySubActive) {
				mClayRate *= 1.25;
			}
			
			if (mIronSubActive) {
				mIronRate *= 1.25;
			}
			
		  	
		  	
		    
		    //this time should reflect how long it takes to reach a resource capacity
			long warehouseCapacity = (Integer) mCallingActivity.delegate.getCityModel().getProperty("mWarehouseCapacity");
			int[] resources = (int[]) mCallingActivity.delegate.getCityModel().getProperty("mResources");
			
			float clayCurrentLoad = resources[1];
			float ironCurrentLoad = resources[2];
			float woodCurrentLoad = resources[0];

			// Rates are per hour. A zero rate gives Infinity, so that resource never wins the
			// minimum. If all rates are zero, the cast below yields Long.MAX_VALUE.
			float hoursUntilFull = ((warehouseCapacity - clayCurrentLoad) / mClayRate);
			
			//find the any resource which will be full SOONER (smallest timer)
			if(hoursUntilFull > ((warehouseCapacity - ironCurrentLoad) / mIronRate)){
				hoursUntilFull = ((warehouseCapacity - ironCurrentLoad) / mIronRate);
			}
			if(hoursUntilFull > ((warehouseCapacity - woodCurrentLoad) / mWoodRate)){
				hoursUntilFull = ((warehouseCapacity - woodCurrentLoad) / mWoodRate);
			}
			
			// A full or overfilled warehouse gives null rather than a zero or negative timer.
			if((hoursUntilFull <= 0)){
				return null;
			 }
			 // For example, capacity 10000 with 4000 clay at 600/h gives 10 h, which is 36,000,000
			 // ms.
			 return (long) (hoursUntilFull * 1000 * 60 * 60);
			
		  }
	
	//Accessors
	protected RallyEvent getOutgoingRallyEvent(){
		return mNearestOutgoingEvent;
	}
	
	protected RallyEvent getIncomingRallyEvent(){
		return mNearestIncomingEvent;
	}
	
	protected Queue getIncomingQueue(){
		return mIncomingQueue;
	}
	
	protected Queue getOutgoingQueue(){
		return mOutgoingQueue;
	}
	
	protected Long getHQTimer(){
		return mHQTimer;
	}
	
	protected Long getBeginnersProtectionTimer(){
		return mBeginnersProtectionTimer;
	}
	
	protected Long getMarketIncomingTimer(){
		return mMarketIncomingTimer;
	}
	
	protected Long getMarketOutgoingTimer(){
		return mMarketOutgoingTimer;
	}
	
	protected Long getWarehouseTimer(){
		return mWarehouseTimer;
	}
	
	protected Long getRallyPointIncomingTimer(){
		return mRallyPointIncomingTimer;
	}
	
	protected Long getRallyPointOutgoingTimer(){
		return mRallyPointOutgoingTimer;
	}
	
	protected Long getBarracksTimer(){
		return mBarracksTimer;
	}
	
	protected Long getStableTimer(){
		return mStableTimer;
	}
	
	protected Long getWorkshopTimer(){
		return mWorkshopTimer;
	}
	
	protected Long getAcademyTimer(){
		return mAcademyTimer;
	}
	
	protected Long getForgeTimer(){
		return mForgeTimer;
	}
	
	protected boolean isOutboundSupportExists(){
		return mOutboundSupportExists;
	}

	protected boolean isInboundSupportExists(){
		return mInboundSupportExists;
	}
	
	protected boolean isOutboundAttackExists(){
		return mOutboundAttackExists;
	}
	
	protected boolean isInboundAttackExists(){
		return mInboundAttackExists;
	}
	
	protected float getWoodRate(){
		return mWoodRate;
	}
	
	protected float getClayRate(){
		return mClayRate;
	}
	
	protected float getIronRate(){
		return mIronRate;
	}
	
	protected String getLoyalty(){
		return mLoyalty;
	}
	
	/**
	 * Gives the position in the server's HQ queue, or -1 if the key is not queued. updateData must
	 * have run once first.
	 */
	public int getHQBuildQueueOrder(String key){
		return mUnderConstruction.indexOf(key);
	}
	
	public boolean isHQConstructing(String key){
		return mUnderConstruction.contains(key);
	}
	
	///defines a rally point incoming or outgoing event, uses a counter to count how many there are.
	public class RallyEvent{
		/**
		 * Counts every queued movement, while mType describes only the soonest one.
		 */
		private int mNumberOfEvents = 0;
		private RallyType mType;
		
		public void addEvent(){
			mNumberOfEvents++;
		}
		
		public void setType(RallyType incomingType){
			mType = incomingType;
		}
		
		public RallyType getType(){
			return mType;
		}
		
		public int getNumber(){
			return mNumberOfEvents;
		}
		
		public void resetCount(){
			mNumberOfEvents = 0;
		}
	}
	
}
