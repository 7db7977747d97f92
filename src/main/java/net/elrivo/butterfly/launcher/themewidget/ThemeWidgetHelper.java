package net.elrivo.butterfly.launcher.themewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

public class ThemeWidgetHelper {
	private static final String TAG = "InternalWidget";
   private static final boolean DEBUG = true;

   /* ********************************************
    * Drawable 메모리 해제 - Callback만 null로 설정하자
    * Drawable d = null; 은 Drawable 안쓴다는 것으로 메모리 해제를 보장할 수 없다.
    * ********************************************/
   public static void initDrawable(Drawable drawable) {
   	if(drawable == null)
   		return;
   	// Clearing the callback releases the drawable's reference to the view it was attached to, even
   	// while the drawable itself is still held elsewhere.
   	drawable.setCallback(null);
   }

   /* ********************************************
    * initDrawable 확장 Drawable[] 용
    * ********************************************/
   public static void initDrawables(Drawable[] drawables) {
   	if(drawables == null)
   		return;
   	for(int i=0; i<drawables.length; i++) {
   		initDrawable(drawables[i]);
   		// Slots are nulled in place, so the caller's array is empty afterwards.
   		drawables[i] = null;
      }
   }

   /* ********************************************
    * Drawable 이미지 붙어있는 전체 프레임를 분할하여 하나의 이미지로 가져오기
    * @param drawable : 분할할 Drawable 이미지
    * @param imageCount : 분할 갯수
    * @param index : 분할한 이미지 중 가져올 index
    * @return : 분할한 이미지의 drawable
    * ********************************************/
   public static Drawable extractDrawable(Context context, Drawable drawable, int imageCount, int index) {
   	if (context == null || drawable == null)
   		return null;
   	Drawable extractDrawable;
   	Bitmap bmp;
   	final int width = drawable.getIntrinsicWidth();
   	// Integer division drops the remainder. For a width of 250 and 3 frames, each frame is 83 px
   	// and the last 1 px column is never used. imageCount must be non-zero, and each frame must be
   	// at least 1 px wide.
   	final int wid = width/imageCount;
   	final int height = drawable.getIntrinsicHeight();
   	bmp = Bitmap.createBitmap(wid, height, Bitmap.Config.ARGB_8888);
   	Canvas canvas = new Canvas(bmp);
		// Shifts the strip left so the wanted frame lands at 0. For index 2 and width 83, the left
		// edge is -166. This changes the bounds of the passed drawable.
		final int i = -1*index*wid; // 가로 위치를 음수로 옮겨 해당 이미지를 canvas 크기에 clip하여 그린다.
		drawable.setBounds(i, 0, i+width, height);
      canvas.clipRect(0, 0, wid, height);
      drawable.draw(canvas);
		extractDrawable = new BitmapDrawable(context.getResources(), bmp);
   	return extractDrawable;
   }

   /* ********************************************
    * Theme Drawable을 요청하여 분할한 이미지로 drawables를 채운다.
    * @param atp : 테마 패키지
    * @param image : 요청할 이미지명
    * @param drawables : 분할한 이미지를 담을 배열 (배열 크기가 분할 갯수)
    * ********************************************/
   public static void setDrawables(Context context, AbstractThemePackage atp, String image, Drawable[] drawables) {
   	if(image == null || drawables == null)
   		return;
   	final int count = drawables.length;
   	Drawable d;
   	// atp must be non-null here. The array length sets the number of frames.
   	d = atp.getThemedDrawableLiveback(image, true, false);
   	Log.d(TAG, "setDrawables image("+image+") drawable="+d);
   	for(int i=0; i<count; i++) {
   		// If the theme has no image, every slot keeps its previous drawable.
   		if(d == null)
   			continue;
   		if(drawables[i] != null) {
   			// Existing entries must be BitmapDrawables, as extractDrawable produces. Their bitmaps
   			// are recycled, so nothing else may still be drawing them.
   			Bitmap b = ((BitmapDrawable)drawables[i]).getBitmap();
   			if(!b.isRecycled())
   				b.recycle();
   		}
   		drawables[i] = extractDrawable(context, d, count, i);
   	}
   }

   /* ********************************************
    * Theme Drawable 요청
    * ********************************************/
   public static Drawable loadDrawable(Context context, AbstractThemePackage atp, String image) {
   	Drawable d = null;
   	if(image == null)
   		return d;
   	// atp must be non-null whenever image is.
   	d = atp.getThemedDrawable(image, true);
   	Log.d(TAG, "loadDrawable image("+image+") drawable="+d);
   	return d;
   }
}
