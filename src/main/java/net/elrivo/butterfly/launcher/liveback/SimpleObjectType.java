/*
 * Holds the shared definition of a simple liveback object parsed from a <simpleObject> element:
 * its image, its left, top, alpha, angle and scale rules, and an Actioner attached to the object
 * manager's container actioner. Each nested <instance> element creates a SimpleObjectItem through
 * newObjectItem, which binds the item to this type and announces it to the host callback before
 * the item parses its own overrides. Trigger and action elements are handed to the type's
 * actioner.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.liveback.action.Function;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleObjectType extends ObjectType {
    /**
     * Default rules for items, used when an item's own instance rule is absent; they are
     * package-private so SimpleObjectItem.identify can read them.
     */
    Function mLeftFunction;
    Function mTopFunction;
    Function mAlphaFunction;
    Function mAngleFunction;
    /**
     * Loaded from the src attribute with its bounds set to its intrinsic size; every item shares
     * it and reads its width and height from it.
     */
    BitmapDrawable mImage;
    Function mScaleFunction;
    String mImageName;

    /**
     * This actioner has no target of its own; each item's actioner is attached to it.
     */
    public SimpleObjectType(ObjectManager associatedObjectManager) {
        super(associatedObjectManager);
        mActioner = new Actioner(null);
        mActioner.attach(associatedObjectManager.getContainerActioner());
    }

    /**
     * Expects the parser to be on a <simpleObject> start tag and consumes up to its matching end
     * tag. Attributes are read first, so src and the rules are in place before identify binds any
     * nested <instance> to them. Every child element must sit directly under <simpleObject>, which
     * is checked against the top of the name stack; an <instance> child returns with the parser on
     * its own end tag, so parser.next at the end of the loop moves past it.
     */
    @Override
    public boolean loadScheme(XmlPullParser parser, AbstractThemePackage resources) {
        ArrayList<String> nameStack = new ArrayList<String>();

        try {
            for (int event = parser.getEventType(); true; event = parser.getEventType()) {
                String name = parser.getName();

                if (event == XmlPullParser.START_TAG) {

                    if (name.equals("simpleObject")) {
                        int attrCount = parser.getAttributeCount();
                        for (int i = 0; i < attrCount; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);

                            if (key.equals("name")) {
                                mActioner.setActionerId(value);
                            } else if (key.equals("src")) {
                                // The path is prefixed with metainfo/liveback/; a missing drawable
                                // fails the load, and the bounds make the drawable draw at its
                                // intrinsic size from the origin.
                                mImage = (BitmapDrawable)resources.getThemedDrawableLiveback("metainfo/liveback/" + value, true, false);
                                if(mImage == null) return LivebackScheme.schemeFail("resource not found "+value, parser.getLineNumber());
                                mImageName = value;
                                mImage.setBounds(0, 0, mImage.getIntrinsicWidth(), mImage.getIntrinsicHeight());
                            } else if (key.equals("left")) {
                                mLeftFunction = Function.getFunction(new StringBuffer(value));
                                if (mLeftFunction == null)
                                    return LivebackScheme.schemeFail("function or condition syntax error "+value, parser.getLineNumber());
                            } else if (key.equals("top")) {
                                mTopFunction = Function.getFunction(new StringBuffer(value));
                                if (mTopFunction == null)
                                    return LivebackScheme.schemeFail("function or condition syntax error "+value, parser.getLineNumber());
                            } else if (key.equals("state")) {
                                mActioner.setActionState(value);
                            } else if (key.equals("alpha")) {
                                mAlphaFunction = Function.getFunction(new StringBuffer(value));
                                if (mAlphaFunction == null)
                                    return LivebackScheme.schemeFail("function or condition syntax error "+value, parser.getLineNumber());
                            } else if (key.equals("angle")) {
                                mAngleFunction = Function.getFunction(new StringBuffer(value));
                                if (mAngleFunction == null)
                                    return LivebackScheme.schemeFail("function or condition syntax error "+value, parser.getLineNumber());
                            } else if (key.equals("scale")) {
                                mScaleFunction = Function.getFunction(new StringBuffer(value));
                                if (mScaleFunction == null)
                                    return LivebackScheme.schemeFail("function or condition syntax error "+value, parser.getLineNumber());
                            } else {
                                return LivebackScheme.schemeFail("unknown attribute "+key, parser.getLineNumber());
                            }
                        }
                        DebugInfo.logScheme("[SimpleObjectType.loadScheme]"+"<"+name+">");

                        nameStack.add(name);

                    } else if (name.equals("instance")) {
                        String parentTopTag = nameStack.get(nameStack.size()-1);
                        if(!parentTopTag.equals("simpleObject"))
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        // The item is bound to this type and registered with the host before it
                        // reads its own attributes; its loadScheme then re-evaluates any rule it
                        // overrides.
                        SimpleObjectItem objectItem = (SimpleObjectItem)newObjectItem();
                        if(!objectItem.loadScheme(parser, resources)) return false;
                  } else if (name.equals("touchTrigger") || name.equals("stateTrigger")
                            || name.equals("timeTrigger")) {
                        String parentTopTag = nameStack.get(nameStack.size()-1);
                        if(!parentTopTag.equals("simpleObject"))
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        // Trigger elements, like action elements below, are parsed by the type's
                        // actioner.
                        if(!mActioner.loadScheme(parser, resources)) return false;
                    } else if (name.equals("action")) {
                        String parentTopTag = nameStack.get(nameStack.size()-1);
                        if(!parentTopTag.equals("simpleObject"))
                            return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                        if(!mActioner.loadScheme(parser, resources)) return false;
                    } else {
                        return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                    }
                } else if(event == XmlPullParser.END_TAG) {
                    String top = nameStack.get(nameStack.size() - 1);
                    DebugInfo.logScheme("[SimpleObjectType.loadScheme]"+"</"+parser.getName()+">");

                    if (!top.equals(parser.getName())) { // not match tag
                        return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                    }

                    nameStack.remove(nameStack.size() - 1);

                    // Ends at the simpleObject end tag and leaves the parser there for the caller.
                    if (top.equals("simpleObject")) {
                        break;
                    }
                }

                parser.next();

            }
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        } catch (IOException e1) {
            e1.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        }
        nameStack.clear();
        return true;
    }

    /**
     * Creates an item whose values come from this type's rules and registers it with the callback
     * if one is set, but does not call apply.
     */
    public ObjectItem newObjectItem() {
        DebugInfo.log("[SimpleObjectType.newObjectItem]");
        SimpleObjectItem objectItem = new SimpleObjectItem(this);
        objectItem.identify(this);
        if(mObjectItemCallback!=null) mObjectItemCallback.onRequestAddObject(objectItem, false);
        return objectItem;
    }

    /**
     * Creates an item at an explicit position, registers it, and then applies its actioner at
     * once, unlike the no-argument form.
     */
    public ObjectItem newObjectItem(int x, int y) {
        DebugInfo.log("[SimpleObjectType.newObjectItem]"+"x="+x+" y="+y);
        SimpleObjectItem objectItem = new SimpleObjectItem(this);
        objectItem.identify(this,x,y);
        if(mObjectItemCallback!=null) mObjectItemCallback.onRequestAddObject(objectItem, false);
        objectItem.apply();
        return objectItem;
    }

    /**
     * Has no effect for this type.
     */
    public void setDelta(int dx, int dy) {
    }

    public void clearDelta() {

    }

    /**
     * Detaches the type's actioner from the container before the base recycle runs.
     */
    public void recycle() {
        mActioner.detatch();
        super.recycle();
    }
}
