/*
 * Parses a <touchTrigger> element into an optional screen rectangle plus nested <do> children, and
 * exposes the rectangle through getTouchRegion. loadScheme must start with the parser on the
 * <touchTrigger> start tag. It reads the attributes, builds the region and pushes the tag. Each
 * <do> goes to TriggerItem.loadScheme, and the call returns true on the matching close tag.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TouchTriggerItem extends TriggerItem {
	private boolean mFullRegion = false;
	/**
	 * Stays null until loadScheme sees a nonzero width or height.
	 */
	private Rect    mRegion = null;

	public TouchTriggerItem(Actioner actioner) {
		super(actioner);
	}

	public Rect getTouchRegion() {
		// Null means the whole screen, both for a full-region element and for one never loaded.
		return ( mFullRegion ? null : mRegion );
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
					if (elemTag.equals("touchTrigger")) {
						int attrLen = xpp.getAttributeCount();
						// Coordinates default to 0 for any attribute left out, so an element with
						// only width and height places its region at the top left corner.
						int regionLeft = 0;
						int regionTop = 0;
						int regionWidth = 0;
						int regionHeight = 0;
						for (int i = 0; i < attrLen; ++i) {
							String key = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);

							if (key.equals("name")) {
								if (value.length() > 0)
									mTriggerId = value;

							} else if (key.equals("enable")) {
								mEnabled = Boolean.parseBoolean(value);

							} else if (key.equals("left")) {
								// A non-numeric value throws NumberFormatException, caught outside
								// the loop, which fails the load with the current line number.
								regionLeft = Integer.parseInt(value);

							} else if (key.equals("top")) {
								regionTop = Integer.parseInt(value);

							} else if (key.equals("width")) {
								regionWidth = Integer.parseInt(value);

							} else if (key.equals("height")) {
								regionHeight = Integer.parseInt(value);

							} else {
								return LivebackScheme.schemeFail("unknown attribute " + key, xpp.getLineNumber());
							}
						}

						// no size means the whole screen reacts to touch
						if (regionWidth == 0 && regionHeight == 0) {
							mFullRegion = true;
						} else {
							// Rect takes right and bottom edges, so left 10, top 20, width 100,
							// height 50 gives (10, 20, 110, 70); if just one of width and height
							// is 0, that side of the rectangle is empty.
							mRegion = new Rect(regionLeft, regionTop, regionLeft + regionWidth, regionTop + regionHeight);
						}

						DebugInfo.logScheme("[TouchTriggerItem.loadScheme]<" + elemTag + ">");
						tagHistoryList.add(elemTag);

					} else if (elemTag.equals("do")) {
						String prev = tagHistoryList.get(tagHistoryList.size() - 1);
						// A <do> is valid only directly inside <touchTrigger>, which must be the
						// stack top.
						if (prev.equals("touchTrigger") == false) {
							// 不正な形式のスキーマ
							result = LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
							break;
						}

						// super class に do 処理を依頼
						result = super.loadScheme(xpp, theme);
						if (result == false)
							break;

					} else {
						// 不明なタグが存在
						result = LivebackScheme.schemeFail("unknown element " + elemTag, xpp.getLineNumber());
						break;
					}

				} else if (event == XmlPullParser.END_TAG) {
					String prev = tagHistoryList.get(tagHistoryList.size() - 1);
					DebugInfo.logScheme("[TouchTriggerItem.loadScheme]</" + xpp.getName() + ">");

					// The parser is left on </do> after a nested <do> is loaded and next() skips
					// it, so only the trigger's own close tag reaches this check.
					if (prev.equals(xpp.getName())) {
						tagHistoryList.remove(tagHistoryList.size() - 1);

						if (prev.equals("touchTrigger")) {
							result = true;
							break;
						}
					} else {
						// 不正な形式のスキーマ
						DebugInfo.logScheme("[TouchTriggerItem.loadScheme]" + "loadScheme : not match tag!");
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
		} catch (NumberFormatException e) {
			e.printStackTrace();
			result = LivebackScheme.schemeFail("invalid attribute value", xpp.getLineNumber());
		}

		return result;
	}
}
