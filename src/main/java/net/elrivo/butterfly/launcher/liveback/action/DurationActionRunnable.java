/*
 * Runs a timed action as a Handler callback that posts itself again until done. Each run() turns
 * elapsed uptime into progress from 0 to 1, optionally reshapes it with a shared interpolator,
 * passes it to onStep, and reposts with a delay derived from the duration. Pausing records elapsed
 * time, and resuming shifts mStartTime so progress continues where it stopped. At progress 1 the
 * base run() and then onStop are called.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.HashMap;
import java.util.Iterator;

public abstract class DurationActionRunnable extends ActionRunnable {
    /**
     * Shared by every instance, so each known interpolator name is built at most once and then
     * reused.
     */
    private static HashMap<String, Interpolator> sInterpolatorCache = new HashMap<String, Interpolator>();
    
    private static final int STATE_START = 0;
    private static final int STATE_RUN = 1;
    private static final int STATE_DONE = 2;
    
    protected long mStartTime;
	protected int mState = STATE_START;
	protected long mDuration;
	protected long mPastTime;
	protected Interpolator mInterpolator;
	
	protected boolean mStarted = false;
	protected boolean mPaused = false;
	private float mBeforeNormalize = 0.0f;
	private float mBaseBeforeNormalize = 0.0f;
	
	@SuppressWarnings("unused")
	private int mLoopCount = 0;
	
	public DurationActionRunnable(ActionTarget target, ActionItem endItem, Iterator<ActionItem> itemIter, Handler handler)
    {
        super(target, endItem, itemIter, handler);
    }
	
	long getDuration()
    {
        return mDuration;
    }
	
	public boolean isPaused()
	{
	    return mPaused;
	}
	
	@Override
    public void pause()
    {
	    if(!mPaused){
	        super.pause();
    	    if(!mForcePause)
    	        mPastTime = SystemClock.uptimeMillis() - mStartTime;
    	    mPaused = true;
	    }
    }
    
    @Override
    public void resume()
    {
        if(mPaused){
            mStartTime = SystemClock.uptimeMillis() - mPastTime;
            super.resume();
            mPaused = false;
        }
    }
    
	public void pauseAction()
    {
        if(!mForcePause){
            super.pauseAction();
            mPastTime = SystemClock.uptimeMillis() - mStartTime;
        }
    }
    
    public void resumeAction()
    {
        if(mForcePause){
            mStartTime = SystemClock.uptimeMillis() - mPastTime;
            super.resumeAction();
        }
    }
	
	protected void setInterpolator(String name)
	{
		// A null or unrecognised name leaves this null, and run() then uses raw linear progress.
		mInterpolator = null;
		if(name != null){
			mInterpolator = sInterpolatorCache.get(name);
			if(mInterpolator == null){
				if(name.equals("normal"))
					mInterpolator = new LinearInterpolator();
				else if(name.equals("accelerate"))
					mInterpolator = new AccelerateInterpolator();
				else if(name.equals("accelerateDecelerate"))
					mInterpolator = new AccelerateDecelerateInterpolator();
				else if(name.equals("decelerate"))
					mInterpolator = new DecelerateInterpolator();
				else if(name.equals("overshoot"))
					mInterpolator = new OvershootInterpolator();
				
				if(mInterpolator != null)
					sInterpolatorCache.put(name, mInterpolator);
			}

		}
	}
	
	public void run()
	{
		// Start Now
		if(mState == STATE_START){
			mStartTime = SystemClock.uptimeMillis();
			mState = STATE_RUN;
		    // On failure the state is already RUN and nothing is reposted, so the loop stops here.
		    if(!onPrepare())
		        return;
            onStart();
		}
		
		// Delay before the next step
		long sleepTime = 0;
		// Processing Now
		if(mState == STATE_RUN){
			float baseNormalize;
		    // Zero duration gives full progress on the first step, so the action finishes at once.
		    if(mDuration == 0)
		        baseNormalize = 1.0f;
		    else
    			baseNormalize = (float)(SystemClock.uptimeMillis() - mStartTime) / mDuration;
			baseNormalize = Math.min(baseNormalize, 1.0f);
			float normalize;
			if(mInterpolator != null)
				normalize = mInterpolator.getInterpolation(baseNormalize);
			else
				normalize = baseNormalize;
		
			if(baseNormalize == 1.0f)
				mState = STATE_DONE;

			float baseDiff = (baseNormalize - mBaseBeforeNormalize) * 1000.0f;
			float diff = (normalize - mBeforeNormalize) * 1000.0f;
			mBeforeNormalize = normalize;
			mBaseBeforeNormalize = baseNormalize;
			
			// When interpolated progress has not moved, onStep is skipped and the callback is
			// reposted with zero delay.
			if(diff != 0){
				onStep(normalize);
				// The delay grows with the square of the duration and shrinks when the
				// interpolated value moves faster than time. With linear progress the ratio is 1,
				// so a 10000 ms duration gives 100000000 / 20000000 = 5 ms, while 1000 ms gives
				// 0.05, cast to 0. A backward move, as overshoot makes, gives a negative factor
				// and clamps to 0. The delay is capped at 2000 ms.
				float factor = 20000000.0f * (diff / baseDiff);
				sleepTime = (long)Math.min (Math.max(0, Math.pow(mDuration, 2) / (factor)), 2000);
                mLoopCount++;
			}
		}
		
		// Finished
		if(mState == STATE_DONE){
			super.run();
			onStop();
		}else if(!mPaused)
		    mHandler.postDelayed(this, sleepTime);
	}

	protected abstract void onStep(float normalize);

	protected boolean onPrepare()
	{
	    return true;
	}
	
	protected void onStart()
	{
		// A positive elapsed-second count moves the start earlier, so progress begins that many
		// seconds in.
		if(mElapsedSecond > 0)
			mStartTime -= mElapsedSecond * 1000;
		mStarted = true;
	}
	
	protected void onStop()
	{
		if(mStarted){
			mStarted = false;
		}
	}
}
