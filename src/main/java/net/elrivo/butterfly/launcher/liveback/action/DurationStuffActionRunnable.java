/*
 * Specializes the timed runnable for stuff targets, calling startUpdate after the base start and
 * stopUpdate at stop.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.os.Handler;

import java.util.Iterator;

public abstract class DurationStuffActionRunnable extends DurationActionRunnable {

	protected StuffActionTarget mStuffActionTarget;
	
	public DurationStuffActionRunnable(ActionTarget target, ActionItem endItem, Iterator<ActionItem> itemIter,
    		Handler handler)
    {
        super(target, endItem, itemIter, handler);
        // A target that is not a StuffActionTarget throws ClassCastException here.
        mStuffActionTarget = (StuffActionTarget)target;
    }

	protected void onStart()
	{
		super.onStart();
		mStuffActionTarget.startUpdate();
	}
	
	protected void onStop()
	{
		// The flag ensures stopUpdate runs once per startUpdate.
		if(mStarted){
			super.onStop();
			mStuffActionTarget.stopUpdate();
		}
	}
	
	protected abstract void onStep(float normalize);
}
