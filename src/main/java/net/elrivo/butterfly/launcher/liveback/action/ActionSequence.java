/*
 * Holds one ordered list of ActionItems parsed from an <actionSequence> element; ActionManager
 * reads the list directly and passes it on to the Actioner. loadScheme starts on the
 * <actionSequence> start tag and creates an item for each child element through
 * ActionItem.createActionItem. It lets that item parse itself and stops on the closing tag.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ActionSequence {
    /**
     * Package-private so ActionManager can hand it out. Items stay in document order.
     */
    ArrayList<ActionItem> mActionItemList = new ArrayList<ActionItem>();

    /**
     * The list is emptied, not replaced, so anyone still holding it sees it empty.
     */
    public void recycle() {
        for (ActionItem actionItem : mActionItemList) {
            actionItem.recycle();
        }
        mActionItemList.clear();
    }


    public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
        ArrayList<String> nameStack = new ArrayList<String>();
        try {
            while (true) {
                int eventType = xpp.getEventType();
                String name = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equals("actionSequence")) {
                        DebugInfo.logScheme("[ActionSequence.loadScheme]<" + name + ">");
                        nameStack.add(name);
                    } else {
                        // A child element is accepted only while the innermost open tag is
                        // actionSequence.
                        if (!nameStack.get(nameStack.size() - 1).equals("actionSequence")) {
                            return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
                        }
                        ActionItem actionItem = ActionItem.createActionItem(name);
                        DebugInfo.logScheme("[ActionSequence.loadScheme]actionItem=" + actionItem);
                        // A tag name that createActionItem does not recognise yields null and
                        // fails the load.
                        if (actionItem == null) {
                            return LivebackScheme.schemeFail("invalid actionItem " + name, xpp.getLineNumber());
                        }
                        // The parser then advances with next(), so the item's loader has to stop
                        // on its own end tag. Otherwise that end tag reaches the stack check
                        // below, mismatches and fails the load.
                        if (!actionItem.loadScheme(xpp, atp)) {
                            return false;
                        }
                        mActionItemList.add(actionItem);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String lastTag = nameStack.get(nameStack.size() - 1);
                    DebugInfo.logScheme("[ActionSequence.loadScheme]</" + xpp.getName() + ">");
                    if (!lastTag.equals(xpp.getName())) {
                        DebugInfo.logScheme("[ActionSequence.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
                    }
                    nameStack.remove(nameStack.size() - 1);
                    if (lastTag.equals("actionSequence")) {
                        break;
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

        return true;
    }

}
