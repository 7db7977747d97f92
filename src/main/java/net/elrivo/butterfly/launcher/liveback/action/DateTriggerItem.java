/*
 * A trigger bound to a calendar range, parsed from a <dateTrigger> element whose "from" and "to"
 * attributes give month/day pairs. loadScheme reads those attributes, hands each <do> child to
 * TriggerItem.loadScheme, and then decides whether the range wraps past the end of the year.
 * isTerm reads that wrap flag, so it reflects the wrap only after loadScheme has run.
 * isTriggerDate matches the start date alone.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DateTriggerItem extends TriggerItem {
    private int mFromDay;
    private int mFromMonth;
    private int mToDay;
    private int mToMonth;
    /**
     * Set by loadScheme when the end date falls before the start date; isTerm then counts months
     * across the year boundary.
     */
    private boolean mTermOver = false;

    public DateTriggerItem(Actioner actioner) {
        super(actioner);
    }

    /**
     * Exact match on the start month and day; the "to" date plays no part.
     */
    public boolean isTriggerDate(int month, int day) {
        return mFromMonth == month && mFromDay == day;
    }

    /**
     * Inclusive range check. With a wrap, 12 is added to the end month and to any month before the
     * start month. Example, from 12/20 to 1/10: the end becomes 13, and 1/5 becomes 13/5, which is
     * in range, so true. 3/1 becomes 15/1, after the end, so false. 12/10 falls before 12/20, so
     * false.
     */
    public boolean isTerm(int month, int day) {
        int toMonth;
        if (!mTermOver) {
            toMonth = mToMonth;
        } else {
            toMonth = mToMonth + 12;
        }
        int currentMonth = month;
        if (mTermOver && (month < mFromMonth || month > 12)) {
            currentMonth += 12;
        }
        // The first clause rejects dates in earlier months or before the start day of the start
        // month. The second rejects dates in later months or after the end day of the end month. A
        // range from 5/5 to 5/5 accepts only 5/5.
        if ((currentMonth <= mFromMonth &&
             (currentMonth != mFromMonth || day < mFromDay)) ||
            (currentMonth >= toMonth &&
             (currentMonth != toMonth || day > mToDay))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
        ArrayList<String> nameStack = new ArrayList<String>();
        try {
            while (true) {
                int eventType = xpp.getEventType();
                String name = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equals("dateTrigger")) {
                        int attrCount = xpp.getAttributeCount();
                        for (int i = 0 ; i < attrCount ; i++) {
                            String attrName = xpp.getAttributeName(i);
                            String attrValue = xpp.getAttributeValue(i);
                            if (attrName.equals("name")) {
                                // An empty name keeps the trigger id set by TriggerItem.
                                if (attrValue.length() > 0) {
                                    mTriggerId = attrValue;
                                }
                            } else if (attrName.equals("enable")) {
                                // parseBoolean gives true only for "true" in any letter case; any
                                // other value disables the trigger.
                                mEnabled = Boolean.parseBoolean(attrValue);
                            } else if (attrName.equals("from")) {
                                // "12/20" splits at index 2 into month 12 and day 20. "12/" or
                                // "/20" leaves an empty part, which parseInt rejects.
                                int del = attrValue.indexOf("/");
                                if (del < 0 || del == attrValue.length()) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                                try {
                                    mFromMonth = Integer.parseInt(attrValue.substring(0, del));
                                    mFromDay = Integer.parseInt(attrValue.substring(del + 1));
                                } catch (NumberFormatException e) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                                if (mFromMonth < 1 || mFromMonth > 12) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                                // Days are checked only against 1..31, not against the length of
                                // the given month.
                                if (mFromDay < 1 || mFromDay > 31) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                            } else if (attrName.equals("to")) {
                                int del = attrValue.indexOf("/");
                                if (del < 0 || del == attrValue.length()) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                                try {
                                    mToMonth = Integer.parseInt(attrValue.substring(0, del));
                                    mToDay = Integer.parseInt(attrValue.substring(del + 1));
                                } catch (NumberFormatException e) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                                if (mToMonth < 1 || mToMonth > 12) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                                if (mToDay < 1 || mToDay > 31) {
                                    return LivebackScheme.schemeFail("invalid attribute value " +
                                                                     attrValue, xpp.getLineNumber());
                                }
                            } else {
                                return LivebackScheme.schemeFail("unknown attribute " + attrName,
                                                                 xpp.getLineNumber());
                            }
                        }
                        DebugInfo.logScheme("[DateTriggerItem.loadScheme]<" + name + ">");
                        nameStack.add(name);
                    } else if (name.equals("do")) {
                        // A <do> child is accepted only directly inside dateTrigger and is parsed
                        // by TriggerItem.loadScheme. It is not pushed onto nameStack.
                        if (!nameStack.get(nameStack.size()-1).equals("dateTrigger")) {
                            return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
                        }
                        if (!super.loadScheme(xpp, atp)) {
                            return false;
                        }
                    } else {
                        // Unknown children fail as soon as their start tag is seen.
                        return LivebackScheme.schemeFail("unknown element " + name,
                                                         xpp.getLineNumber());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String lastTag = nameStack.get(nameStack.size() - 1);
                    DebugInfo.logScheme("[DateTriggerItem.loadScheme]</" + xpp.getName() + ">");
                    if (!lastTag.equals(xpp.getName())) {
                        DebugInfo.logScheme("[DateTriggerItem.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
                    }
                    nameStack.remove(nameStack.size() - 1);
                    if (lastTag.equals("dateTrigger")) {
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

        // a term whose end lies before its start wraps into the next year
        if (mToMonth < mFromMonth) {
            mTermOver = true;
        } else if (mToMonth == mFromMonth) {
            if (mToDay < mFromDay) {
                mTermOver = true;
            }
        }

        return true;
    }

}
