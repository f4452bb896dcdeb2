/*
 * Stand-in for Vitamio's io.vov.vitamio.MediaPlayer: only the completion callback the app uses;
 * playing is done by android.media.MediaPlayer under widget.VideoView.
 */
package io.vov.vitamio;

public class MediaPlayer
{
	public interface OnCompletionListener
	{
		void onCompletion(MediaPlayer mp);
	}
}
