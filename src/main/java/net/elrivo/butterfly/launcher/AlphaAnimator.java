package net.elrivo.butterfly.launcher;

import android.os.SystemClock;

/**
 * Base for time-driven alpha curves. Subclasses turn getDegree() progress into an alpha between
 * targetAlphaValue and 255.
 */
abstract public class AlphaAnimator{
	static final int DEFAULT_ANIMATION_DURATION = 300;
	static final int RUNNING = 1;
	static final int DONE = 2;
	private int mAnimationDuration = DEFAULT_ANIMATION_DURATION;
	private long mAnimationStartTime;
	private int mAnimationState = DONE;
	AlphaAnimatorListener mListener;
	private float mStartPercent;
	
	/* package */ interface AlphaAnimatorListener{
		/* package */ void onStartAnimator();
		/* package */ void onEndAnimator();
	}
	
	AlphaAnimator(){
		
	}
	
	/**
	 * Starts the animation.
	 */
	/* package */ void start(){
		start(DEFAULT_ANIMATION_DURATION);
	}
	
	/**
	 * Starts the animation.
	 * 
	 * @param duration The length of the animation, in milliseconds.
	 */
	/* package */ void start(int duration){
		start(duration, 0);
	}
	
	/**
	 * Starts the animation.
	 * 
	 * @param duration The length of the animation, in milliseconds.
	 * @param startPercent The 0-1 position in the translucency curve from which to start the animation.
	 */

	/* package */ void start(int duration, float startPercent){
		if (mListener != null)
			mListener.onStartAnimator();
		mAnimationStartTime = SystemClock.uptimeMillis();
		mAnimationState = RUNNING;
		mAnimationDuration = duration;
		mStartPercent = startPercent;
	}
	
	/**
	 * Checks whether the duration of the animation has elapsed.
	 * 
	 * @returns true if the duration of the animation has elapsed, false otherwise.
	 */
	/* package */ boolean isFinish(){
		// DONE ends it at once, so forceFinish takes effect immediately. Otherwise a startPercent
		// of 0.4 with duration 300 finishes after 180 ms, because only 0.6 of the curve remains.
		return mAnimationState == DONE || 
			((float)(SystemClock.uptimeMillis() - mAnimationStartTime)) / mAnimationDuration >= 1.0f - mStartPercent;
	}
	
	/**
	 * Forces the animation to end now. The animation will not continue beyond the current point in time.
	 */
	/* package */ void forceFinish(){
		// Unlike finish(), this never calls onEndAnimator.
		if (mAnimationState == RUNNING)
			mAnimationState = DONE;
	}
	
	/**
	 * Ends the animation and notifies the listener, if any.
	 */
	/* package */ void finish(){
		if(mAnimationState == RUNNING){
			mAnimationState = DONE;
			if (mListener != null)
				mListener.onEndAnimator();
		}
	}
	
	/**
	 * @return 0-1 position in the translucency curve for the current frame. 
	 */
	/* package */ float getDegree(){
		// Not clamped: 450 ms into a 300 ms run from 0 gives 1.5. A zero duration gives infinity
		// rather than throwing, because the division is done in float.
		float alpha = ((float)(SystemClock.uptimeMillis() - mAnimationStartTime)) / mAnimationDuration + mStartPercent;
		return alpha; 
	}
	
	/* package */ void  setListener(AlphaAnimatorListener listener){
		mListener = listener;
	}
	
	/* package */ abstract int getCurrentAlpha(int targetAlphaValue);
	
	/* package */ static class BottomIncreaseAnimator extends AlphaAnimator{
		
		protected int getCurrentAlpha(int targetAlphaValue){
			float degree = getDegree();
			if(degree == -1){
				return targetAlphaValue;
			}
			degree = 1 - degree;
			// Rises from target at degree 0 to 255 at degree 1. For example, target 55 at degree
			// 0.25 gives a=150 and returns 105.
			int a = (int)((255 - targetAlphaValue) * degree);
			return -a + 255;
		}
		
	}

	/* package */ static class DecreaseIncreaseAlphaAnimator extends AlphaAnimator{
		
		protected int getCurrentAlpha(int targetAlphaValue){
			float degree = getDegree();
			if(degree == -1){
				return targetAlphaValue;
			}
			int a;
			if(degree > 0.5f){
				a = (int)((255 - targetAlphaValue) * (1 - (degree - 0.5) * 2));
			}else{
				a = (int)((255 - targetAlphaValue) * degree * 2);
			}
			return 255 - a;
		}
		
	}
	
	/* package */ static class IncreaseDecreaseAlphaAnimator extends AlphaAnimator{
		
		protected int getCurrentAlpha(int targetAlphaValue){
			float degree = getDegree();
			if(degree == -1){
				return targetAlphaValue;
			}
			int a;
			// Triangle shape: a climbs from 0 to (255-target) over the first half and falls back
			// over the second. For example, target 55 at degree 0.75 gives a=100 and returns 155.
			if(degree > 0.5f){
				a = (int)((255 - targetAlphaValue) * (1 - (degree - 0.5) * 2));
			}else{
				a = (int)((255 - targetAlphaValue) * degree * 2);
			}
			return targetAlphaValue + a;
		}
		
	}
	
	/* package */ static class TopDecreaseAlphaAnimator extends AlphaAnimator{
		
		protected int getCurrentAlpha(int targetAlphaValue){
			float degree = getDegree();
			if(degree == -1){
				return targetAlphaValue;
			}
			degree = 1 - degree;
			// Starts at 255 at degree 0 and falls to target at degree 1.
			int a = (int)((255 - targetAlphaValue) * degree);
			return targetAlphaValue + a;
		}
		
	}
	
	
}
