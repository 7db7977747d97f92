package net.elrivo.butterfly.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * A shortcut on a home page, in the dock or in a user folder: a title and the intent it starts.
 */
class ShortcutInfo extends ItemInfo {

    CharSequence title;

    Intent intent;

    private Bitmap mIcon;

    ShortcutInfo() {
        itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_SHORTCUT;
    }

    /**
     * Forgets the icon, so the next getIcon reads it again.
     */
    void clear() {
        mIcon = null;
    }

    /**
     * The icon of the intent's component from the icon cache (user, theme or package icon).
     */
    Bitmap getIcon(IconCacheDbAdapter iconCache) {
        if (mIcon == null && intent != null) {
            final ComponentName cn = intent.getComponent();
            mIcon = cn != null ? iconCache.getIcon(cn, this) : null;
        }
        return mIcon;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.BaseLauncherColumns.TITLE, title != null ? title.toString() : null);
        values.put(LauncherSettings.BaseLauncherColumns.INTENT, intent != null ? intent.toUri(0) : null);
    }
}
