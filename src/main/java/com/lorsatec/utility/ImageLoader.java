/*
 * Builds image-loading state: a memory cache, a disk cache directory, a map from each ImageView to
 * a string, and a five-thread pool.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    MemoryCache memoryCache=new MemoryCache();
    DiskCacheDir fileCache;
    /**
     * Weak keys let views that are no longer used drop out of the map; the synchronized wrapper
     * serializes access from several threads.
     */
    private Map<ImageView, String> imageViews= Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private int defaultImageResId = 0;

    ExecutorService executorService;

    public ImageLoader(Context context, int resId){
        fileCache=new DiskCacheDir(context);
        defaultImageResId = resId;
        executorService=Executors.newFixedThreadPool(5);
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread creating this object, so
     * construct it on the UI thread.
     */
    Handler handler=new Handler();//handler to display images in UI thread



}
