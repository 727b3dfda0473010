/*
 * Snapshots the user's guild name, id and admin flag at creation, plus a delete-or-leave flag from
 * the intent extras, and on a successful reply removes the guild from the user and from the cached
 * data.
 */
package com.brimevio.valor;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class GuildLeaveAdapter extends Adapter {

	private String mName; // guild name
	private String mId; // guild id
	private boolean mIsAdmin; // if user is admin
	private PMActivity mCtx;
	private boolean mIsDelete = false;
	
	/**
	 * extras must be non-null and ctx must be a PMActivity; a missing "guild_is_deleting" reads as
	 * false, meaning leave.
	 */
	public GuildLeaveAdapter(Context ctx, Bundle extras) {
		super(ctx);
		
		mIsDelete = extras.getBoolean("guild_is_deleting");
		
		mCtx = (PMActivity) ctx;
		mName = mCtx.delegate.getUser_2().getGuildModel().getGuildName();
		mId = mCtx.delegate.getUser_2().getGuildModel().getGuildId();
		mIsAdmin = mCtx.delegate.getUser_2().getGuildModel().isAdmin();
	}
	
	protected String getName() {
		return mName;
	}
	
	protected String getId() {
		return mId;
	}
	
	protected boolean isAdmin() {
		return mIsAdmin;
	}
	
	protected boolean isDelete() {
		return mIsDelete;
	}

	@Override
	public void updateData(HashMap<String, Object> datalist, boolean unlockConnections) {
		// Any non-null "Success" entry counts as success, whatever its value.
		if (datalist.get("Success") != null) {
			mCtx.delegate.getUser_2().deleteGuild();
			if(mCtx.delegate.getDatalist().containsKey("guild_info"))
				mCtx.delegate.getDatalist().remove("guild_info");
		}
		super.updateData(datalist, unlockConnections);
	}
	
}
