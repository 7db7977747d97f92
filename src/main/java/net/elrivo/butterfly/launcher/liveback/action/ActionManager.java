/*
 * Parses <action> elements of a scheme into lists of ActionSequence objects stored under the
 * action's name, and later hands a sequence's items to an Actioner. loadScheme starts with the
 * parser on an <action> start tag and passes each <actionSequence> child to
 * ActionSequence.loadScheme. getActionSequenceList looks the stored lists up again. The post
 * methods wrap a sequence's item list in an ApplyActionRunnable and queue it on one shared
 * Handler, so the Actioner receives the items on that Handler's thread and not inside the caller.
 * recycle releases every stored sequence and empties the map.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionManager {
    /**
     * Keyed by the action's name attribute. A value is null when the action had no actionSequence
     * child, because loadScheme then stores a list it never created.
     */
    private HashMap<String, ArrayList<ActionSequence>> mActionSequenceMap;
    /**
     * Created on the first post call, so it binds to the Looper of the thread that posts first,
     * and every later runnable runs there.
     */
    private Handler mHandler;

    public ActionManager() {
        mActionSequenceMap = new HashMap<String, ArrayList<ActionSequence>>();
        mHandler = null;
    }

    /**
     * Sequences are recycled before the map is cleared. Afterwards every lookup returns null until
     * schemes are loaded again.
     */
    public void recycle() {
        Collection<ArrayList<ActionSequence>> c = mActionSequenceMap.values();
        Iterator<ArrayList<ActionSequence>> itr = c.iterator();
        while(itr.hasNext()) {
            ArrayList<ActionSequence> actionSequenceList = itr.next();
            if (actionSequenceList != null) {
                for (ActionSequence actionSequence : actionSequenceList) {
                    actionSequence.recycle();
                }
            }
        }
        mActionSequenceMap.clear();
    }

    /**
     * Returns null both for an unknown name and for an action declared without any actionSequence,
     * so callers must check for null before iterating.
     */
    public ArrayList<ActionSequence> getActionSequenceList(String actionName) {
        return mActionSequenceMap.get(actionName);
    }

    /**
     * Returns false on any scheme error. nameStack only ever holds action entries, and each child
     * sequence is parsed by ActionSequence.loadScheme, which consumes the parser up to that
     * sequence's own end tag.
     */
    public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
        ArrayList<String> nameStack = new ArrayList<String>();
        ArrayList<ActionSequence> actionSequenceList = null;
        String actionName = null;
        try {
            while (true) {
                int eventType = xpp.getEventType();
                String name = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equals("action")) {
                        int attrCount = xpp.getAttributeCount();
                        for (int i = 0 ; i < attrCount ; i++) {
                            String attrName = xpp.getAttributeName(i);
                            String attrValue = xpp.getAttributeValue(i);
                            // "name" is the only accepted attribute; any other attribute fails the
                            // whole load at once.
                            if (attrName.equals("name")) {
                                actionName = attrValue;
                            } else {
                                return LivebackScheme.schemeFail("unknown attribute " + attrName ,xpp.getLineNumber());
                            }
                        }
                        DebugInfo.logScheme("[ActionManager.loadScheme]<" + name + ">");
                        nameStack.add(name);
                    } else if (name.equals("actionSequence")) {
                        // An actionSequence is accepted only while the innermost open tag is
                        // action.
                        if (!nameStack.get(nameStack.size() - 1).equals("action")) {
                            return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
                        }
                        ActionSequence actionSequence = new ActionSequence();
                        // The sequence's loader has already reported its error, so false is passed
                        // straight up.
                        if (!actionSequence.loadScheme(xpp, atp)) {
                            return false;
                        }
                        if (actionSequenceList == null) {
                            actionSequenceList = new ArrayList<ActionSequence>();
                        }
                        actionSequenceList.add(actionSequence);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Start tags other than action and actionSequence are never pushed. Their end
                    // tag, which the parser also reports for an empty element, therefore
                    // mismatches the top of the stack and fails the load.
                    String lastTag = nameStack.get(nameStack.size() - 1);
                    DebugInfo.logScheme("[ActionManager.loadScheme]</" + xpp.getName() + ">");
                    if (!lastTag.equals(xpp.getName())) {
                        DebugInfo.logScheme("[ActionManager.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
                    }
                    nameStack.remove(nameStack.size() - 1);
                    // The loop exits before next(), leaving the parser on </action>.
                    if (lastTag.equals("action")) {
                        break;
                    }
                }
                xpp.next();
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        }
        catch (IOException e) {
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        }

        // The duplicate check runs after parsing, so a repeated name still consumes the element.
        // An action without a name attribute is parsed, then dropped, and true is still returned.
        if (actionName != null) {
            if (mActionSequenceMap.containsKey(actionName)) {
                return LivebackScheme.schemeFail("action " + actionName + " already defined");
            }
            mActionSequenceMap.put(actionName, actionSequenceList);
        }

        return true;
    }

    public void postActionSequence(Actioner targetActioner, ActionSequence actionSequence, int x, int y) {
        ApplyActionRunnable applyActionRunnable =
                new ApplyActionRunnable(targetActioner, actionSequence.mActionItemList, x, y);
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.post(applyActionRunnable);
    }

    public void postActionSequence(Actioner targetActioner, ActionSequence actionSequence, long elapsedSecond) {
        ApplyActionRunnable applyActionRunnable =
                new ApplyActionRunnable(targetActioner, actionSequence.mActionItemList, elapsedSecond);
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.post(applyActionRunnable);
    }

    /**
     * A null target makes the queued call do nothing.
     */
    private void applyActionList(Actioner targetActioner, ArrayList<ActionItem> actionItemList, int x, int y) {
        if (targetActioner != null) {
            targetActioner.applyAction(actionItemList, x, y);
        }
    }

    private void applyActionList(Actioner targetActioner, ArrayList<ActionItem> actionItemList, long elapsedSecond) {
        if (targetActioner != null) {
            targetActioner.applyAction(actionItemList, elapsedSecond);
        }
    }

    private class ApplyActionRunnable implements Runnable {
        Actioner mTargetActioner;
        ArrayList<ActionItem> mActionItemList;
        int mX;
        int mY;
        long mElapsedSecond;
        /**
         * true selects the x/y overload of applyActionList in run; false selects the
         * elapsed-second overload.
         */
        boolean mCoordType;


        public ApplyActionRunnable(Actioner targetActioner, ArrayList<ActionItem> actionItemList, int x, int y) {
            mTargetActioner = targetActioner;
            mActionItemList = actionItemList;
            mX = x;
            mY = y;
            mCoordType = true;
        }


        public ApplyActionRunnable(Actioner targetActioner, ArrayList<ActionItem> actionItemList, long elapsedSecond) {
            mTargetActioner = targetActioner;
            mActionItemList = actionItemList;
            mElapsedSecond = elapsedSecond;
            mCoordType = false;
        }

        @Override
        public void run() {
            if (mCoordType) {
                applyActionList(mTargetActioner, mActionItemList, mX, mY);
            } else {
                applyActionList(mTargetActioner, mActionItemList, mElapsedSecond);
            }
        }
    }

}
