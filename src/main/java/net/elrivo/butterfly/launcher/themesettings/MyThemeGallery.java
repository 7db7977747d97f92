/*
 * A Gallery that always uses 23 px spacing between items, because the one- and two-argument
 * constructors both delegate to the three-argument constructor.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class MyThemeGallery extends Gallery {
	public MyThemeGallery(Context context) {
		this(context, null);
	}
	
	public MyThemeGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MyThemeGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSpacing(23);
	}
}
