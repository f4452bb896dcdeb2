/*
 * Stand-in for the Baidu player view com.baidu.cyberplayer.core.BVideoView (an SDK no registry
 * serves), under the shrunk member names BdVideoPlayback calls: a plain view that plays nothing.
 * BdVideoPlayback is unreachable (ActivityEventList.useBdPlayer is never true).
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

public class BVideoView extends View
{
	/** completion */
	public interface a_2 { void a(); }
	/** prepared */
	public interface c { void b(); }
	/** error */
	public interface d { boolean a(int what, int extra); }
	/** buffering */
	public interface f { void a(int percent); }
	/** info */
	public interface h { boolean b(int what, int extra); }

	public BVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public static void setAK(String key) { }
	public static Bitmap getBitmap() { return null; }

	public void setOnPreparedListener(c l) { }
	public void setOnCompletionListener(a_2 l) { }
	public void setOnErrorListener(d l) { }
	public void setOnInfoListener(h l) { }
	public void setDecodeMode(int mode) { }
	public void setVideoPath(String path) { }
	/** seek */
	public void a(double position) { }
	public void a(boolean wakeLock) { }
	/** isPlaying */
	public boolean a() { return false; }
	/** start, pause, resume, stop */
	public void c() { }
	public void b() { }
	public void d() { }
	public void e() { }
	public int getDuration() { return 0; }
	public int getCurrentPosition() { return 0; }
}
