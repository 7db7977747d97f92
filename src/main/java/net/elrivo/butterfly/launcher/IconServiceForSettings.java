/*
 * Service stub with an empty constructor; onBind returns null, so binding clients get no
 * interface.
 */
package net.elrivo.butterfly.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IconServiceForSettings extends Service {

    public IconServiceForSettings() {
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
}
