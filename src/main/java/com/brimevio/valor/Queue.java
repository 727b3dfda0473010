/*
 * Holds an insertion-ordered list of QueueEntry items that QueueView reads by index to build one
 * row per entry. Every addEntry overload creates the backing list if needed, then builds or takes
 * an entry. It copies whichever display settings it was given (cancel button, id, clickable, icon,
 * info map) onto that entry and appends it at the end. Entries are read with get(index), or with
 * next(), which removes the oldest one. size(), isEmpty() and clearQueue() treat a queue that was
 * never filled as empty.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Queue {
	/**
	 * Stays null until the first addEntry call; size, isEmpty and clearQueue treat that null state
	 * as an empty queue.
	 */
	private ArrayList<QueueEntry> mQueue;

	protected void addEntry(QueueEntry newEntry) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		
		// Adding at index size() appends, so entries keep arrival order and index 0 is always the
		// oldest.
		mQueue.add(mQueue.size(), newEntry);
	}
	
	protected void addEntry(String text, String rightText) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		
		QueueEntry newEntry = new QueueEntry(text, rightText);		
		mQueue.add(mQueue.size(), newEntry);
	}
	
	public void addEntry(String text, String rightText, boolean showCancelButton, Object queueID) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		
		QueueEntry newEntry = new QueueEntry(text, rightText);
		newEntry.showCancelButton = showCancelButton;
		newEntry.queueID = queueID;
		mQueue.add(mQueue.size(), newEntry);
	}
	
	protected void addEntry(String text, Date endTime) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		
		QueueEntry newEntry = new QueueEntry(text, endTime);
		mQueue.add(mQueue.size(), newEntry);
	}
	
	/**
	 * This is the only overload that sets a speed-up time. QueueView subtracts that many seconds
	 * from the countdown and tags the speed-up image with the value.
	 */
	public void addEntry(String text, Date endTime, boolean showCancelButton, Object queueID, boolean clickable, int speedUpTime) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		QueueEntry newEntry = new QueueEntry(text, endTime, speedUpTime);
		newEntry.showCancelButton = showCancelButton;
		newEntry.queueID = queueID;
		newEntry.clickable = clickable;
		mQueue.add(mQueue.size(), newEntry);
	}
	
	public void addEntry(String text, Date endTime, boolean showCancelButton, Object queueID, boolean clickable) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		
		QueueEntry newEntry = new QueueEntry(text, endTime);
		newEntry.showCancelButton = showCancelButton;
		newEntry.queueID = queueID;
		newEntry.clickable = clickable;
		mQueue.add(mQueue.size(), newEntry);
	}
	
	public void addEntry(String text, Date endTime, boolean showCancelButton, Object queueID, boolean clickable, HashMap<String, Object> queueInfo) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		
		QueueEntry newEntry = new QueueEntry(text, endTime);
		newEntry.showCancelButton = showCancelButton;
		newEntry.queueID = queueID;
		newEntry.clickable = clickable;
		newEntry.queueInfo = queueInfo;
		mQueue.add(mQueue.size(), newEntry);
	}
	
	public void addEntry(String text, Date endTime, boolean showCancelButton, Object queueID, boolean clickable, int icon, HashMap<String, Object> queueInfo) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		QueueEntry newEntry = new QueueEntry(text, endTime);
		newEntry.showCancelButton = showCancelButton;
		newEntry.queueID = queueID;
		newEntry.clickable = clickable;
		newEntry.mIcon = icon;
		newEntry.queueInfo = queueInfo;
		mQueue.add(mQueue.size(), newEntry);
	}
	
	protected void addEntry(String text, long timeToCompletion) {
		if (mQueue == null) {
			mQueue = new ArrayList<QueueEntry>();
		}
		
		QueueEntry newEntry = new QueueEntry(text, timeToCompletion);
		mQueue.add(mQueue.size(), newEntry);
	}
	
	protected QueueEntry get(int index) {
		return mQueue.get(index);
	}
	
	/**
	 * Removes and returns the oldest entry. Precondition: at least one entry has been added and
	 * not yet removed; otherwise the list is null, or remove(0) throws IndexOutOfBoundsException.
	 */
	protected QueueEntry next() {
		QueueEntry ret = null;
		
		ret = mQueue.remove(0);
		return ret;
	}
	
	protected int size() {
		if (mQueue == null) {
			return 0;
		} else {
			return mQueue.size();
		}
	}
	
	/**
	 * Empties the list but keeps it allocated, so later adds reuse it.
	 */
	protected void clearQueue() {
		if (mQueue != null) {
			mQueue.clear();
		}
	}
	
	protected boolean isEmpty() {
		return (mQueue == null || mQueue.size() == 0);
	}
}
