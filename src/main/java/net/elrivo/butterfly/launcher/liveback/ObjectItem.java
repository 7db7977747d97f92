/*
 * Base for drawable objects with a top-left position, a size, a type and an actioner. onTouch
 * tests a point against that rectangle, and subclasses supply the lifecycle, binding and drawing.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import net.elrivo.butterfly.launcher.liveback.action.Actioner;

public abstract class ObjectItem {
	
	protected Point mXY = new Point();
	
	protected int mWidth;
	
	protected int mHeight;
	
	protected ObjectType mType;
	
	protected Actioner mActioner;
	
	Actioner getActioner() {
		return mActioner;
	}
	
	/**
	 * The point is shifted into item-local coordinates; left and top edges count as hits, right
	 * and bottom edges do not. For example, an item at (10,20) sized 30x40 is hit at x=39 and
	 * missed at x=40.
	 */
	public boolean onTouch(int x, int y) {		
		x -= mXY.x;
		y -= mXY.y;
		
        if (x >= 0 && x < mWidth && y >= 0 && y < mHeight) {
        	return true;
        } else {
        	return false;
        }
	}
	
	public abstract void pause();
	
	public abstract void resume();
	
	public abstract void recycle();
	
	public abstract void apply();
	
	public abstract void next();
	
	public abstract void bind(boolean bFirst);
		
	public abstract void draw(Canvas canvas, Paint paint);
}
