/*
 * Declares the position, scale, angle and alpha accessors stuff actions read and write, plus
 * update bracketing calls.
 */
package net.elrivo.butterfly.launcher.liveback.action;

public interface StuffActionTarget extends ActionTarget {
	void setPosition(int posX, int posY);
	int getPosX();
	int getPosY();
	int getScale();
	int getAngle();
	int getAlpha();
	void setScale(int scale);
	void setAngle(int angle);
	void setAlpha(int alpha);
	void startUpdate();
	void stopUpdate();
}
