/*
 * Carries the data for one queue row: the left text plus either a right-hand label, an end time or
 * a completion duration. It also holds display flags and an opaque id that QueueView attaches to
 * the cancel and speed-up buttons. The constructors set only these text and time values; Queue
 * assigns the flags, icon and info map directly after construction.
 */
package com.brimevio.valor;

import java.util.Date;
import java.util.HashMap;

public class QueueEntry {
	String mText;
	long mTimeToCompletion;
	String mRightText;
	Date mEndTime;
	int mIcon;
	/**
	 * Measured in seconds and 0 by default, so an entry built without a speed-up time leaves its
	 * countdown unchanged.
	 */
	private int mSpeedUpTime	= 0;
	
	protected boolean showCancelButton		= false;
	protected boolean clickable				= false;
	protected Object queueID;
	public HashMap<String, Object> queueInfo;
	
	public QueueEntry(String text) {
		mText = text;
	}
	
	public QueueEntry(String text, long timeToComplete) {
		mText = text;
		mTimeToCompletion = timeToComplete;
	}
	
	public QueueEntry(String text, String rightText) {
		mText = text;
		mRightText = rightText;
	}
	
	public QueueEntry(String text, Date endTime) {
		mText = text;
		mEndTime = endTime;
	}
	
	public QueueEntry(String text, Date endTime, int speedUpTime) {
		mText = text;
		mEndTime = endTime;
		mSpeedUpTime = speedUpTime;
	}

	@Override
	public String toString() {
		return String.format("Text:%s\nCancel:%b\nQueueID:%s\nQueueInfo:%s",
				mText,
				showCancelButton,
				queueID.toString(),
				queueInfo.toString());
	}
	
	public int getSpeedUpTime() {
		int ret = mSpeedUpTime;
		
		return ret;
	}
}
