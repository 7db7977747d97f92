/*
 * Callback for a two-value tween: start, each (x, y) update, and finish.
 */
package net.elrivo.butterfly.launcher;

interface TweenCallback {
	void onTweenStarted();

	void onTweenValueChanged(float x, float y);

	void onTweenFinished();
}
