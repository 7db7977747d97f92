/*
 * Robolectric tests for icon editing: the icon maker reached from the drawer's icon-edit mode, its
 * cut and decoration frames, the recent-icons list with reset, theme-based change-all, and a PNG
 * picked from the user's icon folder. setUp prepares the SD card with Themes.sdcard, installs the
 * default apps and builds a Launcher. Helpers open the maker for Music from a captured start
 * intent and choose an icon source through its dialog. Results are checked in the icon cache held
 * by LauncherApplication, in the drawer's titles and in the pixels the maker shows.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import net.elrivo.butterfly.launcher.themesettings.IconMakerActivity;
import net.elrivo.butterfly.launcher.themesettings.IconSelectActivity;
import net.elrivo.butterfly.launcher.themesettings.IconSelectForThemeActivity;

/**
 * NATIVE graphics mode gives real bitmap pixels, which the frame tests read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconEditTest {

    private Application mApp;
    private Launcher mLauncher;
    private AllApps2D mDrawer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Themes.sdcard();
        Apps.install(mApp, Apps.DEFAULT);
        mLauncher = Robolectric.buildActivity(Launcher.class).setup().get();
        mDrawer = mLauncher.getAllAppsGrid();
    }

    /**
     * Scans only the first drawer page and fails with the component as the message if the app is
     * not there.
     */
    private ApplicationInfo drawerApp(android.content.ComponentName cn) {
        AllApps2D.Page page = mDrawer.getAllAppsMenu().getPage();
        for (int i = 0; i < page.getItemCountOfPage(0); i++) {
            if (cn.equals(page.getApp(i).componentName)) {
                return page.getApp(i);
            }
        }
        throw new AssertionError(cn);
    }

    /** In icon-edit mode, the tap on Music opens the icon maker for it. */
    private IconMakerActivity openIconMaker() {
        mLauncher.showAllApps(false);
        mDrawer.setMode(AllApps2D.MODE_ICON_EDIT);
        AllApps2D.Page page = mDrawer.getAllAppsMenu().getPage();
        int position = 0;
        while (!Apps.MUSIC.equals(page.getApp(position).componentName)) {
            position++;
        }
        // In icon-edit mode a tap opens the maker instead of launching the app; the maker is then
        // built from that captured intent.
        mDrawer.onItemClick(mDrawer, position);
        Intent intent = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(IconMakerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Apps.MUSIC.getClassName(), intent.getStringExtra("CLASS_NAME"));
        return Robolectric.buildActivity(IconMakerActivity.class, intent).setup().get();
    }

    /** A tap on the maker's icon, then on the source of this id in its list (2: system, 4: my icons). */
    private static void chooseSource(IconMakerActivity maker, long id) {
        maker.findViewById(R.id.dst_icon).performClick();
        ListView sources = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.itemlist);
        int position = 0;
        // The dialog lists sources by id, so the position is found by matching item ids rather
        // than assumed.
        while (sources.getAdapter().getItemId(position) != id) {
            position++;
        }
        sources.performItemClick(null, position, id);
    }

    /** The icon maker for Music, with the app's own icon chosen as the source. */
    private IconMakerActivity openIconMakerWithTheAppsIcon() {
        IconMakerActivity maker = openIconMaker();
        chooseSource(maker, 2);
        return maker;
    }

    private void makeMusicIcon() {
        IconMakerActivity maker = openIconMakerWithTheAppsIcon();
        ((LinearLayout) maker.findViewById(R.id.iconframe)).getChildAt(1).performClick();
        ((EditText) maker.findViewById(R.id.appname)).setText("Tunes");
        maker.findViewById(R.id.btn_apply).performClick();
        // Lets the drawer take up the change before tests read its titles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iconMakerStoresTheIconAndTitleAndTheDrawerShowsThem() {
        makeMusicIcon();
        IconCacheDbAdapter cache = ((LauncherApplication) mApp).getIcAdapter();
        assertNotNull(cache.getUserIcon(Apps.MUSIC.getPackageName(), Apps.MUSIC.getClassName()));
        assertEquals("Tunes", drawerApp(Apps.MUSIC).title.toString());
    }

    private static android.graphics.Bitmap shown(IconMakerActivity maker) {
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) maker.findViewById(R.id.dst_icon))
                .getDrawable()).getBitmap();
    }

    @Test
    public void cutFrameCutsAndDecoFrameFramesTheIconTapAfterTap() {
        IconMakerActivity maker = openIconMakerWithTheAppsIcon();
        android.graphics.Bitmap icon = shown(maker);
        // The pixel at the centre is compared before and after each frame, so the frames must
        // leave it unchanged.
        int middle = icon.getWidth() / 2;
        LinearLayout frames = (LinearLayout) maker.findViewById(R.id.iconframe);
        // the circle: its corners go clear
        frames.getChildAt(1).performClick();
        frames.getChildAt(1).performClick();
        // After the two taps on the circle frame, the corner pixel at 2,2 is fully transparent.
        assertEquals(0, android.graphics.Color.alpha(shown(maker).getPixel(2, 2)));
        assertEquals(icon.getPixel(middle, middle), shown(maker).getPixel(middle, middle));
        // the red border, with the icon in its clear centre
        frames.getChildAt(6).performClick();
        // The decoration frame paints the pixel at the left edge, 1 pixel in, in this red, while
        // the centre keeps the icon's pixel.
        assertEquals(0xFFC0392B, shown(maker).getPixel(1, middle));
        assertEquals(icon.getPixel(middle, middle), shown(maker).getPixel(middle, middle));
    }

    @Test
    public void recentIconsListsTheChangedAppAndResetAllRestoresIt() {
        makeMusicIcon();
        IconSelectActivity recent = Robolectric.buildActivity(IconSelectActivity.class).setup().get();
        ListView list = (ListView) recent.findViewById(R.id.usericonlist);
        // After one edited icon, the list has exactly one entry.
        assertEquals(1, list.getAdapter().getCount());
        recent.findViewById(R.id.btnResetAll).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        IconCacheDbAdapter cache = ((LauncherApplication) mApp).getIcAdapter();
        assertNull(cache.getUserIcon(Apps.MUSIC.getPackageName(), Apps.MUSIC.getClassName()));
        // The title returns to the label from the package manager: "MusicBrowserActivity" with
        // "Activity" removed.
        assertEquals("MusicBrowser", drawerApp(Apps.MUSIC).title.toString());
    }

    @Test
    public void changeAllWithAThemeSetUpdatesTheStoredIcons() throws Exception {
        // The theme holds a browser icon in solid green and a preview thumbnail; the file name
        // ties the icon to com.android.browser.BrowserActivity.
        Themes.write(mApp, "icons", "Icons", "1.0",
                "res/drawable/elrivo_appicon_com_android_browser_browseractivity.png", Themes.png(48, 48, 0xFF00AA00),
                "res/drawable/theme_preview_thumbnail.png", Themes.png(60, 90, 0xFF224466));
        Robolectric.buildService(net.elrivo.butterfly.launcher.themeservice.ThemePreviewCacheService.class).create();
        final IconSelectForThemeActivity select = Robolectric.buildActivity(IconSelectForThemeActivity.class,
                new Intent(mApp, IconSelectForThemeActivity.class).putExtra("changeallicon", true)).setup().get();
        final android.widget.Gallery gallery = (android.widget.Gallery) select.findViewById(R.id.gallery);
        // The gallery fills asynchronously; the test waits for two entries and then picks the one
        // at position 1.
        ThemeTest.idleUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
        gallery.performItemClick(null, 1, 1);
        final GridView grid = (GridView) select.findViewById(R.id.icongridview);
        ThemeTest.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.okBtn).performClick();
        // The activity finishes once the icons are stored, so waiting for that also waits for the
        // write.
        ThemeTest.idleUntil(select::isFinishing);

        IconCacheDbAdapter cache = ((LauncherApplication) mApp).getIcAdapter();
        android.graphics.Bitmap icon = cache.getUserIcon(Apps.BROWSER.getPackageName(), Apps.BROWSER.getClassName());
        assertNotNull(icon);
        // The stored browser icon is the theme's green one.
        assertEquals(0xFF00AA00, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertTrue(select.isFinishing());
    }

    @Test
    public void pngPickedFromMyIconsTakesACutFrameAndTheMakerStaysOpen() throws Exception {
        java.io.File folder = new java.io.File(Themes.SDCARD, "themelauncher/usericon");
        folder.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(folder, "mine.png"))) {
            // A 48x48 PNG whose alpha is 0xCC, so the pixel checks below tell the picture apart
            // from an opaque icon.
            out.write(Themes.png(48, 48, 0xCCAA0000));
        }
        IconMakerActivity maker = openIconMaker();
        chooseSource(maker, 4);
        // Choosing "my icons" starts the gallery for a result; its intent builds the gallery, and
        // its result is handed back to the maker.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(maker).getNextStartedActivityForResult();
        net.elrivo.butterfly.launcher.themesettings.IconSelectForUserGalleryActivity gallery = Robolectric.buildActivity(
                net.elrivo.butterfly.launcher.themesettings.IconSelectForUserGalleryActivity.class, pick.intent).setup().get();
        // the icons load on a worker thread
        ThemeTest.idleUntil(() -> ((GridView) gallery.findViewById(R.id.icongridview)).getCount() > 0);
        ((GridView) gallery.findViewById(R.id.icongridview)).performItemClick(null, 0, 0);
        shadowOf(maker).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        android.graphics.Bitmap picked = shown(maker);
        int middle = picked.getWidth() / 2;
        assertEquals(0xCC, android.graphics.Color.alpha(picked.getPixel(middle, middle)));
        // the circle clears the picture's corner and keeps its middle; deco and none frames follow
        LinearLayout frames = (LinearLayout) maker.findViewById(R.id.iconframe);
        frames.getChildAt(1).performClick();
        // With the circle frame, the corner at 1,1 becomes fully transparent.
        assertEquals(0, android.graphics.Color.alpha(shown(maker).getPixel(1, 1)));
        assertEquals(picked.getPixel(middle, middle), shown(maker).getPixel(middle, middle));
        frames.getChildAt(6).performClick();
        frames.getChildAt(0).performClick();
        // After the decoration frame and then the "none" frame, the corner matches the picked
        // picture again.
        assertEquals(picked.getPixel(1, 1), shown(maker).getPixel(1, 1));
        assertFalse(maker.isFinishing());
        // the app's system icon, chosen after the frames, is what Apply keeps
        chooseSource(maker, 2);
        android.graphics.Bitmap chosen = shown(maker);
        maker.findViewById(R.id.btn_apply).performClick();
        IconCacheDbAdapter cache = ((LauncherApplication) mApp).getIcAdapter();
        // Apply stores the icon shown last, the system icon chosen after the frames, not the
        // picked PNG.
        assertTrue(chosen.sameAs(cache.getUserIcon(Apps.MUSIC.getPackageName(), Apps.MUSIC.getClassName())));
    }
}
