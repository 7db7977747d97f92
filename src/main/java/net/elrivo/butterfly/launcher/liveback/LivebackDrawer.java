/*
 * Base for live-background drawers, holding the surface, context, page size, workspace count and
 * index, scroll offset and a resumed flag; subclasses must supply loadScheme, apply and recycle.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;

public abstract class LivebackDrawer {

    protected float mOffset;
    protected SurfaceHolder mHolder;
    protected Context mContext;

    protected String mLivebackType;
    protected int mScreenWidth;
    protected int mScreenHeight;

    /**
     * Defaults to one workspace until setWorkspaceCount is called.
     */
    protected int mWorkspaceCount = 1;
    protected int mCurrentWorkspaceIndex = 0;

    protected boolean mResume = false;

    public LivebackDrawer(Context context) {
        mContext = context;
    }

    abstract public boolean loadScheme(XmlPullParser mParser, AbstractThemePackage mThemeRes);

    public void setHolder(SurfaceHolder surfaceHolder) {
        mHolder = surfaceHolder;
    }

    public String getLivebackType() {
        return mLivebackType;
    }

    int getScreenWidth() {
        return mScreenWidth;
    }

    int getScreenHeight() {
        return mScreenHeight;
    }

    public void setWorkspaceCount(int workspaceCount) {
        mWorkspaceCount = workspaceCount;
    }

    abstract public void apply();

    /**
     * Default ignores touch; returning false reports the event as not consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void setCurrentWorkspace(int workspaceIndex) {
        mCurrentWorkspaceIndex = workspaceIndex;
    }

    public void onOffsetChanged(float x) {
        mOffset = x;
    }

    /**
     * Only clears the flag; subclasses that run timers must stop them themselves.
     */
    public void pause() {
        mResume = false;
    }

    public void resume() {
        mResume = true;
    }

    public boolean isResume() {
        return mResume;
    }

    abstract public void recycle();
}
