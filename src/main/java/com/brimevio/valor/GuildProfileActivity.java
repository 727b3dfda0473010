/*
 * GuildProfileActivity picks one of three data sources in onCreate. A link URI launches an
 * immediate "g/profile" request answered by a fresh adapter. Serialized extras, or
 * ValorApplication.initData when "isLargeObject" is set, are marked "target_guild" and loaded into
 * a new model. Otherwise the delegate's data list feeds the user's own guild model. The adapter's
 * model then drives doLayout, which builds the title, a divider and one text cell per detail
 * entry. Refreshes and the Members cell send further requests carrying that model's guild id.
 */
package com.brimevio.valor;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

// Shows the character's own guild from the user data, or another guild
// opened through a link or passed in as serialized extras.
public class GuildProfileActivity extends PMActivity {

	GuildProfileAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class is starting the intro, setup stops here and mAdapter stays null.
		if(mStartingIntro) return;

		Uri data = getIntent().getData();
		if(data != null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String sData = data.toString();
			// The guild id is taken from the link's string form and sent as the request's "id".
			String id = Linkifier.getIdFromUri(sData);
			map.put("id", id);
			// The adapter is the connection's handler, so the profile response arrives through it.
			// It starts out holding the user's guild model.
			mAdapter = new GuildProfileAdapter(this, false);
			Connection conn = new Connection(mAdapter, "base_server", "g/profile", map);
			ConnectionManager cm = ConnectionManager.getConnectionManager();
			cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);

			// The activity closes when the character has no guild: a negative "char_gid", no guild
			// model, or a guild id that parses to zero or less. The profile request has already
			// been launched by then.
			Integer myGuildId = (Integer) delegate.getDatalist().get("char_gid");
			if(myGuildId < 0 
					|| delegate.getUser_2().getGuildModel() == null
					|| (Integer.parseInt(delegate.getUser_2().getGuildModel().getGuildId()) <= 0)) {
				finish();
			}
		} else if(getIntent().getExtras() != null && (getIntent().getExtras().getSerializable("extra") != null || getIntent().hasExtra("isLargeObject"))) {
			// A reply opened with the default request code comes through ValorApplication.initData.
			HashMap<String, Object> serializedMap = getIntent().hasExtra("isLargeObject") ? ValorApplication.initData : (HashMap<String, Object>) getIntent().getExtras().getSerializable("extra");
			// This marker makes the adapter's updateData build a fresh model from the map's body
			// id instead of filling the user's model.
			serializedMap.put("target_guild", "true");
			mAdapter = new GuildProfileAdapter(this, true);
			mAdapter.updateData(serializedMap, false);
		} else {
			HashMap<String, Object> map = delegate.getDatalist();
			mAdapter = new GuildProfileAdapter(this, false);
			mAdapter.updateData(map, false);
		}
		// The base class gets the same adapter in every branch.
		pmAdapter = mAdapter;
	}

	@Override
	public void refreshAction(HashMap<String, Object> map) {
		if(map == null) map = new HashMap<String, Object>();
		// "spin" goes in before the base refresh sees the map. "id" is added only after it, so the
		// base call never sees the id.
		map.put("spin", "1");
		super.refreshAction(map);
		map.put("id", mAdapter.getModel().getGuildId());
		Connection conn = new Connection(this, "base_server", "g/profile", map);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		// TitleBar
		String sTitle = mAdapter.getModel().getGuildName();
		mTitleBar = new TitleBar(this, sTitle, PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		// Divider
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);

		// Holds the last cell added, so its bottom line can be turned off after the loop.
		TextCell cell = null;
		if ( mAdapter.getModel().getGuildDetails() != null ){
			for(HashMap<String, Object> row : mAdapter.getModel().getGuildDetails()){
				for(String key : row.keySet()){
					// "is_members" entries are never shown.
					if ( "is_members".equals(key) ){
						continue;
					}else if ( "Members".equals(key) ){
						// Only the "Members" row is clickable; its "members" tag is what onClick
						// matches.
						cell = new TextCell(this, false, null, true, 1);
						cell.setLeftText(key);
						cell.setRightText(row.get(key).toString());
						cell.setTextColor(getResources().getColor(R.color.newScrollColor));
						cell.setOnClickListener(this);
						cell.setTag("members");
						mCellLayout.addView(cell);
					}else{
						cell = new TextCell(this, false, null, false, 1);
						// For an empty key the value is shown alone on the left, as a one-text
						// row.
						if ("".equals(key)) {
							cell.setLeftText(row.get(key).toString());
						} else {
							cell.setLeftText(key);
							cell.setRightText(row.get(key).toString());
						}
						cell.setTextColor(getResources().getColor(R.color.newScrollColor));
						mCellLayout.addView(cell);
					}
				}
			}
		}
		// For example, with details [{A}, {B}] the B cell is last and loses its bottom line.
		if(cell != null) cell.shouldDrawBot = false;
		setLayout();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == null) return;
		if ( "members".equals( v.getTag() ) ){
			// The members request carries the guild id and names GuildMembersActivity under
			// "new_intent".
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("new_intent", GuildMembersActivity.class);
			map.put("id", mAdapter.getModel().getGuildId());
			Connection conn = new Connection(this, "base_server", "g/members", map);
			ConnectionManager cm = ConnectionManager.getConnectionManager();
			cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
	}
}
