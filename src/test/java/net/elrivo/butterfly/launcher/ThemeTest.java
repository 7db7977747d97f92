/*
 * Checks the theme settings screens and the launcher's reaction to themes. Themes are written as
 * archives under a fake SD card. setUp writes a 1.x theme and a 2.x theme and runs the preview
 * cache service once, so preview images exist before any test starts. The tests go through the
 * list, detail, help and ad activities and the install and apply broadcasts. Preference writes are
 * also made from a separate SharedPreferences instance, as another process would. Because much of
 * the work runs off the main thread, openList and idleUntil poll the main looper against
 * wall-clock time instead of idling once.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.elrivo.butterfly.launcher.themeservice.ThemeManager;
import net.elrivo.butterfly.launcher.themeservice.ThemePreviewCacheService;
import net.elrivo.butterfly.launcher.themeservice.ThemeServiceClientHelper;
import net.elrivo.butterfly.launcher.themesettings.AdAtomLauncherActivity;
import net.elrivo.butterfly.launcher.themesettings.HelpWebViewActivity;
import net.elrivo.butterfly.launcher.themesettings.ThemeDetailActivity;
import net.elrivo.butterfly.launcher.themesettings.ThemeSettingsActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {

    static final int SKY_BLUE = 0xFF3399FF;

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Themes.sdcard();
        // After the name, label and version come pairs of archive paths and their bytes.
        Themes.write(mApp, "sky", "Blue Sky", "1.0",
                "res/drawable/dockbar_menu.png", Themes.png(30, 20, SKY_BLUE),
                "res/drawable/mainmenu_bg.png", Themes.png(40, 40, SKY_BLUE),
                "res/drawable/theme_preview_thumbnail.png", Themes.png(60, 90, 0xFF224466),
                "res/drawable/theme_preview_workspace1.png", Themes.png(60, 90, 0xFF446688));
        // a 2.x theme whose installer isn't installed
        Themes.write(mApp, "paid", "Paid", "2.0",
                "res/drawable/theme_preview_thumbnail.png", Themes.png(60, 90, 0xFF663300));
        // the previews, as the install receiver has the preview service extract them
        Robolectric.buildService(ThemePreviewCacheService.class).create();
    }

    /** Runs the main looper until the condition holds (other threads' posts included). */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 5 seconds of real time. Each pass sleeps 20 ms so background threads
        // can post, then advances the main looper 200 ms. If the condition never holds, it returns
        // silently and leaves the failure to the caller's assertions.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    static ThemeSettingsActivity openList() throws InterruptedException {
        ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        final Gallery gallery = (Gallery) settings.findViewById(R.id.gallery);
        // The gallery gets its adapter only once the themes have been loaded in the background, so
        // this marks the list as ready.
        idleUntil(() -> gallery.getAdapter() != null);
        return settings;
    }

    @Test
    public void listShowsTheInstalledThemeAndHidesA2xThemeWithoutItsInstaller() throws Exception {
        ThemeSettingsActivity settings = openList();
        // With sky and paid written, the total label is expected to read 2.
        assertEquals("2", ((TextView) settings.findViewById(R.id.elrivo_settings_txt_total_num)).getText().toString());
        Gallery gallery = (Gallery) settings.findViewById(R.id.gallery);
        // Position 1 is expected to be sky, so the click must start the detail screen with sky's
        // label and file name.
        gallery.performItemClick(null, 1, 1);
        Intent detail = shadowOf(settings).getNextStartedActivity();
        assertEquals("Blue Sky", detail.getStringExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_LABEL"));
        assertEquals("sky.thm", detail.getStringExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_NAME"));
    }

    @Test
    public void aFileThatIsNoThemeIsDroppedFromTheList() throws Exception {
        File junk = new File(Themes.SDCARD, "themelauncher/themes/junk.thm");
        // The content is not a zip archive, so the list must neither count it nor keep the file.
        java.nio.file.Files.write(junk.toPath(), "not a zip".getBytes("UTF-8"));
        ThemeSettingsActivity settings = openList();
        assertEquals("2", ((TextView) settings.findViewById(R.id.elrivo_settings_txt_total_num)).getText().toString());
        assertFalse(junk.exists());
    }

    /**
     * Samples the centre pixel. The cast throws when the drawable is not a BitmapDrawable, so a
     * theme image that was not applied as a bitmap also fails the test.
     */
    private static int color(Drawable d) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void applyRestylesTheLauncherAndClosesTheSettings() throws Exception {
        Apps.install(mApp, Apps.DEFAULT);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        final ThemeSettingsActivity settings = openList();
        // Reports the settings activity as the base of a task with one running activity, so a
        // lookup of running tasks finds the settings screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = settings.getTaskId();
        task.numRunning = 1;
        task.baseActivity = settings.getComponentName();
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

        ((Gallery) settings.findViewById(R.id.gallery)).setSelection(1);
        // Idling lets the selection reach the activity before Apply reads it.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.elrivo_settings_btn_apply).performClick();
        idleUntil(settings::isFinishing);

        assertTrue(settings.isFinishing());
        Drawable button = ((TextView) launcher.getDockBar().getAllAppsButton()).getCompoundDrawables()[1];
        // The dock's all-apps button should now carry sky's dockbar_menu image.
        assertEquals(SKY_BLUE, color(button));
        assertEquals("sky.thm", new ThemeManager(mApp).readCurrentThemeSetting());
    }

    @Test
    public void detailDeleteRemovesTheFile() {
        Intent intent = new Intent(mApp, ThemeDetailActivity.class)
                .putExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_NAME", "sky.thm")
                .putExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_LABEL", "Blue Sky")
                .putExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_DESC", "Blue Sky colours");
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
        assertEquals(1, ((Gallery) detail.findViewById(R.id.detailview_gallery)).getAdapter().getCount());
        detail.findViewById(R.id.btn_delete).performClick();
        // The delete only goes through once the confirmation dialog's OK button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertFalse(new File(Themes.SDCARD, "themelauncher/themes/sky.thm").exists());
        assertTrue(detail.isFinishing());
        // Result code 2 is the value the detail screen is expected to return after a delete.
        assertEquals(2, shadowOf(detail).getResultCode());
    }

    @Test
    public void installReceiverStartsThePreviewServiceWhichSyncsThePreviews() throws Exception {
        File previews = new File(Themes.SDCARD, "themelauncher/previews");
        // This file exists only because setUp already ran the preview service once.
        assertTrue(new File(previews, "sky/theme_preview_workspace1.png").exists());
        // the installer, another application, reaches the receiver
        assertTrue(mApp.getPackageManager().getReceiverInfo(new android.content.ComponentName(mApp,
                net.elrivo.butterfly.launcher.themeservice.ThemeInstallCopyEndReceiver.class), 0).exported);
        // With paid's archive deleted, the next sync is expected to remove its preview folder.
        new File(Themes.SDCARD, "themelauncher/themes/paid.thm").delete();
        // a theme whose preview lies at the archive's root, and a stray file among the previews
        Themes.write(mApp, "flat", "Flat", "1.0", "theme_preview_thumbnail.png", Themes.png(60, 90, 0xFF224466));
        assertTrue(new File(previews, "stray.png").createNewFile());

        // Sent as an ordered broadcast with RESULT_OK as the initial result, so the receiver sees
        // the result it expects from the installer.
        mApp.sendOrderedBroadcast(new Intent(ThemeServiceClientHelper.INTENT_START_PREVIEW_CACHE),
                null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so the test takes the
        // recorded intent and creates the service with it.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(ThemePreviewCacheService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ThemePreviewCacheService.class, service).create();
        assertFalse(new File(previews, "paid").exists());
        assertFalse(new File(previews, "stray.png").exists());
        // Sky's thumbnail is kept, flat's root-level preview is extracted into its own folder, and
        // both paid's folder and the stray file are gone.
        assertTrue(new File(previews, "sky/theme_preview_thumbnail.png").exists());
        assertTrue(new File(previews, "flat/theme_preview_thumbnail.png").exists());
    }

    /** A handle of its own on a preferences file, as another process has. */
    private SharedPreferences otherProcess(String name) throws Exception {
        // Builds a SharedPreferencesImpl over the same file but separate from the instance the
        // context caches. Its writes reach disk without passing through the launcher's own handle.
        return (SharedPreferences) ReflectionHelpers.callConstructor(Class.forName("android.app.SharedPreferencesImpl"),
                ClassParameter.from(File.class, mApp.getSharedPreferencesPath(name)), ClassParameter.from(int.class, 0));
    }

    @Test
    public void launcherFollowsWhatTheThemeListsProcessWrote() throws Exception {
        Apps.install(mApp, Apps.DEFAULT);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // the theme list's process applies sky (its internal copy) and ticks both boxes
        File copy = new File(mApp.getFilesDir(), "sky.thm");
        // The copy stands for the theme list's internal copy of sky; the test checks that applying
        // it leaves the copy in place.
        java.nio.file.Files.copy(new File(Themes.SDCARD, "themelauncher/themes/sky.thm").toPath(), copy.toPath());
        otherProcess(mApp.getPackageName()).edit().putString("curThemePackageName", "sky.thm").commit();
        otherProcess("liveback").edit()
                .putBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED, true)
                .putBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_ROLLING, true).commit();
        // The settings-changed broadcast makes the launcher re-read the liveback preferences, and
        // the apply-end broadcast, with result code 0 and sky.thm, makes it restyle.
        mApp.sendBroadcast(new Intent(ThemeSettingsActivity.ACTION_THEME_SETTING_CHANGED));
        mApp.sendBroadcast(new Intent(ThemeServiceClientHelper.INTENT_APPLY_THEME_ACTION_END)
                .putExtra(ThemeServiceClientHelper.INTENT_APPLY_THEME_EXTRA_RESULTCODE, 0)
                .putExtra(ThemeServiceClientHelper.INTENT_APPLY_THEME_EXTRA_THEMEPACKAGE, "sky.thm"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(copy.exists());
        Drawable button = ((TextView) launcher.getDockBar().getAllAppsButton()).getCompoundDrawables()[1];
        assertEquals(SKY_BLUE, color(button));
        // Both liveback flags are read by reflection and must match the two booleans the other
        // process wrote.
        assertTrue((Boolean) ReflectionHelpers.getField(launcher.getLiveback(), "mEnable"));
        assertTrue((Boolean) ReflectionHelpers.getField(launcher.getLiveback(), "mEnableRolling"));
    }

    @Test
    public void helpButtonShowsTheHelpPage() throws Exception {
        ThemeSettingsActivity settings = openList();
        settings.findViewById(R.id.elrivo_settings_btn_help).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpWebViewActivity.class.getName(), help.getComponent().getClassName());
        String url = help.getStringExtra("urlLink");
        assertEquals("file:///android_asset/help/help.html", url);
        // Opening the asset throws if help.html is not bundled, which would fail the test.
        mApp.getAssets().open("help/help.html").close();
    }

    @Test
    public void livebackCheckboxIsSavedAndAnnounced() throws Exception {
        // The content-exists flag is set before the list opens, so the screen starts as though a
        // liveback is present.
        mApp.getSharedPreferences("liveback", 0).edit()
                .putBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_CONTENT_EXIST, true).commit();
        ThemeSettingsActivity settings = openList();
        ((CheckBox) settings.findViewById(R.id.check_liveback)).setChecked(true);
        assertTrue(mApp.getSharedPreferences("liveback", 0)
                .getBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED, false));
        // The last broadcast sent must be the settings-changed action, which tells the launcher to
        // re-read the preference.
        assertEquals(ThemeSettingsActivity.ACTION_THEME_SETTING_CHANGED,
                shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void adScreenExitOpensTheThemeListAndDownloadTheStore() {
        AdAtomLauncherActivity ad = Robolectric.buildActivity(AdAtomLauncherActivity.class).setup().get();
        ad.findViewById(R.id.ad_exit_button).performClick();
        assertEquals(ThemeSettingsActivity.class.getName(),
                shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        // A fresh ad activity is built for the second button, and its click is expected to start a
        // market: link.
        ad = Robolectric.buildActivity(AdAtomLauncherActivity.class).setup().get();
        ad.findViewById(R.id.ad_download_button).performClick();
        assertEquals("market", shadowOf(ad).getNextStartedActivity().getData().getScheme());
    }
}
