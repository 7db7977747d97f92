/*
 * Keeps one shared launcher model, icon-cache adapter and theme manager for the process, handed in
 * through setters and read back by the launcher. While the process runs it watches the favorites
 * content URI and, on each change, asks the model to reload. A shutdown broadcast sets a flag that
 * makes the observer ignore every later change.
 */
package net.elrivo.butterfly.launcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import dalvik.system.VMRuntime;

import net.elrivo.butterfly.launcher.themeservice.ThemeManager;

public class LauncherApplication extends Application {

    private LauncherModel mModel;
    private IconCacheDbAdapter mIcAdapter;
    private ThemeManager mThemeManager;

    @Override
    public void onCreate() {
        // Set the minimum heap size for the app first.
        VMRuntime.getRuntime().setMinimumHeapSize(4194304L);
        super.onCreate();

        // Watch the favorites table for changes
        ContentResolver resolver = getContentResolver();
        // Passing true also reports changes to URIs beneath the favorites URI. The observer stays
        // registered until onTerminate.
        resolver.registerContentObserver(LauncherSettings.Favorites.CONTENT_URI,
                true, mFavoritesObserver);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // The flag is set once and never reset, so after a shutdown broadcast every later
        // favorites change is dropped for the rest of the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSystemShuttingDown = true;
            }
        }, filter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Stop watching the favorites table
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(mFavoritesObserver);
    }

    public void setThemeManager(ThemeManager manager) {
        mThemeManager = manager;
    }

    public void setLauncherModel(LauncherModel model) {
        mModel = model;
    }

    public void setIcAdapter(IconCacheDbAdapter adapter) {
        mIcAdapter = adapter;
    }

    public IconCacheDbAdapter getIcAdapter() {
        return mIcAdapter;
    }

    /**
     * setLauncherModel must have run first: with a null model this throws NullPointerException. It
     * returns the same model the favorites observer reloads.
     */
    LauncherModel setLauncher(Launcher launcher) {
        mModel.initialize(launcher);
        return mModel;
    }

    LauncherModel getModel() {
        return mModel;
    }

    public ThemeManager getThemeManager() {
        return mThemeManager;
    }


    /**
     * Created in a field initializer, so its Handler is bound to the looper of the thread
     * constructing the application, and onChange is delivered there.
     */
    private final ContentObserver mFavoritesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mSystemShuttingDown) {
                Log.d("LauncherApplication", "Ignoring favorite change, because the system " +
                        "is shutting down");
                return;
            }
            // Changes that arrive before setLauncherModel are skipped, not queued.
            if (mModel != null) {
                mModel.startLoader(LauncherApplication.this, false);
            }
        }
    };

    boolean mSystemShuttingDown;

}
