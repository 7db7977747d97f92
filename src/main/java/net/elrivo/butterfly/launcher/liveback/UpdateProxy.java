/*
 * Drives a redraw loop for one Updater. A single shared instance sums the animation counts of the
 * registered UpdateTokens, and while that sum is above zero a Handler runnable calls preUpdate,
 * update and postUpdate every mInterval milliseconds. Starting the loop also starts battery
 * saving: a delayed runnable lengthens the interval step by step, and a battery receiver shortens
 * the wait between steps when charge is low. resetBatteryMode restores the default interval, and a
 * fall of the sum to zero stops the loop and the battery saving.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;

/***
 * 
 * 更新代理类
 * UpdateProxy利用Android的Handler类和Runnable类定时启动绘制
 *
 */

final public class UpdateProxy {
	
	private static final int BATTERY_SAVE_MODE_NONE = 0;
	private static final int BATTERY_SAVE_MODE_MAX = 5;
	/**
	 * Milliseconds between battery-save steps; the battery receiver lowers it to 15000 below half
	 * charge.
	 */
	private static final int DEFAULT_BATTERY_SAVE_TIMEOUT = 30000;
	/**
	 * Base frame delay in milliseconds; each battery-save mode adds 3, so mode 5 gives 45.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 30;
	
	private static UpdateProxy sInstance = null;
	
	private Context mContext;
	
	private BatteryChangeBroadcastReceiver mBatteryLevelReceiver;
	private int mBatterySaveMode = BATTERY_SAVE_MODE_NONE;
	private int mBatterySaveTimeout = DEFAULT_BATTERY_SAVE_TIMEOUT;
	private BatterySaveRunnable mBatterySaveRunnable;
	private UpdateRunnable mUpdateRunnable = new UpdateRunnable();
	private int mInterval = DEFAULT_UPDATE_INTERVAL;
	/**
	 * Bound to the looper of the thread that creates the proxy, so every runnable posted here runs
	 * on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Sum of the counts of all registered tokens; the redraw loop runs only while it is above
	 * zero.
	 */
	private int mAnimationCount = 0;
	private Updater mUpdater = null;
	private ArrayList<UpdateToken> mUpdateTokenList = new ArrayList<UpdateToken>();
	
	/**
	 * Returns the shared proxy and creates it on the first call. A different updater recycles the
	 * old instance, which stops its loop and battery receiver, and builds a new one with an empty
	 * token list.
	 */
	public static UpdateProxy getInstance(Updater updater) {
		if (sInstance == null) {
			sInstance = new UpdateProxy();
			sInstance.mUpdater = updater;
			sInstance.mContext = updater.getContext();
		} else if (sInstance.mUpdater != updater) {
			sInstance.recycle();
			sInstance = new UpdateProxy();
			sInstance.mUpdater = updater;
			sInstance.mContext = updater.getContext();
		}
		return sInstance;
	}
	
	/**
	 * 回收资源
	 */
	private void recycle() {
		mUpdateTokenList.clear();
		// Update callbacks are only queued while animations are counted.
		if (mAnimationCount > 0) {
			mHandler.removeCallbacks(mUpdateRunnable);
		}
		stopBatterySave();
		mAnimationCount = 0;
	}
	
	/**
	 * 注册动画
	 * @param token 如有新的动画对象注册，则token不为null
	 */
	public void registerUpdateToken(final UpdateToken token) {
		if (token != null && !mUpdateTokenList.contains(token)) {
			mUpdateTokenList.add(token);
			token.mUpdateProxy = this;
			int beforeAnimationCount = mAnimationCount;
			mAnimationCount += token.mAnimationCount;
			// Only the step up from zero starts the loop, so registering a second token never
			// posts a second runnable.
			if (beforeAnimationCount == 0 && mAnimationCount > 0) {
				DebugInfo.logUpdater("[registerUpdateToken]start(" + mAnimationCount + ")");
				mHandler.post(mUpdateRunnable);
				startBatterySave();
			}
		}
	}
	
	/**
	 * 反注册动画
	 * @param token 如有动画对象反注册，则token不为null
	 */
	public void unregisterUpdateToken(final UpdateToken token) {
		if (token != null && mUpdateTokenList.contains(token)) {
			mUpdateTokenList.remove(token);
			token.mUpdateProxy = null;
			int beforeAnimationCount = mAnimationCount;
			mAnimationCount -= token.mAnimationCount;
			if (beforeAnimationCount > 0 && mAnimationCount == 0) {
				DebugInfo.logUpdater("[unregisterUpdateToken]stop");
				mHandler.removeCallbacks(mUpdateRunnable);
				stopBatterySave();
			}
		}
	}
	
	/**
	 * 变更token所对应动画的个数
	 * @param token 所要变更个数的动画所在的token
	 * @param animationCount 所要变更的动画个数
	 */
	public void onChange(UpdateToken token, int animationCount) {
		if (token != null && mUpdateTokenList.contains(token)) {
			int beforeAnimationCount = mAnimationCount;
			// The token passes its count from before the change, so subtracting it and adding the
			// current count applies the difference: a token going from 2 to 3 with a total of 5
			// gives 6.
			mAnimationCount -= animationCount;
			mAnimationCount += token.mAnimationCount;
			if (beforeAnimationCount == 0 && mAnimationCount > 0) {
				DebugInfo.logUpdater("[onChange]start(" + mAnimationCount + ")");
				// Removing first keeps a single copy of the runnable in the queue.
				mHandler.removeCallbacks(mUpdateRunnable);
				mHandler.post(mUpdateRunnable);
				startBatterySave();
			} else if (beforeAnimationCount > 0 && mAnimationCount == 0) {
				DebugInfo.logUpdater("[onChange]stop");
				mHandler.removeCallbacks(mUpdateRunnable);
				stopBatterySave();
				// Draws one last frame so the final state is shown after the loop stops.
				invalidate();
			}
		}
	}
	
	/**
	 *立即刷新 
	 */
	public void invalidate() {
		if (mUpdater != null) {
			mUpdater.preUpdate();
			mUpdater.update();
			mUpdater.postUpdate();
		}
	}
	
	public void resetBatteryMode() {
		if (mBatterySaveMode != BATTERY_SAVE_MODE_NONE) {
			// The reset is posted, so the interval changes on the handler thread after work
			// already queued.
			mHandler.post(new ResetBatterySaveRunnable());
		}
		mHandler.removeCallbacks(mBatterySaveRunnable);
		// Restarts the countdown to the next slowdown step.
		mHandler.postDelayed(mBatterySaveRunnable, mBatterySaveTimeout);
	}
	
	private void startBatterySave() {
		if (mBatteryLevelReceiver == null) {
			mBatteryLevelReceiver = new BatteryChangeBroadcastReceiver();
		}
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives soon after
		// registration.
		mContext.registerReceiver(mBatteryLevelReceiver, batteryLevelFilter);
		if (mBatterySaveRunnable == null) {
			mBatterySaveRunnable = new BatterySaveRunnable();
		}
		mHandler.postDelayed(mBatterySaveRunnable, mBatterySaveTimeout);
	}
	
	private void stopBatterySave() {
		if (mBatteryLevelReceiver != null) {
			mContext.unregisterReceiver(mBatteryLevelReceiver);
			mBatteryLevelReceiver = null;
		}
		if (mBatterySaveRunnable != null) {
			mHandler.removeCallbacks(mBatterySaveRunnable);
		}
	}
	
	private class BatteryChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int rawLevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				DebugInfo.logUpdater("[Battery level change]level=" + rawLevel + " scale=" + scale);
				if (rawLevel >= 0 && scale > 0) {
					// Scales the level to a percentage: level 40 of scale 100 gives 40, which
					// selects the 15-second timeout. A missing extra leaves the timeout unchanged.
					int level = rawLevel * 100 / scale;
					if (level < 50) {
						mBatterySaveTimeout = 15000;
					} else {
						mBatterySaveTimeout = DEFAULT_BATTERY_SAVE_TIMEOUT;
					} 
				}
			}
		}
	};
	
	/**
	 * 以指定的mInterval间隔刷新
	 */
	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			if (mUpdater != null) {
				mUpdater.preUpdate();
				mUpdater.update();
				mUpdater.postUpdate();
			}
			// Reposts itself, so an interval change applies from the next frame; only
			// removeCallbacks ends the loop.
			mHandler.postDelayed(this, mInterval);
		}
	}
	
	public class BatterySaveRunnable implements Runnable {
		@Override
		public void run() {
			// After five steps the runnable stops reposting, which leaves the interval at 45 ms
			// until a reset.
			if (mBatterySaveMode < BATTERY_SAVE_MODE_MAX) {
				mBatterySaveMode++;
				mInterval = DEFAULT_UPDATE_INTERVAL + mBatterySaveMode * 3;
				DebugInfo.logUpdater("[Interval changed]Mode=" + mBatterySaveMode + " Interval=" + mInterval);
				mHandler.postDelayed(this, mBatterySaveTimeout);
			}
		}
	}
	
	public class ResetBatterySaveRunnable implements Runnable {
		@Override
		public void run() {
			mBatterySaveMode = BATTERY_SAVE_MODE_NONE;
			// With mode zero this gives the default 30 ms.
			mInterval = DEFAULT_UPDATE_INTERVAL + mBatterySaveMode * 3;
		}
	}
}
