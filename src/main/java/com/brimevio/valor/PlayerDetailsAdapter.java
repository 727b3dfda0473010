/*
 * Copies one player's profile from a server response map into fields that the getters expose, then
 * hands the same map to the base Adapter. updateData takes the uid from "body.target_uid", looks
 * it up in "player_details", and reads login, villages, scores and guild data from that entry's
 * "target_char" map. Fields are only overwritten when their keys are present, so values from an
 * earlier call survive a response that lacks them.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerDetailsAdapter extends Adapter{
	private ArrayList<VillageModel> mVillages;
	private ArrayList<HashMap<String, String>> mScores;
	private String mUid; 
	private String mTotalPoints;
	private String mGuildName;
	private String mPlayerName;
	private int mGuildID;
	
	public PlayerDetailsAdapter(Context callingActivity){
		super(callingActivity);
	}
	
	@Override
	public void updateData(HashMap<String, Object> dataList, boolean isFromCache){
		// A null map is replaced by ValorApplication.initData before anything else, so the base
		// update at the end also receives that map rather than null.
		if(dataList==null) dataList = ValorApplication.initData;

		HashMap<String, Object> playerDetails = (HashMap<String, Object>)dataList.get("player_details");
		HashMap<String, Object> body  = (HashMap<String, Object>)dataList.get("body");
		// Each nested level is checked before use; if player_details, body or target_uid is
		// missing, none of the fields change and only the base update runs.
		if(playerDetails != null && body != null && body.containsKey("target_uid") ){
			mUid = body.get("target_uid").toString();
			HashMap<String, Object> playerEntry = (HashMap<String, Object>)playerDetails.get(mUid);
			if(playerEntry != null){
				HashMap<String, Object> targetChar = (HashMap<String, Object>)playerEntry.get("target_char");
				if(targetChar != null){
					Object login = targetChar.get("login");
					if(login!=null)
						mPlayerName = login.toString();
					ArrayList<?> villages = (ArrayList<?>)targetChar.get("villages");
					// The village list is rebuilt on every successful call, so earlier villages
					// are replaced, not merged; each entry must carry city_name, points, coords
					// and continent.
					mVillages = new ArrayList<VillageModel>();
					for(Object obj : villages){
						HashMap<String, Object> map = (HashMap<String, Object>)obj;
						VillageModel model = new VillageModel(
						map.get("city_name").toString(),
						map.get("points").toString(),
						map.get("coords").toString(),
						map.get("continent").toString(),
						0);
						mVillages.add(model);
					}
					mScores = (ArrayList<HashMap<String, String>>)targetChar.get("scores_and_ranks");
					
					HashMap<String, Object> guild_info = (HashMap<String, Object>)targetChar.get("guild_info");
					// Guild name and id are set only when both guild_info.name and gid exist;
					// otherwise the previous values remain, with the id starting at 0. gid must
					// parse as an int.
					if(guild_info != null && guild_info.containsKey("name") && targetChar.containsKey("gid")){
						mGuildName = guild_info.get("name").toString();
						mGuildID = Integer.parseInt(targetChar.get("gid").toString());
					}
				}
			}
		}
		
		super.updateData(dataList, isFromCache);		
	}
	
	public String getUID(){
		return mUid;
	}
	
	public ArrayList<VillageModel> getVillages(){
		return mVillages;
	}
	
	public ArrayList<HashMap<String, String> > getScoresAndRanks(){
		return mScores;
	}
	
	public String getTotalPoints(){
		return mTotalPoints;
	}
	
	public String getGuildName(){
		return mGuildName;
	}
	
	public int getGuildID(){
		return mGuildID;
	}
	
	public String getPlayerName(){
		return mPlayerName;
	}
}
