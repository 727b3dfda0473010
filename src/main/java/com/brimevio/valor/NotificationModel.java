/*
 * Defines the properties of a single notification, with their default values, for the Model base
 * class.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NotificationModel extends Model
{
	public static final String mAttribute = "mAttribute";
	private static final long serialVersionUID = 2198557375475856876L;
	
	/**
	 * Always empty, so Model.update copies no values here and returns false; properties change
	 * only through setProperty or decode.
	 */
	private static Map<String, String> MAPPING;
	private Map<String, Object> PROPERTIES;
	
	@Override
	public Map<String, String> mapping()
	{
		if (MAPPING == null)
		{
			MAPPING = new HashMap<String, String>();
			MAPPING = Collections.unmodifiableMap(MAPPING);
		}
		return MAPPING;
	}

	@Override
	public Map<String, Object> propertyTypes() 
	{
		if (PROPERTIES == null)
		{
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("mId", 0);
			map.put("mText", "");
			map.put("mImage", "");
			// The date is held as a number of seconds; NotificationActivity multiplies it by 1000
			// to build a Date.
			map.put("mDate", 0);
			map.put("mCategory", "");
			map.put(NotificationModel.mAttribute, new NotificationAttribute(null,null));
			map.put("mIsRead", false);
			PROPERTIES = Collections.unmodifiableMap(map);
		}
		return PROPERTIES;
	}
}
