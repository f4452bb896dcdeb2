/*
 * Builds a light-themed alert dialog whose whole body is an inflated progress layout: a spinner
 * tinted with a fixed color and a text line showing the given message.
 */
package com.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenor.security.gcm.R;

/**
 * Loading dialog.
 */
public class LoadingDialog extends AlertDialog {
	
	/**
	 * Loading dialog.
	 * @param context Context of this object
	 * @param content Content of this object
	 */
	public LoadingDialog(Context context, String content) {
		super(context, AlertDialog.THEME_HOLO_LIGHT);
		
		final View wholeView = getLayoutInflater().inflate(R.layout.custom_progress_dialog, null);
		setView(wholeView);
		ProgressBar pb = (ProgressBar) wholeView.findViewById(R.id.progressBar);
		// MULTIPLY blends the color with the drawable's own pixels, so its shape and transparency
		// are kept.
		pb.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
		TextView textView = (TextView) wholeView.findViewById(R.id.content);
		textView.setText(content);
	}
}
