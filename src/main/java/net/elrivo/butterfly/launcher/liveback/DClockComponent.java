/*
 * A digital clock element of a live background: it reads its own XML subtree and draws hour,
 * minute, am/pm and separator parts on top of itself. loadScheme walks the parser from the
 * digitalClock start tag to its matching end tag. It hands the root tag, triggers and actions to
 * the TimeComponent loader and builds a child component for each clock part, collecting all of
 * them in mTimeItems. draw sets up alpha and the canvas transform, draws the base, then feeds the
 * current hour, minute and am/pm into the parts before drawing each part. pause, resume, apply and
 * recycle are passed to every part.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.TriggerItem;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;

public class DClockComponent extends TimeComponent {
    /**
     * Holds every clock part in the order its tag appears in the scheme, which is also the order
     * the parts are drawn; the typed fields below point at the same objects so draw can set their
     * values.
     */
    private ArrayList<Component> mTimeItems = new ArrayList<Component>();

    private NumberItemComponent mHourItem;
    private NumberItemComponent mMinItem;
    private MultiImageComponent mAmPmItem;

    public DClockComponent(Context c, ComponentManager cp, Component p) {
        super(c, cp, p);
    }

    public void pause() {
        super.pause();
        for(Component component : mTimeItems) {
            component.pause();
        }
    }

    public void resume() {
        super.resume();
        for(Component component : mTimeItems) {
            component.resume();
        }
    }

    public void recycle() {
        if (mActioner != null) {
            mActioner.recycle();
        }
        
        for(Component component : mTimeItems) {
            component.recycle();
        }
    }

    public void apply() {
        super.apply();
        for(Component component : mTimeItems) {
            component.apply();
        }
    }

    /**
     * Expects the parser on the digitalClock start tag and returns with it on the matching end
     * tag. Only "digitalClock" is ever pushed onto nameStack, because each part's own loadScheme
     * consumes that part's subtree. A part, trigger or action tag is accepted only while
     * digitalClock is the open tag. If one of these tags comes first, the empty stack makes get
     * throw, and the catch turns that into the generic failure.
     */
    public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
        ArrayList<String> nameStack = new ArrayList<String>();
        int eventType;
        String name;

        try {
            while (true) {
                eventType = xpp.getEventType();
                name = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equals("digitalClock")) {
                        if (!super.loadScheme(xpp, atp)) {
                            return false;
                        }
                        DebugInfo.logScheme("[DigitalClock.loadScheme]<" + name + ">");
                        nameStack.add(name);
                    }
                    else if (name.equals("amPm")) {
                        if (!nameStack.get(nameStack.size() - 1).equals("digitalClock")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        MultiImageComponent childComponent = new MultiImageComponent(mContext, mComponentManager, this, "amPm");
                        if (!childComponent.loadScheme(xpp, atp)) {
                            return false;
                        }
                        mAmPmItem = childComponent;
                        mTimeItems.add(mAmPmItem);
                    }
                    else if (name.equals("hour")) {
                        if (!nameStack.get(nameStack.size() - 1).equals("digitalClock")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        NumberItemComponent childComponent = new NumberItemComponent(mContext, mComponentManager, this, "hour");
                        if (!childComponent.loadScheme(xpp, atp)) {
                            return false;
                        }
                        mHourItem = childComponent;
                        mTimeItems.add(mHourItem);
                    }
                    else if (name.equals("minute")) {
                        if (!nameStack.get(nameStack.size() - 1).equals("digitalClock")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        NumberItemComponent childComponent = new NumberItemComponent(mContext, mComponentManager, this, "minute");
                        if (!childComponent.loadScheme(xpp, atp)) {
                            return false;
                        }
                        mMinItem = childComponent;
                        mTimeItems.add(mMinItem);
                    }
                    else if (name.equals("separator")) {
                        if (!nameStack.get(nameStack.size() - 1).equals("digitalClock")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        // ImageComponent accepts only "image" as its root tag, so "separator" is
                        // registered as an extra root name for the parse. It is removed again
                        // afterwards, so the component's scheme list is left empty.
                        ImageComponent child = new ImageComponent(mContext, mComponentManager, this);
                        child.addScheme(name);
                        if (!child.loadScheme(xpp, atp)) {
                            return false;
                        }
                        child.deleteScheme(name);
                        mTimeItems.add(child);
                    }
                    else if (TriggerItem.isTrigger(name)) {
                        if (!nameStack.get(nameStack.size() - 1).equals("digitalClock")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        if (!super.loadScheme(xpp, atp)) {
                            return false;
                        }
                    }
                    else if (name.equals("action")) {
                        if (!nameStack.get(nameStack.size() - 1).equals("digitalClock")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        if (!super.loadScheme(xpp, atp)) {
                            return false;
                        }
                    }
                    else {
                        return LivebackScheme.schemeFail("unknown element " + name, xpp.getLineNumber());
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // Every end tag seen here must close the open tag on top of the stack. Closing
                    // digitalClock leaves the loop without calling next, so the caller continues
                    // from that end tag.
                    String lastTagName = nameStack.get(nameStack.size() - 1);
                    DebugInfo.logScheme("[DigitalClock.loadScheme]</" + xpp.getName() + ">");
                    if (!lastTagName.equals(xpp.getName())) {
                        DebugInfo.logScheme("[DigitalClock.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                    }
                    nameStack.remove(nameStack.size() - 1);
                    if (lastTagName.equals("digitalClock")) {
                       break;
                    }
                }
                xpp.next();
            }

            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached only through the catch, since a normal exit returns true above.
        return LivebackScheme.schemeFail("unknown error");
    }

    public void draw(Canvas canvas, Paint p) {
        // Effective alpha is mAlpha, clamped to 0..100 and read as a percentage, applied to the
        // incoming paint's alpha: mAlpha 50 with paint alpha 200 gives 100. At 0 nothing is drawn
        // and the time is not read.
        int alpha = 255;
        if (p != null) {
            alpha = p.getAlpha();
        }
        alpha = (int)(Math.min(100, Math.max(0, mAlpha)) * alpha / 100.0f);
        if (alpha == 0) {
            return;
        }
        
        currentTime();

        canvas.save();
        canvas.translate(mPosX, mPosY);
        // The clip is set after the translate but before rotate and scale, so it is the unrotated,
        // unscaled box at the clock's position.
        canvas.clipRect(0, 0, mWidth, mHeight);
        // Rotation and scaling pivot on the component centre. mScale is a percentage, so 150
        // scales by 1.5 and 100 is skipped.
        if (mAngle % 360 != 0) {
            canvas.rotate(mAngle, mWidth / 2, mHeight / 2);
        }
        if (mScale != 100)
            canvas.scale(mScale / 100.0f, mScale / 100.0f, mWidth / 2, mHeight / 2);

        // The component's own mPaint is reused: it takes the caller's settings and then the
        // combined alpha. Each part multiplies that alpha again by its own mAlpha.
        Paint paint = mPaint;
        if (p != null) {
            paint.set(p);
        } 
        paint.setAlpha(alpha);

        super.draw(canvas, paint);
        
        // getHour, getMinute and getAmpm read the time state refreshed by this call.
        currentTime();
        if(mHourItem != null) {
            int hour = getHour();
            mHourItem.setValue(hour);
        }
        if(mMinItem != null) {
            int min = getMinute();
            mMinItem.setValue(min);
        }
        if(mAmPmItem != null) {
            int ampm = getAmpm();
            // Any nonzero am/pm value selects image index 1; zero selects index 0.
            mAmPmItem.setValue(ampm == 0 ? 0 : 1);
        }
        for(Component component : mTimeItems) {
            component.draw(canvas, paint);
        }
        
        // Pops the save from the start of the drawing steps, so translate, clip, rotate and scale
        // do not carry over to whatever is drawn next.
        canvas.restore();
    }
}
