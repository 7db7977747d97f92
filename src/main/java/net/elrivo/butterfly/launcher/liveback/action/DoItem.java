/*
 * Reads one <do> element into a target name, an action name and an optional boolean condition.
 * TriggerItem.loadScheme creates a DoItem when a trigger meets a nested <do> and calls this while
 * the parser sits on that start tag. It keeps the item only if the call returns true, and
 * getDoItemList later reads mCondition to choose which items apply.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final public class DoItem {
	String mTarget;
	String mActionName;
	/**
	 * Null when the element has no "if" attribute; getDoItemList treats a null condition as always
	 * met.
	 */
	Function mCondition;

	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage theme) {
		boolean result;
		ArrayList<String> tagHistoryList = new ArrayList<String>();

		try {
			while(true) {
				int event = xpp.getEventType(); 
				String elemTag = xpp.getName();

				if (event == XmlPullParser.START_TAG) {
					// Any child element inside <do> fails the load, so a <do> may hold nothing but
					// text.
					if (elemTag.equals("do")) {
						// scan attributes.
						int attrLen = xpp.getAttributeCount();
						for (int i = 0; i < attrLen; ++i) {
							String key = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);

							if (key.equals("target")) {
								mTarget = value;

							} else if (key.equals("action")) {
								mActionName = value;

							} else if (key.equals("if")) {
								StringBuffer expr = new StringBuffer(value);
								Function condition = Function.getFunction(expr);
								// The expression must parse to a boolean function; anything else
								// rejects the whole element.
								if (Function.checkBooleanFunc(condition) == false) {
									return LivebackScheme.schemeFail("function or condition syntax error", xpp.getLineNumber());
								}
								mCondition = condition;

							} else {
								return LivebackScheme.schemeFail("unknown attribute " + key, xpp.getLineNumber());
							}
						}

						DebugInfo.logScheme("[DoItem.loadScheme]<" + elemTag + ">");
						tagHistoryList.add(elemTag);

					} else {
						// 不明的tag存在
						result = LivebackScheme.schemeFail("unknown element " + elemTag, xpp.getLineNumber());
						break;
					}

				} else if (event == XmlPullParser.END_TAG) {
					String prev = tagHistoryList.get(tagHistoryList.size() - 1);
					DebugInfo.logScheme("[DoItem.loadScheme]</" + xpp.getName() + ">");

					if (prev.equals(xpp.getName())) {
						tagHistoryList.remove(tagHistoryList.size() - 1);

						if (prev.equals("do")) {
							// The loop stops on the matching </do> without calling next, so the
							// parser is left on that end tag and the calling trigger's own next()
							// steps past it.
							result = true;
							break;
						}
					} else {
						// 不正な形式のスキーマ
						DebugInfo.logScheme("[DoItem.loadScheme]" + "loadScheme : not match tag!");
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
