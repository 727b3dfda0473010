/*
 * Holds the GuildModel shown by GuildProfileActivity. The constructor uses the user's own guild
 * model, or an empty one for serialized loads. updateData replaces the model with a new one when
 * the map has "target_guild" and a body id. The name and details are copied from the info maps
 * before the base adapter handles the map.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildProfileAdapter extends Adapter {

	private PMActivity mCtx;
	private GuildModel mModel;

	public GuildProfileAdapter(Context context, boolean serializedLoad) {
		super(context);
		mCtx = (PMActivity) context;
		if(serializedLoad) {
			mModel = new GuildModel();
		} else {
			mModel = mCtx.delegate.getUser_2().getGuildModel();
		}
	}

	/**
	 * updateData may replace the returned model, so callers should re-read it rather than keep a
	 * reference.
	 */
	protected GuildModel getModel() {
		return mModel;
	}

	// The guild data may come under "target_guild_info" or "guild_info";
	// a target guild gets its own model instead of the user's guild model.
	@Override
	public void updateData(HashMap<String, Object> map, boolean isMoreData) {
		if(map.containsKey("target_guild")) {
			HashMap<String, Object> body = (HashMap<String, Object>) map.get("body");
			if(body != null && body.get("id") != null) {
				// recreate model for a linked profile
				mModel = new GuildModel();
				String id = body.get("id").toString();
				mModel.setGuildId(id);

				HashMap<String, Object> infoFrom = (HashMap<String, Object>) map.get("target_guild_info");
				if(infoFrom != null) {
					if(infoFrom.get("name") != null) {
						loadGuildModel(infoFrom);
					}
				}

				// When both info maps have a name, "guild_info" loads second and its name wins.
				// Its details replace the earlier ones only if present.
				infoFrom = (HashMap<String, Object>) map.get("guild_info");
				if(infoFrom != null) {
					if(infoFrom.get("name") != null) {
						loadGuildModel(infoFrom);
					}
				}
			}
		}
		super.updateData(map, isMoreData);
	}

	void loadGuildModel(HashMap<String,Object> map) {
		// The caller has already checked that "name" is non-null.
		String charName = map.get("name").toString();
		mModel.setGuildName(charName);

		// guild details
		ArrayList<HashMap<String,Object>> guildDetails = (ArrayList<HashMap<String,Object>>) map.get("guild_details");
		if(guildDetails != null){
			mModel.setGuildDetails(guildDetails);
		}
	}
}
