/*
 * Resolves and manages the app's storage locations: it computes the database, temp and cache
 * directories, deletes old temp and cache trees, caches bitmaps with optional JSON sidecar files,
 * and turns content, file and document URIs into local file paths. Directory paths come from a
 * Context held in a static field, so setContext or init must run before any path getter. Most
 * directories hang off getOurDir, which prefers writable external app storage and falls back to
 * internal files storage. The URI helpers use only the Context passed to them, not the static one.
 */
package com.ixralor.goods;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Class is used for work with files storage (path constants hardcoded here)
 */
public class storageManager {

    private final static String TAG = "storageManager";

    static final logger.incLogger s_incLog = new logger.incLogger();

    // all just cached here
    private static String s_dbdir;
    /**
     * Cached absolute paths stay null until their reset method runs. getDBDir and getTempDir
     * recompute them when the cached directory no longer exists on disk.
     */
    private static String s_tempdir;
    private static String s_cachedir;
    /**
     * Every path method dereferences this field, so calling one before setContext or init throws a
     * NullPointerException.
     */
    private static Context s_ctx;

    static void setContext(Context context) {
        s_ctx = context;
    }

    static void init(Context context) {
        // Order matters here. On the first run the cached temp and cache paths are null, so the
        // reset calls delete nothing and only compute the paths. delDirectories then removes those
        // freshly computed trees, so each init starts with no temp or cache directory.
        s_ctx = context;
        resetTempDir();
        resetDBDir();
        resetCacheDir();
        delDirectories();

    }

    // all folder names start with File.separator! (so it is very easy to use this string constants)
    static final String DIR_TEMP_EXT = File.separator + "temp";
    static final String DIR_TEMP_INT = File.separator + "temp";
    static final String DIR_TEMP_PERSISTENT = File.separator + "temp_pers";

    /** Returns true if Ext storage is mounted, either with read/write or with read-only access */
    static boolean isExternalStorageAvailable() {
        // Unlike isExternalStorageWritable, this also accepts a read-only mount.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Returns true if Ext storage is available and it is mounted with read/write access (writable) */
    static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable, so a read-only mount returns false here. Every
        // call logs the state, including the calls made by getOurDir.
        boolean ok = (Environment.MEDIA_MOUNTED).equals(state);
        logger.d(String.format("Ext storage state: %s", state), info.DEBUG_STORMGR_OURDIR);
        return ok;
    }

    static String getDBDir() {

        if (util.isStrNotEmpty(s_dbdir) && new File(s_dbdir).exists()) // we have cached file AND file exist
            return s_dbdir;
        else { // reset cached and create if not exist
            // A cached path whose directory was deleted is recomputed here, and resetDBDir also
            // tries to recreate the directory.
            resetDBDir();
            return s_dbdir;
        }
    }

    static String getTempDir() {
        if (util.isStrNotEmpty(s_tempdir) && new File(s_tempdir).exists()) // we have cached file AND file exist
            return s_tempdir;
        else { // reset cached
            // Unlike the database branch, this only recomputes the path and does not create the
            // directory. getTempOutputMediaFile creates it on demand.
            resetTempDir();
            return s_tempdir;
        }
    }

    static String getCacheDir() {
        // This is the context's internal cache directory, not s_cachedir. Cached bitmaps and their
        // JSON sidecars are stored here, so delCacheDir, which targets s_cachedir, does not remove
        // them.
        return s_ctx.getCacheDir().toString();
    }

    /**
     * It is common directory for all our needs
     */
    static String getOurDir() {
        String path;
        // The external files directory is used only when storage is mounted read/write and the
        // platform returns a directory. Otherwise the internal files directory is used.
        if (isExternalStorageWritable() && s_ctx.getExternalFilesDir(null) != null) {
            // succes ret
            path = s_ctx.getExternalFilesDir(null).getAbsolutePath();

            // debug it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // On KitKat and later this logs every external files directory, one per storage
                // volume. It is for debugging only and does not affect the returned path.
                File[] files = s_ctx.getExternalFilesDirs(null);
                for (int i = 0; files.length  > i; i++) {
                    logger.d(String.format(" EXT STG %d: %s", i, files[i]), info.DEBUG_STORMGR_OURDIR);
                }
            }
        }
        else { // fallback path
            path = s_ctx.getFilesDir().getAbsolutePath();
        }
        return path;
    }

    static String getTempDirPersistent() {
        // Returns the same internal cache directory as getCacheDir, so the persistent temp files
        // sit beside the cached bitmaps.
        return s_ctx.getCacheDir().toString();
    }

    static final String FILE_TEMP_PERSISTENT1 = "tempf1";
    static final String FILE_TEMP_PERSISTENT2 = "tempf2";

    static File getTempFilePersistent1() {
       File tempFile = new File(getTempDirPersistent() + File.separator + FILE_TEMP_PERSISTENT1);
        try {
            // createNewFile returns false for an existing file, and that result is ignored.
            // Earlier content therefore survives, and every call returns the same File. Only an
            // IOException produces null.
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            tempFile = null;
        }
        return tempFile;
    }

    static File getTempFilePersistent2() {
        File tempFile = new File(getTempDirPersistent() + File.separator + FILE_TEMP_PERSISTENT2);
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            tempFile = null;
        }
        return tempFile;
    }

    static void resetDBDir() {
        // The path is "<getOurDir>/db" and is created with mkdirs. The outcome is recorded as a
        // key/value diagnostic entry through the exception handler's sender.
        s_dbdir = getOurDir() + File.separator + "db";
        contextManager.getActivity();
        if (util.isStrNotEmpty(s_dbdir)) {
            File file = new File(s_dbdir);
            boolean ok = file.exists();
            if (!ok)
                ok = file.mkdirs();
            // If the directory still does not exist after mkdirs, three more creation attempts are
            // made and their results recorded: the path with a trailing separator, a "dummy"
            // subdirectory, and a "dummy" plain file.
            if (!file.exists()){

                global.exceptionHandler.HockeySender.addInfo("database directory exists after create", "false");

                String tmp = s_dbdir + File.separator;
                String dmy = s_dbdir + File.separator + "dummy";

                boolean ok2 = new File(tmp).mkdirs(); // ends with SEPARATOR
                boolean ok3 = new File(dmy).mkdirs(); // try to create a dummy dir inside

                boolean ok4 = false;
                try {
                    // The file uses the same path as the dummy directory just attempted. It can
                    // only be created if that mkdirs left nothing at this path.
                    ok4 = new File(dmy).createNewFile(); // try to create file instead dir

                } catch(Exception e) {
                    global.exceptionHandler.HockeySender.addInfo("database directory create dummy exception", e.toString());
                    // An exception here is both recorded as diagnostic info and reported through
                    // protocol.sendError.
                    protocol.sendError(null, "EXCEPTION DURING CREATE DUMMY FOR DB DIR", e.toString());
                }

                global.exceptionHandler.HockeySender.addInfo("database directory created with slash", String.valueOf(ok2));
                global.exceptionHandler.HockeySender.addInfo("database directory created with slash dummy", String.valueOf(ok3));
                global.exceptionHandler.HockeySender.addInfo("database directory created dummy", String.valueOf(ok4));

            }
            global.exceptionHandler.HockeySender.addInfo("database directory created or exists", String.valueOf(ok));
        }
    }

    static void resetTempDir() {
        // delete old dir
        if (s_tempdir != null && new File(s_tempdir).exists()) {
            boolean res = delTempDir();
            logger.d(String.format("Temp directory %s deleted: %s", s_tempdir, res ? "yes" : "no"), info.DEBUG_STORMGR_TEMPSTORAGE);
        }
        // create new own dir
        s_tempdir = getOurDir() + File.separator + "temp";
    }

    static void resetCacheDir() {

        // Deletes the previously cached cache tree, then stores "<getOurDir>/cache" without
        // creating it.
        if (s_cachedir != null && new File(s_cachedir).exists()) {
            boolean res = delCacheDir();
            logger.d(String.format("Cache directory %s deleted: %s", s_cachedir, res ? "yes" : "no"), info.DEBUG_STORMGR_CACHESTORAGE);
        }

        s_cachedir = getOurDir() + File.separator + "cache";
    }

    public static String getDatabaseDir() {
        // Unlike getDBDir, this recomputes only when no path is cached. A cached path whose
        // directory was removed is returned as it is.
        if (util.isStrNotEmpty(s_dbdir) == false)
            resetDBDir();
        return s_dbdir;
    }

    public static File getTempOutputMediaFile(){

        String tempDir = getTempDir();
        logger.d(String.format("Temp directory: %s", tempDir), info.DEBUG_STORMGR_TEMPSTORAGE);
        File mediaStorageDir = new File(tempDir);

        if (!mediaStorageDir.exists()) {
            // If the temp directory cannot be created, null is returned. Callers must handle that
            // case.
            if (!mediaStorageDir.mkdirs()) {
                logger.e("Failed to create temp directory: " + mediaStorageDir);
                return null;
            }
        }

        // The name follows the local-time pattern yyyyMMdd_HHmmss with no extension. Two calls
        // within the same second return the same, already existing file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fullPath = mediaStorageDir.getPath() + File.separator + timeStamp;

        File mediaFile = new File(fullPath);
        if (!mediaFile.exists()){
            try {
                // If creation fails, the error is logged but the File object is still returned.
                mediaFile.createNewFile();
            } catch (IOException e) {
                logger.e("Failed to create file: " + fullPath);
                e.printStackTrace();
            }
        }
        return mediaFile;
    }


    static boolean delCacheDir() {
        return delRecursive(s_cachedir);
    }

    static boolean delTempDir() {
        return delRecursive(s_tempdir);
    }

    static void delDirectories() {
        delCacheDir();
        delTempDir();
    }
    // returns true if the given file or directory itself was deleted
    static boolean delRecursive(String path) {
        boolean ok = false;
        if (util.isStrNotEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    // Children are deleted depth-first because File.delete removes only empty
                    // directories. Their individual results are ignored, so the return value
                    // reflects only the top-level path.
                    for (File child : file.listFiles())
                        delRecursive(child.getAbsolutePath());
                }
                ok = file.delete();
                // The path is logged even when the delete failed.
                logger.v(String.format("FILE DELETED: %s", path),true);
            }
        }
        return ok;
    }

    static void getBitmapCached(interfaces.interfaceFileConsumer cons, String cacheKey) {
        // The consumer is handed the bitmap file name first and the JSON sidecar name second. A
        // null consumer or an empty key does nothing.
        if (cons != null && util.isStrNotEmpty(cacheKey)) {
            util.readFileAndNotify(cons, getCachedBitmapFilename(cacheKey)); // bitmap
            util.readFileAndNotify(cons, getCachedBitmapJsonFilename(cacheKey)); // json
        }
    }

    static boolean cacheBitmap(Bitmap bitmap, JSONObject json, String cacheKey, interfaces.interfaceCacheListener cacheListener) {
        boolean ok = false;
        // A null bitmap or an empty key calls onCacheFailed and returns false. Failures while
        // creating or opening the file return false without calling the listener.
        if (bitmap != null && util.isStrNotEmpty(cacheKey)) {
            File cacheBitmap = new File(getCachedBitmapFilename(cacheKey));

            if (cacheBitmap.exists())
                cacheBitmap.delete();

            boolean res = false;
            try {
                new File(cacheBitmap.getParent()).mkdirs();
                res = cacheBitmap.createNewFile(); // create dirs and this file
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!res)
                return false;

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(cacheBitmap.getAbsoluteFile());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            // The bitmap is written as JPEG at quality 90 under the ".kb" name, even though the
            // key is arbitrary.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Success is set and the listener notified once the bitmap is written, before the
            // sidecar is written. The sidecar write does not affect the returned value.
            ok = true;
            if (cacheListener != null)
                cacheListener.onCacheOk(cacheBitmap.getAbsolutePath());

            if (json != null) {
                // The sidecar holds Base64 (DEFAULT flags, which wrap lines) of json.toString()
                // encoded in the platform default charset. Readers must decode the Base64 before
                // parsing the JSON.
                byte[] b64 = Base64.encode(json.toString().getBytes(), Base64.DEFAULT);
                util.writeToFile(getCachedBitmapJsonFilename(cacheKey), b64);
            }
        }
        else
            if (cacheListener != null)
                cacheListener.onCacheFailed();
        return ok;
    }

    static boolean deleteCachedBitmap(String cacheKey) {
        boolean ok = false;
        if (util.isStrNotEmpty(cacheKey)) {
            File cacheBitmap = getCachedBitmapFile(cacheKey);
            File cacheJson = getCachedBitmapJsonFile(cacheKey);

            // The returned value comes from the last delete attempted. When both files exist, it
            // reflects only the JSON sidecar's deletion.
            if (cacheBitmap.exists())
                ok = cacheBitmap.delete();
            if (cacheJson.exists())
                ok = cacheJson.delete();
        }
        return ok;
    }

    public static final String CACHE_BITMAP_EXTENSION = "kb";
    public static final String CACHE_BITMAP_JSON_EXTENSION = "kj";

    static File getCachedBitmapFile(String cacheKey) {
        return new File(getCachedBitmapFilename(cacheKey));
    }

    static File getCachedBitmapJsonFile(String cacheKey) {
        return new File(getCachedBitmapJsonFilename(cacheKey));
    }


    static String getCachedBitmapFilename(String cacheKey) {
        // For example, the key "abc" maps to "<getCacheDir>/abc.kb" for the bitmap and
        // "<getCacheDir>/abc.kj" for its JSON. The key is not sanitised, so separators inside it
        // become subdirectories.
        return getCacheDir() + File.separator + cacheKey + "." + CACHE_BITMAP_EXTENSION;
    }

    static String getCachedBitmapJsonFilename(String cacheKey) {
        return getCacheDir() + File.separator + cacheKey + "." + CACHE_BITMAP_JSON_EXTENSION;
    }

    static String getUriRealPath(Context ctx, Uri uri) {
        String res;
        // KitKat (API 19) and later use the document-aware resolver. Older versions query the URI
        // directly for its data column.
        if (isAboveKitKat())
            res = getUriRealPathAboveKitkat(ctx, uri);
        else
            res = getImageRealPath(ctx.getContentResolver(), uri, null);
        return res;
    }
    static String getUriRealPathAboveKitkat(Context ctx, Uri uri) {

        // The empty string is the result for a null context or URI, and for any URI that no branch
        // below resolves.
        String ret = "";

        if( ctx != null && uri != null) {

            if(isContentUri(uri) && !isDocumentUri(ctx, uri)) {
                // For a plain content URI from this photos authority, the last path segment is
                // returned without a query. Any other plain content URI is queried for its data
                // column.
                if(isGooglePhotoDoc(uri.getAuthority())) {
                    ret = uri.getLastPathSegment();
                }else {
                    ret = getImageRealPath(ctx.getContentResolver(), uri, null);
                }
            }else if(isFileUri(uri)) {
                ret = uri.getPath();
            }else if(isDocumentUri(ctx, uri)) {

                // Get uri related document id.
                String documentId = DocumentsContract.getDocumentId(uri);

                // Get uri authority.
                String uriAuthority = uri.getAuthority();

                if(isMediaDoc(uriAuthority)) {
                    // Media document ids have the form "type:id", e.g. "image:42" queries the
                    // images table with _ID = 42. An unrecognised type falls back to the images
                    // table. An id without exactly one colon leaves the result empty.
                    String idArr[] = documentId.split(":");
                    if(idArr.length == 2) {
                        // First item is document type.
                        String docType = idArr[0];

                        // Second item is document real id.
                        String realDocId = idArr[1];

                        // Get content uri by document type.
                        Uri mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        if("image".equals(docType)) {
                            mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }else if("video".equals(docType)) {
                            mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        }else if("audio".equals(docType)) {
                            mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        // Get where clause with real document id.
                        String whereClause = MediaStore.Images.Media._ID + " = ?";

                        ret = getImageRealPath(ctx.getContentResolver(), mediaContentUri, whereClause, new String[] { realDocId });
                    }

                }else if(isDownloadDoc(uriAuthority)) {
                    // Build download uri.
                    Uri downloadUri = Uri.parse("content://downloads/public_downloads");

                    // Append download document id at uri end.
                    Uri downloadUriAppendId = ContentUris.withAppendedId(downloadUri, Long.valueOf(documentId));

                    ret = getImageRealPath(ctx.getContentResolver(), downloadUriAppendId, null);
                }else if(isExternalStoreDoc(uriAuthority)) {
                    String idArr[] = documentId.split(":");
                    if(idArr.length == 2) {
                        // First item is external storage type.
                        String storageType = idArr[0];

                        // Second item is external storage relative path.
                        String storageRelativePath = idArr[1];

                        // For example, "primary:DCIM/a.jpg" becomes the external storage root +
                        // "/DCIM/a.jpg". Ids for other storage volumes leave the result empty.
                        if("primary".equalsIgnoreCase(storageType)) {
                            ret = Environment.getExternalStorageDirectory() + "/" + storageRelativePath;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /* Check whether current android os version is bigger than kitkat or not. */
    static boolean isAboveKitKat() {
        boolean ret = false;
        // Despite the name, KitKat itself also returns true.
        ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        return ret;
    }

    /* Check whether this uri represent a document or not. */
    static boolean isDocumentUri(Context ctx, Uri uri) {
        boolean ret = false;
        if(ctx != null && uri != null) {
            ret = DocumentsContract.isDocumentUri(ctx, uri);
        }
        return ret;
    }

    /* Check whether this uri is a content uri or not.
     *  content uri like content://media/external/images/media/1302716
     *  */
    static boolean isContentUri(Uri uri) {
        boolean ret = false;
        if(uri != null) {
            String uriSchema = uri.getScheme();
            if("content".equalsIgnoreCase(uriSchema)) {
                ret = true;
            }
        }
        return ret;
    }

    /* Check whether this uri is a file uri or not.
     *  file uri like file:///storage/41B7-12F1/DCIM/Camera/IMG_20180211_095139.jpg
     * */
    static boolean isFileUri(Uri uri) {
        boolean ret = false;
        if(uri != null) {
            String uriSchema = uri.getScheme();
            if("file".equalsIgnoreCase(uriSchema)) {
                ret = true;
            }
        }
        return ret;
    }


    /* Check whether this document is provided by ExternalStorageProvider. */
    static boolean isExternalStoreDoc(String uriAuthority) {
        boolean ret = false;

        if("com.android.externalstorage.documents".equals(uriAuthority)) {
            ret = true;
        }

        return ret;
    }

    /* Check whether this document is provided by DownloadsProvider. */
    static boolean isDownloadDoc(String uriAuthority) {
        boolean ret = false;

        if("com.android.providers.downloads.documents".equals(uriAuthority)) {
            ret = true;
        }

        return ret;
    }

    /* Check whether this document is provided by MediaProvider. */
    static boolean isMediaDoc(String uriAuthority) {
        boolean ret = false;

        if("com.android.providers.media.documents".equals(uriAuthority)) {
            ret = true;
        }

        return ret;
    }

    /* Check whether this document is provided by google photos. */
    static boolean isGooglePhotoDoc(String uriAuthority) {
        boolean ret = false;

        if("com.google.android.apps.photos.content".equals(uriAuthority)) {
            ret = true;
        }

        return ret;
    }

    /* Return uri represented document file real local path.*/
    static String getImageRealPath(ContentResolver contentResolver, Uri uri, String whereClause) {
        return getImageRealPath(contentResolver, uri, whereClause, null);
    }

    private static String getImageRealPath(ContentResolver contentResolver, Uri uri, String whereClause, String[] whereArgs) {
        String ret = "";

        // Query the uri with condition.
        Cursor cursor = contentResolver.query(uri, null, whereClause, whereArgs, null);

        if(cursor != null) {
            boolean moveToFirst = cursor.moveToFirst();
            if(moveToFirst) {

                // Get columns name by uri type.
                String columnName = MediaStore.Images.Media.DATA;

                // All three MediaStore DATA constants name the same _data column, so every branch
                // queries that one column.
                if( uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI ) {
                    columnName = MediaStore.Images.Media.DATA;
                }else if( uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ) {
                    columnName = MediaStore.Audio.Media.DATA;
                }else if( uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI ) {
                    columnName = MediaStore.Video.Media.DATA;
                }

                // Get column index.
                int imageColumnIndex = cursor.getColumnIndex(columnName);

                // If the provider has no such column, column 0 is read instead, whatever it holds.
                if(imageColumnIndex == -1)
                    imageColumnIndex = 0;

                // Get column value which is the uri related file local path.
                ret = cursor.getString(imageColumnIndex);
            }
            cursor.close();
        }

        return ret;
    }
}
