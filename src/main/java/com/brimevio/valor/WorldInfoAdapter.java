package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the start over and delete world responses for WorldInfoActivity. The context must be a
 * WorldInfoActivity, or the constructor throws ClassCastException.
 */
public class WorldInfoAdapter extends Adapter
{
	private WorldInfoActivity mContext;

	public WorldInfoAdapter(Context context)
	{
		super(context);
		mContext = (WorldInfoActivity) context;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> newData, boolean fromDB)
	{

		// check if the response has the the start over field.
		if (newData.containsKey("start_over") == true)
		{
			HashMap<String, Object> startOverModel = (HashMap<String, Object>) newData.get("start_over");

			// can_start_over is read through its string form. Values other than 0 and 1 are
			// ignored.
			int canWeStartOver = Integer.parseInt(startOverModel.get("can_start_over").toString());

			// if allowed, remember the world id being started over
			if (canWeStartOver == 1)
			{
				mContext.delegate.getDatalist().put("start_over_wid", mContext.worldId);
			}// if not allowed, get the misc text and display it on a popup.
			else if (canWeStartOver == 0)
			{
				String miscText = startOverModel.get("misc_text").toString();

				mContext.displayPopupWithError(miscText);
			}
		}

		// check if the delete call was made.
		if (newData.containsKey("world") == true)
		{
			// A missing worlds_deleted list gives null, which is skipped below.
			ArrayList<Object> deletedWorld = (ArrayList<Object>) ((HashMap<String, Object>) newData.get("world")).get("worlds_deleted");
			HashMap<String, Object> worldModel = ((HashMap<String, Object>) mContext.delegate.getDatalist().get("world"));

			if (worldModel != null)
			{
				if (deletedWorld != null && deletedWorld.isEmpty() == false)
				{
					HashMap<String, Object> worldDetailsModel = (HashMap<String, Object>) worldModel.get("all_worlds_details");

					for (int i = 0; i < deletedWorld.size(); i++)
					{
						// IDs are removed by their string form, matching the worldId keys used for
						// the lookup. all_worlds_details must exist here.
						worldDetailsModel.remove(deletedWorld.get(i).toString());
					}
				}
			}
		}

		// Runs last so the datalist changes above are already made.
		super.updateData(newData, fromDB);
	}
}
