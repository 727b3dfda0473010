/*
 * Turns the id-to-name map under "guild_info" and then "invite_list" into GuildInvite objects for
 * the invite screen, and copies them to the user's guild model as outgoing invites.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildInviteAdapter extends Adapter {
	
	private ArrayList<GuildInvite> mInvites;
	
	public GuildInviteAdapter(Context ctx) {
		super(ctx);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> datalist, boolean unlockConnections) {
		HashMap<String, Object> guildInfo = (HashMap<String, Object>) datalist.get("guild_info");
		if(guildInfo != null) {
			HashMap<String, Object> inviteList = (HashMap<String, Object>) guildInfo.get("invite_list");
			
			// When "invite_list" is missing, the list becomes empty but the guild model keeps its
			// old outgoing invites.
			mInvites = new ArrayList<GuildInvite>();
			
			if (inviteList != null) {
				GuildInvite invite;
				// Keys must be numeric or parseInt throws, and rows follow HashMap key order,
				// which is unspecified.
				for (String id : inviteList.keySet()) {
					String name = inviteList.get(id).toString();
					invite = new GuildInvite(Integer.parseInt(id),name);
					mInvites.add(invite);
				}
				mCallingActivity.delegate.getUser_2().getGuildModel().setOutgoingInvites(mInvites);
			}
		}	
		super.updateData(datalist, unlockConnections);
	}
	
	protected ArrayList<GuildInvite> getInvites() {
		return mInvites;
	}
	
}
