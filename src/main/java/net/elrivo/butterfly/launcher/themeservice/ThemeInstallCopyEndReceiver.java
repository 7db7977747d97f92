/*
 * Starts the theme preview cache service when the ordered install-copy broadcast arrives with an
 * OK result and external storage is mounted.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

/**
 * 테마 복사가 끝났을 때 ThemePreviewCacheService를 구동하는 브로드캐스트리시버
 *
 */
public class ThemeInstallCopyEndReceiver extends BroadcastReceiver {

	private static final boolean DEBUG = true;

	private static final String TAG = "ThemeInstallCopyEndReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only RESULT_OK proceeds. Setting RESULT_CANCELED right after means a later receiver that
		// runs this same check skips the start.
		if (getResultCode() != Activity.RESULT_OK) {
			if (DEBUG) Log.d(TAG, "ignoring start preview cache intent");
			return;
		}
		setResultCode(Activity.RESULT_CANCELED);
		// Without mounted external storage the service is not started, and the result stays
		// cancelled.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (DEBUG) {
                Log.d(TAG, "SDCard mount state : " + Environment.getExternalStorageState());
                Log.d(TAG, "SDCard missing. Service ignored.");
            }
			return;
		}
		Intent i = new Intent(context, ThemePreviewCacheService.class);
		i.setAction("net.elrivo.butterfly.launcher.themeservice.ThemePreviewCacheService");
		context.startService(i);
	}
}
