/*
 * Lists the guilds under one diplomacy relation, with a Rescind button on each row. The title and
 * the parallel name and id arrays come from intent extras. Tapping a row requests that guild's
 * profile through "g/profile". Tapping Rescind sends "g/remove_diplomacy" through a
 * GuildDiplomacyAdapter. The lowercased title doubles as the relation type and is mapped to a
 * one-letter code.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;

public class GuildRescindActivity extends PMActivity {

	protected static final int RESCINDED = 11;
	
	private String [] mNames;
	private String [] mIds;
	private String mTitle;
	private GuildDiplomacyAdapter mAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(mStartingIntro) return;
		
		Bundle extras = getIntent().getExtras();
		// The extras must carry "title", "guild_names" and "guild_ids"; the layout reads the title
		// and names without null checks.
		mTitle = extras.getString("title");
        mNames = extras.getStringArray("guild_names");
        mIds = extras.getStringArray("guild_ids");
        
		mAdapter = new GuildDiplomacyAdapter(this);
        // Layout is built here, after the fields it reads have been set.
        doLayout();
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		TitleBar bar = new TitleBar(this, mTitle, PMTime.timeDelta);
		mContentView.addView(bar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable( ImageManager.getImageDrawable(this, "base_div") );
		mContentView.addView(div);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// The cell layout is replaced by the freshly built list before setLayout places it.
		mCellLayout = getRecindLayout();
		
		setLayout();
	}

	private LinearLayout getRecindLayout() {
		LinearLayout allianceLayout = new LinearLayout(this);
		allianceLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		allianceLayout.setLayoutParams(params);
		
		for(int i = 0; i < mNames.length; i++) {
			String name = mNames[i];
			// When the ids array is shorter than the names array, the remaining rows reuse the
			// first id. For example, with 3 names and 2 ids, row 2 gets mIds[0].
			String id = mIds[i < mIds.length ? i : 0];
			
			// Whether the Rescind button is enabled follows the admin flag of the user's guild
			// model.
			ForumCellView cell = new ForumCellView(this, name,
					Color.WHITE, delegate.getUser_2().getGuildModel().isAdmin(), "Rescind", false, false, new RescindClickListener(id, name, mTitle.toLowerCase()), true);
			
			cell.setOnClickListener(new CellClickListener(id));
			cell.setLayoutParams(params);
			allianceLayout.addView(cell);
		}
		
		// A 2-pixel end cell with its bottom line off closes a non-empty list; an empty list gets
		// none.
		if(mNames.length > 0)  {
			LinearCellView view = new LinearCellView(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
			view.shouldDrawBot = false;
			allianceLayout.addView(view);
		}
		
		return allianceLayout;
	}
	
	private class CellClickListener implements View.OnClickListener {
		
		private String mId;
		
		public CellClickListener(String id) {			
			mId = id;			
		}
		
		@Override
		public void onClick(View v) {
			startGuildProfileActivity(mId);
		}
	}
	
	private class RescindClickListener implements View.OnClickListener {
		
		private String mId;
		private String mTag;
		private String mType;
		
		/**
		 * @param type allies / enemies / nap
		 */
		public RescindClickListener(String id, String tag, String type) {			
			mId = id;			
			mTag = tag;
			
			// "Allies" lowercases to "allies" and becomes "a". Any other title leaves mType null.
			if(type.equals("allies")) mType = "a";
			else if(type.equals("enemies")) mType = "e";
			else if(type.equals("nap")) mType = "n";
		}
		
		@Override
		public void onClick(View v) {
			rescindGuild(mId, mTag, mType);
		}
	}
	
	private void rescindGuild(String id, String tag, String type) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("tag", tag);
		map.put("type", type);
		// "close_on_success" is sent with the request, together with the guild id, its name as
		// "tag" and the type code.
		map.put("close_on_success", true);
        Connection conn = new Connection(mAdapter, "base_server", "g/remove_diplomacy", map);
        ConnectionManager cm = ConnectionManager.getConnectionManager();
        cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
    }
	
	private void startGuildProfileActivity(String id) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("new_intent", GuildProfileActivity.class);
        map.put("id", id);
        // A plain Adapter handles the profile response; "new_intent" names GuildProfileActivity.
        Adapter adapter = new Adapter(GuildRescindActivity.this);
        Connection conn = new Connection(adapter, "base_server",
                "g/profile", map);
        ConnectionManager cm = ConnectionManager.getConnectionManager();
        cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
    }
}
