/*
 * Turns server mail and report data into parallel lists that are exposed through getters.
 * updateData reads reports from the "report_info" section and mails from the "output" section,
 * then passes the same source on to the base Adapter. A report's read flag is true when its id is
 * a key in reportCache, while a mail's read flag comes from the server's "r" field.
 * populateMailNewsfeed rebuilds all mail lists from mMailNewsfeed, and removeMail calls it again,
 * so that index n in each mail list refers to the same mail.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MailReportAdapter extends Adapter {

	private ArrayList<String> mMailTitles;
	private ArrayList<Date> mMailDates;
	private ArrayList<String> mReportTitles;
	private ArrayList<Date> mReportDates;
	private ArrayList<Object> mMailNewsfeed;
	private HashMap<String, Object> mReportNewsfeed;
	
	private ArrayList<Boolean> mMailRead;
	private ArrayList<Boolean> mReportRead;
	private int mNewMails = 0;
	private int mNewReports = 0;
	/**
	 * Seconds added to each item's "d" value before converting to milliseconds; it holds whichever
	 * section was parsed last.
	 */
	private long mTimeOffset;
	
	private ArrayList<String> mSubjects;
	
	private ArrayList<String> mMailTags;
	
	private ArrayList<HashMap<String, Object>> mReportBody;
	private ArrayList<Object> mReportOrder;
	
	public SharedPreferences reportCache;
	
	public MailReportAdapter(PMActivity activity) {
		super(activity);
		
		// Opens one preferences file per saved WID, named "report_cache_" followed by the WID;
		// this class only checks whether a report id key is present.
		reportCache = activity.getSharedPreferences(String.format("report_cache_" + activity.delegate.getSavedWID()), Context.MODE_PRIVATE);

	}
	
	@SuppressWarnings("unchecked")
	public void updateData(HashMap<String, Object> data, boolean updateview) {

		HashMap<String, Object> tmpSrc = data;
		// A null argument falls back to ValorApplication.initData, and that fallback is also what
		// the base class receives.
		if (tmpSrc == null) { tmpSrc = ValorApplication.initData; }

		if (tmpSrc != null) {
			HashMap<String, Object> tmpOutputHash = (HashMap<String, Object>)(tmpSrc.get("report_info"));
			if (tmpOutputHash != null) {
				// A new "newsfeed" replaces the report map and allocates fresh report lists;
				// without it, the previous map and lists are reused and cleared below.
				if (tmpOutputHash.containsKey("newsfeed")) {
					mReportNewsfeed = (HashMap<String, Object>)(tmpOutputHash.get("newsfeed"));
					// This value is overwritten by the "output" section when that section is
					// present, because it is parsed later.
					mNewMails = Integer.parseInt(tmpOutputHash.get("num_mail_unread").toString());
					mTimeOffset = Long.parseLong(tmpOutputHash.get("time_offset").toString());
					mReportTitles =  new ArrayList<String>(mReportNewsfeed.size());
					mReportDates = new ArrayList<Date>(mReportNewsfeed.size());
					mReportRead = new ArrayList<Boolean>(mReportNewsfeed.size());
					mReportBody = new ArrayList<HashMap<String, Object>>(mReportNewsfeed.size());
				}
				ArrayList<Object> tmpNFilter = (ArrayList<Object>)(tmpOutputHash.get("nf_order"));	
				if (tmpNFilter != null) {
					// Reports missing from newsfeed or lacking "b" are skipped. mReportOrder keeps
					// only the ids of listed reports, so it shares indices with the four lists.
					mReportOrder = new ArrayList<Object>(tmpNFilter.size());
					mReportBody.clear();
					mReportTitles.clear();
					mReportDates.clear();
					mReportRead.clear();
					for (Object i : tmpNFilter) {
						HashMap<String, Object> report = (HashMap<String, Object>)mReportNewsfeed.get(i.toString());
						if (report != null) {
							HashMap<String, Object> reportBody = (HashMap<String, Object>)report.get("b");
							if (reportBody != null) {
								mReportBody.add(reportBody);
								mReportTitles.add(report.get("s").toString());
								Date tmpDate = null;
								if (reportBody.get("report_time") == null) {
									// Without "report_time", the date is (offset + d) seconds
									// since the epoch; for example, offset 3600 and d 1000 give
									// new Date(4600000).
									tmpDate = new Date((mTimeOffset + Long.parseLong(report.get("d").toString())) * 1000);
								} else {
									tmpDate = PMTime.dateFromServer(reportBody.get("report_time").toString());
								}
								mReportDates.add(tmpDate);
								// A report counts as read when its id is a key in reportCache.
								mReportRead.add((reportCache.contains(i.toString())));
								mReportOrder.add(i);
							}
						}
					}					
				}
			}
			tmpOutputHash = (HashMap<String, Object>)(tmpSrc.get("output"));
			if (tmpOutputHash != null) {
				mTimeOffset = Long.parseLong(tmpOutputHash.get("time_offset").toString());
				mNewMails = Integer.parseInt(tmpOutputHash.get("num_mail_unread").toString());
				mMailNewsfeed = (ArrayList<Object>)tmpOutputHash.get("newsfeed");
				// Mail lists are rebuilt only when "output" is present; otherwise the earlier
				// lists stay as they were.
				populateMailNewsfeed();
			}
			super.updateData(tmpSrc, updateview);
		}	
	}
	
	@SuppressWarnings("unchecked")
	protected void populateMailNewsfeed() {
		mMailTitles = new ArrayList<String>(mMailNewsfeed.size());
		mSubjects = new ArrayList<String>(mMailNewsfeed.size());
		mMailDates = new ArrayList<Date>(mMailNewsfeed.size());
		mMailRead = new ArrayList<Boolean>(mMailNewsfeed.size());
		mMailTags = new ArrayList<String>(mMailNewsfeed.size());
		
		// Each entry must be a map whose "b" is also a map; otherwise the cast throws
		// ClassCastException before any list is touched, and the entry is skipped so the five
		// lists stay aligned.
		for (Object news : mMailNewsfeed) {
			try {
			HashMap<String, Object> item = (HashMap<String, Object>)news;
			HashMap<String, Object> bodyItem = (HashMap<String, Object>)item.get("b");
			Object loginName = bodyItem.get("from_login");
			if (loginName != null 
				&& loginName.toString().equals(mCallingActivity.delegate.getUser_2().getLogin())
				&& item.containsKey("tl")) {
				// mail sent by the current user: show the recipient instead
				mMailTitles.add("To: " + item.get("tl").toString());	
			} else {
				// This branch also covers the user's own mail when it has no "tl", and a missing
				// "from_login" produces the title "From: null".
				mMailTitles.add("From: " + loginName);				
			}
			mSubjects.add(item.get("s").toString());
			mMailDates.add(new Date((mTimeOffset + Long.parseLong(item.get("d").toString())) * 1000));
			// Only an "r" of exactly 1 marks a mail as read.
			mMailRead.add((Integer.parseInt(item.get("r").toString()) == 1));
			mMailTags.add(item.get("i").toString());
			} catch (ClassCastException e) {
			}

		}
	}
	
	/**
	 * Getters return the live lists. Mail lists are replaced by new instances on each rebuild, so
	 * a reference held from before keeps the old contents.
	 */
	public ArrayList<String> getReportTitles() {
		return mReportTitles;
	}
	
	public ArrayList<Date> getReportDates() {
		return mReportDates;
	}	
	
	public ArrayList<String> getMailTitles() {
		return mMailTitles;
	}

	public ArrayList<Date> getMailDates() {
		return mMailDates;
	}
	
	public ArrayList<String> getSubjects() {
		return mSubjects;
	}
	
	public ArrayList<Boolean> getMailRead() {
		return mMailRead;
	}
	
	public ArrayList<Boolean> getReportRead() {
		return mReportRead;
	}
	
	public int getNewMails() {
		return mNewMails;
	}
	
	public int getNewReports() {
		return mNewReports;
	}

	public ArrayList<String> getMailTags() {
		return mMailTags;
	}
	
	public ArrayList<HashMap<String, Object>> getReportBody() {
		return mReportBody;
	}

	public ArrayList<Object> getReportOrder() {
		return mReportOrder;
	}
	
	/**
	 * The mail is found in mMailNewsfeed by its "i" value. The tag must be one of the listed mails:
	 * otherwise i stays -1 and remove(-1) throws IndexOutOfBoundsException.
	 */
	public void removeMail(String tag) {
		int i = -1;
		for (int j = 0; j < mMailNewsfeed.size(); j++) {
			Object news = mMailNewsfeed.get(j);
			// Matches the tag against the string form of "i", the same value stored in mMailTags,
			// and only among entries that populateMailNewsfeed would accept.
			if (news instanceof HashMap && ((HashMap<?, ?>)news).get("b") instanceof HashMap
				&& tag.equals(String.valueOf(((HashMap<?, ?>)news).get("i")))) {
				i = j;
				break;
			}
		}
		mMailNewsfeed.remove(i);
		// Rebuilding afterwards reindexes every mail list; mNewMails is left unchanged.
		populateMailNewsfeed();
	}
}
