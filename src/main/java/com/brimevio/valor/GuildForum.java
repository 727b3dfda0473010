/*
 * Keeps the forum, thread and post entries in three sorted sets that share one comparator. Each
 * add method drops null entries, and each getter copies its set into an array in sorted order.
 * Because a TreeSet treats a compare result of 0 as a duplicate, an entry with the same id as one
 * already stored is not added. Likewise, two entries that both lack an id and share a title, or
 * both lack an id and a title, keep only the first.
 */
package com.brimevio.valor;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class GuildForum {
	
	private TreeSet<GuildForumEntry> mForumEntries;
	private TreeSet<GuildForumEntry> mThreadEntries;
	private TreeSet<GuildForumEntry> mPostEntries;
	
	public GuildForum() {
		// Entries with ids sort first, by id; the rest sort by title, null titles last. Ids compare as strings, so
		// "10" sorts before "9".
		Comparator<GuildForumEntry> stringComp = new Comparator<GuildForumEntry>(){
			@Override
			public int compare(GuildForumEntry _this, GuildForumEntry that) {
				int ret = 0;
				if (_this.getId() != null && that.getId() != null) {
					ret = _this.getId().compareTo(that.getId());
				} else if (_this.getId() != null || that.getId() != null) {
					ret = (_this.getId() != null) ? -1 : 1;
				} else if (_this.getTitle() != null && that.getTitle() != null) {
					ret = _this.getTitle().compareTo(that.getTitle());
				} else if (_this.getTitle() != null || that.getTitle() != null) {
					ret = (_this.getTitle() != null) ? -1 : 1;
				}
				return ret;	
			}
		};
		mForumEntries = new TreeSet<GuildForumEntry>(stringComp);
		mThreadEntries = new TreeSet<GuildForumEntry>(stringComp);
		mPostEntries = new TreeSet<GuildForumEntry>(stringComp);
	}

	/**
	 * Fills an array of exactly the set's size, in comparator order: id-bearing entries first,
	 * then by title.
	 */
	protected GuildForumEntry[] getForumEntries() {
		GuildForumEntry[] entryArray = new GuildForumEntry[mForumEntries.size()];
		Iterator<GuildForumEntry> iter = mForumEntries.iterator();
		int i = 0;
		while (iter.hasNext()) {
			entryArray[i] = iter.next();
			i++;
		}
		return entryArray;
	}

	/**
	 * Null entries are ignored. An entry the comparator ranks equal to a stored one leaves the set
	 * unchanged.
	 */
	protected void addForumEntry(GuildForumEntry entry) {
		if (null != entry) {
			mForumEntries.add(entry);
		}
	}
	
	protected GuildForumEntry[] getThreadEntries() {
		GuildForumEntry[] entryArray = new GuildForumEntry[mThreadEntries.size()];
		Iterator<GuildForumEntry> iter = mThreadEntries.iterator();
		int i = 0;
		while (iter.hasNext()) {
			entryArray[i] = iter.next();
			i++;
		}
		return entryArray;
	} 

	protected void addThreadEntry(GuildForumEntry entry) {
		if (null != entry) {
			mThreadEntries.add(entry);
		}
	}
	
	protected GuildForumEntry[] getPostEntries() {
		GuildForumEntry[] entryArray = new GuildForumEntry[mPostEntries.size()];
		Iterator<GuildForumEntry> iter = mPostEntries.iterator();
		int i = 0;
		while (iter.hasNext()) {
			entryArray[i] = iter.next();
			i++;
		}
		return entryArray;
	} 

	protected void addPostEntry(GuildForumEntry entry) {
		if (null != entry) {
			mPostEntries.add(entry);
		}
	}

	/**
	 * Returns true only when all three sets are empty. Any single entry in any of them makes it
	 * false.
	 */
	protected boolean isEmpty() {
		return (mForumEntries.size() == 0 && mThreadEntries.size() == 0 && mPostEntries.size() == 0);
	}

}
