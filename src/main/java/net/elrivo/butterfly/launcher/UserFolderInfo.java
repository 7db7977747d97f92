/*
 * Holds a home-page folder's shortcuts in a list and, when saved, adds the folder's title to the
 * values the base class writes.
 */
package net.elrivo.butterfly.launcher;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * A folder of shortcuts on a home page.
 */
class UserFolderInfo extends FolderInfo {

    ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    UserFolderInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_USER_FOLDER;
    }

    void add(ShortcutInfo item) {
        contents.add(item);
    }

    void remove(ShortcutInfo item) {
        contents.remove(item);
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // A folder without a title stores null in the title column.
        values.put(LauncherSettings.BaseLauncherColumns.TITLE, title != null ? title.toString() : null);
    }
}
