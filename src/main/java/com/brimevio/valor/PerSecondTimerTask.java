package com.brimevio.valor;

import java.util.LinkedList;

/**
 * This is used to batch all of the timer related tasks into a single timer which runs every second
 */
public class PerSecondTimerTask implements Runnable {
	/**
	 * Interface defining our countdown timer behavior
	 */
	public interface Ticker {
		/**
		 * A tick has elapsed
		 * @param elapsedMilliseconds milliseconds elapsed since the last tick
		 */
		void tick(long elapsedMilliseconds);
		
		/**
		 * Check if we should end
		 * @return true if we should be removed
		 */
		boolean isFinished();
		
		/**
		 * Tell the listener that we have finished.
		 */
		void onFinish();
	}
	
	/**
	 * The registered listeners
	 */
	private LinkedList<Ticker> mRegistered;
	/**
	 * Registered listeners which have finished and should be removed
	 */
	private LinkedList<Ticker> mFinished;
	/**
	 * If true the timers become silent and don't fire
	 */
	private boolean mSilent;
	/**
	 * The activity context associated with us
	 */
	private PMActivity mContext;
	
	/**
	 * Construct an empty task
	 * @param context which activity context do we belong to?
	 */
	public PerSecondTimerTask(PMActivity context) {
		mContext = context;
		
		mRegistered = new LinkedList<Ticker>();
		mFinished = new LinkedList<Ticker>();
		
		mSilent = false;
	}
	
	/**
	 * Fire off all of the listeners and determine if anyone needs to be expunged
	 */
	protected void executeAll() {
		// Clears any leftovers from an earlier pass that stopped partway.
		if(!mFinished.isEmpty()) {
			mFinished.clear();
		}
		
		// While silent, tickers neither advance nor finish. The skipped seconds are not made up
		// later.
		if( ! mSilent )
		{
			synchronized( mRegistered )
			{
				for( Ticker t : mRegistered )
				{
					if( t == null )
					{
						continue;
					}
					
					// Always reports a fixed 1000 ms, whatever the real delay between runs.
					t.tick( 1000L );
					
					if( t.isFinished() )
					{
						mFinished.add( t );
					}
				}
				
				// Finished tickers are removed only after the loop, because removing them while
				// iterating mRegistered would throw ConcurrentModificationException. remove drops
				// only the first copy of a duplicated ticker.
				for( Ticker t : mFinished )
				{
					t.onFinish();
					
					mRegistered.remove( t );
				}
			}
			
			if(!mFinished.isEmpty()) {
				mFinished.clear();
			}
		}
	}
	
	/**
	 * This is the function that we are going to execute each second
	 */
	@Override
	public void run() {
		mContext.runOnUiThread(new Runnable() {
			// We have to do this because we're going to be writing to views which
			// may be ripped out from under us. If we call from the main worker 
			// thread its possible these values can auto-sync and we get runtime 
			// exceptions.
			@Override 
			public void run() {
				executeAll();
			}
		});		
	}
	
	/**
	 * Add a ticker to be notified. Allow duplicated listeners
	 * @param t ticker to notify
	 */
	public void addTicker(Ticker t) {
		// Duplicates are kept, so a ticker added twice ticks twice each second.
		synchronized(mRegistered) {
			mRegistered.add(t);
		}
	}
	
	/**
	 * Remove a listener from the timer task. The only time you would do this would be if the
	 * event has not finished.
	 * @param t listener to remove
	 */
	public void removeTicker( Ticker t )
	{
		synchronized( mRegistered )
		{
			mRegistered.remove(t);
		}
	}

	/**
	 * Is the timer currently silent?
	 * @return is the timer silent
	 */
	public boolean isSilent() {
		return mSilent;
	}
	
	/**
	 * Enable or disable the silence of the timer. This allows us to freeze the timer
	 * @param isSilent true to stop the tickers from firing
	 */
	public void setSilent( boolean isSilent ) {
		mSilent = isSilent;
	}
}
