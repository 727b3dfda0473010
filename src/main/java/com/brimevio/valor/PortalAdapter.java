/*
 * Builds the portal screen's title and subtitle from the saved world id, then passes the data to
 * the base adapter. The title defaults to the translated "Portal" and becomes
 * config.world_names[wid] when that entry exists; the subtitle is the translated "World" followed
 * by the id.
 */
package com.brimevio.valor;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class PortalAdapter extends Adapter
{
	private String mTitle = Translator.translate("Portal");
	private String wid;
	private String mSubtitle;

	public PortalAdapter(PMActivity callingActivity) {
		super(callingActivity);
	}

	@Override
	public void updateData(HashMap<String,Object> dataList,boolean isFromCache)
	{
		wid = mCallingActivity.delegate.getSavedWID();
		HashMap<String, Object> config = (HashMap<String, Object>)dataList.get("config");
		// Reset on each update so a world name from an earlier config does not remain when the new
		// map lacks it.
		mTitle = Translator.translate("Portal");
		if(config != null){
			HashMap<String, Object> world_names = (HashMap<String, Object>)config.get("world_names");
			if(world_names != null){
				Object world_title = world_names.get(wid);
				if(world_title != null){
					mTitle = world_title.toString();
				}
			}
		}
		
		mSubtitle = String.format(Translator.translate("World") + " " + wid);
		super.updateData(dataList, isFromCache);
	}
	
	public String getTitle(){return mTitle;}
	public String getSubtitle(){return mSubtitle;}
}
