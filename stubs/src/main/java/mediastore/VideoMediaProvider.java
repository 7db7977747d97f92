package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Stand-in for the device's media provider (authority "media"), a program outside the launcher:
 * it serves the MediaStore video rows of the real files in the Movies folder of the external
 * storage (NAME.mp4, ids by name order), and as a video's thumbnail the picture NAME.png beside
 * it. What VideoListActivity queries and shows.
 */
public class VideoMediaProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File[] videos() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .listFiles((dir, name) -> name.endsWith(".mp4"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static File thumbnail(File video) {
        return new File(video.getParent(), video.getName().replace(".mp4", ".png"));
    }

    /**
     * Unlike the platform's media provider, this query ignores the uri, selection, selectionArgs
     * and sortOrder: every call gives all .mp4 files in name order, with ids 1, 2 and so on in
     * that order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (projection == null) {
            projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, "resolution" };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] videos = videos();
        for (int i = 0; i < videos.length; i++) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbnail(videos[i]).getPath(), size);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                case MediaStore.Video.Media._ID: row[c] = i + 1; break;
                case MediaStore.Video.Media.DATA: row[c] = videos[i].getPath(); break;
                case MediaStore.Video.Media.DISPLAY_NAME: row[c] = videos[i].getName(); break;
                case MediaStore.Video.Media.SIZE: row[c] = videos[i].length(); break;
                case "resolution": row[c] = size.outWidth + "x" + size.outHeight; break;
                default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * A video's thumbnail, as ContentResolver.loadThumbnail asks for it.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        int index = (int) ContentUris.parseId(uri) - 1;
        File[] videos = videos();
        if (index < 0 || index >= videos.length || !thumbnail(videos[index]).exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        File png = thumbnail(videos[index]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY),
                0, png.length());
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    /**
     * Writes throw here, while the platform's media provider accepts inserts, updates and deletes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
