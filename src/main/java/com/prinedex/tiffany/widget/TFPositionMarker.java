/*
 * Draws a horizontal page-position indicator: a row of background dots, one marker placed at a
 * fractional offset, and "more" drawables at the row ends when there are more positions than
 * visible slots. Callers set the type, the position count, the drawables or views, and then the
 * offset. dispatchDraw works out which ends need a "more" slot and fills in default circles for
 * any missing drawable. It then hands the canvas to a type-specific drawing method or to the
 * View-based variant. Setter order matters, because the type decides how later drawables get their
 * bounds and the bar type divides by the slot count that setPositionCount computes.
 */
package com.prinedex.tiffany.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

public class TFPositionMarker extends View {

	/**
	 * Diameter in pixels of the default circle drawables, and the base for the slot gap chosen in
	 * setMarkerType: 15 for the default type, 10 for galaxy and large-and-small.
	 */
	private static final int DEFAULT_MARKER_SIZE = 15;
	private static final int LARGEANDSMALL_MARKER_SIZE = 10;
	public static final int MARKER_TYPE_DEFAULT = 0;
	public static final int MARKER_TYPE_GALAXY = 1;
	public static final int MARKER_TYPE_BAR = 2;
	public static final int MARKER_TYPE_LARGEANDSMALL = 3;
	public static final int MARKER_TYPE_MAX = 0;

	/**
	 * Default number of visible slots; with more positions than this, the row shows a sliding
	 * window with "more" ends.
	 */
	public static final int VISIBLE_POSITION_COUNT_MAX = 9;
	/**
	 * Scale applied to background dots in the galaxy type; the 0.62 used beside it is 1 minus this
	 * value, which centres the shrunk dot.
	 */
	private static final float rateValue = (float)0.38;

	/**
	 * Slot limit in effect; setPositionMaxCount overrides it and the bar type sets it to 12.
	 */
	private int mVisiblePositionMax = VISIBLE_POSITION_COUNT_MAX;

	/**
	 * Gravity.TOP already contains the vertical bit of Gravity.CENTER, so this combination is
	 * top-aligned and horizontally centred.
	 */
	private int mGravity = Gravity.TOP | Gravity.CENTER;

	private int mMarkerType;
	/**
	 * Number of slots actually drawn: mPositionCount capped at mVisiblePositionMax.
	 */
	private int mMarkerCount;
	/**
	 * Total positions as passed in; it stays 0 until setPositionCount, and while it is 0 nothing
	 * is drawn.
	 */
	private int mPositionCount;
	private Drawable mMarker;
	private Drawable mMarkerBackground;
	private Drawable mMarkerMore;
	private View mMarkerView;
	private View mMarkerViewBackground;
	private View mMarkerViewMore;
	/**
	 * Current position as a float, so the marker can sit between slots during a scroll; 0 is the
	 * first position.
	 */
	private float mMarkerOffset;
	/**
	 * Horizontal gap between slots in pixels; in the bar type it is instead the width of one
	 * marker segment.
	 */
	private int mPositionPadding;
	/**
	 * When true, setMarkerOffset stores offsets outside 0..mPositionCount-1 unchanged.
	 */
	private boolean mEnableExceedPosition;

	public TFPositionMarker(Context context) {
		super(context);
		init();
	}

	public TFPositionMarker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Clears any background so only the indicator row is painted.
		setBackgroundDrawable(null);
		// Galaxy is the starting type, giving a slot gap of 10; mMarkerCount is still 0 at this
		// point.
		setMarkerType(MARKER_TYPE_GALAXY);
	}

	/**
	 * The three default factories build full-circle ArcShape drawables DEFAULT_MARKER_SIZE square,
	 * differing only in colour; dispatchDraw calls whichever is needed for a drawable that is
	 * still null.
	 */
	private void createDefaultMarker() {
		ShapeDrawable marker = new ShapeDrawable(new ArcShape(0, 360));
		marker.getPaint().setColor(Color.WHITE);
		marker.setBounds(0, 0, DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE);
		mMarker = marker;
	}

	private void createDefaultMarkerBackground() {
		ShapeDrawable background = new ShapeDrawable(new ArcShape(0, 360));
		background.getPaint().setColor(Color.GRAY);
		background.setBounds(0, 0, DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE);
		mMarkerBackground = background;
	}

	private void createDefaultMarkerMore() {
		ShapeDrawable more = new ShapeDrawable(new ArcShape(0, 360));
		more.getPaint().setColor(Color.DKGRAY);
		more.setBounds(0, 0, DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE);
		mMarkerMore = more;
	}

	/**
	 * Routes to the drawing method for mMarkerType; a type outside 0..3 matches no case, so
	 * nothing is drawn.
	 */
	private void drawMarker(Canvas canvas, boolean drawLeft, boolean drawRight) {
		switch (mMarkerType) {
			case MARKER_TYPE_DEFAULT: {
				drawMarkerDefault(canvas, drawLeft, drawRight);
				break;
			}
			case MARKER_TYPE_GALAXY: {
				drawMarkerGalaxyType(canvas, drawLeft, drawRight);
				break;
			}
			case MARKER_TYPE_BAR: {
				drawMarkerBar(canvas, drawLeft, drawRight);
				break;
			}
			case MARKER_TYPE_LARGEANDSMALL: {
				drawMarkerLargeAndSmall(canvas, drawLeft, drawRight);
				break;
			}
		}
	}

	/**
	 * Draws mMarkerCount equal slots: a "more" drawable in the first and/or last slot when
	 * requested, background dots in the rest, then the marker over the slot for the current
	 * offset. Slot width is the background's intrinsic width, or its bounds width when the
	 * intrinsic width is not positive.
	 */
	private void drawMarkerDefault(Canvas canvas, boolean drawLeft,
			boolean drawRight) {
		final int top = mPaddingTop;
		final int bottom = mPaddingBottom;
		final int left = mPaddingLeft;
		final int right = mPaddingRight;
		final int absoluteGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		final int horizontalGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;

		final int widthBg = mMarkerBackground.getIntrinsicWidth() > 0 ? mMarkerBackground.getIntrinsicWidth() : mMarkerBackground.getBounds().width();
		final int heightBg = mMarkerBackground.getIntrinsicHeight() > 0 ? mMarkerBackground.getIntrinsicHeight() : mMarkerBackground.getBounds().height();
		int start = 0;
		int end = mMarkerCount;
		// Restoring this save count at the end undoes the clip and every translate below.
		final int canvasSaveCount = canvas.save();

		canvas.clipRect(left, top, getWidth() - right, getHeight() - bottom);
		canvas.translate(left, top);
		// Only CENTER_VERTICAL and BOTTOM move the row; any other vertical gravity leaves it at
		// the top padding.
		switch (absoluteGravity) {
			case Gravity.CENTER_VERTICAL: {
				canvas.translate(0, (getHeight() - top - bottom - heightBg) / 2);
				break;
			}
			case Gravity.BOTTOM: {
				canvas.translate(0, getHeight() - top - bottom - heightBg);
				break;
			}
		}

		// A "more" drawable takes the place of the first background slot, so the loop starts one
		// later; drawRight does the same for the last slot. The total drawn stays mMarkerCount
		// slots.
		if (drawLeft) {
			start = 1;
		}
		if (drawRight) {
			end = mMarkerCount - 1;
		}

		// Width of the whole row; for example, 5 slots of 15 px with 15 px gaps give 5*15 + 4*15 =
		// 135.
		final int totalWidth = (mMarkerCount) * widthBg + (mMarkerCount - 1) * mPositionPadding;
		// LEFT, and any gravity other than these two, keeps the row at the left padding.
		switch (horizontalGravity) {
			case Gravity.CENTER_HORIZONTAL: {
				canvas.translate((getWidth() - left - right - totalWidth) / 2, 0);
				break;
			}
			case Gravity.RIGHT: {
				canvas.translate(getWidth() - left - right - totalWidth, 0);
				break;
			}
		}

		if (drawLeft) {
			for (int i = 0; i < 1; i++) {
				mMarkerMore.draw(canvas);
				canvas.translate(mPositionPadding + widthBg, 0);
			}
		}

		for (int i = start; i < end; i++) {
			mMarkerBackground.draw(canvas);
			canvas.translate(mPositionPadding + widthBg, 0);
		}

		if (drawRight) {
			for (int i = 0; i < 1; i++) {
				mMarkerMore.draw(canvas);
				canvas.translate(mPositionPadding + widthBg, 0);
			}
		}
		// Keep the marker in the middle slot while scrolling through the hidden positions
		final int currentPosition = mVisiblePositionMax/2;
		float moveOffset = mMarkerOffset;
		// With 20 positions and 9 slots the middle is 4: offset 2 stays 2, offset 10 is pinned to
		// 4, offset 17 becomes 17 - (20 - 9) = 6, and offset 19 lands on the last slot, 8.
		if(mPositionCount > mVisiblePositionMax) {
			if((moveOffset > currentPosition) && (moveOffset < (mPositionCount - currentPosition -1))) {
				moveOffset = currentPosition;
			} else if(moveOffset >= (mPositionCount - currentPosition -1)) {
				moveOffset = moveOffset - (mPositionCount - mMarkerCount);
			}
		}

		final int markerWidth = widthBg + mPositionPadding;
		// After the loops the origin is mMarkerCount slots past the row start, so this steps back
		// over all of them and forward moveOffset slots; for example, 9 slots and moveOffset 4
		// move back 5 slot widths.
		canvas.translate(markerWidth * moveOffset - (mPositionPadding + widthBg) * (mMarkerCount), 0);
		mMarker.draw(canvas);

		canvas.restoreToCount(canvasSaveCount);
	}

	/**
	 * Like drawMarkerDefault, but the current slot's background is skipped and the "more" and
	 * background drawables are pushed down a quarter of their intrinsic heights. The setters give
	 * this type centred half-size bounds: a 20x20 background gets (5, 0, 15, 10), which the 5 px
	 * shift moves to the middle of its slot.
	 */
	private void drawMarkerLargeAndSmall(Canvas canvas, boolean drawLeft, boolean drawRight) {
		final int top = mPaddingTop;
		final int bottom = mPaddingBottom;
		final int left = mPaddingLeft;
		final int right = mPaddingRight;
		final int absoluteGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		final int horizontalGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;

		final int widthBg = mMarkerBackground.getIntrinsicWidth() > 0 ? mMarkerBackground.getIntrinsicWidth() : mMarkerBackground.getBounds().width();
		final int heightBg = mMarkerBackground.getIntrinsicHeight() > 0 ? mMarkerBackground.getIntrinsicHeight() : mMarkerBackground.getBounds().height();
		int start = 0;
		int end = mMarkerCount;
		final int canvasSaveCount = canvas.save();

		canvas.clipRect(left, top, getWidth() - right, getHeight() - bottom);
		canvas.translate(left, top);
		switch (absoluteGravity) {
			case Gravity.CENTER_VERTICAL: {
				canvas.translate(0, (getHeight() - top - bottom - heightBg) / 2);
				break;
			}
			case Gravity.BOTTOM: {
				canvas.translate(0, getHeight() - top - bottom - heightBg);
				break;
			}
		}

		if (drawLeft) {
			start = 1;
		}
		if (drawRight) {
			end = mMarkerCount - 1;
		}

		final int totalWidth = (mMarkerCount) * widthBg + (mMarkerCount - 1) * mPositionPadding;
		switch (horizontalGravity) {
			case Gravity.CENTER_HORIZONTAL: {
				canvas.translate((getWidth() - left - right - totalWidth) / 2, 0);
				break;
			}
			case Gravity.RIGHT: {
				canvas.translate(getWidth() - left - right - totalWidth, 0);
				break;
			}
		}

		// Integer division happens before the cast, so these are whole pixels; for example, 21/4
		// gives 5.0.
		final float moreHeightOffset = (float)(mMarkerMore.getIntrinsicHeight()/4);
		final float widthOffset = (float)(mMarkerBackground.getIntrinsicWidth()/4);
		final float heightOffset = (float)(mMarkerBackground.getIntrinsicHeight()/4);
		// Same window mapping as in drawMarkerDefault.
		final int currentPosition = mVisiblePositionMax/2;
		float moveOffset = mMarkerOffset;
		if(mPositionCount > mVisiblePositionMax) {
			if((moveOffset > currentPosition) && (moveOffset < (mPositionCount - currentPosition -1))) {
				moveOffset = currentPosition;
			} else if(moveOffset >= (mPositionCount - currentPosition -1)) {
				moveOffset = moveOffset - (mPositionCount - mMarkerCount);
			}
		}
		final int markerWidth = widthBg + mPositionPadding;
		// Each vertical shift is undone after its group, so the next group starts from the row
		// baseline.
		canvas.translate(0, moreHeightOffset);
		if (drawLeft) {
			for (int i = 0; i < 1; i++) {
				mMarkerMore.draw(canvas);
				canvas.translate(mPositionPadding + widthBg, 0);
			}
		}
		canvas.translate(0, -moreHeightOffset);
		canvas.translate( 0, heightOffset );

		for (int i = start; i < end; i++) {
			// i is an int and moveOffset a float, so a slot is skipped only when the offset is a
			// whole number; at 2.5 every background is drawn.
			if(i != moveOffset) {
				mMarkerBackground.draw(canvas);
			}
			canvas.translate(mPositionPadding + widthBg, 0);
		}
		canvas.translate(0, -heightOffset);
		canvas.translate(0, moreHeightOffset);

		if (drawRight) {
			for (int i = 0; i < 1; i++) {
				// Same net advance as the other "more" slots, but here the gap comes before the
				// drawable.
				canvas.translate(mPositionPadding, 0);
				mMarkerMore.draw(canvas);
				canvas.translate(widthBg, 0);
			}
		}
		// This undoes the last vertical shift. The -widthOffset here and the +widthBg/4 below
		// cancel whenever the background has a positive intrinsic width, so the marker lands on
		// its slot as in drawMarkerDefault.
		canvas.translate(-widthOffset, -moreHeightOffset);
		canvas.translate(markerWidth * moveOffset - (mPositionPadding + widthBg) * (mMarkerCount) + (widthBg/4), 0);
		mMarker.draw(canvas);
		canvas.restoreToCount(canvasSaveCount);
	}

	/**
	 * Draws one continuous background with the marker as a sliding segment instead of separate
	 * dots. Top padding is not applied, because the clip and origin start at y 0. Requested "more"
	 * drawables are drawn at the same origin as the background. The segment width is
	 * mPositionPadding, which setPositionCount and setMarkerType set to 480 / mMarkerCount.
	 */
	private void drawMarkerBar(Canvas canvas, boolean drawLeft, boolean drawRight) {
		final int top = 0;
		final int bottom = mPaddingBottom;
		final int left = mPaddingLeft;
		final int right = mPaddingRight;
		Log.d("zzz", "Padding t:" + top + "  b:" + bottom + "  l:" + left + "  r:" + right
				+ "  Width:" + getWidth() + "  Height:" + getHeight());
		final int absoluteGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		final int widthBg = mMarkerBackground.getIntrinsicWidth() > 0 ? mMarkerBackground.getIntrinsicWidth() : mMarkerBackground.getBounds().width();
		final int heightBg = mMarkerBackground.getIntrinsicHeight() > 0 ? mMarkerBackground.getIntrinsicHeight() : mMarkerBackground.getBounds().height();
		Log.d("zzz", "widthBg:" + widthBg + "  heightBg:" + heightBg);

		final int canvasSaveCount = canvas.save();
		canvas.clipRect(left, 0, getWidth() - right, getHeight() - bottom);
		canvas.translate(left, 0);
		switch (absoluteGravity) {
			case Gravity.CENTER_VERTICAL: {
				canvas.translate(0, (getHeight() + top - bottom - heightBg) / 2);
				break;
			}
			case Gravity.BOTTOM: {
				canvas.translate(0, getHeight() - bottom - heightBg);
				break;
			}
		}
		if(drawLeft) {
			for(int i = 0; i < 1; i++) {
				mMarkerMore.draw(canvas);
			}
		}
		mMarkerBackground.draw(canvas);
		if(drawRight) {
			for(int i = 0; i < 1; i++) {
				mMarkerMore.draw(canvas);
			}
		}

		// Uses the raw offset; the window mapping of the other types is not applied here.
		final float offset = mMarkerOffset;

		// Positions in the left half are measured from the row start and the rest from the view's
		// right edge. For example, 9 slots give a 53 px segment with middle 4: offset 2 puts it at
		// x 106, and offset 6 puts it at getWidth() - 53 * 3.
		final int targetGravity = mMarkerCount / 2;
		if(offset <= targetGravity) {
			canvas.translate(mPositionPadding * offset, 0);
		} else {
			canvas.translate(getWidth() - mPositionPadding*(mMarkerCount - mMarkerOffset) , 0);
		}
		mMarker.draw(canvas);
		canvas.restoreToCount(canvasSaveCount);
	}

	/**
	 * Same slot layout as drawMarkerDefault, with these differences: each background dot is shrunk
	 * to 38% and centred in its slot, and the current slot's dot is left out. The "more" drawables
	 * are nudged right by an eighth of their intrinsic height, and the marker is drawn one pixel
	 * lower.
	 */
	private void drawMarkerGalaxyType(Canvas canvas, boolean drawLeft, boolean drawRight) {
		final int top = mPaddingTop;
		final int bottom = mPaddingBottom;
		final int left = mPaddingLeft;
		final int right = mPaddingRight;
		final int absoluteGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		final int horizontalGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;

		final int widthBg = mMarkerBackground.getIntrinsicWidth() > 0 ? mMarkerBackground.getIntrinsicWidth() : mMarkerBackground.getBounds().width();
		final int heightBg = mMarkerBackground.getIntrinsicHeight() > 0 ? mMarkerBackground.getIntrinsicHeight() : mMarkerBackground.getBounds().height();
		int start = 0;
		int end = mMarkerCount;
		final int canvasSaveCount = canvas.save();

		canvas.clipRect(left, top, getWidth() - right, getHeight() - bottom);
		canvas.translate(left, top);
		switch (absoluteGravity) {
			case Gravity.CENTER_VERTICAL: {
				canvas.translate(0, (getHeight() - top - bottom - heightBg) / 2);
				break;
			}
			case Gravity.BOTTOM: {
				canvas.translate(0, getHeight() - top - bottom - heightBg);
				break;
			}
		}

		if (drawLeft) {
			start = 1;
		}
		if (drawRight) {
			end = mMarkerCount - 1;
		}

		final int totalWidth = (mMarkerCount) * widthBg + (mMarkerCount - 1) * mPositionPadding;
		switch (horizontalGravity) {
			case Gravity.CENTER_HORIZONTAL: {
				canvas.translate((getWidth() - left - right - totalWidth) / 2, 0);
				break;
			}
			case Gravity.RIGHT: {
				canvas.translate(getWidth() - left - right - totalWidth, 0);
				break;
			}
		}

		// Integer division happens before the cast, and the intrinsic height sets this horizontal
		// nudge.
		final float moreWidthOffset = (float)(mMarkerMore.getIntrinsicHeight()/8);
		final int currentPosition = mVisiblePositionMax/2;
		float moveOffset = mMarkerOffset;
		if(mPositionCount > mVisiblePositionMax) {
			if((moveOffset > currentPosition) && (moveOffset < (mPositionCount - currentPosition -1))) {
				moveOffset = currentPosition;
			} else if(moveOffset >= (mPositionCount - currentPosition -1)) {
				moveOffset = moveOffset - (mPositionCount - mMarkerCount);
			}
		}
		if (drawLeft) {
			canvas.translate( moreWidthOffset, 0 );
			mMarkerMore.draw(canvas);
			canvas.translate( -moreWidthOffset, 0 );
			canvas.translate(mPositionPadding + widthBg, 0);
		}
		for (int i = start; i < end; i++) {
			// The per-slot save and restore keep the scale from affecting the slot-to-slot
			// translate.
			canvas.save();
			// Center the scaled-down background dot inside its slot
			canvas.translate( widthBg*0.62F/2, widthBg*0.62F/2 );
			// For a 15 px slot the dot is 15*0.38 = 5.7 px wide and moved in by 15*0.62/2 = 4.65
			// px, leaving equal margins on both sides.
			canvas.scale( rateValue, rateValue );
			// As in the large-and-small type, the skip happens only for whole-number offsets.
			if(i != moveOffset) {
				mMarkerBackground.draw(canvas);
			}
			canvas.restore();
			canvas.translate(mPositionPadding + widthBg, 0);
		}

		if (drawRight) {
			canvas.translate( moreWidthOffset, 0 );
			mMarkerMore.draw(canvas);
			canvas.translate( -moreWidthOffset, 0 );
			canvas.translate(mPositionPadding + widthBg, 0);
		}

		final int markerWidth = widthBg + mPositionPadding;
		// Steps back from past the last slot to slot moveOffset, as in drawMarkerDefault; the y of
		// 1 lowers the marker by one pixel.
		canvas.translate(markerWidth * moveOffset - (mPositionPadding + widthBg) * (mMarkerCount), 1);
		mMarker.draw(canvas);

		canvas.restoreToCount(canvasSaveCount);
	}

	/**
	 * Same slot layout as drawMarkerDefault, but it draws Views instead of drawables. Slot width
	 * and height are the larger of the marker and background views' laid-out sizes, which the
	 * setMarkerView setters supply when a view is unmeasured. mMarkerViewMore is drawn only when
	 * dispatchDraw found it non-null.
	 */
	private void drawMarkerView(Canvas canvas, boolean drawLeft, boolean drawRight) {
		final int top = mPaddingTop;
		final int bottom = mPaddingBottom;
		final int left = mPaddingLeft;
		final int right = mPaddingRight;
		final int absoluteGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		final int horizontalGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;

		final int widthBg = (mMarkerView.getWidth() > mMarkerViewBackground.getWidth()) ? mMarkerView.getWidth() : mMarkerViewBackground.getWidth();
		final int heightBg = (mMarkerView.getHeight() > mMarkerViewBackground.getHeight()) ? mMarkerView.getHeight() : mMarkerViewBackground.getHeight();
		int start = 0;
		int end = mMarkerCount;
		final int canvasSaveCount = canvas.save();

		canvas.clipRect(left, top, getWidth() - right, getHeight() - bottom);
		canvas.translate(left, top);
		switch (absoluteGravity) {
			case Gravity.CENTER_VERTICAL: {
				canvas.translate(0, (getHeight() - top - bottom - heightBg) / 2);
				break;
			}
			case Gravity.BOTTOM: {
				canvas.translate(0, getHeight() - top - bottom - heightBg);
				break;
			}
		}

		if (drawLeft) {
			start = 1;
		}
		if (drawRight) {
			end = mMarkerCount - 1;
		} else {
			end = mMarkerCount;
		}

		final int totalWidth = (mMarkerCount) * widthBg + (mMarkerCount - 1) * mPositionPadding;
		switch (horizontalGravity) {
			case Gravity.CENTER_HORIZONTAL: {
				canvas.translate((getWidth() - left - right - totalWidth) / 2, 0);
				break;
			}
			case Gravity.RIGHT: {
				canvas.translate(getWidth() - left - right - totalWidth, 0);
				break;
			}
		}

		if (drawLeft) {
			for (int i = 0; i < 1; i++) {
				mMarkerViewMore.draw(canvas);
				canvas.translate(mPositionPadding + widthBg, 0);
			}
		}

		for (int i = start; i < end; i++) {
			mMarkerViewBackground.draw(canvas);
			canvas.translate(mPositionPadding + widthBg, 0);
		}

		if (drawRight) {
			for (int i = 0; i < 1; i++) {
				mMarkerViewMore.draw(canvas);
				canvas.translate(mPositionPadding + widthBg, 0);
			}
		}
		// Same window mapping as in drawMarkerDefault.
		final int currentPosition = mVisiblePositionMax/2;
		float moveOffset = mMarkerOffset;
		if(mPositionCount > mVisiblePositionMax) {
			if((moveOffset > currentPosition) && (moveOffset < (mPositionCount - currentPosition -1))) {
				moveOffset = currentPosition;
			} else if(moveOffset >= (mPositionCount - currentPosition -1)) {
				moveOffset = moveOffset - (mPositionCount - mMarkerCount);
			}
		}
		final int markerWidth = widthBg + mPositionPadding;
		canvas.translate(markerWidth * moveOffset - (mPositionPadding + widthBg) * (mMarkerCount), 0);
		mMarkerView.draw(canvas);

		canvas.restoreToCount(canvasSaveCount);
	}

	/**
	 * Fills in a missing axis; for example, Gravity.RIGHT alone becomes RIGHT|TOP and
	 * Gravity.BOTTOM alone becomes BOTTOM|LEFT. A value equal to the current one is ignored.
	 */
	public void setGravity(int gravity) {
		if (mGravity != gravity) {
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.LEFT;
			}

			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.TOP;
			}

			mGravity = gravity;
		}
	}

	/**
	 * Zero or negative counts throw. With the limit at 9, a count of 20 gives 9 slots and a count
	 * of 5 gives 5, so mMarkerCount is at least 1 afterwards.
	 */
	public void setPositionCount(int positionCount) {
		if (positionCount <= 0) {
			throw new RuntimeException("[TFPositionMarker] Position count must be bigger than 0. called as " + positionCount);
		} else if (positionCount > mVisiblePositionMax) {
			mMarkerCount = mVisiblePositionMax;
		} else {
			mMarkerCount = positionCount;
		}

		if((mMarkerType == MARKER_TYPE_BAR) && (mMarkerCount != 0)) {
			// The bar type splits 480 px into equal segments by integer division, so 9 slots give
			// 53, and the marker is resized to one segment.
			mPositionPadding = 480 / mMarkerCount;
			if(mMarker != null) {
				mMarker.setBounds(0, 0, mPositionPadding, mMarker.getIntrinsicHeight());
			}
		}
		// Stored after the check, so a rejected count leaves the previous one in place.
		mPositionCount = positionCount;
	}

	/**
	 * Only the limit changes here; mMarkerCount picks it up at the next setPositionCount call,
	 * while dispatchDraw uses it at once.
	 */
	public void setPositionMaxCount(int positionMax) {
		mVisiblePositionMax = positionMax;
	}

	/**
	 * The bar type sizes the marker to one 480 / mMarkerCount segment, so setPositionCount must
	 * run first or the division by zero throws ArithmeticException. Other types use the intrinsic
	 * size.
	 */
	public void setMarker(Drawable marker) {
		if(mMarkerType == MARKER_TYPE_BAR) {
			Log.d("zzz", "setMarker  width:" + getWidth() + "  mMarkerCount:" + mMarkerCount);
			marker.setBounds(0, 0, 480 / mMarkerCount, marker.getIntrinsicHeight());
		} else {
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		}
		mMarker = marker;
	}


	/**
	 * Sizes the marker as setMarker does; the background gets half-size bounds in the
	 * large-and-small type and its intrinsic size otherwise, the bar type included.
	 */
	public void setMarker(Drawable marker, Drawable background) {
		if(mMarkerType == MARKER_TYPE_BAR) {
			marker.setBounds(0, 0, 480 / mMarkerCount, marker.getIntrinsicHeight());
		} else {
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		}

		// The large-and-small background keeps the middle half of its width and the top half of
		// its height, so 20x20 becomes (5, 0, 15, 10).
		if(mMarkerType == MARKER_TYPE_LARGEANDSMALL) {
			background.setBounds(background.getIntrinsicWidth()/4, 0,
					background.getIntrinsicWidth()*3/4, background.getIntrinsicHeight()/2);
		} else {
			background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
		}
		mMarker = marker;
		mMarkerBackground = background;
	}

	/**
	 * The bar type stretches the background across the fixed 480 px bar width.
	 */
	public void setMarkerBackground(Drawable background) {
		if(mMarkerType == MARKER_TYPE_LARGEANDSMALL) {
			background.setBounds(background.getIntrinsicWidth()/4, 0,
					background.getIntrinsicWidth()*3/4, background.getIntrinsicHeight()/2);
		} else if(mMarkerType == MARKER_TYPE_BAR) {
			Log.d("zzz", "setMarkerBackground  width:" + getWidth() + "  mMarkerCount:" + mMarkerCount);
			background.setBounds(0, 0, 480, background.getIntrinsicHeight());
		} else {
			background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
		}
		mMarkerBackground = background;
	}

	/**
	 * The large-and-small type uses the same half-size bounds as the background; other types use
	 * the intrinsic size.
	 */
	public void setMarkerMore(Drawable more) {
		if(mMarkerType == MARKER_TYPE_LARGEANDSMALL) {
			more.setBounds(more.getIntrinsicWidth()/4, 0,
					more.getIntrinsicWidth()*3/4, more.getIntrinsicHeight()/2);
		} else {
			more.setBounds(0, 0, more.getIntrinsicWidth(), more.getIntrinsicHeight());
		}
		mMarkerMore = more;
	}

	/**
	 * measure(0, 0) passes UNSPECIFIED specs, so the view takes the size it wants, and layout then
	 * gives it the bounds that drawMarkerView reads. This is skipped when both measured dimensions
	 * are non-zero.
	 */
	public void setMarkerView(View markerView) {
		mMarkerView = markerView;
		if (mMarkerView.getMeasuredWidth() == 0 || mMarkerView.getMeasuredHeight() == 0) {
			mMarkerView.measure(0, 0);
			mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
		}
	}

	/**
	 * Applies the same measuring and layout as the single-view setters to both views.
	 */
	public void setMarkerView(View markerView, View backgroundView) {
		mMarkerView = markerView;
		mMarkerViewBackground = backgroundView;
		if (mMarkerView.getMeasuredWidth() == 0 || mMarkerView.getMeasuredHeight() == 0) {
			mMarkerView.measure(0, 0);
			mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
		}
		if (mMarkerViewBackground.getMeasuredWidth() == 0 || mMarkerViewBackground.getMeasuredHeight() == 0) {
			mMarkerViewBackground.measure(0, 0);
			mMarkerViewBackground.layout(0, 0, mMarkerViewBackground.getMeasuredWidth(), mMarkerViewBackground.getMeasuredHeight());
		}
	}

	public void setMarkerViewBackground(View markerViewBackground) {
		mMarkerViewBackground = markerViewBackground;
		if (mMarkerViewBackground.getMeasuredWidth() == 0 || mMarkerViewBackground.getMeasuredHeight() == 0) {
			mMarkerViewBackground.measure(0, 0);
			mMarkerViewBackground.layout(0, 0, mMarkerViewBackground.getMeasuredWidth(), mMarkerViewBackground.getMeasuredHeight());
		}
	}

	public void setMarkerViewMore(View markerViewMore) {
		mMarkerViewMore = markerViewMore;
		if (mMarkerViewMore.getMeasuredWidth() == 0 || mMarkerViewMore.getMeasuredHeight() == 0) {
			mMarkerViewMore.measure(0, 0);
			mMarkerViewMore.layout(0, 0, mMarkerViewMore.getMeasuredWidth(), mMarkerViewMore.getMeasuredHeight());
		}
	}

	/**
	 * Clamped to 0..mPositionCount-1 unless exceeding is enabled; with 5 positions, 7 becomes 4
	 * and -1 becomes 0. The clamp uses the count at call time and is not redone when the count
	 * changes later.
	 */
	public void setMarkerOffset(float offset) {
		mMarkerOffset = offset;
		if (!mEnableExceedPosition) {
			if (mMarkerOffset < 0) {
				mMarkerOffset = 0;
			} else if (mMarkerOffset > (mPositionCount - 1)) {
				mMarkerOffset = (mPositionCount - 1);
			}
		}
	}

	public void setEnableMarkerExceedPosition(boolean enable) {
		mEnableExceedPosition = enable;
	}

	public void setMarkerPadding(int padding) {
		mPositionPadding = padding;
	}

	/**
	 * Slot gap per type: 15 for default and unknown types, 10 for galaxy and large-and-small, and
	 * 480 / mMarkerCount for bar once a count is known. Bar also sets the slot limit to 12, which
	 * reaches mMarkerCount only at the next setPositionCount. An unknown type is stored as is, so
	 * drawMarker draws nothing for it.
	 */
	public void setMarkerType(int type) {
		switch(type) {
			case MARKER_TYPE_DEFAULT:
			default: {
				mPositionPadding = DEFAULT_MARKER_SIZE;
				break;
			}
			case MARKER_TYPE_GALAXY: {
				mPositionPadding = DEFAULT_MARKER_SIZE - 5;
				break;
			}
			case MARKER_TYPE_BAR: {
				Log.d("zzz", "setMarkerType  width:" + getWidth() + "  mMarkerCount:" + mMarkerCount);
				if(mMarkerCount != 0) {
					mPositionPadding = 480 / mMarkerCount;
				}
				mVisiblePositionMax = 12;
				break;
			}
			case MARKER_TYPE_LARGEANDSMALL: {
				mPositionPadding = DEFAULT_MARKER_SIZE - 5;
				break;
			}
		}
		mMarkerType = type;
	}


	/**
	 * Drawing entry point for the indicator; with no positions set, nothing beyond the superclass
	 * drawing happens.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (mPositionCount > 0) {
			// Ends are flagged only when positions exceed slots. With 20 positions and a limit of
			// 9 (middle 4), rounded position 3 shows only the right "more", 10 shows both, and 17
			// shows only the left.
			final boolean drawSkip = (mPositionCount > mVisiblePositionMax) ? true : false;
			boolean drawLeft = false;
			boolean drawRight = false;
			if(drawSkip) {
				final int currentPosition = mVisiblePositionMax/2;
				final int markerPosition = Math.round(mMarkerOffset);
				if(markerPosition > currentPosition) {
					drawLeft = true;
				}
				if(markerPosition < (mPositionCount - currentPosition -1)) {
					drawRight = true;
				}
			}

			// View-based drawing needs both the marker and background views; without a "more" view
			// it fills both end slots with background views.
			if (mMarkerView != null && mMarkerViewBackground != null) {
				if(mMarkerViewMore != null) {
					drawMarkerView(canvas, drawLeft, drawRight);
				} else {
					drawMarkerView(canvas, false, false);
				}
			} else {
				// Missing drawables are filled with default circles, which are kept for later
				// draws.
				if (mMarker == null) {
					createDefaultMarker();
				}

				if (mMarkerBackground == null) {
					createDefaultMarkerBackground();
				}

				if(mMarkerMore == null) {
					createDefaultMarkerMore();
				}
				drawMarker(canvas, drawLeft, drawRight);
			}
		}
	}
}
