/*
 * Turns the server data list into the arrays QuestsActivity draws: an optional AurorasQuest and a
 * two-level array of quests grouped by category. updateData orders each category by the
 * quest_categories list in the world data of the calling activity's delegate, then passes the data
 * list on to the base adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestsAdapter extends Adapter
{
    //Wrapped adapter info
    Quest[][] mQuests;
    AurorasQuest mAurorasQuest;
        
    public QuestsAdapter(Context context)
    {
        super(context);
    }
        
    @Override
    public void updateData(HashMap<String, Object> datalist,
            boolean isDatabaseDataList)
    {
    	HashMap<String, Object> quest = (HashMap<String, Object>) datalist.get("aurora_quests");
    	// A missing aurora_quests entry clears the previous Aurora quest.
    	if( quest != null )
    	{
    		mAurorasQuest = new AurorasQuest(quest);
    	}
    	else
    	{
    		mAurorasQuest = null;
    	}
    	
    	HashMap<String, Object> quests = (HashMap<String, Object>) datalist.get("quests");
        // Without a quests entry, mQuests keeps its previous value.
        if (quests != null)
        {
        	// The category order comes from the delegate's data list, not from the datalist
        	// argument, and missing world data gives zero categories.
        	HashMap<String, Object> world = (HashMap<String, Object>) mCallingActivity.delegate.getDatalist().get("world");
            //The quest categories from the world data determine the quest order
            ArrayList<HashMap<String, Object>> categories = new ArrayList<HashMap<String,Object>>();
            if( world != null && world.get("quest_categories") != null )
            {
            	categories.addAll((ArrayList<HashMap<String, Object>>) world.get("quest_categories"));
            }
            
            mQuests = new Quest[categories.size()][];
            
            
            int idx = 0;
            for (HashMap<String, Object> category : categories)
            {
            	// add one to size for lead Quest
            	int size = ((ArrayList<Integer>)category.get("order")).size() + 1;
            	// Each row has room for the lead Quest plus one slot for every id in order.
            	mQuests[idx++] = new Quest[ size ];
            }
            
            int cityIdx = 0;
            for (HashMap<String, Object> category : categories)
            {
            	int i = 0;
                
                for (Integer questOrder : (ArrayList<Integer>)category.get("order")) // loop in proper order
                {
                	// The lead Quest is inserted only when the first order id is reached. An empty
                	// order list therefore leaves its one-slot row all null, which draws nothing.
                	if( i == 0 )
                	{
                		Quest q1 = new Quest( category.get("name").toString() );
                		mQuests[cityIdx][i++] = q1;
                	}
                	
                	// Ids missing from quests are skipped without advancing i, so unused slots
                	// stay null at the end. For order [4, 7, 9] with only 4 and 9 present, the row
                	// is [lead, q4, q9, null].
                	HashMap<String, Object> questobj = (HashMap<String, Object>) quests.get( Integer.toString(questOrder) );
                	
                	if( questobj == null )
                		continue;
                	
                	Quest q = new Quest(questobj);
                	mQuests[cityIdx][i++] = q;
                }
                
                //Prune out empty quests
                int count = 0;
                for( int x = 0; x < i; x++ )
                {
                	if( mQuests[cityIdx][x] != null )
                	{
                		count++;
                	}
                }
                
                // if only the lead Quest exists,
                // remove the category so no header is drawn
                if( count == 1 )
                {
                	// A row holding only the lead Quest is dropped so no header shows. With none
                	// of 4, 7, 9 present, the row would be [lead, null, null, null] and becomes
                	// null.
                	mQuests[cityIdx] = null;
                }
                
                cityIdx++;
            }
        }
        
        super.updateData(datalist, isDatabaseDataList);
    }
    
    protected Quest[][] getQuests()
    {
    	return mQuests;
    }
}
