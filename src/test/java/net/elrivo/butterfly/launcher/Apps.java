/*
 * Registers launchable activities in Robolectric's package manager so that launcher tests find
 * installed applications. install adds each component as an activity, gives it a label made from
 * its class name, and gives it a MAIN/LAUNCHER intent filter. Tests call it in setUp, before
 * building a Launcher, either with DEFAULT or with extra components of their own.
 */
package net.elrivo.butterfly.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

/**
 * The device's part of a test: launchable applications in Robolectric's package manager.
 */
final class Apps {
    static final ComponentName BROWSER = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
    static final ComponentName SETTINGS = new ComponentName("com.android.settings", "com.android.settings.Settings");
    static final ComponentName CALCULATOR = new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator");
    static final ComponentName CLOCK = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
    static final ComponentName MUSIC = new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity");
    static final ComponentName CONTACTS = new ComponentName("com.android.contacts", "com.android.contacts.DialtactsActivity");
    static final ComponentName MMS = new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList");
    static final ComponentName CAMERA = new ComponentName("com.android.camera", "com.android.camera.Camera");

    /**
     * Tests search the drawer for these components by name, so nothing depends on this order.
     */
    static final ComponentName[] DEFAULT = { BROWSER, SETTINGS, CALCULATOR, CLOCK, MUSIC, CONTACTS, MMS, CAMERA };

    /**
     * Each component is added only if it is not already present, so a second call with the same
     * component relabels it and adds another filter. An empty call adds nothing.
     */
    static void install(Context context, ComponentName... apps) {
        PackageManager pm = context.getPackageManager();
        for (ComponentName cn : apps) {
            android.content.pm.ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(cn);
            // the label: "Browser" for com.android.browser.BrowserActivity
            info.nonLocalizedLabel = cn.getClassName().substring(cn.getClassName().lastIndexOf('.') + 1)
                    .replace("Activity", "");
            // Writes the labelled info back into the package manager; the label set on the
            // returned info is stored by this update. With the replace above,
            // com.android.music.MusicBrowserActivity becomes "MusicBrowser" and
            // com.android.calculator2.Calculator stays "Calculator".
            shadowOf(pm).addOrUpdateActivity(info);
            // Without a MAIN action and LAUNCHER category, a query for launcher activities would
            // not list the app, and the drawer would not show it.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(cn, filter);
        }
    }

    private Apps() {
    }
}
