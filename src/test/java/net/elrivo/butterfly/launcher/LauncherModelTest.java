/*
 * Robolectric tests for LauncherModel and its rows in the AllApps and Favorites tables. setUp
 * installs the default apps and two extra ones with no saved index. Tests write rows through the
 * content resolver or the model's static helpers, and then read them back by query or through the
 * drawer of a freshly built Launcher.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.elrivo.butterfly.launcher.LauncherSettings.AllApps;
import net.elrivo.butterfly.launcher.LauncherSettings.Favorites;

@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        Apps.install(mApp, Apps.DEFAULT);
        // These two apps get no AllApps rows in the loader test, so they show the order of unsaved
        // apps.
        Apps.install(mApp, NOTES, ALARM);
    }

    private static final android.content.ComponentName NOTES =
            new android.content.ComponentName("org.example.notes", "org.example.notes.Notes");
    private static final android.content.ComponentName ALARM =
            new android.content.ComponentName("org.example.alarm", "org.example.alarm.Alarm");

    /**
     * Builds the intent string with the same flags that ApplicationInfo.setActivity uses, so the
     * loader can match stored rows to installed apps.
     */
    private static String launchIntent(android.content.ComponentName cn) {
        ApplicationInfo info = new ApplicationInfo();
        info.setActivity(cn, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return info.intent.toUri(0);
    }

    private long insertAllApps(int index, long container, int itemType, String title, String intent) {
        ContentValues values = new ContentValues();
        values.put(AllApps.APPINDEX, index);
        values.put(AllApps.CONTAINER, container);
        values.put(Favorites.ITEM_TYPE, itemType);
        values.put(AllApps.TITLE, title);
        values.put(AllApps.INTENT, intent);
        // The no-notification URI avoids change notifications; the new row's id is the last path
        // segment of the returned URI.
        return Long.parseLong(mResolver.insert(AllApps.CONTENT_URI_NO_NOTIFICATION, values).getLastPathSegment());
    }

    @Test
    public void loaderHonoursSavedIndexesAndFolders() {
        // Container -1 with index 0 puts the Tools folder first on the drawer's top level.
        long folder = insertAllApps(0, -1, AllApps.ITEM_TYPE_MENU_FOLDER, "Tools", null);
        // Index -1 inside the folder; the assertions expect the contents in insertion order,
        // Calculator then Clock.
        insertAllApps(-1, folder, 0, null, launchIntent(Apps.CALCULATOR));
        insertAllApps(-1, folder, 0, null, launchIntent(Apps.CLOCK));
        insertAllApps(1, -1, 0, null, launchIntent(Apps.MUSIC));

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        AllApps2D.Page page = launcher.getAllAppsGrid().getAllAppsMenu().getPage();

        MenuFolderInfo tools = (MenuFolderInfo) page.getApp(0);
        assertEquals("Tools", tools.title.toString());
        assertEquals(Apps.CALCULATOR, tools.contents.get(0).componentName);
        assertEquals(Apps.CLOCK, tools.contents.get(1).componentName);
        assertEquals(Apps.MUSIC, page.getApp(1).componentName);
        // applications with no saved index and no launcher icon come last, by name
        int last = page.getItemCountOfPage(0) - 1;
        // Notes ends the page and Alarm comes just before it.
        assertEquals(NOTES, page.getApp(last).componentName);
        assertEquals(ALARM, page.getApp(last - 1).componentName);
    }

    @Test
    public void defaultWorkspaceAndFavoritesHelpers() {
        // The default workspace is expected to contain exactly one user folder.
        Cursor c = mResolver.query(Favorites.CONTENT_URI, null, "itemType=?",
                new String[] { String.valueOf(Favorites.ITEM_TYPE_USER_FOLDER) }, null);
        assertEquals(1, c.getCount());
        c.close();

        ShortcutInfo item = new ShortcutInfo();
        item.title = "Camera";
        item.intent = new Intent(Intent.ACTION_MAIN).setComponent(Apps.CAMERA);
        LauncherModel.addItemToDatabase(mApp, item, Favorites.CONTAINER_DESKTOP, 2, 3, 1, false);
        // Adding a row gives the item the id of the new row.
        assertNotEquals(ItemInfo.NO_ID, item.id);

        // Moves the item to screen 3, cell 0,2 and updates its existing row rather than adding a
        // new one.
        LauncherModel.addOrMoveItemInDatabase(mApp, item, Favorites.CONTAINER_DESKTOP, 3, 0, 2);
        c = mResolver.query(Favorites.getContentUri(item.id, false), null, null, null, null);
        c.moveToFirst();
        assertEquals(3, c.getInt(c.getColumnIndexOrThrow(Favorites.SCREEN)));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY)));
        assertEquals("Camera", c.getString(c.getColumnIndexOrThrow(Favorites.TITLE)));
        c.close();

        LauncherModel.deleteItemFromDatabase(mApp, item);
        c = mResolver.query(Favorites.getContentUri(item.id, false), null, null, null, null);
        // After the delete, querying the item's URI returns no rows.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void startCountIsSaved() {
        ApplicationInfo app = new ApplicationInfo();
        app.setActivity(Apps.BROWSER, 0);
        LauncherModel.saveAddedCounterAllAppsToDatabase(mApp, app);
        // Two saves for the same app raise the counter from 0 to 2 and set a positive recent
        // timestamp.
        LauncherModel.saveAddedCounterAllAppsToDatabase(mApp, app);
        Cursor c = mResolver.query(AllApps.getContentUri(app.id, false), null, null, null, null);
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow(AllApps.EXECTUED_COUNTER)));
        assertTrue(c.getLong(c.getColumnIndexOrThrow(AllApps.RECENT_TIMESTAMP)) > 0);
        c.close();
    }
}
