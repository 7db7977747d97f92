/*
 * Counts one client's animations. Once the token is registered, each add or remove passes the old
 * count to its UpdateProxy, which adjusts its total and starts or stops the redraw loop when the
 * total moves to or from zero.
 */
package net.elrivo.butterfly.launcher.liveback;

/***
 * 
 * 更新Token，每次注册动画时，需要使用Token
 *
 */

final public class UpdateToken {
	int mAnimationCount = 0;
	UpdateProxy mUpdateProxy = null;
	
	public void addAnimation() {
		int beforeAnimationCount = mAnimationCount;
		mAnimationCount++;
		if (mUpdateProxy != null) {
			mUpdateProxy.onChange(this, beforeAnimationCount);
		}
	}
	
	public void removeAnimation() {
		int beforeAnimationCount = mAnimationCount;
		mAnimationCount--;
		if (mUpdateProxy != null) {
			mUpdateProxy.onChange(this, beforeAnimationCount);
		}
	}
	
	public void invalidate() {
		if (mUpdateProxy != null) {
			mUpdateProxy.invalidate();
		}
	}
}
