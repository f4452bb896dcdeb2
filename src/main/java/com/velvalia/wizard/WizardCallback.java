package com.velvalia.wizard;

import android.os.Bundle;

// Receives wizard page actions; the action code is stored in the bundle under "action"
public interface WizardCallback {

	/**
	 * Every caller puts an int under "action". Action 4 also carries the chosen list position
	 * under "index".
	 */
	public void onAction(Bundle bundle);
}
