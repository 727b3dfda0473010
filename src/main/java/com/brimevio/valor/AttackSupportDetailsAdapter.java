/*
 * Turns a server response into the fields for an attack or support detail screen, which the
 * getters read back. updateData takes one of two paths. When the response body holds coords, it
 * builds a planned action from city_details, the current city model and a computed arrival time.
 * Otherwise it reads a flat record with origin, target, end time, units and queue data. Fields the
 * chosen path does not touch keep their earlier values, and the base Adapter's updateData runs
 * last.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class AttackSupportDetailsAdapter extends Adapter {
    private String mTitle;

    /**
     * Village ids stay "0" until a response on the planned-action path supplies one.
     */
    private String mTargetVID = "0";

    private String mTargetCityName;

    private String mTargetCityMorale;

    private String mTargetCityContinent;

    private String mTargetCityArrivalTime;

    private String mTargetCityCoords;

    private int[] mTroopsAttackOrSupport;

    private String mOriginCityName;

    private String mOriginCityContinent;

    private String mOriginCityCoords;

    private String mOriginVID = "0";

    private PMActivity mCtx;

    private boolean mIsSupport;
    
    private boolean isBarbarian = false;
    
    private boolean canCancel = false;
    
    private int mQueueID = -1;
    
    private boolean isIncoming = false;

    public AttackSupportDetailsAdapter(PMActivity ctx) {
        super(ctx);
        mCtx = ctx;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateData(HashMap<String, Object> data, boolean partial) {

        // A null body, or one without coords, selects the flat-record path below.
        HashMap<String, Object> action = (HashMap<String, Object>)data.get("body");
        if(action != null && action.containsKey(("coords"))) {
            // case of the train/siege/spy
            HashMap<String, HashMap<String, Object>> cityDetails = (HashMap<String, HashMap<String, Object>>) data
                    .get("city_details");
            Object targetCityCoords = action.get("coords");
            if(targetCityCoords != null)
            	mTargetCityCoords = targetCityCoords.toString();
            if (cityDetails != null) {
            	// city_details is keyed by the same coords string taken from the body.
            	HashMap<String, Object> targetDescript = cityDetails.get(mTargetCityCoords);
            	if(targetDescript != null) {
            		HashMap<String, Object> targetCity = (HashMap<String, Object>)targetDescript.get("target_village");
					if(targetCity != null) {
	            		// Each of these keys must be present in target_village, since calling
	            		// toString on a missing value throws NullPointerException.
	            		this.mTargetCityName = targetCity.get("city_name").toString();
	            		this.mTargetCityMorale = targetCity.get("morale").toString();
	            		this.mTargetCityContinent = targetCity.get("continent").toString();
	            		this.mTargetVID = targetCity.get("id").toString();
	            		// The origin side comes from the current city model, not from the
	            		// response.
	            		this.mOriginCityName = (String) mCtx.delegate.getCityModel().getProperty("mCityName");
	                    this.mOriginCityCoords = (String) mCtx.delegate.getCityModel().getProperty("mCoords");
	                    this.mOriginCityContinent = (String) mCtx.delegate.getCityModel().getProperty("mContinent");
	                    this.mOriginVID = (String) mCtx.delegate.getCityModel().getProperty("mVID");
	            	}
            	}
            }
            if(action.get("troops") != null)
            	this.mTroopsAttackOrSupport = (int[])action.get("troops");
            // The presence of the IS_BARB key alone marks a barbarian target; its value is never
            // read.
            this.isBarbarian = action.containsKey("IS_BARB");
            // This path needs coords in the body and a context that is an
            // AttackSupportDetailsActivity, because the origin coords are read through that cast
            // and then split.
            this.mTargetCityArrivalTime = calculateArrivalTime(this.mTroopsAttackOrSupport, this.mTargetCityCoords,
                    (String) ((AttackSupportDetailsActivity)mCtx).delegate.getCityModel().getProperty("mCoords"));
            // Only a rally_key of "s" marks support; any other value, or none, means attack.
            if(action.get("rally_key") != null &&
                action.get("rally_key").toString().equals("s")) {
                this.mIsSupport = true;
            } else {
                this.mIsSupport = false;
            }
        } else {
	        Object obj = data.get("title");
	        if(obj != null)
	        	this.mTitle = obj.toString();
        	obj = data.get("end_time");
        	if(obj != null)
        		this.mTargetCityArrivalTime = PMTime.getTimeFromDate(PMTime.dateFromServer(obj.toString()), "MM/dd/yy HH:mm:ss");
        	obj = data.get("origin_coords");
        	if(obj != null) {
        		this.mOriginCityCoords = obj.toString();
        		// Coordinates arrive as "x,y"; e.g. "120,340" is split into 120 and 340 and mapped
        		// to a continent number.
        		String[] cs = mOriginCityCoords.split(",");
        		int x = Integer.parseInt(cs[0]);
        		int y = Integer.parseInt(cs[1]);
        		this.mOriginCityContinent = Integer.toString(MapConstants.continentAtCoordinate(x, y));
        	}
        	obj = data.get("origin_name");
        	if(obj != null)
        		this.mOriginCityName = obj.toString();
        	obj = data.get("target_coords");
        	if(obj != null) {
        		this.mTargetCityCoords = obj.toString();
	        	String[] cs = mTargetCityCoords.split(",");
	    		int x = Integer.parseInt(cs[0]);
	    		int y = Integer.parseInt(cs[1]);
	    		this.mTargetCityContinent = Integer.toString(MapConstants.continentAtCoordinate(x,y));
        	}
        	obj = data.get("target_name");
        	if(obj != null)
        		this.mTargetCityName = obj.toString();
        	obj = data.get("queueID");
        	if(obj != null)
        		mQueueID = Integer.parseInt(obj.toString());
        	// Cancelling is allowed whenever a cancel key exists, whatever its value.
        	canCancel = data.containsKey("cancel");
        	HashMap<String, Object> action_troops = (HashMap<String, Object>)data.get("units");
	    	// Builds a fresh array with one slot per troop key, where missing units or keys give
	    	// 0; e.g. a units map holding only the second key with "5" yields 0, 5, then zeros.
	    	mTroopsAttackOrSupport = new int[RallyPointTroops.TROOP_KEYS.length];
	    	int itr = 0;
	    	for(String key : RallyPointTroops.TROOP_KEYS) {
	    		if(action_troops != null && action_troops.get(key) != null) {
	    			mTroopsAttackOrSupport[itr] = Integer.parseInt(action_troops.get(key).toString());
	    		} else {
	    			mTroopsAttackOrSupport[itr] = 0;
	    		}
	    		itr++;
	    	}
	    	obj = data.get("morale");
	    	if(obj != null)
	    		this.mTargetCityMorale = obj.toString();
    		// The constant is compared first, so a missing primary_type simply gives false.
    		isIncoming = "i".equals(data.get("primary_type"));
        }
        // Called last, so the fields are already updated whenever the base class acts on this
        // data.
        super.updateData(data, partial);
    }

    protected boolean isSupport() {
        return mIsSupport;
    }

    protected int[] getTroopsAttackOrSupport() {
        return mTroopsAttackOrSupport;
    }

    protected String getTargetCityName() {
        return mTargetCityName;
    }

    protected String getTargetCityMorale() {
        return mTargetCityMorale;
    }

    protected String getTargetCityContinent() {
        return mTargetCityContinent;
    }

    protected String getTargetCityCoords() {
        return mTargetCityCoords;
    }

    protected String getOriginCityName() {
        return mOriginCityName;
    }

    protected String getOriginCityContinent() {
        return mOriginCityContinent;
    }

    protected String getOriginCityCoords() {
        return mOriginCityCoords;
    }

    protected String getArrivalTime() {
        return mTargetCityArrivalTime;
    }

    /**
     * Formats the travel time as the slowest per-field speed among the troop types sent,
     * multiplied by the wrapped distance between the two villages.
     */
    private String calculateArrivalTime(int[] troops, String targetCoord, String originCoord) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> speed = (HashMap<String, Object>) mCallingActivity.delegate
                .getDatalist().get("speed");
        float timeInMinutes = 0;
        // Taking the maximum minutes per field lets the slowest unit set the pace; with no troops
        // the time stays 0.
        if (mTroopsAttackOrSupport != null) {
            int i = 0;
            for (int t : mTroopsAttackOrSupport) {
                if (t > 0) {
                    float mineSpeed = Float.parseFloat(speed.get(RallyPointTroops.TROOP_KEYS[i])
                            .toString());
                    timeInMinutes = Math.max(timeInMinutes, mineSpeed);
                }
                i++;
            }
        }

        String[] coords = targetCoord.split(",");
        int x = Integer.parseInt(coords[0]);
        int y = Integer.parseInt(coords[1]);

        coords = originCoord.split(",");
        int _x = Integer.parseInt(coords[0]);
        int _y = Integer.parseInt(coords[1]);

        x -= _x;
        // The map wraps at 500, so a gap over 250 is measured the other way round; e.g. x 10
        // against 490 gives 480, then 480 − 500 = −20, which squares to a 20-field distance.
        x = Math.abs(x) > 250 ? Math.abs(x) - 500 : Math.abs(x);
        y -= _y;
        y = Math.abs(y) > 250 ? Math.abs(y) - 500 : Math.abs(y);

        double timeInSeconds = timeInMinutes * 60.0F; // we need to move it to seconds
        double length = Math.sqrt(x * x + y * y);

        // Worked example: 30 minutes per field with dx −20 and dy 5 gives 1800 s × √425 ≈
        // 37107.95, floored to 37107 s and then 37,107,000 ms; fractional seconds are dropped
        // before scaling to milliseconds.
        long timeInMS = (long) Math.floor(timeInSeconds * length) * 1000;
        return PMTime.digitalFromTime(timeInMS);
    }

	public boolean isBarbarian() {
		return isBarbarian;
	}

	public boolean canCancel() {
		return canCancel;
	}


	/**
	 * Returns -1 when the action has no queue id.
	 */
	public int getQueueID() {
		return mQueueID;
	}
	
	public String getTitle() {
		return mTitle;
	}

        public String getOriginVID() {
            return mOriginVID;
        }

        public String getTargetVID() {
            return mTargetVID;
        }

	public boolean isIncoming() {
		return isIncoming;
	}
}
