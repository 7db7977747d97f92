/*
 * An image element that can hold nested components. It reads its XML subtree, draws itself and its
 * children under one canvas transform, and passes touches to those children. loadScheme accepts
 * "image", or any name registered with addScheme, as the root tag. It hands the root, triggers and
 * actions to Component.loadScheme and creates other children through the ComponentManager. draw,
 * pause, resume and apply run the base first and then each child. onTouch converts the touch into
 * the image's space and asks the children from last to first.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.TriggerItem;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImageComponent extends Component {

    /**
     * Children in scheme order: later entries are drawn over earlier ones.
     */
    private ArrayList<Component> mComponentList = new ArrayList<Component>();

    /**
     * Extra tag names treated like "image": they open a scope at any depth, and closing one at the
     * outermost level ends the parse.
     */
    ArrayList<String> mSchemeList = new ArrayList<String>();

    public ImageComponent(Context c, ComponentManager cp, Component p) {
        super(c, cp, p);
    }

    public void draw(Canvas canvas, Paint p) {
        int alpha = 255;
        if (p != null) {
            alpha = p.getAlpha();
        }
        alpha = (int)(Math.min(100, Math.max(0, mAlpha)) * alpha / 100.0f);
        if (alpha == 0) {
            return;
        }

        canvas.save();
        canvas.translate(mPosX, mPosY);
        canvas.clipRect(0, 0, mWidth, mHeight);  
        if (mAngle % 360 != 0) {
            canvas.rotate(mAngle, mWidth / 2, mHeight / 2);
        }
        if (mScale != 100)
            canvas.scale(mScale / 100.0f, mScale / 100.0f, mWidth / 2, mHeight / 2);
        
        Paint paint = mPaint;
        if (p != null) {
            paint.set(p);
        } 
        paint.setAlpha(alpha);
        // The base image is drawn first. The children follow with the same paint and canvas state,
        // so their positions are relative to this image's origin.
        super.draw(canvas, paint);
        
        for(Component component : mComponentList) {
            component.draw(canvas, paint);
        }
        
        canvas.restore();
    }

    public void pause() {
        super.pause();
        for(Component component : mComponentList) {
            component.pause();
        }
    }

    public void resume() {
        super.resume();
        for(Component component : mComponentList) {
            component.resume();
        }
    }

    public void recycle() {
        if (mActioner != null) {
            mActioner.recycle();
        }
        
        for(Component component : mComponentList) {
            component.recycle();
        }
    }

    public void apply() {
        super.apply();
        for(Component component : mComponentList) {
            component.apply();
        }
    }

    /**
     * Starts on the root start tag and returns with the parser on its matching end tag. Only root
     * tags are pushed; child components consume their own subtrees.
     */
    public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
        ArrayList<String> nameStack = new ArrayList<String>();
        
        try {
            while (true) {
                int eventType = xpp.getEventType();
                String name = xpp.getName();

                if (eventType == XmlPullParser.START_TAG) {

                    if ((nameStack.size() == 0 && name.equals("image")) || mSchemeList.contains(name)) {
                        if (!super.loadScheme(xpp, atp)) {
                            return false;
                        }
                        DebugInfo.logScheme("[Image.loadScheme]<" + name + ">");
                        nameStack.add(name);
                    } else if (TriggerItem.isTrigger(name)) {
                        // Triggers and actions need "image" as the open tag; a registered root
                        // name on top of the stack does not satisfy this check.
                        if (!nameStack.get(nameStack.size() - 1).equals("image")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        if (!super.loadScheme(xpp, atp)) {
                            return false;
                        }
                    } else if (name.equals("action")) {
                        if (!nameStack.get(nameStack.size() - 1).equals("image")) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        if (!super.loadScheme(xpp, atp)) {
                            return false;
                        }
                        
                    }else if (Component.isComponent(name)) {
                        // An unknown name gives a null child, and the parse fails at the current
                        // line. A child that fails to load makes the whole image fail.
                        Component child = mComponentManager.createComponent(name, this);
                        if (child == null) {
                            return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                        }
                        if (!child.loadScheme(xpp, atp)) {
                            return LivebackScheme.schemeFail();
                        }

                        mComponentList.add(child);
                    } else {
                        return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String lastTagName = nameStack.get(nameStack.size() - 1);
                    DebugInfo.logScheme("[Image.loadScheme]</" + xpp.getName() + ">");
                    if (lastTagName.equals(xpp.getName()) == false) {
                        DebugInfo.logScheme("[Image.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme",xpp.getLineNumber() );
                    }
                    
                    nameStack.remove(nameStack.size() - 1);
                    // The loop stops once the stack empties on a root close. An inner registered
                    // tag closing while the stack is still non-empty does not end it.
                    if (nameStack.size() == 0 && (lastTagName.equals("image") || mSchemeList.contains(lastTagName))) {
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
        
        nameStack.clear();
        return true;
    }

    public boolean onTouch(int x, int y) {
        // The base check must accept the touch before any child is asked; otherwise its false
        // result is returned unchanged.
        boolean result = super.onTouch(x, y);
        if (!result) {
            return result;
        }

        result = false;
        
        int count = mComponentList.size();
        // Moves the touch into this image's space using its position scaled by the fit ratio: posX
        // 100 with ratio 1.5 turns x = 200 into x = 50.
        x -= (int)(getPosX() * getFitRatioWidth());
        y -= (int)(getPosY() * getFitRatioHeight());
        for (int i = count - 1; i >= 0; i--) {
            Component component = mComponentList.get(i);
            // component.onTouch is evaluated before !result, so every child receives the touch,
            // topmost first. The result is true if any child returned true.
            if (component.onTouch(x, y) && !result) {
                result = true;
            }
        }
        
        return result;
    }

    // The following methods are used to add specific scheme to ImageComponent.
    // For some image component, they're some child elements which is the same
    // with image,
    // such as separator in digitalClock. If we want them obey the same rule to
    // image,
    // we could use the following method.
    void addScheme(String scheme) {
        // Duplicates are ignored, so each name appears at most once and the single remove in
        // deleteScheme clears it completely.
        if (!mSchemeList.contains(scheme)) {
            mSchemeList.add(scheme);
        }
    }

    void deleteScheme(String scheme) {
        if (mSchemeList.contains(scheme)) {
            mSchemeList.remove(scheme);
        }
    }

}
