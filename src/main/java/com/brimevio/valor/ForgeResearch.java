/*
 * Holds one research entry built from two maps: per-level data and research details. The
 * constructor overwrites the field defaults from those maps. mNextLevelRevoke keeps -1 and
 * mRevokeTime stays null when their keys are absent. Image lookups return an unresearched
 * placeholder at level 0.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ForgeResearch implements Serializable {
	private static final long serialVersionUID = -3019006681957144473L;
	
	String mName="Lancer";
	String mKey="rd_sf";
	String mMustUpgradeFirstRef="b_s";
	
	boolean mHasPrerequisite=false;
	boolean mHasMaxedOutLevels=false;
	int mLevel=1;
	int mNextLevel=-1;
	int mMaxLevel=-1;
	int mGold=23;
	int mNextLevelRevoke=-1;
	
	String mImageRef="t_sf";
	String mDuration;
	HashMap<String, Integer> mResourceRequirements;
	String mRequiredText;
	String mResearchDetailsText;
	String mPrerequisiteRevokeText;
	String mRevokeTime;
	ArrayList<HashMap<String, Object>> mTables;

	public ForgeResearch(HashMap<String, Object> data, HashMap<String, Object> research_details){
		mName=(String)data.get("name");
		mKey=(String)data.get("key");
		// has_prereqs and max_level in data are integer flags where any non-zero value means true;
		// mMaxLevel instead comes from max_level in research_details.
		mHasPrerequisite=(((Integer)data.get("has_prereqs")).intValue()!=0);
		if (data.containsKey("max_level"))
			mHasMaxedOutLevels=(((Integer)data.get("max_level")).intValue()!=0);
		else
			mHasMaxedOutLevels=false;
		mLevel=(Integer)data.get("level");
		mMaxLevel=(Integer)research_details.get("max_level");
		mNextLevel=(Integer)data.get("next_level");
		mGold=(Integer)data.get("gold");
		mDuration=(String)data.get("time");
		mImageRef=(String)data.get("image_key");
		mMustUpgradeFirstRef=(String)data.get("ref_key");
		
		// Costs are keyed r_w, r_c, r_i and p_u. A missing key stores null, which fails once
		// ForgeCell unboxes that cost.
		mResourceRequirements=new HashMap<String, Integer>();
		mResourceRequirements.put("p_u", (Integer)data.get("p_u"));
		mResourceRequirements.put("r_i", (Integer)data.get("r_i"));
		mResourceRequirements.put("r_c", (Integer)data.get("r_c"));
		mResourceRequirements.put("r_w", (Integer)data.get("r_w"));
		
		mRequiredText=(String)data.get("prereqs_string");
		mResearchDetailsText=(String)research_details.get("research_details");
		mPrerequisiteRevokeText=(String)data.get("prereqs_string_revoke");
		
		if (data.containsKey("time_revoke"))
			mRevokeTime=(String)data.get("time_revoke");
		
		if (data.containsKey("next_level_revoke"))
			mNextLevelRevoke=((Number)data.get("next_level_revoke")).intValue();
		mTables=(ArrayList<HashMap<String, Object>>) research_details.get("tables");
	}

	String getImageString(){
		// Level 0 yields the unresearched image name; for example, mLevel 2 returns mImageRef.
		return (mLevel==0)?"research_unresearched_img":mImageRef;
	}
	
	Drawable getImage(Context context){
		return ImageManager.getImageDrawable(context, getImageString());
	}
	
	int getNewResearchImage(){
		return R.drawable.research_unresearched_img;
	}
}
