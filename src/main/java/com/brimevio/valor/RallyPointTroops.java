/*
 * Keeps the troop counts for one village in int arrays indexed by position in TROOP_KEYS, along
 * with three lists of RallyPointAbroad entries: outgoing attacks, support sent and support
 * received. The setters and addToAttacking turn server maps, whose "units" maps link a troop key
 * to a count, into these arrays and entries. The getters then sum the entries per troop type, and
 * getTotalForeignAndNative combines those sums with the village total. The constructor zero-fills
 * the count arrays, but the three lists stay null until their setters run.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;

public class RallyPointTroops {

    /**
     * The order of these nine keys sets the index of every count array in this class, including
     * the arrays held by each RallyPointAbroad.
     */
    public static String[] TROOP_KEYS = { "t_sf", "t_sw", "t_a", "t_sc", "t_lc", "t_hc", "t_r", "t_c", "t_n"} ;

    private int[] mPendingSendAbroad;
    private int[] mTotalTroops ;
    private int[] mTroopsInVillage ;
    /**
     * Null until setTroopsSent gets a non-empty list, and reset to null when it gets an empty one.
     */
    private RallyPointAbroad[] mSupportSent ;
    /**
     * Replaced on every setTroopsReceived call; an empty list leaves a zero-length array, not
     * null.
     */
    private RallyPointAbroad[] mSupportReceived ;
    /**
     * Only addToAttacking changes this array, and it only ever grows; nothing here clears it.
     */
    private RallyPointAbroad[] mAttacking ;
    private boolean mHasReceivedSupport = false ;
    private boolean mHasSentSupport = false ;

    public RallyPointTroops()
    {
        mPendingSendAbroad = new int[TROOP_KEYS.length] ;
        mTotalTroops = new int[TROOP_KEYS.length] ;
        mTroopsInVillage = new int[TROOP_KEYS.length] ;
    }

    /**
     * Appends one RallyPointAbroad per pending move, keeping the earlier ones, so repeated calls
     * add up rather than replace.
     */
    protected void addToAttacking( ArrayList<HashMap<String, Object>> pendingMoves )
    {
        if ( mAttacking != null )
        {
            // With 2 stored attacks and 3 pending moves the copy has length 5, the old entries
            // fill slots 0 and 1, and the offset of 2 puts the new ones in slots 2 to 4.
            RallyPointAbroad [] copy = new RallyPointAbroad[mAttacking.length + pendingMoves.size()] ;
            for ( int i = 0 ; i < mAttacking.length ; i++ )
            {
                copy[i] = mAttacking[i] ;
            }
            mAttacking = copy ;
        }
        else
        {
            mAttacking = new RallyPointAbroad[pendingMoves.size()] ;
        }
        // new moves go after the ones already stored
        int offset = mAttacking.length - pendingMoves.size() ;
        for ( int i = 0 ; i < pendingMoves.size() ; i++ )
        {
            HashMap<String, Object> move = pendingMoves.get(i) ;
            HashMap<String, Object> units = (HashMap<String, Object>) move.get("units") ;
            String targetName = move.get("target_name").toString() ;
            int[] unitValues = new int[TROOP_KEYS.length] ;
            int j = 0 ;
            for ( String key : TROOP_KEYS )
            {
                // A missing "units" map or a missing key counts as zero, but a missing
                // target_name, target_coords or id makes toString throw a NullPointerException.
                if ( units != null && units.get(key) != null )
                {
                    unitValues[j] = Integer.parseInt(units.get(key).toString()) ;
                }
                else
                {
                    unitValues[j] = 0 ;
                }
                j++ ;
            }
            String coords = move.get("target_coords").toString() ;
            String id = move.get("id").toString() ;
            // Attacks carry an empty continent because the move map is not read for one.
            RallyPointAbroad attack = new RallyPointAbroad( targetName, unitValues, coords, "", id ) ;
            mAttacking[offset + i] = attack ;
        }
    }


    protected void setPendingSendAbroad( int i, int val )
    {
        mPendingSendAbroad[i] = val ;
    }

    protected int[] getPendingSendAbroad()
    {
        return mPendingSendAbroad ;
    }

    protected String[] getKeys()
    {
        return TROOP_KEYS ;
    }

    protected void setTroopsReceived( ArrayList<HashMap<String, Object>> troopsReceived )
    {
        // Replaces any earlier list. An empty list gives an empty array and clears
        // mHasReceivedSupport.
        mSupportReceived = new RallyPointAbroad[troopsReceived.size()] ;
        // The flag turns true only once at least one entry is parsed.
        mHasReceivedSupport = false ;
        for ( int i = 0 ; i < troopsReceived.size() ; i++ )
        {
            HashMap<String, Object> move = troopsReceived.get(i) ;
            HashMap<String, Object> village = (HashMap<String, Object>) move.get("origin_village_data") ;
            String id = move.get("id").toString() ;
            // Every move needs origin_village_data with city_name, coords and continent, and
            // unlike addToAttacking a null "units" map throws here; missing keys inside it stay
            // zero.
            String name = village.get("city_name").toString() ;
            String coords = village.get("coords").toString() ;
            String continent = village.get("continent").toString() ;
            HashMap<String, Object> units = (HashMap<String, Object>) move.get("units") ;
            int[] unitsInt = new int[TROOP_KEYS.length] ;
            for ( int j = 0 ; j < TROOP_KEYS.length ; j++ )
            {
                if ( units.get( TROOP_KEYS[j] ) != null )
                {
                    unitsInt[j] = Integer.parseInt(units.get(TROOP_KEYS[j]).toString()) ;
                }
            }
            RallyPointAbroad troop = new RallyPointAbroad( name, unitsInt, coords, continent, id ) ;
            mHasReceivedSupport = true ;
            mSupportReceived[i] = troop ;
        }
    }

    /**
     * A non-empty list replaces mSupportSent and sets the flag; an empty one clears both.
     */
    protected void setTroopsSent(ArrayList<HashMap<String, Object>> movements)
    {
        // An empty list clears the flag and the previous mSupportSent array.
        if ( movements.size() > 0 )
        {
            mSupportSent = new RallyPointAbroad[movements.size()] ;
            for (int i = 0; i < movements.size(); i++)
            {
                HashMap<String, Object> move = movements.get(i);
                HashMap<String, Object> village = (HashMap<String, Object>) move.get("target_village_data");
                HashMap<String, Object> units = (HashMap<String, Object>) move.get("units");
                String id = move.get("id").toString() ;
                String name = village.get("city_name").toString();
                String coords = village.get("coords").toString();
                String continent = village.get("continent").toString();
                // Nine zeros, one per TROOP_KEYS entry, so keys absent from "units" count as zero.
                int[] unitsInt = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0} ;
                for (int j = 0; j < TROOP_KEYS.length; j++) {
                    if (units.get(TROOP_KEYS[j]) != null) {
                        unitsInt[j] = Integer.parseInt(units.get(TROOP_KEYS[j]).toString());
                    }
                }
                RallyPointAbroad troop = new RallyPointAbroad(name, unitsInt, coords, continent ,id) ;
                mHasSentSupport = true ;
                mSupportSent[i] = troop ;

            }
        }
        else
        {
            mHasSentSupport = false ;
            mSupportSent = null ;
        }
    }

    protected RallyPointAbroad[] getSupportedCities()
    {
        return mSupportSent ;
    }

    protected RallyPointAbroad[] getReceivedSupportCities()
    {
        return mSupportReceived ;
    }

    /**
     * Every key in TROOP_KEYS must be present, or toString on the null value throws and the array
     * is left partly filled.
     */
    protected void setTroopsInVillage(HashMap<String, Object> troopsInCity)
    {
        mTroopsInVillage = new int[TROOP_KEYS.length] ;
        for ( int i = 0 ; i < TROOP_KEYS.length ; i ++ )
        {
            mTroopsInVillage[i] = Integer.parseInt(troopsInCity.get(TROOP_KEYS[i]).toString());
        }
    }

    protected void setTotalTroops(HashMap<String, Object> allTroops)
    {
        mTotalTroops = new int[TROOP_KEYS.length] ;
        for( int i = 0 ; i < TROOP_KEYS.length ; i++ )
        {
            mTotalTroops[i] = Integer.parseInt(allTroops.get(TROOP_KEYS[i]).toString()) ;
        }
    }

    protected int[] getTroopsFromThisCity()
    {
        return mTotalTroops ;
    }

    /**
     * Returns 0 for an index past the end; a negative index is not guarded and must not be passed.
     */
    protected int getTroopsFromThisCity( int i )
    {
        if ( mTotalTroops != null && i < mTotalTroops.length )
        {
            return mTotalTroops[i] ;
        }
        return 0 ;
    }

    /**
     * Per type: total 100, support sent 20, attacking 30 and received 15 give 100 - 20 - 30 + 15 =
     * 65. getAttacking builds a full sum array on each call just to read one slot.
     */
    protected int getTotalForeignAndNative( int troop )
    {
        int sent = getSupportSent(troop) ;
        int received = getSupportReceived(troop) ;
        int attacking = getAttacking()[troop] ;
        return mTotalTroops[troop] - sent - attacking + received ;
    }

    protected int getTroopsInThisCity( int troop )
    {
        if ( mTroopsInVillage != null )
        {
            return mTroopsInVillage[troop] ;
        }
        return 0 ;
    }

    protected int[] getAllTroopsFromHere()
    {
        // The clone keeps mTotalTroops unchanged. With a total of 50 and two received entries of
        // 10 and 5 the result is 35. setTroopsReceived must have run first, because a null
        // mSupportReceived throws.
        int[] troopsTotal = mTotalTroops.clone() ;
        for( int j = 0 ; j < mSupportReceived.length ; j++ )
        {
            for (int i = 0; i < mTotalTroops.length; i++)
            {
                troopsTotal[i] -= mSupportReceived[j].getTroops()[i];
            }
        }
        return troopsTotal ;
    }

    protected int getSupportReceived( int troop )
    {
        if ( mSupportReceived == null )
        {
            return 0 ;
        }

        int total = 0 ;
        for ( RallyPointAbroad rp : mSupportReceived )
        {
            total += rp.getTroops()[troop] ;
        }
        return total ;
    }

    protected int getSupportSent( int troop )
    {
        if ( mSupportSent == null )
        {
            return 0 ;
        }
        // Returns 0 when the first slot is empty; otherwise every slot is expected to be filled.
        if ( mSupportSent[0] == null )
        {
            return 0 ;
        }
        int total = 0 ;
        for ( RallyPointAbroad rp : mSupportSent )
        {
            total += rp.getTroops()[troop] ;
        }
        return total ;
    }

    protected int[] getAttacking()
    {
        // Fresh zeroed array on each call, so callers may change it freely; null slots are
        // skipped.
        int[] ratt = new int[TROOP_KEYS.length] ;
        if ( mAttacking == null )
        {
            return ratt;
        }
        for ( RallyPointAbroad rpa : mAttacking )
        {
            if ( rpa != null )
            {
                for ( int i = 0 ; i < rpa.getTroops().length ; i++ )
                {
                    ratt[i] += rpa.getTroops()[i] ;
                }
            }

        }
        return ratt ;
    }

    protected boolean hasReceivedSupport()
    {
        return mHasReceivedSupport ;
    }

    protected boolean hasSentSupport()
    {
        return mHasSentSupport ;
    }

    protected int[] getMaxTroops()
    {
        return new int[9] ;
    }

}
