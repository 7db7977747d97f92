/*
 * Holds the object types parsed from a scheme and the live items they spawn, and passes lifecycle
 * calls (apply, resume, pause, draw, next, recycle) to all of them. loadScheme adds one type per
 * object or simpleObject tag. Items come and go through the ObjectItemCallback methods. Additions
 * go straight into the item list under its lock. Removals are queued under a separate lock and
 * leave the list only when prepare runs. Each add or remove also tells the shared UpdateToken to
 * add or remove an animation, or just to redraw.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;

public final class ObjectManager implements ObjectItemCallback {

    private LivebackPage mPage;
    private CommonLivebackDrawer mDrawer;
    private ArrayList<ObjectType> mObjTypeList;
    private ArrayList<ObjectItem> mObjItemList;
    /**
     * Items whose removal was requested but not yet carried out; prepare drains this list.
     */
    private ArrayList<ObjectItem> mRemoveObjItemList;
    /**
     * True between resume and pause. While false, draw does nothing and newly added items keep
     * their actioners paused.
     */
    private boolean mResume;
    private Context mContext;
    private Actioner mContainerActioner;
    private UpdateToken mUpdateToken;
    /**
     * Set by the first draw that copies fit ratios from the page or drawer. Until then both ratios
     * stay 1, and nothing here resets it afterwards.
     */
    private boolean mInit;
    float mFitRatioWidth;
    float mFitRatioHeight;

    /**
     * Page-owned variant: the actioner and update token come from the page. mDrawer stays null, so
     * draw reads its fit ratios from the page.
     */
    public ObjectManager(Context context, LivebackPage page) {
        mObjTypeList = new ArrayList<ObjectType>();
        mObjItemList = new ArrayList<ObjectItem>();
        mRemoveObjItemList = new ArrayList<ObjectItem>();

        mResume = false;
        mPage = null;
        mUpdateToken = null;
        mInit = false;
        mFitRatioWidth = 1;
        mFitRatioHeight = 1;

        mContext = context;
        if (null != page) {
            mPage = page;
            mContainerActioner = mPage.getActioner();
            mUpdateToken = mPage.mUpdateToken;
        }
    }

    /**
     * Drawer-owned variant. Only a CommonLivebackDrawer supplies the actioner, drawer and update
     * token. Any other drawer, or null, leaves them null, so callbacks skip the token and getWidth
     * and getHeight return -1.
     */
    public ObjectManager(Context context, LivebackDrawer drawer) {
        mObjTypeList = new ArrayList<ObjectType>();
        mObjItemList = new ArrayList<ObjectItem>();
        mRemoveObjItemList = new ArrayList<ObjectItem>();

        mResume = false;
        mPage = null;
        mInit = false;
        mFitRatioWidth = 1;
        mFitRatioHeight = 1;

        mContext = context;
        if (null != drawer) {
            if (drawer instanceof CommonLivebackDrawer) {
                CommonLivebackDrawer commonLivebackDrawer = (CommonLivebackDrawer) drawer;
                mContainerActioner = commonLivebackDrawer.getActioner();
                mDrawer = commonLivebackDrawer;
                mUpdateToken = mDrawer.mUpdateToken;
            }
        }
    }

    public final Actioner getContainerActioner() {
        return mContainerActioner;
    }

    /**
     * "object" yields a linear-move type and "simpleObject" a simple type. Any other name gives
     * null, which makes loadScheme return false.
     */
    private ObjectType createObjType(String tagName) {
        ObjectType objType = null;
        if (tagName.equals("object")) {
            objType = new LinearMoveObjectType(this);
        } else if (tagName.equals("simpleObject")) {
            objType = new SimpleObjectType(this);
        }

        return objType;
    }

    /**
     * Types are applied before items, so each simple item copies its type actioner's trigger list
     * after that actioner's apply has run. Each item is then applied and bound.
     */
    public void apply() {
        for (ObjectType t : mObjTypeList) {
            t.apply();
        }

        for (ObjectItem item : mObjItemList) {
            if (item instanceof SimpleObjectItem) {
                SimpleObjectItem simpleObjectItem = (SimpleObjectItem) item;
                simpleObjectItem.mActioner.setTriggerItemList(simpleObjectItem.mType.mActioner.getTriggerItemList());
            }
            item.apply();
            item.bind(true);
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        if (!mResume) return;

        // Fit ratios are read lazily on the first draw after resume rather than in a constructor.
        // A manager has either a page or a drawer, never both, so only one branch supplies them.
        if (!mInit) {
            if (null != mPage) {
                mFitRatioWidth = mPage.mFitRatioWidth;
                mFitRatioHeight = mPage.mFitRatioHeight;
            }
            if (null != mDrawer) {
                mFitRatioWidth = mDrawer.getFitRatioWidth();
                mFitRatioHeight = mDrawer.getFitRatioHeight();
            }
            mInit = true;
        }

        // Locked because onRequestAddObject appends to this list under the same lock.
        synchronized (mObjItemList) {
            for (ObjectItem item : mObjItemList) {
                item.draw(canvas, paint);
            }
        }
    }

    public void pause() {
        // The mResume guard makes repeated pause calls no-ops, so each type and item is paused
        // once per resume.
        if (!mResume) return;

        DebugInfo.logObject("[ObjectManager.pause]");
        for (ObjectType t : mObjTypeList) {
            t.pause();
        }

        for (ObjectItem item : mObjItemList) {
            item.pause();
        }

        mResume = false;
    }

    public void resume() {
        // Items added while paused are resumed here along with the rest.
        if (mResume) return;

        DebugInfo.logObject("[ObjectManager.resume]");
        for (ObjectType t : mObjTypeList) {
            t.resume();
        }

        for (ObjectItem item : mObjItemList) {
            item.resume();
        }

        mResume = true;
    }

    public boolean loadScheme(XmlPullParser parser, AbstractThemePackage themePackage) {
        String tagName = parser.getName();
        ObjectType type = createObjType(tagName);
        if (null != type) {
            if (type.loadScheme(parser, themePackage)) {
                mObjTypeList.add(type);
                return true;
            }
        }

        return false;
    }

    /**
     * Items are paused, unbound and recycled before the types. The pauses go to items and types
     * directly, not through pause(), so mResume keeps its value, and the removal queue is not
     * cleared.
     */
    public void recycle() {
        if (mObjItemList.size() > 0) {
            for (ObjectItem item : mObjItemList) {
                item.pause();
                item.bind(false);
                item.recycle();
            }

            mObjItemList.clear();
        }

        if (mObjTypeList.size() > 0) {
            for (ObjectType t : mObjTypeList) {
                t.pause();
                t.recycle();
            }
            mObjTypeList.clear();
        }

        // DON'T PUT IN THE (mObjTypeList.size() > 0) SCOPE
        LinearMoveObjectType.clear();

        mPage = null;
    }

    public void bindAction(boolean bind) {
        if (mObjItemList.size() > 0) {
            for (ObjectItem item : mObjItemList) {
                item.bind(bind);
            }
        }
    }

    public void clearDelta() {
        for (ObjectType t : mObjTypeList) {
            t.clearDelta();
        }
    }

    public void setDelta(int x, int y) {
        for (ObjectType t : mObjTypeList) {
            t.setDelta(x, y);
        }
    }

    void setWeight(float w) {
        for (ObjectType t : mObjTypeList) {
            t.setWeight(w);
        }
    }

    @Override
    public void onRequestRemoveObject(ObjectItem item, boolean animation) {
        synchronized (mRemoveObjItemList) {
            mRemoveObjItemList.add(item);

            if (null != mUpdateToken) {
                if (animation) {
                    mUpdateToken.removeAnimation();
                } else {
                    mUpdateToken.invalidate();
                }
            }
        }
    }

    @Override
    public void onRequestAddObject(ObjectItem item, boolean animation) {
        // The item's actioner is resumed only if the manager is already running. Otherwise
        // resume() picks it up later through the item.
        if (item.mActioner != null && mResume) {
            item.mActioner.resume();
        }
        synchronized (mObjItemList) {
            mObjItemList.add(item);

            if (null != mUpdateToken) {
                if (animation) {
                    mUpdateToken.addAnimation();
                } else {
                    mUpdateToken.invalidate();
                }
            }
        }
    }

    @Override
    public void onRequestPauseUpdate() {
        if (null != mUpdateToken) {
            mUpdateToken.removeAnimation();
        }
    }

    @Override
    public void onRequestResumeUpdate() {
        if (null != mUpdateToken) {
            mUpdateToken.addAnimation();
        }
    }

    /**
     * Copies and empties the queue while holding its lock, then removes and recycles the items
     * outside that lock. An item queued twice is removed once but recycled twice.
     */
    public void prepare() {
        ArrayList<ObjectItem> removeList;
        synchronized (mRemoveObjItemList) {
            removeList = new ArrayList<ObjectItem>(mRemoveObjItemList);
            mRemoveObjItemList.clear();
        }

        for (ObjectItem item : removeList) {
            mObjItemList.remove(item);
            item.recycle();
        }
    }

    /**
     * Advances every live item by one step; queued removals take effect only at the next prepare.
     */
    public void next() {
        for (ObjectItem item : mObjItemList) {
            item.next();
        }
    }

    /**
     * Spawns one item from the first simple type whose actioner id equals id. If none matches,
     * nothing is created, and linear-move types are never considered.
     */
    void createObject(String id, int startX, int startY) {
        for (ObjectType t : mObjTypeList) {
            if (t instanceof SimpleObjectType) {
                SimpleObjectType st = (SimpleObjectType) t;
                if (id.equals(st.mActioner.getActionerId())) {
                    st.newObjectItem(startX, startY);
                    break;
                }
            }
        }
    }

    /**
     * Walks items from the last added to the first. draw paints in list order, so the item drawn
     * on top gets the touch first. The walk stops at the first type that reports the touch
     * handled, and an empty list returns false.
     */
    public boolean onTouch(int x, int y) {
        boolean ret = false;
        ArrayList<ObjectItem> itemList = mObjItemList;

        int s = itemList.size();
        for (int i = s - 1; i >= 0; --i) {
            ObjectItem item = itemList.get(i);
            ret = item.mType.onTouch(item, x, y);
            if (ret) {
                break;
            }
        }

        return ret;
    }

    /**
     * -1 means there is no container actioner, as in a drawer-owned manager built with a
     * non-common drawer.
     */
    @Override
    public int getHeight() {
        return (null != mContainerActioner)
                ? mContainerActioner.getActionTarget().getHeight() : -1;
    }

    @Override
    public int getWidth() {
        return (null != mContainerActioner)
                ? mContainerActioner.getActionTarget().getWidth() : -1;
    }

    /**
     * A drawer-owned manager has no page, so it always returns -1 here.
     */
    @Override
    public int getTouchX() {
        return (null != mPage) ? mPage.getTouchX() : -1;
    }

    @Override
    public int getTouchY() {
        return (null != mPage) ? mPage.getTouchY() : -1;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Counts only simple items whose type actioner id equals objTypeName. Linear-move items are
     * never counted, and a null id never matches.
     */
    public int getObjectCount(String objTypeName) {
        int count = 0;

        for (ObjectItem item : mObjItemList) {
            if (item instanceof SimpleObjectItem) {
                SimpleObjectItem simpleItem = (SimpleObjectItem) item;
                String simpleItemType = simpleItem.mType.mActioner.getActionerId();
                if (simpleItemType != null && simpleItemType.equals(objTypeName)) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    public float getFitRatioWidth() {
        return mFitRatioWidth;
    }

    @Override
    public float getFitRatioHeight() {
        return mFitRatioHeight;
    }
}
