/*
 * Represents one placed copy of a SimpleObjectType: it takes its image and its left, top, alpha,
 * angle and scale rules from the type, lets an <instance> element override any of those rules, and
 * draws the image at its position with the resulting rotation, scale and opacity. An Actioner
 * attached to the type's actioner drives its behaviour, and the action and lifecycle calls here
 * are forwarded to it. Host services such as touch position, context, fit ratios and add, remove
 * or update requests go through the type's mObjectItemCallback. The type creates an item and calls
 * identify first; only after that does the item's loadScheme apply the instance's own values.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.ActionTarget;
import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.liveback.action.Function;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.liveback.effect.Effect;
import net.elrivo.butterfly.launcher.liveback.effect.EffectTarget;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleObjectItem extends ObjectItem implements ActionTarget.ObjectActionTarget, EffectTarget {
    /**
     * Shared by every item of this class; draw sets its alpha before each use, so the value left
     * by the previously drawn item never carries over to the next.
     */
    private static Paint sPaint = new Paint();
    private int mWidth;
    private int mHeight;
    private BitmapDrawable mImage;
    /**
     * Rotation in degrees about the image centre; 0 and any multiple of 360 skip the rotate call
     * in draw.
     */
    private int mAngle = 0;
    /**
     * Per-instance rules parsed from the <instance> element; when one is null, identify falls back
     * to the type's rule and then to a fixed default.
     */
    private Function mLeftFunction;
    private Function mTopFunction;
    private Function mAlphaFunction;
    private Function mAngleFunction;
    private Function mScaleFunction;
    private Effect mEffect;
    /**
     * Passed through to mEffect.draw; it is set together with the effect by setEffect.
     */
    private boolean mTransitionDirectionToLeft = false;
    /**
     * Target image of a transition; drawAfter draws it only when it is non-null.
     */
    private BitmapDrawable mToImage;
    /**
     * Opacity as a percentage; draw clamps it to 0..100 and scales the incoming paint alpha by it.
     */
    private int mAlpha = 100;
    /**
     * Size as a percentage, where 100 means the bitmap's intrinsic size; 50 draws at half width
     * and height about the centre.
     */
    private int mScale = 100;
    /**
     * After setToImage this holds the target image's name, so getImageName then reports the target
     * rather than the image in mImage.
     */
    private String mImageName;

    /**
     * The item's actioner gets this item as its target and is attached to the type's actioner;
     * mType, the image and the size stay unset until identify runs.
     */
    public SimpleObjectItem(SimpleObjectType super_object) {
        mActioner = new Actioner(this);
        mActioner.attach(super_object.getActioner());
    }

    /**
     * Expects the parser to be on an <instance> start tag, reads its attributes, and returns with
     * the parser still on the matching end tag, so the caller's loop advances past it. Each rule
     * attribute is compiled with Function.getFunction, and a null result fails the load; an
     * unknown attribute or any nested start tag also fails. Afterwards, each rule that was given
     * is evaluated once, overriding the value identify computed from the type.
     */
    public boolean loadScheme(XmlPullParser parser, AbstractThemePackage resources) {
        ArrayList<String> nameStack = new ArrayList<String>();

        try {
            for (int event = parser.getEventType(); true; event = parser.getEventType()) {
                String name = parser.getName();

                if (event == XmlPullParser.START_TAG) {
                    if (name.equals("instance")) {
                        int attrCount = parser.getAttributeCount();
                        for (int i = 0; i < attrCount; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);

                            if (key.equals("name")) {
                                mActioner.setActionerId(value);
                            } else if (key.equals("left")) {
                                mLeftFunction = Function.getFunction(new StringBuffer(value));
                                if (mLeftFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", parser.getLineNumber());
                            } else if (key.equals("top")) {
                                mTopFunction = Function.getFunction(new StringBuffer(value));
                                if (mTopFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", parser.getLineNumber());
                            } else if (key.equals("alpha")) {
                                mAlphaFunction = Function.getFunction(new StringBuffer(value));
                                if (mAlphaFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", parser.getLineNumber());
                            } else if (key.equals("angle")) {
                                mAngleFunction = Function.getFunction(new StringBuffer(value));
                                if (mAngleFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", parser.getLineNumber());
                            } else if (key.equals("scale")) {
                                mScaleFunction = Function.getFunction(new StringBuffer(value));
                                if (mScaleFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", parser.getLineNumber());
                            } else if (key.equals("state")) {
                                mActioner.setActionState(value);
                            } else {
                                return LivebackScheme.schemeFail("unknown attribute "+key, parser.getLineNumber());
                            }
                        }
                        DebugInfo.logScheme("[SimpleObjectItem.loadScheme]"+"<"+name+">");

                        nameStack.add(name);

                    } else {
                        // Any child element under <instance> is rejected, and no scheme failure
                        // message is produced for it.
                        return false;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // The stack holds the names of open tags; an end tag that does not match its
                    // top means the nesting is broken.
                    String top = nameStack.get(nameStack.size() - 1);
                    DebugInfo.logScheme("[SimpleObjectItem.loadScheme]"+"</"+parser.getName()+">");

                    if (!top.equals(parser.getName())) { // not match tag
                        DebugInfo.logScheme("[SimpleObjectItem.loadScheme]"+"loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                    }

                    nameStack.remove(nameStack.size() - 1);

                    if (top.equals("instance")) {
                        // Stops on the instance end tag without calling parser.next, which leaves
                        // the parser positioned for the caller.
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

        // Only rules present on this element are applied; for example, if only left was given, x
        // is re-evaluated and y keeps the value identify took from the type.
        if (mLeftFunction != null) {
            mXY.x = (int)mLeftFunction.evaluateLong(this);
        }
        if (mTopFunction != null) {
            mXY.y = (int)mTopFunction.evaluateLong(this);
        }
        if (mAlphaFunction != null) {
            mAlpha = (int)mAlphaFunction.evaluateLong(this);
        }
        if (mScaleFunction != null) {
            mScale = (int)mScaleFunction.evaluateLong(this);
        }
        if (mAngleFunction != null) {
            mAngle = (int)mAngleFunction.evaluateLong(this);
        }
        nameStack.clear();
        return true;
    }

    /**
     * Draws in the item's local frame: it translates to mXY, then rotates and scales about the
     * image centre, so the pivot is the centre of the image at its placed position. The incoming
     * paint contributes only its alpha, which is multiplied by the clamped mAlpha percentage; the
     * actual drawing uses the shared sPaint. Save and restore keep these transforms from affecting
     * later draws.
     */
    public void draw(Canvas canvas, Paint paint) {
        canvas.save();

        canvas.translate(mXY.x, mXY.y);
        // Skips the rotate only for whole turns; in Java -90 % 360 is -90, so negative angles
        // still rotate.
        if (mAngle % 360 != 0) {
            canvas.rotate(mAngle, mWidth / 2, mHeight / 2);
        }
        if (mScale != 100) {
            canvas.scale(((float)mScale) / 100.0f, ((float)mScale) / 100.0f, mWidth / 2, mHeight / 2);
        }
        int beforeAlpha;
        if (paint != null) {
            beforeAlpha = paint.getAlpha();
        } else {
            beforeAlpha = 255;
        }
        // Example: paint alpha 200 and mAlpha 50 give 100; mAlpha 150 is clamped to 100 and gives
        // 200; a null paint counts as fully opaque, 255.
        int alpha = (int)(beforeAlpha * Math.min(100, Math.max(0, mAlpha)) / 100.0f);

        sPaint.setAlpha(alpha);

        // With no effect, the current image is drawn at the local origin; otherwise the whole
        // drawing is handed to the effect along with the direction and sPaint.
        if (mEffect == null) {
            canvas.drawBitmap(mImage.getBitmap(), 0, 0, sPaint);
        } else {
            mEffect.draw(canvas, this, mTransitionDirectionToLeft, sPaint);
        }

        canvas.restore();
    }

    /**
     * Does nothing; this item keeps no per-step state of its own to advance.
     */
    public void next() {
        return;
    }

    public void recycle() {
        if (mActioner != null) mActioner.recycle();
    }

    public void apply() {
        if (mActioner != null) mActioner.apply();
    }

    public void pause() {
        if (mActioner != null) mActioner.pause();
    }

    public void resume() {
        if (mActioner != null) mActioner.resume();
    }

    public void bind(boolean bindOrFree) {
        if (mActioner != null) {
            mActioner.bind(bindOrFree);
        }
    }

    /**
     * Binds the item to its type: it shares the type's trigger item list, inherits the type's
     * action state only if the instance set none, and copies the type's image, image name and
     * size. Position, scale, angle and alpha each use the item's own rule if present, else the
     * type's rule, else a default of 0, 100, 0 and 100 respectively; every rule is evaluated with
     * this item as its argument.
     */
    public void identify(SimpleObjectType super_object) {
        mType = super_object;
        mActioner.setTriggerItemList(mType.mActioner.getTriggerItemList());
        if (mActioner.getActionState() == null) {
            mActioner.setActionState(super_object.getActioner().getActionState());
        }
        mImage = super_object.mImage;
        mImageName = super_object.mImageName;
        mWidth = mImage.getIntrinsicWidth();
        mHeight = mImage.getIntrinsicHeight();

        mXY.x = (int)(mLeftFunction != null ? mLeftFunction.evaluateLong(this) : (super_object.mLeftFunction != null ? super_object.mLeftFunction
                .evaluateLong(this)
                : 0));
        mXY.y = (int)(mTopFunction != null ? mTopFunction.evaluateLong(this) : (super_object.mTopFunction != null ? super_object.mTopFunction
                .evaluateLong(this)
                : 0));
        mScale = (int)(mScaleFunction != null ? mScaleFunction.evaluateLong(this)
                : (super_object.mScaleFunction != null ? super_object.mScaleFunction.evaluateLong(this) : 100));
        mAngle = (int)(mAngleFunction != null ? mAngleFunction.evaluateLong(this)
                : (super_object.mAngleFunction != null ? super_object.mAngleFunction.evaluateLong(this) : 0));
        mAlpha = (int)(mAlphaFunction != null ? mAlphaFunction.evaluateLong(this)
                : (super_object.mAlphaFunction != null ? super_object.mAlphaFunction.evaluateLong(this) : 100));
    }

    /**
     * Performs the same binding as identify, except that the position comes from x and y instead
     * of any left or top rule, and no image name is copied.
     */
    public void identify(SimpleObjectType super_object, int x, int y) {
        mType = super_object;
        mActioner.setTriggerItemList(mType.mActioner.getTriggerItemList());
        if (mActioner.getActionState() == null) {
            mActioner.setActionState(super_object.getActioner().getActionState());
        }
        mXY.x = x;
        mXY.y = y;

        mImage = super_object.mImage;
        mWidth = mImage.getIntrinsicWidth();
        mHeight = mImage.getIntrinsicHeight();

        mScale = (int)(mScaleFunction != null ? mScaleFunction.evaluateLong(this)
                : (super_object.mScaleFunction != null ? super_object.mScaleFunction.evaluateLong(this) : 100));
        mAngle = (int)(mAngleFunction != null ? mAngleFunction.evaluateLong(this)
                : (super_object.mAngleFunction != null ? super_object.mAngleFunction.evaluateLong(this) : 0));
        mAlpha = (int)(mAlphaFunction != null ? mAlphaFunction.evaluateLong(this)
                : (super_object.mAlphaFunction != null ? super_object.mAlphaFunction.evaluateLong(this) : 100));
    }

    public void setPosition(int x, int y) {
        mXY.x = x;
        mXY.y = y;
    }

    public int getPosX() {
        return mXY.x;
    }

    public int getPosY() {
        return mXY.y;
    }

    /**
     * Asks the host, through the type's callback, to resume updates; it does nothing when no
     * callback is set.
     */
    public void startUpdate() {
        if (mType.mObjectItemCallback != null) {
            mType.mObjectItemCallback.onRequestResumeUpdate();
        }
    }

    public void stopUpdate() {
        if (mType.mObjectItemCallback != null) {
            mType.mObjectItemCallback.onRequestPauseUpdate();
        }
    }

    public void setAngle(int angle) {
        mAngle = angle;
    }

    public int getAngle() {
        return mAngle;
    }

    public void setImage(BitmapDrawable image) {
        mImage = image;
    }

    /**
     * Sets the transition target and takes its name, while mImage stays the displayed image until
     * setImage is called.
     */
    public void setToImage(BitmapDrawable image, String imageName) {
        mToImage = image;
        mImageName = imageName;
    }

    public String getImageName() {
        return mImageName;
    }

    /**
     * Draws the target image, if there is one, at the current canvas origin with the caller's
     * paint; inside draw, that origin is the item's transformed frame.
     */
    public void drawAfter(Canvas canvas, Paint paint) {
        if (mToImage != null) {
            canvas.drawBitmap(mToImage.getBitmap(), 0, 0, paint);
        }
    }

    /**
     * Draws the current image at the current canvas origin with the caller's paint; it adds none
     * of this item's own transforms or alpha.
     */
    public void drawBefore(Canvas canvas, Paint paint) {
        canvas.drawBitmap(mImage.getBitmap(), 0, 0, paint);
    }

    public void setEffect(Effect transition, boolean transitionDirectionToLeft) {
        mEffect = transition;
        mTransitionDirectionToLeft = transitionDirectionToLeft;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    public int getScale() {
        return mScale;
    }

    public void setScale(int scale) {
        mScale = scale;
    }

    /**
     * Returns the same value as getPosX.
     */
    public int getLeftPosition() {
        return mXY.x;
    }

    public int getTopPosition() {
        return mXY.y;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setActionState(String actionState) {
        if (mActioner != null) {
            mActioner.setActionState(actionState);
        }
    }

    public Actioner getActioner() {
        return mActioner;
    }

    public void pauseAction() {
        if (mActioner != null) {
            mActioner.pauseAction();
        }
    }

    public void resumeAction() {
        if (mActioner != null) {
            mActioner.resumeAction();
        }
    }

    public void cancelAction() {
        if (mActioner != null) {
            mActioner.cancelAction();
        }
    }

    public void enableTrigger(String trigger, boolean enable) {
        if (mActioner != null) {
            mActioner.enableTrigger(trigger, enable);
        }
    }

    /**
     * Returns false when there is no actioner.
     */
    public boolean isTriggerEnable(String trigger) {
        if (mActioner != null) return mActioner.isTriggerEnable(trigger);
        return false;
    }

    /**
     * Cancels the running action first, then asks the host to remove this item if a callback is
     * set.
     */
    public void remove() {
        cancelAction();
        if (mType.mObjectItemCallback != null) {
            mType.mObjectItemCallback.onRequestRemoveObject(this, false);
        }
    }

    public Actioner getActionerById(String id) {
        if (mActioner != null) return mActioner.getActionerById(id);
        return null;
    }

    /**
     * Delegates to the type's callback, so identify must already have set mType, and the type must
     * have a callback.
     */
    @Override
    public int getTouchX() {
        return mType.mObjectItemCallback.getTouchX();
    }

    @Override
    public int getTouchY() {
        return mType.mObjectItemCallback.getTouchY();
    }

    /**
     * Looks the id up through this item's actioner and returns that actioner's target, or null
     * when either this item's actioner or the id's actioner is missing.
     */
    public ActionTarget getActionTarget(String actionerId) {
        if (mActioner == null) return null;
        Actioner targetActioner = mActioner.getActionerById(actionerId);
        if (targetActioner != null) return targetActioner.getActionTarget();
        return null;

    }

    @Override
    public Context getContext() {
        return mType.mObjectItemCallback.getContext();
    }

    @Override
    public float getFitRatioHeight() {
        return mType.mObjectItemCallback.getFitRatioHeight();
    }

    @Override
    public float getFitRatioWidth() {
        return mType.mObjectItemCallback.getFitRatioWidth();
    }

}
