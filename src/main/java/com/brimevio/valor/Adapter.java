package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

/**
 * Receives the parsed reply of every Connection made with it and hands it on to the screen that
 * created it. Subclasses first turn the reply into their own fields and call super.updateData
 * last, so the screen lays itself out from data that is already in place.
 */
public class Adapter {
	/**
	 * The screen that created this adapter. Its connections read their settings through it.
	 */
	public PMActivity mCallingActivity;
	/**
	 * The last data handed to updateData.
	 */
	protected HashMap<String, Object> mData;

	/**
	 * The context must be a PMActivity, or null for an adapter that no screen owns (the
	 * application's GuildChat); that one works for the screen in front when it is made.
	 */
	public Adapter(Context context) {
		mCallingActivity = (context != null) ? (PMActivity) context : ValorApplication.getApplication().currentActivity;
	}

	/**
	 * Called by Connection when its request is done, before the reply reaches updateData.
	 */
	public void onConnectionFinished(Connection connection) {
	}

	/**
	 * Keeps the data and passes it to the screen's connectionAction. unlockConnections is true
	 * for a reply that just arrived from the server, and false when data already held (such as
	 * the application's datalist) is shown again; then the screen only runs requestAction.
	 */
	public void updateData(HashMap<String, Object> data, boolean unlockConnections) {
		mData = data;
		// A fresh reply without an error is merged into the application's data (datalist, city
		// model), which every screen lays itself out from.
		if (unlockConnections && data != null && data.get("Error") == null && mCallingActivity != null) {
			mCallingActivity.delegate.connectionAction(data);
		}
		if (mCallingActivity != null) {
			mCallingActivity.connectionAction(data, unlockConnections);
		}
	}
}
