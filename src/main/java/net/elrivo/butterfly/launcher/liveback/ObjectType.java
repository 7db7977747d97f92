/*
 * Base for kinds of scene object. Each type parses its own scheme section, spawns ObjectItem
 * instances, and passes lifecycle calls to an optional actioner. Subclasses supply parsing, item
 * creation and delta handling. The base keeps the resumed flag and scales the creation interval by
 * a weight.
 */
package net.elrivo.butterfly.launcher.liveback;

import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;

public abstract class ObjectType {
    protected ObjectItemCallback mObjectItemCallback;
    protected long mCreationInterval;
    protected Actioner mActioner;
    protected boolean mResume;

    protected float mWeight;

    public ObjectType(ObjectItemCallback callback) {
        mCreationInterval = -1;
        mResume = false;
        mWeight = 0;
        mObjectItemCallback = callback;
    }

    public final Actioner getActioner() {
        return mActioner;
    }

    /**
     * Items without an actioner handle the touch themselves. Otherwise the type's actioner
     * decides, given the item's actioner.
     */
    public boolean onTouch(ObjectItem item, int x, int y) {
        Actioner itemActioner = item.getActioner();
        return (null == itemActioner) ? item.onTouch(x, y) : mActioner.onTouch(itemActioner, x, y);
    }

    /**
     * Pauses first only if still resumed, then recycles the actioner.
     */
    public void recycle() {
        if (mResume) {
            pause();
        }

        if (null != mActioner) {
            mActioner.recycle();
        }
    }

    public void pause() {
        if (null != mActioner) {
            mActioner.pause();
        }
        mResume = false;
    }

    public void resume() {
        if (null != mActioner) {
            mActioner.resume();
        }
        mResume = true;
    }

    public void apply() {
        if (null != mActioner) {
            mActioner.apply();
        }
    }

    public void setWeight(float w) {
        mWeight = w;
    }

    /**
     * The weight adds a fraction of the interval: 1000 with weight 0.5 gives 1000 + 500 = 1500,
     * and weight 0 leaves it unchanged. The default -1 with weight 0.5 gives -1 + (long) -0.5 =
     * -1.
     */
    public long getCreationInterval() {
        return mCreationInterval + (long) (mCreationInterval * mWeight);
    }

    public abstract boolean loadScheme(XmlPullParser parser, AbstractThemePackage themePackage);

    public abstract ObjectItem newObjectItem();

    public abstract ObjectItem newObjectItem(int startX, int startY);

    public abstract void clearDelta();

    public abstract void setDelta(int x, int y);
}
