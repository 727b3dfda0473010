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
	public void updateData(HashMap<String, Object> datalist, boolean mortal) {
		// Without guild_info, mInvites keeps its previous value, which is null on the first call.
		HashMap<String, Object> guildInfo = (HashMap<String, Object>) datalist.get("guild_info");
		if(guildInfo != null) {
			HashMap<String, Object> inviteList = (HashMap<String, Object>) guildInfo.get("invite_list");
			
			// The list is replaced, not merged. With no invite_list it stays empty and the guild
			// model is left unchanged.
			mInvites = new ArrayList<GuildInvite>();
			
			if (inviteList != null) {
				GuildInvite username;
				for (String id : inviteList.keySet()) {
					String name = inviteList.get(id).toString();
					// Keys must be numeric user ids; otherwise parseInt throws.
					username = new GuildInvite(Integer.parseInt(id),name);
					mInvites.add(username);
				}
				mCallingActivity.delegate.getUser_2().getGuildModel().setOutgoingInvites(mInvites);
			}
		}	
		super.updateData(datalist, mortal);
	}
	
	protected ArrayList<GuildInvite> getInvites() {
		return mInvites;
	}
	
}
