/*
 * Holds a notification's action. When code starts with "url", params becomes url; when it starts
 * with "controller", params becomes data; otherwise both keep their empty defaults.
 */
package com.brimevio.valor;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationAttribute implements Serializable
{
	public String url = "";
	public HashMap<String,Object> data = new HashMap<String,Object>();
	public String code;
	
	public NotificationAttribute(String code, Object params  )
	{
		if (code != null)
		{
			this.code = code;
			if (params != null)
			{
				if (code.startsWith("url"))
				{
					url = (String) params;
				}
				else if (code.startsWith("controller"))
				{
					// A params value that is not a HashMap fails the cast, and data stays empty.
					try
					{
						data = (HashMap<String,Object>) params;
					}
					catch (Exception e)
					{
						
					}
				}
			}
		}
	}
	
	private static final long serialVersionUID = -6154271976628948103L;

}
