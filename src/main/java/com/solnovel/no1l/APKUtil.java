package com.solnovel.no1l;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class APKUtil {

    /**
     * The folder of the given name in the app's disk cache: the external cache where external
     * storage is mounted or can't be removed, the internal cache otherwise.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()
                ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(cacheDir, uniqueName);
    }
}
