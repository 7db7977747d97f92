/*
 * Lays out one row of dock slots, each exactly one column wide, where empty slots hold placeholder
 * views tagged as empty and the last slot holds a view hidden while scrolling. addItem and
 * removeItem swap a slot's child with a new view or that slot's placeholder at the same index, and
 * removeItems does the same for shortcuts of removed packages on a posted runnable. With child
 * animation enabled, onLayout slides already placed children to their new spots through a per-slot
 * Animate instead of moving them at once.
 */
package net.elrivo.butterfly.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class DockScreen extends LinearLayout {

	private static final String LOG_TAG = "Launcher.DockScreen";

	private static final boolean DEBUG = true;

	// Dock的格子数,缺省应该和主屏幕相同格子
	private static final int COLUMN_NUM = Launcher.NUMBER_CELLS_X;

	/**
	 * COLUMN_NUM copies Launcher.NUMBER_CELLS_X when this class is first initialized, so later
	 * changes to that field, such as by Config.loadConfig, do not change the slot count or array
	 * sizes.
	 */
	private int mColumnCount = COLUMN_NUM;

	/**
	 * Placeholders exist only for indices 0 to COLUMN_NUM - 2; the last slot never gets one.
	 */
	private View[] mVirtualView = new View[COLUMN_NUM];// 假的，用来显示空格子

	private Rect mTmpRect = new Rect();
	/**
	 * One reusable animator per slot index, created on first need in onLayout.
	 */
	private Animate[] mChildAnimate = new Animate[COLUMN_NUM];
	private boolean mScrollState = false;

	private LayoutInflater mInflater;

	private boolean mEnabledChildAnimation;

	private int mChildWidth;
	private int mChildHeight;

	private Drawable mEmptyDockDrawable;

	public DockScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CellLayout);
		// 10 px defaults; the width is recomputed in every onMeasure.
		mChildWidth = a.getDimensionPixelSize(0,
				10);
		mChildHeight = a.getDimensionPixelSize(
				1, 10);
		a.recycle();
		mEmptyDockDrawable = getResources().getDrawable(R.drawable.icon_empty);

		init();
	}

	private void init() {
		mInflater = LayoutInflater.from(getContext());
		setClickable(true);

		// 初始化假的空格子
		for (int i = 0; i < mColumnCount - 1; i++) {
			final View emptyView = mInflater.inflate(
					R.layout.application_dockbar, this, false);
			final TextView textView = (TextView) emptyView;
			textView.setCompoundDrawablesWithIntrinsicBounds(null,
					mEmptyDockDrawable, null, null);
			textView.setText("");

			mVirtualView[i] = textView;
			mVirtualView[i].setTag(DockBar.EMPTY_SLOT_TAG);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Expects the last slot to be present; INVISIBLE keeps it in layout while scrolling so the
		// other slots do not shift.
		final View ApplicationsView = getChildAt(mColumnCount - 1);
		if (mScrollState) {
			ApplicationsView.setVisibility(View.INVISIBLE);
		} else {
			ApplicationsView.setVisibility(View.VISIBLE);
		}

		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		int count = getChildCount();

		// Example: 480 px wide with 4 columns gives 120 px per slot; the height stays the styled
		// value read in the constructor.
		mChildWidth = widthSpecSize / COLUMN_NUM;

		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mChildWidth,
				MeasureSpec.EXACTLY);
		int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(mChildHeight,
				MeasureSpec.EXACTLY);

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, childheightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int count = getChildCount();

		int childLeft = 0;
		int childTop = 0;
		Rect r = mTmpRect;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			child.getHitRect(r);

			// A still-empty hit rect means the child was never laid out, so it is placed directly
			// instead of animated.
			if (child.getVisibility() == View.VISIBLE
					&& child.getTag() != null && !r.isEmpty()
					&& mEnabledChildAnimation) {// 此时相应child应该产生平移动画
				r.set(childLeft, childTop, childLeft + childWidth, childTop
						+ childHeight);
				if (mChildAnimate[i] == null) {
					mChildAnimate[i] = new Animate();
				}
				mChildAnimate[i].start(child, r);
			} else {
				child.layout(childLeft, childTop, childLeft
						+ childWidth, childTop + childHeight);
			}

			// childTop stays 0: all slots sit in one row, each starting where the previous one's
			// measured width ends.
			childLeft += childWidth;

		}
	}

	public int getEnabledChildCount() {
		int count = getChildCount();
		int ret = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				ret++;
			}
		}

		return ret;
	}

	/**
	 * Unlike getEnabledChildCount, INVISIBLE children are not counted here.
	 */
	public int getVisibleChildCount() {
		int count = getChildCount();
		int ret = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				ret++;
			}
		}

		return ret;
	}

	public void setEnabledChildAnimation(boolean enabled) {
		mEnabledChildAnimation = enabled;
	}

	public void setScrollState(boolean scroll) {
		mScrollState = scroll;
	}

	public void removeItems(ArrayList<ApplicationInfo> apps) {
		final Launcher launcher = (Launcher) getContext();
		// Captured before posting, so the runnable walks the child count as of this call.
		final int count = getChildCount();
		final HashSet<String> packageNames = new HashSet<String>();
		final int appCount = apps.size();
		for (int i = 0; i < appCount; i++) {
			packageNames.add(apps.get(i).componentName.getPackageName());
		}

		post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < count; i++) {
					View view = getChildAt(i);
					ArrayList<View> childrenToRemove = new ArrayList<View>();
					childrenToRemove.clear();

					Object tag2 = view.getTag();
					if (tag2 != null && tag2 instanceof ShortcutInfo) {
						ShortcutInfo info = (ShortcutInfo) tag2;
						final Intent intent = info.intent;
						final ComponentName name = intent.getComponent();

						// Only ACTION_MAIN shortcuts whose component package is in the removed set
						// are deleted from the database and queued for replacement.
						if (Intent.ACTION_MAIN.equals(intent.getAction())
								&& name != null) {
							Iterator<String> it = packageNames.iterator();
							while (it.hasNext()) {
								String packageName = it.next();
								if (packageName.equals(name.getPackageName())) {
									LauncherModel.deleteItemFromDatabase(
											launcher, info);
									childrenToRemove.add(view);
								}
							}
						}
					}

					int childCount = childrenToRemove.size();
					for (int j = 0; j < childCount; j++) {
						View v = childrenToRemove.get(j);
						int index = indexOfChild(v);
						// Replacing at the same index keeps every later slot in place and uses the
						// placeholder belonging to that index.
						removeViewAt(index);
						addView(mVirtualView[index], index);
					}
				}
			}
		});
	}

	/**
	 * Replaces whatever sits at index, placeholder or not, and hands the old child back to the
	 * caller.
	 */
	View addItem(View view, int index) {
		final View child = getChildAt(index);
		removeViewAt(index);
		addView(view, index);
		view.setVisibility(View.VISIBLE);

		return child;
	}

	// 从containerView中移除，同时放入空格子
	int removeItem(View view) {
		final int count = getChildCount();
		int index = -1;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child == view) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			removeViewAt(index);
			addView(mVirtualView[index], index);
		}

		// Returns -1 and changes nothing when view is not a child.
		return index;
	}

	public void changeEmptyDrawable(Drawable d) {
		// 更换假的空格子的图片
		for (int i = 0; i < mColumnCount - 1; i++) {
			((TextView) mVirtualView[i])
					.setCompoundDrawablesWithIntrinsicBounds(null, d, null,
							null);
		}
	}

	private class Animate implements Runnable {
		private View mTargetView;

		private Scroller mScroller;

		private Rect mRect = new Rect();

		Animate() {
			mScroller = new Scroller(getContext(),
					new DecelerateInterpolator());
		}

		/**
		 * Cancels any pending frame first, so each slot runs at most one slide at a time.
		 */
		public void start(View view, Rect layoutRect) {
			stop();

			mTargetView = view;

			Rect r = mRect;
			view.getHitRect(r);
			// Slides from the child's current hit-rect corner to the target corner over 300 ms
			// with deceleration.
			mScroller.startScroll(r.left, r.top, layoutRect.left - r.left,
					layoutRect.top - r.top, 300);

			post(this);
		}

		public void stop() {
			removeCallbacks(this);
		}

		@Override
		public void run() {
			final Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int x = scroller.getCurrX();
			final int y = scroller.getCurrY();
			View view = mTargetView;

			// Each frame moves the view to the scroller's position at its current size; the last
			// frame lands on the target and stops reposting.
			if (more) {
				view.layout(x, y, x + view.getWidth(), y + view.getHeight());
				invalidate();
				post(this);
			} else {
				view.layout(x, y, x + view.getWidth(), y + view.getHeight());
				invalidate();
			}
		}
	}
}
