/*
 * Parses the object style of liveback scheme into one background page plus an object manager.
 * loadScheme walks parser events from the current start tag to the end of the document. It keeps a
 * stack of open tag names so it can check that background and object sit directly under liveback,
 * and that each end tag closes the innermost open tag. Each background goes to a new LivebackPage
 * and each object to one shared ObjectManager, and both read their subtrees from the same parser.
 * After parsing, more than one page is rejected.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ObjectLivebackDrawer extends CommonLivebackDrawer {

    public ObjectLivebackDrawer(Context context) {
        super(context);
        super.mLivebackType = "object";
    }

    @Override
    public boolean loadScheme(XmlPullParser parser, AbstractThemePackage themePackage) {
        // Stack of open tag names. The top entry is the parent of the next start tag the loop
        // meets.
        ArrayList<String> nodeList = new ArrayList<String>();

        String tagName = parser.getName();
        DebugInfo.logScheme("[ObjectLivebackDrawer.loadScheme]<" + tagName + ">");
        // Seeds the stack with the tag the parser is on. The first START_TAG event is this same
        // tag, so it sees itself as parent and matches neither branch.
        nodeList.add(tagName);

        try {
            do {
                int eventType = parser.getEventType();
                tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    String parentName = nodeList.get(nodeList.size() - 1);

                    if (tagName.equals("background")) { // background
                        if (!parentName.equals("liveback")) {
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        } else {
                            // Background is never pushed onto the stack. If its end tag reached
                            // this loop, it would not match the liveback entry on top and the
                            // scheme would fail, so the page loader has to consume it.
                            LivebackPage page = new LivebackPage(mContext, this);
                            boolean ret = page.loadScheme(parser, themePackage);
                            if (!ret) {
                                return false;
                            } else {
                                mPageList.add(page);
                            }
                        }
                    } else if (tagName.equals("object")) { // object and object type
                        if (!parentName.equals("liveback")) {
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        } else {
                            // Created on the first object tag and reused afterwards, so several
                            // object tags each add one type to the same manager.
                            if (null == mObjManager) {
                                mObjManager = new ObjectManager(mContext, this);
                            }

                            boolean ret = mObjManager.loadScheme(parser, themePackage);
                            if (!ret) {
                                return false;
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // A mismatch means the end tag belongs to a tag that was never pushed, such as
                    // an unknown child, and that fails the scheme.
                    String tag = nodeList.get(nodeList.size() - 1);
                    DebugInfo.logScheme("[ObjectLivebackDrawer.loadScheme]</" + parser.getName() + ">");
                    if (tag.equals(parser.getName())) {
                        nodeList.remove(nodeList.size() - 1);
                    } else {
                        DebugInfo.logScheme("[ObjectLivebackDrawer.loadScheme]not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                    }
                }

                // The loop stops only at the end of the document, not at the root's end tag, so
                // content after the root is still checked.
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

        // Zero pages (no background) passes this check and still sets index 0.
        mMultiPage = mPageList.size() > 1;
        if (mMultiPage) {
            return LivebackScheme.schemeFail("object type liveback have only one page");
        } else {
            mCurPageIndex = 0;
        }

        nodeList.clear();
        return true;
    }

}
