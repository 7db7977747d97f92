/*
 * Defines the actions that a liveback scheme can run against its targets. A factory maps an XML
 * element name to a concrete ActionItem, whose loadScheme reads that element's attributes once and
 * stores them, and whose createActionRunnable builds a fresh ActionRunnable each time the action
 * runs. Each loadScheme walks the parser from its current event, accepts only its own element
 * name, validates attributes and functions, and stops at the matching end tag. Each runnable is an
 * inner class: it reads the parsed settings of its enclosing item and keeps per-run values, such
 * as start positions or elapsed time, in its own fields. Animated actions extend
 * AnimationActionRunnable and fill in onStart, which fixes the duration and endpoints when the run
 * begins, and onStep, which applies a normalized progress value.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.elrivo.butterfly.launcher.liveback.action.ActionRunnable.AnimationActionRunnable;
import net.elrivo.butterfly.launcher.liveback.action.ActionTarget.ImageActionTarget;
import net.elrivo.butterfly.launcher.liveback.action.ActionTarget.ObjectActionTarget;
import net.elrivo.butterfly.launcher.liveback.action.ActionTarget.PageActionTarget;
import net.elrivo.butterfly.launcher.liveback.action.ActionTarget.PropertyActionTarget;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.liveback.effect.Effect;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of every action kind in this file. A concrete subclass is chosen by name through
 * createActionItem, configured from XML by loadScheme, and then turned into runnables through
 * getActionRunnable; the runnables run on the supplied Handler and receive the iterator of
 * remaining items.
 */
public abstract class ActionItem {

	protected String mActionName = null;
	
	public String getActionName() {
		return mActionName;
	}
	
	/**
	 * Empty hook. ChangeImageActionItem overrides it, but its override only calls this one.
	 */
	public void recycle() {
	}

	/**
	 * Public entry point for running this action against a target. It filters out a null target
	 * and otherwise delegates to the subclass factory, which may throw IllegalArgumentException
	 * when the target is of the wrong kind.
	 */
	public ActionRunnable getActionRunnable(ActionTarget actionTarget,
			Iterator<ActionItem> iterator, Handler handler) {
		// A null target yields a null runnable rather than an exception, so callers must check the
		// result before posting it.
		if (actionTarget == null) {
			return null;
		}
		return createActionRunnable(actionTarget, iterator, handler);
	}
	
	public abstract boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack);
	
	/**
	 * Maps a scheme element name to a fresh, unconfigured item; loadScheme must be called on the
	 * result before it can run. The match is exact and case-sensitive, and any unlisted name gives
	 * null. A null actionName throws NullPointerException at the first equals call.
	 */
	public static ActionItem createActionItem(String actionName) {
		// For example, "deltaMove" fails the first five tests and then builds a
		// DeltaMoveActionItem, while "Move" with a capital letter matches nothing and returns
		// null.
		return actionName.equals("changePage") ? new ChangePageActionItem() :
			actionName.equals("create") ? new CreateObjectActionItem() :
			actionName.equals("remove") ? new RemoveObjectActionItem() :
			actionName.equals("changeState") ? new ChangeStateActionItem() :
			actionName.equals("move") ? new MoveActionItem() :
			actionName.equals("deltaMove") ? new DeltaMoveActionItem() :
			actionName.equals("rotate") ? new RotateActionItem() :
			actionName.equals("scale") ? new ScaleActionItem() :
			actionName.equals("changeImage") ? new ChangeImageActionItem() :
			actionName.equals("changeAlpha") ? new ChangeAlphaActionItem() :
			actionName.equals("pause") ? new PauseActionItem() :
			actionName.equals("resume") ? new ResumeActionItem() :
			actionName.equals("cancel") ? new CancelActionItem() :
			actionName.equals("wait") ? new WaitActionItem() :
			actionName.equals("enableTrigger") ? new EnableTriggerActionItem() : null;
	}
	
	/**
	 * Subclasses build their own runnable here. getActionRunnable calls this only with a non-null
	 * target; most overrides check the target's concrete type before casting it.
	 */
	protected abstract ActionRunnable createActionRunnable(ActionTarget actionTarget,
			Iterator<ActionItem> iterator, Handler handler);
	
	/**
	 * Shared base for animated actions whose "duration" attribute may be a plain number, a
	 * "distance:duration" ratio, or a function. isFunction stores the numeric forms, and each
	 * runnable's onStart turns them into a real duration.
	 */
	private abstract static class RelativeDurationActionItem extends ActionItem {

		/**
		 * The reference distance from "distance:duration"; -1 after a plain number. It stays 0 if
		 * no duration attribute was parsed.
		 */
		protected int mBaseDistance;
		/**
		 * Milliseconds: either the fixed duration, or the time for mBaseDistance units of change.
		 */
		protected long mBaseDuration;
		/**
		 * Set only when the duration text is not numeric. When it is non-null, onStart evaluates
		 * it and ignores mBaseDistance and mBaseDuration.
		 */
		protected Function mDurationFunction;

		/**
		 * "duration" または "distance:duration" 形式を解析する。
		 * 数値として解析できない場合は関数として扱うため true を返す。
		 */
		protected boolean isFunction(String value) {
			boolean result = false;
			// Worked cases: "800" gives distance -1, duration 800, and false; "50:400" gives
			// distance 50, duration 400, and false; "0:400" or "fast" give true, so the caller
			// parses the text as a function.
			int pos = value.indexOf(":");
			try {
				if (pos < 0) {
					// -1 marks a fixed duration, which tells onStart to use mBaseDuration as it is
					// without rescaling.
					mBaseDistance = -1;
					// Integer.parseInt limits a plain duration to int range; larger numbers throw
					// NumberFormatException and therefore fall through to the function path.
					mBaseDuration = Integer.parseInt(value);
				} else {
					mBaseDistance = Integer.parseInt(value.substring(0, pos));
					// A zero or negative reference distance cannot serve as a divisor in the
					// rescaling formula, so the whole value is handed to the function parser
					// instead.
					if (mBaseDistance <= 0) {
						result = true;
					} else {
						mBaseDuration = Long.parseLong(value.substring(pos + 1));
					}
				}
			} catch (NumberFormatException e) {
				// Any non-numeric part, on either side of the colon, makes the value a function.
				// Fields already assigned before the exception keep their new values.
				result = true;
			}
			return result;
		}
	}
	
	/**
	 * Turns a named trigger of the target on or off. Only the "name" and "enable" attributes are
	 * accepted.
	 */
	private static class EnableTriggerActionItem extends ActionItem {

		private String mTriggerId;
		private boolean mEnable;
		
		public EnableTriggerActionItem() {
			// do nothing
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			return new EnableTriggerActionRunnable(actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			// Stays false unless the closing tag of the element is reached, so a parse that stops
			// early reports failure.
			boolean ret = false;
	    	// Holds the names of elements opened so far. Only "enableTrigger" may be opened, so
	    	// every entry carries that name.
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				// xpp.next() runs only after each pass, so the first pass examines the parser's
				// current event. This lets the caller hand over a parser that is already
				// positioned on this element's start tag. Text and other event types are skipped.
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {

						if (!name.equals("enableTrigger")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						DebugInfo.logScheme("[EnableTriggerActionItem.loadScheme]<"+name+">");
						
						int attrCount = xpp.getAttributeCount();
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							
							// An empty name is ignored, leaving mTriggerId as it was; it is null
							// if never set.
							if (attrName.equals("name")) {
								if (attrValue.length() > 0) {
									mTriggerId = attrValue;
								}
							} else if (attrName.equals("enable")) {
								// Boolean.parseBoolean gives true only for "true" in any letter
								// case; any other text, including "1" or "yes", gives false.
								mEnable = Boolean.parseBoolean(attrValue);
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());
							}
						}
						// The element is pushed only after all of its attributes have been
						// accepted, so a rejected start tag never reaches the stack.
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						// Each end tag must close the most recently opened element. Any mismatch
						// fails the scheme instead of being skipped.
						String tag = stack.get(stack.size()-1);
						DebugInfo.logScheme("[EnableTriggerActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							// The first end tag named "enableTrigger" ends the loop; the parser is
							// left on that end tag for the caller.
							if (tag.equals("enableTrigger")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		// Parser and I/O errors are logged and turned into a failure through schemeFail
	    		// without a line number, and its result is returned.
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		/**
		 * Applies the stored trigger setting once, then hands control to ActionRunnable.run.
		 */
		private class EnableTriggerActionRunnable extends ActionRunnable {
			
			public EnableTriggerActionRunnable(ActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
			}

			@Override
			public void run() {
				// The trigger change is made before super.run, so it has already happened by the
				// time the base class continues the sequence.
				mActionTarget.enableTrigger(mTriggerId, mEnable);				
				super.run();
			}
		}
	}
	
	/**
	 * Waits for a time given by a long-valued function, evaluated against the target each time a
	 * run starts.
	 */
	private static class WaitActionItem extends ActionItem {

		/**
		 * Parsed from the single "duration" attribute and shared by every runnable that this item
		 * creates.
		 */
		private Function mDurationFunction;
		
		public WaitActionItem() {
			// do nothing
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			return new WaitActionRunnable(actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();

					if (eventType == XmlPullParser.START_TAG) {
						if (name.equals("wait")) {
							DebugInfo.logScheme("[WaitActionItem.loadScheme]<"+name+">");
							
							int attrCount = xpp.getAttributeCount();
							// The wait element must carry exactly one attribute, and that
							// attribute must be "duration"; zero or two attributes both fail.
							if (attrCount != 1) {
								return LivebackScheme.schemeFail(
										"incorrect attribute count",
										xpp.getLineNumber());
							}
							String attr_name = xpp.getAttributeName(0);
							String attr_value = xpp.getAttributeValue(0);
							if (!attr_name.equals("duration")) {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attr_name,
										xpp.getLineNumber());
							}
								
							// The duration is always parsed as a function, even when it is a plain
							// number. checkLongFunc rejects text that cannot yield a long.
							Function mFunction = Function.getFunction(new StringBuffer(attr_value));
							if (!Function.checkLongFunc(mFunction)) {
								return LivebackScheme.schemeFail(
										"function or condition syntax error " + attr_value,
										xpp.getLineNumber());
							}
							mDurationFunction = mFunction;
							stack.add(name);
						} else {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size()-1);
						DebugInfo.logScheme("[WaitActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("wait")){
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		/**
		 * Two-phase runnable. The first run schedules itself after the computed duration, and the
		 * second run, posted by the Handler, hands over to ActionRunnable.run. Pause and resume
		 * recompute the remaining delay from the elapsed time.
		 */
		private class WaitActionRunnable extends ActionRunnable {
			
			/**
			 * Uptime at which the wait began. resume shifts it back by mPastTime so that the
			 * elapsed time stays continuous across a pause.
			 */
			protected long mStartTime;
			/**
			 * Milliseconds already waited when a pause was taken.
			 */
			protected long mPastTime;
			/**
			 * Evaluated once, at the first run; later resumes reuse it instead of calling the
			 * function again.
			 */
			protected long mDuration;
			/**
			 * Tells the first run, which schedules the wait, apart from the delayed run, which
			 * ends it.
			 */
			private boolean mFirst = true;
			
			public WaitActionRunnable(ActionTarget actionTarget, ActionItem actionItem,
					Iterator<ActionItem> iterator, Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
			}

			@Override
			public void pause() {
				// Records elapsed time before the base pause. For example, with a 1000 ms wait
				// paused 400 ms in, mPastTime becomes 400.
				mPastTime = SystemClock.uptimeMillis() - mStartTime;
				super.pause();
			}

			@Override
			public void resume() {
				// Skipped while an explicit pauseAction holds the runnable, so only resumeAction
				// can restart it. Continuing the example above, it posts the remaining 600 ms and
				// moves mStartTime back 400 ms.
				if (!mForcePause) {
					mStartTime = SystemClock.uptimeMillis() - mPastTime;
					long delay = mDuration - mPastTime;
					mHandler.postDelayed(this, delay);
				}
			}
			
			@Override
			public void pauseAction() {
				// A second pauseAction while already force-paused is ignored, so the first elapsed
				// time recorded is kept. The elapsed time is captured after super.pauseAction.
				if (!mForcePause) {
					super.pauseAction();
					mPastTime = SystemClock.uptimeMillis() - mStartTime;
				}
			}
			
			@Override
			public void resumeAction() {
				// Clears the forced pause itself and reposts for the remaining time, just as
				// resume does; without a prior pauseAction it does nothing.
				if (mForcePause) {
					mForcePause = false;
					mStartTime = SystemClock.uptimeMillis() - mPastTime;
					mHandler.postDelayed(this, mDuration - mPastTime);
				}
			}

			@Override
			public void run() {
				// The first call fixes the start time and duration and posts this same runnable,
				// so the Handler calls run again once the delay has passed.
				if (mFirst) {
					mStartTime = SystemClock.uptimeMillis();
					mDuration = mDurationFunction.evaluateLong(mActionTarget);
					long delay = mDuration;
					mHandler.postDelayed(this, delay);
					mFirst = false;
				} else {
					// Reached on the delayed call: the wait is over, and the base class continues.
					super.run();
				}
			}
		}
	}
		
	/**
	 * Issues pauseAction on the target. It takes no attributes; the element is checked for its
	 * name only.
	 */
	private static class PauseActionItem extends ActionItem {

		public PauseActionItem() {
			// do nothing
		}

		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			return new PauseActionRunnable(actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {

						if (!name.equals("pause")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						DebugInfo.logScheme("[PauseActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size()-1);
						DebugInfo.logScheme("[PauseActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("pause")){
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		private class PauseActionRunnable extends ActionRunnable {

			public PauseActionRunnable(ActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
			}

			@Override
			public void run() {
				DebugInfo.logAction("[PauseActionRunnable.run]");
				// Pauses the target's running action, then continues through super.run.
				mActionTarget.pauseAction();	
				super.run();
			}
		}
	}
	
	/**
	 * Issues resumeAction on the target. Like pause, it accepts a bare element only.
	 */
	private static class ResumeActionItem extends ActionItem {

		public ResumeActionItem() {
			//do nothing
		}

		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			return new ResumeActionRunnable(actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {

						if (!name.equals("resume")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						DebugInfo.logScheme("[ResumeActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size()-1);
						DebugInfo.logScheme("[ResumeActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("resume")){
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		private class ResumeActionRunnable extends ActionRunnable {

			public ResumeActionRunnable(ActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
			}

			@Override
			public void run() {
				DebugInfo.logAction("[PauseActionRunnable.run]");
				// Resumes the target's paused action before the base run continues.
				mActionTarget.resumeAction();	
				super.run();
			}	
		}
	}
	
	/**
	 * Issues cancelAction on the target. Like pause, it accepts a bare element only.
	 */
	private static class CancelActionItem extends ActionItem {
		
		public CancelActionItem() {
			// do nothing
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			return new CancelActionRunnable(actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("cancel")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						DebugInfo.logScheme("[CancelActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size()-1);
						DebugInfo.logScheme("[CancelActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("cancel")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		private class CancelActionRunnable extends ActionRunnable {

			public CancelActionRunnable(ActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
			}

			@Override
			public void run() {
				DebugInfo.logAction("[CancelActionRunnable.run]");
				// The cancellation happens first, and super.run follows.
				mActionTarget.cancelAction();
				super.run();
			}	
		}
	}

	/**
	 * Moves a property target by a relative offset. deltaX and deltaY are long functions evaluated
	 * when each run starts, and the duration may scale with the straight-line length of the move.
	 */
	private static class DeltaMoveActionItem extends RelativeDurationActionItem {

		/**
		 * Null unless an "interpolator" attribute named one of
		 * LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.
		 */
		private String mInterpolatorName;
	    /**
	     * Offsets, not coordinates: the evaluated values are added to wherever the target is when
	     * the run starts.
	     */
	    private Function mFunctionX;
	    private Function mFunctionY;
	    
	    public DeltaMoveActionItem() {
			// do nothing
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("deltaMove")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							
							// Each function is validated as it is read, so the first bad attribute
							// fails the whole element. A repeated attribute name overwrites the
							// earlier value.
							if (attrName.equals("deltaX")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mFunctionX = mFunction;
							} else if (attrName.equals("deltaY")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mFunctionY = mFunction;						
							} else if (attrName.equals("duration")) {
								// isFunction has already stored numeric durations in the base
								// fields, so only non-numeric text is parsed and kept as
								// mDurationFunction.
								if (isFunction(attrValue)) {
									Function mFunction = Function.getFunction(new StringBuffer(attrValue));
									if (!Function.checkLongFunc(mFunction)) {
										return LivebackScheme.schemeFail(
												"function or condition syntax error " + attrValue,
												xpp.getLineNumber());
									}
									mDurationFunction = mFunction;
								}
							} else if (attrName.equals("interpolator")) {
								boolean isValid = false;
								// The interpolator name must match one of the listed values
								// exactly, so a typo fails the scheme instead of falling back to a
								// default.
								for (int j = 0; j < LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (!isValid) {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mInterpolatorName = attrValue;
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());
							}
						}
						DebugInfo.logScheme("[DeltaMoveActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[DeltaMoveActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("deltaMove")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			// The cast below needs a PropertyActionTarget, so any other target type is refused
			// with IllegalArgumentException.
			if (!(actionTarget instanceof PropertyActionTarget)) {
				throw new IllegalArgumentException("DeltaMoveActionRunnable target's type must be only ObjectActionTarget");
			}
			return new DeltaMoveActionRunnable((PropertyActionTarget) actionTarget, this, iterator, handler);
		}

		/**
		 * Animates a relative move. It spreads the total offset over the steps and adds only each
		 * step's new share to the target's current position.
		 */
		private class DeltaMoveActionRunnable extends AnimationActionRunnable {
			
			private PropertyActionTarget mPropertyActionTarget;
			/**
			 * The full offset for this run, evaluated once in onStart.
			 */
			private int mTotalDx;
			private int mTotalDy;
			/**
			 * Offset already applied in this run; the difference between the next rounded offset
			 * and this value is what each step adds.
			 */
			private int mCurDx;
			private int mCurDy;
			
			public DeltaMoveActionRunnable(PropertyActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				// Runs after super(...), so the interpolator is applied to the base animation
				// state as soon as the runnable exists.
				setInterpolator(mInterpolatorName);
				mPropertyActionTarget = actionTarget;
			}

			@Override
			protected void onStart() {
				// Both offsets are evaluated at start, not at load time, so functions that read
				// the target see its state when the move begins.
				int dx = (int) mFunctionX.evaluateLong(mPropertyActionTarget);
				int dy = (int) mFunctionY.evaluateLong(mPropertyActionTarget);
				
				// Priority order: a duration function, then a fixed duration, then rescaling by
				// distance.
				if (mDurationFunction != null) {
					mDuration = mDurationFunction.evaluateLong(mActionTarget);
				} else {
					if (mBaseDistance < 0) {
						mDuration = mBaseDuration;	 
					} else {
						// 距離のエフェクト速度を揃えるため, 実際の距離によって再演算を行う
						int distance = (int) (java.lang.Math.sqrt(java.lang.Math.pow(dx, 2) 
								+ java.lang.Math.pow(dy, 2)));
						// The reference ratio is scaled to the real distance. For example, dx 30
						// and dy 40 give a distance of 50, and "100:1000" gives 50 * 1000 / 100 =
						// 500 ms. The int times long product is widened to long before the cast to
						// float.
						mDuration = (long) ((float)(distance * mBaseDuration) / mBaseDistance);
					}
				}
				
				// Progress counters are reset here, so a runnable that starts again begins from
				// zero offset.
				mTotalDx = dx;
				mTotalDy = dy;
				mCurDx = 0;
				mCurDy = 0;
				
				// super.onStart runs last, after mDuration is set, so the base animation starts
				// with this run's duration.
				super.onStart();
			}
			
			@Override
			protected void onStep(float normalize) {
				// Rounding each cumulative target offset, rather than each increment, means the
				// applied increments add up to round(total * normalize) for the latest step. For
				// example, a total of 10 gives round(2.5) = 3 at 0.25 and 5 at 0.5, which add 3
				// and then 2.
				int newDx = java.lang.Math.round(mTotalDx * normalize);
				int newDy = java.lang.Math.round(mTotalDy * normalize);
				
				// The position is read on every step rather than cached, so changes made to the
				// target between steps are kept and only this move's increment is added to them.
				int curX = mPropertyActionTarget.getPosX();
				int curY = mPropertyActionTarget.getPosY();

				int dx = newDx - mCurDx;
				int dy = newDy - mCurDy;
				mCurDx = newDx;
				mCurDy = newDy;

				// Steps in which rounding leaves both offsets unchanged skip setPosition
				// altogether.
				if (dx != 0 || dy != 0) {
					int x = curX + dx;
					int y = curY + dy;
					mPropertyActionTarget.setPosition(x, y);
				}									
			}
		}
	}

	/**
	 * Moves a property target to absolute left and top coordinates. The offset is the difference
	 * from its position when the run starts, and the duration may scale with the distance
	 * travelled.
	 */
	private static class MoveActionItem extends RelativeDurationActionItem {

		private String mInterpolatorName;
	    private Function mFunctionX;
	    private Function mFunctionY;
	    
	    public MoveActionItem() {
			// do nothing
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			if (!(actionTarget instanceof PropertyActionTarget)) {
				throw new IllegalArgumentException("MoveActionRunnable target's type must be only ObjectActionTarget");
			}
			return new MoveActionRunnable((PropertyActionTarget) actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("move")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							
							// "left" and "top" become the destination X and Y functions; both are
							// validated as long-valued when read.
							if (attrName.equals("left")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mFunctionX = mFunction;
							} else if (attrName.equals("top")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mFunctionY = mFunction;						
							} else if (attrName.equals("duration")) {
								if (isFunction(attrValue)) {
									Function mFunction = Function.getFunction(new StringBuffer(attrValue));
									if (!Function.checkLongFunc(mFunction)) {
										return LivebackScheme.schemeFail(
												"function or condition syntax error " + attrValue,
												xpp.getLineNumber());
									}
									mDurationFunction = mFunction;
								}
							} else if (attrName.equals("interpolator")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (!isValid) {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mInterpolatorName = attrValue;
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());
							}
						}
						DebugInfo.logScheme("[MoveActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[MoveActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("move")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		private class MoveActionRunnable extends AnimationActionRunnable {
			
			private PropertyActionTarget mPropertyActionTarget;
			private int mTotalDx;
			private int mTotalDy;
			private int mCurDx;
			private int mCurDy;
			
			public MoveActionRunnable(PropertyActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				setInterpolator(mInterpolatorName);
				mPropertyActionTarget = actionTarget;
			}

			@Override
			protected void onStart() {
				// 画像座標取得
				int sx = mPropertyActionTarget.getPosX();
				int sy = mPropertyActionTarget.getPosY();
				// The destination is evaluated against the target at start time, so a function can
				// depend on the target's current properties.
				int fx = (int) mFunctionX.evaluateLong(mPropertyActionTarget);
				int fy = (int) mFunctionY.evaluateLong(mPropertyActionTarget);
				
				if (mDurationFunction != null) {
					mDuration = mDurationFunction.evaluateLong(mActionTarget);
				} else {
					if (mBaseDistance < 0) {
						mDuration = mBaseDuration;	 
					} else {
						// 距離のエフェクト速度を揃えるため, 実際の距離によって再演算を行う
						int distance = (int) (java.lang.Math.sqrt(java.lang.Math.pow(fx - sx, 2) 
								+ java.lang.Math.pow(fy - sy, 2)));
						mDuration = (long) ((float)(distance * mBaseDuration) / mBaseDistance);
					}
				}
				
				// Converting the destination into an offset lets onStep use the same incremental
				// update as deltaMove. For example, moving from (10, 10) to (40, 50) gives a total
				// of (30, 40).
				mTotalDx = fx - sx;
				mTotalDy = fy - sy;
				mCurDx = 0;
				mCurDy = 0;
				
				super.onStart();
			}
			
			@Override
			protected void onStep(float normalize) {
				// Cumulative rounded offsets, as in deltaMove. If other code moves the target
				// during the animation, that displacement is kept, so the end point moves by the
				// same amount.
				int newDx = java.lang.Math.round(mTotalDx * normalize);
				int newDy = java.lang.Math.round(mTotalDy * normalize);
				
				int curX = mPropertyActionTarget.getPosX();
				int curY = mPropertyActionTarget.getPosY();

				int dx = newDx - mCurDx;
				int dy = newDy - mCurDy;
				mCurDx = newDx;
				mCurDy = newDy;

				if (dx != 0 || dy != 0) {
					int x = curX + dx;
					int y = curY + dy;
					mPropertyActionTarget.setPosition(x, y);
				}									
			}
		}
	}
	
	/**
	 * Fades a property target from its alpha at start to the value given by "toAlpha". The
	 * duration may scale with the size of the change.
	 */
	private static class ChangeAlphaActionItem extends RelativeDurationActionItem {

		private String mInterpolatorName;
		private Function mToAlphaFunction;
		
		public ChangeAlphaActionItem() {
			// do nothing
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			if(!(actionTarget instanceof PropertyActionTarget)) {
				throw new IllegalArgumentException("ChangeAlphaActionRunnable target's type must be only ObjectActionTarget");
			}
			return new ChangeAlphaActionRunnable((PropertyActionTarget)actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("changeAlpha")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
								
							// toAlpha must be a long function; its result is clamped to 0..100
							// only when a run starts.
							if (attrName.equals("toAlpha")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mToAlphaFunction = mFunction;
							} else if (attrName.equals("duration")) {
								if (isFunction(attrValue)) {
									Function mFunction = Function.getFunction(new StringBuffer(attrValue));
									if (!Function.checkLongFunc(mFunction)) {
										return LivebackScheme.schemeFail(
												"function or condition syntax error " + attrValue,
												xpp.getLineNumber());
									}
									mDurationFunction = mFunction;
								}
							} else if (attrName.equals("interpolator")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (!isValid) {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mInterpolatorName = attrValue;
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());
							}
						}
						DebugInfo.logScheme("[ChangeAlphaActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[ChangeAlphaActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("changeAlpha")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;		
		}

		private class ChangeAlphaActionRunnable extends AnimationActionRunnable {
			
			private PropertyActionTarget mPropertyActionTarget;
			private int mFromAlpha;
			private int mToAlpha;
			
			public ChangeAlphaActionRunnable(PropertyActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				setInterpolator(mInterpolatorName);
				mPropertyActionTarget = actionTarget;	
			}
			
			@Override
			protected void onStart() {				
				// The starting alpha comes from the target at start time, not from the scheme, so
				// a fade continues from whatever alpha is current.
				mFromAlpha = mPropertyActionTarget.getAlpha();					
				// toAlpha is a percentage, clamped to 0..100, as the target's alpha is.
				mToAlpha = (int) (java.lang.Math.max(java.lang.Math.min(mToAlphaFunction.evaluateLong(mPropertyActionTarget), 100), 0));
				
				if (mDurationFunction != null) {
					mDuration = mDurationFunction.evaluateLong(mActionTarget);
				} else {
					if (mBaseDistance < 0) {
						mDuration = mBaseDuration;	 
					} else {	
						// アルファ値のエフェクト速度一定据え置きのため变化したアルファ値分の比率を再演算にて再取得する
						int distance = Math.abs(mFromAlpha - mToAlpha);
						// The duration scales with the size of the alpha change. Fading from 100
						// to 50 with "100:1000" gives 50 * 1000 / 100 = 500.
						mDuration = (long)((float)(distance * mBaseDuration)  / mBaseDistance);	
					}
				}
				super.onStart();
			}

			@Override
			protected void onStep(float normalize) {
				// The cast truncates toward zero. For example, 20 to 80 at 0.5 gives 20 + 30 = 50,
				// while 80 to 20 at 0.33 gives -19.8, truncated to -19, so the alpha is 61.
				int alpha = (int)((mToAlpha - mFromAlpha) * normalize);
				mPropertyActionTarget.setAlpha(mFromAlpha + alpha);
			}
		}
	}

	/**
	 * Rotates a property target by an angle given by "toAngle". The value is applied in increments
	 * on top of the target's current angle, and the duration may scale with its size.
	 */
	private static class RotateActionItem extends RelativeDurationActionItem {

		private String mInterpolatorName;
		private Function mToAngleFunction;
		
		public RotateActionItem() {
			// do nothing
		}
		
		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("rotate")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
								
							if (attrName.equals("toAngle")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mToAngleFunction = mFunction;
							} else if (attrName.equals("duration")) {
								if (isFunction(attrValue)) {
									Function mFunction = Function.getFunction(new StringBuffer(attrValue));
									if (!Function.checkLongFunc(mFunction)) {
										return LivebackScheme.schemeFail(
												"function or condition syntax error " + attrValue,
												xpp.getLineNumber());
									}
									mDurationFunction = mFunction;
								}
							} else if (attrName.equals("interpolator")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (!isValid) {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mInterpolatorName = attrValue;
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());
							}
						}
						DebugInfo.logScheme("[RotateActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[RotateActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("rotate")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;	
		}

		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			if(!(actionTarget instanceof PropertyActionTarget)) {
				throw new IllegalArgumentException("RotateActionRunnable target's type must be only ObjectActionTarget");
			}
			return new RotateActionRunnable((PropertyActionTarget)actionTarget, this, iterator, handler);
		}

		private class RotateActionRunnable extends AnimationActionRunnable {
			private PropertyActionTarget mPropertyActionTarget;
			private int mTotalAngle;
			private int mCurAngle;
			
			public RotateActionRunnable(PropertyActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				setInterpolator(mInterpolatorName);
				mPropertyActionTarget = actionTarget;
			}

			@Override
			protected void onStart() {
				// The full rotation for this run. onStep adds it gradually to the current angle,
				// so it acts as a rotation amount rather than a final heading.
				mTotalAngle = (int) mToAngleFunction.evaluateLong(mPropertyActionTarget);
				
				if (mDurationFunction != null) {
					mDuration = mDurationFunction.evaluateLong(mActionTarget);
				} else {
					if (mBaseDistance < 0) {
						mDuration = mBaseDuration;	 
					} else {		
						// 実際の角度を再取得
						int distance = mTotalAngle;
						// abs keeps the duration positive for negative angles. For example, -90
						// with "90:600" gives abs(-90 * 600 / 90) = 600 ms.
						mDuration = (long) java.lang.Math.abs(((float)(distance * mBaseDuration) / mBaseDistance));
					}
				}
				// Resetting the applied angle lets each run add its own full rotation again.
				mCurAngle = 0;
				super.onStart();
			}

			@Override
			protected void onStep(float normalize) {
				// Truncated cumulative angle. Only the change since the last step is added to the
				// target's current angle. For example, a total of 90 at 0.5 gives 45; if the
				// target is then at 100, it becomes 145.
				int angle = (int) (mTotalAngle * normalize);
				int curAngle = mPropertyActionTarget.getAngle();
				mPropertyActionTarget.setAngle(angle - mCurAngle + curAngle);
				mCurAngle = angle;
			}
		}
	}
	
	/**
	 * Scales a property target from its scale at start to the value given by "toScale",
	 * interpolating between the two.
	 */
	private static class ScaleActionItem extends RelativeDurationActionItem {

		private String mInterpolatorName;
		private Function mToScaleFunction;
		
		public ScaleActionItem() {
			//do nothing
		}
		
		@Override
		public boolean loadScheme(XmlPullParser xpp,
				AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("scale")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
								
							if (attrName.equals("toScale")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mToScaleFunction = mFunction;
							} else if (attrName.equals("duration")) {
								if (isFunction(attrValue)) {
									Function mFunction = Function.getFunction(new StringBuffer(attrValue));
									if (!Function.checkLongFunc(mFunction)) {
										return LivebackScheme.schemeFail(
												"function or condition syntax error " + attrValue,
												xpp.getLineNumber());
									}
									mDurationFunction = mFunction;
								}
							} else if (attrName.equals("interpolator")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (!isValid) {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mInterpolatorName = attrValue;
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());
							}
						}
						DebugInfo.logScheme("[RotateActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[RotateActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("scale")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;	
		}

		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			if(!(actionTarget instanceof PropertyActionTarget)) {
				throw new IllegalArgumentException("RotateActionRunnable target's type must be only ObjectActionTarget");
			}
			return new ScaleActionRunnable((PropertyActionTarget)actionTarget, this, iterator, handler);
		}

		private class ScaleActionRunnable extends AnimationActionRunnable {

			private PropertyActionTarget mPropertyActionTarget;
			private int mFromScale;
			private int mToScale;
			
			public ScaleActionRunnable(PropertyActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				setInterpolator(mInterpolatorName);
				mPropertyActionTarget = actionTarget;
			}

			@Override
			protected void onStart() {
				// The target scale is evaluated before the current scale is read; both are ints on
				// the target.
				mToScale = (int) mToScaleFunction.evaluateLong(mPropertyActionTarget);
				mFromScale = mPropertyActionTarget.getScale();
				
				if (mDurationFunction != null) {
					mDuration = mDurationFunction.evaluateLong(mActionTarget);
				} else {
					if (mBaseDistance < 0) {
						mDuration = mBaseDuration;	 
					} else {		
						// 実際の拡縮値を再取得
						int distance = java.lang.Math.abs(mToScale);
						// The distance here is the absolute target scale, not the change from
						// mFromScale. For example, toScale 200 with "100:500" gives 1000 ms
						// whatever the starting scale.
						mDuration = (long) java.lang.Math.abs(((float)(distance * mBaseDuration) / mBaseDistance));
					}
				}
				super.onStart();
			}

			@Override
			protected void onStep(float normalize) {
				// The interpolation is computed in float and truncated once. For example, 100 to
				// 150 at 0.5 gives 125.
				float scale = mFromScale + (mToScale - mFromScale) * normalize;
				mPropertyActionTarget.setScale((int)scale);
			}
		}
	}
	
	/**
	 * Swaps an image target's picture for a theme image using a named transition effect. The image
	 * is loaded once during loadScheme and reused by every run.
	 */
	private static class ChangeImageActionItem extends ActionItem {

		/**
		 * Always parsed as a function here; there is no "distance:duration" form for this action.
		 */
		private Function mDurationFunction;
		private String mEffectName = null;
		/**
		 * True only when "direction" is "left"; it is passed to the target together with the
		 * effect.
		 */
		private boolean mToLeft = false;
		private String mInterpolatorName = null;
		/**
		 * Loaded from the theme package at parse time and shared by every runnable of this item.
		 */
		private BitmapDrawable mToImage;
		private String mImageName;
		
		public ChangeImageActionItem() {
			//do nothing
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			if (!(actionTarget instanceof ImageActionTarget)) {
				throw new IllegalArgumentException("ChangeImageActionRunnable target's type must be ObjectActionTarget");
			}
			return new ChangeImageActionRunnable((ImageActionTarget) actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("changeImage")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
								
							if (attrName.equals("toImage")) {
								// The image path is resolved under "metainfo/liveback/" within the
								// theme package, and the result is cast to BitmapDrawable; a null
								// result fails the scheme.
								mToImage = (BitmapDrawable) themePack.getThemedDrawableLiveback("metainfo/liveback/" + attrValue, true, false);
								if (mToImage == null) {
									return LivebackScheme.schemeFail(
											"resource not found " + attrValue,
											xpp.getLineNumber());
								}
								mImageName = attrValue;
								// The bounds are set to the image's intrinsic size so that it
								// draws at its natural size.
								mToImage.setBounds(0, 0, mToImage.getIntrinsicWidth(), mToImage.getIntrinsicHeight());
							} else if (attrName.equals("duration")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mDurationFunction = mFunction;						
							} else if (attrName.equals("effect")) {
								if (!Effect.isValidEffect(attrValue)) {
									return LivebackScheme.schemeFail("invalid attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mEffectName = attrValue;
							} else if (attrName.equals("interpolator")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (!isValid) {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mInterpolatorName = attrValue;
							} else if (attrName.equals("direction")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_DIRECTION_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_DIRECTION_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (isValid) {
									// Only values listed in PROPERTY_DIRECTION_TYPE_VALUE are
									// accepted; any accepted value other than "left" leaves
									// mToLeft false.
									mToLeft = attrValue.equals("left");
								} else {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());	
							}
						
						}
						DebugInfo.logScheme("[ChangeImageActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[ChangeImageActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("changeImage")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		// Unlike most loaders here, these catch blocks return at once, so the effect
	    		// default below is skipped on parse errors.
	    		return LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	return LivebackScheme.schemeFail("unknown error");
	    	}
			// Reached only when the loop breaks at the closing tag, so a successfully parsed
			// element without "effect" uses "dissolve".
			if (mEffectName == null) {
				mEffectName = "dissolve";
			}
			return ret;		
		}
		
		@Override
		public void recycle() {
			super.recycle();
		}

		private class ChangeImageActionRunnable extends AnimationActionRunnable {

			private ImageActionTarget mImageActionTarget;
			/**
			 * A field initializer, so it runs after the super(...) call and before the constructor
			 * body. It is therefore ready for setNormalize(0f), using whichever effect name
			 * loadScheme stored.
			 */
			private final Effect mTransitionEffect = Effect.getEffect(mEffectName);
			
			public ChangeImageActionRunnable(ImageActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				// The effect starts at progress 0, so nothing of the transition shows before
				// onStart attaches it.
				mTransitionEffect.setNormalize(0f);
				mImageActionTarget = actionTarget;
				// The duration is evaluated once, when the runnable is built, rather than in
				// onStart as the animated property actions do.
				mDuration = mDurationFunction.evaluateLong(mActionTarget);
				setInterpolator(mInterpolatorName);			
			}

			@Override
			protected void onStart() {
				// ToImageを設定
				mImageActionTarget.setToImage(mToImage, mImageName);
				// 遷移画像を設定
				mImageActionTarget.setEffect(mTransitionEffect, mToLeft);
				// The new image and effect are handed to the target before the base start, so the
				// first step already has something to draw.
				super.onStart();
			}

			@Override
			protected void onStep(float normalize) {
				mTransitionEffect.setNormalize(normalize);	
				// At full progress the new image becomes the target's own image and the effect is
				// removed; without this the target would keep drawing through the transition.
				if(normalize >= 1f) {
					mImageActionTarget.setImage(mToImage);
					mImageActionTarget.setEffect(null, true);
				}
			}
		}
	}
	
	/**
	 * Switches a page target to another page through a transition effect and direction. The page
	 * name is passed on without checking here; setToPage decides during onPrepare whether it
	 * exists.
	 */
	private static class ChangePageActionItem extends ActionItem {

		private String mToPage;
		private Function mDurationFunction;
		private String mInterpolatorName;
		/**
		 * Defaults to "none" when the element has no "effect" attribute; otherwise it must pass
		 * Effect.isValidEffect.
		 */
		private String mEffectType = "none";
		private boolean mToLeft = false;
		
		public ChangePageActionItem() {
			// do nothing
		}
		
		@Override
		public boolean loadScheme(XmlPullParser xpp,
				AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("changePage")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						
						for (int i=0 ; i<attrCount ; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							
							if (attrName.equals("toPage")) {
								// The name is stored as written, even when empty; nothing here
								// checks it.
								mToPage = attrValue;
							} else if (attrName.equals("duration")) {
								Function mFunction = Function.getFunction(new StringBuffer(attrValue));
								if (!Function.checkLongFunc(mFunction)) {
									return LivebackScheme.schemeFail(
											"function or condition syntax error " + attrValue,
											xpp.getLineNumber());
								}
								mDurationFunction = mFunction;						
							} else if (attrName.equals("effect")) {
								if (!Effect.isValidEffect(attrValue)) {
									return LivebackScheme.schemeFail("invalid attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mEffectType = attrValue;
							} else if (attrName.equals("interpolator")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_INTERPOLATOR_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (!isValid) {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
								mInterpolatorName = attrValue;
							} else if (attrName.equals("direction")) {
								boolean isValid = false;
								for (int j = 0; j < LivebackScheme.PROPERTY_DIRECTION_TYPE_VALUE.length; j++) {
									if (attrValue.equals(LivebackScheme.PROPERTY_DIRECTION_TYPE_VALUE[j])) {
										isValid = true;
										break;
									}
								}
								if (isValid) {
									mToLeft = attrValue.equals("left");
								} else {
									return LivebackScheme.schemeFail(
											"unknown attribute value " + attrValue,
											xpp.getLineNumber());
								}
							} else {
								return LivebackScheme.schemeFail(
										"unknown attribute " + attrName,
										xpp.getLineNumber());	
							}
						}
						DebugInfo.logScheme("[ChangePageActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[ChangePageActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("changePage")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			if (!(actionTarget instanceof PageActionTarget)) {
				throw new IllegalArgumentException("ChangePageActionRunnable target's type must be PageActionTarget");
			}
			return new ChangePageActionRunnable((PageActionTarget) actionTarget, this, iterator, handler);
		}

		private class ChangePageActionRunnable extends AnimationActionRunnable {
			private PageActionTarget mPageActionTarget;
			/**
			 * Built from the item's effect name when the runnable is created; its progress is
			 * driven by onStep.
			 */
			private final Effect mTransitionEffect = Effect.getEffect(mEffectType);
			
			public ChangePageActionRunnable(PageActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				mTransitionEffect.setNormalize(0f);
				// The duration is evaluated against the page target when the runnable is built,
				// not when it starts.
				mDuration = mDurationFunction.evaluateLong(actionTarget);
				setInterpolator(mInterpolatorName);
				mPageActionTarget = actionTarget;
			}
			
			@Override
			protected boolean onPrepare() {
				boolean result = super.onPrepare();
				// The non-short-circuit & makes setToPage run even when super.onPrepare returns
				// false, while the result stays false if either returns false.
				result = result & mPageActionTarget.setToPage(mToPage);
				return result;
			}

			@Override
			protected void onStart() {
				// 遷移画像を設定
				mPageActionTarget.setPageChangeEffect(mTransitionEffect, mToLeft);
				// The effect and direction are set before prepareTransition, and both come before
				// super.onStart, so the target can prepare the transition with the effect already
				// in place.
				mPageActionTarget.prepareTransition();
				super.onStart();
			}

			@Override
			protected void onStep(float normalize) {
				// The effect is advanced first and the page target is then told to update, so the
				// update sees the new progress value.
				mTransitionEffect.setNormalize(normalize);
				mPageActionTarget.updateTransition();
			}

			@Override
			protected void onStop() {
				// The base stop runs before endTransition, so the target finishes the transition
				// only after the animation has stopped.
				super.onStop();
				mPageActionTarget.endTransition();
			}
		}
	}
	
	/**
	 * Sets the target's action state to the string result of a function. Only the "toState"
	 * attribute is accepted.
	 */
	private static class ChangeStateActionItem extends ActionItem {

		private Function mToStateFunction = null;
		
		public ChangeStateActionItem() {
			//do nothing
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp,
				AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					if (eventType == XmlPullParser.START_TAG) {
						if (name.equals("changeState")) {
							int attrCount = xpp.getAttributeCount();
							
							for (int i=0 ; i<attrCount ; i++) {
								String attrName = xpp.getAttributeName(i);
								String attrValue = xpp.getAttributeValue(i);
								
								if (attrName.equals("toState")) {
									// An empty toState leaves the function null, and the runnable
									// then changes nothing but still continues through super.run.
									if (attrValue.length() > 0) {
										Function mFunction = Function.getFunction(new StringBuffer(attrValue));
										// The state must come from a string-valued function, so
										// checkStringFunc is used here in place of checkLongFunc.
										if (!Function.checkStringFunc(mFunction)) {
											return LivebackScheme.schemeFail(
													"function or condition syntax error " + attrValue,
													xpp.getLineNumber());
										}
										mToStateFunction = mFunction;
									}
								} else {
									// An unknown attribute gives false directly, without a
									// schemeFail report or a line number.
									return false;
								}
							}
							DebugInfo.logScheme("[ChangeStateActionItem.loadScheme]<"+name+">");
							stack.add(name);
						} else {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[ChangeStateActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("changeState")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;		
		}

		private class ChangeStateActionRunnable extends ActionRunnable {

			public ChangeStateActionRunnable(ActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
			}

			@Override
			public void run() {
				// The function is evaluated twice, once for the log and once for setActionState.
				if (mToStateFunction != null) {
					DebugInfo.logAction("[ChangeStateActionRunnable.run]mToState=" + mToStateFunction.evaluateString(mActionTarget));
					mActionTarget.setActionState(mToStateFunction.evaluateString(mActionTarget));
				}
				super.run();
			}
			
			
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			return new ChangeStateActionRunnable(actionTarget, this, iterator, handler);
		}
	}
	
	/**
	 * Removes an object target. A bare element only; the target must be an ObjectActionTarget.
	 */
	private static class RemoveObjectActionItem extends ActionItem {
		
		public RemoveObjectActionItem() {
			//do nothing
		}
		
		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			// The check guards the cast below; any other target type gets
			// IllegalArgumentException.
			if(!(actionTarget instanceof ObjectActionTarget)) {
				throw new IllegalArgumentException("RemoveObjectActionRunnable target's type must be only ObjectActionTarget");
			}
			return new RemoveObjectActionRunnable((ObjectActionTarget)actionTarget, this, iterator, handler);
		}

		@Override
		public boolean loadScheme(XmlPullParser xpp,
				AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (!name.equals("remove")) {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}					

						DebugInfo.logScheme("[RemoveObjectActionItem.loadScheme]<"+name+">");
						stack.add(name);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[RemoveObjectActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("remove")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		private class RemoveObjectActionRunnable extends ActionRunnable {

			private ObjectActionTarget mObjectActionTarget;
			
			public RemoveObjectActionRunnable(ObjectActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				mObjectActionTarget = actionTarget;
			}

			@Override
			public void run() {
				DebugInfo.logAction("[RemoveObjectActionRunnable.run]");
				// The target is removed first, and super.run follows.
				mObjectActionTarget.remove();
				super.run();
			}
		}
	}

	/**
	 * Creates a named object on a page target at a position given by the left and top functions.
	 */
	private static class CreateObjectActionItem extends ActionItem {
		
		private String mObjName;
		private Function mFunctionX;
	    private Function mFunctionY;

	    public CreateObjectActionItem() {
			// do nothing
		}
	    
		@Override
		public boolean loadScheme(XmlPullParser xpp,
				AbstractThemePackage themePack) {
			boolean ret = false;
	    	ArrayList<String> stack = new ArrayList<String>();
	    	try {
				for (; ; xpp.next()) {
					int eventType = xpp.getEventType();
					String name = xpp.getName();
					
					if (eventType == XmlPullParser.START_TAG) {
						if (name.equals("create")) {
							int attrCount = xpp.getAttributeCount();
							
							for (int i=0 ; i<attrCount ; i++) {
								String attrName = xpp.getAttributeName(i);
								String attrValue = xpp.getAttributeValue(i);
									
								if (attrName.equals("name")) {
									// The name is stored as written; any "name", "left" or "top"
									// attribute that appears again replaces the earlier value.
									mObjName = attrValue;
								} else if (attrName.equals("left")) {
									Function mFunction = Function.getFunction(new StringBuffer(attrValue));
									if (!Function.checkLongFunc(mFunction)) {
										return LivebackScheme.schemeFail(
												"function or condition syntax error " + attrValue,
												xpp.getLineNumber());
									}
									mFunctionX = mFunction;
								} else if (attrName.equals("top")) {
									Function mFunction = Function.getFunction(new StringBuffer(attrValue));
									if (!Function.checkLongFunc(mFunction)) {
										return LivebackScheme.schemeFail(
												"function or condition syntax error " + attrValue,
												xpp.getLineNumber());
									}
									mFunctionY = mFunction;
								} else {
									// As in changeState, an unknown attribute gives false without
									// a schemeFail report.
									return false;
								}
							}
							DebugInfo.logScheme("[CreateObjectActionItem.loadScheme]<"+name+">");
							stack.add(name);
						} else {
							return LivebackScheme.schemeFail("unknown element " + name,
									xpp.getLineNumber());
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = stack.get(stack.size() - 1);
						DebugInfo.logScheme("[CreateObjectActionItem.loadScheme]</"+xpp.getName()+">");
						if (tag.equals(xpp.getName())) {
							stack.remove(stack.size() - 1);
							if (tag.equals("create")) {
								ret = true;
								break;
							}
						} else {
							return LivebackScheme.schemeFail("invalid scheme",
									xpp.getLineNumber());
						}
					}
				}
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
	    		ret = LivebackScheme.schemeFail("unknown error");
	    	} catch (IOException e) {
		    	e.printStackTrace();
		    	ret = LivebackScheme.schemeFail("unknown error");
	    	}
			return ret;
		}

		@Override
		protected ActionRunnable createActionRunnable(ActionTarget actionTarget,
				Iterator<ActionItem> iterator, Handler handler) {
			// Objects are created through a page, so only a PageActionTarget is accepted here.
			if(!(actionTarget instanceof PageActionTarget)) {
				throw new IllegalArgumentException("CreateObjectActionRunnable target's type must be only PageActionTarget");
			}
			return new CreateObjectActionRunnable((PageActionTarget)actionTarget, this, iterator, handler);
		}

		private class CreateObjectActionRunnable extends ActionRunnable {

			private PageActionTarget mPageActionTarget;
			
			public CreateObjectActionRunnable(PageActionTarget actionTarget,
					ActionItem actionItem, Iterator<ActionItem> iterator,
					Handler handler) {
				super(actionTarget, actionItem, iterator, handler);
				mPageActionTarget = actionTarget;
			}

			@Override
			public void run() {
				DebugInfo.logAction("[CreateObjectActionRunnable.run]");
				// The position is evaluated against the page target at run time and narrowed from
				// long to int.
				int x = (int) mFunctionX.evaluateLong(mPageActionTarget);
				int y = (int) mFunctionY.evaluateLong(mPageActionTarget);
				// The object is created before super.run, so it already exists by the time the
				// base class continues.
				mPageActionTarget.createObject(mObjName, x, y);
				super.run();
			}
		}
	}
}
