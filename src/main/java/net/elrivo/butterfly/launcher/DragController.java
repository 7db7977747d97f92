package net.elrivo.butterfly.launcher;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a dragged item: the DragView follows the touch over the launcher's drag layer, the drop
 * target under it is told of the drag's entering, moving and leaving, and the drop goes to it,
 * with the touch in the drag layer's coordinates.
 * Targets are added for a mode: mode 0, the home pages, is active while the drawer is hidden; any
 * other, the drawer, while it is shown (modes 2 menu edit, 3 page switcher, 4 normal, 5 folder
 * open). A drag that dwells at the screen's left or right edge scrolls the DragScroller under it
 * one step. The controller also shows and dismisses the bubble menu of a home item.
 */
public class DragController {

    static final int DRAG_ACTION_MOVE = 0;
    static final int DRAG_ACTION_COPY = 1;

    static final int MODE_HOME = 0;

    /** A drag that dwells this long at the screen's left or right edge scrolls what it is over. */
    private static final int SCROLL_DELAY = 600;
    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_LEFT = 1;
    private static final int SCROLL_RIGHT = 2;

    private final Launcher mLauncher;
    private final ViewGroup mDragLayer;

    private int mMode = MODE_HOME;
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private final ArrayList<Integer> mDropTargetModes = new ArrayList<Integer>();
    private AllAppsView mAllApps;

    private boolean mDragging;
    private DragSource mDragSource;
    private Object mDragInfo;
    private DragView mDragView;
    private DropTarget mLastDropTarget;
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    private float mFirstX = -1;
    private float mFirstY;
    private final int mTouchSlop;

    private BubbleMenuView mBubbleMenuView;

    private final int mScrollZone;
    private final Handler mHandler = new Handler();
    private int mScrollDirection = SCROLL_NONE;
    private DragScroller mDragScroller;
    private final Runnable mScrollRunnable = new Runnable() {
        public void run() {
            if (mScrollDirection == SCROLL_LEFT) {
                mDragScroller.scrollLeft();
            } else {
                mDragScroller.scrollRight();
            }
            // one step: the next move at the edge waits for its own dwell
            mScrollDirection = SCROLL_NONE;
        }
    };

    private final int[] mTmpXY = new int[2];
    private final Rect mTmpRect = new Rect();

    DragController(Launcher launcher, ViewGroup dragLayer) {
        mLauncher = launcher;
        mDragLayer = dragLayer;
        mTouchSlop = android.view.ViewConfiguration.get(launcher).getScaledTouchSlop();
        mScrollZone = (int) (20 * launcher.getResources().getDisplayMetrics().density);
    }

    void setAllAppsView(AllAppsView allApps) {
        mAllApps = allApps;
    }

    void setMode(int mode) {
        mMode = mode;
    }

    int getMode() {
        return mMode;
    }

    void addDropTarget(int mode, DropTarget target) {
        mDropTargets.add(target);
        mDropTargetModes.add(mode);
    }

    /**
     * Takes a target out; anything else (a view that is no target) leaves the targets as they are.
     */
    void removeDropTarget(Object target) {
        final int index = mDropTargets.indexOf(target);
        if (index >= 0) {
            mDropTargets.remove(index);
            mDropTargetModes.remove(index);
        }
    }

    boolean isDragging() {
        return mDragging;
    }

    /**
     * Starts dragging: the bitmap is shown at left, top (on the screen) and follows the touch.
     */
    void startDrag(Bitmap b, int left, int top, int textureLeft, int textureTop, int textureWidth,
            int textureHeight, DragSource source, Object dragInfo, int dragAction) {
        removeBubbleMenuView();
        mFirstX = -1;
        mDragSource = source;
        mDragInfo = dragInfo;
        mDragging = true;
        mLastDropTarget = null;
        mTouchOffsetX = textureWidth / 2;
        mTouchOffsetY = textureHeight / 2;
        mDragView = new DragView(mLauncher, b);
        mDragLayer.addView(mDragView);
        mDragLayer.getLocationOnScreen(mTmpXY);
        mDragView.move(left - mTmpXY[0], top - mTmpXY[1]);
        if (mAllApps != null) {
            mAllApps.onDragStart(source, dragInfo, dragAction);
        }
        source.onDragViewVisible();
    }

    /**
     * Touches of the drag layer while a drag goes on; the targets get x and y in the drag layer.
     */
    boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        mDragLayer.getLocationOnScreen(mTmpXY);
        final DropTarget target = findDropTarget((int) ev.getRawX(), (int) ev.getRawY());
        final int x = (int) ev.getRawX() - mTmpXY[0];
        final int y = (int) ev.getRawY() - mTmpXY[1];
        mDragView.move(x - mTouchOffsetX, y - mTouchOffsetY);
        if (mFirstX < 0) {
            mFirstX = ev.getRawX();
            mFirstY = ev.getRawY();
        } else if (Math.hypot(ev.getRawX() - mFirstX, ev.getRawY() - mFirstY) > mTouchSlop) {
            // the item is being moved: its bubble menu goes
            removeBubbleMenuView();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            if (target != mLastDropTarget && mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            }
            if (target != null) {
                if (target != mLastDropTarget) {
                    target.onDragEnter(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                }
                target.onDragOver(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            }
            mLastDropTarget = target;
            scrollAtEdge(target, x);
            break;
        case MotionEvent.ACTION_UP:
            drop(target, x, y);
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            }
            mDragSource.onDropCompleted(null, false);
            endDrag();
            break;
        }
        return true;
    }

    private void drop(DropTarget target, int x, int y) {
        boolean accepted = false;
        if (target != null) {
            if (target != mLastDropTarget) {
                if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                }
                target.onDragEnter(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            }
            target.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            if (target.acceptDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo)) {
                target.onDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                accepted = true;
            }
        } else if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
        }
        mDragSource.onDropCompleted(target instanceof View ? (View) target : null, accepted);
    }

    /**
     * Hands the drag to the DragScroller under it while it dwells at the left or right edge.
     */
    private void scrollAtEdge(DropTarget target, int x) {
        final int direction = !(target instanceof DragScroller) ? SCROLL_NONE
                : x < mScrollZone ? SCROLL_LEFT : x > mDragLayer.getWidth() - mScrollZone ? SCROLL_RIGHT : SCROLL_NONE;
        if (direction != mScrollDirection) {
            mHandler.removeCallbacks(mScrollRunnable);
            mScrollDirection = direction;
            if (direction != SCROLL_NONE) {
                mDragScroller = (DragScroller) target;
                mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
            }
        }
    }

    private void endDrag() {
        mDragging = false;
        mHandler.removeCallbacks(mScrollRunnable);
        mScrollDirection = SCROLL_NONE;
        if (mAllApps != null && mMode != MODE_HOME) {
            mAllApps.onDragEndAnimationStart(mDragView);
            mAllApps.onDragEndAnimationing(mDragView, 1f);
            mAllApps.onDragEndAnimationEnd(mDragView);
        }
        mDragLayer.removeView(mDragView);
        mDragView = null;
        mLastDropTarget = null;
        if (mAllApps != null) {
            mAllApps.onDragEnd();
        }
    }

    /**
     * The latest added target of the active mode that is shown under the point.
     */
    private DropTarget findDropTarget(int x, int y) {
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            final boolean homeTarget = mDropTargetModes.get(i) == MODE_HOME;
            if (homeTarget != (mMode == MODE_HOME)) {
                continue;
            }
            final View view = (View) mDropTargets.get(i);
            if (!view.isShown()) {
                continue;
            }
            view.getLocationOnScreen(mTmpXY);
            mTmpRect.set(mTmpXY[0], mTmpXY[1], mTmpXY[0] + view.getWidth(), mTmpXY[1] + view.getHeight());
            if (mTmpRect.contains(x, y)) {
                return mDropTargets.get(i);
            }
        }
        return null;
    }

    /**
     * Shows the bubble menu of a home item over it.
     */
    void showBubbleMenuView(View item, List<BubbleMenuView.BubbleMenuItem> items) {
        removeBubbleMenuView();
        item.getLocationOnScreen(mTmpXY);
        mBubbleMenuView = new BubbleMenuView(mLauncher, this);
        final boolean pointUp = mTmpXY[1] < item.getRootView().getHeight() / 2;
        final int y = pointUp ? mTmpXY[1] + item.getHeight() : Math.max(0, mTmpXY[1] - item.getHeight());
        mBubbleMenuView.show(items, item.getWindowToken(), Math.max(0, mTmpXY[0] - item.getWidth() / 2), y, pointUp);
    }

    BubbleMenuView getBubbleMenuView() {
        return mBubbleMenuView;
    }

    void removeBubbleMenuView() {
        if (mBubbleMenuView != null) {
            final BubbleMenuView menu = mBubbleMenuView;
            mBubbleMenuView = null;
            menu.onRemove();
        }
    }
}
