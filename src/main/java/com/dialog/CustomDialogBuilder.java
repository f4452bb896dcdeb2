package com.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenor.security.gcm.R;

/**
 * Custom dialog builder.
 */
public class CustomDialogBuilder implements OnCancelListener {
	/**
	 * The dialog is created up front so that its inflater and window exist before show(). The
	 * content view is attached to it only in show().
	 */
	private AlertDialog dialog;
	private View contentView;
	
	/**
	 * Left button listener.
	 */
	private OnClickListener leftListener;
	
	/**
	 * Right button listener.
	 */
	private OnClickListener rightListener;
	
	/**
	 * Left button hold text view.
	 */
	private TextView leftText;
	
	/**
	 * Right button hold text view.
	 */
	private TextView rightText;
	
	/**
	 * Left button hold icon.
	 */
	private ImageView leftIcon;
	
	/**
	 * Right button hold icon.
	 */
	private ImageView rightIcon;
	
	/**
	 * Creates instance of custom dialog builder.
	 * @param context the context.
	 */
	public CustomDialogBuilder(Context context) {
		dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
		// The layout is inflated with no parent, so the root's layout_ attributes in the XML are
		// not applied. The view is handed to the dialog in show().
		contentView = dialog.getLayoutInflater().inflate(R.layout.custom_dialog, null);
		leftText = (TextView) contentView.findViewById(R.id.leftTextView);
		leftIcon = (ImageView) contentView.findViewById(R.id.leftImageView);
		rightText = (TextView) contentView.findViewById(R.id.rightTextView);
		rightIcon = (ImageView) contentView.findViewById(R.id.rightImageView);
	}
	
	/**
	 * Set dialog title.
	 * @param title dialog title.
	 * @return the builder.
	 */
	public CustomDialogBuilder setTitle(CharSequence title) {
		final TextView titleTV = (TextView) contentView.findViewById(R.id.title);
		titleTV.setText(title);
		return this;
	}
	
	/**
	 * Set dialog title icon resource.
	 * @param resource icon resource to be applied.
	 * @return the builder.
	 */
	public CustomDialogBuilder setTitleIcon(int resource) {
		ImageView titleIconView = (ImageView) contentView.findViewById(R.id.titleIcon);
		titleIconView.setImageResource(resource);
		return this;
	}
	
	/**
	 * Set dialog content.
	 * @param content dialog content.
	 * @return the builder.
	 */
	public CustomDialogBuilder setContent(CharSequence content) {
		final TextView contentTV = (TextView) contentView.findViewById(R.id.content);
		// A missing content view makes this call a no-op instead of throwing.
		if (contentTV != null) {
			contentTV.setText(content);
		}
		return this;
	}
	
	/**
	 * Set dialog content view.
	 * @param customView dialog content.
	 * @return the builder.
	 */
	public CustomDialogBuilder setCustomView(View customView) {
		final LinearLayout contentLayout = (LinearLayout) contentView.findViewById(R.id.contentLayout);
		// Hiding the text content layout means a later setContent() call has no visible effect.
		contentLayout.setVisibility(View.GONE);
		final FrameLayout container = (FrameLayout) contentView.findViewById(R.id.customContent);
		// Each call adds another child to the container. Calling this twice stacks two views in
		// the same frame.
		container.addView(customView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return this;
	}
	
	/**
	 * Set dialog's left button text.
	 * @param leftButtonText left button text resource.
	 * @param listener listener to be performed on button touch.
	 * @return the builder.
	 */
	public CustomDialogBuilder setLeftButton(CharSequence leftButtonText, OnClickListener listener) {
		return applyLeftButton(leftButtonText, listener, true);
	}
	
	/**
	 * Set dialog's left button text.
	 * @param leftButtonText left button text resource.
	 * @param listener listener to be performed on button touch.
	 * @param dismissAfterClick indicates if the dialog should be dismissed after touch event has been processed.
	 * @return the builder.
	 */
	public CustomDialogBuilder setLeftButton(CharSequence leftButtonText, OnClickListener listener, boolean dismissAfterClick) {
		return applyLeftButton(leftButtonText, listener, dismissAfterClick);
	}
	
	/**
	 * Set dialog's left button icon.
	 * @param leftButtonIcon left button icon resource.
	 * @param listener listener to be performed on button touch.
	 * @return the builder.
	 */
	public CustomDialogBuilder setLeftButton(int leftButtonIcon, OnClickListener listener) {
		return applyLeftButton(Integer.valueOf(leftButtonIcon), listener, true);
	}
	
	/**
	 * Apply left button specification.
	 * @param leftButtonContent left button drawable or string.
	 * @param listener listener to be performed on button touch.
	 * @param dismiss indicates if the dialog should be dismissed after clicking is processed.
	 * @return the builder.
	 */
	private CustomDialogBuilder applyLeftButton(Object leftButtonContent, OnClickListener listener, boolean dismiss) {
		// The listener is kept in a field and read at click time. A later call for the same button
		// replaces the earlier listener without adding a second handler.
		leftListener = listener;
		// An Integer is treated as a drawable resource id and a CharSequence as label text. Any
		// other type changes only the listener and the dismiss flag.
		if (leftButtonContent instanceof CharSequence) {
			leftText.setText((CharSequence) leftButtonContent);
		} else if (leftButtonContent instanceof Integer) {
			leftIcon.setImageResource((Integer) leftButtonContent);
		}
		final LinearLayout leftButtonLayout = (LinearLayout) contentView.findViewById(R.id.leftButtonLayout);
		// Set dismiss after click flag.
		leftButtonLayout.setTag(Boolean.valueOf(listener == null ? true : dismiss));
		leftButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (leftListener != null) {
					// The listener runs before the dismiss. It can still read dialog views at that
					// point.
					leftListener.onClick(v);
				}
				// Dismiss if flag is true.
				if ((Boolean) v.getTag()) {
					dialog.dismiss();
				}
			}
		});
		return this;
	}
	
	/**
	 * Set dialog's right button text.
	 * @param rightButtonText right button text resource.
	 * @param listener listener to be performed on button touch.
	 * @return the builder.
	 */
	public CustomDialogBuilder setRightButton(CharSequence rightButtonText, OnClickListener listener) {
		return applyRightButton(rightButtonText, listener, true);
	}
	
	/**
	 * Set dialog's right button text.
	 * @param rightButtonText right button text resource.
	 * @param listener listener to be performed on button touch.
	 * @param dismissAfterClick indicates if the dialog should be dismissed after touch event has been processed.
	 * @return the builder.
	 */
	public CustomDialogBuilder setRightButton(CharSequence rightButtonText, OnClickListener listener, boolean dismissAfterClick) {
		return applyRightButton(rightButtonText, listener, dismissAfterClick);
	}
	
	/**
	 * Set dialog's right button icon resource.
	 * @param rightButtonIcon right button icon resource.
	 * @param listener listener to be performed on button touch.
	 * @return the builder.
	 */
	public CustomDialogBuilder setRightButton(int rightButtonIcon, OnClickListener listener) {
		return applyRightButton(Integer.valueOf(rightButtonIcon), listener, true);
	}
	
	/**
	 * Set dialog's right button icon resource.
	 * @param rightButtonIcon right button icon resource.
	 * @param listener listener to be performed on button touch.
	 * @param dismissAfterClick indicates if the dialog should be dismissed after touch event has been processed.
	 * @return the builder.
	 */
	public CustomDialogBuilder setRightButton(int rightButtonIcon, OnClickListener listener, boolean dismissAfterClick) {
		return applyRightButton(Integer.valueOf(rightButtonIcon), listener, dismissAfterClick);
	}
	
	/**
	 * Apply right button specification.
	 * @param rightButtonContent right button resources content or drawable resource.
	 * @param listener listener to be performed on button touch.
	 * @param dismiss indicates if the dialog should be dismissed after touch event had being processed.
	 * @return the builder.
	 */
	private CustomDialogBuilder applyRightButton(Object rightButtonContent, OnClickListener listener, boolean dismiss) {
		// This is read at click time, so the last call for the right button wins.
		rightListener = listener;
		if (rightButtonContent instanceof CharSequence) {
			rightText.setText((CharSequence) rightButtonContent);
		} else if (rightButtonContent instanceof Integer) {
			rightIcon.setImageResource((Integer) rightButtonContent);
		}
		final LinearLayout rightButtonLayout = (LinearLayout) contentView.findViewById(R.id.rightButtonLayout);
		// Set dismiss after click flag.
		rightButtonLayout.setTag(Boolean.valueOf(listener == null ? true : dismiss));
		rightButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rightListener != null) {
					rightListener.onClick(v);
				}
				// Dismiss if flag is true.
				if ((Boolean) v.getTag()) {
					dialog.dismiss();
				}
			}
		});
		return this;
	}
	
	/**
	 * Sets that the right button should or shouldn't be enabled.
	 * @param enabled indicates that the button should be enabled. 
	 * @return the builder.
	 */
	public CustomDialogBuilder setRightButtonEnabled(boolean enabled) {
		final LinearLayout rightButtonLayout = (LinearLayout) contentView.findViewById(R.id.rightButtonLayout);
		// Disabling the layout stops it from receiving clicks. Its text and icon are left as they
		// are.
		rightButtonLayout.setEnabled(enabled);
		return this;
	}
	
	/**
	 * Set that is the dialog cancelable.
	 * @param cancelable indicates if the dialog could be cancelable.
	 * @return the builder.
	 */
	public CustomDialogBuilder setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}
	
	/**
	 * Set that is the dialog cancelable by tapping outside.
	 * @param canceledOnTouchOutsideFlag indicates if the dialog could be cancelable by tapping outside.
	 * @return the builder.
	 */
	public CustomDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutsideFlag) {
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutsideFlag);
		return this;
	}
	
	/**
	 * Set dialog to the window. Should be called last to show dialog and finish operation.
	 * @return the builder.
	 */
	public CustomDialogBuilder show () {
		// Empty title and buttons are detected from the current view state. Setters called after
		// show() are not re-checked, and a hidden part stays hidden.
		hideEmptyTitle();
		layoutButtons();
		// setView must come before dialog.show(). AlertDialog builds its content when it is first
		// shown.
		dialog.setView(contentView);
		dialog.show();
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// This dismisses the dialog when a cancel reaches this builder as a listener.
		this.dialog.dismiss();
	}
	
	/**
	 * Gets layout inflater, specific for this dialog.
	 * @return the dialog's layout inflater.
	 */
	public LayoutInflater getLayoutInflater() {
		return dialog.getLayoutInflater();
	}
	
	/**
	 * Tells if the dialog is showing.
	 * @return true while the dialog is showing.
	 */
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	/**
	 * Dismisses dialog
	 */
	public void dismiss() {
		dialog.dismiss();
	}
	
	/**
	 * Sets the dialog's on cancelation listener.
	 * @param onCancelListener alistener to be preformed on cancel event.
	 */
	public void setOnCancelListener(OnCancelListener onCancelListener) {
		dialog.setOnCancelListener(onCancelListener);
	}
	
	/**
	 * Sets the dialog's on dismiss listener.
	 * @param onDismissListener a listener to be performed on dismiss event.
	 */
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		dialog.setOnDismissListener(onDismissListener);
	}
	
	/**
	 * Gets the dialog's window.
	 * @return the dialog's window.
	 */
	public Window getWindow() {
		return dialog.getWindow();
	}
	
	/**
	 * The whole title row is hidden only when both the text and the icon are unset.
	 */
	private void hideEmptyTitle() {
		if (isTitleEmpty()) {
			final LinearLayout titleLayout = (LinearLayout) contentView.findViewById(R.id.titleLayout);
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	private boolean isTitleEmpty() {
		final TextView title = (TextView) contentView.findViewById(R.id.title);
		final ImageView titleIcon = (ImageView) contentView.findViewById(R.id.titleIcon);
		// A title counts as empty only when it has no text and no icon drawable. Setting either
		// one keeps the row visible.
		return title.getText().equals("") && titleIcon.getDrawable() == null;
	}
	
	/**
	 * Allign button content and set layouts.
	 */
	private void layoutButtons() {
		// Both results are taken before any view is hidden. The hide steps below do not change
		// text or drawables.
		final boolean leftEmpty = isLeftButtonEmpty();
		final boolean rightEmpty = isRightButtonEmpty();
		final LinearLayout buttonLayout = (LinearLayout) contentView.findViewById(R.id.buttonLayout);
		
		// Hide button layout if both buttons are empty.
		if (leftEmpty && rightEmpty) {
			buttonLayout.setVisibility(View.GONE);
			return;
		}
		
		// Hide empty buttons;
		hideEmptyLeftButton();
		hideEmptyRightButton();
		
		// Make the shorter button's layout height fill parent.
		if (leftText.getText().length() > rightText.getText().length()) {
			LinearLayout rightButtonLayout = (LinearLayout) contentView.findViewById(R.id.rightButtonLayout);
			LayoutParams lp = rightButtonLayout.getLayoutParams();
			// Filling the parent height makes the shorter label's button match the taller one.
			// Example: left "Cancel" (6) and right "OK" (2) give the right layout FILL_PARENT.
			lp.height = LayoutParams.FILL_PARENT;
			rightButtonLayout.setLayoutParams(lp);
		} else {
			LinearLayout leftButtonLayout = (LinearLayout) contentView.findViewById(R.id.leftButtonLayout);
			LayoutParams lp = leftButtonLayout.getLayoutParams();
			lp.height = LayoutParams.FILL_PARENT;
			leftButtonLayout.setLayoutParams(lp);
		}
	}
	
	private void hideEmptyLeftButton() {
		if (isLeftButtonEmpty()) {
			// When either button is empty the shared divider is hidden too, so a single button
			// shows no separator.
			LinearLayout leftButtonLayout = (LinearLayout) contentView.findViewById(R.id.leftButtonLayout);
			leftButtonLayout.setVisibility(View.GONE);
			View divider = contentView.findViewById(R.id.buttonDivider);
			divider.setVisibility(View.GONE);
		}
		// Text and icon are hidden separately, so a button with only an icon keeps no blank text
		// slot.
		if (isLeftTextEmpty()) {
			leftText.setVisibility(View.GONE);
		}
		if (isLeftIconEmpty()) {
			leftIcon.setVisibility(View.GONE);
		}
	}
	
	private void hideEmptyRightButton() {
		if (isRightButtonEmpty()) {
			LinearLayout rightButtonLayout = (LinearLayout) contentView.findViewById(R.id.rightButtonLayout);
			rightButtonLayout.setVisibility(View.GONE);
			View divider = contentView.findViewById(R.id.buttonDivider);
			divider.setVisibility(View.GONE);
		}
		if (isRightTextEmpty()) {
			rightText.setVisibility(View.GONE);
		}	
		if (isRightIconEmpty()) {
			rightIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Text counts as empty only when it equals "". A label of spaces counts as present.
	 */
	private boolean isLeftTextEmpty() {
		return leftText.getText().equals("");
	}
	private boolean isLeftIconEmpty() {
		return leftIcon.getDrawable() == null;
	}
	private boolean isLeftButtonEmpty() {
		return isLeftTextEmpty() && isLeftIconEmpty();
	}
	
	private boolean isRightTextEmpty() {
		return rightText.getText().equals("");
	}
	private boolean isRightIconEmpty() {
		return rightIcon.getDrawable() == null;
	}
	private boolean isRightButtonEmpty() {
		return isRightTextEmpty() && isRightIconEmpty();
	}
}
