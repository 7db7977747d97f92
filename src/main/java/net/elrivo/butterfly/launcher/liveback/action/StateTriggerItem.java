/*
 * Parses a <stateTrigger> element, with its name, enable and state attributes and nested <do>
 * children, and answers whether a given state string matches the one it was loaded with.
 * loadScheme must start with the parser on the <stateTrigger> start tag. It pushes that tag and
 * passes each <do> to TriggerItem.loadScheme. It returns true when the matching close tag is
 * reached.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StateTriggerItem extends TriggerItem {
	/**
	 * Compared by exact, case-sensitive equality in isState.
	 */
	private String mState;

	public StateTriggerItem(Actioner actioner) {
		super(actioner);
	}

	/**
	 * mState is set only by a "state" attribute. If the element had none, mState is null and this
	 * call returns false.
	 */
	public boolean isState(String state) {
		return mState != null && mState.equals(state);
	}

	@Override
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage theme) {
		boolean result;
		ArrayList<String> tagHistoryList = new ArrayList<String>();

		try {
			while (true) {
				int event = xpp.getEventType();
				String elemTag = xpp.getName();

				if (event == XmlPullParser.START_TAG) {
					if (elemTag.equals("stateTrigger")) {
						int attrLen = xpp.getAttributeCount();
						for (int i = 0; i < attrLen; ++i) {
							String key = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);

							if (key.equals("name")) {
								if (value.length() > 0)
									mTriggerId = value;

							} else if (key.equals("enable")) {
								mEnabled = Boolean.parseBoolean(value);

							} else if (key.equals("state")) {
								// Any value is taken as is, including an empty string, which
								// isState then matches only against "".
								mState = value;

							} else {
								// Attributes other than name, enable and state fail the load at
								// once, leaving any fields already read in place.
								return LivebackScheme.schemeFail("unknown attribute " + key, xpp.getLineNumber());
							}
						}

						DebugInfo.logScheme("[StateTriggerItem.loadScheme]<" + elemTag + ">");
						tagHistoryList.add(elemTag);

					} else if (elemTag.equals("do")) {
						String prev = tagHistoryList.get(tagHistoryList.size() - 1);
						// A <do> is valid only directly inside <stateTrigger>, which must be the
						// stack top.
						if (prev.equals("stateTrigger") == false) {
							// 不正な形式のスキーマ
							result = LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
							break;
						}

						// super class に do 処理を依頼
						result = super.loadScheme(xpp, theme);
						// The parser is left on </do>, which the next() below steps past without
						// touching the stack.
						if (result == false)
							break;

					} else {
						// 不明なタグが存在
						result = LivebackScheme.schemeFail("unknown element " + elemTag, xpp.getLineNumber());
						break;
					}

				} else if (event == XmlPullParser.END_TAG) {
					String prev = tagHistoryList.get(tagHistoryList.size() - 1);
					DebugInfo.logScheme("[StateTriggerItem.loadScheme]</" + xpp.getName() + ">");

					// A close tag that differs from the stack top means mismatched nesting and
					// fails the load.
					if (prev.equals(xpp.getName())) {
						tagHistoryList.remove(tagHistoryList.size() - 1);

						if (prev.equals("stateTrigger")) {
							result = true;
							break;
						}
					} else {
						// 不正な形式のスキーマ
						DebugInfo.logScheme("[StateTriggerItem.loadScheme]" + "loadScheme : not match tag!");
						result = LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						break;
					}
				}

				xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = LivebackScheme.schemeFail("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			result = LivebackScheme.schemeFail("unknown error");
		}

		return result;
	}
}
