/*
 * Bound service stub: onBind returns null, so binding clients receive no interface.
 */
package net.elrivo.butterfly.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IconService extends Service {

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
