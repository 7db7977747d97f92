/*
 * Declares a stuff target that also accepts images, effects and removal.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.graphics.drawable.BitmapDrawable;

import net.elrivo.butterfly.launcher.liveback.effect.Effect;

public interface ObjectActionTarget extends StuffActionTarget {
	void setImage(BitmapDrawable image);
	void setToImage(BitmapDrawable image);
	void remove();
	void setEffect(Effect effect, boolean packet);
}
