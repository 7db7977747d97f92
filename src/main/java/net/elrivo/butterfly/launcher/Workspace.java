/*
 * Touch handling, the Scroller and the drag callbacks all meet at mCurrentScreen and the scroll
 * offset. A fling or release picks a target page in snapToScreen; computeScroll animates toward it
 * and, once finished, makes it current and switches which page's widgets are shown. updateMarker
 * runs after each scroll change, so the page marker and the live background track the offset.
 * acceptDrop and onDrop both call findDropCell, which leaves the chosen cell in mTmpCell, and
 * mDraggedView links startDrag to onDrop or onDropCompleted. setLauncher and setDragController
 * must be called before drags and drops.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.prinedex.tiffany.widget.TFPositionMarker;

/**
 * The home pages: CellLayouts side by side, one screen wide each; a horizontal swipe moves to the
 * next or previous page, and the page marker follows. A drop on a free cell of the current page
 * puts the item there: an application from the drawer becomes a saved shortcut, a home item
 * moves.
 */
public class Workspace extends ViewGroup implements DropTarget, DragSource {

    /**
     * Horizontal speed in pixels per second, as computed by computeCurrentVelocity(1000), above
     * which a release turns the page in the fling's direction instead of snapping to the nearest
     * page.
     */
    private static final int SNAP_VELOCITY = 600;

    /**
     * Index of the page shown at rest; it changes only in setCurrentScreen or when a snap
     * animation ends in computeScroll.
     */
    private int mCurrentScreen;
    /**
     * Target page of a running snap, or -1 when no snap is pending; computeScroll copies it into
     * mCurrentScreen once the Scroller finishes.
     */
    private int mNextScreen = -1;
    private final Scroller mScroller;
    /**
     * Obtained on the first touch event and recycled on release or cancel, so one tracker covers
     * one gesture.
     */
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    /**
     * X of the previous move event; each move scrolls by the difference from it.
     */
    private float mLastMotionX;
    private float mDownX;
    private float mDownY;
    /**
     * True once the gesture counts as a horizontal page scroll; onInterceptTouchEvent returns it,
     * so child views lose the touch from then on.
     */
    private boolean mScrolling;
    /**
     * Last opacity given to setLayerAlpha; addView applies it to pages added later.
     */
    private int mLayerAlpha = 255;

    private TFPositionMarker mPositionMarker;

    private Launcher mLauncher;
    private DragController mDragController;
    /**
     * Home item view being dragged out of this workspace, or null; set in startDrag and cleared by
     * onDrop or onDropCompleted.
     */
    private View mDraggedView;
    /**
     * Scratch arrays: screen coordinates from getLocationOnScreen, and the cell result of
     * findDropCell that onDrop reads.
     */
    private final int[] mTmpXY = new int[2];
    private final int[] mTmpCell = new int[2];

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    /**
     * Drags a home item; its view stays hidden on its page until the drop.
     */
    void startDrag(View child) {
        // Bitmap.createBitmap refuses a zero width or height, so a view that is not yet laid out
        // still gets a 1 x 1 image.
        final Bitmap b = Bitmap.createBitmap(Math.max(child.getWidth(), 1), Math.max(child.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(b));
        child.getLocationOnScreen(mTmpXY);
        mDraggedView = child;
        child.setVisibility(View.INVISIBLE);
        // The item's tag travels as the drag info, so acceptDrop and onDrop see the same ItemInfo
        // the view was bound to.
        mDragController.startDrag(b, mTmpXY[0], mTmpXY[1], 0, 0, b.getWidth(), b.getHeight(), this,
                child.getTag(), DragController.DRAG_ACTION_MOVE);
    }

    public void onDragViewVisible() {
    }

    /**
     * A home item dropped elsewhere (into a folder) leaves its page; one not dropped shows again.
     */
    public void onDropCompleted(View target, boolean success) {
        if (mDraggedView != null) {
            // A successful drop on another target, such as a folder, means the item now lives
            // there, so its view leaves the page; a drop on this workspace was handled in onDrop,
            // which already cleared mDraggedView.
            if (success && target != this) {
                ((ViewGroup) mDraggedView.getParent()).removeView(mDraggedView);
                if (mDraggedView instanceof DropTarget) {
                    // A dragged view that is itself a drop target must also stop receiving drops
                    // once it is off the page.
                    mDragController.removeDropTarget((DropTarget) mDraggedView);
                }
            } else {
                mDraggedView.setVisibility(View.VISIBLE);
            }
            mDraggedView = null;
        }
    }

    /**
     * The free cell of the current page under a point of the drag layer, in mTmpCell.
     */
    private boolean findDropCell(int x, int y, ItemInfo item) {
        // Only the current page is searched; pages scrolled away never receive a drop.
        final CellLayout page = (CellLayout) getChildAt(mCurrentScreen);
        final View layer = getRootView().findViewById(R.id.drag_layer);
        final int spanX = Math.max(item.spanX, 1);
        final int spanY = Math.max(item.spanY, 1);
        getLocationOnScreen(mTmpXY);
        // Half of the extra span: for spanX 2 and cells 100 px wide, left is the workspace's
        // screen x plus 50, so a touch at the item's middle maps to its left cell.
        final int left = mTmpXY[0] + (spanX - 1) * page.getCellWidth() / 2;
        final int top = mTmpXY[1] + (spanY - 1) * page.getCellHeight() / 2;
        // The drop point is in drag layer coordinates; adding the layer's screen position turns it
        // into screen coordinates before left and top are subtracted.
        layer.getLocationOnScreen(mTmpXY);
        // the touch is at the middle of the dragged item: its first cell is left of and above it
        page.pointToCell(x + mTmpXY[0] - left, y + mTmpXY[1] - top, mTmpCell);
        // The span must fit inside the page's grid and isOccupied must report it free; the cell
        // stays in mTmpCell for onDrop.
        return mTmpCell[0] + spanX <= page.getCountX() && mTmpCell[1] + spanY <= page.getCountY()
                && !page.isOccupied(mTmpCell[0], mTmpCell[1], spanX, spanY, mDraggedView);
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo) {
        // Shortcuts, user folders, widgets and drawer applications are taken, a MenuFolderInfo is
        // not; the type test comes first, so findDropCell only runs on an ItemInfo.
        return (dragInfo instanceof ShortcutInfo || dragInfo instanceof UserFolderInfo || dragInfo instanceof ElrivoWidget
                || (dragInfo instanceof ApplicationInfo && !(dragInfo instanceof MenuFolderInfo)))
                && findDropCell(x, y, (ItemInfo) dragInfo);
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo) {
        // Recomputes the cell for this drop point, since mTmpCell is shared scratch; acceptDrop
        // has already checked the same point.
        findDropCell(x, y, (ItemInfo) dragInfo);
        final CellLayout page = (CellLayout) getChildAt(mCurrentScreen);
        final View view;
        final ItemInfo item;
        if (dragInfo instanceof ApplicationInfo) {
            // A drawer application is not moved: a new shortcut and a new view are made for it on
            // this page.
            final ShortcutInfo shortcut = ((ApplicationInfo) dragInfo).makeShortcut();
            view = mLauncher.createShortcut(shortcut, page);
            item = shortcut;
        } else {
            view = mDraggedView;
            item = (ItemInfo) dragInfo;
            ((ViewGroup) view.getParent()).removeView(view);
            view.setVisibility(View.VISIBLE);
            // Cleared so that onDropCompleted, told the target was this workspace, neither removes
            // nor reshows the view.
            mDraggedView = null;
        }
        // Placed at the cell found above with the item's own span, appended after the page's
        // children.
        addInScreen(view, mCurrentScreen, mTmpCell[0], mTmpCell[1], item.spanX, item.spanY, false);
        // Stores the item as a desktop item at the new page and cell, whether it is a new shortcut
        // or a moved one.
        LauncherModel.addOrMoveItemInDatabase(mLauncher, item, LauncherSettings.Favorites.CONTAINER_DESKTOP,
                mCurrentScreen, mTmpCell[0], mTmpCell[1]);
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo) {
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo) {
    }

    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo, Rect recycle) {
        return null;
    }

    void setPositionMarker(TFPositionMarker marker) {
        mPositionMarker = marker;
        // Sizes the marker to the current page count; addView keeps the count up to date as pages
        // are added later.
        marker.setPositionCount(getChildCount());
        marker.setMarkerOffset(mCurrentScreen);
    }

    int getCurrentScreen() {
        return mCurrentScreen;
    }

    void setCurrentScreen(int screen) {
        // Any running snap is dropped where it is, and clearing mNextScreen keeps computeScroll
        // from later switching to its target.
        mScroller.forceFinished(true);
        mNextScreen = -1;
        // Clamped to the existing pages; with no pages the result is 0.
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(mCurrentScreen * getWidth(), 0);
        updateMarker();
        invalidate();
    }

    void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        // The page becomes current only when computeScroll sees the animation end.
        mNextScreen = whichScreen;
        final int delta = whichScreen * getWidth() - getScrollX();
        // Duration is twice the distance in milliseconds, at most 600: 200 px takes 400 ms, a 480
        // px page 600 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
        invalidate();
    }

    /**
     * Adds a view to the current page at the given cells; insert puts it first among the page's
     * children.
     */
    void addInCurrentScreen(View child, int x, int y, int spanX, int spanY, boolean insert) {
        addInScreen(child, mCurrentScreen, x, y, spanX, spanY, insert);
    }

    void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean insert) {
        final CellLayout group = (CellLayout) getChildAt(screen);
        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
        // Index -1 appends to the page; 0 puts the view before every existing child.
        group.addView(child, insert ? 0 : -1, lp);
    }

    /**
     * The opacity of the home pages and their items, 0 to 255.
     */
    void setLayerAlpha(int alpha) {
        mLayerAlpha = alpha;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Pages take it as a 0..1 view alpha: 255 is opaque, 128 about half.
            getChildAt(i).setAlpha(alpha / 255f);
        }
    }

    int getLayerAlpha() {
        return mLayerAlpha;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // A page added after setLayerAlpha gets the same opacity as the others.
        child.setAlpha(mLayerAlpha / 255f);
        if (mPositionMarker != null) {
            mPositionMarker.setPositionCount(getChildCount());
        }
    }

    /**
     * The page marker and the live background follow the scrolling.
     */
    private void updateMarker() {
        if (mPositionMarker != null && getWidth() > 0) {
            // Offset in pages: scrollX 720 with a 480 px width gives 1.5, halfway between the
            // second and third page.
            mPositionMarker.setMarkerOffset(getScrollX() / (float) getWidth());
        }
        // The live background gets 0..1 over the whole range: with 3 pages of 480 px, scrollX 480
        // gives 480 / 960 = 0.5; a single page has no range, so it is skipped.
        if (mLauncher != null && getWidth() > 0 && getChildCount() > 1) {
            mLauncher.getLiveback().onChangeOffsets(getScrollX() / (float) ((getChildCount() - 1) * getWidth()));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mLauncher != null) {
            // Every touch reaches the live background before the pages and their items handle it.
            mLauncher.getLiveback().onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame moves the view and asks for another frame; the first
        // call after it ends settles the pending snap.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            updateMarker();
            postInvalidate();
        } else if (mNextScreen != -1) {
            // Widgets of the page left are hidden and those of the new page shown; skipped when
            // the snap returned to the same page.
            if (mNextScreen != mCurrentScreen && mLauncher != null) {
                mLauncher.setPageWidgetsShown(mCurrentScreen, false);
                mLauncher.setPageWidgetsShown(mNextScreen, true);
                mLauncher.getLiveback().setCurrentWorkspace(mNextScreen);
            }
            mCurrentScreen = mNextScreen;
            mNextScreen = -1;
            updateMarker();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each page is exactly one workspace wide and high, whatever it asks for.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Page i starts at i widths, so scrollX = page * width shows that page.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // After a size change the scroll is realigned to the current page, but not while an
        // animation is moving it.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastMotionX = ev.getX();
            mDownY = ev.getY();
            // A touch that lands while a snap animation still runs is taken at once, so the moving
            // pages can be caught.
            mScrolling = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            // Horizontal travel past the touch slop turns the gesture into a page scroll; from
            // here on this view receives the rest of it.
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mScrolling = true;
            } else if (mDownY - ev.getY() > 2 * mTouchSlop && mLauncher != null) {
                // an upward swipe past the pages brings the quick setting zone up
                mLauncher.showQuickSettingZone();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mScrolling = false;
            break;
        }
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mDownX = mLastMotionX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - mDownX) <= mTouchSlop && mDownY - ev.getY() > 2 * mTouchSlop && mLauncher != null) {
                // the swipe began on an empty part of a page: the zone comes up as well
                mLauncher.showQuickSettingZone();
            }
            // Positive when the finger moves left, which scrolls toward later pages.
            final int deltaX = (int) (mLastMotionX - ev.getX());
            mLastMotionX = ev.getX();
            final int max = (getChildCount() - 1) * getWidth();
            // Clamped between the first and last page, so nothing scrolls past either end.
            scrollTo(Math.max(0, Math.min(max, getScrollX() + deltaX)), 0);
            updateMarker();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Velocity in pixels per second, compared with SNAP_VELOCITY.
            mVelocityTracker.computeCurrentVelocity(1000);
            final int velocityX = (int) mVelocityTracker.getXVelocity();
            // At least 1, which avoids dividing by zero before layout.
            final int width = Math.max(getWidth(), 1);
            // Positive velocity is a rightward fling, which goes back one page; with neither fling
            // fast enough, the nearest page is chosen.
            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            } else {
                // Rounds to the nearest page: scrollX 700 with width 480 gives (700 + 240) / 480 =
                // 1.
                snapToScreen((getScrollX() + width / 2) / width);
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mScrolling = false;
            break;
        }
        // The event is always consumed, so every gesture that reaches this view is handled here
        // until release.
        return true;
    }
}
