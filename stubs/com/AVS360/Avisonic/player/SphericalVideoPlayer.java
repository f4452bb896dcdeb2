/*
 * Stand-in for the 360-degree player com.AVS360.Avisonic.player.SphericalVideoPlayer, which no
 * registry serves: a plain TextureView that hands its own surface to the decoder as it is (no
 * spherical rendering), with the members ActivityLiveView and VideoPlayback call.
 */
package com.AVS360.Avisonic.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.io.InputStream;

public class SphericalVideoPlayer extends TextureView {
	private Surface decodeSurface;

	public SphericalVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Reads the lens parameters; the stand-in has no use for them. */
	public void setParameter(InputStream in) throws IOException {
		in.close();
	}

	/** Makes the decode surface and tells the handler (message 1) that it is ready. */
	public void initRenderer(SurfaceTexture texture, int width, int height, Handler handler) {
		decodeSurface = new Surface(texture);
		handler.sendEmptyMessage(1);
	}

	public void releaseRenderer() {
		if (decodeSurface != null) decodeSurface.release();
		decodeSurface = null;
	}

	public Surface getVideoDecodeSurface() {
		return decodeSurface;
	}

	public void setViewportSize(int width, int height) {
	}

	public void setRatio(int ratio) {
	}
}
