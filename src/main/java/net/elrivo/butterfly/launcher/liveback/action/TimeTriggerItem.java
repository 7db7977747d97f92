/*
 * Holds a daily time window read from the "from" and "to" attributes of a <timeTrigger> element as
 * hour and minute pairs, and tests a clock time against it. loadScheme parses the element and its
 * nested <do> children like the other triggers, then sets mTermOver when the window wraps past
 * midnight. isTriggerTime matches only the exact start minute, while isTerm tells whether a time
 * lies inside the window with both ends included. Both read fields that loadScheme fills.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimeTriggerItem extends TriggerItem {
	private int mFromHour;
	private int mFromMinute;
	private int mToHour;
	private int mToMinute;
	/**
	 * True when "to" is earlier than "from", e.g. 22:00 to 06:00; isTerm then reads the window as
	 * running from hour 22 to hour 30.
	 */
	private boolean mTermOver = false;

	public TimeTriggerItem(Actioner actioner) {
		super(actioner);
	}

	public boolean isTriggerTime(Time nowTime) {
		// Seconds are ignored, so for from="07:30" this holds from 07:30:00 through 07:30:59.
		return (nowTime.hour == mFromHour && nowTime.minute == mFromMinute);
	}

	public boolean isTerm(Time nowTime) {
		// For an overnight window the end hour moves into the next day. Example 22:00–06:00 gives
		// an end hour of 30. At 02:30 nowHour 2 is before 22 and becomes 26, inside, so the result
		// is true. At 12:00 it becomes 36, past 30:00, so false. At 23:00 it stays 23 and is
		// inside.
		int hour = (!mTermOver ? mToHour : mToHour + 24);
		int nowHour = nowTime.hour;
		if (mTermOver && (nowTime.hour < mFromHour
				|| (nowTime.hour == mFromHour && nowTime.minute < mFromMinute)
				|| nowTime.hour > 24)) nowHour += 24;
		int nowMinute = nowTime.minute;

		// The time is outside when it is before the start minute or after the end minute; for
		// 09:00–17:30, both 09:00 and 17:30 are inside and 17:31 is not.
		return !(
				(nowHour <= mFromHour && (nowHour != mFromHour || nowMinute < mFromMinute)) ||
				(nowHour >= hour && (nowHour != hour || nowMinute > mToMinute))
				);
	}

	@Override
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage theme) {
		ArrayList<String> tagHistoryList = new ArrayList<String>();

		try {
			while (true) {
				int event = xpp.getEventType();
				String elemTag = xpp.getName();

				if (event == XmlPullParser.START_TAG) {
					if (elemTag.equals("timeTrigger")) {
						int attrLen = xpp.getAttributeCount();
						for (int i = 0; i < attrLen; ++i) {
							String key = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);

							if (key.equals("name")) {
								if (value.length() > 0)
									mTriggerId = value;

							} else if (key.equals("enable")) {
								mEnabled = Boolean.parseBoolean(value);

							} else if (key.equals("from")) {
								// The value is split at the first colon, so "7:05" gives hour 7
								// and minute 5; a value with no colon or a non-numeric part fails.
								int div = value.indexOf(":");
								if (div < 0 || div == value.length()) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

								try {
									mFromHour = Integer.parseInt(value.substring(0, div));
									mFromMinute = Integer.parseInt(value.substring(div+1));
								} catch (NumberFormatException e) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

								if (mFromHour < 0 || mFromHour > 24) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

								if (mFromMinute < 0 || mFromMinute > 60) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

							} else if (key.equals("to")) {
								int div = value.indexOf(":");
								if (div < 0 || div == value.length()) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

								try {
									mToHour = Integer.parseInt(value.substring(0, div));
									mToMinute = Integer.parseInt(value.substring(div+1));
								} catch (NumberFormatException e) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

								if (mToHour < 0 || mToHour > 24) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

								if (mToMinute < 0 || mToMinute > 60) {
									return LivebackScheme.schemeFail("invalid attribute value " + value, xpp.getLineNumber());
								}

							} else {
								return LivebackScheme.schemeFail("unknown attribute " + key, xpp.getLineNumber());
							}
						}

						DebugInfo.logScheme("[TimeTriggerItem.loadScheme]<" + elemTag + ">");
						tagHistoryList.add(elemTag);

					} else if (elemTag.equals("do")) {
						String prev = tagHistoryList.get(tagHistoryList.size() - 1);
						if (prev.equals("timeTrigger") == false) {
							// 不正な形式のスキーマ
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						}

						// super class に do 処理を依頼
						if (super.loadScheme(xpp, theme) == false)
							return false;

					} else {
						// 不明なタグが存在
						return LivebackScheme.schemeFail("unknown element " + elemTag, xpp.getLineNumber());
					}

				} else if (event == XmlPullParser.END_TAG) {
					String prev = tagHistoryList.get(tagHistoryList.size() - 1);
					DebugInfo.logScheme("[TimeTriggerItem.loadScheme]</" + xpp.getName() + ">");

					if (prev.equals(xpp.getName())) {
						tagHistoryList.remove(tagHistoryList.size() - 1);

						if (prev.equals("timeTrigger")) {
							break;
						}
					} else {
						// 不正な形式のスキーマ
						DebugInfo.logScheme("[TimeTriggerItem.loadScheme]" + "loadScheme : not match tag!");
						return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
					}
				}

				xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		}

		// the term crosses midnight when it ends before it starts
		if (mToHour < mFromHour) {
			mTermOver = true;

		} else if (mToHour == mFromHour) {
			// Equal start and end times leave mTermOver false, so the window is that single
			// minute.
			if (mToMinute < mFromMinute) {
				mTermOver = true;
			}
		}

		return true;
	}
}
