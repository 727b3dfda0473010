/*
 * Builds a building view that overlays a looping flag animation: green while the city model's
 * mBeginnersProtection property is true, red otherwise. The constructor loads the flag frames,
 * inserts the flag view just before the hit box among the children, and posts a runnable that
 * starts the animation later on the UI thread.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class GCOLoyaltyView extends GCOBuildingView
{
	private static int kDuration = 8;
	
	private ImageView mFlag;
	
	public GCOLoyaltyView(Context context, CityOverviewAdapter adapter)
	{
		super(context, adapter);	
	}

	public GCOLoyaltyView(Context context, BuildingViewInfo view, final int wGap, final int nGap, CityOverviewAdapter adapter)
	{
		super(context, view, wGap, nGap, false, adapter);

		final AnimationDrawable drawable = new AnimationDrawable();
		String type = "red";
		if ((Boolean) ValorApplication.getApplication().getCityModel().getProperty("mBeginnersProtection"))
		{
			type = "green";
		}
		// Frames are read from index 0 upward until an image is missing, so a gap in the numbering
		// ends the animation early. Each frame lasts 1000 / 8 = 125 ms.
		for (int i = 0; true; i ++)
		{
			String image_key = String.format("gc_flag_%s_anim_%d", type, i);
			Drawable frame = ImageManager.getImageDrawable(getContext(), image_key);

			if (frame == null)
			{
				break;
			}
			drawable.addFrame(frame, 1000 / kDuration);
		}
		mFlag = new ImageView(context);
		mFlag.setImageDrawable(drawable);
		LayoutParams buildingLayout = (LayoutParams) mBuildingImageView.getLayoutParams();
		mFlag.setLayoutParams(new LayoutParams(buildingLayout.x + 2, buildingLayout.y - 2, 34, 45));
		addView(mFlag, indexOfChild(mHitBox));
		
		// Start the flag animation from a posted runnable
		mRunnable = new Runnable()
		{
			public void run()
			{
				drawable.setCallback(mFlag);
				drawable.setVisible(true, true);
				drawable.setOneShot(false);
				drawable.start();
			}
		};
		
		post(mRunnable);
	}
}
