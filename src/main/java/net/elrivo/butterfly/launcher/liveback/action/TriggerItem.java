/*
 * Base type for the trigger elements of a liveback scheme, holding the trigger id, its enabled
 * flag, the actioner it works on and the <do> items read from the scheme. createTriggerItem picks
 * the subclass from the element name. Each subclass parses its own element and calls loadScheme
 * here for every nested <do>. When the trigger fires, getDoItemList filters the stored items by
 * their conditions.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class TriggerItem {
	protected String              mTriggerId;
	/**
	 * Filled only by loadScheme, in scheme order, with items that parsed successfully.
	 */
	protected ArrayList<DoItem>   mDoItemList = new ArrayList<DoItem>();
	protected boolean             mEnabled    = true;
	protected Actioner            mActioner;

	public TriggerItem(Actioner actioner) {
		mActioner = actioner;
	}

	// Returns the do items whose condition holds for this trigger's actioner, or null if none.
	public ArrayList<DoItem> getDoItemList() {
		ArrayList<DoItem> retDoItemList = null;

		for (DoItem doItem : mDoItemList) {
			Function condition = doItem.mCondition;
			// An item with no condition always passes; one with a condition passes only when it
			// evaluates true for the actioner's target. The list is created lazily, so callers get
			// null, not an empty list, when nothing matches.
			if (!(condition != null && condition.evaluateBoolean(mActioner.getActionTarget()) == false)) {
				if (retDoItemList == null) retDoItemList = new ArrayList<DoItem>();
				retDoItemList.add(doItem);
			}
		}

		return retDoItemList;
	}

	// Returns the do items whose condition holds for the given actioner, or null if none.
	public ArrayList<DoItem> getDoItemList(Actioner actioner) {
		ArrayList<DoItem> retDoItemList = null;

		for (DoItem doItem : mDoItemList) {
			Function condition = doItem.mCondition;
			// Same filter as above, evaluated against the given actioner's target instead of
			// mActioner's.
			if (!(condition != null && condition.evaluateBoolean(actioner.getActionTarget()) == false)) {
				if (retDoItemList == null) retDoItemList = new ArrayList<DoItem>();
				retDoItemList.add(doItem);
			}
		}

		return retDoItemList;
	}

	/**
	 * The parser must sit on a <do> start tag; any other event or element fails, and a DoItem that
	 * fails to load is not added.
	 */
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage theme) {
		boolean result;

		try {
			int event = xpp.getEventType();
			String elemTag = xpp.getName();

			if (event == XmlPullParser.START_TAG) {
				if (elemTag.equals("do")) {
					DoItem doItem = new DoItem();

					result = doItem.loadScheme(xpp, theme);
					if (result) {
						mDoItemList.add(doItem);
					}

				} else {
					// 不明な名があった場合
					result = LivebackScheme.schemeFail("unknown element " + elemTag, xpp.getLineNumber());
				}

			} else {
				// 必ず《do》が指定されるはず
				// 他の場合はエラー
				result = LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = LivebackScheme.schemeFail("unknown error");
		}

		return result;
	}

	static public TriggerItem createTriggerItem(Actioner actioner, String elemTag) {
		TriggerItem trigger = null;

		if (elemTag.equals("touchTrigger")) {
			trigger = new TouchTriggerItem(actioner);

		} else if (elemTag.equals("stateTrigger")) {
			trigger = new StateTriggerItem(actioner);

		} else if (elemTag.equals("timeTrigger")) {
			trigger = new TimeTriggerItem(actioner);

		} else if (elemTag.equals("focusTrigger")) {
			trigger = new FocusTriggerItem(actioner);

		} else if (elemTag.equals("dateTrigger")) {
			trigger = new DateTriggerItem(actioner);
		}

		// Any other name, systemTrigger included, gives null, so callers must check the result.
		return trigger;
	}

	static public boolean isTrigger(String elemTag) {
		// A null name returns false instead of throwing.
		if (elemTag != null &&
				(elemTag.equals("touchTrigger") || elemTag.equals("stateTrigger") ||
				 elemTag.equals("timeTrigger")  || elemTag.equals("focusTrigger") ||
				 elemTag.equals("systemTrigger") || elemTag.equals("dateTrigger")
				 )
		) {
			return true;
		}

		return false;
	}
}
