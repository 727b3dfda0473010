/*
 * Takes the "diplomacy" map from a response's "guild_info" node and stores it on the current
 * user's guild model, then hands all args to the base Adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class GuildDiplomacyAdapter extends Adapter {

	public GuildDiplomacyAdapter(Context context) {
		super(context);
	}
	
	public void updateData(HashMap<String, Object> args, boolean hasFocus) {
		if(args.containsKey("guild_info")){
			HashMap<String, Object> guildModelNode = (HashMap<String, Object>) args.get("guild_info");
			if(guildModelNode.get("diplomacy")!=null){
				HashMap<String, Object> diplomacyNode = (HashMap<String, Object>) guildModelNode.get("diplomacy");
				if(diplomacyNode!=null){
					mCallingActivity.delegate.getUser_2().getGuildModel().setDiplomacy(diplomacyNode);
				}
			}
		}
		// The base handling runs whether or not diplomacy data was present.
		super.updateData(args, hasFocus);
	}
}
