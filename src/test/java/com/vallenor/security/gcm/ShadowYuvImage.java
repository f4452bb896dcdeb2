package com.vallenor.security.gcm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host fix: Robolectric has no native YuvImage.compressToJpeg, which the QR scan screen uses for the picture of the
 * code it read. This one writes the image's brightness (its Y plane) as a grey JPEG. Registered in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject YuvImage image;

	@Implementation
	protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
		Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < r.height(); y++)
			for (int x = 0; x < r.width(); x++) {
				int v = image.getYuvData()[(r.top + y) * image.getWidth() + r.left + x] & 255;
				b.setPixel(x, y, Color.rgb(v, v, v));
			}
		return b.compress(Bitmap.CompressFormat.JPEG, quality, out);
	}
}
