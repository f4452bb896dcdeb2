/*
 * Receives audio and video data with index, length and timestamp, plus snapshot bitmaps.
 */
package com.velvalia;

import android.graphics.Bitmap;

public interface MediaCallback
{
	public void onAudioData(int index, Object object, int length, int timestamp);
	public void onVideoData(int index, Object object, int length, int timestamp);
	public void onSnapshot(Bitmap bitmap, Object object);
}
