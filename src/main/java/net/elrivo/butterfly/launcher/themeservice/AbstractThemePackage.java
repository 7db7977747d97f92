/*
 * Abstract contract for one theme package: check a file, open it, read drawables, colors, strings
 * and icons from it, apply its wallpaper and close it. ThemeManager drives a single instance
 * through isValid, makeInternalBackupFile and openTheme, then applyWallpaper and close, and reuses
 * that instance for the next theme.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;

public abstract class AbstractThemePackage implements Closeable {
	protected AbstractThemePackage() {

	}

	public abstract boolean isOpen();

	/**
	 * Redeclared without IOException, so callers such as ThemeManager can call close without a try
	 * block.
	 */
	public abstract void close();

	public abstract void applyWallpaper();

	/**
	 * Returns one of the theme package's fixed shortcut icons.
	 *
	 * @param i
	 *            : number icon
	 * @return : drawable
	 */
	public abstract Drawable getThemedShortcutFixedIcon(int i);

	public abstract Drawable getThemedSystemIconBack();

	public abstract Drawable[] getThemedAppIcons(ComponentName comp);

	public abstract Drawable getThemedDrawable(String themePackageDrawableName,
			boolean fallbackToDefault);

	/**
	 * Themed drawable lookup for the LiveBack service.
	 */
	public abstract Drawable getThemedDrawableLiveback(
			String themePackageDrawableName, boolean fallbackToDefault,
			boolean liveBack);

	public abstract int getThemedColor(String themePackageColorName)
			throws Resources.NotFoundException;

	public abstract String getThemedString(String themePackageStringName);

	public abstract String getPackageName();

	public abstract boolean openTheme(String filePath, boolean checkMagicWord,
			ThemeManager tm);


	/**
	 * ThemeManager treats a null result as an invalid package; it calls this first with
	 * checkMagicWord true and, if that fails, again with false.
	 */
	public abstract ThemePackageInfo isValid(String filePath,
			boolean checkMagicWord, ThemeManager tm);

	/**
	 * ThemeManager reads 0 as success and passes any other value on as its error code.
	 */
	public abstract int makeInternalBackupFile();

	public abstract ParcelFileDescriptor openResourceFileDescriptor(
			String themePackageResourceName);

}
