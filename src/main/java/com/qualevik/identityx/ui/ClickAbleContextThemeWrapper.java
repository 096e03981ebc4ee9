/*
 * Applies a theme on top of a FragmentActivity and forwards actionListener(View) to that activity.
 * The activity must implement XDialogFragment.ActionDialogListener, or the constructor throws
 * ClassCastException.
 */
package com.qualevik.identityx.ui;

import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.qualevik.vaultx.ui.dialog.XDialogFragment;

public class ClickAbleContextThemeWrapper extends ContextThemeWrapper {
	XDialogFragment.ActionDialogListener actionListener;
	public ClickAbleContextThemeWrapper(FragmentActivity themeActivity,
			int themeRes) {
		super(themeActivity, themeRes);
		actionListener = (XDialogFragment.ActionDialogListener)themeActivity;
	}

	public void actionListener(View v){
		actionListener.actionListener(v);
	}
}
