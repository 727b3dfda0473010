/*
 * Turns a server data map into the member list and guild id that GuildMembersActivity reads.
 * updateData decides ownership by whether "target_guild_info" is present, takes the guild id from
 * the "id" entry of "body", and builds members from "members" under "guild_info" when that key
 * exists, or else under "target_guild_info", before passing the map to the base Adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildMembersAdapter extends Adapter {
	private ArrayList<GuildMemberModel> mGuildMembers;
	/**
	 * Changed only through setIsAdmin; updateData leaves it alone.
	 */
	private boolean mIsAdmin = false;
	private String mGuildId;
	private boolean mIsOwnGuild = false;
	
	public GuildMembersAdapter(Context context) {
		super(context);
	}
	
	protected boolean isAdmin() {
		return mIsAdmin;
	}

	protected void setIsAdmin(boolean isAdmin) {
		mIsAdmin = isAdmin;
	}

	protected String getGuildId() {
		return mGuildId;
	}
	
	protected boolean isOwnGuild() {
		return mIsOwnGuild;
	}
	
	@Override
	public void updateData(HashMap<String, Object> initData, boolean forced_update) {
		// A null map falls back to the application-wide ValorApplication.initData.
		if (initData == null)
			initData = ValorApplication.initData;
		

		// Ownership rests on the key alone; a map holding both keys is read from "guild_info" yet
		// counts as another guild's.
		if (initData.containsKey("target_guild_info"))
			mIsOwnGuild = false;
		else
			mIsOwnGuild = true;

		if (initData.containsKey("guild_info")) {
			// Each call replaces the list, so a map without a usable body leaves an empty list,
			// not the previous members.
			mGuildMembers = new ArrayList<GuildMemberModel>();
			
			HashMap<String, Object> guildInfo = (HashMap<String, Object>)initData.get("guild_info");
			HashMap<String, Object> body =  (HashMap<String, Object>)initData.get("body");
			if ((guildInfo != null) && (body != null)) {
				// The id may be any object since it is turned into a string, e.g. 42 becomes "42".
				mGuildId = body.get("id").toString();
				if (guildInfo.containsKey("members")) {
					ArrayList<HashMap<String, Object>> members = (ArrayList<HashMap<String, Object>>)guildInfo.get("members");
					for (HashMap<String, Object> memberMap : members) {
						GuildMemberModel member = new GuildMemberModel(memberMap);
						mGuildMembers.add(member);
					}
				}
			}
		}
		else {
			mGuildMembers = new ArrayList<GuildMemberModel>();
			HashMap<String, Object> body = (HashMap<String, Object>) initData.get("body");
			if (body != null) {
				mGuildId = body.get("id").toString();
				HashMap<String,Object> guildInfo = (HashMap<String, Object>)initData
						.get("target_guild_info");
				if (guildInfo != null) {
					ArrayList<HashMap<String, Object>> members = (ArrayList<HashMap<String, Object>>)guildInfo.get("members");
					for (HashMap<String, Object> memberMap : members) {
						GuildMemberModel member = new GuildMemberModel(memberMap);
						mGuildMembers.add(member);
					}
				}
			}
		}
		
		super.updateData(initData, forced_update);
	}

	public ArrayList<GuildMemberModel> getGuildMembers() {
		return mGuildMembers;
	}
}
