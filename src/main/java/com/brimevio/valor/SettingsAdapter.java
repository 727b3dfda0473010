/*
 * Adapter that records whether the user's email is validated before handing the data to the base
 * class.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class SettingsAdapter extends Adapter {
	boolean mValidated = false;

	public SettingsAdapter(Context context)
	{
		super(context);
	}

	@Override
	public void updateData(HashMap<String,Object> datalist, boolean bitmaps)
	{
		if (datalist.containsKey("user"))
		{
			// The value must parse as an integer; only 1 gives true.
			mValidated = Integer.parseInt(((HashMap)datalist.get("user")).get("email_validated").toString()) == 1;
		}
		super.updateData(datalist,bitmaps);
	}
}
