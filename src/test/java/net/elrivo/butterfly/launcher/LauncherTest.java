/*
 * Drives the Launcher activity under Robolectric against the default set of installed applications
 * and checks what its home pages, dock and folders show and do. Each test builds its own launcher
 * after setUp has installed the apps. It then acts through clicks, broadcasts, content-provider
 * writes or lifecycle calls, and reads the result back from the view tree, the started-activity
 * record or the favorites database. Cells are found by their layout coordinates through findItem,
 * not by child index.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The apps must be installed before any launcher is built, since the tests expect the
        // default workspace's items to resolve to these components.
        Apps.install(mApp, Apps.DEFAULT);
    }

    /**
     * Scans the page's children in order and returns the first whose layout params name the given
     * cell, or null when no child sits there. A child whose params are not CellLayout.LayoutParams
     * would make the cast throw.
     */
    static View findItem(CellLayout page, int cellX, int cellY) {
        for (int i = 0; i < page.getChildCount(); i++) {
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) page.getChildAt(i).getLayoutParams();
            if (lp.cellX == cellX && lp.cellY == cellY) {
                return page.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startShowsTheDefaultWorkspace() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Workspace workspace = launcher.getWorkspace();
        CellLayout page0 = (CellLayout) workspace.getChildAt(0);
        // The default layout expected here puts the browser at (0,0) and a two-item folder at
        // (2,0) on page 0, music at (0,1) on page 1, and contacts in the first dock slot.
        ShortcutInfo browser = (ShortcutInfo) findItem(page0, 0, 0).getTag();
        assertEquals(Apps.BROWSER, browser.intent.getComponent());
        UserFolderInfo folder = (UserFolderInfo) findItem(page0, 2, 0).getTag();
        assertEquals(2, folder.contents.size());
        ShortcutInfo music = (ShortcutInfo) findItem((CellLayout) workspace.getChildAt(1), 0, 1).getTag();
        assertEquals(Apps.MUSIC, music.intent.getComponent());
        View dock0 = launcher.getDockBar().getDockScreen().getChildAt(0);
        assertEquals(Apps.CONTACTS, ((ShortcutInfo) dock0.getTag()).intent.getComponent());
    }

    /**
     * The qualifier gives a locale with a script subtag, so starting under it checks that loading
     * still places the browser at (0,0).
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "b+zh+Hans+CN")
    public void startUnderALocaleWithAScript() {
        // the icon cache's title column is named "zh_CN_#Hans"
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ShortcutInfo browser = (ShortcutInfo) findItem((CellLayout) launcher.getWorkspace().getChildAt(0), 0, 0).getTag();
        assertEquals(Apps.BROWSER, browser.intent.getComponent());
    }

    @Test
    public void shortcutTapStartsItsApp() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        CellLayout page0 = (CellLayout) launcher.getWorkspace().getChildAt(0);
        // Cell (1,0) on page 0 is expected to hold the settings shortcut, so a click there must
        // record a start of that component.
        findItem(page0, 1, 0).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Apps.SETTINGS, started.getComponent());
    }

    @Test
    public void folderOpensShowsItsItemsAndOneLaunches() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        CellLayout page0 = (CellLayout) launcher.getWorkspace().getChildAt(0);
        findItem(page0, 2, 0).performClick();
        Folder folder = launcher.getOpenFolder();
        assertNotNull(folder);
        // The open folder is expected to be attached to the page that holds its icon.
        assertEquals(page0, folder.getParent());
        android.widget.GridView grid = (android.widget.GridView) folder.findViewById(R.id.folder_content);
        assertEquals(2, grid.getAdapter().getCount());
        // Grid position 1 is the folder's second item, expected to be the clock.
        grid.performItemClick(null, 1, 1);
        assertEquals(Apps.CLOCK, shadowOf(launcher).getNextStartedActivity().getComponent());
        launcher.onBackPressed();
        // Both the back press and a back key-up are sent before the folder is expected to be
        // closed.
        launcher.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(null, launcher.getOpenFolder());
    }

    @Test
    public void uninstalledAppLeavesDockAndHomePages() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.android.contacts", null));
        // Each package is removed from the package manager before its broadcast is sent, so the
        // launcher finds it gone when it handles the broadcast.
        shadowOf(mApp.getPackageManager()).removePackage("com.android.contacts");
        Intent removedBrowser = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.android.browser", null));
        shadowOf(mApp.getPackageManager()).removePackage("com.android.browser");
        Intent removedCalculator = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.android.calculator2", null));
        shadowOf(mApp.getPackageManager()).removePackage("com.android.calculator2");
        FolderIcon folder = (FolderIcon) findItem((CellLayout) launcher.getWorkspace().getChildAt(0), 2, 0);
        // The folder's top compound drawable is captured before the broadcasts so the later
        // identity check can show that a new thumbnail was set.
        android.graphics.drawable.Drawable thumbnail = folder.getCompoundDrawables()[1];
        mApp.sendBroadcast(removed);
        mApp.sendBroadcast(removedBrowser);
        mApp.sendBroadcast(removedCalculator);
        // Broadcasts are delivered through the main looper, so nothing is handled until it idles.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the folder keeps the clock alone and its icon is drawn anew
        assertEquals(1, ((UserFolderInfo) folder.getTag()).contents.size());
        assertTrue(thumbnail != folder.getCompoundDrawables()[1]);
        View dock0 = launcher.getDockBar().getDockScreen().getChildAt(0);
        // The dock slot that held contacts is expected to be left holding the empty-slot tag.
        assertEquals(DockBar.EMPTY_SLOT_TAG, dock0.getTag());
        CellLayout page0 = (CellLayout) launcher.getWorkspace().getChildAt(0);
        assertEquals(null, findItem(page0, 0, 0));
        // and the database forgets them
        android.database.Cursor c = mApp.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                null, "intent like ? or intent like ?", new String[] { "%com.android.browser%", "%com.android.contacts%" }, null);
        // Zero rows means both the browser and the contacts entries were deleted from the
        // favorites table.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void destroyClosesTheIconCache() {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        // The adapter is fetched before destroy so its database handle can still be reached
        // afterwards through the private mDb field.
        IconCacheDbAdapter iconCache = ((LauncherApplication) mApp).getIcAdapter();
        controller.pause().stop().destroy();
        assertTrue(!((android.database.sqlite.SQLiteDatabase) org.robolectric.util.ReflectionHelpers
                .getField(iconCache, "mDb")).isOpen());
    }

    @Test
    public void favoritesChangeReloadsTheHomePages() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(LauncherSettings.Favorites.CELLX, 3);
        values.put(LauncherSettings.Favorites.CELLY, 3);
        // Moves the browser's favorites row from (0,0) to (3,3) behind the launcher's back; the
        // launcher must notice the change through the provider and rebuild the page.
        mApp.getContentResolver().update(LauncherSettings.Favorites.CONTENT_URI, values,
                "intent like ?", new String[] { "%com.android.browser%" });
        // The change notification is delivered on the main looper, so the launcher only reloads
        // once the looper has idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CellLayout page0 = (CellLayout) launcher.getWorkspace().getChildAt(0);
        assertEquals(Apps.BROWSER, ((ShortcutInfo) findItem(page0, 3, 3).getTag()).intent.getComponent());
    }
}
