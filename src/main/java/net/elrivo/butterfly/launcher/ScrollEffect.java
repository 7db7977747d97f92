/*
 * Computes how the workspace moves when dragged past its ends, in one of three styles chosen by
 * setStyle. The caller calls ready() with the current offset at the start of an overscroll. It
 * then passes each drag step to computeDelta, which returns the offset change to apply. The
 * viscous-fluid style keeps state between calls (the accumulated distance and the start offset),
 * so it depends on ready() being called first. A separate interpolator provides a tunable
 * overshoot curve for settling animations.
 */
package net.elrivo.butterfly.launcher;

import android.view.animation.Interpolator;

public class ScrollEffect {

	private static final boolean DEBUG = false;
	private static final String TAG = "ScrollEffect";

	// OverscrollStyle
	final static int OVERSCROLL_STYLE_DEFAULT = 0;
	final static int OVERSCROLL_STYLE_VELOCITY = 1;
	final static int OVERSCROLL_STYLE_VISCOUSFLUID = 2;

	private int mOverScrollStyle = OVERSCROLL_STYLE_DEFAULT;

	private Utilities.Physics mPhysics = new Utilities.Physics();

	private float mDistance;
	private int mStartOffset;

	public void ready(int startOffset) {
		mStartOffset = startOffset;
		mDistance = 0;
	}

	public void setStyle(int style) {
		mOverScrollStyle = style;
	}

	public int getStyle() {
		return mOverScrollStyle;
	}

	/**
	 * Sets how far past an edge each style may go: default is half the size and viscous fluid is
	 * the full size. For velocity, integer division runs first: a size of 100 gives 25*3=75, and a
	 * size of 10 gives 2*3=6.
	 */
	public int getOverScrollSize(int size) {
		int retValue = size / 2;
		switch (mOverScrollStyle) {
		case OVERSCROLL_STYLE_VELOCITY:
			retValue = size / 4 * 3;
			break;
		case OVERSCROLL_STYLE_VISCOUSFLUID:
			retValue = size;
			break;
		}
		return retValue;
	}


	/**
	 * In the default style, delta is returned unchanged. movedSize is read only by the viscous
	 * style, where it is the current offset.
	 */
	public int computeDelta(int delta, int velocity, int movedSize, int size) {
		int retValue = delta;
	
		switch (mOverScrollStyle) {
		case OVERSCROLL_STYLE_VELOCITY:
			retValue = computeDeltaVelocity(delta, velocity);
			break;
		case OVERSCROLL_STYLE_VISCOUSFLUID:
			retValue = computeDeltaViscousfluid(delta, movedSize, size);
			break;
		}
	
		return retValue;
	}

	private int computeDeltaVelocity(int delta, int velocity) {
		// 速度により変動
		float force = Utilities.Physics.computeForce(Utilities.Physics.SPRING_MASS, velocity, delta);
		return (int) Utilities.Physics.computeSpringX(force, Utilities.Physics.SPRING_CONSTANT);
	}

	/**
	 * Maps the total drag, not each step, to a target offset. The distance magnitude is divided by
	 * 4000 and passed through viscousFluid, scaled by screenSize and rounded, then given back the
	 * drag's sign. The returned value is target minus current offset, so moving by it lands
	 * exactly on the target.
	 */
	private int computeDeltaViscousfluid(int delta, int currentOffset, int screenSize) {

		// accumulated drag distance since ready()
		mDistance += delta;

		int ret;
		// Dragging back to the start point makes the step 0, with no fluid computation.
		if (mDistance == 0) {
			ret = 0;
		} else {
			boolean pos = (mDistance < 0) ? false : true; 

			float x0 = Math.abs(mDistance);
			float x1 = x0 / 4000f;

			float x2 = mPhysics.viscousFluid(x1);
			float x3 = Math.round(screenSize * x2);
			if (!pos) {
				x3 = -x3;
			}

			int x4 = mStartOffset + (int) x3;

			ret = x4 - currentOffset;

		}

		return ret;
	}

	static class LauncherOvershootInterpolator implements Interpolator {
		private static final float DEFAULT_TENSION = 1.3f;
		private float mTension = DEFAULT_TENSION;

		public LauncherOvershootInterpolator() {
		}

		public void setDistance(int distance) {
			// Spreads the tension across the distance: a distance of 2 gives 0.65. Zero or
			// negative distances keep 1.3.
			mTension = distance > 0 ? DEFAULT_TENSION / distance : DEFAULT_TENSION;
		}

		public void disableSettle() {
			// With zero tension, the curve becomes 1+(t-1)^3, a plain ease-out that never passes
			// 1.
			mTension = 0.f;
		}

		public float getInterpolation(float t) {
			// _o(t) = t * t * ((tension + 1) * t + tension)
			// o(t) = _o(t - 1) + 1
			t -= 1.0f;
			// The curve starts at 0 for t=0 and ends at 1 for t=1. In between, positive tension
			// carries the value above 1 before it settles.
			return t * t * ((mTension + 1) * t + mTension) + 1.0f;
		}
	}


} //class ScrollEffect
