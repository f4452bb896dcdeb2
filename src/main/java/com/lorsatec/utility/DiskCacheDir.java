/*
 * Picks a cache directory: a named folder on external storage when it is mounted, otherwise the
 * app's internal cache directory, and creates it if it is missing.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCacheDir {

    private File cacheDir;

    public DiskCacheDir(Context context){
        //Find the dir to save cached images
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            cacheDir=new File(sdDir,"LazyList");
        }
        else
            cacheDir=context.getCacheDir();
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

    }
}
