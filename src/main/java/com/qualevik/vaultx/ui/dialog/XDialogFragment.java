/*
 * Builds configurable alert dialogs inside a support-library dialog fragment. Static factories
 * pack resource ids and strings into the argument Bundle, and onCreateDialog reads those keys
 * back, inflates the given layout and sets up the title, message, choice list, progress bar, edit
 * text and buttons. Listeners live in instance fields set by the factories or setters, not in the
 * arguments. Layout button clicks go to the ActionDialogListener, choice-list clicks go to the
 * choice listener, and a back key seen by the dialog makes onDestroy call the EscapeListener.
 * Progress updates are posted through a Handler, and show and dismiss log any exception instead of
 * throwing.
 */
package com.qualevik.vaultx.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.ui.ClickAbleContextThemeWrapper;
import com.zenrivio.personallocker.R;

public class XDialogFragment extends SherlockDialogFragment implements View.OnClickListener,
		DialogInterface.OnClickListener {

	/**
	 * Receives single-choice clicks; it is only consulted when the dialog was built with an items
	 * array.
	 */
	DialogInterface.OnClickListener choiceListener;

	/**
	 * Set only when the arguments carry a progress view id, so null marks a dialog without a
	 * progress bar.
	 */
	ProgressBar mProgress;
	TextView mProgressExplain;

	/**
	 * Receives clicks from the continue, dismiss and left/right layout buttons; those buttons get
	 * a click handler only if this is set before onCreateDialog runs.
	 */
	ActionDialogListener mListener;
	EscapeListener escapeListener;

	/**
	 * Views found by tag in the inflated layout; when the yes button and container both exist,
	 * they stand behind the platform dialog buttons.
	 */
	View vContainer;
	Button vYes, vNo;

	/**
	 * Advanced only by the test worker thread, which stops once it reaches 10000.
	 */
	int mProgressStatus = 0;

	public ActionDialogListener getListener() {
		return mListener;
	}

	public EscapeListener getEscapeListener() {
		return escapeListener;
	}

	public static XDialogFragment newInstanceWithMessage(int titleId,
			int messageId, int layoutId) {

		XDialogFragment frag = new XDialogFragment();

		Bundle args = XDialogFragment.createArguments(titleId, messageId,
				layoutId);
		frag.setArguments(args);

		return frag;
	}

	public static XDialogFragment newInstanceWithMessage(int titleId,
			int messageId, int layoutId, EscapeListener escapeListener) {

		XDialogFragment frag = new XDialogFragment();
		frag.escapeListener = escapeListener;
		Bundle args = XDialogFragment.createArguments(titleId, messageId,
				layoutId);
		frag.setArguments(args);

		return frag;
	}

	public static XDialogFragment newInstanceWithChoice(int titleId,
			int messageId, int itemsId, DialogInterface.OnClickListener choiceListener,
			int layoutId) {

		XDialogFragment frag = new XDialogFragment();
		frag.setChoiceListener(choiceListener);
		Bundle args = XDialogFragment.createArguments(titleId, messageId,
				layoutId);
		args.putInt("items", itemsId);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Resource ids use -1 to mean absent, which is the default onCreateDialog uses when reading
	 * most keys. Other factories add their own keys on top of these three.
	 */
	public static Bundle createArguments(int titleId, int messageId, int layoutId) {
		Bundle args = new Bundle();
		args.putInt("title", titleId);
		args.putInt("layout", layoutId);
		args.putInt("message", messageId);

		return args;
	}

	private void setChoiceListener(DialogInterface.OnClickListener choiceListener) {
		this.choiceListener = choiceListener;
	}

	public interface ActionDialogListener {
		void actionListener(View view);
	}
	
	public interface EscapeListener {
		void escape();
	}

	public static XDialogFragment newInstance(int title, int layoutId,
			int dismissBtnId,
			int continueBtnId, String messageText, String dismissBtnText,
			String continueBtnText, ActionDialogListener actionListener) {

		XDialogFragment frag = new XDialogFragment();
		// The message id is -1 here so onCreateDialog falls through to the messageText string
		// instead of a message resource.
		Bundle args = XDialogFragment.createArguments(title, -1, layoutId);
		frag.setListener(actionListener);
		args.putInt("dismissId", dismissBtnId);
		args.putInt("continueId", continueBtnId);

		args.putString("messageText", messageText);
		args.putString("dismissText", dismissBtnText);
		args.putString("continueText", continueBtnText);

		frag.setArguments(args);

		return frag;
	}

	public void setListener(ActionDialogListener actionListener) {
		mListener = actionListener;
	}

	public void setEscapeListener(EscapeListener escapeListener) {
		this.escapeListener = escapeListener;
	}

	public static XDialogFragment newInstanceWithProgress(int titleId,
			int layoutId, int progressId, EscapeListener escapeListener) {

		XDialogFragment frag = new XDialogFragment();
		frag.setEscapeListener(escapeListener);
		// Progress dialogs pass no message; onCreateDialog skips message setup whenever a progress
		// id is present.
		Bundle args = XDialogFragment.createArguments(titleId, -1, layoutId);
		args.putInt("progress", progressId);
		frag.setArguments(args);

		return frag;
	}

	public static XDialogFragment newInstanceWithMessage(int titleId,
			int messageId, int layoutId,
			int editTextResId, String defaultEditText) {
		XDialogFragment frag = new XDialogFragment();

		Bundle args = XDialogFragment.createArguments(titleId, messageId,
				layoutId);
		// The edit text is prefilled with the default and selects all on focus, so typing replaces
		// the default.
		args.putInt("editTextResId", editTextResId);
		args.putString("defaultEditText", defaultEditText);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Reset on every build so a re-created dialog does not carry an earlier back press into
		// onDestroy.
		isBackClicked = false;
		
		int titleId = getArguments().getInt("titleId", -1);
		int title = getArguments().getInt("title");
		String titleText = getArguments().getString("titleText");
		int message = getArguments().getInt("message", -1);
		int layout = getArguments().getInt("layout");
		int progress = getArguments().getInt("progress", -1);
		int editTextResId = getArguments().getInt("editTextResId", -1);
		String defaultEditText = getArguments().getString("defaultEditText");
		int continueBtnId = getArguments().getInt("continueId", -1);
		
		String continueBtnText = getArguments().getString("continueText");
		int dismissBtnId = getArguments().getInt("dismissId", -1);
		String dismissBtnText = getArguments().getString("dismissText");
		int infoId = getArguments().getInt("infoId",-1);
		String infoText = getArguments().getString("infoText");
		int items = getArguments().getInt("items", -1);
		String messageText = getArguments().getString("messageText");

		// The layout is inflated without a parent, under a device-default dialog theme, and later
		// handed to the builder as its view.
		View dialoglayout = View
				.inflate(
						new ClickAbleContextThemeWrapper(getActivity(),
								android.R.style.Theme_DeviceDefault_Dialog),
						layout, null);

		// When a titleId view is given, the title string resource is also written into that view
		// inside the layout.
		if (titleId != -1) {
			((TextView) dialoglayout.findViewById(titleId))
					.setText(getString(title));
		}
		if (progress != -1) {
			mProgress = ((ProgressBar) dialoglayout.findViewById(progress));
			mProgressExplain = ((TextView) dialoglayout
					.findViewById(R.id.tvProgressExplain));
		}
		if (editTextResId != -1) {
			EditText et = ((EditText) dialoglayout
					.findViewById(editTextResId));
			et.setText(defaultEditText);
			et.setSelectAllOnFocus(true);
		}
		// Only the buttons named in the arguments are made visible and labelled. Each gets this
		// fragment as click handler, which passes the view on to mListener so it can tell the
		// buttons apart by id.
		if (continueBtnId != -1) {
			Button btn = (Button)dialoglayout.findViewById(continueBtnId);
			btn.setVisibility(View.VISIBLE);
			btn.setText(continueBtnText);
			if (mListener != null) {
				btn.setOnClickListener(this);
			}
		}
		if (dismissBtnId != -1) {
			Button btn = (Button)dialoglayout.findViewById(dismissBtnId);
			btn.setVisibility(View.VISIBLE);
			btn.setText(dismissBtnText);
			if (mListener != null) {
				btn.setOnClickListener(this);
			}
		}
		if (infoId!=-1) {
			TextView info = (TextView)dialoglayout.findViewById(infoId);
			info.setText(infoText);
		}

		if (mListener != null) {
			int leftButtonId = getArguments().getInt("leftButtonResId", -1);
			int rightButtonId = getArguments().getInt("rightButtonResId", -1);
			if (leftButtonId != -1) {
				dialoglayout.findViewById(leftButtonId).setOnClickListener(this);
			}
			if (rightButtonId != -1) {
				dialoglayout.findViewById(rightButtonId).setOnClickListener(this);
			}
		}

		vContainer = dialoglayout.findViewWithTag("buttonContainer");
		vYes = (Button) dialoglayout.findViewWithTag("yesButton");
		vNo = (Button) dialoglayout.findViewWithTag("noButton");

		// Returning false from the key listener leaves the back key to normal dialog handling; it
		// only records the press for onDestroy.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						android.R.style.Theme_DeviceDefault_Dialog))
				.setView(dialoglayout)
				.setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							isBackClicked = true;
						}
						return false;
					}
				});

		// When the layout has tagged yes/no buttons, its own button row is hidden and their labels
		// become the platform positive and negative buttons. The null listeners are replaced in
		// onStart.
		if (vYes != null && vContainer != null) {

			if (vContainer != null) {
				vContainer.setVisibility(View.GONE);
			}
			builder.setPositiveButton(vYes.getText(), null);
			builder.setNegativeButton(vNo.getText(), null);
		}

		// A title resource is preferred over titleText; the title key defaults to 0 if missing, so
		// a missing key does not reach the titleText branch.
		if (title != -1) {
			builder.setTitle(title);
		} else if (titleText != null) {
			builder.setTitle(titleText);
		}

		if (items != -1) {
			// Item 0 is preselected, and each tap is routed through onClick(DialogInterface, int)
			// to choiceListener.
			builder.setSingleChoiceItems(items, 0, this);

		}

		// For progress dialogs no message is set; otherwise a message resource wins over
		// messageText, and neither is set if both are absent.
		if (progress != -1) {
			builder.setCancelable(false);
		} else {
			if (message != -1) {
				builder.setMessage(message);
			} else {
				if (messageText != null) {
					builder.setMessage(messageText);
				}
			}
		}
		Dialog dialog = builder.create();
		// Together with setCancelable(false), a tap outside does not close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void actionListener(View view) {
		mListener.actionListener(view);
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so posted progress updates
	 * run there even when setProgress is called from a worker thread.
	 */
	private Handler mHandler = new Handler();

	public void setProgress(int progressValue) {
		if (mProgress != null) {
			// Scales a 0–100 percentage to the bar's range using integer division: with getMax()
			// of 1000 and progressValue 42, value is 1000 / 100 * 42 = 420.
			final int value = mProgress.getMax() / 100 * progressValue;
			mHandler.post(new Runnable() {
				public void run() {					
					mProgress.setProgress(value);
					mProgress.postInvalidate();
				}

			});
		}
	}

	public void setProgressPercentage(int progressValue) {
		setProgress(progressValue);
	}

	@Override
	public void onDestroy() {
		// Escape fires only if the key listener saw a back press during this dialog's life, so a
		// dismiss by button does not trigger it.
		if (escapeListener != null && isBackClicked) {
			escapeListener.escape();
		}
		super.onDestroy();
	}

	//
	// TEST FOR PROGRESS
	//
	int workCount = 0;

	/**
	 * The worker thread calls setProgress roughly once a second with an increasing count until
	 * mProgressStatus reaches 10000.
	 */
	public void testProgress() {
		new Thread(new Runnable() {
			public void run() {
				while (mProgressStatus < 10000) {
					mProgressStatus = testDoWork();

					// Update the progress bar
					setProgress(mProgressStatus);
				}
			}
		}).start();
	}

	protected int testDoWork() {
		try {
			// Sleeps one second per step; an interrupt is printed and the count still advances.
			Thread.sleep(1 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return workCount++;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		try {

			// Committing with state loss allowed lets the dialog be shown after the activity has
			// saved its state without an exception.
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();

		} catch (IllegalStateException e) {
			Log.error(e.getMessage());
		} catch (Exception e) {
			Log.error(e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		mListener.actionListener(v);
	}

	/**
	 * Only acts on dialogs built with a progress id, where mProgressExplain was looked up from the
	 * layout.
	 */
	public void setMessage(int progressExplainNoteResId) {
		if (mProgress != null) {
			mProgressExplain.setText(progressExplainNoteResId);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The listener is a field, so a dialog the framework re-creates has none.
		if (choiceListener != null)
			choiceListener.onClick(dialog, which);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Setting the button listeners here, after the dialog exists, replaces AlertDialog's
		// default handler. A press then no longer closes the dialog automatically; it performs a
		// click on the hidden layout button, whose own listener decides what happens.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	if (vYes != null && vContainer != null) {
			        			vYes.performClick();
			        		}
			            }
			        });
			
			 Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			 negativeButton.setOnClickListener(new View.OnClickListener() {
				 @Override
		            public void onClick(View v) {
					 if (vNo != null && vContainer != null) {
			        			vNo.performClick();
			        		}
					 
		            }
			 });
		}
	}

	
	@Override
	public void dismiss() {
		try {
			// Dismissing with state loss allowed avoids the exception that a dismiss after state
			// save would raise; anything thrown is logged.
			super.dismissAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.error(e.getMessage());
		} catch (Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	/**
	 * Set by the dialog key listener on a back key and read in onDestroy.
	 */
	private boolean isBackClicked = false;
}
