/*
 * Keeps a folder of extracted theme previews in step with the theme archives on external storage,
 * doing all the work in onCreate and then stopping itself. Each scan in findJobTodo compares the
 * sorted name lists of both folders. An archive ending in .thm becomes an extract job when its
 * same-named preview folder is absent, or empty while the archive has preview entries. A preview
 * folder with no matching archive becomes a removal job. onCreate runs the extract queue, then the
 * removal queue, and scans again until nothing is found; mDoneJobs, shared by scan and run loop,
 * stops a job being queued twice.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class ThemePreviewCacheService extends Service {


    public static final String ACTION = "net.elrivo.butterfly.launcher.themeservice.ThemePreviewCacheService";

    private static final String TAG = "ThemePreviewCacheService";
    private static final boolean DEBUG = true;

    private static final int BUFFER_SIZE = 64 * 1024;
    private static final String THM_FOLDER_PATH = Environment.getExternalStorageDirectory()
            + "/themelauncher/themes";
    private static final String PREVIEW_FOLDER_PATH = Environment.getExternalStorageDirectory()
            + "/themelauncher/previews";

    /**
     * Any archive entry whose full path contains this text counts as a preview file.
     */
    private static final String CACHE_SEARCH_KEYWORD = "preview";
    /**
     * Theme archives are matched by this suffix, and a preview folder named ocean pairs with the
     * archive ocean.thm.
     */
    private static final String PREVIEW_THM_EXT = ".thm";

    private Queue<File> mRemoveJobs = null;
    private Queue<File> mExtractJobs = null;
    /** Jobs already run once in this service run; they are not queued again. */
    private final Set<File> mDoneJobs = new HashSet<File>();

    private boolean mLoop = true;

    public ThemePreviewCacheService() {
        mRemoveJobs = new LinkedList<File>();
        mExtractJobs = new LinkedList<File>();
    }

    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() called");
        /* we assume that this service can't be binded */
        return null;
    }

    /**
     * Scans and runs jobs until a scan finds none. Each job runs at most once per service run, so
     * a failed extraction or removal is not retried until the service starts again.
     */
    public void onCreate() {
        // Service lifecycle callbacks run on the main thread, so every scan and extraction round
        // below finishes before onCreate returns.
        super.onCreate();


        //loop until find all jobs done
        labelWhile:
        while (mLoop) {

            //find jobs to do newly and assign jobs
            try {
                findJobTodo();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "found job E = " + mExtractJobs.size() + " | R = " + mRemoveJobs.size());

            // The loop ends here rather than through mLoop: once a scan finds no new extract or
            // removal job, the service stops.
            if (mExtractJobs.size() == 0 && mRemoveJobs.size() == 0) {
                break;
            }


            //do jobs synchronously
            File job;

            while ((job = mExtractJobs.poll()) != null) {
                extractCachesNotCopied(job);
                // Recording the archive keeps the next scan from queueing it again. Without this,
                // an archive whose extraction leaves its folder empty would be queued in every
                // round and the loop would never end.
                mDoneJobs.add(job);
            }

            while ((job = mRemoveJobs.poll()) != null) {
                deleteDirectoryRecursive(job);
                mDoneJobs.add(job);
            }


        } // loop while

        Log.d(TAG, "Service stopSelf()");
        stopSelf();
    }



    /**
     * Find jobs to do, including remove & extract jobs
     */
    private void findJobTodo() throws IOException {

        ThemePackegeFilenameFilter thmNameFilter = new ThemePackegeFilenameFilter();
        CacheFolderFilenameFilter cacheNameFilter = new CacheFolderFilenameFilter();

        final File thm_dir = new File(THM_FOLDER_PATH);
        final File cache_dir = new File(PREVIEW_FOLDER_PATH);
        // Missing folders would give null lists.
        thm_dir.mkdirs();
        cache_dir.mkdirs();

        final File[] prev_thm_list = thm_dir.listFiles(thmNameFilter);
        final File[] cache_list = cache_dir.listFiles(cacheNameFilter);

        // Plain name lists are sorted so binarySearch can look names up; the theme list holds
        // every name in the folder, not only .thm files.
        final String[] cache_str_list = cache_dir.list();
        final String[] thm_str_list = thm_dir.list();
        if (prev_thm_list == null || cache_list == null || cache_str_list == null || thm_str_list == null) {
            return;
        }

        Arrays.sort(cache_str_list);
        Arrays.sort(thm_str_list);

        for (File thm : prev_thm_list) {
                if (mDoneJobs.contains(thm)) continue;

                //check if thm file's preview does not exist
                String name = thm.getName().substring(0, thm.getName().lastIndexOf('.'));
                // The archive name without its last extension is looked up among preview folder
                // names; for example ocean.thm searches for ocean.
                int idx = Arrays.binarySearch(cache_str_list, name);
                if (idx >=0){
                    File fl = new File(PREVIEW_FOLDER_PATH + File.separator + cache_str_list[idx]);

                    // An existing but empty folder is queued only if the archive opens and has
                    // preview entries; a non-empty folder counts as already extracted and is
                    // skipped.
                    if (fl.list().length == 0) {
                        try {
                            ZipFile thmFile = new ZipFile(thm, 1,
                                    getDrmKey());

                            ZipEntry[] entries;
                            entries = searchEntry(thmFile, CACHE_SEARCH_KEYWORD);

                            if(entries.length == 0) {
                                Log.d(TAG,"THM file("+ thm.getName() + ") doesn't have preview caches");
                                continue;
                            }

                        } catch (IOException e) {
                            // An archive that can't be read is not tried again.
                            e.printStackTrace();
                            continue;
                        }
                    }
                    else{
                        continue;
                    }

                }

                // Reached when no preview folder exists at all, or when the empty-folder checks
                // passed; in the first case the archive is not opened before queueing.
                if (DEBUG)
                    Log.d(TAG, "Found Extract job :" + thm.getName());
                mExtractJobs.offer(thm);

        }

        for (File cache : cache_list) {
            String name = cache.getName();

            // A preview entry, a folder or file not starting with a dot, is removable when the
            // sorted theme names lack its name plus .thm.
            int idx = Arrays.binarySearch(thm_str_list, name + PREVIEW_THM_EXT);

            if (idx < 0 && !mDoneJobs.contains(cache)) {
                if (DEBUG)
                    Log.d(TAG, "Found Clearing job :" + cache.getName());

                mRemoveJobs.offer(cache);
            }
        }

    }

    /**
     * Extract jobs
     */
    private void extractCachesNotCopied(File thm) {
        if(DEBUG)
            Log.d(TAG,"extractCachesNotCopied() thm.getName() = " + thm.getName() );

        // The archive path is rebuilt from the base name and the .thm suffix, so it names the same
        // file as thm.
        String name = thm.getName().substring(0, thm.getName().lastIndexOf('.'));
        String cache_theme_path = PREVIEW_FOLDER_PATH + File.separator + name;

        // The folder is created before the archive is opened. A failed or empty extraction
        // therefore still leaves an empty folder, which a later scan sees as empty rather than
        // missing.
        new File(cache_theme_path).mkdirs();

        String path = THM_FOLDER_PATH + File.separator + name + PREVIEW_THM_EXT;

        try {
            ZipFile thmFile = new ZipFile(new File(path), 1,
                    getDrmKey());

            ZipEntry[] entries;
            entries = searchEntry(thmFile,CACHE_SEARCH_KEYWORD);

            Log.d(TAG,"searchEntry count = " + entries.length);
            if(entries.length == 0) {
                mExtractJobs.remove(thm);
            }
            extractCacheFiles(cache_theme_path, thmFile, entries);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects, in archive order, every entry whose full path contains searchName; an archive with
     * no match gives an empty array.
     */
    private ZipEntry[] searchEntry(ZipFile thmFile, String searchName){
        final Enumeration<? extends ZipEntry> enumeration = thmFile.entries();
        final ArrayList<ZipEntry> tmpEntry = new ArrayList<ZipEntry>();

        ZipEntry entry;
        String entName;
        while(enumeration.hasMoreElements()){
            entry = enumeration.nextElement();
            entName = entry.getName();
            if(entName.contains(searchName))
                tmpEntry.add(entry);
        }
        ZipEntry[] retEntris = tmpEntry.toArray(new ZipEntry[tmpEntry.size()]);
        return retEntris;
    }

    /**
     * Deletes depth first, since a folder can only be deleted once it is empty; a plain file is
     * deleted directly. The return value reports only whether deletePath itself was removed.
     */
    private boolean deleteDirectoryRecursive(File deletePath) {
        if(DEBUG)
            Log.d(TAG,"deleteDirectoryRecursive() Dir = " + deletePath.getPath());
        if ( deletePath.isDirectory() ) {
            final File[] files = deletePath.listFiles();
            for(File file : files) {
                if(file.isDirectory())
                    deleteDirectoryRecursive(file);
                else
                    file.delete();
            }
        }

        return deletePath.delete();
    }

    private void extractCacheFiles(String unzipPath, ZipFile thmFile,
                                   ZipEntry[] entrys) {
        // A failing entry is logged and skipped; the loop goes on with the rest.
        final int length = entrys.length;
        InputStream is = null;
        OutputStream os = null;

        for (int i = 0; i < length; i++) {
            final ZipEntry entry = entrys[i];
            Log.d(TAG,"extractCacheFiles() Thm = " + thmFile.getName() + " Entry = " + entry.getName());
            // Keeps only the last path segment, without its separator. Entries are flattened
            // into one folder, so equal base names from different directories overwrite each
            // other.
            final String fileName = entry.getName().substring(entry.getName().lastIndexOf(File.separator) + 1, entry.getName().length());
            try {
                is = thmFile.getInputStream(entry);
                os = new BufferedOutputStream(new FileOutputStream(unzipPath
                        + File.separator + fileName));


                copyInputStream(is, os);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed and reset to null in each iteration, so the next entry
                // starts with fresh streams and none is closed twice.
                if (null != is) {
                    closeFileHelper(is);
                    is = null;
                }

                if (null != os) {
                    closeFileHelper(os);
                    os = null;
                }
            }
        }
    }

    /**
     * The key is the bytes of the device's ANDROID_ID in the default charset, and both the scan
     * and the extraction open archives with it; the literal is used only when that ID is null.
     */
    private byte[] getDrmKey() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if(id == null) id = "themelauncher"; // fallback case if the android id is unavailable
        return id.getBytes();
    }

    private void copyInputStream(InputStream in, OutputStream out)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int len;

        // read returns -1 at end of stream, which ends the loop; a zero-length read writes nothing
        // and the loop continues.
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
    }

    private void closeFileHelper(Closeable file) {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implementation of FilenameFilter for getting THM file list
     */
    private class ThemePackegeFilenameFilter implements FilenameFilter{

        /**
         * The suffix match is case-sensitive, so a name ending in .THM is not listed.
         */
        public boolean accept(File dir, String filename) {
            return filename.endsWith(PREVIEW_THM_EXT);
        }
    }

    private class CacheFolderFilenameFilter implements FilenameFilter{

        /**
         * Dot-prefixed names are left out of the cleanup scan, so such entries in the preview
         * folder are never removed.
         */
        public boolean accept(File dir, String filename) {
            return !filename.startsWith(".");
        }
    }
}
