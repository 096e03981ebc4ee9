/*
 * Provides a spinning progress dialog with an optional message as a dialog fragment. setBusy(true)
 * does not show anything itself: it returns a new BusyIndicator whose arguments (message, layout,
 * cancelable) are read by onCreateDialog once the caller shows it. setBusy(false) dismisses the
 * dialog that this instance built. show and dismiss tolerate state loss and log exceptions instead
 * of throwing them.
 */
package com.qualevik.vaultx.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.qualevik.identityx.api.util.Log;
import com.zenrivio.personallocker.R;

public class BusyIndicator extends SherlockDialogFragment {

	/**
	 * builder and dialog are set only by this instance's onCreateDialog, and clearDialogs drops
	 * them on detach, on cancel, or on setBusy(false).
	 */
	private AlertDialog.Builder builder;
	private AlertDialog dialog;

	@Override
	public void onDetach() {
		super.onDetach();
		clearDialogs();
	}

	private void clearDialogs() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
		builder = null;
	}

	public BusyIndicator setBusy(boolean busy) {
		return this.setBusy(busy, R.string.please_wait_loading_text);
	}

	public BusyIndicator setBusy(boolean busy, int message) {
		// Indicators created through setBusy are never cancelable and use the refresh_screen
		// layout.
		return this.onSetBusy(busy, message, false, R.layout.refresh_screen);
	}

	private BusyIndicator onSetBusy(boolean busy, int message,
			boolean cancelable, int layout) {

		// The result is null when busy is false, so callers who chain on it must check for null.
		BusyIndicator retBusyIndicator = null;
		if (busy) {
			if (dialog != null) {
				dialog.dismiss(); // Kill old one.
			}
			retBusyIndicator = new BusyIndicator();

			Bundle args = new Bundle();
			args.putInt("message", message);
			args.putInt("layout", layout);
			args.putBoolean("cancelable", cancelable);
			retBusyIndicator.setArguments(args);
		} else {
			if (dialog != null) {
				clearDialogs();
			}
		}
		return retBusyIndicator;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int message = getArguments().getInt("message");
		int layout = getArguments().getInt("layout");
		boolean cancelable = getArguments().getBoolean("cancelable", false);

		builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_DeviceDefault_Dialog));
		
		// Pick the correct layout.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// A zero layout argument falls back to refresh_screen.
		if (layout == 0) {
			layout = R.layout.refresh_screen;
		}
		View view = inflater.inflate(layout, null);
		builder.setView(view);

		// Update the message if there is one.
		if (message != 0) {
			TextView messageView = (TextView) view.findViewById(R.id.message);
			if (messageView != null) {
				messageView.setText(message);
			}
		}

		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotate_fast_infinite);
		// The layout must contain R.id.refresh; without it img is null and startAnimation throws.
		ImageView img = (ImageView) view.findViewById(R.id.refresh);
		img.startAnimation(animation);

		dialog = builder.create();
		// Cancelling clears the fields, so a later setBusy(false) finds no dialog and does
		// nothing.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				clearDialogs();
			}
		});
		dialog.setCancelable(cancelable);
		// Touching outside never dismisses the dialog, even when it is cancelable.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public void show(FragmentManager fragmentmanager, String tag) {
		try {
			FragmentTransaction ft = fragmentmanager.beginTransaction();
			ft.add(this, tag);
			// A state-loss commit still adds the fragment after the activity has saved its state,
			// where a normal commit would throw IllegalStateException; any failure is logged and
			// nothing is shown.
			ft.commitAllowingStateLoss();
		} catch(IllegalStateException e) {
			Log.error(e.getMessage());
		} catch(Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	@Override
	public void dismiss() {
		// Worker threads dismiss too: the dismissal runs on the main thread, so it never lands
		// while the main thread is still adding the indicator.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					dismiss();
				}
			});
			return;
		}
		try {
			// A state-loss dismissal works after state has been saved; failures are logged rather
			// than thrown.
			super.dismissAllowingStateLoss();
		} catch(IllegalStateException e) {
			Log.error(e.getMessage());
		} catch(Exception e) {
			Log.error(e.getMessage());
		}
	}	
}
