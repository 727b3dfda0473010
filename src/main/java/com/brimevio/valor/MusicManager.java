/*
 * Keeps one shared MediaPlayer and its Context in static fields, so every caller controls the same
 * track. init and setNewMedia release any current player before creating one for the given
 * resource. setLooping, play, pause and stop first create a player for R.raw.brave if none exists
 * and a Context is set.
 */
package com.brimevio.valor;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicManager
{
	private static MediaPlayer mPlayer = null;
	private static Context mCtx = null;
	/**
	 * Set false only by play and true only by stop; pause leaves it unchanged.
	 */
	private static boolean mIsStopped = true;
	
	public static void init(Context ctx, int res)
	{
		mCtx = ctx;
		if (!mIsStopped || mPlayer != null) stop();
		mPlayer = MediaPlayer.create(mCtx, res);
	}
	
	public static void setNewMedia(int res)
	{
		stop();
		if (mCtx != null)
		{
			mPlayer = MediaPlayer.create(mCtx, res);
		}
	}
	
	public static void setLooping(boolean loop)
	{
		if (mPlayer == null && mCtx != null)
	    {
	    	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
	    }
	    
	    if (mPlayer != null)
	    {
	    	mPlayer.setLooping(loop);
	    }
	}
	
	public static void play()
	{
		if (mPlayer == null && mCtx != null)
	    {
	    	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
	    }
	    
	    if (mPlayer != null)
	    {
	    	mPlayer.start();
	    	mIsStopped = false;
	    }
	}
	
	public static void pause()
	{
		if (mPlayer == null && mCtx != null)
	    {
	    	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
	    }
	    
	    if (mPlayer != null && mPlayer.isPlaying())
	    {
	    	mPlayer.pause();
	    }
	}
	
	public static void stop()
	{
		if (mPlayer == null && mCtx != null)
	    {
	    	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
	    }
	    
	    if (mPlayer != null)
	    {
	    	mPlayer.stop();
	    	mPlayer.release();
	    	// Clearing the reference after release makes the next call build a new player from the
	    	// default raw track.
	    	mPlayer = null;
	    }
	    
	    mIsStopped = true;
	}
	
	public static boolean isStopped()
	{
		return mIsStopped;
	}
}
