package com.brimevio.valor;

import java.util.HashMap;

/**
 * Either a real quest or a header row. A header, built from a String, has only a name, and its
 * other fields keep their defaults.
 */
public class Quest {
    private String	mName;
    private String 	mType;
    private int[]		mAward;
    private String[]		mAwardKeys;
    private int 	mLevel;
    private boolean 	mDone;
    private char 	mGid;
    private String 	mObjective;
    private String 	mDescription;
    private int 	mId;
    private boolean	mIsHeader;
    
	public Quest(String name, int[] award, int level, boolean done, char gid , String objective, String descr, int id, String type, String[] awardKeys) {
		init(name, award, level, done, gid, objective, descr, id, type, awardKeys);
	}
	public Quest(HashMap<String, Object> quest) {
		int[] arr = null;
		String[] keys = null;
		HashMap<String, Object> award_map = (HashMap<String, Object>)quest.get("award");
		if(award_map != null){
			// Both arrays are sized to the number of award entries and stay null when there is no
			// award map.
			arr = new int[award_map.size()];
			keys = new String[award_map.size()];
			boolean hasWood = award_map.containsKey("r_w");
			int fixed = (hasWood ? 1 : 0) + (award_map.containsKey("r_c") ? 1 : 0) + (award_map.containsKey("r_i") ? 1 : 0);
			int idx = fixed;
			for(String key : award_map.keySet()){
				// r_w, r_c and r_i come first, in that order, in the first slots. Any other key
				// follows them in iteration order, so no two keys share a slot.
				if(key.equals("r_w")){
					arr[0] = Integer.parseInt(award_map.get(key).toString());
					keys[0] = "r_w";
				}else if(key.equals("r_c")){
					arr[hasWood ? 1 : 0] = Integer.parseInt(award_map.get(key).toString());
					keys[hasWood ? 1 : 0] = "r_c";
				}else if(key.equals("r_i")){
					arr[fixed - 1] = Integer.parseInt(award_map.get(key).toString());
					keys[fixed - 1] = "r_i";
				}
				else	{ 
					arr[idx] = Integer.parseInt(award_map.get(key).toString());
					keys[idx] = key;
					idx++;
				}
			}
		}
		

		// name, level, done, gid, obj, descr, id and type are all required. done is true only for
		// 1, and gid keeps only its first character, so it must not be empty.
		init(quest.get("name").toString(), arr, Integer.parseInt(quest.get("level").toString()), 
				Integer.parseInt(quest.get("done").toString()) == 1, quest.get("gid").toString().charAt(0), 
				quest.get("obj").toString(), quest.get("descr").toString(), 
				Integer.parseInt(quest.get("id").toString()),quest.get("type").toString(), keys);
	}
	
	public void init(String name, int[] award, int level, boolean done, char gid , String objective, String descr, int id, String type, String[] awardKeys){
		mName = name;
		mAward = award;
		mLevel = level;
		mDone = done;
		mGid = gid;
		mObjective = objective;
		mDescription = descr;
		mId = id;
		mIsHeader = false;
		mType = type;
		mAwardKeys = awardKeys;
	}
	
	public Quest(String quest){
		mName = quest;
		mIsHeader = true;
	}
	
	protected boolean isHeader(){return mIsHeader;}
	protected String getName(){return mName;}
	protected int[] getAward(){return mAward;}
	protected String[] getAwardKeys(){return mAwardKeys;}
	protected int getLevel(){return mLevel;}
	protected boolean isDone(){return mDone;}
	protected char getGid(){return mGid;}
	protected String getObjective(){return mObjective;}
	protected String getDescription(){return mDescription;}
	protected int getId(){return mId;}
	public String getType(){return mType;}
	
	
}
