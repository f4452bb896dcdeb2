/*
 * Stand-in for Vitamio's io.vov.vitamio.widget.VideoView: the platform android.widget.VideoView
 * with Vitamio's seekTo(long) and completion listener type.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

/**
 * Platform VideoView whose completion callback receives null, unlike Vitamio, which passes its
 * player.
 */
public class VideoView extends android.widget.VideoView
{
	public VideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void seekTo(long msec)
	{
		super.seekTo((int) msec);
	}

	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l)
	{
		super.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp)
			{
				l.onCompletion(null);
			}
		});
	}
}
