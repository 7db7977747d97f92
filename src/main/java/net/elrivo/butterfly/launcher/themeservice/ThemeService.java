/*
 * A service holding a ThemeManager field whose onBind returns null, so clients can start it but
 * never bind to it.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


public class ThemeService extends Service {

    private static final String TAG = "ThemeService";
    private static final boolean DEBUG = true;

    private ThemeManager mThemeManager;

    public IBinder onBind(Intent intent) {
        return null;
    }
}
