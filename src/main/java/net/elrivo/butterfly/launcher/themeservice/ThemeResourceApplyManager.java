/*
 * Registers themed drawables and colors by resource name, each with a callback that pushes the
 * resolved value into its target, and applies them on demand. A value is resolved only when a
 * callback calls its retriever. The retriever asks the current theme package first and falls back
 * to the app's default resource id. applyCurrentTheme runs the drawable callbacks, then the color
 * callbacks, then the optional refresh runnables. Call setCurrentThemePackage before it, since
 * retrievers read the package at call time.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;

public class ThemeResourceApplyManager {
    public interface ThemeDrawableRetriever {
        public Drawable getDrawable();
    }

    public interface ThemeColorRetriever {
        public int getColor();
    }

    public static interface ThemeDrawableApplyCallback {
        public void applyThemeDrawable(ThemeDrawableRetriever retriever);
    }

    /**
     * Ready-made drawable callback that sets the resolved drawable as a view's background.
     */
    public static class SetBackground_ThemeDrawableApplyCallback
            implements ThemeDrawableApplyCallback {
        private View mView;
        public SetBackground_ThemeDrawableApplyCallback(View v) {
            assert(v != null);
            mView = v;
        }
        public void applyThemeDrawable(ThemeDrawableRetriever retriever) {
            mView.setBackgroundDrawable(retriever.getDrawable());
        }
    }

    public static interface ThemeColorApplyCallback {
        public void applyThemeColor(ThemeColorRetriever retriever);
    }

    /**
     * Non-static, so its retriever reads the enclosing manager's current theme package and context
     * each time it is called, not when the entry was registered.
     */
    protected class ThemeDrawableAndTargetData {
        public String mThemeDrawableName;
        public ThemeDrawableApplyCallback mApplyCallback;
        public ThemeDrawableRetriever mResourceRetriver;
        public int mDefaultResId;
        public ThemeDrawableAndTargetData() {
            mResourceRetriver = new ThemeDrawableRetriever() {
                public Drawable getDrawable() {
                    Drawable retVal = null;
                    if(mCurThemePackage != null) {
                        retVal = mCurThemePackage.getThemedDrawable(mThemeDrawableName, true);
                    }
                    // A null from the theme package, or no package at all, falls back to
                    // mDefaultResId in the app's own resources.
                    if(retVal == null) {
                        retVal = mContext.getResources().getDrawable(mDefaultResId);
                    }
                    return retVal;
                }
            };
        }
    }

    protected class ThemeColorAndTargetData {
        public String mThemeColorName;
        public ThemeColorApplyCallback mApplyCallback;
        public ThemeColorRetriever mResourceRetriver;
        public int mDefaultResId;
        public ThemeColorAndTargetData() {
            mResourceRetriver = new ThemeColorRetriever() {
                public int getColor() {
                    boolean colorFound = false;
                    int retVal = 0;
                    // Any value the package returns without throwing is used, 0 included; only a
                    // missing package or a NotFoundException leads to the default color.
                    try {
                        if(mCurThemePackage != null) {
                            retVal = mCurThemePackage.getThemedColor(mThemeColorName);
                            colorFound = true;
                        }
                    } catch(Resources.NotFoundException e) {

                    }

                    if(!colorFound) {
                        retVal = mContext.getResources().getColor(mDefaultResId);
                    }
                    return retVal;
                }
            };
        }
    }

    private final Context mContext;
    /**
     * Both maps are keyed by theme resource name, so registering the same name twice keeps only
     * the latest callback.
     */
    private HashMap<String, ThemeColorAndTargetData> mRegisteredThemeColorAndTargets = new HashMap<String, ThemeColorAndTargetData>();
    private HashMap<String, ThemeDrawableAndTargetData> mRegisteredThemeDrawableAndTargets = new HashMap<String, ThemeDrawableAndTargetData>();

    private AbstractThemePackage mCurThemePackage;


    private Runnable mRefreshThemedAppIconsRunnable;
    private Runnable mRefreshThemedWidgetsRunnable;
    private Runnable mRefreshLivebackRunnable;

    public ThemeResourceApplyManager(Context context) {
        mContext = context;
    }

    public void setCurrentThemePackage(AbstractThemePackage v) {
        this.mCurThemePackage = v;
    }

    public void setRefreshThemedAppIconsRunnable(Runnable v) {
        this.mRefreshThemedAppIconsRunnable = v;
    }

    public void setRefreshThemedWidgetsRunnable(Runnable v) {
        this.mRefreshThemedWidgetsRunnable = v;
    }

    public void setRefreshLivebackRunnable(Runnable v) {
        this.mRefreshLivebackRunnable = v;
    }

    /**
     * Only stores the entry; nothing is applied until applyCurrentTheme or
     * applyCurrentThemeDrawables runs. A null callback is rejected at once.
     */
    public void registerThemeDrawableAndTarget(String themeResourceName, int defaultThemeResId, ThemeDrawableApplyCallback applyCallback) {
        if(applyCallback == null)
            throw new IllegalArgumentException("applyCallback arguement must be non-null");

        ThemeDrawableAndTargetData trtd = new ThemeDrawableAndTargetData();
        trtd.mThemeDrawableName = themeResourceName;
        trtd.mApplyCallback = applyCallback;
        trtd.mDefaultResId = defaultThemeResId;

        mRegisteredThemeDrawableAndTargets.put(themeResourceName, trtd);
    }

    public void registerThemeColorAndTarget(String themeResourceName, int defaultThemeResId, ThemeColorApplyCallback applyCallback) {
        if(applyCallback == null)
            throw new IllegalArgumentException("applyCallback arguement must be non-null");

        ThemeColorAndTargetData tctd = new ThemeColorAndTargetData();
        tctd.mThemeColorName = themeResourceName;
        tctd.mApplyCallback = applyCallback;
        tctd.mDefaultResId = defaultThemeResId;

        mRegisteredThemeColorAndTargets.put(themeResourceName, tctd);
    }



    /**
     * Every registered drawable callback runs before any color callback, in HashMap order, which
     * is not fixed. The app-icon refresh runs only when forceRefreshAppIcons is true, while the
     * widget and liveback refreshes run whenever they are set; unset runnables are skipped.
     */
    public void applyCurrentTheme(boolean forceRefreshAppIcons) {
        /* apply the drawables */
        for(String drawableName : mRegisteredThemeDrawableAndTargets.keySet()) {
            ThemeDrawableAndTargetData trtd = mRegisteredThemeDrawableAndTargets.get(drawableName);
            trtd.mApplyCallback.applyThemeDrawable(trtd.mResourceRetriver);
        }

        /* apply the colors */
        for(String colorName : mRegisteredThemeColorAndTargets.keySet()) {
            ThemeColorAndTargetData tctd = mRegisteredThemeColorAndTargets.get(colorName);
            tctd.mApplyCallback.applyThemeColor(tctd.mResourceRetriver);
        }

        if(forceRefreshAppIcons && mRefreshThemedAppIconsRunnable != null)
            mRefreshThemedAppIconsRunnable.run();

        if(mRefreshThemedWidgetsRunnable != null)
            mRefreshThemedWidgetsRunnable.run();


        if(mRefreshLivebackRunnable != null)
            mRefreshLivebackRunnable.run();
    }

    /**
     * Re-applies one drawable by name; an unregistered name does nothing.
     */
    public void applyCurrentThemeDrawables(String drawableName) {
        if(mRegisteredThemeDrawableAndTargets.containsKey(drawableName)) {
            ThemeDrawableAndTargetData trtd = mRegisteredThemeDrawableAndTargets.get(drawableName);
            trtd.mApplyCallback.applyThemeDrawable(trtd.mResourceRetriver);
        }
    }

    /**
     * Requires a non-null runnable from setRefreshThemedAppIconsRunnable, since this calls it with
     * no null check, unlike applyCurrentTheme.
     */
    public void applyCurrentThemeAppIcons() {
        mRefreshThemedAppIconsRunnable.run();
    }
}
