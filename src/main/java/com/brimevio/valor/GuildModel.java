/*
 * Holds the client-side state of one guild: identity, text, details, forum, diplomacy lists,
 * invites, members, the user's level and admin flag, and a map of entry keys to touched
 * timestamps. setDiplomacy turns server maps of guild name to id into small GuildModel instances
 * for enemies, allies and naps. hasBeenTouchedSinceUpdated compares a stored timestamp with a
 * caller's last-update time. The timestamp map is saved and loaded per user id as one serialized
 * object in a private app file.
 */
package com.brimevio.valor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GuildModel {
	/**
	 * Starts as "-1" until setGuildId is called.
	 */
	private String mGuildId = "-1";
	private String mGuildName;
	private String mGuildDescription;
	private String mGuildTag;
	private ArrayList<HashMap<String, Object>> mDetails;
	private GuildForum mForum;
	/**
	 * Empty arrays, so the three diplomacy getters return an empty array rather than null before
	 * setDiplomacy runs.
	 */
	private GuildModel[] mEnemies = new GuildModel[0];
	private GuildModel[] mAllies = new GuildModel[0];
	private GuildModel[] mNaps = new GuildModel[0];
	private ArrayList<GuildInvite> mOutgoingInvites;
	/**
	 * Stays -1 until setLevel is called.
	 */
	private int mLevel = -1;
	private boolean mIsAdmin = false;
	private int mNumAdmins;
	private ArrayList<GuildInvite> mIncomingInvites;
	private ArrayList<GuildMemberModel> mGuildMembers;
	
	/**
	 * Entry key to timestamp; buildTouchedMapFromFile replaces it wholesale.
	 */
	private HashMap<String, Long> mGuildEntryTouched = new HashMap<String, Long>();
	
	private static final String ENTRY_MAP_FILENAME_EXTENSION = ".ser";
	private static final String ENTRY_MAP_FILENAME_PREFIX = "guildEntryMap";
	
	private String mAnnouncement = "";
	
	protected void setOutgoingInvites(ArrayList<GuildInvite> outgoingInvites) {
		mOutgoingInvites = outgoingInvites;
	}
	
	protected ArrayList<GuildInvite> getOutgoingInvites() {
		return mOutgoingInvites;
	}

	/**
	 * Expects maps under "e", "a" and "n", each keyed by guild name with the id as value; for
	 * example {"e": {"Red": 12}} yields one enemy named "Red" with id "12". Each array is sized to
	 * its map and filled in the map's iteration order, which HashMap does not fix.
	 */
	protected void setDiplomacy(HashMap<String, Object> diplo) {
		HashMap<String, Object> enemies = (HashMap<String, Object>)diplo.get("e");
		mEnemies = new GuildModel[enemies.size()];
		int count = 0;
		for (String guildName : enemies.keySet()) {
			String guildId = enemies.get(guildName).toString();
			GuildModel guild = new GuildModel();
			guild.setGuildName(guildName);
			guild.setGuildId(guildId);
			mEnemies[count++] = guild;
		}
				
		HashMap<String, Object> allies = (HashMap<String, Object>)diplo.get("a");
		mAllies = new GuildModel[allies.size()];
		count = 0;
		for (String guildName : allies.keySet()) {
			String guildId = allies.get(guildName).toString();
			GuildModel guild = new GuildModel();
			guild.setGuildName(guildName);
			guild.setGuildId(guildId);
			mAllies[count++] = guild;
		}

		HashMap<String, Object> naps = (HashMap<String, Object>)diplo.get("n");
		mNaps = new GuildModel[naps.size()];
		count = 0;
		for (String guildName : naps.keySet()) {
			String guildId = naps.get(guildName).toString();
			GuildModel guild = new GuildModel();
			guild.setGuildName(guildName);
			guild.setGuildId(guildId);
			mNaps[count++] = guild;
		}
		
	}

	protected GuildModel[] getEnemies() {
		return mEnemies;
	}

	protected GuildModel[] getAllies() {
		return mAllies;
	}

	protected GuildModel[] getNaps() {
		return mNaps;
	}

	protected void setGuildForum(GuildForum forum) {
		mForum = forum;
	}

	protected GuildForum getGuildForum() {
		return mForum;
	}

	protected ArrayList<HashMap<String, Object>> getGuildDetails() {
		return mDetails;
	}

	/**
	 * A null list is ignored, keeping the details already held.
	 */
	protected void setGuildDetails(ArrayList<HashMap<String, Object>> details) {
		if (details == null)
			return;
		mDetails = details;
	}

	protected String getGuildTag() {
		return mGuildTag;
	}

	protected void setGuildTag(String guildTag) {
		mGuildTag =guildTag;
	}

	protected String getGuildDescription() {
		return mGuildDescription;
	}

	protected void setGuildDescription(String desc) {
		mGuildDescription = desc;
	}

	protected String getGuildId() {
		return mGuildId;
	}

	protected void setGuildId(String guildId) {
		mGuildId = guildId;
	}

	protected String getGuildName() {
		return mGuildName;
	}

	protected void setGuildName(String name) {
		mGuildName = name;
	}

	protected void setIsAdmin(boolean isAdmin) {
		mIsAdmin = isAdmin;
	}

	protected boolean isAdmin() {
		return mIsAdmin;
	}

	protected void setLevel(int level) {
		mLevel = level;
	}

	protected int getLevel() {
		return mLevel;
	}

	protected void setNumberOfAdmins(int numberOfAdmins) {
		mNumAdmins = numberOfAdmins;
	}

	protected int getNumberOfAdmins() {
		return mNumAdmins;
	}

	/**
	 * True only when the list exists and holds at least one invite.
	 */
	protected boolean hasInvites() {
		if (mIncomingInvites == null)
			return false;
		else
			return (mIncomingInvites.size() == 0) ? false : true;
	}

	/**
	 * Copies into a new array; returns null rather than an empty array when no list exists, for
	 * example after deleteInvites.
	 */
	protected GuildInvite[] getInvites() {
		if (mIncomingInvites != null) {
			GuildInvite[] invites = new GuildInvite[mIncomingInvites.size()];
			for (int count = 0; count < mIncomingInvites.size(); count++) {
				invites[count] = mIncomingInvites.get(count);
			}
			return invites;
		}
		else
			return null;
	}

	/**
	 * The list is created on the first invite.
	 */
	protected void addInvite(GuildInvite invite) {
		if (mIncomingInvites == null)
			mIncomingInvites = new ArrayList<GuildInvite>();
		mIncomingInvites.add(invite);
	}

	protected void deleteInvites() {
		mIncomingInvites = null;		
	}	

	protected void setGuildMembers(ArrayList<GuildMemberModel> guildMembers) {
		mGuildMembers = guildMembers;
	}
	
	protected ArrayList<GuildMemberModel> getGuildMembers() {
		return mGuildMembers;
	}

	public void setAnnouncement(String announcement) {
		mAnnouncement = announcement;
	}

	public String getAnnouncement() {
		return mAnnouncement;
	}

	public void addTouchedTS(String key, Long val) {
		mGuildEntryTouched.put(key, val);
	}
	
	/**
	 * A missing key counts as 0, and the test is strictly greater: stored 1000 against lastUpdated
	 * 1000 gives false, against 999 gives true.
	 */
	public boolean hasBeenTouchedSinceUpdated(String key, long lastUpdated) {
		boolean touched = false;
		
		Long actVal = mGuildEntryTouched.get(key);
		if (actVal == null)
			actVal = 0L;
		if (actVal > lastUpdated)
			touched = true;

		return(touched);
	}
	
	public void buildTouchedMapFromFile(Context context, String userId) {
		// The file name joins prefix, user id and extension, so user "7" uses "guildEntryMap7.ser"
		// in the app's private files directory.
		File mapFile = context.getFileStreamPath(ENTRY_MAP_FILENAME_PREFIX+userId+ENTRY_MAP_FILENAME_EXTENSION);
		
		// With no file, the map already in memory is kept as it is.
		if(!mapFile.exists()) {
			return;
		}
		
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(ENTRY_MAP_FILENAME_PREFIX+userId+ENTRY_MAP_FILENAME_EXTENSION);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		ObjectInputStream ois;
		
		HashMap<String, Long> tmpRet = null;
		
		try {
			ois = new ObjectInputStream(fis);
			tmpRet = (HashMap<String, Long>) ois.readObject();
			ois.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	
		// Any failed read leaves tmpRet null, which replaces the in-memory map with an empty one,
		// unlike a missing file.
		if(tmpRet == null)
			mGuildEntryTouched = new HashMap<String, Long>();
		else
			mGuildEntryTouched = tmpRet;
	}
	
	public void writeTouchedMapToDisk(Context context, String userId) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file for this user.
			fos = context.openFileOutput(ENTRY_MAP_FILENAME_PREFIX+userId+ENTRY_MAP_FILENAME_EXTENSION, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		ObjectOutputStream os;
		try {
			os = new ObjectOutputStream(fos);
			// The whole map is written as one serialized HashMap, the form buildTouchedMapFromFile
			// casts back.
			os.writeObject(mGuildEntryTouched);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Returns the live map, so changes made through it alter this model's state.
	 */
	public HashMap<String, Long> getTouchedMap() {
		return mGuildEntryTouched;
	}
}
