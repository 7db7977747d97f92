/*
 * Robolectric tests for home-screen features besides drag and drop: the quick-setting zone, a link
 * icon, the scroll-effect preference, import from another launcher's backup, and declared
 * services. setUp installs the default apps; each test then builds its own Launcher, so it can
 * first prepare preferences, packages or providers. The import tests go through
 * importFromTheOtherLauncher, which opens the backup menu, picks its first entry and waits for the
 * toast that reports the result.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import com.prinedex.spareparts.NemusLauncherIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import net.elrivo.butterfly.launcher.themeservice.ThemeService;
import net.elrivo.butterfly.launcher.themesettings.ThemeSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Apps.install(mApp, Apps.DEFAULT);
    }

    @Test
    public void quickSettingSeekBarSetsThePagesOpacityAndItsButtonTheLiveBackground() {
        // Marks live-background content as present, so the zone's button has something to
        // activate.
        mApp.getSharedPreferences("liveback", 0).edit()
                .putBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_CONTENT_EXIST, true).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.showQuickSettingZone();
        QuickSettingZone zone = launcher.getQuickSettingZone();
        assertTrue(zone.isVisible());
        ((SeekBar) zone.findViewById(R.id.seekbar)).setProgress(50);
        // With the bar at 50, the workspace's layer alpha is expected to be 127, and the first
        // page's view alpha 127/255.
        assertEquals(127, launcher.getWorkspace().getLayerAlpha());
        assertEquals(127 / 255f, launcher.getWorkspace().getChildAt(0).getAlpha(), 0.01f);

        zone.findViewById(R.id.setting_btn).performClick();
        assertTrue(mApp.getSharedPreferences("liveback", 0)
                .getBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED, false));
    }

    @Test
    public void linkItemTapStartsTheStore() {
        // An app under this component is installed so the link's start resolves to it.
        ComponentName store = new ComponentName("com.example.store2", "com.example.store2.Main");
        Apps.install(mApp, store);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The default layout is expected to hold a link icon on the second page at cell 3,3.
        LinkIcon link = (LinkIcon) LauncherTest.findItem((CellLayout) launcher.getWorkspace().getChildAt(1), 3, 3);
        link.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(store, started.getComponent());
        // The started intent carries the PID extra with the value held by the link.
        assertEquals("0000123456", started.getStringExtra("PID"));
    }

    @Test
    public void sparePreferenceAndItsBroadcastChangeTheScrollEffect() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(ScrollEffect.OVERSCROLL_STYLE_DEFAULT, launcher.getScrollEffect().getStyle());
        mApp.getSharedPreferences(Spare.LAUNCHER_SPARE_PREFERENCES, 0).edit()
                .putInt(Spare.WORKSPACE_PAGE_TOUCHED_OVERSCROLL_STYLE_PREF, ScrollEffect.OVERSCROLL_STYLE_VISCOUSFLUID)
                .commit();
        mApp.sendBroadcast(new Intent(NemusLauncherIntent.ACTION_PREFERENCE_CHANGED));
        // The broadcast is delivered through the main looper, so it must be idled before the new
        // style can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScrollEffect.OVERSCROLL_STYLE_VISCOUSFLUID, launcher.getScrollEffect().getStyle());
    }

    @Test
    public void backupImportBringsTheOtherLaunchersHomePages() throws Exception {
        // A second activity with a HOME filter stands for the other launcher that the import looks
        // for.
        ComponentName home = new ComponentName("com.example.otherlauncher", "otherlauncher.HomeActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(home, filter);
        // The other launcher's favorites provider, under the authority that the import reads from.
        otherlauncher.FavoritesProvider favorites = Robolectric.buildContentProvider(otherlauncher.FavoritesProvider.class)
                .create("com.example.otherlauncher.settings").get();
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // with nothing there, the import fails and the home pages stay as they are
        importFromTheOtherLauncher(launcher);
        assertEquals(mApp.getString(R.string.setting_backup_toast_wrong_backup_operation),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNotNull(LauncherTest.findItem((CellLayout) launcher.getWorkspace().getChildAt(0), 0, 0));

        ContentValues row = new ContentValues();
        row.put("container", -100);
        row.put("screen", 2);
        row.put("cellX", 2);
        row.put("cellY", 1);
        row.put("spanX", 1);
        row.put("spanY", 1);
        // Column names are those of the other launcher's table. This first row is the folder
        // (itemType 2) on screen 2 at 2,1.
        row.put("itemType", 2);
        // a folder of two shortcuts at 2,1, then the camera at 1,1
        Uri uri = Uri.parse("content://com.example.otherlauncher.settings/favorites");
        // The id parsed from the returned URI becomes the container of the two shortcut rows that
        // follow.
        long folderId = android.content.ContentUris.parseId(favorites.insert(uri, row));
        // The same row object is reused, so the children keep screen 2 and cell 2,1 and change
        // only container, itemType and intent.
        row.put("container", folderId);
        row.put("itemType", 0);
        for (ComponentName app : new ComponentName[] { Apps.MUSIC, Apps.CLOCK }) {
            row.put("intent", new Intent(Intent.ACTION_MAIN).setComponent(app).toUri(0));
            favorites.insert(uri, row);
        }
        row.put("title", "Camera");
        row.put("intent", new Intent(Intent.ACTION_MAIN).setComponent(Apps.CAMERA).toUri(0));
        // Back to the top-level container, one cell to the left of the folder.
        row.put("container", -100);
        row.put("cellX", 1);
        // the camera's id there is the folder's new id here (after the three dock rows, 10 to 12)
        row.put("_id", 13);
        favorites.insert(uri, row);

        // a second import brings the same again
        importFromTheOtherLauncher(launcher);
        // Two imports in a row must still leave one folder with two children, so re-importing does
        // not duplicate items.
        importFromTheOtherLauncher(launcher);
        UserFolderInfo folder = (UserFolderInfo) LauncherTest.findItem(
                (CellLayout) launcher.getWorkspace().getChildAt(2), 2, 1).getTag();
        assertEquals(13, folder.id);
        assertEquals(2, folder.contents.size());

        ShortcutInfo imported = (ShortcutInfo) LauncherTest.findItem(
                (CellLayout) launcher.getWorkspace().getChildAt(2), 1, 1).getTag();
        assertEquals(Apps.CAMERA, imported.intent.getComponent());
        // the launcher's own default items are gone with the import
        assertNull(LauncherTest.findItem((CellLayout) launcher.getWorkspace().getChildAt(0), 0, 0));
    }

    /**
     * Picks item 0 of the backup dialog, the import from the other launcher.
     */
    private static void importFromTheOtherLauncher(Launcher launcher) throws InterruptedException {
        launcher.onOptionsItemSelected(new RoboMenuItem(Launcher.MENU_BACKUP));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The count is read before waiting, so any toast shown after it ends the wait, whether it
        // reports success or failure.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        ThemeTest.idleUntil(() -> org.robolectric.shadows.ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void servicesAreDeclaredAndStart() throws Exception {
        for (Class<?> service : new Class<?>[] { IconService.class, IconServiceForSettings.class, ThemeService.class }) {
            // getServiceInfo throws NameNotFoundException for a service that is not declared,
            // which fails the test.
            assertNotNull(mApp.getPackageManager().getServiceInfo(new ComponentName(mApp, service), 0));
        }
        assertNull(Robolectric.buildService(ThemeService.class).create().get().onBind(new Intent()));
    }
}
