package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowEnvironment;

import net.elrivo.butterfly.launcher.themeservice.ThemeManager;

/**
 * Test themes: .thm files written as the theme store writes them, a zip scrambled with the key of
 * the run's device, in the external storage's themes folder.
 */
public final class Themes {

    public static final File SDCARD = Paths.get("target", "sdcard").toAbsolutePath().toFile();

    /**
     * One mounted external storage for the whole run (the theme classes keep its paths in
     * statics), emptied of themes.
     */
    public static void sdcard() {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the device's free space, which a theme's copy into the launcher's storage needs
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        delete(new File(SDCARD, "themelauncher"));
        new File(SDCARD, "themelauncher/themes").mkdirs();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    /** A PNG of one colour. */
    public static byte[] png(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes themes/NAME.thm: theme_info.xml with the label and version, then the entries given as
     * path, bytes pairs.
     */
    public static File write(Context context, String name, String label, String versionName,
            Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("theme_info.xml"));
            zip.write(("<theme><theme-name>" + label + "</theme-name><versionName>" + versionName
                    + "</versionName><theme-description>" + label + " colours</theme-description></theme>")
                    .getBytes("UTF-8"));
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        byte[] data = bytes.toByteArray();
        byte[] key = new ThemeManager(context).getDrmKey();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        File file = new File(SDCARD, "themelauncher/themes/" + name + ".thm");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private Themes() {
    }
}
