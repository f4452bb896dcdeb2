/*
 * Stand-in for the Vitamio player library (io.vov.vitamio.Vitamio), which no registry serves:
 * its native libraries need no unpacking here, so it always reports itself initialized.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio
{
	public static boolean isInitialized(Context context)
	{
		return true;
	}
}
