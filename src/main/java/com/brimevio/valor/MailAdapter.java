/*
 * Parses a server response map into the thread's title, subject id, time offset, message list and
 * properties, then passes the map on to the base adapter. The body part supplies the title and
 * subject id, and the output part supplies the rest. When output holds a mail list, that list
 * replaces the current one. When it holds no list, a single body is appended as the current user's
 * own message.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class MailAdapter extends Adapter {
	private long timeOffset;
	private String mTitle;
	private ArrayList<Mail> mMailArray;
	private String mID;
	private HashMap<String, Object> mProperties;

	public MailAdapter(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	public void updateData(HashMap<String, Object> data, boolean fastUpdate) {

		HashMap<String, Object> body = (HashMap<String, Object>) data
				.get("body");
		HashMap<String, Object> output = (HashMap<String, Object>) data
				.get("output");
		if (body != null) {
			if (body.containsKey("title"))
				mTitle = body.get("title").toString();

			if (body.containsKey("subject_id"))
				mID = body.get("subject_id").toString();

		}

		if (output != null) {
			// The offset is parsed before the mail list so it applies to every time below. It is
			// kept between calls when a later response leaves it out.
			if (output.containsKey("time_offset"))
				timeOffset = Long
						.parseLong(output.get("time_offset").toString());

			if (output.containsKey("mail")) {
				ArrayList<HashMap<String, Object>> mailArray = (ArrayList<HashMap<String, Object>>) output
						.get("mail");
				mMailArray = new ArrayList<Mail>();
				for (HashMap<String, Object> mailData : mailArray) {
					Mail mail = new Mail();
					mail.uid = mailData.get("from_id").toString();
					mail.message = mailData.get("msg").toString();
					// The time is in seconds plus the offset: a time of 1000 with an offset of 30
					// gives 1030, which setDate then scales to milliseconds.
					long l = Long.parseLong(mailData.get("time").toString());
					l += timeOffset;
					mail.setDate(l);
					mail.setMessageFrom(mailData.get("from_login").toString());
					mail.setCanForward(true);
					Object noReplyObject = mailData.get("no_reply");
					// no_reply must parse as 1 to turn reply off; any other value, or no value,
					// leaves reply on. Forward is enabled on every mail from the list.
					if (noReplyObject != null && Integer.parseInt(noReplyObject.toString()) == 1)
						mail.setCanReply(false);
					mMailArray.add(mail);
				}

			} else {
				// This is basically a sent message.
				Object mailBody = output.get("body");
				if (mailBody != null){
					Mail mail = new Mail();
					mail.uid = mCallingActivity.delegate.getUser_2().getUID();
					mail.message = mailBody.toString();
					// This is the current time in seconds with no offset added, and the sender is
					// the user returned by getUser_2.
					long l = PMTime.currentTime().getTime()/1000;
					mail.setDate(l);

					mail.setMessageFrom(mCallingActivity.delegate.getUser_2().getLogin());
					mail.setCanForward(true);
					if (mMailArray == null)
						mMailArray = new ArrayList<Mail>();
					mMailArray.add(mail);
				}
			}

			if (output.containsKey("properties"))
				mProperties = (HashMap<String, Object>) output.get("properties");

		}

		super.updateData(data, fastUpdate);
	}

	public String getTitle() {
		return mTitle;
	}

	public ArrayList<Mail> getMailArray() {
		return mMailArray;
	}

	public String getID() {
		return mID;
	}

	public HashMap<String, Object> getProperties() {
		return mProperties;
	}

}
