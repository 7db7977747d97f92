/*
 * Specializes the timed runnable for page targets, keeping the target typed as PageActionTarget so
 * subclasses can call page methods.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.os.Handler;

import java.util.Iterator;

public abstract class DurationPageActionRunnable extends DurationActionRunnable {

    protected PageActionTarget mPageActionTarget;
    
    public DurationPageActionRunnable(PageActionTarget target, ActionItem endItem, Iterator<ActionItem> itemIter,
            Handler handler)
    {
        super(target, endItem, itemIter, handler);
        mPageActionTarget = target;
    }

    protected void onStart()
    {
        super.onStart();
    }
    
    protected void onStop()
    {
        // Delegates only while started; the base onStop then clears the flag, so repeat calls do
        // nothing.
        if(mStarted){
            super.onStop();
        }
    }
    
    protected abstract void onStep(float normalize);
}
