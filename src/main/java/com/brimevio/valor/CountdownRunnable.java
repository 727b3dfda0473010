/*
 * Ticker for the activity's per-second timer that counts down to a deadline fixed at construction;
 * tick updates mMillisecondsLeft and calls the onTick hook, and onFinish removes it from the
 * activity's timer.
 */
package com.brimevio.valor;

public class CountdownRunnable implements PerSecondTimerTask.Ticker{
    protected long mEndMilliseconds;
    protected long mMillisecondsLeft;
    private boolean mFinished;
    PMActivity mContext;
    public CountdownRunnable(PMActivity context, long milisecondInterval) {
        mContext = context;
        mEndMilliseconds = System.currentTimeMillis() + milisecondInterval;
        mFinished = false;
    }
    
    @Override
    public void onFinish(){
        mContext.mPerSecondTimerTask.removeTicker(this);
    }
    
    public void onTick() {
        
    }

    @Override
    public void tick(long delta) {
        long inMilliseconds = System.currentTimeMillis();
        // The countdown finishes once the remaining time is no more than delta; for example, 800
        // ms left with a delta of 1000 sets mFinished, skips onTick, and leaves mMillisecondsLeft
        // at its previous value.
        if (mEndMilliseconds - inMilliseconds > delta) {
            mMillisecondsLeft = mEndMilliseconds - inMilliseconds;
            onTick();
        } else {
            mFinished = true;
        }        
    }


    @Override
    public boolean isFinished() {
        return mFinished;
    }
}
