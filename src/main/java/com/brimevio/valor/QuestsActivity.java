/*
 * Lists the player's quests: the Aurora quest cell on top, then one section per quest category,
 * each with a header row and a clickable row per quest. onCreate may first hand the tutorial off
 * to QuestCollectActivity. onResume fills QuestsAdapter from the cached data list and asks the
 * server for fresh quests, and doLayout draws the rows from the adapter's current arrays. A click
 * on a row starts the matching collect screen, with the quest's fields as extras.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class QuestsActivity extends PMActivity
{
    private QuestsAdapter mAdapter;
    boolean questDrawn = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (mStartingIntro)
        {
        	return;
        }
        
        //Bounce directly to the quest collect for login quest.
        if (!Tutorial.isComplete() && Tutorial.stepComplete(7))
		{
        	// When step 7 is done but the tutorial is not yet complete, this screen opens the
        	// login text popup. Completion is stored before the start, so later visits skip the
        	// popup, and the list is still set up underneath it.
        	Intent intent = new Intent(this, QuestCollectActivity.class);
        	
        	//Tell the server the tutorial is complete; the response is not used.
			Connection connection = new Connection(this, "base_server", "api/tutorial_client_complete", null);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                    ConnectionManager.BACKGROUND_PRIORITY, connection);
			
			Tutorial.setComplete(true);
			
			intent.putExtra("tutorial_string", Translator.translate("tutorial_login_text"));
			startActivity(intent);
		}
        
        mAdapter = new QuestsAdapter(this);
        pmAdapter = mAdapter;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (mStartingIntro)
        {
        	return;
        }
        
        mAdapter.updateData(delegate.getDatalist(), false);
        refreshAction(null);
    }
    
    /**
     * A null options map is replaced by a new one. spin is put in before the base call, so the
     * base class sees it, and skip_error is added after. The same map then goes to the
     * village/quests request at background priority, built with the adapter.
     */
    @Override 
    public void refreshAction(HashMap<String, Object> options)
    {
        if (options == null)
        {
            options = new HashMap<String, Object>();
        }
        options.put("spin", "1");
        super.refreshAction(options);
        options.put("skip_error", 1);
        Connection connection = new Connection(mAdapter, "base_server",
                "village/quests", options);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                ConnectionManager.BACKGROUND_PRIORITY, connection);
    }
    
    @Override
    protected void doLayout()
    {
        super.doLayout();
                
        mContentView.setBackgroundDrawable(ImageManager
                .getImageDrawable(this, "base_bg"));

        mTitleBar = new TitleBar(this, Translator.translate("Quests"),
                PMTime.timeDelta, canGoBack, true);
        mContentView.addView(mTitleBar);
        
        ImageView div = new ImageView(this);
        div.setBackgroundDrawable(ImageManager.getImageDrawable(this,
                "base_div"));
        mContentView.addView(div);
        
        setContentView();
        
        setLayout();
    }

    /**
     * The Aurora cell is always added first, even when no quest data exists. Null categories and
     * null entries are skipped, and index counts only non-null quests. So the first real entry of
     * a category, the lead Quest holding its name, becomes the header, and the rest become tagged,
     * clickable rows.
     */
    private void setContentView()
    {
        ViewGroup lv = mCellLayout;

        lv.setBackgroundColor(Color.TRANSPARENT);
        lv.addView(new AurorasQuestCell(this, mAdapter.mAurorasQuest));
        Quest[][] quests = mAdapter.getQuests();
        
        if( quests == null )
        	return;

        //Cache this for speed
        Rect arrowImageBounds = ImageManager.getImageRect(this,
                "quest_collect_arrow_img");
        
        //For each category
        for (Quest[] cityQuests : quests)
        {
            if( cityQuests == null )
            {
            	continue;
            }
            
            int index = 0;
            for (Quest quest : cityQuests)
            {
                if( quest == null )
                	continue;

                //Insert a header for each category
                if( index == 0 )
                {
	                int headerbg = Color.argb(50, 0, 0, 0);
                    TextCell c1 = new TextCell(this, true,
                            new ColorDrawable(headerbg), false);
                    c1.setLeftText( quest.getName() );
                    c1.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    c1.setTextColor(Color.WHITE);
                    c1.setTypeface(ValorTypeface.getTrajan());
                    //  Add it
                    lv.addView(c1);
                }
                else
                {
                    // Background variant 2 marks done quests and 0 marks the rest.
                    int bg = quest.isDone() ? 2 : 0;
                	TextCell c1 = new TextCell(this, false, new ColorDrawable(Color.TRANSPARENT), true,
                            bg);
                    c1.setLeftText(quest.getName());
                    c1.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    c1.setTextColor(Color.BLACK);
                    c1.setTypeface(ValorTypeface.getTrajan());
                    c1.setFontSize(16.0f);
                    c1.setOnClickListener(this);
                    c1.setTag(quest);
                    // Every row's arrow takes the size of the quest_collect_arrow_img bounds read
                    // once before the loop.
                    c1.getArrowParams().width = arrowImageBounds.width();
                    c1.getArrowParams().height = arrowImageBounds.height();
                    //  Add it
                    lv.addView(c1);
                }
                
                index++;
            }
        }
        
    }
    
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        
        if (v == null)
        {
            return;
        }
        
        // The Aurora cell carries the tag auroras_quest.
        if( "auroras_quest".equals(v.getTag()) )
        {
        	Intent intent = new Intent(this, AurorasQuestCollectActivity.class);
        	intent.putExtra("quest", mAdapter.mAurorasQuest);
        	startActivity(intent);
        }
        else if ( Quest.class.isInstance(v.getTag()) )
        {
        	//A quest cell was clicked
            Quest quest = (Quest)v.getTag();
            // Only the done state, name, award, objective (sent as description), type and award
            // keys are passed. The collect screen therefore gets no requirements, objective or
            // go-to reference from here.
            Intent intent = new Intent(this, QuestCollectActivity.class);
            intent.putExtra("isDone", quest.isDone());
            intent.putExtra("name", quest.getName());
            intent.putExtra("award", quest.getAward());
            intent.putExtra("description", quest.getObjective());
            intent.putExtra("type", quest.getType());
            intent.putExtra("keys", quest.getAwardKeys());
            
            startActivity(intent);
        }
    }
}
