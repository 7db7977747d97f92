/*
 * Lets an object item ask its host to add or remove an object, with a front flag, and to pause or
 * resume updates. It also lets the item read the host's size, last touch point, fit ratios and
 * context.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;

public interface ObjectItemCallback {
	
	public void onRequestAddObject(ObjectItem object, boolean bFront);
	
	public void onRequestRemoveObject(ObjectItem object, boolean bFront);
	
	public void onRequestPauseUpdate();
	
	public void onRequestResumeUpdate();
	
	public int getWidth();
	
	public int getHeight();
	
	public int getTouchX();
	
	public int getTouchY();
	
	public float getFitRatioWidth();
	
	public float getFitRatioHeight();
	
	public Context getContext();
}
