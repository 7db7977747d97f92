package net.elrivo.butterfly.launcher;

import android.content.ContentValues;

/**
 * One item of the launcher: a row of the favorites table, or of the allapps table for the drawer.
 */
public class ItemInfo {

    static final int NO_ID = -1;

    /**
     * The row id in the database; NO_ID until the item is saved.
     */
    public long id = NO_ID;

    /**
     * One of the Favorites.ITEM_TYPE_* or ElrivoWidget item types.
     */
    int itemType;

    /**
     * CONTAINER_DESKTOP, a dock or menu container, or the id of the folder holding the item.
     */
    long container = NO_ID;

    /**
     * The home page the item stands on, and its cell and span there.
     */
    int screen = -1;
    int cellX = -1;
    int cellY = -1;
    int spanX = 1;
    int spanY = 1;

    public ItemInfo() {
    }

    /**
     * Writes the fields to the values of a favorites row.
     */
    void onAddToDatabase(ContentValues values) {
        values.put(LauncherSettings.BaseLauncherColumns.ITEM_TYPE, itemType);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screen);
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
        values.put(LauncherSettings.Favorites.SPANX, spanX);
        values.put(LauncherSettings.Favorites.SPANY, spanY);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + " type=" + itemType + " container="
                + container + " screen=" + screen + " cell=" + cellX + "," + cellY + ")";
    }
}
