/*
 * Base class for the drawable, scriptable elements of a live background. A subclass is built with
 * its ComponentManager and reads its image and geometry from the current XML start tag in
 * loadScheme. Lifecycle calls (apply, pause, resume, recycle) are forwarded to the component's own
 * Actioner. Position, size, scale, angle and alpha are plain int fields: actions read and write
 * them through the property getters and setters, while the scheme's Function expressions only seed
 * them once at the end of loadScheme. Drawing blits the background bitmap unless an Effect is set,
 * and drawBefore/drawAfter expose the current and the pending image for that effect.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import net.elrivo.butterfly.launcher.liveback.action.ActionTarget;
import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.liveback.action.Function;
import net.elrivo.butterfly.launcher.liveback.action.TriggerItem;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.liveback.effect.Effect;
import net.elrivo.butterfly.launcher.liveback.effect.EffectTarget;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Component implements ActionTarget.PropertyActionTarget, EffectTarget
{
    /**
     * Created in the constructor and attached to the parent's actioner, or to the manager's
     * container actioner for a top-level component, so actions and triggers resolve through that
     * tree.
     */
    protected Actioner mActioner;
    protected Component mParent;
    protected ComponentManager mComponentManager;
    protected Context mContext;
    protected BitmapDrawable mBackground;
    
    protected int mPosX;
    protected int mPosY;
    protected int mWidth;
    protected int mHeight;
    /**
     * Scale and alpha default to 100 and angle to 0, both in the constructor and as the fallbacks
     * at the end of loadScheme.
     */
    protected int mScale;
    protected int mAngle;
    protected int mAlpha;
    
    /**
     * Expressions parsed from the scheme attributes; each is evaluated only once, at the end of
     * loadScheme, and later changes arrive through the setters instead.
     */
    protected Function mLeftFunction;
    protected Function mTopFunction;
    protected Function mWidthFunction;
    protected Function mHeightFunction;
    protected Function mScaleFunction;
    protected Function mAngleFunction;
    protected Function mAlphaFunction;
    
    protected Paint mPaint;
    
    /**
     * When non-null, draw hands all painting to this effect instead of blitting mBackground;
     * passing null to setEffect restores plain drawing.
     */
    private Effect mEffect;
    /**
     * Image a transition moves towards; only drawAfter paints it.
     */
    private BitmapDrawable mToImage;
    
    /**
     * Set from the src attribute and overwritten by setToImage, so after a transition starts it
     * names the target image.
     */
    private String mImageName;
    
    /**
     * Forwarded unchanged to Effect.draw on every frame while an effect is set.
     */
    private boolean mTransitionDirectionToLeft = false;
    
    /**
     * mActioner is attached using the componentManager argument, so it works before
     * mComponentManager is assigned; a null parent needs a non-null componentManager.
     */
    public Component(Context context, ComponentManager componentManager, Component parent)
    {
        mScale = 100;
        mAngle = 0;
        mAlpha = 100;
        mPaint = new Paint();
        mContext = context;
        mActioner = new Actioner(this);
        mActioner.attach(parent == null ? componentManager.getContainerActioner() : parent.getActioner());
        mComponentManager = componentManager;
        mParent = parent;
    }
        
    /**
     * Cuts frame splitIndex out of a strip image made of splitCount equal-width frames. For
     * example, w=300 and splitCount=3 give dWidth=100; splitIndex=2 gives left=-200, so the image
     * spans -200..100 and the clip keeps source pixels 200..300. Integer division drops leftover
     * columns (w=301 still gives 100), splitCount of 0 throws ArithmeticException, and a null
     * context or image returns null. setBounds changes the passed drawable's bounds, and the
     * change remains after return.
     */
    public static Drawable extractDrawable(Context context, Drawable image, int splitCount, int splitIndex)
    {
        Drawable result = null;
        if (context != null && image != null)
        {
            int w = image.getIntrinsicWidth();
            int dWidth = w / splitCount;
            int h = image.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(dWidth, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int left = -splitIndex * dWidth;
            image.setBounds(left, 0, left + w, h);
            canvas.clipRect(0, 0, dWidth, h);
            image.draw(canvas);
            result = new BitmapDrawable(context.getResources(), bitmap);           
        }
        
        return result;
    }
    
    /**
     * Reads only the parser's current event and never advances it. On a START_TAG, trigger and
     * "action" tags go to the Actioner and any other tag is read as this component's own
     * attributes. The first failing attribute returns false, and attributes read before it stay
     * set. Size, position, scale, angle and alpha are computed after parsing even when the event
     * is not a start tag.
     */
    public boolean loadScheme(XmlPullParser scheme, AbstractThemePackage liveResource)
    {
        //class variable will be set in this method through load according to xml image scheme
        try
        {
            int evtType = scheme.getEventType();
            String name = scheme.getName();
            if (evtType == XmlPullParser.START_TAG)
            {
                if (TriggerItem.isTrigger(name) == true)
                {
                    if (mActioner.loadScheme(scheme, liveResource) == false)
                    {
                        return false;
                    }                   
                }
                else if (name.equals("action") == true)
                {
                    if (mActioner.loadScheme(scheme, liveResource) == false)
                    {
                        return false;
                    }
                }
                else
                {
                    int attrCount = scheme.getAttributeCount();
                    for (int i = 0; i < attrCount; i++)
                    {
                        String attrName = scheme.getAttributeName(i);
                        String value = scheme.getAttributeValue(i);
                        if (attrName.equals("src"))
                        {
                            if (value.length() > 0)
                            {
                                // The src value is resolved under the "metainfo/liveback/" prefix
                                // and cast to BitmapDrawable; an empty src is ignored and leaves
                                // the background unchanged.
                                mBackground = (BitmapDrawable)liveResource.getThemedDrawableLiveback("metainfo/liveback/"+ value, true, false);
                                if (mBackground == null)
                                {
                                    return LivebackScheme.schemeFail("resource not found " + value, scheme.getLineNumber());
                                }
                                mImageName = value;
                                // Provisional bounds; the block after parsing resets them to the
                                // final mWidth/mHeight.
                                mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
                            }
                        }
                        else if (attrName.equals("left"))
                        {
                            // Whitespace is stripped before parsing, so "a + 1" and "a+1" give the
                            // same expression; a null result from getFunction is reported as a
                            // syntax error.
                            mLeftFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+","")));
                            if (mLeftFunction == null)
                            {
                                return LivebackScheme.schemeFail("function or condition syntax error " + value, scheme.getLineNumber());
                            }
                        }
                        else if (attrName.equals("top"))
                        {
                            mTopFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+","")));
                            if (mTopFunction == null)
                            {
                                return LivebackScheme.schemeFail("function or condition syntax error " + value, scheme.getLineNumber());
                            }
                        }
                        else if (attrName.equals("width"))
                        {
                            mWidthFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+","")));
                            if (mWidthFunction == null)
                            {
                                return LivebackScheme.schemeFail("function or condition syntax error " + value, scheme.getLineNumber());
                            }
                        }
                        else if (attrName.equals("height"))
                        {
                            mHeightFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+","")));
                            if (mHeightFunction == null)
                            {
                                return LivebackScheme.schemeFail("function or condition syntax error " + value, scheme.getLineNumber());
                            }
                        }
                        else if (attrName.equals("name"))
                        {
                            // The actioner id is what getActionerById and getActionTarget later
                            // match against.
                            mActioner.setActionerId(value);
                        }
                        else if (attrName.equals("alpha"))
                        {
                            mAlphaFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+","")));
                            if (mAlphaFunction == null)
                            {
                                return LivebackScheme.schemeFail("function or condition syntax error", scheme.getLineNumber());
                            }
                        }
                        else if (attrName.equals("angle"))
                        {
                            mAngleFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+","")));
                            if (mAngleFunction == null)
                            {
                                return LivebackScheme.schemeFail("function or condition syntax error", scheme.getLineNumber());
                            }
                        }
                        else if (attrName.equals("scale"))
                        {
                            mScaleFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+","")));
                            if (mScaleFunction == null)
                            {
                                return LivebackScheme.schemeFail("function or condition syntax error", scheme.getLineNumber());
                            }
                        }
                        else if (attrName.equals("state"))
                        {
                            mActioner.setActionState(value);
                        }
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            return false;
        }
        // Without a background, width and height come only from their functions and otherwise keep
        // their current values (0 on a fresh component). With a background, a missing function
        // falls back to the intrinsic size: a 200x100 image with width="50" gives mWidth=50,
        // mHeight=100 and bounds 0,0,50,100.
        if (mBackground == null)
        {
            if (mWidthFunction != null)
            {
                mWidth = (int)mWidthFunction.evaluateLong(this);
            }

            if (mHeightFunction != null)
            {
                mHeight = (int)mHeightFunction.evaluateLong(this);
            }
        }
        else
        {
            mWidth = (int)(mWidthFunction != null ? mWidthFunction.evaluateLong(this) : mBackground.getIntrinsicWidth());
            mHeight = (int)(mHeightFunction != null ? mHeightFunction.evaluateLong(this) : mBackground.getIntrinsicHeight());
            mBackground.setBounds(0, 0, mWidth, mHeight);            
        }
        
        // Each expression is evaluated with this component as its context. The long result is cast
        // to int, which keeps only the low 32 bits.
        mPosX = (int)(mLeftFunction != null ? mLeftFunction.evaluateLong(this) : 0);
        mPosY = (int)(mTopFunction != null ? mTopFunction.evaluateLong(this) : 0);
        mScale = (int)(mScaleFunction != null ? mScaleFunction.evaluateLong(this) : 100);
        mAngle = (int)(mAngleFunction != null ? mAngleFunction.evaluateLong(this) : 0);
        mAlpha = (int)(mAlphaFunction != null ? mAlphaFunction.evaluateLong(this) : 100);
        return true;
    }
    
    /**
     * The actioner is applied first and then bound; recycle reverses this, recycling before
     * unbinding.
     */
    public void apply()
    {
        if (mActioner != null)
        {
            mActioner.apply();
            mActioner.bind(true);
        }
    }
    
    public void pause()
    {
        if (mActioner != null)
        {
            mActioner.pause();
        }
    }

    public void resume()
    {
        if (mActioner != null)
        {
            mActioner.resume();
        }
    }
    
    public void recycle()
    {
        if (mActioner != null)
        {
            mActioner.recycle();
            mActioner.bind(false);
        }
    }
    
    /**
     * Plain mode draws the whole bitmap at the canvas origin, so mPosX/mPosY and the drawable's
     * bounds are not applied here.
     */
    public void draw(Canvas canvas, Paint paint)
    {
        if(mEffect == null)
        {
            if (mBackground != null)
            {
                canvas.drawBitmap(mBackground.getBitmap(), 0, 0, paint);
            }
        }
        else
        {
            mEffect.draw(canvas, this, mTransitionDirectionToLeft, paint);
        }
    }

    public void bindAction(boolean bind)
    {
        if (mActioner != null)
        {
            mActioner.bind(bind);
        }
    }

    /**
     * Unlike the other forwarding methods, this one has no null check on mActioner.
     */
    public boolean onTouch(int x, int y)
    {
        return mActioner.onTouch(x, y);
    }
    
    /**
     * A name accepted here can still be rejected by ComponentManager.createComponent, which builds
     * only analogClock and digitalClock.
     */
    public static boolean isComponent(String name)
    {
        return name != null && (name.equals("image") || name.equals("text") || name.equals("textDate") ||
                                name.equals("textClock") || name.equals("analogClock") || name.equals("digitalClock") ||
                                name.equals("textBattery") || name.equals("date") || name.equals("battery"));
    }
    
    @Override
    public Actioner getActionerById(String triggerId)
    {
        return mActioner != null ? mActioner.getActionerById(triggerId) : null;
    }
    
    /**
     * Returns null when no actioner with the given id is found or when mActioner is null.
     */
    @Override
    public ActionTarget getActionTarget(String target)
    {
        ActionTarget actionTarget = null;
        if (mActioner != null)
        {
            Actioner actioner = mActioner.getActionerById(target);
            if (actioner != null)
            {
                actionTarget = actioner.getActionTarget();
            }
        }

        return actionTarget;
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    @Override
    public Actioner getActioner()
    {
        return mActioner;
    }
    
    @Override
    public void pauseAction()
    {
        mActioner.pauseAction();
    }
    
    @Override
    public void resumeAction()
    {
        mActioner.resumeAction();
    }
    
    @Override
    public void cancelAction()
    {
        mActioner.cancelAction();
    }
    
    @Override
    public void setActionState(String state)
    {
        mActioner.setActionState(state);
    }
    
    @Override
    public int getPosX()
    {
        return mPosX;
    }

    @Override
    public int getPosY()
    {
        return mPosY;
    }

    @Override
    public int getWidth()
    {
        return mWidth;
    }

    @Override
    public int getHeight()
    {
        return mHeight;
    }

    /**
     * Always reports 0 for both touch coordinates.
     */
    @Override
    public int getTouchX()
    {
        return 0;
    }

    @Override
    public int getTouchY()
    {
        return 0;
    }

    /**
     * Overwrites the values computed from the left/top functions in loadScheme.
     */
    @Override
    public void setPosition(int posX, int posY)
    {
        mPosX = posX;
        mPosY = posY;
    }

    @Override
    public int getAngle()
    {
        return mAngle;
    }

    @Override
    public void setAngle(int angle)
    {
        mAngle = angle;
    }

    @Override
    public int getScale()
    {
        return mScale;
    }

    @Override
    public void setScale(int scale)
    {
        mScale = scale;
    }

    @Override
    public int getAlpha()
    {
        return mAlpha;
    }

    @Override
    public void setAlpha(int alpha)
    {
        mAlpha = alpha;
    }
    
    @Override
    public void enableTrigger(String triggerId, boolean enable)
    {
        if (mActioner != null)
        {
            mActioner.enableTrigger(triggerId, enable);
        }
    }
    
    @Override
    public boolean isTriggerEnable(String triggerId)
    {
        return mActioner != null ? mActioner.isTriggerEnable(triggerId) : false;
    }
    
    /**
     * Adds an animation to the UpdateToken that the manager shares with its page; stopUpdate
     * removes one from the same token.
     */
    @Override
    public void startUpdate()
    {
        mComponentManager.mUpdateToken.addAnimation();
    }
    
    @Override
    public void stopUpdate()
    {
        mComponentManager.mUpdateToken.removeAnimation();
    }

    /**
     * Width and height are reset to the new image's intrinsic size, or to 0 for null, discarding
     * any function-derived size; bounds and mImageName are left unchanged.
     */
    @Override
    public void setImage(BitmapDrawable imageSource)
    {
         mBackground = imageSource;
         
         if(mBackground != null)
         {
             mWidth = mBackground.getIntrinsicWidth();
             mHeight = mBackground.getIntrinsicHeight();
         }
         else
         {
             mWidth = 0;
             mHeight = 0;
         }
    }

    @Override
    public void setToImage(BitmapDrawable toImage, String imageName)
    {
        mToImage = toImage;
        mImageName = imageName;
    }
    
    @Override
    public void setEffect(Effect effect, boolean toLeft)
    {
        mEffect = effect;
        mTransitionDirectionToLeft = toLeft;
    }

    @Override
    public String getImageName()
    {
        return mImageName;
    }

    /**
     * These are the manager's ratios, which stay at 1 until the manager's first draw copies them
     * from the page.
     */
    @Override
    public float getFitRatioHeight() 
    {
        return mComponentManager.mFitRatioHeight;
    }
    
    @Override
    public float getFitRatioWidth()
    {
        return mComponentManager.mFitRatioWidth;
    }

    /**
     * Paints the current background the same way plain draw does; drawAfter paints the transition
     * target.
     */
    @Override
    public void drawBefore(Canvas canvas, Paint paint)
    {
        if(mBackground != null)
        {
            canvas.drawBitmap(mBackground.getBitmap(), 0, 0, paint);
        }
    }

    @Override
    public void drawAfter(Canvas canvas, Paint paint)
    {
        if(mToImage != null)
        {
            canvas.drawBitmap(mToImage.getBitmap(), 0, 0, paint);
        }
    }

    /**
     * Same value as getPosX.
     */
    @Override
    public int getLeftPosition()
    {
        return mPosX;
    }

    @Override
    public int getTopPosition()
    {
        return mPosY;
    }
}
