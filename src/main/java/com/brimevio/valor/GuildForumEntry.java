/*
 * Value object for one forum list row. Three constructors fill different field sets: title, id,
 * description, locked and sub-count; author fields (description, user name, user id, posted-ago
 * text, touched); or title, id, sticky, locked and sub-count with touched. Fields a constructor
 * skips stay null, false or 0, so callers should read only the fields their constructor set. Only
 * the touched flag can change after construction.
 */
package com.brimevio.valor;

public class GuildForumEntry {
	
	private String mTitle;
	private String mId;
	private boolean mLocked;
	private String mDescription;
	private int mSubCount;
	private String mUserName;
	private String mUserId;
	private String mPostedAgo;
	private boolean mTouched;
	private boolean mSticky;
	
	/**
	 * This row form sets mTouched and mSticky to false explicitly. Fields not assigned
	 * in the other constructors keep Java defaults: null, false or 0.
	 */
	public GuildForumEntry(String title, String id, String description, boolean locked, int subCount ) {
		mTouched = false;
		mSticky = false;
		mTitle = title;
		mId = id;
		mLocked = locked;
		mDescription = description;
		mSubCount = subCount;
    }
	
	/**
	 * Leaves mTitle null, mLocked and mSticky false and mSubCount 0.
	 */
	public GuildForumEntry(String description, String userName, boolean touched, String id, String userId, String postedAgo ) {
		mTouched = touched;
		mDescription = description;
		mUserName = userName;
		mId = id;
		mUserId = userId;
		mPostedAgo = postedAgo;
    }
	
	/**
	 * Leaves mDescription, mUserName, mUserId and mPostedAgo null.
	 */
	public GuildForumEntry(boolean touched, String title, String id, boolean sticky, boolean locked, int subCount ) {
		mTouched = touched;
		mTitle = title;
		mId = id;
		mLocked = locked;
		mSubCount = subCount;
		mSticky = sticky;
    }
	
	protected String getTitle() {
		return mTitle;
	}
	
	protected String getId() {
		return mId;
	}
	
	protected boolean isLocked() {
		return mLocked;
	}
	
	protected boolean isSticky() {
		return mSticky;
	}
	
	protected String getDescription() {
		return mDescription;
	}
	
	protected int getSubCount() {
		return mSubCount;
	}
	
	protected String getUserName() {
		return mUserName;
	}
	
	protected String getUserId() {
		return mUserId;
	}
	
	protected String getPostedAgo() {
		return mPostedAgo;
	}
	
	protected boolean getTouched() {
		return mTouched;
	}
	
	/**
	 * The only setter; every other field is fixed at construction.
	 */
	protected void setTouched(boolean touched) {
		mTouched = touched;
	}
	
	/**
	 * Prints one field per line, each ending in a newline; mTouched is not included.
	 */
	public String toString() {
		return "title: " + mTitle + "\n" +
               "mId: " + mId + "\n" +
               "mLocked: " + mLocked + "\n" +
               "mDescription: " + mDescription + "\n" +
               "mSubCount: " + mSubCount + "\n" + 
               "mPostedAgo: " + mPostedAgo + "\n" +
               "mSticky: " + mSticky + "\n" +
               "mUserId: " + mUserId + "\n" +
               "mUserName: " + mUserName + "\n";
	}
}
