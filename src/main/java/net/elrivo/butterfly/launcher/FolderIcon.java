/*
 * Builds a folder icon for a home page. fromXml inflates the view, ties it to the folder's data
 * and to the launcher, which receives its taps and long presses, and draws the icon once in its
 * closed state. createIconDrawableFromFolderInfo paints a preview: a background from the current
 * theme or the built-in resource, with the first few shortcut icons scaled into slots on it.
 * Launcher calls it again when shortcuts leave the folder.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A user folder on a home page: the folder background with its first shortcuts' icons drawn
 * small on it, and its title. A tap opens the folder (Launcher.onClick).
 */
public class FolderIcon extends BubbleTextView {

    private UserFolderInfo mInfo;
    private Launcher mLauncher;

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderIcon(Context context) {
        super(context);
    }

    static FolderIcon fromXml(int resId, Launcher launcher, ViewGroup group, UserFolderInfo folderInfo) {
        // Inflated against the page for its layout params but not attached; the caller places it
        // with addInScreen.
        FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher).inflate(resId, group, false);
        icon.mInfo = folderInfo;
        icon.mLauncher = launcher;
        icon.setText(folderInfo.title);
        icon.setTag(folderInfo);
        icon.setOnClickListener(launcher);
        icon.setOnLongClickListener(launcher);
        // false draws the closed background.
        icon.createIconDrawableFromFolderInfo(false);
        return icon;
    }

    /**
     * Draws the folder icon anew from the folder's contents; opened draws the open background.
     */
    void createIconDrawableFromFolderInfo(boolean opened) {
        // Looks up the theme's drawable by name. When no theme is set, or the theme gives back
        // null, the built-in resource below is used instead.
        Drawable bg = mLauncher.getCurThemePackage() != null
                ? mLauncher.getCurThemePackage().getThemedDrawable(
                        opened ? "drawable/ic_launcher_folder_open" : "drawable/folder_icon_bg", true) : null;
        if (bg == null) {
            bg = getResources().getDrawable(opened ? R.drawable.ic_launcher_folder_open : R.drawable.folder_icon_bg);
        }
        // The canvas draws the icons onto this bitmap, and Canvas requires the bitmap to be
        // mutable.
        final Bitmap b = Utilities.createIconBitmap(bg, getContext());
        final Canvas canvas = new Canvas(b);
        final LauncherApplication app = (LauncherApplication) getContext().getApplicationContext();
        final IconCacheDbAdapter iconCache = app.getIcAdapter();
        // Only the first icons in list order are drawn, up to MAX_DRAW_ICON_COUNT. An empty folder
        // shows the bare background.
        final int count = Math.min(mInfo.contents.size(), MenuFolderInfo.MAX_DRAW_ICON_COUNT);
        final Rect r = new Rect();
        for (int i = 0; i < count; i++) {
            final Bitmap icon = mInfo.contents.get(i).getIcon(iconCache);
            // A null or recycled icon is skipped but still keeps its index i. Its slot stays empty
            // instead of the later icons shifting into it.
            if (icon != null && !icon.isRecycled()) {
                // The slot rectangle depends on how many icons are drawn as well as on the index,
                // so the layout changes as the folder fills. It is scaled to the whole bitmap
                // size.
                Utilities.getRectInPrettyFolderByIndexWithEntireSize(mLauncher, count, 0, i,
                        b.getWidth(), b.getHeight(), r);
                canvas.drawBitmap(icon, null, r, null);
            }
        }
        // Replaces the top drawable. The old bitmap is dropped, not reused.
        setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(b), null, null);
    }
}
