/*
 * Parses the page style of liveback scheme, where one or more background pages sit inside a
 * transition element that picks the page-change effect. loadScheme walks parser events to the end
 * of the document with a stack of open tag names. trigger and transition must be direct children
 * of liveback and are pushed onto the stack. background must be a direct child of transition and
 * is handed to a new LivebackPage that reads its own subtree. Loaded pages are appended in order,
 * and the drawer starts at page zero, marked multi-page when more than one was loaded.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.liveback.effect.Effect;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PageLivebackDrawer extends CommonLivebackDrawer {

    public PageLivebackDrawer(Context context) {
        super(context);
        super.mLivebackType = "page";
    }

    @Override
    public boolean loadScheme(XmlPullParser parser, AbstractThemePackage themePackage) {
        // Stack of open tag names; the top entry is the parent of the next start tag.
        ArrayList<String> nodeList = new ArrayList<String>();

        String tagName = parser.getName();
        DebugInfo.logScheme("[PageLivebackDrawer.loadScheme]<" + tagName + ">");
        // The first loop pass sees this same start tag with itself as parent and matches none of
        // the branches.
        nodeList.add(tagName);

        try {
            do {
                int eventType = parser.getEventType();
                tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    String parentName = nodeList.get(nodeList.size() - 1);

                    if (tagName.equals("trigger")) { // trigger
                        if (!parentName.equals("liveback")) {
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        } else {
                            // Only type and interval are accepted, and type must be flick. The
                            // interval value is not checked here, and neither attribute is
                            // required, so a trigger with no attributes passes.
                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count; ++i) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);

                                if (attributeName.equals("type")) {
                                    if (!attributeValue.equals("flick")) {
                                        return LivebackScheme.schemeFail("invalid attribute value", parser.getLineNumber());
                                    }
                                } else if (!attributeName.equals("interval")) {
                                    return LivebackScheme.schemeFail("unknown attribute " + attributeName, parser.getLineNumber());
                                }
                            }
                        }

                        // Pushed so the trigger's own end tag matches. Any transition or
                        // background nested inside it then has trigger as parent and fails.
                        DebugInfo.logScheme("[PageLivebackDrawer.loadScheme]<" + tagName + ">");
                        nodeList.add(tagName);
                    } else if (tagName.equals("transition")) { // transition
                        if (!parentName.equals("liveback")) {
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        } else {
                            int attrCount = parser.getAttributeCount();
                            // Exactly one attribute is allowed. It must be named type, and its
                            // value must appear in the allowed transition type list.
                            if (attrCount != 1) {
                                return LivebackScheme.schemeFail("incorrect attribute count", parser.getLineNumber());
                            }

                            String attrName = parser.getAttributeName(0);
                            if (!attrName.equals("type")) {
                                return LivebackScheme.schemeFail("unknown attribute" + attrName, parser.getLineNumber());
                            }

                            String attrValue = parser.getAttributeValue(0);
                            boolean isAttrValueRight = false;
                            for (int i = 0; i < LivebackScheme.PROPERTY_TRANSITION_TYPE_VALUE.length; ++i) {
                                if (attrValue.equals(LivebackScheme.PROPERTY_TRANSITION_TYPE_VALUE[i])) {
                                    isAttrValueRight = true;
                                    break;
                                }
                            }

                            if (!isAttrValueRight) {
                                return LivebackScheme.schemeFail("unknown attribute value " + attrValue, parser.getLineNumber());
                            }

                            // A second transition tag replaces the earlier effect, while pages
                            // from both are kept in one list.
                            mTransitionEffect = Effect.getEffect(attrValue);
                        }

                        DebugInfo.logScheme("[PageLivebackDrawer.loadScheme]<" + tagName + ">");
                        nodeList.add(tagName);
                    } else if (tagName.equals("background")) { // background
                        // Background is not pushed onto the stack. If its end tag reached this
                        // loop it would mismatch the transition on top and fail, so the page
                        // loader has to consume it.
                        if (!parentName.equals("transition")) {
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        } else {
                            LivebackPage page = new LivebackPage(mContext, this);
                            boolean ret = page.loadScheme(parser, themePackage);
                            if (!ret) {
                                return false;
                            } else {
                                mPageList.add(page);
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // A mismatch means the end tag belongs to a tag that was never pushed, such as
                    // an unknown element, and that fails the scheme.
                    String tag = nodeList.get(nodeList.size() - 1);
                    DebugInfo.logScheme("[PageLivebackDrawer.loadScheme]</" + parser.getName() + ">");
                    if (tag.equals(parser.getName())) {
                        nodeList.remove(nodeList.size() - 1);
                    } else {
                        DebugInfo.logScheme("[PageLivebackDrawer.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                    }
                } // (eventType == XmlPullParser.END_TAG)

                // The loop stops only at the end of the document, not at the root's end tag.
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        } catch (IOException e) {
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        }

        // Unlike the object style, any number of pages is accepted. Zero pages still succeeds with
        // index 0.
        mMultiPage = mPageList.size() > 1;
        mCurPageIndex = 0;

        nodeList.clear();
        return true;
    }
}
