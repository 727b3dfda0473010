/*
 * Holds one offer read from a server map, with optional keys keeping their defaults and a custom
 * serialized form. The constructor requires "daily_limit" and "cost" as Integers, since unboxing a
 * missing value throws. writeObject and readObject write and read the same nine fields in the same
 * order, so any field change has to be made in both.
 */
package com.brimevio.valor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class InstantItemOfferPack implements Serializable
{
	private static final long serialVersionUID = 3334255891502007435L;
	
	int mDailyLimit = 0;
	/**
	 * -1 marks a purchase count the server did not send, which differs from a real 0.
	 */
	int mPurchasedToday = -1;
	int mNumOwned = 0;
	int mPurchasedYesterday = -1;
	String mDescription = "";
	int mCost = 0;
    String mName = "";
    String mImage = "";
    boolean mIsPremium = false;
    
    public InstantItemOfferPack()
    {
    	
    }
    public InstantItemOfferPack(HashMap<String, Object> offer)
    {
    	mDailyLimit		    = (Integer)offer.get("daily_limit");
    	if(offer.containsKey("purchased_yday"))
    		mPurchasedYesterday = (Integer)offer.get("purchased_yday");
    	if(offer.containsKey("purchased_today"))
    		mPurchasedToday     = (Integer)offer.get("purchased_today");
    	if(offer.containsKey("num_owned"))
    		mNumOwned 			= (Integer)offer.get("num_owned");
    	if(offer.containsKey("image"))
    		mImage = (String) offer.get("image");
    	if(offer.containsKey("premium_item"))
    		mIsPremium = ((Integer)offer.get("premium_item")) != 0;
    	
    	mDescription        = (String)offer.get("descr");
    	mCost			    = (Integer)offer.get("cost");
    	mName				= (String)offer.get("name");
    }
    
    /**
     * Maps the offer to a drawable id by exact image file name first, then by the name "Amulet",
     * and returns -1 when neither matches.
     */
    public int GetIcon()
    {
    	if(mImage != null)
    	{  
    		if(mImage.equals("premium_reveal_incoming_troops.jpg"))
    			return R.drawable.premium_reveal_incoming_troops;
    	}
    	if("Amulet".equals(mName))
    		return R.drawable.wheel_amulet;
    	
    	return -1;
    	
    }
    
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(mDailyLimit);
		out.writeInt(mPurchasedToday);
		out.writeInt(mNumOwned);
		out.writeInt(mPurchasedYesterday); 
		// writeUTF throws on null strings, so the description, name and image must not be null
		// when this runs.
		out.writeUTF(mDescription);
		out.writeInt(mCost);
		out.writeUTF(mName);
		out.writeUTF(mImage);
		out.writeBoolean(mIsPremium);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		mDailyLimit			= in.readInt();
		mPurchasedToday  	= in.readInt();
		mNumOwned			= in.readInt();
		mPurchasedYesterday = in.readInt();
		mDescription	 	= in.readUTF();
		mCost			 	= in.readInt();
		mName			 	= in.readUTF();
		mImage				= in.readUTF();
		mIsPremium 			= in.readBoolean();
	} 
}
