package com.brimevio.valor;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic communication between an instance of a different class than that of the one
 * calling the observers. 
 */
public abstract class Model implements Serializable 
{	
	protected HashMap<String, Property<?>> mProperties;
	protected Boolean mHasData;
		
	/* --------------------------------------------------------
	 * PROTECTED INTERFACE
	 * -------------------------------------------------------- */
		
	/**
	 * Used when loading the default values from a map
	 * @return
	 */
	public abstract Map<String, Object> propertyTypes();
	
	/**
	 * Mapping from property keys to the keys of the source data used by update.
	 * @return 
	 */
	public abstract Map<String, String> mapping();
	
	/* --------------------------------------------------------
	 * PUBLIC METHODS
	 * -------------------------------------------------------- */

	public Model()
	{
		init();
	}
	
	private void init()
	{
		mProperties = new HashMap<String, Property<?>>();
		
		// Initialize all properties specified in the propertyTypes() method
		Map<String, Object> map = propertyTypes();
		for (String key : map.keySet())
		{
			Object obj = map.get(key);
			addProperty(key, obj.getClass().cast(obj));
		}
		
		// All instances are created with this special property
		addProperty("mDidChange", false);
		mHasData = false;
	}
	
	public void clear()
	{
		init();
	}
	
	private void notifyDidChange()
	{
		mProperties.get("mDidChange").notify(this, "mDidChange", true); 
	}
	
	/* ================================================
	 * DATA: get, set, update
	 * ================================================ */	
	
	/**
	 *  Create a property for the key with the given value. An already existing
	 *  property is reported and then replaced.
	 */
	private <T> void addProperty(String key, T o)
	{
		if (mProperties.get(key) != null)
		{            
			try
			{
				throw new Exception("cannot add property " + key + " with value " + o.toString() + ". A property already exists:" + mProperties.get(key).toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Property initialization
		mProperties.put(key, new Property<T>(key, o));
	}
	    
	/**
	 * Set a property if it is authorized to.
	 * @return true if the property is actually set, false otherwise
	 */
	public <T> boolean setProperty(String key, T o)
	{		
		boolean retValue = false;
		
		// Get the property if it exists
		final Property property = mProperties.get(key);
		
		// If the property already exists, check if it can be set to a different value.
		if (property != null)
		{
			retValue = property.set(o);
			
			// Send out notifications if the property changed
			if (retValue)
			{
				property.notify(this, key, o);
			}
		}
		
		// Else, report the invalid key
		else
		{
			try
			{
				throw new Exception("cannot set invalid property " + o.toString() + " for key " + key + " of model " + this.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				retValue = false;
			}
		}
		
		return retValue;
	}
	
	/**
	 * 
	 * @param key
	 * @return the value of the property, or null if no property exists for the key
	 */
	public Object getProperty(String key)
	{
		if (mProperties.get(key) != null)
		{
			return mProperties.get(key).get();
		}
		else
		{
			try
			{
				throw new Exception("no property for key " + key + " of model " + this.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Else, no property was found.
		return null;
	}
	
	/**
	 * Set a property upon update from some sort of hashmap or dictionary.
	 * @param key
	 * @param value
	 * @return the result of setProperty
	 */
	public boolean updateProperty(String key, Object value)
	{
		return setProperty(key, value);
	}

	/**
	 * Copies the values of a hashmap into the properties, using the given mapping
	 * from property keys to hashmap keys.
	 * @param dictionary
	 * @param localOut
	 * @return
	 */
	private boolean updateValuesWithMapping(HashMap<String, Object> dictionary, Map<String, String> localOut) 
	{		
		boolean res = false;
		
		if (dictionary != null && dictionary instanceof HashMap && localOut != null && localOut instanceof Map)
		{
			// Loop through all of the valid keys in the second dictionary
			for (String key : localOut.keySet())
			{
				// Get the source key for this property
				String mappedKey = localOut.get(key);
				
				if (key != null)
				{
					res |= updatePropertyFromSourceWithKey(key, dictionary, mappedKey); 
				}
			}
		}
		
		return res;
	}
	
    /**
     * Updates the property for key with the value stored in map for source.
     * 
     * @param key
     * @param map
     * @param source
     * @return true if the property was changed, false otherwise
     */
    private boolean updatePropertyFromSourceWithKey(String key, HashMap<String, Object> map, String source)
    {
    	// Check for the type of object
        if (map instanceof HashMap)
        {
	        // Get the object
       	 	Object obj = map.get(source);            
            
            // If the source value exists, update the property with the new value.
            if (obj != null)
            {
        		return updateProperty(key, obj);
            }
        }

        return false;
    }

	/**
	 * Update the model from the given values.
	 * Listeners will be notified if the update changed some values as well. 
	 * @param data the new values for the model
	 * @return true if some (or all) of the values were changed. False if no update occured.
	 */
	public boolean update(HashMap<String, Object> data)
	{
		boolean updated = false;
				
		// Check for valid data and perform the update if it exists.
		if (data != null)
		{
		   	// Assign the value and set the boolean to true.
			updated = performUpdate(data);
			
			// If there is currently no data and while the model has been updated, set the HAS data flag to true.
			if (!mHasData)
			{
				mHasData = updated;
			}
		}
		
		// Notify all listeners on overall update if the data did change
		if (updated)
		{
			// Notify listeners that the content did change
			notifyDidChange();
		}
		
		return updated;
	}
	
	protected boolean performUpdate(HashMap<String, Object> data)
	{
		return updateValuesWithMapping(data, mapping());
	}
	
	/* ================================================
	 * LISTENER methods
	 * ================================================ */
	
	/**
	 * object will get notified, via its onNotify, every time the key property changes
	 */
	public void addObs(String key, ModelObserver obs)
	{
		mProperties.get(key).addObs(obs);
	}
	
	public void removeObs(String key, ModelObserver obs)
	{
		mProperties.get(key).removeObs(obs);
	}
	
	/* ================================================
	 * SERIALIZATION methods
	 * ================================================ */
	
	/**
	 * Loads the model representation from a given filename
	 * @param filename
	 * @return true if loading was a success, false otherwise.
	 */
	public boolean decode(String filename)
	{		
		try
		{
			// Open a buffered file stream
			BufferedInputStream fbis = new BufferedInputStream(new FileInputStream(filename));
			
			// Load file bytes into buffer
			byte[] bbuffer;
			try
			{
				bbuffer = new byte[fbis.available()];
				fbis.read(bbuffer, 0, fbis.available());
			}
			finally
			{
				fbis.close();
			}
					
			// Make a byte buffer
			ByteArrayInputStream bbis = new ByteArrayInputStream(bbuffer);
			
			// Make object
			ObjectInputStream ois = new ObjectInputStream(bbis);
			HashMap<String, Property<?>> decoded = (HashMap<String, Property<?>>) ois.readObject();

	    	// Copy decoded properties
	    	for (String key: mProperties.keySet())
	    	{
	    		if (decoded.containsKey(key))
	    		{
	    			mProperties.put(key, decoded.get(key));
	    		}
	    	}
	    	
			return true;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
			Log.v("Model.decode", e.toString());
		}
		
		return false;
	}
	
	/**
	 * Writes the content of the model repressentation to a cache file
	 * @param filename
	 * @return true if an encoding was successfully made
	 */
	public boolean encode(String filename)
	{
		try
		{
			// Byte buffer
			ByteArrayOutputStream bbos = new ByteArrayOutputStream();			
			ObjectOutputStream oos = new ObjectOutputStream(bbos);
			oos.writeObject(mProperties);
			oos.flush();
			
			// Cache byte buffer
			byte[] bBuffer = bbos.toByteArray();
			
			// File writer
			BufferedOutputStream fbos = new BufferedOutputStream(new FileOutputStream(filename));
			try
			{
				fbos.write(bBuffer);
			}
			finally
			{
				fbos.close();
			}
			
			// Return true on success
			return true;
		}
		catch(Exception e)
		{
			Log.v("Model.encode", e.toString());
		}
		
		return false;
	}	
}
