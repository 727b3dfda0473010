package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

/**
 * Adapter that splits replies in two: a reply carrying an "Error" goes to receiveError, every
 * other one to connectionAction. Subclasses override either to handle it themselves.
 */
public class PMAdapter extends Adapter {

	public PMAdapter(Context context) {
		super(context);
	}

	@Override
	public void updateData(HashMap<String, Object> data, boolean unlockConnections) {
		mData = data;
		Object error = (data != null) ? data.get("Error") : null;
		if (error != null) {
			receiveError(error.toString());
		} else {
			connectionAction(data, unlockConnections);
		}
	}

	/**
	 * Hands an error-free reply to the screen.
	 */
	public void connectionAction(HashMap<String, Object> data, boolean unlockConnections) {
		if (mCallingActivity != null) {
			mCallingActivity.connectionAction(data, unlockConnections);
		}
	}

	/**
	 * By default the screen shows the error as for any other reply. Errors only come with server
	 * replies, so the connections are unlocked.
	 */
	public void receiveError(String error) {
		if (mCallingActivity != null) {
			mCallingActivity.connectionAction(mData, true);
		}
	}
}
