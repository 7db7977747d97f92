package net.elrivo.butterfly.launcher;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and content URIs for this launcher's settings provider. LauncherBackupManager also
 * uses the Favorites names to query other launchers' tables, so each string must match the column
 * name in those tables too.
 */
public class LauncherSettings {

    /**
     * AllApps does not extend BaseLauncherColumns, so the column names it shares with it are
     * declared again here.
     */
    static class AllApps implements BaseColumns {

        /**
         * The content:// style URL for this table.
         */
        static final Uri CONTENT_URI = Uri.parse(
                "content://net.elrivo.butterfly.launcher.settings/allapps?notify=true");
        /**
         * Differs from CONTENT_URI only in the notify query parameter.
         */
        static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse(
                "content://net.elrivo.butterfly.launcher.settings/allapps?notify=false");

        static final String APPINDEX = "appIndex";
        static final String CATEGORY_INDEX = "categoryIndex";
        static final String POSITION_IN_CONTAINER = "positionInContainer";
        /**
         * The row in Categories table to which the item belongs.
         * <P>Type: INTEGER</P>
         */
        static final String CONTAINER = "container";
        /**
         * Possible container location where the item belongs to.
         */
        static final int CONTAINER_MENU = -1;
        /**
         * The item type of a folder in the menu.
         */
        static final int ITEM_TYPE_MENU_FOLDER = 5;
        /**
         * Title of this item.
         *
         * <P>Type: TEXT</P>
         */
        static final String TITLE = "title";
        /**
         * Same column name as BaseLauncherColumns.INTENT.
         */
        static final String INTENT = "intent";
        /**
         * The executed counter of this item in the whole application lists. Incrementing once this
         * item is launched.
         * <p>Type: INTEGER</P>
         *
         */
        static final String EXECTUED_COUNTER = "executedCounter";
        /**
         * The executed timestamp of this item in the whole application lists. Updating when item
         * launched.
         * <P>Type: INTEGER</P>
         */
        static final String RECENT_TIMESTAMP = "timestampRecent";
        /**
         * Same column name as BaseLauncherColumns.ICON.
         */
        static final String ICON = "icon";

        /**
         * The URI
         *
         * @param id The row id
         * @param notify
         * @return The URI to query detail for a resource
         */
        static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://net.elrivo.butterfly.launcher.settings"
                    + "/allapps/" + id + "?notify=" + notify);
        }
    }

    static class Categories implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        static final Uri CONTENT_URI = Uri.parse(
                "content://net.elrivo.butterfly.launcher.settings/categories?notify=true");
        /**
         * Differs from CONTENT_URI only in the notify query parameter.
         */
        static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse(
                "content://net.elrivo.butterfly.launcher.settings/categories?notify=false");

        /**
         * Same column name as BaseLauncherColumns.TITLE.
         */
        static final String TITLE = "title";
    }

    /**
     * Inherits TITLE, INTENT, ITEM_TYPE and the icon columns from BaseLauncherColumns, and _ID
     * from BaseColumns.
     */
    public static final class Favorites implements BaseLauncherColumns {
        /**
         * The content:// style URL for this table
         */
        static final Uri CONTENT_URI_NO_NOTIFICATION = getContentUri(false);

        /**
         * getContentUri builds its result from literals only, so the order in which these two
         * static fields are initialized does not matter.
         */
        public static final Uri CONTENT_URI = getContentUri(true);

        /**
         * @param notify true to query and notify the change of cursor
         * @return The URI to the favorites table in the stated content provider or without a
         *         specific provider if called directly.
         */
        static Uri getContentUri(boolean notify) {
            return Uri.parse("content://net.elrivo.butterfly.launcher.settings"
                    + "/favorites?notify=" + notify);
        }

        /**
         * @param id The row id
         * @param notify
         * @return the URI to a specific favorite from the favorites table, without a specific provider if
         *         called directly.
         */
        static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://net.elrivo.butterfly.launcher.settings"
                    + "/favorites/" + id + "?notify=" + notify);
        }

        /**
         * @param id The row id
         * @param notify
         * @return the URI to a specific favorite from the favorites table, without a specific provider if
         *         called directly.
         */
        static Uri getContentUriById(long id, boolean notify) {
            // Builds the same URI as getContentUri(long, boolean).
            return Uri.parse("content://net.elrivo.butterfly.launcher.settings"
                    + "/favorites/" + id + "?notify=" + notify);
        }

        /**
         * The container holding the favorite (e.g. desktop, folder or menu)
         * Type: INTEGER
         */
        static final String CONTAINER = "container";
        /**
         * The container id of the desktop.
         */
        static final int CONTAINER_DESKTOP = -100;
        /**
         * The X position of the cell that the favorite occupies in a grid (e.g. either the desktop
         * or a folder)
         * Type: INTEGER
         */
        static final String CELLX = "cellX";
        /**
         * The Y position of the cell that the favorite occupies in a grid (e.g. either the desktop or
         * a folder).
         * Type: INTEGER
         */
        static final String CELLY = "cellY";
        /**
         * The X span of the cell that the favorite occupies in a grid (e.g. either the desktop or a
         * folder).
         * Type: INTEGER
         */
        static final String SPANX = "spanX";
        /**
         * The Y span of the cell that the favorite occupies in a grid (e.g. either the desktop or a
         * folder).
         * Type: INTEGER
         */
        static final String SPANY = "spanY";
        /**
         * The favorite is a user created folder
         * The favorite is a live folder
         * The favorite is a gadget
         * The favorite is an elrivo widget
         */
        static final int ITEM_TYPE_USER_FOLDER = 2;
        /**
         * These numbers are stored in the itemType column, so changing one leaves existing rows of
         * that type unmatched.
         */
        static final int ITEM_TYPE_LIVE_FOLDER = 3;
        static final int ITEM_TYPE_APPWIDGET = 4;
        /**
         * Built-in elrivo widget types are numbered from 1100 to 1110.
         */
        static final int ITEM_TYPE_ELRIVO_WIDGET_CLOCK_DIGITAL = 1100;
        static final int ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG = 1101;
        static final int ITEM_TYPE_ELRIVO_WIDGET_SEARCH = 1102;
        static final int ITEM_TYPE_ELRIVO_WIDGET_PROGMONITOR = 1103;
        static final int ITEM_TYPE_ELRIVO_WIDGET_NEWEST = 1104;
        static final int ITEM_TYPE_ELRIVO_WIDGET_MEMO = 1105;
        static final int ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x2 = 1106;
        static final int ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x3 = 1107;
        static final int ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x4 = 1108;
        static final int ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG_3x3 = 1109;
        static final int ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG_4x3 = 1110;
        /**
         * Built-in widget types are numbered from 1000 to 1002. The link icon type is 1200.
         */
        static final int ITEM_TYPE_WIDGET_CLOCK = 1000;
        static final int ITEM_TYPE_WIDGET_SEARCH = 1001;
        static final int ITEM_TYPE_WIDGET_PHOTO_FRAME = 1002;
        /**
         * The favorite is a LinkIcon, providing links to store apps
         */
        static final int ITEM_TYPE_WIDGET_LINK_ICON = 1200;
        /**
         * The appWidgetId of the widget
         * Type: INTEGER
         */
        static final String APPWIDGET_ID = "appWidgetId";
        /**
         * The URI associated with the favorite. It is used, for instance, by
         * live folders to find the content provider.
         * <P>Type: TEXT</P>
         */
        static final String URI = "uri";
        /**
         * The display mode if the item is a live folder.
         * <P>Type: INTEGER</P>
         *
         * @see android.provider.LiveFolders#DISPLAY_MODE_GRID
         * @see android.provider.LiveFolders#DISPLAY_MODE_LIST
         */
        static final String DISPLAY_MODE = "displayMode";
        /**
         * The screen in the {@link Workspace}.
         * <P>Type: INTEGER</P>
         */
        static final String SCREEN = "screen";
        /**
         * Whether this is an item alias.
         */
        @Deprecated
        static final String IS_SHORTCUT = "isShortcut";
    }

    /**
     * Interface fields are implicitly public static final, so these constants are public even
     * though no modifier says so.
     */
    interface BaseLauncherColumns extends BaseColumns {

        /**
         * Descriptive name of the item that can be displayed to the user.
         * <P>Type: TEXT</P>
         */
        static final String TITLE = "title";
        /**
         * The Intent URL of shortcut or item to execute.
         *
         * see {@link Intent#toUri} for more details.
         * Type: TEXT
         */
        static final String INTENT = "intent";
        /**
         * The format of the icon.
         *
         * @see #ICON_TYPE_RESOURCE
         * @see #ICON_TYPE_BITMAP
         * @hide
         */
        static final String ICON_TYPE = "iconType";
        /**
         * The ID of the item type representing a normal application or shortcut.
         */
        static final int ITEM_TYPE_APPLICATION = 0;
        /**
         * Item types 0 and 1 are declared here. Types 2 to 4 and the widget types are declared in
         * Favorites.
         */
        static final int ITEM_TYPE_SHORTCUT = 1;
        /**
         * @hide
         *
         * @see #ICON_TYPE
         */
        static final int ICON_TYPE_RESOURCE = 0;
        /**
         * @hide
         *
         * @see #ICON_TYPE
         */
        static final int ICON_TYPE_BITMAP = 1;
        /**
         * The row to set the item type.
         * <P>Type: INTEGER</P>
         */
        static final String ITEM_TYPE = "itemType";
        /**
         * The row to set the icon name, almost for built-in resource.
         *
         * <P>Type: TEXT</P>
         */
        static final String ICON_RESOURCE = "iconResource";
        /**
         * The package name of the resource if iconresource been supplied, otherwise null.
         * <P>Type: TEXT</P>
         */
        static final String ICON_PACKAGE = "iconPackage";
        /**
         * The icon bitmap saved as BLOB.
         */
        static final String ICON = "icon";
        /**
         * The number of times this item has been executed.
         * <P>Type: INTEGER</P>
         */
        static final String EXECTUED_COUNTER = "executedCounter";
        /**
         * Same column name as AllApps.RECENT_TIMESTAMP.
         */
        static final String RECENT_TIMESTAMP = "timestampRecent";
    }
}
