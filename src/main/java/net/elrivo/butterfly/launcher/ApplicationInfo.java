package net.elrivo.butterfly.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

/**
 * An application of the drawer: a launchable activity and its row of the allapps table.
 */
public class ApplicationInfo extends ItemInfo {

    CharSequence title;

    Intent intent;

    ComponentName componentName;

    Bitmap iconBitmap;
    Bitmap titleBitmap;
    Bitmap backgroundBitmap;
    Bitmap tmpBitmap;

    /**
     * Bit 1: a system application, which can't be uninstalled.
     */
    int flags;

    /**
     * The position in the drawer; Integer.MAX_VALUE until one is assigned, -1 inside a folder.
     */
    int index = Integer.MAX_VALUE;

    int executedCounter;
    long recentTimestamp;
    boolean isFrequentlyUsed;
    int badgeCount;

    AllAppsMenu.MenuEditAnimator editAnimator;

    ApplicationInfo() {
        itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_APPLICATION;
        container = LauncherSettings.AllApps.CONTAINER_MENU;
    }

    /**
     * An application for a resolved launcher activity. Its title and icon come from the icon
     * cache (IconCacheDbAdapter.getTitleAndIcon).
     */
    public ApplicationInfo(ResolveInfo info) {
        this();
        componentName = new ComponentName(info.activityInfo.applicationInfo.packageName,
                info.activityInfo.name);
        setActivity(componentName,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if ((info.activityInfo.applicationInfo.flags
                & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
            flags |= 1;
        }
        editAnimator = new AllAppsMenu.MenuEditAnimator();
    }

    final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }

    /**
     * A home-page shortcut that starts this application.
     */
    ShortcutInfo makeShortcut() {
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.title = title;
        shortcut.intent = new Intent(intent);
        return shortcut;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        values.put(LauncherSettings.AllApps.APPINDEX, index);
        values.put(LauncherSettings.AllApps.CONTAINER, container);
        values.put(LauncherSettings.BaseLauncherColumns.ITEM_TYPE, itemType);
        if (intent != null) {
            values.put(LauncherSettings.AllApps.INTENT, intent.toUri(0));
        }
    }

    @Override
    public String toString() {
        return "ApplicationInfo(title=" + title + " index=" + index + " container=" + container + ")";
    }

    static void dumpApplicationInfoList(String tag, String label, ArrayList<ApplicationInfo> list) {
        Log.d(tag, label + " size=" + list.size());
        for (ApplicationInfo info : list) {
            Log.d(tag, "   title=\"" + info.title + "\" index=" + info.index
                    + " container=" + info.container + " counter=" + info.executedCounter);
        }
    }
}
