/*
 * Holds the top-level components of a live background page. loadScheme builds one component per
 * scheme tag and appends it; draw paints the list in order, and onTouch offers a touch from the
 * last component to the first. Lifecycle calls fan out to every component. resume also registers a
 * receiver for clock ticks and time or timezone changes, which invalidates the UpdateToken shared
 * with the page; pause and recycle unregister it. The fit ratios are copied from the page on the
 * first draw.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;

public final class ComponentManager {
    /**
     * Guards pause and resume so that repeated calls do not re-forward or re-register the
     * receiver.
     */
    private boolean mResume = false;
    private ArrayList<Component> mComponentList = new ArrayList<Component>();
    protected UpdateToken mUpdateToken = null;
    
    private Context mContext;
    private LivebackPage mPage;
    private Actioner mContainerActioner;
    private TimeChangeBroadcastReceiver mTimeChangeBroadcastReceiver = null;
    private boolean mInit = false;
    
    /**
     * Both ratios stay at 1 until draw first copies them from the page; components read them
     * through getFitRatioWidth/Height.
     */
    float mFitRatioWidth = 1;
    float mFitRatioHeight = 1;
    
    /**
     * With a null page, the container actioner and the update token stay null.
     */
    public ComponentManager(Context context, LivebackPage page)
    {
        mContext = context;
        if (page != null)
        {
            mPage = page;
            mContainerActioner = page.getActioner();
            mUpdateToken = page.mUpdateToken;
        }
    }
        
    public void apply()
    {
        DebugInfo.logComponent("[ComponentManager.apply]");
        for (Component component : mComponentList)
        {
            component.apply();
        }
    }
    
    /**
     * The receiver is nulled after unregistering so that the next resume registers a new one.
     */
    public void pause()
    {
        if (mResume)
        {
            DebugInfo.logComponent("[ComponentManager.pause]");
            for (Component component : mComponentList)
            {
                component.pause();
            }
            if (mTimeChangeBroadcastReceiver != null)
            {
                mContext.unregisterReceiver(mTimeChangeBroadcastReceiver);
                mTimeChangeBroadcastReceiver = null;
            }
            mResume = false;
        }
    }
    
    public void resume()
    {
        if (mResume == false)
        {
            DebugInfo.logComponent("[ComponentManager.resume]");
            for (Component component : mComponentList)
            {
                component.resume();
            }
            if (mTimeChangeBroadcastReceiver == null)
            {
                IntentFilter socketFilter = new IntentFilter();
                socketFilter.addAction(Intent.ACTION_TIME_TICK);
                socketFilter.addAction(Intent.ACTION_TIME_CHANGED);
                socketFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                mTimeChangeBroadcastReceiver = new TimeChangeBroadcastReceiver(this);
                mContext.registerReceiver(mTimeChangeBroadcastReceiver, socketFilter);
            }
            mResume = true;
        }
    }
    
    /**
     * mResume is left as it is, so after recycle a later resume does nothing until pause has run.
     */
    public void recycle()
    {
        for (Component component : mComponentList)
        {
            component.recycle();
        }
        
        if (mTimeChangeBroadcastReceiver != null)
        {
            mContext.unregisterReceiver(mTimeChangeBroadcastReceiver);
            mTimeChangeBroadcastReceiver = null;
        }
        
        mComponentList.clear();
    }
    
    public void bindAction(boolean bind)
    {
        for (Component component : mComponentList)
        {
            component.bindAction(bind);
        }        
    }
    
    /**
     * The parser must be on the component's start tag. The component is created with a null
     * parent, so its actioner attaches to the container actioner, and it is added to the list only
     * when its own loadScheme succeeds.
     */
    public boolean loadScheme(XmlPullParser imageScheme, AbstractThemePackage resource)
    {
        String componentType = imageScheme.getName();
        // create one component
        Component component = createComponent(componentType, null);
        if (component == null)
        {
            return LivebackScheme.schemeFail("invalid component " + componentType, imageScheme.getLineNumber());
        }
        
        if (component.loadScheme(imageScheme, resource) == false)
        {
            return false;
        }
                
        mComponentList.add(component);
        
        return true;
    }
    
    /**
     * Returns null for any other tag name, including names that Component.isComponent accepts.
     */
    Component createComponent(String componentType, Component parent)
    {
        Component component = null;
        // load more content according to tag name;
        if (componentType.equals("analogClock"))
        {
            component = new AClockComponent(mContext, this, parent);
        }
        else if (componentType.equals("digitalClock"))
        {
            component = new DClockComponent(mContext, this, parent);
        }
        
        return component;
    }
    
    /**
     * The ratios are copied once, on the first draw, which relies on mPage being set.
     */
    public void draw(Canvas canvas, Paint paint)
    {
        if(mInit == false)
        {
            mFitRatioWidth = mPage.getFitRatioWidth();
            mFitRatioHeight = mPage.getFitRatioHeight();
            mInit = true;
        }
        for (Component component : mComponentList)
        {
            component.draw(canvas, paint);
        }
    }
    
    public void onTimeChange()
    {
        DebugInfo.logComponent("[ComponentManager.onTimeChange]");
        if (mUpdateToken != null)
        {
            mUpdateToken.invalidate();
        }
    }
    
    public final Actioner getContainerActioner()
    {
        return mContainerActioner;
    }

    /**
     * The first component to claim the touch stops the search; an empty list returns false.
     */
    public boolean onTouch(int x, int y)
    {
        boolean ret = false;
        ArrayList<Component> componentList = mComponentList;
        int componentCount = componentList.size();
        // reverse traversal, since top components are in the back of layer list
        for (int i = componentCount - 1; i >= 0; i--)
        {
            Component component = componentList.get(i);
            ret = component.onTouch(x, y);
            if(ret == true)
            {
                return true;
            }
        }
                
        return ret;
    }
    
    private static class TimeChangeBroadcastReceiver extends BroadcastReceiver
    {
        private ComponentManager mComponentManager;
        
        public TimeChangeBroadcastReceiver(ComponentManager componentManager)
        {
            mComponentManager = componentManager;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is checked again, so only the three actions in the resume filter reach
            // onTimeChange.
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIME_TICK))
            {
                mComponentManager.onTimeChange();
            }
        }
    }
}
