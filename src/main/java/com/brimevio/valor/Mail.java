/*
 * Holds one mail message: the sender uid, the text, the display sender, the formatted date, and
 * the reply and forward permissions. setMessageFrom stores the sender with a "From: " prefix.
 * setDate turns a time in seconds into PMTime's date text. writeObject and readObject handle the
 * six fields in one fixed order.
 */
package com.brimevio.valor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class Mail implements Serializable {

	private static final long serialVersionUID = 3029716668453287870L;
	String uid;
	private boolean mCanReply = true;
	private boolean mCanForward = false;
	String message;
	private String messageFrom;
	public void setMessageFrom(String messageFrom) {
		this.messageFrom = "From: " + messageFrom;
	}
	public String getMessageFrom() {
		return this.messageFrom;
	}
	private String date;
	public void setDate(long l) {
		// The argument is in seconds and is scaled to milliseconds: 1030 becomes a Date at 1030000
		// ms.
		this.date = PMTime.getDateFromDate(new Date(l * 1000));
	}
	public String getDate() {
		return date;
	}
	public void setCanReply(boolean canReply) {
		mCanReply = canReply;
	}
	public boolean canReply() {
		return mCanReply;
	}
	public boolean canForward() {
		return mCanForward;
	}
	public void setCanForward(boolean canForward) {
		this.mCanForward = canForward;
	}
	

	
	protected void writeObject (ObjectOutputStream out) throws IOException {
		out.writeUTF(messageFrom);
		out.writeUTF(date);
		out.writeUTF(uid);
		out.writeUTF(message);
		out.writeBoolean(mCanReply);
		out.writeBoolean(mCanForward);
	}
	
	/**
	 * This must read the fields in exactly the order that writeObject writes them, so the two
	 * methods have to change together.
	 */
	protected void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
		messageFrom = in.readUTF();
		date = in.readUTF();
		uid = in.readUTF();
		message = in.readUTF();
		mCanReply = in.readBoolean();
		mCanForward = in.readBoolean();
		
	}
	
}
