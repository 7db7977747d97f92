/*
 * Builds and draws the opening and closing animations of a launcher folder view.
 * makeFolderAnimation picks an animation from the static style: the scale style is a stock
 * scale-and-fade AnimationSet, and every other style is a FolderAnimation subclass. For those,
 * drawFolderAnimation is called per frame with the parent's canvas. It initializes the animation
 * on the first frame, advances it with getTransformation, which records the interpolated time in
 * mLastProgress, and then lets the subclass paint pieces of the child's drawing cache at positions
 * derived from the child's bounds. Subclasses build their geometry lazily on the first drawn
 * frame, once the child has a size and position, and several of them time themselves from that
 * frame's drawingTime instead of mLastProgress.
 */
package net.elrivo.butterfly.launcher;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.prinedex.tiffany.widget.TFAnimateEngine;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The style is read only when makeFolderAnimation builds an animation, so changing sAnimationStyle
 * affects animations created afterwards, not one already running.
 */
public class FolderAnimator {
	private final static String TAG = "FolderAnimation";
	
	/** Various animation styles for folder animation. */
	public static final int ANIMATION_STYLE_SCALE = 0;
	/**
	 * Each style value has its own case in makeFolderAnimation; any other value is logged and
	 * falls back to the scale animation.
	 */
	public static final int ANIMATION_STYLE_REVERSE_CURL = 1;
	public static final int ANIMATION_STYLE_TILE_SHIFT = 2;
	public static final int ANIMATION_STYLE_SPACE_SHIP_DOOR = 3;
	public static final int ANIMATION_STYLE_SLICE_SLIDE = 4;
	public static final int ANIMATION_STYLE_NOISY_BLOCK = 5;
	public static final int ANIMATION_STYLE_ROTATING_BLIND = 6;
	public static final int ANIMATION_STYLE_BLOCK_ROLL = 7;
	public static final int ANIMATION_STYLE_FLIP4 = 8;

	/** The current style for folder animation. */
	static int sAnimationStyle = ANIMATION_STYLE_SCALE;

	/**
	 * Duration of scale animation
	 */
	public static final int SCALE_ANIMATION_DURATION = 200;
	
	/**
	 * Transformation to calculate the progress of the animation.
	 * Note: this is not affecting the actual drawing of the animation.
	 */
	static Transformation sTmpTransformation = new Transformation();
	
	/**
	 * Make a folder animation based on the selected animation style.
	 */
	static Animation makeFolderAnimation(boolean opening, int cellX, int cellY) {
		// The space ship door and rotating blind styles take no cell, and their constructors pass
		// 0, 0 to the base class; every other style receives the touched cell.
		Animation ani = null;
		switch (sAnimationStyle) {
		case ANIMATION_STYLE_SCALE:
			ani = makeScaleAnimation(opening, cellX, cellY);
			break;
		case ANIMATION_STYLE_REVERSE_CURL:
			//We always use scale animation for closing animation
			if (opening) {
				ani = new ReverseCurlAnimation(opening, cellX, cellY);
			}
			else {
				ani = makeScaleAnimation(false, cellX, cellY);
			}
			break;
		case ANIMATION_STYLE_TILE_SHIFT:
			//We always use scale animation for closing animation
			if (opening) {
				ani = new TileShiftAnimation(opening, cellX, cellY);
			}
			else {
				ani = makeScaleAnimation(false, cellX, cellY);
			}
			break;
		case ANIMATION_STYLE_SPACE_SHIP_DOOR:
			ani = new SpaceShipDoorAnimation(opening);
			break;
		case ANIMATION_STYLE_SLICE_SLIDE:
			ani = new SliceSlideAnimation(opening, cellX, cellY);
			break;
		case ANIMATION_STYLE_NOISY_BLOCK:
			ani = new NoisyBlockAnimation(opening, cellX, cellY);
			break;
		case ANIMATION_STYLE_ROTATING_BLIND:
			ani = new RotatingBlindAnimation(opening);
			break;
		case ANIMATION_STYLE_BLOCK_ROLL:
			ani = new BlockRollAnimation(opening, cellX, cellY);
			break;
		case ANIMATION_STYLE_FLIP4:
			ani = new Flip4Animation(opening, cellX, cellY);
			break;
		default:
			Log.d(TAG, "makeFolderAnimation(). unknown animation style : "+sAnimationStyle);
			ani = makeScaleAnimation(opening, cellX, cellY);
			break;
		}
		return ani;
	}
	
	/**
	 * Draws the folder child with its folder animation, if it has one.
	 * @return true if a folder animation was drawn
	 */
	static boolean drawFolderAnimation(ViewGroup parent, Canvas canvas,
			Folder folderChild, long drawingTime) {
		boolean more = false;
		// Any animation that is not a FolderAnimation, such as the AnimationSet from
		// makeScaleAnimation or no animation at all, makes this method return false without
		// drawing anything.
		Animation a = folderChild.getAnimation();
		if (a instanceof FolderAnimation) {
			// isInitialized stays true after initialize, so this block, including the child's
			// onAnimationStart, runs on the first frame only; the child's and parent's sizes are
			// what the Animation resolves relative values against.
			if (!a.isInitialized()) {
				a.initialize(folderChild.getWidth(), folderChild.getHeight(),
						parent.getWidth(), parent.getHeight());
				a.initializeInvalidateRegion(0, 0, folderChild.getWidth(),
						folderChild.getHeight());
				folderChild.onAnimationStart();
			}
			// Read before getTransformation, which can mark the animation ended; comparing the two
			// states limits onAnimationEnd to the one frame on which the animation finishes and
			// keeps it from firing again on later redraws.
			boolean wasEnded = a.hasEnded();
			// Must come before drawAnimation, because it calls applyTransformation, which stores
			// this frame's progress in mLastProgress for the subclass to read; it returns false
			// once the animation is past its end.
			boolean running = a.getTransformation(drawingTime, sTmpTransformation);
			((FolderAnimation)a).drawAnimation(parent, canvas, folderChild, drawingTime);
			// Requests the next frame while the animation runs, and calls the child's end hook
			// once when it ends. Returns true while the child's animation is a
			// FolderAnimation, whether or not it has ended.
			if (running) {
				// Asking the parent to redraw is what schedules the next frame while the animation
				// runs.
				parent.invalidate();
			} else if (!wasEnded) {
				folderChild.onAnimationEnd();
			}
			more = true;
		}
		return more;
	}
	
	/**
	 * Scale and alpha animation for opening and closing folder.
	 */
	private static Animation makeScaleAnimation(boolean opening, int cellX,
			int cellY) {
		// Both branches scale between one grid cell and the full folder around a pivot at the
		// cell's fraction of the grid. With 4 columns, cellX 0 gives pivot x 0/3 = 0 (left edge)
		// and cellX 3 gives 3/3 = 1 (right edge), so the folder grows out of, or shrinks into, the
		// touched cell, whose size the start scale 1/NUMBER_CELLS_X matches.
		AnimationSet as = null;
		if (opening) {
			final ScaleAnimation sa1 = new ScaleAnimation(1f/Launcher.NUMBER_CELLS_X,
					1f, 1f/Launcher.NUMBER_CELLS_Y, 1f, Animation.RELATIVE_TO_SELF,
					(float) cellX / (Launcher.NUMBER_CELLS_X - 1),
					Animation.RELATIVE_TO_SELF,
					(float) cellY / (Launcher.NUMBER_CELLS_Y - 1));
			sa1.setDuration(SCALE_ANIMATION_DURATION);
			final AlphaAnimation a1 = new AlphaAnimation(0.0f, 1.0f);
			a1.setDuration(SCALE_ANIMATION_DURATION);
			as = new AnimationSet(true);
			as.addAnimation(sa1);
			as.addAnimation(a1);
			// The set was created to share its interpolator, so this decelerate interpolator
			// drives the scale and the fade alike.
			as.setInterpolator(new DecelerateInterpolator());
		} else {
			final ScaleAnimation sa1 = new ScaleAnimation(1f, 1f/Launcher.NUMBER_CELLS_X,
					1f, 1f/Launcher.NUMBER_CELLS_Y, Animation.RELATIVE_TO_SELF,
					(float) cellX / (Launcher.NUMBER_CELLS_X - 1),
					Animation.RELATIVE_TO_SELF,
					(float) cellY / (Launcher.NUMBER_CELLS_Y - 1));
			sa1.setDuration(SCALE_ANIMATION_DURATION);
			final AlphaAnimation a1 = new AlphaAnimation(1.0f, 0.0f);
			a1.setDuration(SCALE_ANIMATION_DURATION);
			as = new AnimationSet(true);
			as.addAnimation(sa1);
			as.addAnimation(a1);
			// Closing accelerates into the cell, the mirror of the decelerating open.
			as.setInterpolator(new AccelerateInterpolator());
		}
		return as;
	}
	
	/**
	 * Base class for folder animation.
	 */
	static abstract class FolderAnimation extends Animation {
		private static final String TAG = "FolderAnimation";
		/**
		 * Interpolated time from the latest getTransformation call, read by the space ship door,
		 * tile shift, reverse curl and rotating blind subclasses as their progress; it starts at
		 * 0, so a frame drawn before the first transformation shows the start state.
		 */
		float mLastProgress = 0.0f;
		boolean mOpening;
		int mCellX, mCellY;

		public FolderAnimation(boolean opening, int cellX, int cellY) {
			mOpening = opening;
			mCellX = cellX;
			mCellY = cellY;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Log.d(TAG, "applyTransformation("+interpolatedTime+", )");
			mLastProgress = interpolatedTime;
		}
		
		/**
		 * Called once per frame right after mLastProgress is updated, with the parent's canvas, so
		 * subclasses position their pieces from the child's bounds in the parent rather than from
		 * the canvas origin.
		 */
		abstract void drawAnimation(ViewGroup parent, Canvas canvas,
				View folderChild, long drawingTime);
	}
	
	/**
	 * Cuts the folder into a 2 by 2 grid of tiles that each slide half a tile and fade at the same
	 * time, the four moving in a pinwheel; opening brings them in from their shifted spots with
	 * alpha 0 to 1, closing sends them out with alpha 1 to 0.
	 */
	static class SpaceShipDoorAnimation extends FolderAnimation {
		private static final String TAG = "SpaceShipDoorAnimation";
		/**
		 * TILE_COLS divides both the width and the height, so the grid has as many rows as
		 * columns: 4 tiles in 2 rows.
		 */
		private static final int TILE_COUNT = 4;
		private static final int TILE_COLS = 2;
		public static final int OPEN_ANIMATION_DURATION = 250;
		public static final int CLOSE_ANIMATION_DURATION = 250;
		/**
		 * The engine is asked to fill the draw rectangles from matching source and destination
		 * rectangles at a given progress.
		 */
		private TFAnimateEngine mAnimateEngine = new TFAnimateEngine();
		/**
		 * One-element arrays because the engine works on arrays; mSrcRects and mDstRects are
		 * pointed at each tile's rectangles in turn, and mDrawRects[0] is overwritten for every
		 * tile.
		 */
		private Rect[] mSrcRects = new Rect[1];
		private Rect[] mDstRects = new Rect[1];
		private Rect[] mDrawRects = new Rect[]{new Rect()};
		private ArrayList<Shift> mShifts;
		private Rect mTmpRect = new Rect();
		private Paint mPaint = new Paint();
		
		/**
		 * One tile's path: it moves from srcRect to dstRect while the progress runs from
		 * startProgress to endProgress, fading between the two alphas; tileNum selects which piece
		 * of the drawing cache it shows.
		 */
		static class Shift {
			Rect srcRect = new Rect();
			Rect dstRect = new Rect();
			float startProgress = 0;
			float endProgress = 1;
			float startAlpha = 1;
			float endAlpha = 1;
			int tileNum;
			
			Shift() {}
			/**
			 * Copies the given rectangles into the shift's own, so later changes to the arguments
			 * do not reach it; a null argument leaves an empty rectangle.
			 */
			Shift(int tileNum, Rect srcRect, Rect dstRect, float startProgress, float endProgress) {
				this.tileNum = tileNum;
				if (srcRect != null) this.srcRect.set(srcRect);
				if (dstRect != null) this.dstRect.set(dstRect);
				this.startProgress = startProgress;
				this.endProgress = endProgress;
			}
		}
		
		public SpaceShipDoorAnimation(boolean opening) {
			super(opening, 0, 0);
			mAnimateEngine.setInterpolator(new LinearInterpolator());
			setDuration(opening ? OPEN_ANIMATION_DURATION : CLOSE_ANIMATION_DURATION);
		}
		
		/**
		 * Builds the four shifts once, from the child's laid-out size and its position in the
		 * parent; they stay fixed for the rest of the animation even if the child moves.
		 */
		private void setupAnimation(View folderChild) {
			int tileWidth = folderChild.getWidth() / TILE_COLS;
			int tileHeight = folderChild.getHeight() / TILE_COLS;
			int tileMostLeft = folderChild.getLeft();
			int tileMostTop = folderChild.getTop();
			
			mShifts = new ArrayList<Shift>();
			for (int i = 0; i < TILE_COUNT; i++) {
				int tileX = i % TILE_COLS;
				int tileY = i / TILE_COLS;
				Shift s = new Shift();
				s.tileNum = i;
				s.startAlpha = 0.0f;
				s.endAlpha = 1.0f;
				// The destination is the tile's own place in the parent's coordinates: for tile 3
				// (column 1, row 1) of a 200 by 200 child at (10, 20), that is (110, 120) to (210,
				// 220).
				s.dstRect.set(tileWidth * tileX + tileMostLeft, tileHeight * tileY
						+ tileMostTop, tileWidth * tileX + tileMostLeft
						+ tileWidth, tileHeight * tileY + tileMostTop
						+ tileHeight);
				s.srcRect.set(s.dstRect);
				// Each tile starts half a tile away, rotating around the center
				if (tileY == 0) {
					if (tileX == 0) {
						// Tile 0 starts half a tile higher, tile 1 half a tile to the right, tile
						// 2 half a tile to the left and tile 3 half a tile lower.
						s.srcRect.offset(0, -s.srcRect.height()/2);
					} else {
						s.srcRect.offset(s.srcRect.width()/2, 0);
					}
				} else {
					if (tileX == 0) {
						s.srcRect.offset(-s.srcRect.width()/2, 0);
					} else {
						s.srcRect.offset(0, s.srcRect.height()/2);
					}
				}

				// Closing swaps the two rectangles so tiles leave their places, and reverses the
				// fade; swapping references is enough because each shift owns its two rectangles.
				if (!mOpening) {
					Rect tmp = s.srcRect;
					s.srcRect = s.dstRect;
					s.dstRect = tmp;
					s.startAlpha = 1;
					s.endAlpha = 0;
				}
				mShifts.add(s);
			}
		}

		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			// The cache is built on demand and then read again, since buildDrawingCache does not
			// return the bitmap.
			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			if (cache != null) {
				Log.d(TAG, "cache size : "+cache.getWidth()+" x "+cache.getHeight());
			}
			// Size of one tile's piece of the cache bitmap, used below to cut each tile's source
			// rectangle.
			int cacheWidth = cache.getWidth() / TILE_COLS;
			int cacheHeight = cache.getHeight() / TILE_COLS;
			
			// Lazy setup on the first drawn frame, with mShifts being null as the marker.
			if (mShifts == null) {
				setupAnimation(folderChild);
			}

			// Draw shifting tiles
			for (Shift s : mShifts) {
				Rect drawRect = mDrawRects[0];
				drawRect.set(s.srcRect);
				
				float progressToCalc = 1;
				float alpha = 1.0f;
				// Strict bounds pick one of three cases. Inside the window the progress is
				// rescaled: a 0 to 1 window at mLastProgress 0.4 gives progressToCalc 0.4 and,
				// when opening, alpha 0 + (1 - 0) * 0.4 = 0.4. A tile at or past its end sits on
				// dstRect with endAlpha; one not yet started keeps srcRect with startAlpha, which
				// is also the case at mLastProgress 0.
				if (s.startProgress < mLastProgress && s.endProgress > mLastProgress) { 
					progressToCalc = (mLastProgress - s.startProgress)/(s.endProgress - s.startProgress);
					mSrcRects[0] = s.srcRect;
					mDstRects[0] = s.dstRect;
					mAnimateEngine.getRect(mSrcRects, mDstRects, mDrawRects, progressToCalc);
					alpha = s.startAlpha + (s.endAlpha -  s.startAlpha)*progressToCalc;
				} else if (s.endProgress <= mLastProgress) {
					drawRect = s.dstRect;
					alpha = s.endAlpha;
				} else if (s.startProgress >= mLastProgress) {
					alpha = s.startAlpha;
				}
				
				// Hides tiles whose window has not begun; every shift in this class keeps the
				// default startProgress 0, so here no tile is skipped.
				if (s.startProgress > 0 && drawRect.equals(s.srcRect)) {
					continue;
				}
				// Picks the tile's piece of the cache by column tileNum % TILE_COLS and row
				// tileNum / TILE_COLS; tile 2 is column 0, row 1, the lower-left quarter.
				mTmpRect.set(s.tileNum % TILE_COLS * cacheWidth, (s.tileNum / TILE_COLS) * cacheHeight,
						(s.tileNum % TILE_COLS) * cacheWidth + cacheWidth,
						(s.tileNum / TILE_COLS) * cacheHeight + cacheHeight);
				// Converts the 0 to 1 alpha to the paint's 0 to 255 range: 0.4 gives 102.
				mPaint.setAlpha((int)(alpha*255.0f));
				canvas.drawBitmap(cache, mTmpRect, drawRect, mPaint);
			}			
		}
	}
	
	/**
	 * Cuts the folder into a 4 by 4 grid; every tile starts stacked on the tile at the touched
	 * cell, and the tiles fly to their own places one at a time in a random order while the tile
	 * at the touched cell stays put.
	 */
	static class TileShiftAnimation extends FolderAnimation {
		private static final String TAG = "TileShiftAnimation";
		/**
		 * TILE_COLS also divides the height, giving 4 rows of 4 tiles; mCellX and mCellY serve as
		 * tile coordinates in this grid, so they are expected in 0 to 3.
		 */
		private static final int TILE_COUNT = 16;
		private static final int TILE_COLS = 4;
		public static final int OPEN_ANIMATION_DURATION = 1000;
		public static final int CLOSE_ANIMATION_DURATION = 350;
		private TFAnimateEngine mAnimateEngine = new TFAnimateEngine();
		private Rect[] mSrcRects = new Rect[1];
		private Rect[] mDstRects = new Rect[1];
		private Rect[] mDrawRects = new Rect[]{new Rect()};
		private ArrayList<Shift> mShifts;
		private Rect mTmpRect = new Rect();
		private Paint mPaint = new Paint();
		
		static class Shift {
			Rect srcRect = new Rect();
			Rect dstRect = new Rect();
			float startProgress = 0;
			float endProgress = 1;
			int tileNum;
			
			Shift() {}
			Shift(int tileNum, Rect srcRect, Rect dstRect, float startProgress, float endProgress) {
				this.tileNum = tileNum;
				if (srcRect != null) this.srcRect.set(srcRect);
				if (dstRect != null) this.dstRect.set(dstRect);
				this.startProgress = startProgress;
				this.endProgress = endProgress;
			}
		}
		
		public TileShiftAnimation(boolean open, int cellX, int cellY) {
			super(open, cellX, cellY);
			mAnimateEngine.setInterpolator(new LinearInterpolator());
			setDuration(open ? OPEN_ANIMATION_DURATION : CLOSE_ANIMATION_DURATION);
		}
		
		private void setupAnimation(View folderChild) {
			int tileWidth = folderChild.getWidth() / TILE_COLS;
			int tileHeight = folderChild.getHeight() / TILE_COLS;
			int tileMostLeft = folderChild.getLeft();
			int tileMostTop = folderChild.getTop();
			int startTileX = mCellX;
			int startTileY = mCellY;
			// Source for every tile: the tile-sized rectangle at the touched cell, in the parent's
			// coordinates.
			Rect rcSrc = new Rect(tileWidth * startTileX + tileMostLeft, tileHeight
					* startTileY + tileMostTop, tileWidth * startTileX
					+ tileMostLeft + tileWidth, tileHeight * startTileY
					+ tileMostTop + tileHeight);
			
			mShifts = new ArrayList<Shift>();
			Shift noShift = null;
			for (int i = 0; i < TILE_COUNT; i++) {
				int tileX = i % TILE_COLS;
				int tileY = i / TILE_COLS;
				Shift s = new Shift();
				s.tileNum = i;
				s.srcRect.set(rcSrc);
				s.dstRect.set(tileWidth * tileX + tileMostLeft, tileHeight * tileY
						+ tileMostTop, tileWidth * tileX + tileMostLeft
						+ tileWidth, tileHeight * tileY + tileMostTop
						+ tileHeight);
				// The tile already at its place is kept aside so it gets no slot in the timed
				// sequence below.
				if (tileX == startTileX && tileY == startTileY) {
					noShift = s;
				} else {
					mShifts.add(s);
				}
			}
			// Tiles fly out of the start cell one after another in random order
			Collections.shuffle(mShifts);
			for (int i = 0; i < mShifts.size(); i++) {
				Shift s = mShifts.get(i);
				// With 15 moving tiles, the tile at index 2 after shuffling gets the window 2/15
				// to 3/15, about 0.133 to 0.2; at progress 0.166 its local progress is (0.166 -
				// 0.133) / 0.067, about 0.5, so it is halfway out. The windows meet end to end, so
				// tiles move one after another.
				s.startProgress = i * 1f / mShifts.size();
				s.endProgress = (i + 1) * 1f / mShifts.size();
			}
			// Added after the timing loop, so it keeps the default window 0 to 1 and, being last
			// in the list, is drawn over any tile passing through the start cell.
			mShifts.add(noShift);
		}

		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			if (cache != null) {
				Log.d(TAG, "cache size : "+cache.getWidth()+" x "+cache.getHeight());
			}
			int cacheWidth = cache.getWidth() / TILE_COLS;
			int cacheHeight = cache.getHeight() / TILE_COLS;
			
			if (mShifts == null) {
				setupAnimation(folderChild);
			}

			// Draw shifting tiles
			for (Shift s : mShifts) {
				Rect drawRect = mDrawRects[0];
				drawRect.set(s.srcRect);
				
				if (s.startProgress < mLastProgress && s.endProgress > mLastProgress) { 
					float progressToCalc = (mLastProgress - s.startProgress)/(s.endProgress - s.startProgress);
					mSrcRects[0] = s.srcRect;
					mDstRects[0] = s.dstRect;
					mAnimateEngine.getRect(mSrcRects, mDstRects, mDrawRects, progressToCalc);
				} else if (s.endProgress <= mLastProgress) {
					drawRect = s.dstRect;
				}
				
				// Tiles that have not started are still stacked on the start cell and are not
				// drawn; the first shuffled tile has startProgress 0 and is therefore drawn even
				// before it moves.
				if (s.startProgress > 0 && drawRect.equals(s.srcRect)) {
					continue;
				}
				// Tile 6, for example, takes the piece at column 2, row 1 of the cache.
				mTmpRect.set(s.tileNum % TILE_COLS * cacheWidth, (s.tileNum / TILE_COLS) * cacheHeight,
						(s.tileNum % TILE_COLS) * cacheWidth + cacheWidth,
						(s.tileNum / TILE_COLS) * cacheHeight + cacheHeight);
				canvas.drawBitmap(cache, mTmpRect, drawRect, mPaint);
			}			
		}
	}
	
	/**
	 * Effect: Curls the folder page out of the touched cell
	 * - Open animation: Spreads the tiles from the cell to their places
	 * - Close animation: Gathers the tiles back into the cell
	 */
	static class ReverseCurlAnimation extends FolderAnimation {
		/**
		 * Uses 24 by 24 tiles, 576 in all, each of which starts on the whole touched launcher
		 * cell, not on a tile-sized rectangle, and is moved by the engine from there to its place.
		 */
		private static final String TAG = "ReverseCurlAnimation";
		private static final int TILE_COUNT = 24*24;
		private static final int TILE_COLS = 24;
		public static final int OPEN_ANIMATION_DURATION = 500;
		public static final int CLOSE_ANIMATION_DURATION = 350;
		private TFAnimateEngine mAnimateEngine = new TFAnimateEngine();
		private Rect[] mSrcRects, mDstRects, mDrawRects;
		private Rect mTmpRect = new Rect();
		private Paint mPaint = new Paint();
		
		public ReverseCurlAnimation(boolean open, int cellX, int cellY) {
			super(open, cellX, cellY); 
			// Only closing sets an interpolator on the engine; opening keeps whatever the engine
			// uses by default.
			if (!mOpening) {
				mAnimateEngine.setInterpolator(new AccelerateInterpolator());
			}
			setDuration(open ? OPEN_ANIMATION_DURATION : CLOSE_ANIMATION_DURATION);
		}
		
		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			// One alpha for all tiles, from the progress. Opening at 0.1 gives 25, under 40, so
			// nothing shows early on, and 0.5 gives 127. Closing inverts it and also clears
			// anything under 120: at 0.4 it is 255 - 102 = 153, at 0.6 it is 255 - 153 = 102 and
			// hidden, so closing tiles vanish once progress reaches about 0.53.
			int alpha = (int)(mLastProgress * 255);
			if (!mOpening) alpha = 255 - alpha;
			if (alpha < 40) {
				alpha = 0;
			}
			if (!mOpening && alpha < 120){
				// in closing operation
				alpha = 0;
			}
			
			// Rectangles are built on the first drawn frame only, with mSrcRects being null as the
			// marker.
			if (mSrcRects == null) {
				int tileWidth = folderChild.getWidth() / TILE_COLS;
				int tileHeight = folderChild.getHeight() / TILE_COLS;
				int tileMostLeft = folderChild.getLeft();
				int tileMostTop = folderChild.getTop();
				// Cell size follows the launcher grid, while tile size follows the 24-column grid:
				// for a 480-pixel-wide child with 4 cell columns, a cell is 120 wide and a tile
				// 20.
				int cellWidth = folderChild.getWidth() / Launcher.NUMBER_CELLS_X;
				int cellHeight = folderChild.getHeight() / Launcher.NUMBER_CELLS_Y;

				mSrcRects = new Rect[TILE_COUNT];
				mDstRects = new Rect[TILE_COUNT];
				mDrawRects = new Rect[TILE_COUNT];
				for (int i = 0; i < TILE_COUNT; i++) {
					mSrcRects[i] = new Rect();
					mDstRects[i] = new Rect();
					mDrawRects[i] = new Rect();
					// Every tile shares the same source, the touched cell's rectangle.
					mSrcRects[i].set(mCellX * cellWidth + tileMostLeft,
							mCellY * cellHeight + tileMostTop, mCellX
									* cellWidth + tileMostLeft + cellWidth,
							mCellY * cellHeight + tileMostTop + cellHeight);
					mDstRects[i]
							.set((i % TILE_COLS) * tileWidth + tileMostLeft, (i / TILE_COLS)
									* tileHeight + tileMostTop, (i % TILE_COLS)
									* tileWidth + tileMostLeft + tileWidth,
									(i / TILE_COLS) * tileHeight + tileMostTop
											+ tileHeight);

					// Swapping the array slots rather than the rectangle contents is enough,
					// because each tile owns its own pair.
					if (!mOpening) {
						Rect tmp = mSrcRects[i];
						mSrcRects[i] = mDstRects[i];
						mDstRects[i] = tmp;
					}
				}
			}
			
			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			if (cache != null) {
				Log.d(TAG, "cache size : "+cache.getWidth()+" x "+cache.getHeight());
			}
			// The engine fills all 576 draw rectangles from mLastProgress in a single call.
			mAnimateEngine.getRect(mSrcRects, mDstRects, mDrawRects, mLastProgress, 0.00086805556f);
			int cacheWidth = cache.getWidth() / TILE_COLS;
			int cacheHeight = cache.getHeight() / TILE_COLS;
			mPaint.setAlpha(alpha);
			for (int i = 0; i < TILE_COUNT; i++) {
				// Tile i takes the piece at column i % 24 and row i / 24 of the cache: tile 25 is
				// column 1, row 1.
				mTmpRect.set((i % TILE_COLS) * cacheWidth, (i / TILE_COLS) * cacheHeight,
						(i % TILE_COLS) * cacheWidth + cacheWidth,
						(i / TILE_COLS) * cacheHeight + cacheHeight);
				canvas.drawBitmap(cache, mTmpRect, mDrawRects[i], mPaint);
			}
		}
	}
	
	/**
	 * Effect: Slices the folder into one pixel wide columns that slide in from
	 * below the canvas one after another
	 * - Close animation slides the columns out again
	 */
	static class SliceSlideAnimation extends FolderAnimation {
		/**
		 * Treats each pixel column of the child as a slice. Opening slides every column up into
		 * place from a start at the bottom edge of the canvas; closing slides them down from their
		 * place to below it. Start times are staggered from left to right.
		 */
		private static final String TAG = "SliceSlide";
		private static final int NUM_SLICES = 32;
		private static final int SLICE_DURATION = 375;
		private static final int LAST_SLICE_START = SLICE_DURATION;
		/**
		 * The last slice starts about LAST_SLICE_START after the first and runs SLICE_DURATION, so
		 * the whole animation lasts 375 + 375 = 750 ms.
		 */
		private static final int TOTAL_DURATION = SLICE_DURATION + LAST_SLICE_START;
		private TFAnimateEngine mAnimateEngine = new TFAnimateEngine();
		private Rect[] mSrcRects = new Rect[]{new Rect()};
		private Rect[] mDstRects = new Rect[]{new Rect()};
		private Rect[] mDrawRects = new Rect[]{new Rect()};
		private Rect mSliceRect = new Rect();
		/**
		 * Zero means no frame has been drawn yet; the first frame's drawingTime becomes the origin
		 * for the slice timings, which ignore mLastProgress.
		 */
		private long startTime = 0;
		private Paint mPaint = new Paint();
		
		public SliceSlideAnimation(boolean open, int cellX, int cellY) {
			super(open, cellX, cellY);
			Log.i(TAG, "SliceSlideAnimation()"+open);
			// Overshoot goes past its end before settling and anticipate dips below its start
			// before rising; the engine applies them to each slice's own progress.
			if (open) {
				mAnimateEngine.setInterpolator(new OvershootInterpolator(1.1f));
			} else {
				mAnimateEngine.setInterpolator(new AnticipateInterpolator(1.6f));
			}
			setDuration(TOTAL_DURATION);
		}

		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			Log.d(TAG, "drawAnimation("+parent+", "+canvas+", "+folderChild+", "+drawingTime);

			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			if (0 == startTime) startTime = drawingTime;
			int tW = folderChild.getWidth();
			
			int topDst, topSrc, bottomDst, bottomSrc;
			// Opening moves each column from a source whose top is the canvas's bottom edge to the
			// child's own rows; closing swaps the two.
			if (mOpening) {
				topDst = folderChild.getTop();
				topSrc = canvas.getHeight();
				bottomDst = folderChild.getBottom();
				bottomSrc = topSrc+folderChild.getHeight();
			} else {
				topDst = canvas.getHeight();
				topSrc = folderChild.getTop();
				bottomDst = topDst+folderChild.getHeight();
				bottomSrc = folderChild.getBottom();
			}
			for (int si = 0; si < tW; si++) {
				int leftSrc = si;
				int rightSrc = si+1;
				// Start times of the slices are spread over LAST_SLICE_START
				long startForThis = ((si * SLICE_DURATION) + (tW/2))/tW + startTime;
				// For a 300-pixel-wide child, slice 150 starts (150 * 375 + 150) / 300 = 188 ms
				// after the first frame and slice 299 at 374 ms; adding tW / 2 rounds to the
				// nearest millisecond.
				mSrcRects[0].set(leftSrc, topSrc, rightSrc, bottomSrc);
				mDstRects[0].set(leftSrc, topDst, rightSrc, bottomDst);
				// Before its start a slice is drawn at its source; while running, its progress is
				// the elapsed share of SLICE_DURATION, so 150 ms in gives 0.4; afterwards it rests
				// at its destination.
				if (drawingTime <= startForThis) {
					mDrawRects[0].set(mSrcRects[0]);
				} else if (drawingTime - startForThis < SLICE_DURATION){
					float progress = (float)(drawingTime - startForThis)/(float)SLICE_DURATION;
					mAnimateEngine.getRect(mSrcRects, mDstRects, mDrawRects, progress);
				} else {
					mDrawRects[0].set(mDstRects[0]);
				}
				
				mSliceRect.set(leftSrc, 0, rightSrc, cache.getHeight());
				canvas.drawBitmap(cache, mSliceRect, mDrawRects[0], mPaint);
			}			
		}
	}
	
	/**
	 * Effect: Noisy block effect.
	 * - Equal opening and closing themes
	 */
	static class NoisyBlockAnimation extends FolderAnimation {
		/**
		 * Covers the child with a 32 by 32 block grid and, on each frame, draws each block or not
		 * at random: opening shows a block with a chance equal to the progress, closing with one
		 * minus the progress. At progress 0.3 about 30 percent of the blocks show when opening and
		 * 70 percent when closing, and fresh random values every frame make the blocks flicker.
		 */
		private static final String TAG = "NoisyBlock";
		private static final int NUM_BLOCKS = 32;
		private static final int DURATION = 600;
		private TFAnimateEngine mAnimateEngine = new TFAnimateEngine();
		private long startTime = 0;
		private Paint mPaint = new Paint();
		
		public NoisyBlockAnimation(boolean open, int cellX, int cellY) {
			super(open, cellX, cellY);
			Log.i(TAG, "NoisyBlockAnimation()"+open);
			if (open) {
				mAnimateEngine.setInterpolator(new LinearInterpolator());
			} else {
				mAnimateEngine.setInterpolator(new LinearInterpolator());
			}
			setDuration(DURATION);
		}

		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			Log.d(TAG, "drawAnimation("+parent+", "+canvas+", "+folderChild+", "+drawingTime);

			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			if (0 == startTime) startTime = drawingTime;
			int tW = folderChild.getWidth();
			int tH = folderChild.getHeight();
			// Progress is time since the first drawn frame over DURATION, not mLastProgress, and
			// it can pass 1; since Math.random stays below 1, from then on opening draws every
			// block and closing none. On the first frame, at progress 0, opening draws none and
			// closing draws all.
			float progress = (float)(drawingTime - startTime)/(float)DURATION;

			Rect blockR = new Rect();
			Rect drawR = new Rect();
			for (int y = 0; y < NUM_BLOCKS; y++) {
				// Edges are rounded to the nearest pixel with the same formula for a block's
				// bottom and the next block's top, so rows meet without gaps: with a height of
				// 100, row 1 spans (100 + 16) / 32 = 3 to (200 + 16) / 32 = 6.
				int top = (int)((float)(y*tH + NUM_BLOCKS/2))/NUM_BLOCKS;
				int bottom = (int)((float)((y+1)*tH + NUM_BLOCKS/2))/NUM_BLOCKS;
				for (int x = 0; x < NUM_BLOCKS; x++) {
					float rand = (float)Math.random();
					if (mOpening != (progress <= rand)) {
						int left = (int)((float)(x*tW + NUM_BLOCKS/2))/NUM_BLOCKS;
						int right = (int)((float)((x+1)*tW + NUM_BLOCKS/2))/NUM_BLOCKS;
						blockR.set(left, top, right, bottom);
						drawR.set(blockR);
						// blockR stays in the child's coordinates to cut the cache, while drawR is
						// moved to the child's position in the parent.
						drawR.offset(folderChild.getLeft(), folderChild.getTop());
						canvas.drawBitmap(cache, blockR, drawR, mPaint);
					}
				}
			}
		}
	}
	
	/**
	 * Effect: 7x7 blocks draw, blocks are drawn in spiral order
	 * - Equal opening and closing themes
	 */
	static class BlockRollAnimation extends FolderAnimation {
		/**
		 * Covers the child with a 7 by 7 block grid whose blocks appear one by one along a
		 * clockwise spiral from the center outward when opening, and disappear from the outer end
		 * of the spiral inward when closing.
		 */
		private static final String TAG = "BlockRole";
		private static final int SIZE = 7;
		private static final int NUM_BLOCKS = SIZE*SIZE;
		/**
		 * 49 / 2 / 7 = 24 / 7 = 3, the middle index of 0 to 6.
		 */
		private static final int CENTER = NUM_BLOCKS/2/SIZE;
		private static final int DURATION = 750;
		private TFAnimateEngine mAnimateEngine = new TFAnimateEngine();
		private long startTime = 0;
		private Paint mPaint = new Paint();
		
		public BlockRollAnimation(boolean open, int cellX, int cellY) {
			super(open, cellX, cellY);
			Log.i(TAG, "BlockRollAnimation()"+open);
			mAnimateEngine.setInterpolator(new LinearInterpolator());
			setDuration(DURATION);
		}

		/**
		 * Get draw order
		 */
		private float order(int x, int y) {
			// Returns a block's place in the spiral as a fraction of NUM_BLOCKS. md is the ring
			// number, the larger distance from the center; ring md starts after the (2md - 1)^2
			// blocks inside it and holds four runs of base = 2md blocks, walked top, right,
			// bottom, left. Block (4, 3) is in ring 1: 1 + (1 - 3 + 3 + 2) = 4, giving 4/49;
			// corner (0, 0) gets 25 + 24 = 49, giving 1.0, the last block.
			int dx = Math.abs(x-CENTER);
			int dy = Math.abs(y-CENTER);
			int md = Math.max(dx, dy);
			
			if (md == 0) {
				// center
				return 0.020408163f;
			}
			
			// starting from center block
			int order = (md*2-1) * (md*2-1);
			int base = md*2;
			// The left and right runs include the ring's corners, where dx equals md; the top and
			// bottom runs hold only the blocks between them.
			if (dx == md) {
				// Right or Left
				if (x < CENTER) {
					// Left : from the bottom
					order += base*4 - (dx-CENTER+y);
				} else {
					// Right
					order += dx-CENTER + y + base;
				}
			} else { // dy == md
				// Top or Bottom
				if (y < CENTER) {
					// Top : from the right
					order += dy-CENTER + x;
				} else {
					// Bottom : from the left
					order += base*3 - (dy-CENTER+x);
				}
			}
			return (float)order/(float)NUM_BLOCKS;
		}
		
		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			Log.d(TAG, "drawAnimation("+parent+", "+canvas+", "+folderChild+", "+drawingTime);

			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			if (0 == startTime) startTime = drawingTime;
			int tW = folderChild.getWidth();
			int tH = folderChild.getHeight();
			// Same time base as the noisy block: elapsed time since the first drawn frame over
			// DURATION.
			float progress = (float)(drawingTime - startTime)/(float)DURATION;
			Rect blockR = new Rect();
			Rect drawR = new Rect();
			for (int y = 0; y < SIZE; y++) {
				int top = (int)((float)(y*tH + SIZE/2))/SIZE;
				int bottom = (int)((float)((y+1)*tH + SIZE/2))/SIZE;
				for (int x = 0; x < SIZE; x++) {
					float order = order(x, y);
					// Opening shows a block once progress reaches its order; closing keeps it
					// while progress is at most one minus its order, so the 1.0 corner disappears
					// right after the first frame and the center, with the smallest order,
					// disappears last.
					if (mOpening && order <= progress ||
							!mOpening && progress <= (1.0f - order)) {
						int left = (int)((float)(x*tW + SIZE/2))/SIZE;
						int right = (int)((float)((x+1)*tW + SIZE/2))/SIZE;
						blockR.set(left, top, right, bottom);
						drawR.set(blockR);
						drawR.offset(folderChild.getLeft(), folderChild.getTop());
						canvas.drawBitmap(cache, blockR, drawR, mPaint);
					}
				}
			}
		}
	}
	
	/**
	 * Effect: Blind effect
	 * - Equal opening and closing themes
	 */
	static class RotatingBlindAnimation extends FolderAnimation {
		/**
		 * Cuts the child into 8 vertical blinds that each turn about their vertical center line
		 * from edge-on to flat while fading from half to full alpha, one after another from left
		 * to right; closing turns them from flat to edge-on and fades them to 0, from right to
		 * left.
		 */
		public static final int OPEN_ANIMATION_DURATION = 500;
		public static final int CLOSE_ANIMATION_DURATION = 400;
		private static final String TAG = "RotatingBlindAnimation";
		private static final int BLIND_COLS = 8;
		private TFAnimateEngine mAnimateEngine = new TFAnimateEngine();
		private Rect[] mSrcRects = new Rect[1];
		private Rect[] mDstRects = new Rect[1];
		private Rect[] mDrawRects = new Rect[]{new Rect()};
		private ArrayList<Blind> mBlinds;
		private Rect mTmpRect = new Rect();
		private Rect mTmp2Rect = new Rect();
		private Paint mPaint = new Paint();
		/**
		 * Applied to mLastProgress on top of the Animation's own interpolation: decelerate when
		 * opening, accelerate when closing.
		 */
		private Interpolator mInterpolator;
		
		private final Camera mCamera = new Camera();
		private final Matrix mMatrix = new Matrix();

		static class Blind {
			int num;
			Rect srcRect = new Rect();
			Rect dstRect = new Rect();
			float startProgress = 0;
			float endProgress = 1;
			float startAlpha = 1;
			float endAlpha = 1;
			float startRotate = 0;
			float endRotate = 0;
		}
		
		public RotatingBlindAnimation(boolean open) {
			super(open, 0, 0);
			mInterpolator = mOpening ? new DecelerateInterpolator() : new AccelerateInterpolator();
			mAnimateEngine.setInterpolator(new LinearInterpolator());
			setDuration(mOpening ? OPEN_ANIMATION_DURATION : CLOSE_ANIMATION_DURATION);
		}
		
		/**
		 * Built once, on the first drawn frame, from the child's size and position; each blind
		 * gets one eighth of the progress, so blind 2 runs from 0.25 to 0.375 when opening.
		 */
		private void setupAnimation(View folderChild) {
			int blindWidth = folderChild.getWidth() / BLIND_COLS;
			int blindHeight = folderChild.getHeight();
			int blindMostLeft = folderChild.getLeft();
			int blindMostTop = folderChild.getTop();
			
			mBlinds = new ArrayList<Blind>();
			for (int i = 0; i < BLIND_COLS; i++) {
				Blind b = new Blind();
				b.num = i;
				b.startProgress = (float)i / (float)BLIND_COLS;
				b.endProgress = (float)(i+1) / (float)BLIND_COLS;
				b.startAlpha = 0.5f;
				b.endAlpha = 1;
				b.startRotate = 90;
				b.endRotate = 0;
				b.dstRect.set(blindWidth * i + blindMostLeft, blindMostTop,
						blindWidth * i + blindMostLeft
						+ blindWidth, blindMostTop + blindHeight);
				b.srcRect.set(b.dstRect);
				
				// Closing swaps the rectangles, ends with alpha going from 1 to 0 and rotation
				// from 0 to 90, and reverses the windows, so blind 0 gets 7/8 to 1 and blind 7
				// gets 0 to 1/8.
				if (!mOpening) {
					Rect tmp = b.srcRect;
					b.srcRect = b.dstRect;
					b.dstRect = tmp;
					float f = b.startAlpha;
					b.startAlpha = b.endAlpha;
					b.endAlpha = f;
					b.endAlpha = 0;
					b.startRotate = 0;
					b.endRotate = 90;
					b.startProgress = (float)(BLIND_COLS-i-1) / (float)BLIND_COLS;
					b.endProgress = (float)(BLIND_COLS-i) / (float)BLIND_COLS;
				}
				
				mBlinds.add(b);
			}
		}

		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			if (cache != null) {
				Log.d(TAG, "cache size : "+cache.getWidth()+" x "+cache.getHeight());
			}
			int cacheWidth = cache.getWidth() / BLIND_COLS;
			int cacheHeight = cache.getHeight();
			
			if (mBlinds == null) {
				setupAnimation(folderChild);
			}
			
			float progress = mInterpolator.getInterpolation(mLastProgress);
			// Draw rotating blinds
			for (Blind b : mBlinds) {
				Rect drawRect = mDrawRects[0];
				drawRect.set(b.srcRect);
				
				float progressToCalc = 1;
				float alpha = 1.0f;
				float rotate = 0.0f;
				// Blind 2, opening at progress 0.3125, gets local progress 0.5, alpha 0.5 + 0.5 *
				// 0.5 = 0.75 and rotation 90 - 90 * 0.5 = 45 degrees.
				if (b.startProgress < progress && b.endProgress > progress) { 
					progressToCalc = (progress - b.startProgress)/(b.endProgress - b.startProgress);
					mSrcRects[0] = b.srcRect;
					mDstRects[0] = b.dstRect;
					mAnimateEngine.getRect(mSrcRects, mDstRects, mDrawRects, progressToCalc);
					alpha = b.startAlpha + (b.endAlpha -  b.startAlpha)*progressToCalc;
					rotate = b.startRotate + (b.endRotate -  b.startRotate)*progressToCalc;
				} else if (b.endProgress <= progress) {
					drawRect = b.dstRect;
					alpha = b.endAlpha;
					rotate = b.endRotate;
				} else if (b.startProgress >= progress) {
					alpha = b.startAlpha;
					rotate = b.startRotate;
				}
				
				// A blind turned edge-on is invisible
				if (rotate == 90 || rotate == -90) {
					// This hides opening blinds that have not started and closing blinds that have
					// finished.
					continue;
				}
				// A blind's piece of the cache is its column of width cacheWidth over the full
				// height.
				mTmpRect.set(b.num * cacheWidth, 0,
						b.num * cacheWidth + cacheWidth, cacheHeight);
				mPaint.setAlpha((int)(alpha*255.0f));
				if (rotate != 0) {
					final int save = canvas.save();
					// Camera rotation pivots on the canvas origin, so the canvas is moved to the
					// blind's center and the blind is drawn around it, in rc, for the turn to
					// happen about its vertical center line.
					final int cX = (int) drawRect.exactCenterX();
					final int cY = (int) drawRect.exactCenterY();
					// Rotate around the center of the blind
					canvas.translate(cX, cY);
					final Rect rc = mTmp2Rect;
					rc.set(drawRect);
					rc.offset(-cX, -cY);
					canvas.getMatrix(mMatrix);
					// Saving and restoring the camera keeps it unrotated for the next blind, since
					// applyToCanvas has already put this rotation into the canvas matrix;
					// restoreToCount then undoes both the translate and the rotation.
					mCamera.save();
					mCamera.rotateY(-rotate);
					mCamera.applyToCanvas(canvas);
					mCamera.restore();
					canvas.drawBitmap(cache, mTmpRect, rc, mPaint);
					canvas.restoreToCount(save);
				} else {
					canvas.drawBitmap(cache, mTmpRect, drawRect, mPaint);
				}
			}			
		}
	}
	
	/**
	 * Effect: The folder unfolds from the touched cell in four flips on a 4x4 grid
	 * - Close animation folds it back in reverse order
	 */
	static class Flip4Animation extends FolderAnimation {
		/**
		 * Lays a 4 by 4 grid over the cache and reveals the folder in five steps from the touched
		 * cell: the cell shows at once, then a neighbour in the same pair of rows flips in, then a
		 * 1 by 2 column beside them, then a 2 by 2 block in the other pair of rows, then the other
		 * 2 by 4 half. Each piece is hinged on the edge it shares with what is already shown.
		 */
		private static final String TAG = "Flip4";
		/**
		 * Direction codes only select a case in applyFlip; their values carry no other meaning.
		 */
		private static final int LEFT = 3;
		private static final int RIGHT = 4;
		private static final int UP = 1;
		private static final int DOWN = 2;
		private static final int STAY = 0;
		private static final float MAX_ALPHA = 1;
		private static final float MIN_ALPHA = 0.25f;
		
		private static final int FLIP_DURATION = 230;
		/**
		 * Four moving flips of 230 ms each make 920 ms; the touched cell does not flip.
		 */
		private static final int TOTAL_DURATION = FLIP_DURATION * 4;
		private Paint mPaint = new Paint();
		private int mOffsetX = 0;
		private int mOffsetY = 0;
		private long mStartTime = 0;
		private Camera mCamera = new Camera();
		private Rect mDrawRect = new Rect();

		private class Flip {
			Rect mRect;
			int mDirection;
			public Flip(Rect rect, int direction) {
				mRect = new Rect(rect);
				mDirection = direction;
			}
		}
		/**
		 * Null until the first drawn frame, which builds all five flips.
		 */
		private Flip[] mFlips = null;
		
		public Flip4Animation(boolean open, int cellX, int cellY) {
			super(open, cellX, cellY);
			Log.i(TAG, "Flip4Animation()"+open);
			setDuration(TOTAL_DURATION);
		}

		/**
		 * Converts grid cells to cache pixels, rounding each edge up: for a 301-pixel width,
		 * column 1 starts at (301 + 3) / 4 = 76, the ceiling of 75.25. xC and yC are the span in
		 * columns and rows; the grid is fixed at 4 by 4, so the cell is expected in 0 to 3.
		 */
		private Rect getFlipRect(Bitmap cache, int startX, int startY, int xC, int yC) {
			return new Rect((cache.getWidth()*startX + 3)/4, (cache.getHeight()*startY + 3)/4,
					(cache.getWidth()*(startX+xC) + 3)/4, (cache.getHeight()*(startY+yC) + 3)/4);
		}
		
		/**
		 * For the cell (1, 2): flip 1 is (1, 3) flipping down, since row 2 is even; flip 2 is
		 * column 0, rows 2 to 3, flipping left, since column 1 is odd; flip 3 is the 2 by 2 block
		 * at columns 0 to 1, rows 0 to 1, flipping up; flip 4 is the right half, columns 2 to 3,
		 * flipping right.
		 */
		private void setupFlips(Bitmap cache) {
			mFlips = new Flip[5];
			
			mFlips[0] = new Flip(getFlipRect(cache, mCellX, mCellY, 1, 1), STAY);
			if (mCellY % 2 == 0) {
				mFlips[1] = new Flip(getFlipRect(cache, mCellX, mCellY+1, 1, 1), DOWN);
			} else {
				mFlips[1] = new Flip(getFlipRect(cache, mCellX, mCellY-1, 1, 1), UP);
			}
			if (mCellX % 2 == 0) {
				mFlips[2] = new Flip(getFlipRect(cache, mCellX+1, mCellY%2==0? mCellY : mCellY-1, 1, 2), RIGHT);
			} else {
				mFlips[2] = new Flip(getFlipRect(cache, mCellX-1, mCellY%2==0? mCellY : mCellY-1, 1, 2), LEFT);
			}
			if (mCellY < 2) {
				mFlips[3] = new Flip(getFlipRect(cache, mCellX<2?0:2, 2, 2, 2), DOWN);
			} else {
				mFlips[3] = new Flip(getFlipRect(cache, mCellX<2?0:2, 0, 2, 2), UP);
			}
			if (mCellX < 2) {
				mFlips[4] = new Flip(getFlipRect(cache, 2, 0, 2, 4), RIGHT);
			} else {
				mFlips[4] = new Flip(getFlipRect(cache, 0, 0, 2, 4), LEFT);
			}
		}

	    /**
	     * Draws a piece flat and at full alpha at its place in the parent: its cache rectangle
	     * moved by the child's offset.
	     */
	    private void drawFlipStill(Canvas c, Bitmap cache, Flip f) {
	    	Rect drawRect = new Rect(f.mRect);
	    	drawRect.offset(mOffsetX, mOffsetY);
	    	mPaint.setAlpha(255);
	    	c.drawBitmap(cache, f.mRect, drawRect, mPaint);
	    }
		
	    /**
	     * Leaves the canvas translated and turned, so callers wrap it in save and restore. The
	     * angle falls from 120 degrees at progress 0 to 0 at progress 1. The canvas is moved to
	     * the hinge edge and r is placed relative to it: for UP the hinge is the bottom edge, so r
	     * sits above the origin; for LEFT it is the right edge, so r sits to the left; for DOWN
	     * and RIGHT the hinge is the top or left edge and r starts at the origin.
	     */
	    private void applyFlip(Canvas c, Rect r, Flip f, float progress) {
	    	float degree = 120.0f*(1.0f-progress);
	    	mCamera.save();
	    	c.translate(mOffsetX, mOffsetY);
		    r.set(f.mRect);
		    r.offsetTo(0, 0);
	    	switch (f.mDirection) {
	    	case STAY:
	    		r.offsetTo(f.mRect.left, f.mRect.top);
	    		break;
	    	case UP :
				mCamera.rotateX(-degree);
				r.offset(0, -f.mRect.height());
	    		c.translate(f.mRect.left, f.mRect.bottom);
	    		break;
	    	case DOWN :
				mCamera.rotateX(degree);
	    		c.translate(f.mRect.left, f.mRect.top);
	    		break;
	    	case LEFT :
				mCamera.rotateY(degree);
				r.offset(-f.mRect.width(), 0);
	    		c.translate(f.mRect.right, f.mRect.top);
	    		break;
	    	case RIGHT :
				mCamera.rotateY(-degree);
	    		c.translate(f.mRect.left, f.mRect.top);
	    		break;
	    	}
			mCamera.applyToCanvas(c);
			mCamera.restore();
	    }
	    
	    /*
	     * During a flip the alpha rises from MIN_ALPHA to MAX_ALPHA.
	     */
	    private void drawFlipAnimation(Canvas c, Bitmap cache, Flip f, long elapsed) {
	    	// STAY needs no turn, so the piece is drawn still.
	    	if (f.mDirection == STAY) {
	    		drawFlipStill(c, cache, f);
	    	} else {
		    	float progress = elapsed/(float)FLIP_DURATION;
		    	Log.i(TAG, "drawFlip: "+progress);
		    	c.save();
		    	applyFlip(c, mDrawRect, f, progress);
				// we start from the alpha of 25%
		    	float alpha = 0.25f + MAX_ALPHA*0.75f*progress;
		    	// At progress 0.5 the alpha is 0.25 + 0.375 = 0.625, painted as 159.
		    	mPaint.setAlpha((int)(alpha * 255));
		    	c.drawBitmap(cache, f.mRect, mDrawRect, mPaint);
		    	c.restore();
			}
	    }
	    
	    /**
	     * @param elapsed drawing time
	     */
	    private void drawOpening(Canvas c, Bitmap cache, long elapsed) {
	    	// The number of completed steps decides what is drawn: at 500 ms sIdx is 2, so flips 0
	    	// to 2 are flat and flip 3 turns with 500 - 460 = 40 ms of its 230. From 920 ms on,
	    	// all five are flat.
	    	long aT = elapsed-mStartTime;
	    	int sIdx = (int)(aT/FLIP_DURATION);
	    	for (int i = 0; i <= sIdx && i <= 4; i++) {
	    		drawFlipStill(c, cache, mFlips[i]);
	    	}
	    	Log.i(TAG, "drawOpening: "+mStartTime+", "+elapsed+", "+sIdx);
    		// On an exact step boundary the flip that just finished is already drawn flat, so no
    		// turning piece is added.
    		if (sIdx < 4 && 0 < aT%FLIP_DURATION) {
	    		drawFlipAnimation(c, cache, mFlips[sIdx+1], aT%FLIP_DURATION);
    		}
	    }
	    
	    /**
	     * @param elapsed drawing time
	     */
	    private void drawClosing(Canvas c, Bitmap cache, long elapsed) {
	    	// Runs the steps in reverse, with time counting down inside each step: at 300 ms gIdx
	    	// is 1, flips 0 to 2 stay flat and flip 3 turns with 230 - 70 = 160 ms left, a
	    	// progress of about 0.7. At 0 ms flip 4 is drawn at progress 1, fully flat. Once gIdx
	    	// reaches 4, only flip 0 is left, drawn flat because it is STAY.
	    	long aT = elapsed-mStartTime;
	    	int gIdx = (int)(aT/FLIP_DURATION);
	    	for (int i = 0; i + gIdx < 4; i++) {
	    		drawFlipStill(c, cache, mFlips[i]);
	    	}
	        Log.i(TAG, "drawClosing: "+mStartTime+", "+elapsed+", "+gIdx);
	    	if (0 != aT%FLIP_DURATION || aT < FLIP_DURATION) {
	    		drawFlipAnimation(c, cache, mFlips[4-gIdx], FLIP_DURATION-(aT-gIdx*FLIP_DURATION));
    		}
	    }
	    
		@Override
		void drawAnimation(ViewGroup parent, Canvas canvas, View folderChild,
				long drawingTime) {
			Bitmap cache  = folderChild.getDrawingCache();
			if (cache == null) {
				folderChild.buildDrawingCache();
			}
			cache = folderChild.getDrawingCache();
			
			// The first frame sets up everything from the cache size, the child's position in the
			// parent and this frame's drawingTime; timing then runs from that time, not from
			// mLastProgress.
			if (mFlips == null) {
				setupFlips(cache);
				mOffsetX = folderChild.getLeft();
				mOffsetY = folderChild.getTop();
				mStartTime = drawingTime;
			}
			
		    if (mOpening) {
		    	drawOpening(canvas, cache, drawingTime);
		    } else {
		    	drawClosing(canvas, cache, drawingTime);
		    }
		}
	}
}
