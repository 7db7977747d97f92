package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Workspace item for a store link icon. makeLinkInfo creates it at a fixed 1x1 size.
 */
public class LinkInfo extends ItemInfo {
    /**
     * The internal layout resource used to render this link. See {@link LinkIcon}.
     * @hide
     */
    int layoutResource;
    /**
     * The resource name that used to render its icon. See {@link LinkIcon}.
     * @hide
     */
    String iconResName;
    /**
     * Values for storeVersion. The same values pick the array entry in
     * getStorePackageNameForLinkWidget.
     */
    public static final int NOT_INSTALLED = 0;
    public static final int OLD_VERSION_INSTALLED = 1;
    public static final int NEW_VERSION_INSTALLED = 2;
    int storeVersion;
    CharSequence title;
    String pid;
    /**
     * The package name, class name for launching its store page.
     * @hide
     */
    String storePackageName;
    String storeClassName;
    /**
     * The Intent.URL for launching its store page, similar as {@link #storeClassName}.
     * @hide
     */
    Intent intent;

    static LinkInfo makeLinkInfo() {
        LinkInfo li = new LinkInfo();
        li.itemType = LauncherSettings.Favorites.ITEM_TYPE_WIDGET_LINK_ICON;
        // The link icon size is always 1x1.
        li.spanX = 1;
        li.spanY = 1;
        li.layoutResource = R.layout.widget_link_icon;
        return li;
    }

    /**
     * id names a string-array resource. OLD_VERSION_INSTALLED returns entry 0 and
     * NEW_VERSION_INSTALLED returns entry 1, so the array needs two entries. Any other version
     * returns null.
     */
    static String getStorePackageNameForLinkWidget(Context context, int id, int version) {
        final String[] list = context.getResources().getStringArray(id);
        if (version == OLD_VERSION_INSTALLED) { // old
            return list[0];
        } else if (version == NEW_VERSION_INSTALLED) { // new
            return list[1];
        }
        // Not installed
        return null;
    }

    /**
     * Returns the index of the first exact match, or -1 if there is none. Example: for ["a", "b"]
     * and "b" it returns 1.
     */
    static int comparePackageNameForLinkWidget(Context context, String packagename, int id) {
        final String[] list = context.getResources().getStringArray(id);
        int i = 0;
        int maxIdx = -1;
        for (String pkgName : list) {
            if (pkgName.equals(packagename)) {
                maxIdx = i;
                break;
            }
            i++;
        }
        return maxIdx;
    }

    /**
     * An empty array, index 0 or a negative index returns null. An index past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    static String getPidForLinkWidget(Context context, int id, int index) {
        final String[] list = context.getResources().getStringArray(id);
        String ret = null;
        if (list.length > 0) {
            if (index > 0) {
                ret = list[index];
            }
        }
        return ret;
    }

}
