/*
 * Static helpers that ask an IThemeService for a named resource inside a theme package and turn
 * the returned file descriptor into either a Drawable or a UTF-8 string. Both methods follow the
 * same path: open a ParcelFileDescriptor through the service, wrap it in an auto-closing input
 * stream, read it fully, then close the stream. A null descriptor means the resource is absent, so
 * the drawable method returns null and the string method returns an empty string. The public
 * constants name an apply-theme action with its extras and a preview-cache action.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ThemeServiceClientHelper {

	public final static String INTENT_APPLY_THEME_ACTION_END = "net.elrivo.butterfly.launcher.action.APPLY_THEME_END";
	public final static String INTENT_APPLY_THEME_EXTRA_THEMEPACKAGE = "themePackage";
	public final static String INTENT_APPLY_THEME_EXTRA_CLIENTTOKEN = "clientToken";
	public final static String INTENT_APPLY_THEME_EXTRA_RESULTCODE = "resultCode";
	public final static String INTENT_START_PREVIEW_CACHE = "net.elrivo.butterfly.launcher.action.START_PREVIEW_CACHE";

	private final static String TAG = "ThemeServiceClientHelper";

	/**
	 * Private constructor so the class is used only through its static methods.
	 */
	private ThemeServiceClientHelper()
	{
	}

	public static Drawable extractDrawable(IThemeService themeService,
			String themePackageName, String drawableName, boolean showDebugMsg) throws RemoteException {
		Drawable ret = null;
		ParcelFileDescriptor pfd = themeService.openResourceFileDescriptor(themePackageName, drawableName);
		if (pfd != null) {
			ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(
					pfd);

			// Returns null when the bytes cannot be decoded as an image, a case only reported
			// through the debug log below.
			ret = Drawable.createFromStream(is, "tmp.9.png");
			if (showDebugMsg) {
				if (ret != null) {
					Log.d(TAG, ret.getClass().getName() + " extracted from "
							+ drawableName);
				} else {
					Log.d(TAG, "Drawable.createFromStream() returned null!! for "+drawableName);
				}
			}

			// Closing the auto-close stream also closes the descriptor; a failure here is logged
			// but the decoded drawable is still returned.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				if(showDebugMsg)
					Log.d(TAG, themePackageName +". "+drawableName + " reading failed");
			}

		} else {
			if (showDebugMsg)
				Log.d(TAG, themePackageName + " have no "
						+ drawableName);
		}

		return ret;

	}

	public static String extractString(IThemeService themeService,
			String themeName, String stringName, boolean showDebugMsg) throws RemoteException {

		// Starts empty so a missing resource yields an empty string rather than null.
		String ret = "";

		ParcelFileDescriptor pfd = themeService.openResourceFileDescriptor(themeName, stringName);

		if(pfd != null)	{

			ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(
					pfd);

			InputStreamReader isr = null;

			StringBuilder sb = new StringBuilder();
			// Each read fills at most 32768 characters, and the loop stops on -1. For example, a
			// 70000-character file needs at least three reads, such as 32768, 32768 and 4464,
			// before the final -1.
			char[] buf = new char[32*1024];
			try {
				isr = new InputStreamReader(is, "utf-8");
				for(;;)	{
					int readcount = isr.read(buf);
					if(-1 == readcount)	{
						break;
					} else {
						sb.append(buf,0,readcount);
					}
				}
			} catch (UnsupportedEncodingException e) {
				// An encoding or read error ends the loop early, and the characters appended
				// before it are still returned.
				if (showDebugMsg) { e.printStackTrace(); }
			} catch (IOException e) {
				if (showDebugMsg) { e.printStackTrace(); }
			}

			if(isr != null)	{
				try {
					isr.close();
				} catch (IOException e) { }
			}

			ret = sb.toString();
			if(showDebugMsg) {
				Log.d(TAG, "'"+ret+"' extracted for '"+stringName+"'");
			}

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				if (showDebugMsg) { e.printStackTrace(); }
			}
		} else {
			// Missing resource: the empty string set above is returned and the service's
			// RemoteException is the only error the caller sees.
			if (showDebugMsg)
			{
				Log.d(TAG, "'"+stringName + "' not found");
			}
		}

		return ret;

	}
}
