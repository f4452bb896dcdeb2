/*
 * A four-digit passcode screen that runs in one of three modes, chosen in onCreate: check the
 * stored PIN before opening the main activity, check the current PIN before changing it, or set a
 * new one. All typing goes into one hidden EditText, and its watcher fills the four visible boxes
 * with a mask character. Once four characters are in, the watcher posts the current pendingStep to
 * stepHandler, which checks or stores the input and moves on to the next step. The stored PIN
 * lives in ActivityMain.pinCode as a flag digit for the checkbox followed by the PIN, and
 * savePinCode writes both to the database row.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.CustomDialogBuilder;

public class ActivityPasscodeLock extends Activity {
    LinearLayout pinLockLayout;
    CheckBox passcodeCheckBox;
    TextView tipsText;

    /**
     * The four visible boxes only show progress: each holds a mask character, and the real digits
     * stay in hiddenInput.
     */
    private EditText[] digitFields = new EditText[4];
    /**
     * Holds the PIN typed in step 3 until step 4 compares the second entry against it.
     */
    private String firstPin = "";
    /**
     * Receives all keyboard input, and its text is what each step reads once four characters are
     * present.
     */
    EditText hiddenInput;
    Button backButton;
    /**
     * The next visible box to mask, from 0 to 4; the delete key moves it back and clearInputs
     * resets it to 0.
     */
    private int digitIndex = 0;
    /**
     * Set by the delete-key listener so that the text change caused by removing a character does
     * not mask another box.
     */
    private boolean ignoreNextChange = false;
    /**
     * Also used as the what of the message posted to stepHandler, so these numbers must match the
     * handler's cases.
     */
    private int pendingStep = 3; // 1=verifyLogin, 2=verifyCurrent, 3=enterNew, 4=confirm

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, and the keyboard forced visible, while the PIN is being entered.
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setContentView(R.layout.passcodelock);
        // Views are bound before setListeners because the listeners and the watcher's constructor
        // use these fields.
        bindViews();
        setListeners();

        // A non-zero value for this extra selects login verification, which hides the checkbox and
        // the back button and, on success, opens ActivityMain.
        int doModeVerify = getIntent().getIntExtra("DO_MODE_VERIFY_toLogin", 0);
        if (doModeVerify != 0) {
            pendingStep = 1;
            tipsText.setText(getText(R.string.pin_lock_verify));
            pinLockLayout.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.GONE);
            setTitle(R.string.pin_lock_verify_title);
        } else if (ActivityMain.pinCode.length() != 0) {
            pendingStep = 2;
            tipsText.setText(getText(R.string.pin_lock_verify));
            pinLockLayout.setVisibility(View.INVISIBLE);
            System.out.println(" onCreate, m_tabPara_pin_code is set");
            if (ActivityMain.pinCode.charAt(0) == '1') {
                // Listeners are already set at this point, so if this changes the box's state, the
                // checkbox listener runs and saves the stored value again.
                passcodeCheckBox.setChecked(true);
            } else {
                passcodeCheckBox.setChecked(false);
            }
        } else {
            pendingStep = 3;
            passcodeCheckBox.setChecked(false);
        }
    }

    private void bindViews() {
        pinLockLayout = (LinearLayout) findViewById(R.id.llPinLockChkBox);
        passcodeCheckBox = (CheckBox) findViewById(R.id.passlock_chk);
        tipsText = (TextView) findViewById(R.id.passlock_tips);
        digitFields[0] = (EditText) findViewById(R.id.passlock_editText1);
        digitFields[1] = (EditText) findViewById(R.id.passlock_editText2);
        digitFields[2] = (EditText) findViewById(R.id.passlock_editText3);
        digitFields[3] = (EditText) findViewById(R.id.passlock_editText4);
        hiddenInput = (EditText) findViewById(R.id.passlock_editTextHide);
        backButton = (Button) findViewById(R.id.passlock_back);
    }

    /**
     * Stores the flag and the PIN as one string, for example true with "1234" gives "11234". It
     * returns false for a null PIN or when the database update throws.
     */
    public static boolean savePinCode(Context paramContext, boolean paramBoolean,
            String paramString) {

        if (paramString == null) {
            return false;
        }

        String str = String.format("%d%s", new Object[] { Integer.valueOf(paramBoolean ? 1 : 0),
                paramString });
        ContentValues localContentValues = new ContentValues();
        // The value is passed through CameraDb.encodeDevId before it is written, while the
        // in-memory copy below is kept unencoded.
        localContentValues.put("pin_code", CameraDb.encodeDevId(str));

        boolean bool = false;
        try {
            CameraDb.updateRow(paramContext, "TabPara", localContentValues,
                    (int) ActivityMain.tabParaId);
            // The in-memory PIN is replaced only after updateRow returns without an exception, so
            // a failed write leaves the old value in place.
            ActivityMain.pinCode = str;
            bool = true;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return bool;
    }

    private void setListeners() {
        backButton.setOnClickListener(backClickListener);

        passcodeCheckBox
                .setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton paramCompoundButton,
                            boolean paramBoolean) {
                        // With no stored PIN there is nothing to update, so toggling the box
                        // before a PIN is set only affects what step 4 will save.
                        if (ActivityMain.pinCode.length() == 0) {
                            return;
                        }
                        // Drops the old flag digit and saves the same PIN under the new checkbox
                        // state, for example "11234" unchecked becomes "01234".
                        String str = ActivityMain.pinCode.substring(1);
                        ActivityPasscodeLock.savePinCode(ActivityPasscodeLock.this, paramBoolean,
                                str);
                    }
                });

        hiddenInput.addTextChangedListener(new PasscodeTextWatcher());

        hiddenInput.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
                // Acts only on the key-down of delete; 0 is KeyEvent.ACTION_DOWN. Returning false
                // lets the EditText still remove the character itself.
                if ((paramInt == KeyEvent.KEYCODE_DEL) && (paramKeyEvent.getAction() == 0)) {
                    digitIndex--;
                    if (digitIndex < 0) {
                        ignoreNextChange = false;
                        digitIndex = 0;
                    } else {
                        // After two digits digitIndex is 2; delete makes it 1, clears box 1 and
                        // sets the flag, so the watcher skips the shrink from two characters to
                        // one.
                        digitFields[digitIndex].setText("");
                        ignoreNextChange = true;
                    }
                }
                return false;
            }
        });

        for (int i = 0; i < 4; i++) {
            digitFields[i].setOnTouchListener(new android.view.View.OnTouchListener() {
                public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                    // Touching any visible box moves focus to the hidden field and forces the
                    // keyboard open. Returning false leaves the touch to the box's normal
                    // handling.
                    hiddenInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(hiddenInput.findFocus(), InputMethodManager.SHOW_FORCED);
                    return false;
                }
            });
        }

    }

    /**
     * Runs 200 ms after the fourth character, using the step passed as what. It reads the hidden
     * field's text, compares or stores it, and clears the inputs for the next entry.
     */
    private Handler stepHandler = new Handler() {
        public void handleMessage(android.os.Message paramAnonymousMessage) {
            switch (paramAnonymousMessage.what) {

            case 1: { // verifyLogin
                String pinInput = hiddenInput.getText().toString();
                // stored value is the lock flag digit followed by the PIN
                if (ActivityMain.pinCode.length() == 0
                        || !ActivityMain.pinCode.substring(1).equals(pinInput)) {
                    clearInputs();
                    ToastUtil.showToast(
                            ActivityPasscodeLock.this,
                            ActivityPasscodeLock.this.getText(R.string.pin_lock_wrong_pin)
                                    .toString());
                    break;
                }
                // hideKeyboardAndFinish already finishes this activity; the main activity is
                // started afterwards with a fade transition.
                hideKeyboardAndFinish();
                Intent localIntent = new Intent(ActivityPasscodeLock.this, ActivityMain.class);
                startActivity(localIntent);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
            }

            case 2: { // verifyCurrent
                String pinInput = hiddenInput.getText().toString();
                if (ActivityMain.pinCode.length() == 0
                        || !ActivityMain.pinCode.substring(1).equals(pinInput)) {
                    clearInputs();
                    new CustomDialogBuilder(ActivityPasscodeLock.this)
                            .setTitle(getText(R.string.tips))
                            .setContent(getText(R.string.pin_lock_wrong_pin))
                            .setLeftButton(getText(R.string.btn_ok), null).show();
                    break;
                }
                // A correct current PIN reveals the checkbox and moves to entering the new PIN.
                tipsText.setText(getText(R.string.pin_lock_enter1));
                pinLockLayout.setVisibility(View.VISIBLE);
                clearInputs();
                pendingStep = 3;
                break;
            }

            case 3: { // enterNew
                tipsText.setText(getText(R.string.pin_lock_enter2));
                firstPin = hiddenInput.getText().toString();
                System.out.println(" m_strPinCodeFirst entered");
                clearInputs();
                pendingStep = 4;
                break;
            }

            case 4: { // confirm
                String confirmPin = hiddenInput.getText().toString();
                if (confirmPin.equals(firstPin)) {
                    boolean checked = passcodeCheckBox.isChecked();
                    // Saves the PIN with the checkbox's current state as the flag digit, then
                    // closes the screen.
                    savePinCode(ActivityPasscodeLock.this, checked, firstPin);
                    System.out.println("Twice PIN code is OK");
                    hideKeyboardAndFinish();
                } else {
                    clearInputs();
                    tipsText.setText(getText(R.string.pin_lock_enter1));
                    // On a mismatch, both entries must be typed again from step 3.
                    pendingStep = 3;
                    new CustomDialogBuilder(ActivityPasscodeLock.this)
                        .setTitle(getText(R.string.tips))
                        .setContent(getText(R.string.pin_lock_dont_match))
                        .setLeftButton(getText(R.string.btn_ok), null).show();
                }
                break;
            }
            }
        }
    };

    public class PasscodeTextWatcher implements TextWatcher {

        /**
         * Built in setListeners after bindViews, so hiddenInput is already bound when focus is
         * requested here.
         */
        public PasscodeTextWatcher() {
            hiddenInput.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable paramEditable) {
            // clearInputs sets the text to empty, and that change lands here and does nothing.
            if (paramEditable.length() == 0) {
                return;
            }
            if (ignoreNextChange) {
                ignoreNextChange = false;
                return;
            }
            int length = paramEditable.toString().length();
            if (length <= 4) {
                // Masks one box per character up to four; longer text masks nothing more.
                digitFields[digitIndex].setText("0");
                digitIndex++;
            }
            // Only an exact length of four starts a step; the 200 ms delay lets the last mask
            // character show before the handler clears the boxes.
            if (length == 4) {
                stepHandler.sendEmptyMessageDelayed(pendingStep, 200L);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1,
                int paramInt2, int paramInt3) {

        }

        @Override
        public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
                int paramInt2, int paramInt3) {

        }

    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View paramAnonymousView) {
            hideKeyboardAndFinish();
        }
    };

    /**
     * Hides the keyboard and switches the window to always-hidden before finishing, overriding the
     * always-visible mode set in onCreate.
     */
    private void hideKeyboardAndFinish() {

        if (hiddenInput != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(hiddenInput.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        finish();
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        if (paramInt == KeyEvent.KEYCODE_BACK) {
            hideKeyboardAndFinish();
        }
        return true;
    };

    private void clearInputs() {
        // digitIndex is reset before the hidden text is cleared; that clear reaches the watcher
        // with length 0 and is ignored.
        digitIndex = 0;
        for (int i = 0; i < 4; i++) {
            digitFields[i].setText("");
        }
        hiddenInput.setText("");
    }
}
