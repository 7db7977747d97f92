/*
 * Shows a row of icon buttons in its own sub-panel window anchored at a screen point, with an up
 * or down pointer bitmap drawn over the menu. show builds one ImageView per BubbleMenuItem, adds
 * this view to the WindowManager and places the pointer. Button clicks, touches on the menu and
 * key events all go back to DragController.removeBubbleMenuView. When ENABLED_ANIMATION is set, a
 * SymmetricalLinearTween feeds mAlpha, draw applies it as a layer alpha, and the window is removed
 * only once the tween started by onRemove finishes.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.List;

public class BubbleMenuView extends LinearLayout implements TweenCallback {
    private static final String TAG = "BubbleMenuView";
    
    /**
     * Data for one menu button: only icon and onClickListener are read here, and the listener
     * receives the whole item back.
     */
    public static class BubbleMenuItem {
    	
        CharSequence text;
        
        Object[] itemData;
        
        Drawable icon;
        
        OnBubbleMenuItemClickListener onClickListener;
    }
    
    private DragController mDragController;
    
    private WindowManager mWindowManager;
    
    private boolean mIsWindowAttached;
    
    private LayoutInflater mInflater;
    
    private Drawable mPointUpDrawable;
    
    private Drawable mPointDownDrawable;
    
    // point的坐标
    private int mPointLocation[] = new int[2];
    
    private Bitmap mPointUpBitmap;
    
    private Bitmap mPointDownBitmap;
    
    private boolean mIsPointUp;
    
    /**
     * Pointer x inside the menu when the anchor is in the left three quarters of the screen;
     * mPointRightOffset is instead subtracted from the canvas width.
     */
    private int mPointLeftOffset;
    
    private int mPointRightOffset;
    
    private int mPointUpOffset;
    
    private int mPointDownOffset;

    private int mScreenSize;
    
    /**
     * When false the tween is never created, touches are never swallowed and onRemove removes the
     * window at once.
     */
    private static boolean ENABLED_ANIMATION = true;
    
    // 显现/消失的动画
    SymmetricalLinearTween mTween;
    
	// 当前透明度
	private float mAlpha;
   
    
    public interface OnBubbleMenuItemClickListener {
    	
        public void onBubbleMenuItemClick(BubbleMenuItem itemView);
    }
    
    public BubbleMenuView(Context context, DragController dragController) {
        super(context);
        
        mInflater = LayoutInflater.from(context);
        
        mDragController = dragController;
        
        mWindowManager = ((Launcher)context).getWindowManager();
        
        mIsWindowAttached = false;
   
        mPointUpDrawable = context.getResources().getDrawable(R.drawable.bubble_point_up);
        mPointDownDrawable = context.getResources().getDrawable(R.drawable.bubble_point_down);
        mPointUpBitmap = ((BitmapDrawable)mPointUpDrawable).getBitmap();
        mPointDownBitmap = ((BitmapDrawable)mPointDownDrawable).getBitmap();

        mPointLeftOffset = context.getResources().getDimensionPixelSize(R.dimen.bubble_menu_pointleft_offset);
        mPointRightOffset = context.getResources().getDimensionPixelSize(R.dimen.bubble_menu_pointright_offset);
        
        mPointUpOffset = context.getResources().getDimensionPixelSize(R.dimen.bubble_menu_pointup_offset);
        mPointDownOffset = context.getResources().getDimensionPixelSize(R.dimen.bubble_menu_pointdown_offset);
        
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mScreenSize = dm.widthPixels;
        
        
        if (ENABLED_ANIMATION) {
        	mTween = new SymmetricalLinearTween(false, 220, this);
        }
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        // setPoint stores 0 as x when the anchor lies in the right quarter of the screen; here
        // that 0 becomes the canvas width minus mPointRightOffset, putting the pointer near the
        // right edge.
        if (mPointLocation[0] == 0) {
        	mPointLocation[0] = canvas.getWidth() - mPointRightOffset;
        }
        if (mIsPointUp) {
            canvas.drawBitmap(mPointUpBitmap, mPointLocation[0], mPointLocation[1], null);	
        } else {
        	canvas.drawBitmap(mPointDownBitmap, mPointLocation[0], mPointLocation[1], null);
        }        
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// While detached but still fading out, every touch is swallowed so the vanishing menu gets
    	// no input.
    	return (ENABLED_ANIMATION && !mIsWindowAttached) ? true : super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean result;
    	if (ENABLED_ANIMATION && !mIsWindowAttached) {
    		result = true;
    	} else {
    		// Any touch reaching the attached menu itself, rather than a button, asks the
    		// controller to close it before normal handling.
    		mDragController.removeBubbleMenuView();
    		result = super.onTouchEvent(event);
    	}
    	return result;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        mDragController.removeBubbleMenuView();
    	return super.dispatchKeyEvent(event);
    }
    
    private void makeBubbleMenu(List<BubbleMenuItem> list) {
        setBackgroundResource(R.drawable.bubble_menu_bg);
        Iterator iterator = list.iterator();
        while(iterator.hasNext()) {
        	final BubbleMenuItem bi = (BubbleMenuItem)iterator.next();
            
            // Inflated without attaching so that addView below does the insertion.
            ImageView iv = (ImageView)mInflater.inflate(R.layout.bubble_menu_item, this, false);
            iv.setImageDrawable(bi.icon);
            
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (bi.onClickListener != null) {
                    	bi.onClickListener.onBubbleMenuItemClick(bi);
                    }
                    
                    // The menu closes after every click, whether or not the item has a listener.
                    mDragController.removeBubbleMenuView();
                }
            });

            addView(iv);
        }
    }
    
    private void setPoint(int x, int y, boolean isPointUp) {
    	// Example: on a 480 px wide screen the threshold is 360, so x = 400 puts the pointer at
    	// the right and x = 200 at mPointLeftOffset.
    	if (x > mScreenSize * 3 / 4) {
    		mPointLocation[0] = 0;
    	} else {
    		mPointLocation[0] = mPointLeftOffset;
    	}
    	
    	if (isPointUp) {
        	mPointLocation[1] = mPointUpOffset;	
        } else {
        	mPointLocation[1] = mPointDownOffset;
        }
    	
    	mIsPointUp = isPointUp;
    
    }
    
    public void show(List<BubbleMenuItem> list, IBinder windowToken, int x, int y, boolean isPointUp) {
        Log.d(TAG, "show(" + windowToken + ", " + x + ", " + y + ")");

        final int pixelFormat = -3;

        // A null or empty list is rejected before any view or window is created.
        if (list == null || list.size() < 1) {
            throw new IllegalArgumentException("BubbleMenuView.show() needs at least one BubbleMenuItem");
        }
        
        makeBubbleMenu(list);
        
        // WRAP_CONTENT window placed at (x, y) from the top-left and attached as a sub-panel of
        // the window that owns windowToken.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.WRAP_CONTENT, x, y, 
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL, 
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                pixelFormat);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.token = windowToken; 
        lp.setTitle("BubbleMenuView");

        mLayoutParams = lp;
        
        mWindowManager.addView(this, lp);
        // Set right after addView; onRemove, the touch handlers and onTweenFinished use it to tell
        // a shown menu from one fading out.
        mIsWindowAttached = true; 

        if (ENABLED_ANIMATION) {
        	// Alpha starts at 0 so the menu is fully transparent until the tween reports its first
        	// value.
        	mAlpha = 0f;
        	mTween.start(true);
        }
        
        setPoint(x, y, isPointUp);
    }
    
    public void onRemove() {
        // Guarded so a second call does nothing; clearing the flag first is what lets
        // onTweenFinished remove the window later.
        if (mIsWindowAttached) {
            mIsWindowAttached = false;
            
            if (ENABLED_ANIMATION) { 	
            	mTween.start(false);
            } else {
            	mWindowManager.removeView(this);
            }
        }
    }
    
    @Override 
    public void draw(Canvas canvas) {
    	if (ENABLED_ANIMATION) {
    		// Draws the whole menu into an offscreen layer at 255 × mAlpha, e.g. mAlpha 0.5 gives
    		// 127, so buttons and pointer fade together; the matching restore follows super.draw.
    		canvas.saveLayerAlpha(0.0f, 0.0f,
    										getWidth(), getHeight(),
    										(int)(255 * mAlpha),
    										Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
    	}
    	
		super.draw(canvas);
		if (ENABLED_ANIMATION) {
			canvas.restore();
		}
    }
    
    public void onTweenValueChanged(float value, float oldValue) {
		mAlpha = value;
		invalidate();     
    }
    
    public void onTweenStarted() {
    }
    
    public void onTweenFinished() {
		// 消失动画结束后移除窗口
		if (!mIsWindowAttached) {
			// Only the tween started by onRemove, which cleared mIsWindowAttached first, removes
			// the window; the end of the one started by show leaves it attached.
			mWindowManager.removeView(this);
		}
    }
}
