/*
 * Runs the triggers and actions of one node in a tree of actioners. loadScheme fills the node from
 * XML with trigger items (touch, time, state, focus and date) and an ActionManager. apply,
 * touches, state changes and the shared TimeBroadcastReceiver then fire triggers, which yield
 * DoItems. Each DoItem is passed up the parent chain to the first ActionManager that knows its
 * action name, and is posted against a target actioner looked up by id in the tree. applyAction
 * turns ActionItems into ActionRunnables on a Handler, which are tracked so pause, resume and
 * cancel can reach them.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Actioner {
	/**
	 * Process-wide receiver shared by every actioner. It keeps one subscriber list for time
	 * triggers and one for date triggers, and stays registered with the system only while at least
	 * one list is non-empty.
	 */
	private static class TimeBroadcastReceiver extends BroadcastReceiver {
		private ArrayList<Actioner> mTimeActionerList= new ArrayList<Actioner>();
		private ArrayList<Actioner> mDateActionerList= new ArrayList<Actioner>();
		private boolean mRegistered= false;
		private static TimeBroadcastReceiver sInstance= null;
		/**
		 * Last month/day this receiver recorded, set at construction so getMonth and getDay are
		 * valid before any broadcast arrives; mTempMonthNDay is a reused scratch value holding the
		 * current date for comparison.
		 */
		private MonthNDay mCurrentMonthNDay= new MonthNDay();
		private MonthNDay mTempMonthNDay= new MonthNDay();
		
		/**
		 * Created on first use; all actioners share this one instance and therefore its lists and
		 * registration state.
		 */
		public static TimeBroadcastReceiver getInstance() {
			if(sInstance == null) {
				sInstance= new TimeBroadcastReceiver();
			}
			return sInstance;
		}
		
		private TimeBroadcastReceiver() {
			mCurrentMonthNDay.setToNow();
		}
		
		private static enum TRIGGER_TYPE {
			TRIGGER_TYPE_TIME,
			TRIGGER_TYPE_DATE
		};
		
		/**
		 * Duplicate adds are ignored. The receiver is registered only once, on the first
		 * subscription in either list, using the context passed in that call, for timezone
		 * changes, explicit time changes and the per-minute tick.
		 */
		public void add(Context context, Actioner actioner, TRIGGER_TYPE type) {
			final ArrayList<Actioner> actionerList= 
					type == TRIGGER_TYPE.TRIGGER_TYPE_TIME ? mTimeActionerList :
					mDateActionerList;
			if(actionerList.contains(actioner) == false) {
				actionerList.add(actioner);
				if(mRegistered == false) {
					IntentFilter intentFilter= new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
					intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
					intentFilter.addAction(Intent.ACTION_TIME_TICK);
					context.registerReceiver(this, intentFilter);
					mRegistered= true;
				}
			}
		}
		
		/**
		 * An actioner not in the list is ignored. Unregistering happens only when both lists are
		 * empty, using the context passed to this call.
		 */
		public void remove(Context context, Actioner actioner, TRIGGER_TYPE type) {
			final ArrayList<Actioner> actionerList= 
					type == TRIGGER_TYPE.TRIGGER_TYPE_TIME ? mTimeActionerList :
					mDateActionerList;
			if(actionerList.contains(actioner) == true) {
				actionerList.remove(actioner);
				if(mTimeActionerList.size() == 0 && mDateActionerList.size() == 0) {
					context.unregisterReceiver(this);
					mRegistered= false;
				}
			}
		}
		
		/**
		 * get current month
		 * @return month
		 */
		int getMonth() {
			// Month is 1-based (see setToNow), and the value is the date last recorded by this
			// receiver, not a fresh read of the clock.
			return mCurrentMonthNDay.mMonth;
		}

		/**
		 * get current day
		 * @return day
		 */
		int getDay() {
			return mCurrentMonthNDay.mDay;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Time time;
			Iterator<Actioner> actionerListIT;
			// Timezone and explicit time changes call the setup callbacks, which re-check which
			// triggers are currently in term. The tick calls the changed callbacks. Date callbacks
			// fire only when the month/day differs from the last recorded one.
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				if(mTimeActionerList.size() > 0) {
				    // The Time is built in the zone named by the broadcast's time-zone extra, so
				    // subscribers see the wall clock of that zone.
				    String tzId = intent.getStringExtra("time-zone");
				    time = new Time(TimeZone.getTimeZone(tzId).getID());
				    time.setToNow();
				    actionerListIT= mTimeActionerList.iterator();
					while(actionerListIT.hasNext()) {
						final Actioner actioner= actionerListIT.next();
						actioner.onTimeSetup(time);
					}
				}
				if(mDateActionerList.size() > 0) {
					mTempMonthNDay.setToNow();
					// Only a real change of month or day reaches date subscribers; a timezone
					// change within the same day does nothing here.
					if(mCurrentMonthNDay.equal(mTempMonthNDay) == false) {
						actionerListIT= mDateActionerList.iterator();
						while(actionerListIT.hasNext()) {
							final Actioner actioner= actionerListIT.next();
							actioner.onDateSetup(mTempMonthNDay.mMonth, mTempMonthNDay.mDay);
						}
						mCurrentMonthNDay.setToNow();
					}
				}
			} else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
				if(mTimeActionerList.size() > 0) {
					// Default-zone Time set to the current clock, after the user or network
					// changed it.
					time= new Time();
					time.set(System.currentTimeMillis());
					actionerListIT= mTimeActionerList.iterator();
					while(actionerListIT.hasNext()) {
						final Actioner actioner= actionerListIT.next();
						actioner.onTimeSetup(time);
					}
				}
				if(mDateActionerList.size() > 0) {
					mTempMonthNDay.setToNow();
					if(mCurrentMonthNDay.equal(mTempMonthNDay) == false) {
						actionerListIT= mDateActionerList.iterator();
						while(actionerListIT.hasNext()) {
							final Actioner actioner= actionerListIT.next();
							actioner.onDateSetup(mTempMonthNDay.mMonth, mTempMonthNDay.mDay);
						}
						mCurrentMonthNDay.copy(mTempMonthNDay);
					}
				}
			} else if(intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				if(mTimeActionerList.size() > 0) {
					// The system sends the tick once a minute, so time subscribers are offered
					// every minute through onTimeChanged rather than onTimeSetup.
					time= new Time();
					time.set(System.currentTimeMillis());
					actionerListIT= mTimeActionerList.iterator();
					while(actionerListIT.hasNext()) {
						final Actioner actioner= actionerListIT.next();
						actioner.onTimeChanged(time);
					}
				}
				if(mDateActionerList.size() > 0) {
					mTempMonthNDay.setToNow();
					if(mCurrentMonthNDay.equal(mTempMonthNDay) == false) {
						actionerListIT= mDateActionerList.iterator();
						while(actionerListIT.hasNext()) {
							final Actioner actioner= actionerListIT.next();
							actioner.onDateChanged(mTempMonthNDay.mMonth, mTempMonthNDay.mDay);
						}
						mCurrentMonthNDay.copy(mTempMonthNDay);
					}
				}
			}
		}
		
		/**
		 * Mutable month/day pair; equal compares both fields, and copy overwrites both.
		 */
		class MonthNDay {
			int mMonth, mDay;
			
			public String toString() {
				return String.format("Month=%d Day=%d", mMonth, mDay);
			}
			public void copy(MonthNDay monthNDay) {
				this.mMonth= monthNDay.mMonth;
				this.mDay= monthNDay.mDay;
			}
			public boolean equal(MonthNDay monthNDay) {
				return monthNDay.mMonth == this.mMonth && monthNDay.mDay == this.mDay;
			}
			public void setToNow() {
				final Calendar today= Calendar.getInstance();
				today.setTimeInMillis(System.currentTimeMillis());
				// Calendar.MONTH is zero-based, so +1 gives January = 1 … December = 12; for
				// example, MONTH 2 is stored as 3.
				mMonth= today.get(Calendar.MONTH) + 1;
				mDay= today.get(Calendar.DAY_OF_MONTH);
			}
		}
	}
	
	/**
	 * Parent and children form the tree that findTargetActioner searches and that postDoItem walks
	 * upward to find an ActionManager.
	 */
	private Actioner mParentActioner= null;
	private ArrayList<Actioner> mChildActionerList;
	
	private ActionTarget mActionTarget;
	
	private ActionManager mActionManager;
	
	/**
	 * Filled by loadScheme or borrowed through setTriggerItemList. It is null until then, and most
	 * trigger handlers check for that before iterating.
	 */
	private ArrayList<TriggerItem> mTriggerItemList= null;
	/**
	 * Created on the first applyAction call. Handler() binds to the calling thread's looper, so
	 * every posted runnable runs on that thread.
	 */
	private Handler mHandler= null;
	
	/**
	 * Running actions are split by ActionRunnable.mTimeAction: touch/state/date/focus actions go
	 * in the first list, time-posted ones in the second.
	 */
	private ArrayList<ActionRunnable> mCurrentActionRunnableList= new ArrayList<ActionRunnable>();
	private ArrayList<ActionRunnable> mCurrentTimeActionRunnableList= new ArrayList<ActionRunnable>();
	
	String mActionerId;
	String mActionState;
	
	protected boolean mForcePause= false;

	/**
	 * True once the list came from setTriggerItemList; recycle then leaves that list untouched.
	 */
	private boolean mBorrowTrigger= false;
	/**
	 * Starts false, so actions applied before the first resume() are paused instead of posted.
	 */
	private boolean mResumed= false;
	
	/**
	 * Computed by apply and read by bindImpl/unbindImpl to pick the receiver lists. They are kept
	 * across recycle so unbind removes this actioner from the same lists it joined.
	 */
	private boolean mHasTimeTrigger= false;
	private boolean mHasDateTrigger= false;
	/**
	 * Whether this actioner is subscribed to the receiver; it makes bind a no-op when the
	 * requested state already holds.
	 */
	private boolean mBindAction= false;
	
	public Actioner(ActionTarget actionTarget) {
		super();
		mChildActionerList= new ArrayList<Actioner>();
		mActionTarget= actionTarget;
	}
	
	public ActionTarget getActionTarget() {
		return mActionTarget;
	}
	
	/**
	 * A null parent is ignored. The parent's addChild skips duplicates, so attaching twice to the
	 * same parent leaves one entry.
	 */
	public void attach(Actioner parentActioner) {
		if(parentActioner != null) {
			mParentActioner= parentActioner;
			parentActioner.addChild(this);
		}
	}
	
	/**
	 * Safe to call when unattached; the parent link is cleared after the parent drops this child.
	 */
	public void detatch() {
		if(mParentActioner != null) {
			mParentActioner.removeChild(this);
			mParentActioner= null;
		}
	}
	
	void addChild(Actioner childActioner) {
		if(mChildActionerList.contains(childActioner) == false) {
			mChildActionerList.add(childActioner);
		}
	}
	
	void removeChild(Actioner childActioner) {
		if(mChildActionerList.contains(childActioner) == true) {
			mChildActionerList.remove(childActioner);
		}
	}
	
	public void setActionerId(String actionerId) {
		mActionerId= actionerId;
	}
	
	public String getActionerId() {
		return mActionerId;
	}
	
	public String getActionState() {
		return mActionState;
	}
	
	/**
	 * Set current state and fire the matching state triggers.
	 * @param actionState
	 */
	public void setActionState(String actionState) {
		// Stored before firing so that actions reading getActionState during onStateChanged see
		// the new value.
		mActionState= actionState;
		this.onStateChanged(mActionState);
	}
	
	public ActionManager getActionManager() {
		return mActionManager;
	}
	
	/**
	 * A list this actioner owns is cleared before being replaced. The new list is stored by
	 * reference, so enable flags set through enableTrigger are shared with whoever else holds it.
	 */
	public void setTriggerItemList(ArrayList<TriggerItem> triggerItemList) {
		if(mTriggerItemList != null && mBorrowTrigger == false) {
			mTriggerItemList.clear();
		}
		mBorrowTrigger= true;
		mTriggerItemList= triggerItemList;
	}
	
	public ArrayList<TriggerItem> getTriggerItemList() {
		return mTriggerItemList;
	}
	
	void addCurrentAction(ActionRunnable actionRunnable) {
		// The target list is chosen by mTimeAction, so that flag must be set before this call.
		// Duplicates are ignored.
		ArrayList<ActionRunnable> actionRunnableList= actionRunnable.mTimeAction ?
				mCurrentTimeActionRunnableList : mCurrentActionRunnableList;
		if(actionRunnableList.contains(actionRunnable) == false) {
			actionRunnableList.add(actionRunnable);
		}
	}
	
	void removeCurrentAction(ActionRunnable actionRunnable) {
		ArrayList<ActionRunnable> actionRunnableList= actionRunnable.mTimeAction ?
				mCurrentTimeActionRunnableList : mCurrentActionRunnableList;
		if(actionRunnableList.contains(actionRunnable) == true) {
			actionRunnableList.remove(actionRunnable);
		}
	}
	
	/**
	 * Pauses every runnable in both lists without changing mResumed; compare pause(), which is
	 * guarded by that flag.
	 */
	public void pauseAction() {
		Iterator<ActionRunnable> actionRunnableListIT= mCurrentActionRunnableList.iterator();
		while(actionRunnableListIT.hasNext()) {
			final ActionRunnable actionRunnable= actionRunnableListIT.next();
			actionRunnable.pauseAction();
		}
		actionRunnableListIT= mCurrentTimeActionRunnableList.iterator();
		while(actionRunnableListIT.hasNext()) {
			final ActionRunnable actionRunnable= actionRunnableListIT.next();
			actionRunnable.pauseAction();
		}
	}
	
	public void resumeAction() {
		Iterator<ActionRunnable> actionRunnableListIT= mCurrentActionRunnableList.iterator();
		while(actionRunnableListIT.hasNext()) {
			final ActionRunnable actionRunnable= actionRunnableListIT.next();
			actionRunnable.resumeAction();
		}
		actionRunnableListIT= mCurrentTimeActionRunnableList.iterator();
		while(actionRunnableListIT.hasNext()) {
			final ActionRunnable actionRunnable= actionRunnableListIT.next();
			actionRunnable.resumeAction();
		}
	}
	
	/**
	 * Started animation runnables get onStop before being cancelled. Both lists are emptied
	 * afterwards, so cancelled runnables are no longer reached by pause or resume.
	 */
	public void cancelAction() {
		Iterator<ActionRunnable> actionRunnableListIT= mCurrentActionRunnableList.iterator();
		while(actionRunnableListIT.hasNext()) {
			final ActionRunnable actionRunnable= actionRunnableListIT.next();
			if(actionRunnable instanceof ActionRunnable.AnimationActionRunnable) {
				final ActionRunnable.AnimationActionRunnable aniActionRunnable= (ActionRunnable.AnimationActionRunnable)actionRunnable;
				if(aniActionRunnable.mStarted) {
					aniActionRunnable.onStop();
				}
			}
			actionRunnable.cancelAction();
		}
		mCurrentActionRunnableList.clear();
		actionRunnableListIT= mCurrentTimeActionRunnableList.iterator();
		while(actionRunnableListIT.hasNext()) {
			final ActionRunnable actionRunnable= actionRunnableListIT.next();
			if(actionRunnable instanceof ActionRunnable.AnimationActionRunnable) {
				final ActionRunnable.AnimationActionRunnable aniActionRunnable= (ActionRunnable.AnimationActionRunnable)actionRunnable;
				if(aniActionRunnable.mStarted) {
					aniActionRunnable.onStop();
				}
			}
			actionRunnable.cancelAction();
		}
		mCurrentTimeActionRunnableList.clear();
	}
	
	public void apply() {
		// Both flags are recomputed on every apply: one TimeTriggerItem or DateTriggerItem in the
		// list is enough to set its flag.
		mHasDateTrigger= mHasTimeTrigger= false;
		if(mTriggerItemList != null) {
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(mHasTimeTrigger == false && triggerItem instanceof TimeTriggerItem) {
					mHasTimeTrigger= true;
				}
				if(mHasDateTrigger == false && triggerItem instanceof DateTriggerItem) {
					mHasDateTrigger= true;
				}
			}
		}
		
		// The order matters: state triggers fire first, then bind reads the flags just computed,
		// then time and date triggers in term right now are started.
		this.onStateChanged(mActionState);
		bind(true);
		Time time= new Time();
		time.set(System.currentTimeMillis());
		this.onTimeSetup(time);
		
		// The date comes from the receiver's recorded month/day; the first getInstance call
		// records the current date.
		final int month= TimeBroadcastReceiver.getInstance().getMonth();
		final int day= TimeBroadcastReceiver.getInstance().getDay();
		onDateSetup(month, day);
	}
	
	/**
	 * Releases the ActionManager, drops an owned trigger list, unsubscribes from time broadcasts
	 * and leaves the parent, in that order.
	 */
	public void recycle() {
		if(mActionManager != null) {
			mActionManager.recycle();
			mActionManager= null;
		}
		// A borrowed list belongs to another holder and is left intact.
		if(mBorrowTrigger == false && mTriggerItemList != null) {
			mTriggerItemList.clear();
			mTriggerItemList= null;
		}
		// Uses the flags from the last apply, even though the trigger list may already be null.
		bind(false);
		detatch();
	}
	
	public void bind(boolean bind) {
		// Acts only on a change of state, so repeated bind(true) calls never add this actioner
		// twice.
		if(bind != mBindAction) {
			if(bind) {
				bindImpl();
			} else {
				unbindImpl();
			}
		}
	}
	
	private void bindImpl() {
		if(mHasTimeTrigger) {
			final ActionTarget actionTarget= getActionTarget();
			// Returning here leaves mBindAction false, so a later bind(true) tries again.
			if(actionTarget == null) {
				return;
			}
			TimeBroadcastReceiver.getInstance().add(actionTarget.getContext(), this, TimeBroadcastReceiver.TRIGGER_TYPE.TRIGGER_TYPE_TIME);
		}
		if(mHasDateTrigger) {
			final ActionTarget actionTarget= getActionTarget();
			if(actionTarget == null) {
				return;
			}
			TimeBroadcastReceiver.getInstance().add(actionTarget.getContext(), this, TimeBroadcastReceiver.TRIGGER_TYPE.TRIGGER_TYPE_DATE);
		}
		mBindAction= true;
	}
	
	private void unbindImpl() {
		if(mHasTimeTrigger) {
			final ActionTarget actionTarget= getActionTarget();
			// As in bindImpl, a null target returns before the flag changes, leaving mBindAction
			// true.
			if(actionTarget == null) {
				return;
			}
			final Context context= actionTarget.getContext();
			TimeBroadcastReceiver.getInstance().remove(context, this, TimeBroadcastReceiver.TRIGGER_TYPE.TRIGGER_TYPE_TIME);
		}
		if(mHasDateTrigger) {
			final ActionTarget actionTarget= getActionTarget();
			if(actionTarget == null) {
				return;
			}
			final Context context= actionTarget.getContext();
			TimeBroadcastReceiver.getInstance().remove(context, this, TimeBroadcastReceiver.TRIGGER_TYPE.TRIGGER_TYPE_DATE);
		}
		mBindAction= false;
	}
	
	/**
	 * Any previous manager is recycled before being replaced, so only one manager is live per
	 * actioner.
	 */
	protected ActionManager createActionManager() {
		if(mActionManager != null) {
			mActionManager.recycle();
		}
		mActionManager= new ActionManager();
		return mActionManager;
	}
	
	/**
	 * Returns true whenever the list is non-null, even if it is empty; -1,-1 is passed by
	 * non-touch triggers as the position.
	 */
	private boolean onReceiveAction(ArrayList<DoItem> doItemList, int x, int y) {
		if(doItemList != null) {
			Iterator<DoItem> listIT= doItemList.iterator();
			while(listIT.hasNext()) {
				final DoItem doItem= listIT.next();
				postDoItem(doItem, x, y);
			}
			return true;
		}
		return false;
	}
	
	private boolean onReceiveAction(ArrayList<DoItem> doItemList, long elapsedSecond) {
		if(doItemList != null) {
			Iterator<DoItem> listIT= doItemList.iterator();
			while(listIT.hasNext()) {
				final DoItem doItem= listIT.next();
				postDoItem(doItem, elapsedSecond);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Walks from this actioner up the parents. The first one whose ActionManager returns a
	 * non-null sequence list for doItem.mActionName handles it, and the walk stops there even if
	 * no target is found. Example: a child with no manager and a parent whose manager defines the
	 * name: the parent's manager posts the sequences.
	 */
	private void postDoItem(DoItem doItem, int x, int y) {
		Actioner currentActioner= this;
		while(currentActioner != null) {
			if(currentActioner.mActionManager != null) {
				final ArrayList<ActionSequence> actionSequenceList= 
						currentActioner.mActionManager.getActionSequenceList(doItem.mActionName);
				if(actionSequenceList != null) {
					Iterator<ActionSequence> sequenceIT= actionSequenceList.iterator();
					while(sequenceIT.hasNext()) {
						final ActionSequence actionSequence= sequenceIT.next();
						// The target id is resolved from this actioner, not from the one owning
						// the manager; an id that matches nothing skips the sequence silently.
						final Actioner targetActioner= 
								findTargetActioner(doItem.mTarget);
						if(targetActioner != null) {
							currentActioner.mActionManager.postActionSequence(targetActioner, actionSequence, x, y);
						}
					}
					break;
				}
			}
			currentActioner= currentActioner.mParentActioner;
		}
	}
	
	/**
	 * Same upward lookup as the touch variant, but the sequences are posted with an elapsed value
	 * instead of a position.
	 */
	private void postDoItem(DoItem doItem, long elapsedSecond) {
		Actioner currentActioner= this;
		while(currentActioner != null) {
			if(currentActioner.mActionManager != null) {
				final ArrayList<ActionSequence> actionSequenceList= 
						currentActioner.mActionManager.getActionSequenceList(doItem.mActionName);
				if(actionSequenceList != null) {
					Iterator<ActionSequence> sequenceIT= actionSequenceList.iterator();
					while(sequenceIT.hasNext()) {
						final ActionSequence actionSequence= sequenceIT.next();
						final Actioner targetActioner= 
								findTargetActioner(doItem.mTarget);
						if(targetActioner != null) {
							currentActioner.mActionManager.postActionSequence(targetActioner, actionSequence, elapsedSecond);
						}
					}
					break;
				}
			}
			currentActioner= currentActioner.mParentActioner;
		}
	}
	
	/**
	 * Guarded by mResumed so pausing twice does nothing. Runnables in mCurrentActionRunnableList
	 * are paused; the time list is only logged here.
	 */
	public void pause() {
		if(mResumed == false)
			return;
		Iterator<ActionRunnable> it= 
				mCurrentActionRunnableList.iterator();
		DebugInfo.logAction("[Actioner.pause]actioner(" + this.getActionerId() + ") action runnable size=" +
				mCurrentActionRunnableList.size());
		while(it.hasNext()) {
			ActionRunnable runnable= it.next();
			runnable.pause();
		}
		DebugInfo.logAction("[Actioner.pause]actioner(" + this.getActionerId() + ") time runnable size=" +
				mCurrentTimeActionRunnableList.size());
		mResumed= false;
	}
	
	/**
	 * Animation runnables are resumed only if they report being paused; other runnables are
	 * resumed unconditionally.
	 */
	public void resume() {
		if(mResumed)
			return;
		Iterator<ActionRunnable> it= 
				mCurrentActionRunnableList.iterator();
		DebugInfo.logAction("[Actioner.resume]actioner(" + this.getActionerId() + ") action runnable size=" +
				mCurrentActionRunnableList.size());
		while(it.hasNext()) {
			final ActionRunnable runnable= it.next();
			if(runnable instanceof ActionRunnable.AnimationActionRunnable) {
				final ActionRunnable.AnimationActionRunnable aniRunnnable= (ActionRunnable.AnimationActionRunnable)runnable;
				if(aniRunnnable.isPaused()) {
					aniRunnnable.resume();
				}
			} else {
				runnable.resume();
			}
		}
		mResumed= true;
	}
	
	/**
	 * The list must hold at least one item, since next() is called without a check. The first item
	 * builds the runnable and receives the iterator positioned at the second item.
	 */
	public void applyAction(ArrayList<ActionItem> actionItemList, int x, int y) {
		Iterator<ActionItem> it= actionItemList.iterator();
		final ActionItem actionItem= it.next();
		if(mHandler == null) {
			mHandler= new Handler();
		}
		ActionRunnable actionRunnable= actionItem.getActionRunnable(this.mActionTarget, it, mHandler);
		if(actionRunnable != null) {
			this.addCurrentAction(actionRunnable);
			// Before the first resume() the runnable is paused instead of posted; it stays
			// tracked, so resume() starts it later.
			if(mResumed) {
				mHandler.post(actionRunnable);
			} else {
				actionRunnable.pause();
			}
		}
	}

	public void applyAction(ArrayList<ActionItem> actionItemList, long elapsedSecond) {
		Iterator<ActionItem> it= actionItemList.iterator();
		final ActionItem actionItem= it.next();
		if(mHandler == null) {
			mHandler= new Handler();
		}
		ActionRunnable actionRunnable= actionItem.getActionRunnable(this.mActionTarget, it, mHandler);
		if(actionRunnable != null) {
			// mTimeAction is set before addCurrentAction so the runnable lands in the time list.
			// Only animation runnables are tracked, and the runnable is posted whether or not this
			// actioner is resumed.
			actionRunnable.mElapsedSecond= elapsedSecond;
			actionRunnable.mTimeAction= true;
			if(actionRunnable instanceof ActionRunnable.AnimationActionRunnable) {
				this.addCurrentAction(actionRunnable);
			}
			mHandler.post(actionRunnable);
		}
	}
	
	/**
	 * A null id, "this" or this actioner's own id returns this actioner.
	 */
	public Actioner getActionerById(String id) {
		return findTargetActioner(id);
	}
	
	/**
	 * Every trigger with the id is changed, not just the first. Null or empty ids are ignored;
	 * otherwise the trigger list must already be set, as it is iterated without a null check.
	 */
	public void enableTrigger(String triggerId, boolean enable) {
		if(triggerId == null || triggerId.length() == 0) {
			return;
		}
		Iterator<TriggerItem> triggerItemListIT= mTriggerItemList.iterator();
		while(triggerItemListIT.hasNext()) {
			final TriggerItem triggerItem= triggerItemListIT.next();
			if(triggerItem.mTriggerId != null && triggerId.equals(triggerItem.mTriggerId)) {
				triggerItem.mEnabled= enable;
			}
		}
	}
	
	/**
	 * Reports the first trigger with a matching id; false for an empty id or no match. Like
	 * enableTrigger it needs a non-null trigger list.
	 */
	public boolean isTriggerEnable(String triggerId) {
		if(triggerId == null || triggerId.length() == 0) {
			return false;
		}
		final Iterator<TriggerItem> triggerItemListIT= mTriggerItemList.iterator();
		while(triggerItemListIT.hasNext()) {
			final TriggerItem triggerItem= triggerItemListIT.next();
			if(triggerItem.mTriggerId != null && triggerId.equals(triggerItem.mTriggerId)) {
				return triggerItem.mEnabled;
			}
		};
		return false;
	}
	
	/**
	 * Checks direct children only, comparing ids with equals; children without an id never match.
	 */
	private Actioner findChildActioner(String actionerId) {
		Actioner rtnActioner= null;
		Iterator<Actioner> listIT= mChildActionerList.iterator();
		while(listIT.hasNext()) {
			final Actioner childActioner= listIT.next();
			if(childActioner.mActionerId != null && 
					childActioner.mActionerId.equals(actionerId)) {
				rtnActioner= childActioner;
				break;
			}
		}
		return rtnActioner;
	}
	
	/**
	 * The search order is the parent, then the parent's other children and their direct children
	 * (skipping this actioner), then the same search one level higher. For example, from a node C
	 * under P under R, the id of R's other child is found on the second step. actionerId must not
	 * be null.
	 */
	private Actioner findParentActioner(String actionerId) {
		Actioner rtnActioner= mParentActioner;
		if(rtnActioner == null) {
			return null;
		}
		
		if(actionerId.equals(rtnActioner.mActionerId) == true) {
			return rtnActioner;
		}
		
		Iterator<Actioner> childIT= rtnActioner.mChildActionerList.iterator();
		while(childIT.hasNext()) {
			final Actioner actioner= childIT.next();
			if(this == actioner) {
				continue;
			}
			if(actionerId.equals(actioner.mActionerId) == true) {
				return actioner;
			}
			final Actioner matchedActioner= actioner.findChildActioner(actionerId);
			if(matchedActioner != null) {
				return matchedActioner;
			}
		}
			
		return rtnActioner.findParentActioner(actionerId);
	}
	
	/**
	 * The search order is this actioner, then each child and that child's own children, then the
	 * parents and their branches through findParentActioner.
	 */
	private Actioner findTargetActioner(String targetId) {
		// a missing target id means this actioner
		if(targetId == null || 
				targetId.equals("this") || targetId.equals(this.mActionerId)) {
			return this;
		}
		
		Actioner rtnActioner= null;
		Iterator<Actioner> listIT= mChildActionerList.iterator();
		while(listIT.hasNext()) {
			rtnActioner= listIT.next();
			if(rtnActioner.mActionerId != null && rtnActioner.mActionerId.equals(targetId) == true) {
				return rtnActioner;
			}
			rtnActioner= rtnActioner.findChildActioner(targetId);
			if(rtnActioner != null) {
				return rtnActioner;
			}
		}
		
		return findParentActioner(targetId);
	}
	
	/**
	 * Tests the point against this actioner's own target.
	 */
	public boolean onTouch(int x, int y) {
		return onTouch(this, x, y);
	}
	
	/**
	 * The trigger list is this actioner's, while the geometry and DoItems come from touchActioner.
	 * The return value only says whether the point lies inside the target bounds; it does not
	 * depend on any trigger firing.
	 */
	public boolean onTouch(Actioner touchActioner, int x, int y) {
		final ActionTarget actionTarget= touchActioner.getActionTarget();
		final float fitWidth= actionTarget.getFitRatioWidth();
		final float fitHeight= actionTarget.getFitRatioHeight();
		// Position and size are multiplied by the fit ratios before any hit test, so touch points
		// are compared in those scaled units.
		int posX= (int)(actionTarget.getPosX() * fitWidth);
		int posY= (int)(actionTarget.getPosY() * fitHeight);
		int width= (int)(actionTarget.getWidth() * fitWidth);
		int height= (int)(actionTarget.getHeight() * fitHeight);
		
		int scale= 100;
		if(actionTarget instanceof ActionTarget.PropertyActionTarget) {
			final ActionTarget.PropertyActionTarget propertyActionTarget= (ActionTarget.PropertyActionTarget)actionTarget;
			scale= propertyActionTarget.getScale();
			// Scale is a percentage applied around the center. Example: posX 10, width 100, scale
			// 150: halfWidth 50, centerX 60, scaled half 75, so posX becomes -15 and width 150.
			if(scale != 100) {
				int halfWidth= width >> 1;
				int halfHeight= height >> 1;
				int centerX= posX + halfWidth;
				int centerY= posY + halfHeight;
				float ratio= scale / 100.0F;
				halfWidth= (int)((float)halfWidth * ratio);
				halfHeight= (int)((float)halfHeight * ratio);
				posX= centerX - halfWidth;
				posY= centerY - halfHeight;
				width= halfWidth << 1;
				height= halfHeight << 1;
			}
		}
		
		if(mTriggerItemList != null) {
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(triggerItem.mEnabled == false) {
					continue;
				}
				if(triggerItem instanceof TouchTriggerItem) {
					final TouchTriggerItem touchtriggerItem= (TouchTriggerItem)triggerItem;
					final Rect touchRegion= touchtriggerItem.getTouchRegion();
					Rect rect= null;
					if(touchRegion != null) {
						// A touch region is given relative to the target and is scaled by the fit
						// ratios like the target itself.
						rect= new Rect((int)(touchRegion.left * fitWidth),
								(int)(touchRegion.top * fitHeight),
								(int)(touchRegion.right * fitWidth),
								(int)(touchRegion.bottom * fitHeight));
						if(scale != 100) {
							int halfWidth= rect.width() >> 1;
							int halfHeight= rect.height() >> 1;
							int centerX= rect.left + halfWidth;
							int centerY= rect.top + halfHeight;
							float ratio= scale / 100.0F;
							halfWidth= (int)((float)halfWidth * ratio);
							halfHeight= (int)((float)halfHeight * ratio);
							rect.left= centerX - halfWidth;
							rect.top= centerY - halfHeight;
							rect.right= centerX + halfWidth;
							rect.bottom= centerY + halfHeight;
							// The region is scaled around its own center and then moved so its
							// top-left lands on the target's scaled top-left. Example:
							// (10,10,30,30) at scale 200 becomes (0,0,40,40) before the offset.
							rect.offset(posX - rect.left, posY - rect.top);
						} else {
							rect.offset(posX, posY);
						}
					} else {
						// Without a region the whole scaled target bounds count as the touch area.
						rect= new Rect(posX, posY, posX + width, posY + height);
					}
					if(rect.contains(x, y)) {
						final ArrayList<DoItem> doItemList= touchtriggerItem.getDoItemList(touchActioner);
						if(doItemList != null) {
							touchActioner.onReceiveAction(doItemList, x, y);
						}
					}
				}
			}
		}
		
		// Half-open bounds: for posX 0 and width 100, x = 99 hits and x = 100 misses.
		return (posX <= x && x < posX + width && posY <= y && y < posY + height);
	}
	
	/**
	 * A null state fires nothing. Every enabled state trigger that matches fires, so several can
	 * run for one change.
	 */
	public void onStateChanged(String state) {
		if(state != null && mTriggerItemList != null) {
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(triggerItem.mEnabled == false) {
					continue;
				}
				if(triggerItem instanceof StateTriggerItem) {
					final StateTriggerItem stateTriggerItem= (StateTriggerItem)triggerItem;
					if(stateTriggerItem.isState(state)) {
						final ArrayList<DoItem> doItemList= stateTriggerItem.getDoItemList(this);
						if(doItemList != null) {
							onReceiveAction(doItemList, -1, -1);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called on each minute tick; fires enabled time triggers whose isTriggerTime matches and
	 * posts their actions with an elapsed value of 0.
	 */
	public void onTimeChanged(Time time) {
		if(mTriggerItemList != null && mActionTarget != null) {
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(triggerItem.mEnabled == false) {
					continue;
				}
				if(triggerItem instanceof TimeTriggerItem) {
					final TimeTriggerItem timeTriggerItem= (TimeTriggerItem)triggerItem;
					if( timeTriggerItem.isTriggerTime(time)) {
						final ArrayList<DoItem> doItemList= timeTriggerItem.getDoItemList(this);
						if(doItemList != null) {
							onReceiveAction(doItemList, 0L);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Collects every enabled time trigger in term before posting any, then posts each with the
	 * one-minute value. Returns true only if at least one trigger was in term.
	 */
	public boolean onTimeSetup(Time time) {
		if(mTriggerItemList != null && mActionTarget != null) {
			ArrayList<TimeTriggerItem> triggerList= null;
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(triggerItem.mEnabled == false) {
					continue;
				}
				if(triggerItem instanceof TimeTriggerItem) {
					final TimeTriggerItem timeTriggerItem= (TimeTriggerItem)triggerItem;
					boolean isTerm= timeTriggerItem.isTerm(time);
					if(isTerm) {
						if(triggerList== null) {
							triggerList= new ArrayList<TimeTriggerItem>();
						}
						triggerList.add(timeTriggerItem);
					}
				}
			}
			if(triggerList != null) {
				final long duration= 60000L; //one minute duration
				Iterator<TimeTriggerItem> timeListIT= triggerList.iterator();
				while(timeListIT.hasNext()) {
					final TimeTriggerItem timeTriggerItem= timeListIT.next();
					final ArrayList<DoItem> doItemList= timeTriggerItem.getDoItemList(this);
					if(doItemList != null) {
						onReceiveAction(doItemList, duration);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the receiver on a date change; enabled date triggers matching the new month/day
	 * post their actions as non-touch actions.
	 */
	public void onDateChanged(int month, int day) {
		if(mTriggerItemList != null && mActionTarget != null) {
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(triggerItem.mEnabled == false) {
					continue;
				}
				if(triggerItem instanceof DateTriggerItem) {
					final DateTriggerItem dateTriggerItem= (DateTriggerItem)triggerItem;
					if(dateTriggerItem.isTriggerDate(month, day)) {
						final ArrayList<DoItem> doItemList= dateTriggerItem.getDoItemList(this);
						if(doItemList != null) {
							onReceiveAction(doItemList, -1, -1);
						}
					}
				}
			}
		}
	}

	/**
	 * Fires each enabled date trigger whose isTerm accepts the month/day. The result is always
	 * false, whether or not any trigger fired.
	 */
	public boolean onDateSetup(int month, int day) {
		if(mTriggerItemList != null && mActionTarget != null) {
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(triggerItem instanceof DateTriggerItem && triggerItem.mEnabled) {
					final DateTriggerItem dateTriggerItem= (DateTriggerItem)triggerItem;
					final boolean isTerm= dateTriggerItem.isTerm(month, day);
					if(isTerm) {
						final ArrayList<DoItem> doItemList= dateTriggerItem.getDoItemList(this);
						if(doItemList != null) {
							// Passed as the elapsedSecond of each posted sequence.
							final long duration= 1000000L;
							onReceiveAction(doItemList, duration);
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Fires every focus trigger item in the list, with or without its enabled flag, and posts its
	 * actions as non-touch actions.
	 */
	public void onFocusSet() {
		if(mTriggerItemList != null) {
			Iterator<TriggerItem> listIT= mTriggerItemList.iterator();
			while(listIT.hasNext()) {
				final TriggerItem triggerItem= listIT.next();
				if(triggerItem instanceof FocusTriggerItem) {
					final FocusTriggerItem focusTriggerItem= (FocusTriggerItem)triggerItem;
					final ArrayList<DoItem> doItemList= focusTriggerItem.getDoItemList(this);
					if(doItemList != null) {
						onReceiveAction(doItemList, -1, -1);
					}
				}
			}
		}
	}
	
	/**
	 * Reads only the parser's current event. A START_TAG with a known trigger tag or "action" is
	 * parsed by the matching object, and any other event or tag returns false.
	 */
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePackage) {
		try {
			final int eventType = xpp.getEventType();
		    final String tag = xpp.getName();
		    
			if(eventType == XmlPullParser.START_TAG) {
				if(tag.equals("touchTrigger") || tag.equals("timeTrigger") || tag.equals("stateTrigger") ||
						tag.equals("focusTrigger") || tag.equals("dateTrigger")) {
					// The trigger list is created lazily; a trigger whose own loadScheme fails is
					// not added.
					TriggerItem triggerItem= TriggerItem.createTriggerItem(this, tag);
					if(triggerItem.loadScheme(xpp, themePackage) == false) {
						return false;
					}
					if(mTriggerItemList == null) {
						mTriggerItemList= new ArrayList<TriggerItem>();
					}
					mTriggerItemList.add(triggerItem);
				} else if(tag.equals("action")) {
					// One manager is reused for every "action" tag read by this actioner.
					if(mActionManager == null) {
						mActionManager= createActionManager();
					}
					if(mActionManager.loadScheme(xpp, themePackage) == false) {
						return false;
					}
				} else {
					// Unknown tags add nothing and report failure to the caller.
					return false;
				}
				
				return true;
			}
		} catch (XmlPullParserException e) {
			// A parser error is printed and the method falls through to return false.
			e.printStackTrace();
		}

		return false;
	}
}
