package com.brimevio.valor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimevio.amazoniap.AmazonActivity;
import com.brimevio.dungeons.Dungeons;
import com.brimevio.valor_utils.Translator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationActivity extends OfferWallActivity
{
	// Private instance variables
	Adapter mAdapter;
	
	/* ------------------------------------------------------------
	 * Overridden lifecycle and Valor methods
	 * ------------------------------------------------------------ */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Abort the initialization if the user has been forced to the tutorial
		if (mStartingIntro) return;
		
		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Abort the initialization if the user has been forced to the tutorial
		if (mStartingIntro) return;
		
		// Update the adapter with the data list from the main delegate
		mAdapter.updateData(delegate.getDatalist(), false);
	}
		
	@Override
	protected void onPause()
	{
		// Get the notification model and reset the unseen count to zero
		final NotificationsModel model = delegate.getNotificationsModel();
		model.setProperty("mNumUnseenNotifications", 0);
		
		// Now set each notification to read
		final ArrayList<NotificationModel> notifications = (ArrayList<NotificationModel>) model.getProperty("mNotifications");
		for (int i=0, size=notifications.size();i < size;i++)
		{
			final NotificationModel nmodel = notifications.get(i);
			nmodel.setProperty("mIsRead", true);
		}		
		
		// Encode the model
		model.encode(delegate.getCacheDir() + "notifications");	
		
		super.onPause();
	}
	
	private String getCategorySuffix(String category)
	{
		String suffix = "";
		
		if (category.startsWith("server"))
		{
			suffix = "server";
		}
		else if (category.startsWith("forum"))
		{
			suffix = "forum";
		}
		else if (category.startsWith("tournament"))
		{
			suffix = "tournament";
		}
		
		return suffix;
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void doLayout()
	{
		super.doLayout();
		
		// Retrieve the notifications from the notifications model
		final NotificationsModel model = delegate.getNotificationsModel();
		final ArrayList<NotificationModel> notifications = (ArrayList<NotificationModel>) model.getProperty("mNotifications");
		
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,"full_paper_bg"));
		mTitleBar = new TitleBar(this,Translator.translate("Notifications (" + model.getProperty("mNumUnseenNotifications") + ")"),"top_bar_forum",ValorWebActivity.class);
		mContentView.addView(mTitleBar);
		
		final ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this,"base_div"));
		mContentView.addView(div);
		
		for (int i=0, size=notifications.size();i < size;i++)
		{
			final NotificationModel model2 = notifications.get(i);
			final NotificationCell item = new NotificationCell(this);
			item.setModel(model2);
			item.setText((String) model2.getProperty("mText"));
			
			// Use the notification's own image, or the category image if it has none
			Drawable d = ImageManager.getImageDrawable(this,ImageManager.getImageName((String) model2.getProperty("mImage")));
			if (d == null) {
				d = ImageManager.getImageDrawable(this,ImageManager.getImageName("notification_" + (String) model2.getProperty("mCategory")));
			}
			item.setImage(d);
			
			String category = (String) model2.getProperty("mCategory");
			
			String suffix = getCategorySuffix(category);
			category = suffix.length() > 0 ? "minicon_" + suffix : category;
			
			item.setMinicon(ImageManager.getImageDrawable(this,category));
			
			// The date is stored in seconds
			final long datelong = 1000 * ((Number) model2.getProperty("mDate")).longValue();
			final Date date = new Date(datelong);
			final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy hh:mm a");
			
			item.setDate(format.format(date));
			item.setIsRead((Boolean) model2.getProperty("mIsRead"));
			
			item.setOnClickListener(this);
			mCellLayout.addView(item);
		}
		
		setLayout();
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> data)
	{
		if (data == null) data = new HashMap<String, Object>();
		data.put("spin","1");
		super.refreshAction(data);
				
		final Connection c = new Connection(mAdapter, "base_server", "api" + "/notifications", data);
		c.execute();
	}
	
	/* ------------------------------------------------------------
	 * OnClick Listener
	 * ------------------------------------------------------------ */
		
	@Override
	public void onClick(View v)
	{		
		super.onClick(v);
		
		if (v == null) 
		{
			return;
		}
		
		// Check if the tag of the clicked on object is a notification cell
		if ("notification_item".equals(v.getTag()))
		{
			// Cast the cell into a NotificationCell.
			final NotificationCell cell = (NotificationCell) v;
			
			// Retrieve the notification model from the cell
			final NotificationModel model = cell.mModel;
			
			// If the model was stored correctly, retrieve its individual data
			if (model != null) 
			{				
				// Retrieve the class pointer and all data important to the notification
				final NotificationAttribute attribute = (NotificationAttribute) model.getProperty(NotificationModel.mAttribute);
				
				// Ensure the attribute is valid
				if (attribute != null) 
				{
					final String code = attribute.code;
					final String url = attribute.url;
					final HashMap<String,Object> data = attribute.data;
					
					// If the attribute data is valid, check the type
					if (code != null)
					{
						if (code.equals("url") && attribute.url != null)
						{	
							// Start with a new valor web activity up that url in a webview
							final Intent intent = new Intent(this, ValorWebActivity.class);							
							intent.putExtra("url", url);
							startActivity(intent);
						}
						else if (code.equals("url_native") && attribute.url != null)
						{
							// Open the url in an external app
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							
							try
							{
								startActivity(intent);
							}
							catch (Exception e) 
							{
								// Impossible to launch the URL in a known bowser and webpage combo. Ignore
							}
						}
						else if (code.equals("controller") && data != null)
						{
							Class<?> theClass = null;
							
							// Get the class and offerwall
							String className = (String) data.get("class");
							final String offerwall = (String) data.get("offerwall");
							
							// Request for the class. Dungeons is replaced by the Amazon activity on Amazon.
							if (className != null)
							{
								try
								{
									theClass = Class.forName(className);
									
									// If the object is actually the dungeon and we are running amazon,
									// there has to be an overwrite for that case.
									if (theClass.equals(Dungeons.class) && delegate.getMarketRelease() == ValorApplication.MarketType.AMAZON)
									{
										theClass = AmazonActivity.class;
									}
								}
								catch (ClassNotFoundException e1) {}
								
								// Check if we found the actual class.
								if (theClass != null)
								{
									final Intent intent = new Intent(this, theClass);
									
									// Start the new intent, passing on all of the data
									for (Map.Entry<String, Object> entry : data.entrySet())
									{
										final Serializable s = (Serializable) entry.getValue();
										intent.putExtra(entry.getKey(), s);
									}
									
									startActivity(intent);
								}
							}
							// If no class name was given, try to find an offer wall name and invoke the
							// offer request system on it.
							else if (offerwall != null)
							{
								offerAction(getProvider(offerwall));
							}
						}						
					}
				}
			}
		}
	}
}
