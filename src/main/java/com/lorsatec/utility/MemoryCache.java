package com.lorsatec.utility;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

    private Map<String,Bitmap> cache= Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10,1.5f,true));
    //current allocated size
    private long currentSize=0;
    //max memory to use for cached images in bytes
    private long maxSize=1000000;

    public MemoryCache(){
        //use 25% of available heap size
        setMaxSize(Runtime.getRuntime().maxMemory()/4);
    }

    public void setMaxSize(long maxSize){
        this.maxSize=maxSize;
        Log.i("MemoryCache", "MemoryCache will use up to " + this.maxSize / 1024. / 1024. + "MB");

    }


}
