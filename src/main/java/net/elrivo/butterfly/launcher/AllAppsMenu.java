/*
 * Draws the all-apps grid of ApplicationInfo items in one of four styles and turns touches into
 * scrolling, paging, clicks, long presses and pinch zooming. The four styles are a vertical
 * scrolling grid, a horizontal scrolling grid, a horizontal paged grid that can wrap around, and a
 * zoomed-out page switcher. setApps supplies two views of the same apps: a flat list for the
 * scrolling styles and a Page model for the paged and switcher styles. onMeasure derives cell and
 * page sizes, onDraw picks the renderer for the style, and computeScroll advances the shared
 * scroller and folds wrapped positions back into range. The nested MenuSwitcher lays out scaled
 * page thumbnails and borrows the view's scroller, and DrawInfo with Animator slides items or
 * pages from recorded rectangles into their new cells. Two AlphaAnimator instances, started from
 * touch handling and computeScroll, fade icons according to how recently each app was used.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.AnimatedRotateDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnimationUtils;

import com.prinedex.tiffany.widget.TFAnimateEngine;
import com.prinedex.tiffany.widget.TFPositionMarker;
import com.prinedex.tiffany.widget.TFScroller;

import net.elrivo.butterfly.launcher.AllApps2D.Page;
import net.elrivo.butterfly.launcher.AllApps2D.Page.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scroll position lives in the inherited mScrollX and mScrollY fields, which this class assigns
 * directly; in the page styles mScrollX is measured in view widths, so page p starts at p *
 * getWidth().
 */
public class AllAppsMenu extends View {
	private static final String TAG = "AllAppsMenu";
	private static final boolean DEBUG = false;
	/**
	 * Draw styles chosen through setDrawStyle: the two scrolling grids read mList, while the paged
	 * grid and the switcher read mPage. DRAW_STYLE_MAX is the exclusive upper bound that
	 * setDrawStyle checks.
	 */
	public static final int DRAW_STYLE_VERTICAL = 0;
	public static final int DRAW_STYLE_HORIZONTAL = 1;
	public static final int DRAW_STYLE_HORIZONTAL_PAGE = 2;
	public static final int DRAW_STYLE_MENU_SWITCHER = 3;
	public static final int DRAW_STYLE_MAX = 4;

	/**
	 * The shown code assigns SELECTED_NONE and SELECTED_PRESSED; PRESSED makes the draw routines
	 * highlight the item at mPositionTouchedItem.
	 */
	private static final int SELECTED_NONE = 0;
	private static final int SELECTED_FOCUSED = 1;
	private static final int SELECTED_PRESSED = 2;

	/**
	 * Returned for a touch that hits no item or page, and held in mPositionTouchedItem while no
	 * press is pending.
	 */
	public static final int INVALID_POSITION = -1;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Static, so every instance shares it; init clears it when the grid is larger than
	 * mDefaultRowColumn in either direction, and no shown code sets it back.
	 */
	static boolean DRAW_ICON_BACKGROUND = true;

	/**
	 * When true, isRunAppMenuSwitcher reports true at switcher step 1, so taps and long presses
	 * inside page thumbnails resolve to single items instead of pages.
	 */
	static boolean RUN_APP_MENU_SWITCHER = false;
	/**
	 * Gates for setMenuEditAnimationEnabled: the paged style honours a request only if
	 * PAGE_EDIT_ANIMATION_ENABLED is set, and the two scrolling styles only if
	 * NOPAGE_EDIT_ANIMATION_ENABLED is set.
	 */
	static boolean PAGE_EDIT_ANIMATION_ENABLED = true;
	static boolean NOPAGE_EDIT_ANIMATION_ENABLED = false;
	static final int ICON_MAX_ALPHA_VALUE = 255; //max 255
	/**
	 * Recency fading in drawIconAndTitle lowers alpha in ICON_ALPHA_LEVEL steps from 255 toward
	 * ICON_MIN_ALPHA_VALUE.
	 */
	static int ICON_ALPHA_LEVEL = 4;
	static int ICON_MIN_ALPHA_VALUE = 90;
	static long ICON_ALPHA_CHANGE_GAP = 86400000; // msec. 86400000 ms/day
	/**
	 * drawIconAndTitle computes level = elapsed / gap - 1, so an icon stays fully opaque until two
	 * whole gaps have passed and reaches the last level after five, which matches this value.
	 */
	static long ICON_ALPHA_CHANGE_MAX = (ICON_ALPHA_LEVEL + 1) * ICON_ALPHA_CHANGE_GAP;
	static long ICON_ALPHA_CHANGE_MIN = ICON_ALPHA_CHANGE_GAP;
	/**
	 * Integer division gives (255 - 90) / 4 = 41, so the four levels draw at 214, 173, 132 and 91.
	 */
	static long ICON_ALPHA_CHANGE_INTERVAL = (ICON_MAX_ALPHA_VALUE - ICON_MIN_ALPHA_VALUE) / ICON_ALPHA_LEVEL;
	/**
	 * Duration in milliseconds passed to both AlphaAnimator starts.
	 */
	static int ICON_ALPHA_ANIMATION_DURATION = 300;
	/**
	 * Selects the touch-driven fade. Type 3 starts the top-decrease animator on touch down and the
	 * bottom-increase animator after release once scrolling stops; type 4 swaps the two; any other
	 * value starts neither.
	 */
	static final int ICON_ANIMATION_TYPE_NONE = 0;
	static final int ICON_ANIMATION_TYPE_1 = 1;
	static final int ICON_ANIMATION_TYPE_2 = 2;
	static final int ICON_ANIMATION_TYPE_3 = 3;
	static final int ICON_ANIMATION_TYPE_4 = 4;
	static int  ICON_ANIMATION_TYPE = 3;

	/**
	 * Results of getDragOverActions and getDropActions: SIDE when the pointer is in the edge strip
	 * facing the drag direction, CENTER when it is over the body of the target cell.
	 */
	static int MENUFOLDER_AREA_INVALID = -1;
	static int MENUFOLDER_AREA_SIDE = 0;
	static int MENUFOLDER_AREA_CENTER = 1;


	/**
	 * Pinch state machine in onSimpleScaleTouch. DONE means no pinch; READY is entered when a
	 * second finger lands or right after a step change; SCALING starts once the finger distance
	 * has changed by more than mScaleSlop.
	 */
	private static final int SCALE_STATE_READY = 1;
	private static final int SCALE_STATE_SCALING = 2;
	private static final int SCALE_STATE_DONE = 0;
	/**
	 * Pixels per second, compared on release in the paged style against the velocity computed over
	 * 1000 ms; it decides between flinging one page and snapping to the nearest page.
	 */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Used by scrollToPage only when a nonzero velocity is passed: the duration grows by duration
	 * / (velocity / 2500) * 0.4. For example, 200 ms at 5000 px/s becomes 200 + 100 * 0.4 = 240
	 * ms.
	 */
	private static final float FLING_VELOCITY_INFLUENCE = 0.4f;
	private static final float BASELINE_FLING_VELOCITY = 2500.f;

	/**
	 * Flat app list read by the two scrolling styles; a null or empty list also blocks touch
	 * handling in every style and brings up the progress spinner.
	 */
	private ArrayList<ApplicationInfo> mList = null;
	/**
	 * Page model read by the paged and switcher styles; a flat position there is page *
	 * mItemCountOfPage + slot.
	 */
	private Page mPage = null;
	/**
	 * Cell size, rebuilt by initItem on every measure.
	 */
	private int mItemWidth, mItemHeight;
	/**
	 * Space above and below the vertical grid: 20 px in the vertical style and 0 otherwise. Hit
	 * testing and the scroll range both include it.
	 */
	private int mVerticalPaddingTop, mVerticalPaddingBottom;
	private AllApps2D mAllApps = null;
	/**
	 * These defaults are overwritten in init with the launcher's row and column counts.
	 */
	private int mRow = 4;
	private int mColumn = 4;
	/**
	 * Grid size above which init turns off icon backgrounds and recency fading.
	 */
	private int mDefaultRowColumn = 4;
	/**
	 * Equal to the view size in the page styles. getCurrentPage divides mScrollX by mPageWidth, so
	 * the value is 0 until initItem has run for one of those styles.
	 */
	private int mPageWidth, mPageHeight;
	/**
	 * Cells per page, rows * columns; a 4 x 4 grid gives 16.
	 */
	private int mItemCountOfPage;
	private int mDrawStyle;
	/**
	 * How far the scrolling styles may be dragged past either end: half the view height or width
	 * there, and 0 in the page styles.
	 */
	private int mOverScrollRange;
	private int mSelectedState = SELECTED_NONE;
	private int mTouchState = TOUCH_STATE_REST;
	/**
	 * True from a touch down at rest until the finger moves past the slop, a second finger lands
	 * or a long press succeeds; only while it holds does the release fire itemClick.
	 */
	private boolean mAllowClick;
	/**
	 * Flat index of the item under the finger at touch down, or INVALID_POSITION; in the switcher
	 * style it holds a page index.
	 */
	private int mPositionTouchedItem;
	/**
	 * Page shown when the finger went down, normalised into range in wrap mode; a fling moves
	 * exactly one page away from it.
	 */
	private int mTouchedPage;
	private AnimatedRotateDrawable mProgressDrawable;
	private boolean mIsEnabledProgress = true;
	private Paint mPaint;
	private Drawable mDeleteIconDrawable;
	private boolean mIsDeleteIconEnabled;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;
	private Rect mTmpRect = new Rect();
	/**
	 * Set by the draw code while an animation runs; onTouchEvent ignores new input while it is
	 * true.
	 */
	private boolean mTouchLock;
	/**
	 * Lets the paged style scroll past the last page back to the first; isPossibleWrap also
	 * requires at least two pages.
	 */
	private boolean mIsWrapMode = true;
	/**
	 * Optional edge effect for the paged style; without it, drags there are bounded only by
	 * mOverScrollRange.
	 */
	private ScrollEffect mScrollEffect;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	/**
	 * One runnable, created on first use, posted at each touch down and removed when the press is
	 * cancelled.
	 */
	private CheckForLongPress mPendingCheckForLongPress;
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private VelocityTracker mVelocityTracker;
	/**
	 * Shared by every style, including the switcher, whose vertical scroll computeScroll drives
	 * from it.
	 */
	private TFScroller mScroller;
	private ScrollEffect.LauncherOvershootInterpolator mScrollInterpolator;
	private TFPositionMarker mPositionMarker;
	/**
	 * Finger distance taken when a second pointer lands and taken again when the slop is crossed;
	 * scale ratios are measured against it.
	 */
	private int mStartPointerDistance = 0;
	private int mScaleSlop;
	private int mScaleState = SCALE_STATE_DONE;
	@SuppressWarnings("unused")
	private boolean mIsScaleUp;
	/**
	 * Together with mDrawInfo, slides items on the current page from the rects recorded by
	 * startDndAnimation into their new cells.
	 */
	private Animator mAnimator;
	private DrawInfo mDrawInfo;
	/**
	 * Extra spacing opened between two pages while both are on screen, applied in
	 * drawHorizontalPage.
	 */
	private int mHorizontalPageGap;
	private boolean mIsMenuEditAnimationEnabled = false;
	private boolean mIsMenuSwitcherEnabled = true;
	/**
	 * Item that drawPage leaves undrawn, although its animated rect is still recorded.
	 */
	private ApplicationInfo mInvisibleApp;
	private Drawable mBadgeBgDrawable;
	private Paint mTextPaint;
	private int mFontSizeDefault;
	private int mFontSizeSmall;
	private int mBadgeRightOffset;
	/**
	 * Touch-driven recency fades. mCurrentIconAlphaAnimator points at whichever one started last,
	 * and drawIconAndTitle consults it for each icon.
	 */
	private AlphaAnimator mTopDecreaseAlphaAnimator;
	private AlphaAnimator mBottomIncreaseAlphaAnimator;
	private AlphaAnimator mCurrentIconAlphaAnimator;
	/**
	 * Item that a drag is currently hovering; drawPage previews it as a folder, and
	 * mDummyMenuFolderInfo holds that preview.
	 */
	private Object mCurrentDragOverInfo;
	private MenuFolderInfo mDummyMenuFolderInfo = null;

	private MenuSwitcher mMenuSwitcher;
	/**
	 * Enables recency fading; init clears it for grids larger than 4 x 4.
	 */
	private boolean mRecentEnable;
	/**
	 * When true, each icon is drawn with its static recency alpha; the animators' listeners switch
	 * it on and off.
	 */
	private boolean mAlphaEnable;
	/**
	 * Switcher scale and step captured when a pinch begins scaling.
	 */
	private float mStartScale;
	private int mStartStep;
	private int mIconAndTitlePadding;
	/**
	 * mTouched means a touch-down fade has started and the matching release fade is still owed;
	 * mTouchedUp records that the finger has lifted.
	 */
	private boolean mTouched;
	private boolean mTouchedUp;

	public AllAppsMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}	

	/**
	 * Both shorter constructors funnel into the three-argument one, so init runs once per
	 * instance.
	 */
	public AllAppsMenu(Context context) {
		this(context, null);
	}

	public AllAppsMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		setClickable(true);

		// The interpolator is kept as a field because scrollToPage feeds it the page distance and
		// setDrawStyle turns off its settle phase.
		mScrollInterpolator = new ScrollEffect.LauncherOvershootInterpolator();
		mScroller = new TFScroller(getContext(), mScrollInterpolator);
		mPaint = new Paint();
		mPaint.setColor(0xFFFFFFFF);

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// The same slop starts scrolling and cancels a pending press in onTouchEvent.
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();

		// The cast requires progress_large to inflate to an AnimatedRotateDrawable; any other
		// drawable type throws ClassCastException here.
		mProgressDrawable = (AnimatedRotateDrawable) getResources().getDrawable(R.drawable.progress_large);
		mDeleteIconDrawable = getResources().getDrawable(R.drawable.ic_menu_delete);

		// Row and column counts come from Launcher; every mapping between positions and cells
		// derives from these two values.
		mRow = Launcher.ALLAPPS_ROW;
		mColumn = Launcher.ALLAPPS_COLUMN;
		mItemCountOfPage = mRow * mColumn;

		mDrawInfo = new DrawInfo();
		mAnimator = new Animator();

		mAlphaEnable = false;
		mRecentEnable = true;

		// For example, a 5 x 4 grid turns off icon backgrounds for every instance, since the flag
		// is static, and turns off recency fading for this one.
		if(mRow > mDefaultRowColumn || mColumn > mDefaultRowColumn){
			DRAW_ICON_BACKGROUND = false;
			mRecentEnable = false;
		}
		
		// When the top-decrease fade starts, both animators are cut short and static alpha is
		// suppressed so only the animated alpha shows; when it ends, the static recency alpha
		// takes over.
		mTopDecreaseAlphaAnimator = new AlphaAnimator.TopDecreaseAlphaAnimator();
		mTopDecreaseAlphaAnimator.setListener( new AlphaAnimator.AlphaAnimatorListener() {
			public void onStartAnimator() {
				resetAnimators();
				setAlphaEnable( false );
			}

			public void onEndAnimator() {
				setAlphaEnable( true );
			}
		});
		// The bottom-increase fade leaves static alpha off at both its start and its end, so
		// afterwards icons draw at the paint's own alpha.
		mBottomIncreaseAlphaAnimator = new AlphaAnimator.BottomIncreaseAnimator();
		mBottomIncreaseAlphaAnimator .setListener( new AlphaAnimator.AlphaAnimatorListener() {

			public void onStartAnimator() {
				resetAnimators();
				setAlphaEnable( false );
			}

			public void onEndAnimator() {
				setAlphaEnable( false );
			}
		});

		setFadingEdgeLength( configuration.getScaledFadingEdgeLength() );

		// Runs before mMenuSwitcher exists. That is only possible because the paged branch of
		// setDrawStyle never touches the switcher, while DRAW_STYLE_MENU_SWITCHER would. getParent
		// is still null here, so the parent hook is skipped.
		setDrawStyle( DRAW_STYLE_HORIZONTAL_PAGE );

		mMenuSwitcher = new MenuSwitcher( getContext() );
		mMenuSwitcher.setMenu( this );

		// The pinch threshold is the diagonal of the touch slop; a slop of 16 px gives hypot(16,
		// 16) = 22 px.
		mScaleSlop = (int)Math.hypot( mTouchSlop, mTouchSlop );
		mIconAndTitlePadding = getResources().getDimensionPixelSize( R.dimen.icon_to_title_padding );
		// 30 dp converted to pixels, for example 60 px at density 2.0.
		mHorizontalPageGap = (int)(30 * getResources().getDisplayMetrics().density);

		Resources resources = getResources();
		mBadgeBgDrawable = resources.getDrawable( R.drawable.elrivo_badgebg );
		mFontSizeDefault = resources.getDimensionPixelSize( R.dimen.badge_fontsize ); 
		mFontSizeSmall = resources.getDimensionPixelSize( R.dimen.badge_fontsize_small );
		mBadgeRightOffset = resources.getDimensionPixelSize( R.dimen.badge_right_offset );

		// Badge text is centred horizontally on the x passed to drawText; drawBadges handles the
		// vertical centring itself.
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias( true );
		mTextPaint.setTextSize( mFontSizeDefault );
		mTextPaint.setColor( 0xFFFFFFFF );
		mTextPaint.setTextAlign( Paint.Align.CENTER );
	}

	/**
	 * Called from onMeasure, so sizes follow every measure. Cached animation rects are dropped
	 * because they were recorded in the old geometry.
	 */
	private void initItem() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		mOverScrollRange = 0;
		if ( mDrawStyle == DRAW_STYLE_VERTICAL ) {
			// Vertical style: 480 px across 4 columns gives 120 px cells, with a fixed height
			// taken from resources.
			mItemWidth = width / mColumn;
			mItemHeight = getResources().getDimensionPixelSize( R.dimen.allapps_vertical_item_height );
			mOverScrollRange = height / 2;
			mVerticalPaddingTop = 20;
			mVerticalPaddingBottom = 20;
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			// Horizontal style: cells divide the view exactly, so 480 x 800 with a 4 x 4 grid
			// gives 120 x 200 cells.
			mItemWidth = width / mColumn;
			mItemHeight = height / mRow;
			mOverScrollRange = width / 2;
			mVerticalPaddingTop = 0;
			mVerticalPaddingBottom = 0;
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE
				|| mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			mItemWidth = width / mColumn;
			mItemHeight = height / mRow;
			mPageWidth = width;
			mPageHeight = height;
			mVerticalPaddingTop = 0;
			mVerticalPaddingBottom = 0;
		}

		mDrawInfo.clear();

	}

	public void setScrollEffect( ScrollEffect scrollEffect ) {
		mScrollEffect = scrollEffect;
	}

	/**
	 * Gives the effect the current overscroll distance: negative past the left edge, positive past
	 * the right, 0 inside. For example, width 480 with 3 pages gives maxScroll 960, and mScrollX
	 * 1000 gives 40.
	 */
	public void readyScrollEffect() {
		if ( mScrollEffect != null ) {
			int overscrollSide = 0;

			if ( mPage != null ) {
				int pageCount = mPage.getPageCount();
				int maxScroll = getWidth() * pageCount - getWidth();

				if ( mScrollX < 0 ) {
					overscrollSide = mScrollX;
				} else if ( mScrollX > maxScroll ) {
					overscrollSide = mScrollX - maxScroll;
				}
			}

			mScrollEffect.ready( overscrollSide );
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Cell and page sizes depend on the measured width and height, so they are rebuilt here
		// rather than in init.
		initItem();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The spinner shows only when the list is empty and progress is enabled. With progress
		// disabled, empty data falls through to the renderers, which return early.
		if ( mIsEnabledProgress && (mList == null || mList.size() == 0 ) ) {
			drawProgress(canvas);
		} else {
			boolean isAnimating = false;

			if ( mDrawStyle == DRAW_STYLE_VERTICAL ) {
				drawVertical( canvas );
			} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
				drawHorizontal( canvas );
			} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
				drawHorizontalPage( canvas );
			} else if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
				// The switcher reports true while its page rects are still animating. Once it is
				// idle, in normal state and back at full scale, the view returns to the paged
				// style.
				isAnimating = mMenuSwitcher.draw( canvas );
				if ( !isAnimating && ( mMenuSwitcher.getState() == MenuSwitcher.STATE_NORMAL ) 
						&& mMenuSwitcher.getScale() >= 1.0f ) {
					setDrawStyle( DRAW_STYLE_HORIZONTAL_PAGE );
				}

				// In this style, input is blocked only while the switcher animates.
				mTouchLock = isAnimating;
			}

			// Only the switcher path sets isAnimating here; the other renderers request their own
			// redraws.
			if ( isAnimating ) {
				postInvalidate();
			}
		}
	}	

	/**
	 * Draws the unread-count bubble when badgeCount > 0, aligned with the delete marker at the
	 * background's top-right: x = offsetX + itemWidth - (itemWidth - bgWidth) / 2 - deleteWidth.
	 * For example, widths 120, 80 and 30 give offsetX + 70.
	 */
	private void drawBadges( Canvas canvas, ApplicationInfo app, int offsetX, int offsetY ) {
		final Drawable deleteIcon = mDeleteIconDrawable;
		final int itemWidth = mItemWidth;
		// Falls back to the placeholder background when the app's own is missing or recycled, so
		// the width arithmetic below has a bitmap to measure.
		final Bitmap backgroundBitmap = ( app.backgroundBitmap == null || app.backgroundBitmap.isRecycled() )
				? ((BitmapDrawable)getResources().getDrawable( R.drawable.menu_ic_none_bg )).getBitmap()
				: app.backgroundBitmap;
		int badgeCount = app.badgeCount;

		if ( badgeCount > 0 ) {
			// draw background
			int w = mBadgeBgDrawable.getIntrinsicWidth();
			int h = mBadgeBgDrawable.getIntrinsicHeight();
			int x = offsetX + itemWidth - (itemWidth - backgroundBitmap.getWidth())/2 - deleteIcon.getIntrinsicWidth();
			int y = offsetY;

			Rect bounds = new Rect( x, y, x + w, y + h );
			mBadgeBgDrawable.setBounds( bounds );
			mBadgeBgDrawable.draw( canvas );

			// draw text
			if ( app.badgeCount >= 100 ) {
				mTextPaint.setTextSize( mFontSizeSmall );
			} else {
				mTextPaint.setTextSize( mFontSizeDefault );
			}

			// Placing the baseline at centre - (ascent + descent) / 2 centres the glyphs
			// vertically in the bubble.
			canvas.drawText( badgeCount + "", x + w/2 - 1,  y + h/2  - (mTextPaint.ascent() + mTextPaint.descent())/2f - 1, mTextPaint );
		}
	}

	/**
	 * Draws the spinner centred in the visible area. Adding mScrollX and mScrollY keeps it on
	 * screen whatever the scroll, and the translate is undone afterwards.
	 */
	private void drawProgress( Canvas canvas ) {
		AnimatedRotateDrawable drawable = mProgressDrawable;

		if ( drawable != null ) {
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			int offx = mScrollX + (getWidth() - w)/2;
			int offy = mScrollY + (getHeight() - h)/2;

			Rect r = new Rect( 0, 0, w, h );
			drawable.setBounds( r );
			canvas.translate( offx, offy );
			drawable.draw( canvas );
			drawable.start();
			canvas.translate( -offx, -offy );

			// Schedules a redraw every 100 ms so the rotation keeps moving for as long as the list
			// stays empty.
			postInvalidateDelayed( 100 );
		}
	}

	public void startBottomIncreaseAlphaAnimation() {
		// Starts only when recency fading is on and this animator is idle; static alpha is
		// switched off first.
		if ( mRecentEnable ) {
			setAlphaEnable( false );
			if( mBottomIncreaseAlphaAnimator.isFinish()) {
				// Begins at 1 minus the other animator's degree, clamped to 0..1, so reversing
				// midway picks up at the matching point; a top degree of 0.3 starts this one at
				// 0.7.
				float degree = Math.max(0.0f,  Math.min(1.0f, 1.0f - mTopDecreaseAlphaAnimator.getDegree()));
				mCurrentIconAlphaAnimator = mBottomIncreaseAlphaAnimator;
				mCurrentIconAlphaAnimator.start( ICON_ALPHA_ANIMATION_DURATION, degree );
				invalidate();
			}
		}
	}

	/**
	 * Mirror of startBottomIncreaseAlphaAnimation, except that it leaves mAlphaEnable to the
	 * animator's start listener.
	 */
	public void startTopDecreaseAlphaAnimation() {
		if ( mRecentEnable ) {
			if(mTopDecreaseAlphaAnimator.isFinish()) {
				float degree = Math.max(0.0f,  Math.min(1.0f, 1.0f - mBottomIncreaseAlphaAnimator.getDegree()));
				mCurrentIconAlphaAnimator = mTopDecreaseAlphaAnimator;
				mCurrentIconAlphaAnimator.start( ICON_ALPHA_ANIMATION_DURATION, degree );
				invalidate();
			}
		}
	}


	/**
	 * Draws background, icon and title for one cell whose block starts at offx, offy. The icon is
	 * centred across the cell and within the background's height, and the title sits titlePadding
	 * below the background.
	 */
	private void drawIconAndTitle(Canvas canvas, ApplicationInfo app,
			int offx, int offy, Paint paint) {
		// A tmpBitmap, when set, replaces the regular icon.
		Bitmap iconBitmap = app.tmpBitmap != null ? app.tmpBitmap : app.iconBitmap;
		Bitmap titleBitmap = app.titleBitmap;
		Bitmap backgroundBitmap = app.backgroundBitmap;
		if ( backgroundBitmap == null || backgroundBitmap.isRecycled() ) {
			backgroundBitmap = ((BitmapDrawable)getResources().getDrawable( R.drawable.menu_ic_none_bg )).getBitmap();
		}

		// The whole cell is skipped if any bitmap it needs has been recycled.
		if (iconBitmap.isRecycled() || titleBitmap.isRecycled()) return;
		if (DRAW_ICON_BACKGROUND && backgroundBitmap.isRecycled()) return;

		final int itemWidth = mItemWidth;
		final int itemHeight = mItemHeight;
		final int titlePadding = mIconAndTitlePadding;
		int savedAlpah = paint.getAlpha();
		ColorFilter savedColorFilter = paint.getColorFilter();
		int iconOffx = offx + (itemWidth - iconBitmap.getWidth()) / 2;
		int iconOffy = offy + (backgroundBitmap.getHeight() - iconBitmap.getHeight()) / 2;

		// Without recency fading, the shared paint is used as it stands.
		if( !mRecentEnable ){
			if (DRAW_ICON_BACKGROUND) {
				canvas.drawBitmap(backgroundBitmap, offx + (itemWidth - backgroundBitmap.getWidth()) / 2, offy, paint);
			}
			canvas.drawBitmap(iconBitmap, iconOffx, iconOffy, paint);
			canvas.drawBitmap(titleBitmap, offx + (itemWidth - titleBitmap.getWidth()) / 2,
					offy + titlePadding + backgroundBitmap.getHeight(), paint);

		} else {
			// Folder contents are drawn first at the icon position, inside save and restore so
			// their canvas changes stay local.
			if ( app instanceof MenuFolderInfo ) {
				MenuFolderInfo menuFolderInfo = (MenuFolderInfo) app;
				canvas.save();
				menuFolderInfo.drawContents( mAllApps.getLauncher(), canvas, iconOffx, iconOffy,
						iconBitmap.getWidth(), iconBitmap.getHeight());
				canvas.restore();
			}

			// Static recency alpha; apps marked frequently used stay fully opaque.
			int alpha = ICON_MAX_ALPHA_VALUE;
			if ( !app.isFrequentlyUsed ) {
				long timeDiff = System.currentTimeMillis() - app.recentTimestamp;
				if (timeDiff > ICON_ALPHA_CHANGE_MIN) {
					// For example, 3.5 gaps since last use gives level 3 - 1 = 2 and alpha 255 - 2
					// * 41 = 173; anything beyond 5 gaps is capped at level 4.
					int setAlpha = (int)(timeDiff / ICON_ALPHA_CHANGE_GAP) - 1;
					if (setAlpha > ICON_ALPHA_LEVEL) {
						setAlpha = ICON_ALPHA_LEVEL;
					}
					int decreaseAlpha = setAlpha*(int)ICON_ALPHA_CHANGE_INTERVAL;
					alpha = ICON_MAX_ALPHA_VALUE - decreaseAlpha;
				}
				
				// While the current fade runs, its alpha, derived from the static alpha, replaces
				// the paint alpha and another frame is requested; a finished animator has finish()
				// called on it.
				if ( mCurrentIconAlphaAnimator != null ) {
					AlphaAnimator animator = mCurrentIconAlphaAnimator;
	
					boolean isAnimating = !animator.isFinish();
					if ( isAnimating ) {
						int currentAlpha = animator.getCurrentAlpha( alpha );
						paint.setAlpha( currentAlpha );
						postInvalidate();
					} else {
						animator.finish();
					}
				}
				
				// Applied after the animated value, so when enabled the static alpha takes
				// precedence.
				if( mAlphaEnable ) {
					paint.setAlpha( alpha );
				}
			}
			if (DRAW_ICON_BACKGROUND) {
				canvas.drawBitmap(backgroundBitmap, offx + (itemWidth - backgroundBitmap.getWidth()) / 2, offy, paint);
			}

			canvas.drawBitmap(iconBitmap, iconOffx, iconOffy, paint);
			canvas.drawBitmap(titleBitmap, offx + (itemWidth - titleBitmap.getWidth()) / 2,
					offy + titlePadding + backgroundBitmap.getHeight(), paint);
			// The paint is shared by every cell, so its alpha and colour filter are restored for
			// the next one.
			paint.setAlpha(savedAlpah);
			paint.setColorFilter(savedColorFilter);
		}
	}

	/**
	 * Draws the row-major vertical grid, limited to the rows that intersect the viewport.
	 */
	private void drawVertical( Canvas canvas ) {
		final ArrayList<ApplicationInfo> list = mList;

		if ( list == null || list.size() == 0 ) return;

		final int itemWidth = mItemWidth;
		final int itemHeight = mItemHeight;
		final ApplicationInfo[] children = list.toArray( new ApplicationInfo[list.size()] );
		final Paint p = mPaint;
		final int count = children.length;
		int i = 0;
		int end = count - 1;

		if ( itemHeight > 0 ) {
			// Example: itemHeight 150, padding 20, scroll 320, height 800, 4 columns. Start row 2
			// gives i = 8; end row (300 + 800) / 150 = 7 gives end = 8 * 4 - 1 = 31.
			int start = ( mScrollY - mVerticalPaddingTop ) / itemHeight;
			i = start * mColumn;

			// The clamp covers negative scroll during overscroll, where the truncated division can
			// still give a negative start.
			if ( i < 0 ) {
				i = 0;
			}

			end = ( mScrollY - mVerticalPaddingTop + getHeight() ) / itemHeight;
			end = ( end + 1 ) * mColumn - 1;
		}

		// Only a pressed item is highlighted.
		final int selected =( mSelectedState == SELECTED_PRESSED ) ? mPositionTouchedItem : -1;
		Bitmap iconbitmap, titlebitmap, backgroundbitmap;
		ApplicationInfo app;
		int offx, offy;
		int col, row;
		int timeoffx, timeoffy;
		Drawable timeoff = mDeleteIconDrawable;
		boolean isTimeOffEnabled = mIsDeleteIconEnabled;
		final int titlePadding = mIconAndTitlePadding;
		final boolean enabledEdit = mIsMenuEditAnimationEnabled;
		MenuEditAnimator editAnimator;
		final Rect tmpRect = mTmpRect;
		final int vPaddingTop = mVerticalPaddingTop;

		for ( ; i < count && i<=end; i++ ) {
			app = children[i];
			iconbitmap = app.tmpBitmap != null ? app.tmpBitmap : app.iconBitmap;
			titlebitmap = app.titleBitmap;

			if ( app.backgroundBitmap == null || app.backgroundBitmap.isRecycled() ) {
				backgroundbitmap = ((BitmapDrawable)getResources().getDrawable( R.drawable.menu_ic_none_bg )).getBitmap();
			} else {
				backgroundbitmap = app.backgroundBitmap;
			}
			col = i % mColumn;
			row = i / mColumn;
			offx = col * itemWidth;
			offy = row * itemHeight + vPaddingTop;

			// Clips to the cell so the edit wiggle and oversized bitmaps cannot spill into
			// neighbours.
			canvas.save();
			canvas.clipRect( offx, offy, offx+itemWidth, offy+itemHeight );

			// Each item's edit animator is restarted with its own index so that neighbouring items
			// move out of phase.
			if ( enabledEdit ) {
				editAnimator = app.editAnimator;

				if ( editAnimator.isFinish() ) {
					editAnimator.start( i );
				}

				tmpRect.set( offx, offy, offx+itemWidth, offy+itemHeight );
				editAnimator.animateCanvas( canvas, tmpRect );
			}
			
			// Centres the block of background, padding and title vertically in the cell.
			offy += (itemHeight - (backgroundbitmap.getHeight()+titlePadding+titlebitmap.getHeight()))/2;

			// With PRESSED_EFFECT 0 the highlight goes under the icon; any other value draws it on
			// top in the later block. The highlight takes the background's shape when that bitmap
			// has any visible pixel, and the icon's shape otherwise.
			if ( Utilities.PRESSED_EFFECT == 0 && i == selected ) {
				canvas.save();

				if (DRAW_ICON_BACKGROUND) {
					if ( checkOpacityBmp( backgroundbitmap ) ) {
						canvas.translate( offx + (itemWidth - backgroundbitmap.getWidth())/2, offy );
						Utilities.drawSelectedAllAppsBitmap( canvas, backgroundbitmap.getWidth(), backgroundbitmap.getHeight(), true, backgroundbitmap);
					} else {
						canvas.translate( offx + (itemWidth - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
						Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap);
					}
				} else {
					canvas.translate( offx + (itemWidth - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
					Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
				}
				canvas.restore();
			}


			drawIconAndTitle( canvas, app, offx, offy, p );
			
			
			// Delete marker only for apps with flag bit 0 clear and never for folders, placed at
			// the background's top-right corner.
			if ( isTimeOffEnabled && (app.flags & 1)==0 && !(app instanceof MenuFolderInfo)) {
				timeoffx = offx + itemWidth - (itemWidth - backgroundbitmap.getWidth())/2 - timeoff.getIntrinsicWidth();
				timeoffy = offy;
				timeoff.setBounds( timeoffx, timeoffy, timeoffx + timeoff.getIntrinsicWidth(), timeoffy + timeoff.getIntrinsicHeight() );
				timeoff.draw( canvas );
			}

			if ( Utilities.PRESSED_EFFECT != 0 && i == selected ) {
				canvas.save();

				if (DRAW_ICON_BACKGROUND) {
					if ( checkOpacityBmp( backgroundbitmap ) ) {
						canvas.translate( offx + (itemWidth - backgroundbitmap.getWidth())/2, offy );
						Utilities.drawSelectedAllAppsBitmap( canvas, backgroundbitmap.getWidth(), backgroundbitmap.getHeight(), true, backgroundbitmap);
					} else {
						canvas.translate( offx + (itemWidth - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
						Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap);
					}
				} else {
					canvas.translate( offx + (itemWidth - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
					Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
				}
				canvas.restore();
			}
			
			drawBadges( canvas, app, offx, offy );
            
			canvas.restore();
		}

		// In edit mode, every draw schedules the next frame.
		if ( enabledEdit ) {
			postInvalidate();
		}
	}

	/**
	 * Draws the column-major horizontal grid, limited to the columns that intersect the viewport.
	 */
	private void drawHorizontal( Canvas canvas ) {
		final ArrayList<ApplicationInfo> list = mList;

		if ( list == null || list.size() == 0 ) return;

		int itemWidth = mItemWidth;
		final int itemHeight = mItemHeight;
		final ApplicationInfo[] children = list.toArray( new ApplicationInfo[list.size()] );
		final Paint p = mPaint;
		final int count = children.length;
		int i = 0;
		int end = count - 1;

		if ( itemWidth > 0 ) {
			// Example: cell width 120, 4 rows, scroll 250, view 480. Start column 2 gives i = 8;
			// end column 730 / 120 = 6 gives end = 7 * 4 - 1 = 27.
			int start = mScrollX / itemWidth;
			i = start * mRow;

			if ( i < 0 ) {
				i = 0;
			}

			end = ( mScrollX + getWidth() ) / itemWidth;
			end = ( end + 1 ) * mRow - 1;
		}

		final int selected =( mSelectedState == SELECTED_PRESSED ) ? mPositionTouchedItem : -1;
		Bitmap iconbitmap, titlebitmap, backgroundbitmap;
		ApplicationInfo app;
		int w, offx, offy;
		int col, row;
		int timeoffx, timeoffy;
		Drawable timeoff = mDeleteIconDrawable;
		boolean isTimeOffEnabled = mIsDeleteIconEnabled;
		final int titlePadding = mIconAndTitlePadding;
		final boolean enabledEdit = mIsMenuEditAnimationEnabled;
		MenuEditAnimator editAnimator;
		final Rect tmpRect = mTmpRect;

		for ( ; i < count && i<=end; i++ ) {
			app = children[i];
			iconbitmap = app.tmpBitmap != null ? app.tmpBitmap : app.iconBitmap;
			titlebitmap = app.titleBitmap;

			if ( app.backgroundBitmap == null || app.backgroundBitmap.isRecycled() ) {
				backgroundbitmap = ((BitmapDrawable)getResources().getDrawable( R.drawable.menu_ic_none_bg )).getBitmap();
			} else {
				backgroundbitmap = app.backgroundBitmap;
			}

			int backgroundWidth = backgroundbitmap.getWidth();
			int titleWidth = titlebitmap.getWidth();
			// With no cell width yet, the range limit above is skipped and the first cell sets
			// mItemWidth to the wider of its title and background.
			if ( itemWidth == 0 ) {
				itemWidth = titleWidth > backgroundWidth ? titleWidth : backgroundWidth;
				mItemWidth = itemWidth;
			}
			w = itemWidth;

			// Column-major: index 9 with 4 rows lands in column 2, row 1.
			col = i / mRow;
			row = i % mRow;

			offx = col * w;
			offy = row * itemHeight;

			canvas.save();
			canvas.clipRect( offx, offy, offx + w, offy+itemHeight );

			if ( enabledEdit ) {
				editAnimator = app.editAnimator;

				if ( editAnimator.isFinish() ) {
					editAnimator.start( i );
				}

				tmpRect.set( offx, offy, offx + w, offy+itemHeight );
				editAnimator.animateCanvas( canvas, tmpRect );
			}

			offy += (itemHeight - (backgroundbitmap.getHeight()+titlePadding+titlebitmap.getHeight()))/2;


			if ( Utilities.PRESSED_EFFECT == 0 && i == selected ) {
				canvas.save();

				if (DRAW_ICON_BACKGROUND) {
					if ( checkOpacityBmp( backgroundbitmap ) ) {
						canvas.translate( offx + (w - backgroundbitmap.getWidth())/2,  offy );
						Utilities.drawSelectedAllAppsBitmap( canvas, backgroundbitmap.getWidth(), backgroundbitmap.getHeight(), true, backgroundbitmap );
					} else {
						canvas.translate( offx + (w - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
						Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
					}
				} else {
					canvas.translate( offx + (w - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
					Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
				}
				
				canvas.restore();
			}


			drawIconAndTitle( canvas, app, offx, offy, p );


			// Delete marker for any item whose flag bit 0 is clear.
			if ( isTimeOffEnabled && (app.flags & 1)==0 ) {
				timeoffx = offx + w - (w - backgroundbitmap.getWidth())/2 - timeoff.getIntrinsicWidth();
				timeoffy = offy;
				timeoff.setBounds( timeoffx, timeoffy, timeoffx + timeoff.getIntrinsicWidth(), timeoffy + timeoff.getIntrinsicHeight() );
				timeoff.draw( canvas );
			}

			if ( Utilities.PRESSED_EFFECT != 0 && i == selected ) {
				canvas.save();

				if (DRAW_ICON_BACKGROUND) {
					if ( checkOpacityBmp( backgroundbitmap ) ) {
						canvas.translate( offx + (w - backgroundbitmap.getWidth())/2,  offy );
						Utilities.drawSelectedAllAppsBitmap( canvas, backgroundbitmap.getWidth(), backgroundbitmap.getHeight(), true, backgroundbitmap );
					} else {
						canvas.translate( offx + (w - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
						Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
					}
				} else {	
					canvas.translate( offx + (w - iconbitmap.getWidth())/2,  offy + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
					Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
				}
				
				canvas.restore();
			}
			
			drawBadges( canvas, app, offx, offy );

			canvas.restore();
		}

		if ( enabledEdit ) {
			postInvalidate();
		}
	}

	/**
	 * Draws every page that overlaps the viewport, including wrapped copies at either end, and
	 * keeps the touch lock in step with the drag-and-drop animation.
	 */
	private void drawHorizontalPage( Canvas canvas ) {
		if ( mPage == null || mPage.getPageCount() == 0 ) return;

		int w = getWidth();
		int pageWidth = w;

		if ( pageWidth > 0 ) {
			// With width 480, a scroll of 600 shows pages 1 and 2. At exactly 480 the right edge
			// falls on the 960 boundary, so only page 1 is drawn.
			int firstPage = mScrollX / pageWidth;
			int lastPage = ( mScrollX+w ) / pageWidth;

			if ( (mScrollX+w) % pageWidth == 0 ) {
				lastPage--;
			}

			int maxScrollX = mPage.getPageCount() * pageWidth - w;
			boolean isWrapMode = isPossibleWrap();

			// In wrap mode, a left overscroll draws the last page at index -1 and a right
			// overscroll draws page 0 after the last; without wrap, the range is clamped to real
			// pages.
			if ( isWrapMode ) {
				if ( mScrollX < 0 ) {
					firstPage = -1;
					lastPage = 0;
				} else if ( mScrollX > maxScrollX ) {
					lastPage = mPage.getPageCount();
				}
			} else {
				if ( mScrollX < 0 ) {
					lastPage = 0;
				} else if ( mScrollX > maxScrollX ) {
					lastPage = mPage.getPageCount() - 1;
				}
			}

			boolean isDraw = false;

			for ( int i=firstPage; i<=lastPage; i++ ) {
				int page = i;
				int offset = 0;

				if ( isWrapMode ) {
					// Maps phantom pages back to real ones at shifted positions; with 3 pages of
					// 480, index -1 draws page 2 at 960 - 1440 = -480.
					if ( page < 0 ) {
						page = mPage.getPageCount() - 1;
						offset = -mPage.getPageCount() * pageWidth;

					} else if ( page >= mPage.getPageCount() ) {
						page = 0;
						offset = mPage.getPageCount() * pageWidth;
					}
				}

				int offx = page * pageWidth + offset;

				// Pushes each visible page away from the scroll position in proportion to its
				// distance, which opens a gap. With scroll 240 and gap 60, page 0 moves to -30 and
				// page 1 to 510.
				if ( (firstPage != lastPage) ) {
					offx += (offx - mScrollX) * mHorizontalPageGap / pageWidth;
				}

				// drawPage reports the shared drag-and-drop animator, so a true from any page
				// means more frames are needed.
				boolean isAnimating = drawPage( canvas, page, offx, 0, true );

				if ( isAnimating ) {
					isDraw = true;
				}
			}

			if ( isDraw || mIsMenuEditAnimationEnabled ) {
				postInvalidate();
			}

			// Touch stays blocked while items are sliding into place.
			mTouchLock = isDraw;
		}
	}

	/**
	 * Shorthand that allows the pressed highlight.
	 */
	boolean drawPage( Canvas canvas, int page, int offx, int offy, boolean canItemAnimated ) {
		return drawPage( canvas, page, offx, offy, canItemAnimated, true );
	}

	/**
	 * Draws one page's cells with its top-left at offx, offy and returns whether the drag-and-drop
	 * animator is still running. canItemAnimated limits interpolation to the current page, and
	 * canPressed allows the pressed highlight.
	 */
	boolean drawPage( Canvas canvas, int page, int offx, int offy, boolean canItemAnimated, boolean canPressed ) {
		final Page p = mPage;
		final Paint paint = mPaint;
		final int itemWidth = mItemWidth;
		final int itemHeight = mItemHeight;
		final DrawInfo drawinfo = mDrawInfo;
		// The page index is truncated, so while two pages are on screen only the left one animates
		// its items.
		final int currentPage = (int)getCurrentPage();
		final Rect tmpRect = mTmpRect;
		final ApplicationInfo svApp = mInvisibleApp;
		final Drawable timeoff = mDeleteIconDrawable;
		final int titlePadding = mIconAndTitlePadding;
		final int pageCount = mItemCountOfPage;
		final int col = mColumn;
		int selected = -1;

		// Splits the flat pressed position into page and slot; with 16 cells per page, position 37
		// gives page 2, slot 5.
		if ( canPressed && mSelectedState == SELECTED_PRESSED ) {
			int selectedPage = mPositionTouchedItem / pageCount;

			if ( page == selectedPage ) {
				selected = mPositionTouchedItem % pageCount;
			}
		}

		final Animator animator = mAnimator;
		final boolean isAnimating = !animator.isFinish();
		final boolean enabledEdit = mIsMenuEditAnimationEnabled;
		final boolean isTimeOffEnabled = mIsDeleteIconEnabled;
		// page must be a valid index, because getPage's result is used without a null check.
		final PageInfo pageInfo = p.getPage( page );
		final int appCount = pageInfo.getCount();
		Bitmap iconbitmap, titlebitmap, backgroundbitmap;
		ApplicationInfo app;
		int offX1, offY1;
		int col_offx, row_offy;
		int fixX, fixY;

		for ( int j=0; j<appCount; j++ ) {
			app = pageInfo.getApp(j);
			iconbitmap = app.tmpBitmap != null ? app.tmpBitmap : app.iconBitmap;
			titlebitmap = app.titleBitmap;

			if ( app.backgroundBitmap == null || app.backgroundBitmap.isRecycled() ) {
				backgroundbitmap = ((BitmapDrawable)getResources().getDrawable( R.drawable.menu_ic_none_bg )).getBitmap();
			} else {
				backgroundbitmap = app.backgroundBitmap;
			}

			// Slots fill row by row within a page.
			col_offx = j % col;
			row_offy = j / col;
			offX1 = offx + col_offx * itemWidth;
			offY1 = offy + row_offy * itemHeight;

			// On the current page, an item whose recorded start rect differs from its cell is
			// drawn at the interpolated rect. The rect actually used is written back to the draw
			// map so the next startDndAnimation begins from it.
			if ( canItemAnimated && page == currentPage ) {
				tmpRect.set( offX1, offY1, offX1+itemWidth, offY1+itemHeight );
				Rect srcRect = drawinfo.getSrcRect( app );
				Rect destRect = drawinfo.getDrawRect( app );

				if ( srcRect != null ) {
					if ( app != svApp && isAnimating && !srcRect.equals( tmpRect ) ) {
						// getAnimatedRect returns the animator's shared output rect, so it is
						// copied before the next item overwrites it.
						tmpRect.set( animator.getAnimatedRect( srcRect, tmpRect ) );
						offX1 = tmpRect.left;
						offY1 = tmpRect.top;
					}

					if ( destRect != null ) {
						destRect.set( tmpRect );
					}
				}
			}

			// Checked after the rect bookkeeping, so the hidden item's draw rect keeps tracking
			// its cell.
			if ( app == svApp) continue;

			canvas.save();
			canvas.clipRect( offX1, offY1, offX1+itemWidth, offY1+itemHeight );

			if ( enabledEdit ) {
				final MenuEditAnimator  editAnimator = app.editAnimator;

				if ( editAnimator.isFinish() ) {
					editAnimator.start( j );
				}

				tmpRect.set( offX1, offY1, offX1+itemWidth, offY1+itemHeight );
				editAnimator.animateCanvas( canvas, tmpRect );
			}

			// Folders draw their own composite. offY1 is moved down to the icon's top, which is
			// why the title position below subtracts that icon offset again.
			if ( app instanceof MenuFolderInfo ) {
				MenuFolderInfo menuFolder = (MenuFolderInfo) app;

				offY1 += (itemHeight - (backgroundbitmap.getHeight()+titlePadding+titlebitmap.getHeight()))/2;
				offY1 += (backgroundbitmap.getHeight()-iconbitmap.getHeight())/2;

				// While a drag hovers this folder, a preview folder holding up to its first four
				// items is built and drawn in its place.
				if ( mCurrentDragOverInfo == app ) {
					mDummyMenuFolderInfo = new MenuFolderInfo( mContext );
					mDummyMenuFolderInfo.initBitmaps( mAllApps.getLauncher(), this );

					int folderContentsCount;

					if ( menuFolder.contents.size() > 4 ) {
						folderContentsCount = 4;
					} else {
						folderContentsCount = menuFolder.contents.size();
					}

					for( int i = 0; i < folderContentsCount; i++ ){
						ApplicationInfo info = menuFolder.contents.get(i);
						mDummyMenuFolderInfo.addTemporary( info );
					}

					mDummyMenuFolderInfo.drawMenuFolderByParentSize( mAllApps.getLauncher(), canvas, offX1, offY1, itemWidth, itemHeight, paint );
				} else {
					menuFolder.drawMenuFolderByParentSize( mAllApps.getLauncher(), canvas, offX1, offY1, itemWidth, itemHeight, paint );
				}

				if ( isTimeOffEnabled && (app.flags & 1)==0 ) {
					fixX = offX1 + itemWidth - (itemWidth - backgroundbitmap.getWidth())/2 - timeoff.getIntrinsicWidth();
					fixY = offY1;
					timeoff.setBounds( fixX, fixY, fixX + timeoff.getIntrinsicWidth(), fixY + timeoff.getIntrinsicHeight() );
					timeoff.draw( canvas );
				}


				canvas.drawBitmap( titlebitmap, offX1 + (itemWidth - titlebitmap.getWidth())/2, offY1 + titlePadding +backgroundbitmap.getHeight()-(backgroundbitmap.getHeight()-iconbitmap.getHeight())/2, paint );

			} else if( mCurrentDragOverInfo == app ) {
				if ( mDummyMenuFolderInfo == null ) {
					mDummyMenuFolderInfo = new MenuFolderInfo( mContext );
					mDummyMenuFolderInfo.initBitmaps( mAllApps.getLauncher(), this );
				}

				// The preview object is kept between frames, so its earlier contents are cleared
				// before the hovered app is added.
				if ( mDummyMenuFolderInfo.contents.size() > 0 ) {
					mDummyMenuFolderInfo.contents.clear();
				}

				mDummyMenuFolderInfo.addTemporary(app);

				offY1 += (backgroundbitmap.getHeight()-iconbitmap.getHeight())/2;

				mDummyMenuFolderInfo.drawMenuFolderByParentSize( mAllApps.getLauncher(), canvas, offX1, offY1, itemWidth, itemHeight, paint );

				String  title = mContext.getResources().getString(R.string.folder_name );
				Utilities.BubbleText bubble = new Utilities.BubbleText(mContext);
				Bitmap dummyTitleBitmap = bubble.createTextBitmap( title );

				canvas.drawBitmap( dummyTitleBitmap, offX1 + (itemWidth - titlebitmap.getWidth())/2, offY1 + titlePadding +backgroundbitmap.getHeight()-(backgroundbitmap.getHeight()-iconbitmap.getHeight())/2, paint );
			} else { // APP
				offY1 += (itemHeight - (backgroundbitmap.getHeight()+titlePadding+titlebitmap.getHeight()))/2;


				if ( Utilities.PRESSED_EFFECT == 0 && j == selected ) {
					canvas.save();

					if (DRAW_ICON_BACKGROUND) {
						if ( checkOpacityBmp( backgroundbitmap ) ) {
							canvas.translate( offX1 + (itemWidth - backgroundbitmap.getWidth())/2,  offY1 );
							Utilities.drawSelectedAllAppsBitmap( canvas, backgroundbitmap.getWidth(), backgroundbitmap.getHeight(), true, backgroundbitmap);
						} else {
							canvas.translate( offX1 + (itemWidth - iconbitmap.getWidth())/2,  offY1 + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
							Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
						}
					} else {
						canvas.translate( offX1 + (itemWidth - iconbitmap.getWidth())/2,  offY1 + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
						Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
					}
					
					canvas.restore();
				}

				drawIconAndTitle( canvas, app, offX1, offY1, paint );

				if ( isTimeOffEnabled && (app.flags & 1)==0 ) {
					fixX = offX1 + itemWidth - (itemWidth - backgroundbitmap.getWidth())/2 - timeoff.getIntrinsicWidth();
					fixY = offY1;
					timeoff.setBounds( fixX, fixY, fixX + timeoff.getIntrinsicWidth(), fixY + timeoff.getIntrinsicHeight() );
					timeoff.draw( canvas );
				}


				if ( Utilities.PRESSED_EFFECT != 0 && j == selected ) {
					canvas.save();

					if (DRAW_ICON_BACKGROUND) {
						if ( checkOpacityBmp( backgroundbitmap ) ) {
							canvas.translate( offX1 + (itemWidth - backgroundbitmap.getWidth())/2,  offY1 );
							Utilities.drawSelectedAllAppsBitmap( canvas, backgroundbitmap.getWidth(), backgroundbitmap.getHeight(), true, backgroundbitmap);
						} else {
							canvas.translate( offX1 + (itemWidth - iconbitmap.getWidth())/2,  offY1 + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
							Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
						}
					} else {
						canvas.translate( offX1 + (itemWidth - iconbitmap.getWidth())/2,  offY1 + (backgroundbitmap.getHeight() - iconbitmap.getHeight())/2 );
						Utilities.drawSelectedAllAppsBitmap( canvas, iconbitmap.getWidth(), iconbitmap.getHeight(), true, iconbitmap );
					}
					
					canvas.restore();
				}

				drawBadges( canvas, app, offX1, offY1 );
			}

			canvas.restore();
		}

		return isAnimating;
	}

	/**
	 * Returns true if any pixel has a nonzero alpha byte, taken by the >>> 24 shift, and false for
	 * a fully transparent bitmap.
	 */
	private boolean checkOpacityBmp( Bitmap bitmap){
		boolean ret = false;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		for( int i = 0; i<width; i++ ){
			for( int j = 0; j< height; j++) {
				if( ( bitmap.getPixel( i, j ) >>> 24 ) != 0 ){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Advances the shared scroller each frame. In the switcher style it drives the switcher's own
	 * vertical scroll; otherwise it moves the view and, once idle, folds wrapped positions back
	 * into range.
	 */
	@Override
	public void computeScroll() {
		if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			if ( mScroller.computeScrollOffset() ) {
				mMenuSwitcher.scrollTo( 0, mScroller.getCurrY() );
				awakenScrollBars();
				setAlphaEnable( false );
				postInvalidate();
			} else {
				// The owed release fade starts only when the switcher animator has finished, the
				// lock from the last drawn frame is still set, the finger is up and neither fade
				// is running.
				if ( mMenuSwitcher.mAnimator.isFinish() && mTouchLock && mTouchedUp && mTouched ) {
					if( mTopDecreaseAlphaAnimator.isFinish() && mBottomIncreaseAlphaAnimator.isFinish() ){
						if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_3 ) {
							mTouched = false;
							setAlphaEnable( false );
							startBottomIncreaseAlphaAnimation();
						} else if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_4 ) {
							mTouched = false;
							setAlphaEnable( false );
							startTopDecreaseAlphaAnimation();
						}
					}
				}
			}
		} else {
			if ( mScroller.computeScrollOffset() ) {
				// If the scroller already reports finished on this step, a fade owed since touch
				// down starts now.
				final boolean canStartAnimate =  mScroller.isFinished();
				if( canStartAnimate && mTouched ) {
					if( mTopDecreaseAlphaAnimator.isFinish() && mBottomIncreaseAlphaAnimator.isFinish() ){
						if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_3 ) {
							mTouched = false;
							setAlphaEnable( false );
							startBottomIncreaseAlphaAnimation();
						} else if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_4 ) {
							mTouched = false;
							setAlphaEnable( false );
							startTopDecreaseAlphaAnimation();
						}
					}
				}
				
				mScrollX = mScroller.getCurrX();
				mScrollY = mScroller.getCurrY();

				// Only the free-scrolling styles show scroll bars.
				if ( mDrawStyle == DRAW_STYLE_VERTICAL
						|| mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
					awakenScrollBars();
				}

				postInvalidate();
			} else {
				mScroller.setFlingMode( 0 );

				// A wrapped scroll can finish on phantom page -1 or pageCount, and shifting by
				// pageCount * width shows the same content. With 3 pages of 480, -480 becomes 960
				// and 1440 becomes 0.
				if ( isPossibleWrap() ) {
					int pageCount = mPage.getPageCount();
					int w = getWidth();
					int pageWidth = w;

					if ( pageCount > 0 ) {
						int maxScrollX = pageCount * pageWidth;
						float currentPage = getCurrentPage();

						if ( currentPage <= -1 ) {
							mScrollX += maxScrollX;
						} else if ( currentPage >= pageCount ) {
							mScrollX -= maxScrollX;
						}
					}
				}
			}

			// Runs on every call in the non-switcher styles, so setPositionMarker must be called
			// before the first frame.
			mPositionMarker.setMarkerOffset( Math.round( getCurrentPage() ) );
			mPositionMarker.invalidate();
		}
	}

	/**
	 * Drives the touch fades for the current ICON_ANIMATION_TYPE. Down starts one fade and sets
	 * mTouched. Up starts the opposite fade only if the scroller is idle; otherwise computeScroll
	 * starts it when the scroll ends.
	 */
	void handleAlphaAnimation( int action ) {

		
		switch ( action & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
			mTouchedUp = false;
			if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_3 ) {
				if( !mTouched && mTopDecreaseAlphaAnimator.isFinish() ) {
					mTouched = true;
					startTopDecreaseAlphaAnimation();
				}
			} else if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_4 ) {
				if( !mTouched && mBottomIncreaseAlphaAnimator.isFinish() ) {
					mTouched = true;
					startBottomIncreaseAlphaAnimation();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			mTouchedUp = true;
			if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_3 ) {
				if ( mScroller.isFinished() && mTouched && mBottomIncreaseAlphaAnimator.isFinish() ) {
					mTouched = false;
					setAlphaEnable( false );
					startBottomIncreaseAlphaAnimation();
				}
			} else if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_4 ) {
				if ( mScroller.isFinished() && mTouched && mTopDecreaseAlphaAnimator.isFinish() ) {
					mTouched = false;
					setAlphaEnable( true );
					startTopDecreaseAlphaAnimation();
				}
			}
			break;

		}
	}

	/**
	 * Handles the whole gesture itself and returns true on every path. Input is ignored while the
	 * list is empty or mTouchLock is set, except that release, cancel and a lifted second finger
	 * still reset state.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		if ( mList != null && mList.size() != 0 && !mTouchLock ) {
			acquireVelocityTrackerAndAddMovement( ev );
			
			// Pinch handling gets the first look while at rest in the page styles; once a pinch is
			// active the event is consumed and normal scrolling is skipped.
			if ( mIsMenuSwitcherEnabled && mTouchState == TOUCH_STATE_REST
					&& ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE
							|| mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) ) {
				boolean onScale = onSimpleScaleTouch( ev );

				if ( onScale ) {
					handleAlphaAnimation( action );
					return true;
				}
			}
			

			final float x = ev.getX();
			final float y = ev.getY();
			int count;

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;

				if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
					// For example, a current page of -0.6 rounds to -1, which wrap mode turns into
					// the last page.
					mTouchedPage = Math.round( getCurrentPage() );

					if ( isPossibleWrap() ) {
						if ( mTouchedPage >= mPage.getPageCount() ) {
							mTouchedPage = 0;
						} else if ( mTouchedPage <= -1 ) {
							mTouchedPage = mPage.getPageCount() - 1;
						}
					}

					readyScrollEffect();
				}

				// A touch that catches a running scroll stops it and is treated as a drag, so it
				// cannot produce a click.
				if ( !mScroller.isFinished() ) {
					mScroller.abortAnimation();
					mTouchState = TOUCH_STATE_SCROLLING;
				} else if ( mTouchState == TOUCH_STATE_REST ) {
					mAllowClick = true;
					// Posted with the tap timeout subtracted from the long-press timeout, so the
					// check fires that much sooner after touch down.
					postCheckForLongClick( ViewConfiguration.getTapTimeout() );
					mPositionTouchedItem = getPositionTouchedItem( ( int ) x, ( int ) y );

					if ( mPositionTouchedItem != INVALID_POSITION) {
						mSelectedState = SELECTED_PRESSED;
						invalidate();
					}
				}

				break;

			case MotionEvent.ACTION_MOVE:
				// Computed as last minus current, so a finger moving left gives a positive delta
				// and advances the content.
				final float deltaX = mLastMotionX - x;
				final float deltaY = mLastMotionY - y;

				if ( mTouchState == TOUCH_STATE_SCROLLING ) {
					scroll( ( int ) deltaX, ( int ) deltaY );
					mLastMotionX = x;
					mLastMotionY = y;

					invalidate();
				} else {
					// The vertical grid and the switcher scroll on Y; the horizontal styles scroll
					// on X.
					if ( mDrawStyle == DRAW_STYLE_VERTICAL
							|| mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
						if (Math.abs(deltaY) > mTouchSlop) {
							mTouchState = TOUCH_STATE_SCROLLING;
						}
					} else {
						if (Math.abs(deltaX) > mTouchSlop) {
							mTouchState = TOUCH_STATE_SCROLLING;
						}
					}

					if ( mTouchState == TOUCH_STATE_SCROLLING ) {
						mLastMotionX = x;
						mLastMotionY = y;
					}

					// Moving past the slop on either axis cancels the press and the long press,
					// even along the axis that does not scroll.
					if ( Math.abs(deltaX) > mTouchSlop || Math.abs(deltaY) > mTouchSlop ) {
						removeLongPressCallback();
						mAllowClick = false;
						resetPressedState();
					}
				}

				break;

			case MotionEvent.ACTION_CANCEL:
				if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE
						&& (mTouchState == TOUCH_STATE_REST
						|| mTouchState == TOUCH_STATE_SCROLLING) ) {
					int page = Math.round( getCurrentPage() );
					scrollToPage( page );
				}

				resetTouch();
				break;

			case MotionEvent.ACTION_UP:
				if ( mTouchState == TOUCH_STATE_SCROLLING ) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					velocityTracker.computeCurrentVelocity( 1000, mMaximumVelocity );

					if ( mDrawStyle == DRAW_STYLE_VERTICAL ) {
						// The velocity is negated because content scrolls opposite to the finger;
						// a slow release outside the range springs back instead of flinging.
						count = ( int ) velocityTracker.getYVelocity();
						int maxScrollY = computeVerticalScrollRange() - getHeight();

						if ( Math.abs( count ) > mMinimumVelocity ) {
							mScroller.setFlingMode( 1 );
							mScroller.fling( 0, mScrollY, 0, -count, 0, 0, 0, maxScrollY, 0, mOverScrollRange );
							invalidate();
						} else {
							if ( mScrollY < 0 || mScrollY > maxScrollY ) {
								mScroller.setFlingMode( 1 );
								mScroller.springBack( 0, mScrollY, 0, 0, 0, maxScrollY );
								invalidate();
							}
						}
					} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
						count = ( int ) velocityTracker.getXVelocity();
						int maxScrollX = computeHorizontalScrollRange() - getWidth();

						if ( Math.abs( count ) > mMinimumVelocity ) {
							mScroller.setFlingMode( 1 );
							mScroller.fling( mScrollX, 0, -count, 0, 0, maxScrollX, 0, 0, mOverScrollRange, 0 );
							invalidate();
						} else {
							if ( mScrollX < 0 || mScrollX > maxScrollX ) {
								mScroller.setFlingMode( 1 );
								mScroller.springBack( mScrollX, 0, 0, maxScrollX, 0, 0 );
								invalidate();
							}
						}
					} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
						count = ( int ) velocityTracker.getXVelocity();
						int page = 0;

						// Faster than 600 px/s moves one page from the page touched at down,
						// toward the fling; negative velocity is leftward and means the next page.
						// Slower releases snap to the nearest page. For example, touched page 2 at
						// -900 px/s goes to page 3.
						if ( Math.abs(count) > SNAP_VELOCITY ) {
							if ( count < 0 ) {
								page = mTouchedPage + 1;
							} else {
								page = mTouchedPage - 1;
							}

							scrollToPage( page );
						} else {
							page = Math.round( getCurrentPage() );
							scrollToPage( page );
						}
					} else if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
						// Switcher flings scroll the switcher's own Y range, not the view's.
						count = ( int ) velocityTracker.getYVelocity();
						int maxScrollY = mMenuSwitcher.getMaxScrollY();

						if ( Math.abs( count ) > mMinimumVelocity ) {
							mScroller.setFlingMode( 1 );
							mScroller.fling( 0, mMenuSwitcher.getScrollY(), 0, -count, 0, 0, 0, maxScrollY );
							invalidate();
						} else {
							final int scrollY = mMenuSwitcher.getScrollY();

							if ( scrollY < 0 || scrollY > maxScrollY ) {
								mScroller.setFlingMode( 1 );
								mScroller.springBack( 0, scrollY, 0, 0, 0, maxScrollY );
								invalidate();
							}
						}
						
						mTouchedUp = true;
					}
				} else if ( mTouchState == TOUCH_STATE_REST ) {
					if ( mAllowClick ) {
						removeLongPressCallback();

						if ( mPositionTouchedItem != INVALID_POSITION) {
							itemClick();
						}
					}

					if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
						mMenuSwitcher.setPressedPage( INVALID_POSITION );
					}

					if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
						int page = Math.round( getCurrentPage() );
						scrollToPage( page );
					}
				}

				resetTouch();
				break;
			}
			
			
			// Runs after the switch so it sees the updated touch state.
			handleAlphaAnimation( action );

		} else {
			switch ( action & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				resetTouch();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				endScaleTouch( ev );
				break;
			}
		}

		return true;
	}

	/**
	 * The tracker is obtained on first use; releaseVelocityTracker recycles it at the end of each
	 * gesture.
	 */
	private void acquireVelocityTrackerAndAddMovement( final MotionEvent ev ) {
		if ( mVelocityTracker == null ) {
			mVelocityTracker = VelocityTracker.obtain();
		}

		mVelocityTracker.addMovement( ev );
	}

	private void releaseVelocityTracker() {
		if ( mVelocityTracker != null ) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Returns to rest: no press, no pending click, tracker released.
	 */
	private void resetTouch() {
		mTouchState = TOUCH_STATE_REST;
		mAllowClick = false;
		mPositionTouchedItem = INVALID_POSITION;

		resetPressedState();
		releaseVelocityTracker();
	}

	/**
	 * Ends a pinch when a finger lifts. A quick lift, with pointer 0 faster than the minimum fling
	 * velocity, and no step change during the pinch moves one step in the pinch direction:
	 * spreading lowers the step and squeezing raises it. The switcher then animates to that step.
	 */
	private void endScaleTouch( MotionEvent ev ) {
		// The lifting pointer is still counted, so more than two means at least two fingers stay
		// down and the pinch continues.
		if ( ev.getPointerCount() > 2 ) {
			return;
		}

		if ( mScaleState != SCALE_STATE_DONE ) {
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity( 1000, mMaximumVelocity );
			int vx = ( int ) velocityTracker.getXVelocity(0);
			int vy = ( int ) velocityTracker.getYVelocity(0);
			int step = mMenuSwitcher.getStep();

			if ( ( Math.abs( vx ) > mMinimumVelocity
					|| Math.abs( vy ) > mMinimumVelocity )
					&& mStartStep == step ) {
				float x0 = ev.getX(0);
				float y0 = ev.getY(0);
				float x1 = ev.getX(1);
				float y1 = ev.getY(1);
				float dx = x1 - x0;
				float dy = y1 - y0;
				int distance = (int)Math.hypot(dx, dy);

				if ( distance > mStartPointerDistance ) {
					mIsScaleUp = true;
				} else {
					mIsScaleUp = false;
				}

				if ( mIsScaleUp ) {
					step--;
				} else {
					step++;
				}
			}

			// setStep clamps to STEP_MIN..STEP_MAX, so -1 or 3 stays at the end. Landing on step 0
			// lets onDraw return to the paged style.
			mMenuSwitcher.setStep( step, true );
			mScaleState = SCALE_STATE_DONE;
			mMenuSwitcher.setState( MenuSwitcher.STATE_NORMAL );
			invalidate();
			mTouchedUp = true;
		}
	}

	/**
	 * Tracks a two-finger pinch and returns true while one is active, so onTouchEvent consumes the
	 * event.
	 */
	private boolean onSimpleScaleTouch( MotionEvent ev ) {
		int action = ev.getAction();

		switch ( action & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_POINTER_UP:
			endScaleTouch( ev );
			break;

		case MotionEvent.ACTION_MOVE:
			if ( mScaleState != SCALE_STATE_READY && mScaleState != SCALE_STATE_SCALING ) {
				break;
			}

			float x0 = ev.getX(0);
			float y0 = ev.getY(0);
			float x1 = ev.getX(1);
			float y1 = ev.getY(1);
			float dx = x1 - x0;
			float dy = y1 - y0;
			int distance = (int)Math.hypot(dx, dy);

			if ( mScaleState == SCALE_STATE_READY ) {
				// Crossing the slop rebases the start distance to the current one, so scaling
				// starts at ratio 1 without a jump.
				if ( Math.abs( mStartPointerDistance - distance ) > mScaleSlop ) {
					mScaleState = SCALE_STATE_SCALING;
					mStartPointerDistance = distance;
					mStartScale = mMenuSwitcher.getScale();
					mStartStep = mMenuSwitcher.getStep();
				}
			}

			if ( mScaleState == SCALE_STATE_SCALING ) {
				if ( distance > mStartPointerDistance ) {
					mIsScaleUp = true;
				} else {
					mIsScaleUp = false;
				}

				float newscale = (float)distance/mStartPointerDistance;
				MenuSwitcher menuSwitcher = mMenuSwitcher;

				if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
					// In the paged style, only a shrinking pinch opens the switcher; spreading
					// does nothing.
					if ( newscale < 1.0f ) {
						setDrawStyle( DRAW_STYLE_MENU_SWITCHER );
						menuSwitcher.setScale( newscale );
						menuSwitcher.setState( MenuSwitcher.STATE_SCALE );
						mStartScale = newscale;
						invalidate();
					}
				} else if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
					// The ratio is relative to the scale at pinch start and is capped at full
					// size.
					newscale *= mStartScale;

					if ( newscale >= 1.0f ) {
						newscale = 1.0f;
					}

					menuSwitcher.setState( MenuSwitcher.STATE_SCALE );

					int step = menuSwitcher.getStep();
					float steppedScale = menuSwitcher.getStepValue( step );

					// The trigger band narrows with the step: 0.2 at step 0, 0.1 at step 1, about
					// 0.067 at step 2.
					float triggerRate = 1.0f / ( step + 1 ) * MenuSwitcher.SCALE_ANIMATION_TRIGGER_RATE;

					// At step 0 (scale 1.0), going below 0.8 animates to step 1 (0.42). At step 1,
					// below 0.378 goes to step 2 and above 0.462 goes back to step 0. A step
					// change resets to READY, so the next step needs a fresh slop crossing.
					if ( !mIsScaleUp && step < MenuSwitcher.STEP_MAX
							&& newscale < steppedScale * ( 1f-triggerRate ) ) {
						menuSwitcher.setStep( ++step, true );
						mScaleState = SCALE_STATE_READY;
						invalidate();
					} else if ( mIsScaleUp && step > MenuSwitcher.STEP_MIN
							&& newscale > steppedScale * ( 1f+triggerRate ) ) {
						menuSwitcher.setStep( --step, true );
						mScaleState = SCALE_STATE_READY;
						invalidate();
					} else if ( menuSwitcher.getScale() != newscale ) {
						menuSwitcher.setScale( newscale );
						invalidate();
					}
				}
			}

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// x0 through dy were declared in the MOVE case; every case of a switch shares one
			// scope, so they are reassigned here.
			x0 = ev.getX(0);
			y0 = ev.getY(0);
			x1 = ev.getX(1);
			y1 = ev.getY(1);
			dx = x1 - x0;
			dy = y1 - y0;

			// A second pointer starts a pinch only from DONE; extra fingers during a pinch keep
			// the original distance.
			if ( mScaleState == SCALE_STATE_DONE ) {
				mStartPointerDistance = (int)Math.hypot(dx, dy);
				mScaleState = SCALE_STATE_READY;
				mStartStep = mMenuSwitcher.getStep();
			}

			mAllowClick = false;
			removeLongPressCallback();
			resetPressedState();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mScaleState = SCALE_STATE_DONE;
			mMenuSwitcher.setState( MenuSwitcher.STATE_NORMAL );
			invalidate();
			break;

		}

		return mScaleState != SCALE_STATE_DONE;
	}

	/**
	 * Drags by the given amounts with overscroll allowed.
	 */
	private void scroll( int scrollX, int scrollY ) {
		scroll( scrollX, scrollY, true );
	}

	/**
	 * Moves the view by a drag delta and clamps it per style; the switcher style hands the delta
	 * to the switcher's own scroll. Nothing happens without a list or when the content is smaller
	 * than the view.
	 */
	private void scroll( int scrollX, int scrollY, boolean useOverScroll ) {

		if ( mList == null ) return;


		int maxRange = 0;
		int overScrollRange = 0;

		if ( mDrawStyle == DRAW_STYLE_VERTICAL ) {
			maxRange = computeVerticalScrollRange() - getHeight();
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			maxRange = computeHorizontalScrollRange() - getWidth();
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
			int pageWidth = getWidth();
			int maxPage = mPage.getPageCount();
			maxRange = maxPage * pageWidth - getWidth();
		} else if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			mMenuSwitcher.scroll( scrollX, scrollY );
			awakenScrollBars();
			return;
		}

		if ( maxRange < 0 ) {
			return;
		}

		int targetScrollX = mScrollX + scrollX;
		int targetScrollY = mScrollY + scrollY;

		if ( useOverScroll ) {
			overScrollRange = mOverScrollRange;
		}

		// For example, a maximum range of 1200 with overscroll 400 keeps mScrollY within
		// -400..1600.
		if ( mDrawStyle == DRAW_STYLE_VERTICAL ) {
			int topScroll = 0 - overScrollRange;
			int bottomScroll = maxRange + overScrollRange;

			if ( targetScrollY < topScroll ) {
				mScrollY = topScroll;
			} else if ( targetScrollY > bottomScroll ) {
				mScrollY = bottomScroll;
			} else {
				mScrollY = targetScrollY;
			}

			awakenScrollBars();
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			int leftScroll = 0 - overScrollRange;
			int rightScroll = maxRange + overScrollRange;

			if ( targetScrollX < leftScroll ) {
				mScrollX = leftScroll;
			} else if ( targetScrollX > rightScroll ) {
				mScrollX = rightScroll;
			} else {
				mScrollX = targetScrollX;
			}

			awakenScrollBars();
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
			int leftScroll = 0 - overScrollRange;
			int rightScroll = maxRange + overScrollRange;

			if ( mScrollEffect != null ) {
				// Without wrap, a drag heading past an edge is reshaped by the effect using a
				// tenth of the current velocity; a drag that stays inside the range re-arms the
				// effect.
				if ( !isPossibleWrap() ) {
					if ( scrollX < 0 ) {
						if ( targetScrollX <= 0 ) {
							VelocityTracker velocityTracker = mVelocityTracker;
							velocityTracker.computeCurrentVelocity( 1000, mMaximumVelocity );
							int vx = ( int ) velocityTracker.getXVelocity();
							scrollX = mScrollEffect.computeDelta( scrollX, vx/10, mScrollX, getWidth() );
						} else {
							readyScrollEffect();
						}
					} else if ( scrollX > 0 ) {
						if ( targetScrollX >= maxRange ) {
							VelocityTracker velocityTracker = mVelocityTracker;
							velocityTracker.computeCurrentVelocity( 1000, mMaximumVelocity );
							int vx = ( int ) velocityTracker.getXVelocity();
							scrollX = mScrollEffect.computeDelta(scrollX, vx/10, mScrollX-maxRange, getWidth());
						} else {
							readyScrollEffect();
						}
					}
				}

				// The bounds widen by the effect's own overscroll size.
				leftScroll -= mScrollEffect.getOverScrollSize( getWidth() );
				rightScroll += mScrollEffect.getOverScrollSize( getWidth() );
			}

			mScrollX += scrollX;

			// Wrap mode is left unclamped here; computeScroll folds phantom pages back once the
			// settle scroll ends.
			if ( !isPossibleWrap() ) {
				if ( mScrollX < leftScroll ) {
					mScrollX = leftScroll;
				} else if ( mScrollX > rightScroll ) {
					mScrollX = rightScroll;
				}
			}
		}
	}

	// END scroll
	// ####################################################################################################################################

	public int getPositionTouchedItem(int offx, int offy) {
		// Turns a touch into a flat item index in the page style or a page index in the switcher,
		// rejecting empty slots. In the switcher it also updates the pressed and current page.
		int position = getTouchIndex( offx, offy );

		if ( position != INVALID_POSITION ) {
			if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
				ApplicationInfo app = mPage.getApp( position );

				if ( app == null ) {
					position = INVALID_POSITION;
				}
			} else if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
				PageInfo page = mPage.getPage( position );

				if ( page == null ) {
					position = INVALID_POSITION;
				}
			}
		}

		if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			int pressedPage = position;
			mMenuSwitcher.setPressedPage( pressedPage );
			int currentPage;

			if ( position == INVALID_POSITION ) {
				// A miss still makes the nearest visible page current.
				currentPage = mMenuSwitcher.getNearTouchIndex( offx, offy );
			} else if ( isRunAppMenuSwitcher() ) {
				Rect pageRect = mTmpRect;
				mMenuSwitcher.getPageRect( pressedPage, pageRect );

				int switcherscrollx = mMenuSwitcher.getScrollX();
				int switcherscrolly = mMenuSwitcher.getScrollY();
				int touchx = offx + switcherscrollx - pageRect.left;
				int touchy = offy + switcherscrolly - pageRect.top;
				int itemwidth = pageRect.width()/mColumn;
				int itemheight = pageRect.height()/mRow;
				int col = touchx/itemwidth;
				int row = touchy/itemheight;

				if ( row < mRow ) {
					int pos = pressedPage * mItemCountOfPage + row * mColumn + col % mColumn;

					if ( pos >= 0 && pos < mPage.getPageCount()*mItemCountOfPage ) {
						position = pos;
					}
				}

				ApplicationInfo app = mPage.getApp( position );

				if ( app == null ) {
					position = INVALID_POSITION;
				}

				currentPage = pressedPage;
			} else {
				currentPage = pressedPage;
			}

			mMenuSwitcher.setCurrentPage( currentPage );
			invalidate();
		}

		return position;
	}

	/**
	 * Maps view coordinates to a flat index for the current style, without checking whether a page
	 * slot actually holds an app.
	 */
	public int getTouchIndex( int touchx, int touchy ) {
		if ( mList == null ) {
			return INVALID_POSITION;
		}

		int position = INVALID_POSITION;

		if ( mDrawStyle == DRAW_STYLE_VERTICAL
				|| mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			int itemwidth = mItemWidth;
			int itemheight = mItemHeight;
			int col = ( mScrollX + touchx )/itemwidth;
			int row = ( mScrollY - mVerticalPaddingTop + touchy )/itemheight;

			if ( mDrawStyle == DRAW_STYLE_VERTICAL ) {
				// The vertical grid is row-major and the horizontal grid column-major.
				position = row * mColumn + col;
			} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
				position = col * mRow + row;
			}

			if ( position < 0 || position >= mList.size() ) {
				return INVALID_POSITION;
			}
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
			int pageWidth = getWidth();
			// Uses the page at the left edge, so during a partial scroll touches resolve against
			// it; col % mColumn keeps a touch at the far right edge in range. Example: width 480,
			// cells 120 x 200, scroll 960, touch (250, 450) gives page 2, row 2, col 2, index 42.
			int page = mScrollX / pageWidth;
			int col = touchx/mItemWidth;
			int row = touchy/mItemHeight;

			if ( row < mRow ) {
				position = page * mItemCountOfPage + row * mColumn + col % mColumn;

				if ( position < 0 || position >= mPage.getPageCount()*mItemCountOfPage ) {
					position = INVALID_POSITION;
				}
			}
		} else if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			position = mMenuSwitcher.getTouchIndex( touchx, touchy );
		}

		return position;
	}

	/**
	 * Classifies a drag over cell touchIdx by its x inside the cell: SIDE for the edge strip on
	 * the side the drag is moving toward, CENTER for the body. The strip is itemWidth / columns
	 * wide, for example 120 / 4 = 30 px.
	 */
	int getDragOverActions( int dragx, int dragy, int touchIdx, int dragIdx ) {
		int mode = MENUFOLDER_AREA_INVALID;

		if( touchIdx == INVALID_POSITION )
			return mode;

		int extend = mItemWidth/mColumn;

		if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {

			int toPage = touchIdx / mItemCountOfPage;
			int fromPage = dragIdx / mItemCountOfPage;
			int toItem = touchIdx % mItemCountOfPage;
			int fromItem = dragIdx % mItemCountOfPage;
			int pointx = dragx % mItemWidth ;
			int pointy = dragy % mItemHeight ;


			// In Java -1 % n is -1, so a drag index of -1 is caught here.
			if ( fromItem == INVALID_POSITION ) {
				mode = MENUFOLDER_AREA_INVALID;
			} else if ( toItem > fromItem && ( mItemWidth - extend ) < pointx )  {
				mode = MENUFOLDER_AREA_SIDE;
			} else if ( toItem < fromItem && ( 0 ) + extend > pointx ) {
				mode = MENUFOLDER_AREA_SIDE;
			} else if ( pointx >= 0 &&pointx <= ( mItemWidth - extend ) ) {
				mode = MENUFOLDER_AREA_CENTER;
			} else {
				mode = MENUFOLDER_AREA_INVALID;
			}
		}

		return mode;
	}

	/**
	 * Same classification as getDragOverActions, with the missing-target check folded into the
	 * chain.
	 */
	int getDropActions( int dragx, int dragy, int touchIdx, int dragIdx ) {
		int mode = MENUFOLDER_AREA_INVALID;
		int extend = mItemWidth/mColumn;

		if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
			int toPage = touchIdx / mItemCountOfPage;
			int fromPage = dragIdx / mItemCountOfPage;
			int toItem = touchIdx % mItemCountOfPage;
			int fromItem = dragIdx % mItemCountOfPage;
			int pointx = dragx % mItemWidth ;
			int pointy = dragy % mItemHeight ;

			if ( fromItem == INVALID_POSITION || touchIdx == INVALID_POSITION ) {
				mode = MENUFOLDER_AREA_INVALID;
			} else if ( toItem > fromItem && ( mItemWidth - extend ) < pointx )  {
				mode = MENUFOLDER_AREA_SIDE;
			} else if ( toItem < fromItem && ( 0 ) + extend > pointx ) {
				mode = MENUFOLDER_AREA_SIDE;
			} else if ( pointx >= 0 && pointx <= ( mItemWidth - extend ) ) {
				mode = MENUFOLDER_AREA_CENTER;
			} else {
				mode = MENUFOLDER_AREA_INVALID;
			}
		}

		return mode;
	}

	/**
	 * Switches presentation. Scrolling styles enable fading edges and scroll bars; page styles
	 * disable them, but the switcher keeps the vertical ones. Leaving the switcher for the paged
	 * style adopts the switcher's current page; other transitions reset X to 0. The parent
	 * container is then told to rebuild its drag controller.
	 */
	public void setDrawStyle( int style ) {
		if ( style < 0 || style >= DRAW_STYLE_MAX ) return;

		if ( style == DRAW_STYLE_VERTICAL
				|| style == DRAW_STYLE_HORIZONTAL ) {
			resetEffects();

			setVerticalFadingEdgeEnabled( true );
			setHorizontalFadingEdgeEnabled( true );
			setVerticalScrollBarEnabled( true );
			setHorizontalScrollBarEnabled( true );

			awakenScrollBars();
		} else {
			setVerticalFadingEdgeEnabled( false );
			setHorizontalFadingEdgeEnabled( false );
			setVerticalScrollBarEnabled( false );
			setHorizontalScrollBarEnabled( false );

			if ( style == DRAW_STYLE_MENU_SWITCHER ) {
				// getCurrentPage still reflects the previous style here, because mDrawStyle
				// changes further down.
				mMenuSwitcher.show( (int)getCurrentPage() );
				setVerticalFadingEdgeEnabled( true );
				setVerticalScrollBarEnabled( true );
			} else {
				resetEffects();
			}

		}

		if ( style != DRAW_STYLE_HORIZONTAL_PAGE ) {
			// The interpolator's settle phase is turned off for every style except the paged one.
			mScrollInterpolator.disableSettle();
		}

		if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER
				&& style == DRAW_STYLE_HORIZONTAL_PAGE ) {
			int currentPage = mMenuSwitcher.getCurrentPage();
			setCurrentPage( currentPage );
			mMenuSwitcher.setStep( MenuSwitcher.STEP_0, false );
		} else {
			mScrollX = 0;
		}

		mScrollY = 0;
		mDrawStyle = style;

		requestLayout();
		invalidate();

		ViewParent parent = getParent();

		if ( parent != null && parent instanceof AllApps2D ) {
			AllApps2D container = (AllApps2D)parent;

			container.initMenuDragController();
		}
	}

	public int getDrawStyle() {
		return mDrawStyle;
	}

	public void setAllApps( AllApps2D allapps ) {
		mAllApps = allapps;
	}

	public void setPositionMarker( TFPositionMarker marker ) {
		mPositionMarker = marker;
	}

	public void setDeleteIconEnabled( boolean enabled ) {
		mIsDeleteIconEnabled = enabled;
		invalidate();
	}

	public MenuSwitcher getMenuSwitcher() {
		return mMenuSwitcher;
	}

	/**
	 * Replaces the data, drops recorded animation rects and resets the switcher. A running page
	 * scroll stops on the nearest page, and mScrollX is clamped to the new page count; shrinking
	 * from 5 pages to 3 at width 480 pulls 1920 down to 960.
	 */
	public void setApps( ArrayList<ApplicationInfo> list, Page page ) {
		mList = list;
		mPage = page;
		mDrawInfo.clear();
		mMenuSwitcher.setMenu( this );

		if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
			if ( !mScroller.isFinished() ) {
				mScroller.abortAnimation();
				setCurrentPage( Math.round( getCurrentPage() ) );
			}
		}

		if ( page != null ) {
			int pageCount = page.getPageCount();

			if ( pageCount <= 1 ) {
				mScrollX = 0;
			} else {
				int w = getWidth();
				int pageWidth = w;
				int maxRange = pageCount * pageWidth - w;

				if ( maxRange > 0 && mScrollX > maxRange ) {
					mScrollX = maxRange;
				}

				setCurrentPage( Math.round( getCurrentPage() ) );
			}
		}

		if ( mDrawStyle == DRAW_STYLE_VERTICAL
				|| mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			// A zero delta with overscroll off just clamps the scroll into the new range.
			scroll( 0, 0, false );
		}

		invalidate();
	}

	public interface OnItemClickListener {
		void onItemClick(View parent, int position);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(View v, int width, int height, int which);
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	/**
	 * Sends the click to accessibility first. In the switcher, unless item taps are enabled at
	 * step 1, the pressed page is selected and the switcher zooms back to full size; otherwise the
	 * listener receives the position. Returns whether anything handled it.
	 */
	public boolean itemClick() {
		boolean handled = false;

		sendAccessibilityEvent( AccessibilityEvent.TYPE_VIEW_CLICKED );

		if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER
				&& !isRunAppMenuSwitcher() ) {
			playSoundEffect( SoundEffectConstants.CLICK );
			mMenuSwitcher.hide( mPositionTouchedItem );
			mPositionTouchedItem = INVALID_POSITION;
			handled = true;
		} else if ( mOnItemClickListener != null ) {
			playSoundEffect( SoundEffectConstants.CLICK );
			mOnItemClickListener.onItemClick( this, mPositionTouchedItem );
			mPositionTouchedItem = INVALID_POSITION;
			handled = true;
		}

		return handled;
	}

	/**
	 * Gives the listener the last touch point and the position; with item taps enabled in the
	 * switcher, the position is reduced to its page. Haptic feedback plays only when the listener
	 * handles it.
	 */
	public boolean itemLongClick() {
		boolean handled = false;
		sendAccessibilityEvent( AccessibilityEvent.TYPE_VIEW_LONG_CLICKED );

		if ( mOnItemLongClickListener != null ) {
			int position = mPositionTouchedItem;

			if ( isRunAppMenuSwitcher() ) {
				position = position / mItemCountOfPage;
			}

			handled = mOnItemLongClickListener.onItemLongClick( this, (int)mLastMotionX, (int)mLastMotionY, position );
			mPositionTouchedItem = INVALID_POSITION;
		}

		if ( handled ) {
			performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
		}

		return handled;
	}

	/**
	 * delayOffset shortens the wait; onTouchEvent passes the tap timeout.
	 */
	private void postCheckForLongClick( int delayOffset ) {
		if ( mPendingCheckForLongPress == null ) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}

		postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() - delayOffset );
	}

	private void removeLongPressCallback() {
		if ( mPendingCheckForLongPress != null ) {
			removeCallbacks( mPendingCheckForLongPress );
		}
	}

	/**
	 * Fires a long click if the touch is still on an item; success cancels the click that release
	 * would otherwise send.
	 */
	class CheckForLongPress implements Runnable {
		public void run() {
			if ( mPositionTouchedItem != INVALID_POSITION) {

				if ( itemLongClick() ) {
					mAllowClick = false;
					resetPressedState();
				}
			}
		}
	}

	/**
	 * Clears the highlight, redrawing only if one was showing.
	 */
	private void resetPressedState() {
		if(mSelectedState != SELECTED_NONE) invalidate();
		mSelectedState = SELECTED_NONE;

		if( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			mMenuSwitcher.setPressedPage(INVALID_POSITION);
		}
	}

	/**
	 * Fractional page under the left edge, for example 720 / 480 = 1.5, and 0 in the scrolling
	 * styles. This is float division, so a zero page width gives Infinity or NaN rather than
	 * throwing.
	 */
	public float getCurrentPage() {
		if ( mDrawStyle == DRAW_STYLE_VERTICAL
				|| mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			return 0;
		}

		int pageWidth = mPageWidth;

		return (float) mScrollX / pageWidth;
	}

	/**
	 * Jumps straight to the page without animation.
	 */
	public void setCurrentPage( int page ) {
		mScrollX = mPageWidth * page;
	}

	public void scrollToPage( int page ) {
		scrollToPage( page, 0 );
	}

	/**
	 * Animates to a page, in the paged style only. Wrap mode allows the phantom pages -1 and
	 * pageCount; otherwise the target is clamped. With velocity 0 the duration is (pages + 1) *
	 * 100 + 100 ms, so 2 pages take 400 ms.
	 */
	public void scrollToPage( int page, int velocity ) {
		if ( mDrawStyle != DRAW_STYLE_HORIZONTAL_PAGE ) return;

		if ( !mScroller.isFinished() ) {
			mScroller.abortAnimation();
		}

		int maxPage = mPage.getPageCount() - 1;

		if ( isPossibleWrap() ) {
			if ( page < 0 ) {
				page = -1;
			} else if ( page > maxPage ) {
				page = maxPage + 1;
			}
		} else {
			if ( page < 0 ) {
				page = 0;
			} else if ( page > maxPage ) {
				page = maxPage;
			}
		}

		int startPage = Math.round( getCurrentPage() );
		// At least 1, so even a settle on the same page gets a duration and a distance.
		final int pageDelta = Math.max( 1, Math.abs( page - startPage ) );
		int duration = (pageDelta + 1) * 100;
		mScrollInterpolator.setDistance(pageDelta);

		velocity = Math.abs(velocity);
		if (velocity > 0) {
			duration += (duration / (velocity / BASELINE_FLING_VELOCITY)) * FLING_VELOCITY_INFLUENCE;
		} else {
			duration += 100;
		}

		int offsetx = 0;
		int destx = mPageWidth * page;
		int dx = destx - mScrollX + offsetx;
		int dy = 0;
		// already on the page: no scroll, which the next press would take for a running one
		if ( dx == 0 ) {
			return;
		}
		mScroller.startScroll( mScrollX, 0, dx, dy,  duration );
		invalidate();
	}

	/**
	 * In the switcher, scrolls half a screen up; in the paged style, goes one page back, which in
	 * wrap mode may be phantom page -1.
	 */
	public void scrollLeft() {
		if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			mMenuSwitcher.smoothScrollTo( 0, mMenuSwitcher.mScrollY - getHeight()/2 );
		} else {
			int curPage = (int)getCurrentPage();

			if ( isPossibleWrap() ) {
				curPage -= 1;
				scrollToPage( curPage );
			} else {
				if ( curPage > 0 ) {
					curPage -= 1;
					scrollToPage( curPage );
				}
			}
		}
	}

	/**
	 * Mirror of scrollLeft in the other direction.
	 */
	public void scrollRight() {
		if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			mMenuSwitcher.smoothScrollTo( 0, mMenuSwitcher.mScrollY + getHeight()/2 );
		} else {
			int curPage = (int)getCurrentPage();

			if ( isPossibleWrap() ) {
				curPage += 1;
				scrollToPage( curPage );
			} else {
				int maxPage = mPage.getPageCount() - 1;

				if ( curPage < maxPage ) {
					curPage += 1;
					scrollToPage( curPage );
				}
			}
		}
	}

	public int getItemCountOfPage() {
		return mItemCountOfPage;
	}

	public boolean isScrollingPage() {
		return !mScroller.isFinished();
	}

	public int getPageWidth() {
		return mPageWidth;
	}

	public int getPageHeight() {
		return mPageHeight;
	}

	public int getPageCount() {
		return (mPage == null) ? 0 : mPage.getPageCount();
	}

	public int getItemWidth() {
		return mItemWidth;
	}

	public int getItemHeight() {
		return mItemHeight;
	}

	/**
	 * Shared paint; drawIconAndTitle restores its alpha and filter after each icon.
	 */
	Paint getPaint() {
		return mPaint;
	}

	public void setInvisibleApp( ApplicationInfo app ) {
		mInvisibleApp = app;
	}

	public ApplicationInfo getInvisibleApp() {
		return mInvisibleApp;
	}

	/**
	 * Screen position of cell index: the view's own screen position plus the cell offset minus the
	 * scroll. The page styles resolve the index through the page model.
	 */
	public void getLocationOnScreen( int index, int[] location ) {
		getLocationOnScreen( location );

		int itemWidth = mItemWidth;
		int itemHeight = mItemHeight;
		int x, y;

		if ( mDrawStyle == DRAW_STYLE_VERTICAL ) {
			x = (index%mColumn) * itemWidth;
			y = (index/mColumn) * itemHeight;
		} else if ( mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			x = (index/mRow) * itemWidth;
			y = (index%mRow) * itemHeight;
		} else {
			int[] offset = new int[2];
			mPage.convertToPageAndItemIndex( index , offset );
			x = getWidth()*offset[0];
			x += (offset[1]%mColumn) * itemWidth;
			y = (offset[1]/mColumn) * itemHeight;
		}

		location[0] += x - mScrollX;
		location[1] += y - mScrollY;
	}

	/**
	 * Adds the icon's offset inside the cell, matching drawIconAndTitle's centring; the page
	 * styles also centre the icon within its background.
	 */
	public void getIconLocationOnScreen( int index, int[] location ) {
		getLocationOnScreen( index, location );

		int itemWidth = mItemWidth;
		int itemHeight = mItemHeight;
		int x, y;
		ApplicationInfo app = mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ? mPage.getApp(index) : mList.get( index );

		if ( mDrawStyle == DRAW_STYLE_VERTICAL
				|| mDrawStyle == DRAW_STYLE_HORIZONTAL )
		{
			x = (itemWidth - app.iconBitmap.getWidth()) / 2;
			y = (itemHeight - (app.iconBitmap.getHeight()+app.titleBitmap.getHeight()))/2;
		} else {
			x = (itemWidth - app.iconBitmap.getWidth()) / 2;
			y = (itemHeight - (app.backgroundBitmap.getHeight()+mIconAndTitlePadding+app.titleBitmap.getHeight()))/2;
			y += (app.backgroundBitmap.getHeight()-app.iconBitmap.getHeight())/2;
		}

		location[0] += x;
		location[1] += y;
	}

	/**
	 * Cell rect for app.index in content coordinates, not adjusted for scroll.
	 */
	public Rect getDrawRectApp( ApplicationInfo app){
		int[] offset = new int[2];
		mPage.convertToPageAndItemIndex( app.index , offset );

		Rect rect = new Rect();
		int w = getWidth();
		int itemWidth = mItemWidth;
		int itemHeight = mItemHeight;

		rect.left = w*offset[0];
        rect.left += (offset[1]%mColumn) * itemWidth;
        rect.top = (offset[1]/mColumn) * itemHeight;
        rect.right = rect.left + itemWidth;
        rect.bottom = rect.top + itemHeight;

        return rect;
    }

	/**
	 * The range is the number of columns needed, (n - 1) / rows + 1, times the cell width, and
	 * never less than the view; 18 apps in 4 rows give 5 * 120 = 600.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		if ( mDrawStyle == DRAW_STYLE_HORIZONTAL
				&& mList != null ) {
			int scrollRange = ((mList.size()-1)/mRow+1)*mItemWidth;
			
			if ( scrollRange < getWidth() ) {
				scrollRange = getWidth();
			}

			return scrollRange;
		} else {
			return super.computeHorizontalScrollRange();
		}
	}

	/**
	 * Computed the same way from rows, plus padding. The switcher reports its own range once it is
	 * scaled to step 1 or smaller.
	 */
	@Override
	protected int computeVerticalScrollRange() {
		if ( mDrawStyle == DRAW_STYLE_VERTICAL
				&& mList != null ) {
			int scrollRange = ((mList.size()-1)/mColumn+1)*mItemHeight + mVerticalPaddingTop + mVerticalPaddingBottom;
			
			if ( scrollRange < getHeight() ) {
				scrollRange = getHeight();
			}

			return scrollRange;
		} else if ( ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER )
				&& mMenuSwitcher.getScale() <= MenuSwitcher.SCALE_VALUE_STEP_1 ) {
			return mMenuSwitcher.getScrollRange();
		} else {
			return super.computeVerticalScrollRange();
		}
	}

	/**
	 * Reports 0 while overscrolled past the left edge, so the scroll bar stays pinned at the
	 * start.
	 */
	@Override
	protected int computeHorizontalScrollOffset() {
		return (mScrollX < 0) ? 0 : super.computeHorizontalScrollOffset();
	}

	/**
	 * The switcher reports its own vertical scroll.
	 */
	@Override
	protected int computeVerticalScrollOffset() {
		if ( mDrawStyle == DRAW_STYLE_MENU_SWITCHER ) {
			return mMenuSwitcher.mScrollY;
		} else {
			return (mScrollY < 0) ? 0 : super.computeVerticalScrollOffset();
		}
	}

	/**
	 * Wrapping needs the paged style, the wrap flag and at least two pages.
	 */
	public boolean isPossibleWrap() {
		return (mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE
				&& mIsWrapMode
				&& mPage != null
				&& mPage.getPageCount() > 1);
	}

	public Page getPage() {
		return mPage;
	}

	/**
	 * Records where each item on the current page starts from before a reorder: its last drawn
	 * rect, or its grid cell if it has never been drawn. Restarting mid-animation force-finishes
	 * but keeps the maps, so items continue from where they were last drawn.
	 */
	public void startDndAnimation() {
		boolean isAnimating = !mAnimator.isFinish();
		DrawInfo drawinfo = mDrawInfo;

		if ( isAnimating ) {
			mAnimator.forceFinish();
		} else {
			drawinfo.clear();
		}

		mAnimator.start();

		int page = (int)getCurrentPage();
		PageInfo pa = getPage().getPage( page );
		int appCount = pa.getCount();

		for ( int j=0; j<appCount; j++ ) {
			ApplicationInfo app = pa.getApp(j);
			int offX1 = page*mPageWidth + j%mColumn * mItemWidth;
			int offY1 = j/mColumn * mItemHeight;
			Rect srcRect = drawinfo.getSrcRect(app);

			if ( srcRect == null ) {
				srcRect = new Rect();
				drawinfo.setSrcRect( app, srcRect );
			}

			Rect drawRect = drawinfo.getDrawRect( app );

			if ( drawRect == null ) {
				drawRect = new Rect();
				drawinfo.setDrawRect( app, drawRect );
				drawRect.set( offX1, offY1, offX1 + mItemWidth, offY1 + mItemHeight );
			}

			srcRect.set( drawRect );
		}

		invalidate();
	}

	/**
	 * In the switcher style the request is taken as given.
	 */
	public void setMenuEditAnimationEnabled( boolean enabled ) {
		//Process only when animation setting is ON
		if ( mDrawStyle == DRAW_STYLE_HORIZONTAL_PAGE ) {
			enabled = PAGE_EDIT_ANIMATION_ENABLED ? enabled : false;
		} else if ( mDrawStyle == DRAW_STYLE_VERTICAL
				|| mDrawStyle == DRAW_STYLE_HORIZONTAL ) {
			enabled = NOPAGE_EDIT_ANIMATION_ENABLED ? enabled : false;
		}

		mIsMenuEditAnimationEnabled = enabled;
	}

	public boolean isMenuEditAnimationEnabled() {
		return mIsMenuEditAnimationEnabled;
	}

	public void setMenuSwitcherEnabled( boolean enabled ) {
		mIsMenuSwitcherEnabled = enabled;
	}

	public boolean isMenuSwitcherEnabled() {
		return mIsMenuSwitcherEnabled;
	}

	/**
	 * True only when RUN_APP_MENU_SWITCHER is set and the switcher is at step 1.
	 */
	public boolean isRunAppMenuSwitcher() {
		return RUN_APP_MENU_SWITCHER
				? ( mMenuSwitcher.getStep() == MenuSwitcher.STEP_1 )
						: false;
	}

	/**
	 * Redraws only when the hovered item actually changes.
	 */
	public void setCurrentDragOverInfo( Object info ) {
		if ( info != mCurrentDragOverInfo ) {
			mCurrentDragOverInfo = info;
			invalidate();
		}
	}

	public void setRecentEnabled( boolean set ) {
		mRecentEnable = set;
	}

	void setAlphaEnable( boolean enable ) {
		mAlphaEnable = enable;
	}

	void resetTouchFlag(){
		mTouched = false;
	}

	void resetAnimators() {
		mTopDecreaseAlphaAnimator.forceFinish();
		mBottomIncreaseAlphaAnimator.forceFinish();
	}

	/**
	 * Clears both fades and the owed-touch flag; static alpha starts off for type 3 and on for any
	 * other type.
	 */
	void initEffects() {
		resetAnimators();
		resetTouchFlag();
		if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_3 ) {
			setAlphaEnable( false );
		} else {
			setAlphaEnable( true );
		}
	}

	void resetEffects() {
		resetAnimators();
		resetTouchFlag();
		if ( ICON_ANIMATION_TYPE == ICON_ANIMATION_TYPE_3 ) {
			setAlphaEnable( false );
		} else {
			setAlphaEnable( true );
		}
	}

	// ####################################################################################################################################

	static class DrawInfo {
		/**
		 * Two maps keyed by item or page: mDrawInfo holds where each was last drawn, and mSrcInfo
		 * where the current animation starts. Keys match by their own equals.
		 */
		private HashMap<Object, Rect> mDrawInfo;
		private HashMap<Object, Rect> mSrcInfo;

		DrawInfo() {
			mDrawInfo = new HashMap<Object, Rect>();
			mSrcInfo = new HashMap<Object, Rect>();
		}

		void setDrawRect( Object key, Rect r ) {
			mDrawInfo.put( key, r );
		}

		Rect getDrawRect( Object key ) {
			return mDrawInfo.get( key );
		}

		void setSrcRect( Object key, Rect r ) {
			mSrcInfo.put( key, r );
		}

		Rect getSrcRect( Object key ) {
			return mSrcInfo.get( key );
		}

		void removeDrawRect( Object key ) {
			mDrawInfo.remove( key );
		}

		void removeSrcRect( Object key ) {
			mSrcInfo.remove( key );
		}

		void clearDrawRect() {
			mDrawInfo.clear();
		}


		void clearSrcRect() {
			mSrcInfo.clear();
		}

		void clear() {
			mDrawInfo.clear();
			mSrcInfo.clear();
		}
	}

	// ####################################################################################################################################

	static class MenuSwitcher {
		/**
		 * Zoomed-out grid of page thumbnails drawn inside the menu view. It keeps its own scroll
		 * offsets and layout, but borrows the menu's scroller, page model and drawPage.
		 */
		private static final String TAG = "MenuSwitcher";
		/**
		 * Duration of smoothScrollTo in milliseconds.
		 */
		static final int SMOOTH_SCROOL_DURATION = 600;
		static final int INVALID_POSITION = AllAppsMenu.INVALID_POSITION;

		/**
		 * getStepValue maps steps to scales: 0 is full size, while 1 and 2 fit two and three
		 * thumbnails per row.
		 */
		static final int STEP_MIN = 0;
		static final int STEP_MAX = 2;


		static final int STEP_0 = 0;
		static final int STEP_1 = 1;
		static final int STEP_2 = 2;
		static final float SCALE_VALUE_STEP_0 = 1.0f;
		static final float SCALE_VALUE_STEP_1 = 0.42f;
		static final float SCALE_VALUE_STEP_2 = 0.29f;

		/**
		 * setScale clamps every requested scale into SCALE_MIN..SCALE_MAX.
		 */
		static final float SCALE_MIN = 0.26f;
		static final float SCALE_MAX = 1.0f;
		static final float SCALE_ANIMATION_TRIGGER_RATE = 0.2f;

		/**
		 * The menu sets NORMAL and SCALE; onDraw returns to the paged style only from NORMAL at
		 * full scale.
		 */
		static final int STATE_NORMAL = 0;
		static final int STATE_SCROLL = 1;
		static final int STATE_SCALE = 2;
		static final int STATE_DRAG = 3;

		private AllAppsMenu mMenu;
		private int mCurrentPage;
		private int mPressedPage;
		private int mState = STATE_NORMAL;
		private boolean mIsAnimating;
		private float mScale;
		private float mOldScale;
		/**
		 * Page left undrawn, as set by setInvisiblePage.
		 */
		private int mInvisiblePageNum = INVALID_POSITION;
		private Rect mTmpRect = new Rect();
		private boolean mPrevAnimated;
		/**
		 * Visible page range; it is frozen during animations so pages that slide out are still
		 * drawn.
		 */
		private int mFirstVisiblePage;
		private int mLastVisiblePage;
		private int mStep = STEP_0;
		private Drawable mPageDefaultBgDrawable;
		private Drawable mPagePressedBgDrawable;
		private Drawable mPageSelectedBgDrawable;
		private Animator mAnimator;
		private DrawInfo mDrawInfo;
		/**
		 * Layout derived by computeValues from the current scale.
		 */
		private int mColumnCount;
		private int mScaledPageWidth;
		private int mScaledPageHeight;
		private int mCellGapW;
		private int mCellGapH;
		private int mPaddingLeft;
		private int mPaddingTop;
		/**
		 * The switcher's own scroll, separate from the menu's mScrollX and mScrollY.
		 */
		private int mScrollX;
		private int mScrollY;

		MenuSwitcher( Context context ) {
			mAnimator = new Animator();
			mDrawInfo = new DrawInfo();

			init();

			Resources r = context.getResources();
			mPageDefaultBgDrawable = r.getDrawable( R.drawable.allapps_switcher_panel_background_normal );
			mPagePressedBgDrawable = r.getDrawable( R.drawable.allapps_switcher_panel_background_pressed );
			mPageSelectedBgDrawable = r.getDrawable( R.drawable.allapps_switcher_panel_background_selected );
		}

		/**
		 * Resets scroll, scale and press; called on attach and on show.
		 */
		void init() {
			mScrollX = 0;
			mScrollY = 0;
			mIsAnimating = false;
			mScale = 1.0f;
			mPressedPage = INVALID_POSITION;
		}

		public void setMenu( AllAppsMenu menu ) {
			mMenu = menu;
			init();
		}

		/**
		 * Opens at full scale, centred on pageNum.
		 */
		public void show( int pageNum ) {
			init();
			mCurrentPage = pageNum;
			setScale( SCALE_MAX );
		}

		/**
		 * Selects pageNum and animates back to step 0, stopping any running scroll first.
		 */
		public void hide( int pageNum ) {
			mCurrentPage = pageNum;
			mMenu.mScroller.abortAnimation();
			setStep( STEP_0, true );
		}

		public void setScale( float scale ) {
			setScale( scale, false );
		}

		/**
		 * Clamps the scale, rebuilds the layout and scrolls to keep the current page in view. With
		 * animate, every page visible before or after gets a start rect at its old position so
		 * draw can interpolate; an animated call at the current scale does nothing.
		 */
		public void setScale( float newscale, boolean animate ) {
			if( newscale < SCALE_MIN ) {
				newscale = SCALE_MIN;
			} else if( newscale > SCALE_MAX ) {
				newscale = SCALE_MAX;
			}

			if ( animate && ( mScale == newscale ) ){
				return;
			}

			mOldScale = mScale;
			mScale = newscale;
			int oldFirstVisible = mFirstVisiblePage;
			int oldLastVisible = mLastVisiblePage;
			int oldScrollX = mScrollX;
			int oldScrollY = mScrollY;
			computeValues( newscale );
			adjustScroll( mCurrentPage );

			DrawInfo drawinfo = mDrawInfo;
			Animator animator = mAnimator;

			if ( animator.isFinish() ) {
				drawinfo.clear();
			} else {
				animator.forceFinish();
			}

			if ( animate ) {
				animator.start();
				int count = mMenu.getPageCount();
				int firstVisible = getFirstVisibleIndex();

				if ( firstVisible > oldFirstVisible ) {
					firstVisible = oldFirstVisible;
				}

				if ( firstVisible < 0 ) {
					firstVisible = 0;
				}

				int lastVisible = getLastVisibleIndex();

				if ( lastVisible < oldLastVisible ) {
					lastVisible = oldLastVisible;
				}

				if ( lastVisible >= count ) {
					lastVisible = count - 1;
				}

				mFirstVisiblePage = firstVisible;
				mLastVisiblePage = lastVisible;
				// Switches back to the old layout to measure start rects; the new layout is
				// restored after the loop.
				computeValues( mOldScale );

				for ( int i=firstVisible; i<=lastVisible; i++ ) {
					PageInfo pageInfo = mMenu.getPage().getPage( i );
					Rect srcRect = drawinfo.getSrcRect( pageInfo );

					if ( srcRect == null ) {
						srcRect = new Rect();
						drawinfo.setSrcRect( pageInfo, srcRect );
					}

					Rect drawRect = drawinfo.getDrawRect( pageInfo );

					if ( drawRect == null ) {
						drawRect = new Rect();
						drawinfo.setDrawRect( pageInfo, drawRect );
						getPageRect( i, drawRect );
					}

					srcRect.set( drawRect );
					// draw translates by the scroll, so a rect at old position p appears at p -
					// oldScroll; adding new - old keeps it at the same screen spot under the new
					// scroll.
					srcRect.offset( mScrollX-oldScrollX, mScrollY-oldScrollY );
				}

				computeValues( mScale );
			}
		}

		public float getScale() {
			return mScale;
		}

		public void setState( int state ) {
			mState = state;
		}

		public int getState() {
			return mState;
		}

		/**
		 * Fits floor(1 / scale) thumbnails per row. Width 480 at 0.42 gives 2 columns of 201 px, a
		 * gap of (int)(0.16 * 480) / 3 + 1 = 26, and left padding (480 - 402 - 26) / 2 = 26. At
		 * 1.0 there is one column with no padding.
		 */
		public void computeValues( float scale ) {
			AllAppsMenu menu = mMenu;

			if ( menu != null ) {
				int pageWidth = menu.getPageWidth();
				int pageHeight = menu.getPageHeight();
				int columnCount = (int)(1/scale);
				int scaledPageWidth = (int)(pageWidth*scale);
				int scaledPageHeight = (int)(pageHeight*scale);
				int cellGapW = (int)((1-(columnCount*scale))*pageWidth)/(columnCount+1)+1;
				int cellGapH = (int)((1-(columnCount*scale))*pageHeight)/(columnCount+1)+1;

				mColumnCount = columnCount;
				mScaledPageWidth = scaledPageWidth;
				mScaledPageHeight = scaledPageHeight;
				mCellGapW = cellGapW;
				mCellGapH = cellGapH;
				mPaddingLeft = (pageWidth-(scaledPageWidth*columnCount+cellGapW*(columnCount-1)))/2;
				mPaddingTop = (pageHeight-(scaledPageHeight*columnCount+cellGapH*(columnCount-1)))/2;
			}
		}

		/**
		 * With one column, pages form a single horizontal row; otherwise they fill a grid row by
		 * row.
		 */
		public void getPageRect( int pageNum, Rect r ) {
			int scaledPageWidth = mScaledPageWidth;
			int scaledPageHeight = mScaledPageHeight;
			int columnCount = mColumnCount;
			int col, row;

			if ( columnCount == 1 ) {
				col = pageNum;
				row = 0;
			} else {
				col = pageNum%columnCount;
				row = pageNum/columnCount;
			}

			int left = mPaddingLeft + (scaledPageWidth*col + mCellGapW*col);
			int top = mPaddingTop + (scaledPageHeight*row + mCellGapH*row);

			r.set( left, top, left+scaledPageWidth, top+scaledPageHeight );
		}

		/**
		 * Same snapshot as the menu's startDndAnimation, applied to the pages in the visible
		 * range.
		 */
		public void startDndAnimation()  {
			boolean isAnimating = !mAnimator.isFinish();
			DrawInfo drawinfo = mDrawInfo;
			Animator animator = mAnimator;

			if ( isAnimating ) {
				animator.forceFinish();
			} else {
				drawinfo.clear();
			}

			animator.start();

			int firstVisiblePage =  mFirstVisiblePage;
			int lastVisiblePage =  mLastVisiblePage;

			for ( int i=firstVisiblePage; i<=lastVisiblePage; i++ ) {
				PageInfo pageInfo = mMenu.getPage().getPage( i );
				Rect srcRect = drawinfo.getSrcRect( pageInfo );

				if ( srcRect == null ) {
					srcRect = new Rect();
					drawinfo.setSrcRect( pageInfo, srcRect );
				}

				Rect drawRect = drawinfo.getDrawRect( pageInfo );

				if ( drawRect == null ) {
					drawRect = new Rect();
					drawinfo.setDrawRect( pageInfo, drawRect );
					getPageRect( i, drawRect );
				}

				srcRect.set( drawRect );
			}

			mMenu.invalidate();
		}

		/**
		 * Draws the visible thumbnails at the switcher's scroll, each framed 3 px wider in its
		 * pressed, current or default background, then the page scaled into it. Returns true while
		 * the animator runs.
		 */
		public boolean draw( Canvas canvas ) {
			AllAppsMenu menu = mMenu;

			if ( menu == null ) {
				return false;
			}

			float scale = mScale;
			Rect tmpRect = mTmpRect;
			int pageCount = menu.getPageCount();

			canvas.save();
			canvas.translate( -mScrollX, -mScrollY );
			canvas.clipRect( mScrollX, mScrollY, mScrollX+menu.getWidth(), mScrollY+menu.getHeight() );

			DrawInfo drawinfo = mDrawInfo;
			boolean isAnimating = !mAnimator.isFinish();
			Animator animator = mAnimator;
			int firstVisiblePage;
			int lastVisiblePage;

			if ( isAnimating ) {
				firstVisiblePage = mFirstVisiblePage;
				lastVisiblePage = mLastVisiblePage;
			} else {
				firstVisiblePage = getFirstVisibleIndex();

				if ( firstVisiblePage < 0 ) {
					firstVisiblePage = 0;
				}

				lastVisiblePage = getLastVisibleIndex();

				if ( lastVisiblePage >= pageCount ) {
					lastVisiblePage = pageCount - 1;
				}

				mFirstVisiblePage = firstVisiblePage;
				mLastVisiblePage = lastVisiblePage;
			}

			for ( int i=firstVisiblePage; i<=lastVisiblePage; i++ ) {
				PageInfo pageInfo = mMenu.getPage().getPage( i );
				getPageRect( i, tmpRect );
				Rect srcRect = drawinfo.getSrcRect( pageInfo );
				Rect destRect = drawinfo.getDrawRect( pageInfo );

				if ( srcRect != null ) {
					// An animated page's scale follows its interpolated width, so the content
					// matches the moving frame.
					if ( i != mInvisiblePageNum && isAnimating && !srcRect.equals( tmpRect ) ) {
						tmpRect.set( animator.getAnimatedRect( srcRect, tmpRect ) );
						scale = (float)tmpRect.width()/menu.getWidth();
					}

					if ( destRect != null ) {
						destRect.set( tmpRect );
					}
				}

				if ( i != mInvisiblePageNum ) {
					canvas.save();

					Rect r = new Rect();
					int Padding = 3;
					r.left = tmpRect.left - Padding ;
					r.right = tmpRect.right + Padding ;
					r.top = tmpRect.top - Padding ;
					r.bottom = tmpRect.bottom + Padding ;

					canvas.clipRect( r, Region.Op.INTERSECT );

					if ( i == mPressedPage ) {
						if (mPagePressedBgDrawable != null) {
							mPagePressedBgDrawable.setBounds(r);
							mPagePressedBgDrawable.draw( canvas );
						}
					} else if ( i == mCurrentPage ) {
						if (mPageSelectedBgDrawable != null) {
							mPageSelectedBgDrawable.setBounds(r);
							mPageSelectedBgDrawable.draw( canvas );
						}
					} else {
						if (mPageDefaultBgDrawable != null) {
							mPageDefaultBgDrawable.setBounds(r);
							mPageDefaultBgDrawable.draw( canvas );
						}
					}

					canvas.scale( scale , scale  );

					// Offsets are divided by the scale because the canvas is already scaled; items
					// inside thumbnails can show a press only when item taps are enabled.
					menu.drawPage( canvas, i, (int) ( tmpRect.left / scale ),  (int) ( tmpRect.top / scale ), false, menu.isRunAppMenuSwitcher());
					canvas.restore();
				}
			}

			canvas.restore();

			// When an animation has just ended at a zoomed-out step, the scroll bars are woken.
			if ( mPrevAnimated && !isAnimating
					&& ( mScale == MenuSwitcher.SCALE_VALUE_STEP_1
							|| mScale == MenuSwitcher.SCALE_VALUE_STEP_2 ) ) {
				menu.awakenScrollBars();
				menu.postInvalidate();
			}

			mPrevAnimated = isAnimating;

			return isAnimating;
		}

		/**
		 * Animates to y, clamped to 0..max, through the shared scroller; computeScroll applies it
		 * in the switcher style. x is ignored.
		 */
		public void smoothScrollTo( int x, int y ) {
			AllAppsMenu menu = mMenu;
			menu.mScroller.abortAnimation();

			int maxY = getMaxScrollY();

			if ( y < 0 ) {
				y = 0;
			} else if ( y > maxY ) {
				y = maxY;
			}

			menu.mScroller.startScroll( 0, mScrollY, 0, y-mScrollY, SMOOTH_SCROOL_DURATION );
			menu.invalidate();
		}

		public void scrollTo( int x, int y ) {
			scroll( 0, y-mScrollY );
		}

		/**
		 * Scrolls vertically only, clamped to the range; dx is ignored.
		 */
		public void scroll( int dx, int dy ) {
			int destY = mScrollY + dy;
			int maxY = getMaxScrollY();

			if ( destY < 0 ) {
				destY = 0;
			} else if ( destY > maxY ) {
				destY = maxY;
			}

			mScrollY = destY;
		}

		public int getScrollX() {
			return mScrollX;
		}

		public int getScrollY() {
			return mScrollY;
		}

		public int getMaxScrollY() {
			int h = mMenu.getHeight();
			int range = getScrollRange();
			return range > h ? range-h : 0;
		}

		/**
		 * Height of all thumbnail rows with padding and gaps, never less than the view height, and
		 * 0 before any layout is computed. For example, 7 pages in 2 columns need 4 rows.
		 */
		public int getScrollRange() {
			AllAppsMenu menu = mMenu;
			int columnCount = mColumnCount;

			if ( columnCount <= 0 ) {
				return 0;
			}

			int count = menu.getPageCount();
			int lastRow = (count-1)/columnCount + 1;
			int range = (mPaddingTop*2+mScaledPageHeight*lastRow)+mCellGapH*(lastRow-1);
			int h = menu.getHeight();

			return range > h ? range : h;
		}

		/**
		 * Returns the first visible thumbnail containing the touch, once the touch is converted to
		 * content coordinates.
		 */
		public int getTouchIndex( int touchx, int touchy ) {
			int firstVisible = getFirstVisibleIndex();
			int lastVisible = getLastVisibleIndex();
			Rect tmpRect = mTmpRect;
			int touchIdx = INVALID_POSITION;

			for ( int i=firstVisible; i<=lastVisible; i++ ) {
				getPageRect( i, tmpRect );

				if ( tmpRect.contains( touchx + mScrollX, touchy + mScrollY ) ) {
					touchIdx = i;
					break;
				}
			}

			return touchIdx;
		}

		/**
		 * Picks the visible page whose centre is nearest the touch; on a tie the earlier page
		 * wins.
		 */
		public int getNearTouchIndex( int touchx, int touchy ) {
			int firstVisible = getFirstVisibleIndex();
			int lastVisible = getLastVisibleIndex();
			int pageCount = mMenu.getPageCount();

			if ( lastVisible >= pageCount ) {
				lastVisible = pageCount - 1;
			}

			Rect tmpRect = mTmpRect;
			int nearestIdx = firstVisible;
			int minDistance = 0;

			for ( int i=firstVisible; i<=lastVisible; i++ ) {
				getPageRect( i, tmpRect );
				int distance = (int)Math.hypot( touchx+mScrollX - tmpRect.centerX(), touchy+mScrollY - tmpRect.centerY() );

				if ( i != firstVisible ) {
					if ( distance < minDistance ) {
						nearestIdx = i;
						minDistance = distance;
					}
				} else {
					minDistance = distance;
				}
			}

			return nearestIdx;
		}

		/**
		 * A single-column layout scrolls on X; grids scroll on Y.
		 */
		private int getFirstVisibleIndex() {
			int columnCount = mColumnCount;
			int firstVisible;

			if ( columnCount == 1 ) {
				firstVisible = (mScrollX-mPaddingLeft)/(mScaledPageWidth+mCellGapW);

				if ( firstVisible < 0 ) {
					firstVisible = 0;
				}
			} else {
				int firstRow = (mScrollY-mPaddingTop)/(mScaledPageHeight+mCellGapH);
				firstVisible = firstRow*columnCount;

				if ( firstVisible < 0 ) {
					firstVisible = 0;
				}
			}

			return firstVisible;
		}

		/**
		 * The result can exceed the last page; draw and getNearTouchIndex clamp it.
		 */
		private int getLastVisibleIndex() {
			int columnCount = mColumnCount;
			int lastVisible;

			if ( columnCount == 1 ) {
				lastVisible = (mScrollX-mPaddingLeft+mMenu.getWidth())/(mScaledPageWidth+mCellGapW);
			} else {
				int lastRow = (mScrollY-mPaddingTop+mMenu.getHeight())/(mScaledPageHeight+mCellGapH)+1;
				lastVisible = lastRow*columnCount - 1;
			}

			return lastVisible;
		}

		private boolean isChangedColumnCount() {
			return (int)( 1 / mScale ) != (int)( 1 / mOldScale );
		}

		/**
		 * Above scale 0.5 the page is centred horizontally. Below it, the scroll re-centres
		 * vertically only when the column count has changed, so a pinch within one layout does not
		 * jump.
		 */
		private void adjustScroll( int pageNum ) {
			Rect tmpRect = mTmpRect;
			getPageRect( pageNum, tmpRect );

			int destY = mScrollY;
			int destX = mScrollX;

			if ( mScale > 0.5f ) {
				destX = tmpRect.left - (mMenu.getWidth()-tmpRect.width())/2;
				destY = 0;
			} else {
				if ( isChangedColumnCount() ) {
					destY = tmpRect.top - (mMenu.getHeight()-tmpRect.height())/2;
					destX = 0;
				}
			}

			int maxY = getMaxScrollY();

			if ( destY < 0 ) {
				destY = 0;
			} else if ( destY > maxY ) {
				destY = maxY;
			}

			mScrollX = destX;
			mScrollY = destY;
		}

		public int getCurrentPage() {
			return mCurrentPage;
		}

		public void setCurrentPage( int pageNum ) {
			mCurrentPage = pageNum;
		}

		public void setPressedPage( int pageNum ) {
			mPressedPage = pageNum;
		}

		public int getPressedPage() {
			return mPressedPage;
		}

		/**
		 * Renders one thumbnail at the current scale onto a new bitmap, with the default
		 * background and no pressed highlight.
		 */
		public Bitmap buildBimtap( int pageNum ) {
			AllAppsMenu menu = mMenu;
			Rect tmpRect = mTmpRect;

			getPageRect( pageNum, tmpRect );

			Bitmap bmp = Bitmap.createBitmap( tmpRect.width(), tmpRect.height(), Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas(bmp);

			if(mPageDefaultBgDrawable != null) {
				mPageDefaultBgDrawable.setBounds(0, 0, tmpRect.width(), tmpRect.height() );
				mPageDefaultBgDrawable.draw(canvas);
			}

			float scale = mScale;
			canvas.scale( scale, scale );

			menu.drawPage( canvas, pageNum, 0, 0, false, false );

			return bmp;
		}

		public void setInvisiblePage( int pageNum ) {
			mInvisiblePageNum = pageNum;
		}

		public int getInvisibledPage() {
			return mInvisiblePageNum;
		}

		/**
		 * Unknown steps map to full size.
		 */
		public float getStepValue( int step ) {
			float value;

			switch ( step ) {
			case STEP_1:
				value = SCALE_VALUE_STEP_1;
				break;
			case STEP_2:
				value = SCALE_VALUE_STEP_2;
				break;
			case STEP_0:
			default:
				value = SCALE_VALUE_STEP_0;
			}

			return value;
		}

		public void setStep( int step ) {
			setStep( step, false );
		}

		/**
		 * Clamps the step, applies its scale, then records the step.
		 */
		public void setStep( int step, boolean animate ) {
			if ( step < STEP_MIN ) {
				step = STEP_MIN;
			} else if ( step > STEP_MAX ) {
				step = STEP_MAX;
			}

			float scale = getStepValue( step );
			setScale( scale, animate );
			mStep = step;
		}

		public int getStep() {
			return mStep;
		}

		public boolean isAnimating() {
			return mIsAnimating;
		}

		/**
		 * Screen position of a page thumbnail, corrected for the switcher's scroll.
		 */
		public void getLocationOnScreen( int pageNum, int[] location ) {
			mMenu.getLocationOnScreen( location );

			Rect tmpRect = mTmpRect;

			getPageRect( pageNum, tmpRect );

			location[0] += tmpRect.left - mScrollX;
			location[1] += tmpRect.top - mScrollY;
		}

		public Rect getRectOnScreen( int pageNum ) {
			Rect r = new Rect();
			getPageRect( pageNum, r );
			int[] location = new int[2];
			mMenu.getLocationOnScreen( location );
			location[0] += r.left - mScrollX;
			location[1] += r.top - mScrollY;
			r.offsetTo(location[0], location[1]);
			return r;
		}
	}

	// ####################################################################################################################################

	static class Animator {
		/**
		 * Interpolates one rect from source to destination over time, with the engine computing
		 * the in-between shape; the default duration is 300 ms.
		 */
		static final int DEFAULT_ANIMATION_DURATION = 300;
		static final int RUNNING = 1;
		static final int DONE = 2;

		private int mAnimationDuration = DEFAULT_ANIMATION_DURATION;
		private int mAnimationState = DONE;
		private long mAnimationStartTime;
		private TFAnimateEngine mEngine;
		private Rect[] mSrcRect;
		private Rect[] mDestRect;
		private Rect[] mOutRect;

		Animator() {
			mEngine = new TFAnimateEngine();
			mSrcRect = new Rect[1];
			mDestRect = new Rect[1];
			mOutRect = new Rect[1];
			mSrcRect[0] = new Rect();
			mDestRect[0] = new Rect();
			mOutRect[0] = new Rect();
		}

		void start() {
			start( DEFAULT_ANIMATION_DURATION );
		}

		void start( int duration ) {
			mAnimationStartTime = SystemClock.uptimeMillis();
			mAnimationState = RUNNING;
			mAnimationDuration = duration;
		}

		/**
		 * Progress is elapsed / duration; at 1 or more the state becomes DONE and the destination
		 * itself is returned. The result is a shared rect that the next call overwrites.
		 */
		Rect getAnimatedRect( Rect srcRect, Rect destRect ) {
			if ( mAnimationState == RUNNING ) {
				float progress = (float)( SystemClock.uptimeMillis() - mAnimationStartTime )/mAnimationDuration;

				if ( progress >= 1f ) {
					mAnimationState = DONE;
					progress = 1;
				}

				mSrcRect[0].set( srcRect );
				mDestRect[0].set( destRect );
				mEngine.getRect( mSrcRect, mDestRect, mOutRect, progress );
			}

			if ( mAnimationState == DONE ) {
				mOutRect[0].set( destRect );
			}

			return mOutRect[0];
		}

		/**
		 * Also true once the duration has passed, even before getAnimatedRect has marked the state
		 * DONE.
		 */
		boolean isFinish() {
			return mAnimationState == DONE
					|| (SystemClock.uptimeMillis() - mAnimationStartTime)/mAnimationDuration >= 1f;
		}

		void forceFinish() {
			mAnimationState = DONE;
		}
	}

	// ####################################################################################################################################

	static class MenuEditAnimator {
		/**
		 * Per-item wiggle for edit mode: rotate swings between -3 and 3 degrees, 2D bounce steps
		 * the item 1 px by the signs of cosine and sine, and wave offsets it by cosine and sine
		 * directly.
		 */
		static final int MODE_ROTATE = 0;
		static final int MODE_2DBOUNCE = 1;
		static final int MODE_WAVE = 2;
		static int MODE_DEFAULT = 1;
		static final int DEFAULT_ANIMATION_DURATION = 150;
		static final float DEFAULT_DEGREE = 3f;
		static final int RUNNING = 1;
		static final int DONE = 2;
		static final int DEFAULT_TRANSLATEMAX = 1;
		private long mAnimationStartTime;
		private int mAnimationDuration = DEFAULT_ANIMATION_DURATION;
		private int mAnimationState = DONE;
		private float mFromDegree = -DEFAULT_DEGREE;
		private float mToDegree = DEFAULT_DEGREE;
		private int mMode;

		MenuEditAnimator(int mode) {
			mMode = mode;
		}

		MenuEditAnimator() {
			this(MODE_DEFAULT);
		}

		void start() {
			start( 0 );
		}

		/**
		 * Staggers items by index. Rotate delays index * 10 ms and alternates direction; bounce
		 * delays index * 115.38 ms, with even indices negative so they start in the past; wave
		 * delays index * 15 ms. Index 3 bounces from 346 ms.
		 */
		void start( int index ) {
			if ( mMode == MODE_ROTATE ) {
				int dirRight = index % 2;
				int dir = dirRight * 2 - 1;
				startRotate( -DEFAULT_DEGREE*dir, DEFAULT_DEGREE*dir, DEFAULT_ANIMATION_DURATION, index*10 );
			} else if ( mMode == MODE_2DBOUNCE ) {
				int dirRight = index % 2;
				int dir = dirRight * 2 - 1;
				int delay = (int)(index*(115.38462f*dir));
				start2DBounce( DEFAULT_ANIMATION_DURATION, delay );
			} else {
				int delay = index * 15;
				start2DBounce( DEFAULT_ANIMATION_DURATION, delay );
			}
		}

		private void startRotate( float from, float to, int delay ) {
			startRotate( from, to, DEFAULT_ANIMATION_DURATION, delay );
		}

		private void startRotate( float from, float to, int duration, int delay ) {
			mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis()+delay;
			mAnimationState = RUNNING;
			mAnimationDuration = duration;

			mFromDegree = from;
			mToDegree = to;
		}

		private void start2DBounce( int duration, int delay ) {
			mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis()+delay;
			mAnimationState = RUNNING;
			mAnimationDuration = duration;
		}

		/**
		 * Rotate turns about the cell centre; the other modes translate by a phase that advances
		 * by pi per duration, one full cycle every 300 ms.
		 */
		void animateCanvas( Canvas canvas, Rect r ) {

			if ( mMode == MODE_ROTATE ) {
				int w = r.right - r.left;
				int h = r.bottom - r.top;

				canvas.rotate( getAnimatedDegree(), r.left+w/2, r.top+h/2 );
			} else {
				int offx = 0;
				int offy = 0;

				if ( mAnimationState == RUNNING ) {
					long curTime = AnimationUtils.currentAnimationTimeMillis();

					double angle = (double)(curTime-mAnimationStartTime)/mAnimationDuration * Math.PI;
					if ( mMode == MODE_2DBOUNCE) {
						offx = (int)Math.signum(Math.cos(angle)) * DEFAULT_TRANSLATEMAX;
						offy = (int)Math.signum(Math.sin(angle)) * DEFAULT_TRANSLATEMAX;
					}else {
						offx = (int)(DEFAULT_TRANSLATEMAX * Math.cos(angle));
						offy = (int)(DEFAULT_TRANSLATEMAX * Math.sin(angle));	
					}
				}

				canvas.translate( offx, offy );
			}
		}

		/**
		 * The angle stays 0 until the delay has elapsed. At the end of a swing the direction
		 * reverses and the clock restarts, so the animator keeps RUNNING.
		 */
		private float getAnimatedDegree() {
			float degree = 0;

			if ( mAnimationState == RUNNING ) {
				long curTime = AnimationUtils.currentAnimationTimeMillis();

				if ( curTime >= mAnimationStartTime ) {
					float progress = (float)(curTime-mAnimationStartTime)/mAnimationDuration;
					boolean isEndProgress = false;

					if ( progress >= 1f ) {
						progress = 1;
						isEndProgress = true;
					}

					degree = mFromDegree + (mToDegree - mFromDegree)*progress;

					if ( isEndProgress ) {
						mAnimationStartTime = curTime;
						mFromDegree = -mFromDegree;
						mToDegree = -mToDegree;
					}
				}
			}

			return degree;
		}

		/**
		 * No mode ends by itself; only forceFinish sets DONE.
		 */
		boolean isFinish() {
			return mAnimationState == DONE;
		}

		void forceFinish() {
			mAnimationState = DONE;
		}
	}

	// ####################################################################################################################################
}
