/*
 * Represents a folder in the all-apps menu as an ApplicationInfo of item type 5 that holds an
 * ordered list of other ApplicationInfo items. The constructor renders the folder drawable into
 * iconBitmap and records its width as mFolderIconSize, which later sizes drag images and centred
 * drawing. Drawing paints iconBitmap first, then overlays up to four member icons scaled into
 * slots laid out by Utilities. Adding ignores items already present, and saving the folder adds
 * its title to the stored values.
 */
package net.elrivo.butterfly.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class MenuFolderInfo extends ApplicationInfo {

    /**
     * Member items in display order; drawContents shows only the first MAX_DRAW_ICON_COUNT of
     * them.
     */
    ArrayList<ApplicationInfo> contents = new ArrayList<ApplicationInfo>();
    boolean opened = false;
    public static final int MAX_DRAW_ICON_COUNT = 4;
    /**
     * Side length of the square folder image, taken once from the constructor's bitmap width and
     * not changed by initBitmaps.
     */
    int mFolderIconSize;
    MenuFolder folder = null;
    
    Context mContext;

    MenuFolderInfo() {
        itemType = 5;
    }

    public MenuFolderInfo(Context context) {
        itemType = 5;
        // title must be set before titleBitmap is built below, since that call reads it.
        title = context.getResources().getText(R.string.folder_name);
        backgroundBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.menu_ic_none_bg)).getBitmap();
        container = -1L;
        editAnimator = new AllAppsMenu.MenuEditAnimator();

        final Resources resources = context.getResources();
        Drawable d = resources.getDrawable(R.drawable.ic_menu_folder);

        // Clamped to at least 1 because Bitmap.createBitmap rejects a zero width or height, which
        // a drawable with no intrinsic size would give.
        final int width = Math.max(d.getIntrinsicWidth(), 1);
        final int height = Math.max(d.getIntrinsicHeight(), 1);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas c = new Canvas(b);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(c);

        mContext = context;
        iconBitmap = b;
        mFolderIconSize = iconBitmap.getWidth();

        Utilities.BubbleText bubble = new Utilities.BubbleText(context);
        titleBitmap = bubble.createTextBitmap(title.toString());

        // The current time in milliseconds makes the class part of the name differ between folders
        // created at different moments.
        componentName = new ComponentName("net.elrivo.butterfly.launcher", "folder" + System.currentTimeMillis());
    }

    public void initBitmaps(Launcher launcher, AllAppsMenu menuLauncher) {
        final Context context = mContext;

        final Resources resources = context.getResources();
        Drawable d = resources.getDrawable(R.drawable.ic_menu_folder_open);
        // Swaps the icon for the open-folder drawable; mFolderIconSize keeps the size from the
        // constructor.
        iconBitmap = Utilities.createIconBitmap(d, context);

        Utilities.BubbleText bubble = new Utilities.BubbleText(context);
        titleBitmap = bubble.createTextBitmap(title.toString());
    }

    public void addTemporary(ApplicationInfo item) {
        if (!contents.contains(item)) {
            contents.add(item);
        }
    }

    /**
     * Unlike addTemporary, also resets the item's index to -1; contains uses equals, so an equal
     * item already present is skipped.
     */
    public void add(ApplicationInfo item) {
        if (!contents.contains(item)) {
            contents.add(item);
            item.index = -1;
        }
    }

    public void add(int index, ApplicationInfo item) {
        if (!contents.contains(item)) {
            contents.add(index, item);
            item.index = -1;
        }
    }

    public void remove(ApplicationInfo item) {
        contents.remove(item);
    }

    /**
     * Compares by reference, not equals, so an equal but distinct object gives -1.
     */
    public int findIndexOfShortcutInfo(ApplicationInfo appInfo) {
        final int count = contents.size();
        for (int i = 0; i < count; i++) {
            ApplicationInfo info = contents.get(i);
            if (appInfo == info)
                return i;
        }
        return -1;
    }

    int getContentSize() {
        return contents.size();
    }

    void drawContents(Launcher launcher, Canvas canvas, int parentLeft, int parentTop, int parentWidth, int parentHeight) {
        final Rect _tmpRect = new Rect();
        final int number = contents.size();
        final Paint standardPaint = new Paint();
        // Caps the count at four; the same capped count is passed to the layout call so slots are
        // sized for the icons actually drawn.
        final int drawCounts = (number > MAX_DRAW_ICON_COUNT) ? MAX_DRAW_ICON_COUNT : number;
        for (int i = 0; i < drawCounts; i++) {

            final ApplicationInfo contentInfo = contents.get(i);

            Utilities.getRectInPrettyFolderByIndexWithEntireSize(launcher, drawCounts, 0, i, parentWidth, parentHeight, _tmpRect);
            final int left = parentLeft + _tmpRect.left;
            final int top = parentTop + _tmpRect.top;
            final int width = _tmpRect.width();
            final int height = _tmpRect.height();

            final Paint p = standardPaint;
            p.setFilterBitmap(true);
            final Bitmap iconBmp = contentInfo.iconBitmap;
            float scaleHeightFactor = height / (float) iconBmp.getHeight();
            float scaleWidthFactor = width / (float) iconBmp.getWidth();
            // Uses the smaller factor so the icon fits both ways: a 72x72 icon in a 40x30 slot
            // gives 30/72 against 40/72, so it scales to 30x30 and is offset (40-30)/2 = 5 to the
            // right.
            float scaleFactor = (scaleHeightFactor < scaleWidthFactor) ? scaleHeightFactor : scaleWidthFactor;
            final int scaledSizeW = (int) (iconBmp.getWidth() * scaleFactor);
            final int scaledSizeH = (int) (iconBmp.getHeight() * scaleFactor);
            final int finalLeft = left + (width - scaledSizeW) / 2;
            final int finalTop = top + (height - scaledSizeH) / 2;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scaleFactor, scaleFactor);
            scaleMatrix.postTranslate(finalLeft, finalTop);
            canvas.drawBitmap(iconBmp, scaleMatrix, p);
            p.setFilterBitmap(false);
        }
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("title", title.toString());
    }

    /**
     * Returns the backing list itself, so changes through it alter the folder.
     */
    public ArrayList<ApplicationInfo> getFolderContents() {
        return contents;
    }

    Bitmap getDragBitmap(Launcher launcher, AllAppsMenu allAppsMenu) {
        final int w = mFolderIconSize;
        final int h = mFolderIconSize;
        Bitmap createBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(createBitmap);
        drawMenuFolder(launcher, canvas, 0, 0, w, h, allAppsMenu.getPaint());
        return createBitmap;
    }

    void drawMenuFolderByParentSize(Launcher launcher, Canvas canvas, int parentLeft, int parentTop, int parentWidth, int parentHeight, Paint paint) {
        // Centres horizontally and aligns to the parent's top: a parent 100 wide with a 72 icon
        // gives an offset of 14.
        final int offsetX = (parentWidth - mFolderIconSize) / 2;
        final int offsetY = 0;
        final int left = parentLeft + offsetX;
        final int top = parentTop + offsetY;
        final int width = mFolderIconSize;
        final int height = mFolderIconSize;

        drawMenuFolder(launcher, canvas, left, top, width, height, paint);
    }

    private void drawMenuFolder(Launcher launcher, Canvas canvas, int left, int top, int width, int height, Paint paint) {
        canvas.drawBitmap(iconBitmap, left, top, paint);
        drawContents(launcher, canvas, left, top, width, height);
    }

}
