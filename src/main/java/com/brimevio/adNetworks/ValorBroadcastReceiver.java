/*
 * Receives a broadcast that carries a "referrer" extra. It stores that string under "referrer_id"
 * in the application's private "Settings" preferences, using a synchronous commit().
 */
package com.brimevio.adNetworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brimevio.valor.ValorApplication;

public class ValorBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle broadcastExtras = intent.getExtras();

		String referrer = broadcastExtras.getString("referrer");

		// The preferences come from the application context rather than the context passed to
		// onReceive.
		Context ctx = ValorApplication.getApplication();
		SharedPreferences settings = ctx.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		settings.edit().putString("referrer_id", referrer).commit();
	}

}
