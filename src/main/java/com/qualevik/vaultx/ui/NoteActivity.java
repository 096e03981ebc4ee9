/*
 * Edits a text note and saves it to the vault. onCreate loads the note's metadata from the launch
 * extras, or from the bundle retained across a configuration change. It fills the editor from a
 * file on first creation, or from the saved text otherwise. Saving an existing note (non-null id)
 * calls updateNote at once. A new note goes through a name dialog and then a security-level dialog
 * before addNote. VaultStore callbacks then clear the busy indicator, show transfer progress, show
 * error dialogs or close the screen.
 */
package com.qualevik.vaultx.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.qualevik.api.Helper;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultListener;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.api.businessobjects.VaultUserAuditSummaries;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import roboguice.inject.InjectView;

public class NoteActivity extends AuthenticationActivity implements
 XDialogFragment.ActionDialogListener, VaultListener, ActionMapper.ActionRunner, XDialogFragment.EscapeListener, VaultUIUtils.DialogClickListener {

	private final String TAG = "NoteActivity";
	public boolean isConfigurationChange = false;
	@InjectView(R.id.etNoteContent)
	EditText etNoteContent;
	String title;
	String id;
	String parentId;
	String trust;
	String noteContent;
	private Bundle bundle;
	String folder;
	String file;
	private BusyIndicator busyIndicator;
	VaultStore vaultStore;
	XDialogFragment noteNameFragment;
	XDialogFragment securityLevelFragment;
	XDialogFragment progressFragment;
	VaultUIUtils infoDialog;
	VaultUIUtils dialogErrorFileExists;
	VaultUIUtils accountChangedActionDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		// The retained bundle comes from onRetainCustomNonConfigurationInstance, so after a
		// rotation it wins over the intent extras and keeps the typed text and the chosen title.
		if (getLastCustomNonConfigurationInstance() != null) {

			bundle = (Bundle) getLastCustomNonConfigurationInstance();
		} else {
			bundle = getIntent().getExtras();
		}

		parentId = (String) bundle.get("ParentId");
		folder = (String) bundle.get("Folder");
		file = (String) bundle.get("File");
		title = (String) bundle.get("Title");
		id = (String) bundle.get("Id");
		trust = (String) bundle.get("Trust");

		// The file is read only on first creation, when savedInstanceState is null. On recreation
		// the text comes from the "savedNotes" entry instead, so unsaved edits are not replaced by
		// the file's contents.
		if (folder != null && file != null && savedInstanceState == null) {
			noteContent = readFromFile(folder, file);
			etNoteContent.setText(noteContent);
		} else if (bundle != null) {
			noteContent = bundle.getString("savedNotes");
			etNoteContent.setText(noteContent);
		}

		// Registering as listener routes the store's callbacks (vaultChanged, vaultFileUploaded,
		// vaultError, vaultTransferProgress and others) back to this activity.
		vaultStore = VaultStoreFactory.getVaultStore(getApplicationContext());
		vaultStore.setListener(this);

		// The fragment manager restores shown dialog fragments after recreation. Looking them up
		// by the same tags passed to show() re-points these fields at the live instances, so later
		// dismiss() and getDialog().findViewById calls reach the visible dialogs.
		if (getSupportFragmentManager() != null) {
			noteNameFragment = (XDialogFragment) getSupportFragmentManager()
					.findFragmentByTag("noteNameFragment");
			securityLevelFragment = (XDialogFragment) getSupportFragmentManager()
					.findFragmentByTag("securityLevelFragment");
			progressFragment = (XDialogFragment) getSupportFragmentManager()
					.findFragmentByTag("progressFragment");

			dialogErrorFileExists = (VaultUIUtils) getSupportFragmentManager()
					.findFragmentByTag("dialogErrorFileExists");
			accountChangedActionDialog = (VaultUIUtils) getSupportFragmentManager()
					.findFragmentByTag("accountChangedActionDialog");
			busyIndicator = (BusyIndicator) getSupportFragmentManager()
					.findFragmentByTag("loadingDialog");
			infoDialog = (VaultUIUtils) getSupportFragmentManager()
					.findFragmentByTag("infoDialog");

		}
		Log.d(TAG,
				"VaultUIUtils - NOTE ACTIVITY onCreate - "
						+ getSupportFragmentManager().findFragmentByTag(
								"dialogErrorFileExists"));

	}

	@Override
	public void actionListener(View view) {
		// Button clicks are dispatched by view id into execute, the same entry point that
		// ActionMapper drives.
		this.execute(view.getId());
	}

	@Override
	public void execute(int actionId) {
		// With a null id the save starts the new-note chain: btnSaveNoteData opens the name
		// dialog, btnSaveNoteName opens the security dialog, and btnSaveSecurityLevel calls
		// addNote. With an id, the note is updated at once, keeping its current title and trust.
		if (actionId == R.id.btnSaveNoteData) {
			// handle save note button
			noteContent = etNoteContent.getText().toString();
			etNoteContent.setEnabled(true);
			if (id == null) {
				// create new note
				noteNameFragment = XDialogFragment
						.newInstanceWithMessage(R.string.note_name_title,
								R.string.note_name_instructions,
								R.layout.dialog_note_name, this);
				noteNameFragment.show(getSupportFragmentManager(),
						"noteNameFragment");
			} else {
				// update existing note
				final byte[] bytes = noteContent.getBytes();
				final VaultItem note = VaultItem.createItem(id, parentId, title,
						"NOTE", bytes.length, trust);
				vaultStore.updateNote(note, bytes);
				busyIndicator = new BusyIndicator().setBusy(true,
						R.string.clickSaveNoteData);
				busyIndicator.show(getSupportFragmentManager(), "loadingDialog");

			}

		} else if (actionId == R.id.btnSaveNoteName) {
			// handle save note name button
			EditText etNoteTitle = (EditText) noteNameFragment.getDialog()
					.findViewById(R.id.etNoteName);

			// On an invalid name only a toast is shown and the name dialog stays open, so the user
			// can correct it and press save again.
			if (FileUtils.isValidFileName(etNoteTitle.getText().toString(), -1)) {
				title = etNoteTitle.getText().toString();
				securityLevelFragment = XDialogFragment
						.newInstanceWithMessage(
								R.string.choose_security_level_prompt,
								R.string.note_security_dialog_info,
								R.layout.dialog_set_security_level_simple);
				securityLevelFragment.show(getSupportFragmentManager(),
						"securityLevelFragment");
				// The name dialog is dismissed only after the security dialog has been shown. The
				// title has already been copied into the field, so it survives the dismissal.
				noteNameFragment.dismiss();
			} else {
				Helper.toast(this, R.string.file_name_invalid);
			}

		} else if (actionId == R.id.btnSaveSecurityLevel) {
			// Handle save security level button

			RadioButton radioButton = (RadioButton) securityLevelFragment
					.getDialog().findViewById(R.id.high_security_level);
			// Only the high-level radio button is checked. Any other selection yields "Low".
			if (radioButton.isChecked()) {
				trust = "High";
			} else {
				trust = "Low";
			}

			final byte[] bytes = noteContent.getBytes();
			// A new item gets an empty id. Its content is the text captured when btnSaveNoteData
			// was pressed, not the current editor text.
			final VaultItem note = VaultItem.createItem("", parentId, title,
					"NOTE", bytes.length, trust);

			// The indicator is tagged "loadingDialog" so onCreate can find it again. Whichever
			// callback arrives next removes it through clearBusyIndicator.
			busyIndicator = new BusyIndicator().setBusy(true,
					R.string.clickSaveSecurityLevel);
			busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
			vaultStore.addNote(note, bytes);

			securityLevelFragment.dismiss();

		} else if (actionId == R.id.btnCancelSecurityLevel) {
			// Handle cancel security level button
			securityLevelFragment.dismiss();
			etNoteContent.setEnabled(true);
		} else if (actionId == R.id.btnCancelNoteName) {
			// Handle cancel note name
			etNoteContent.setEnabled(true);
			noteNameFragment.dismiss();

		} else if (actionId == R.id.btnCancelNoteActivity) {
			// Handle cancel note activity

			finish();

		}
	}

	/**
	 * Reads the whole file into one String in chunks of up to 1024 chars. Any exception is logged
	 * and null is returned, so the caller sets null text in the editor.
	 */
	public String readFromFile(final String folder, final String file) {

		String ret = null;

		try {
			final FileInputStream inputStream = new FileInputStream(new File(
					folder, file));
			final InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			final BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			final StringBuilder stringBuilder = new StringBuilder();
			final char[] sbuffer = new char[1024];
			int nBufSize = 0;
			// read returns -1 at end of stream. Only nBufSize chars are appended because the last
			// chunk may be partly filled, e.g. a 2500-char file gives 1024 + 1024 + 452.
			while ((nBufSize = bufferedReader.read(sbuffer)) != -1) {
				stringBuilder.append(sbuffer, 0, nBufSize);

			}
			ret = stringBuilder.toString();
			bufferedReader.close();

		} catch (final Exception e) {
			Log.e(TAG, "File I/O can't read note from file: " + e.toString());
		}

		return ret;
	}

	@Override
	public void vaultSessionInitialized() {

	}

	@Override
	public void vaultSessionExpired() {

		Log.d("Vault", "vaultSessionExpired");
		// 0: no negative button, 114: session expired info action
		infoDialog = VaultUIUtils.simpleConfirmCustomize(
				R.string.session_expired_title, R.string.session_expired,
				R.string.continue_button, 0,
				Constants.DIALOG_VAULT_SESSION_EXPIRED);
		// The dialog's positive button reaches positiveVaultUIUtilDialog with
		// DIALOG_VAULT_SESSION_EXPIRED, which refreshes the store and closes this screen.
		infoDialog.show(getSupportFragmentManager(), "infoDialog");
	}

	@Override
	public void vaultDelegateRemoved() {

	}

	@Override
	public void vaultChanged(final VaultItem item) {
		// Only the dialog dismissal is posted to the UI thread. finish() is called directly right
		// after posting.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				clearBusyIndicator();
			}
		});

		finish();
	}

	@Override
	public void vaultFileDownloaded(final VaultItem item) {

	}

	@Override
	public void vaultFileUploaded(final VaultItem item) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Intent intent = new Intent();
				intent.setAction("com.qualevik.vaultx.ui.MainFileNavActivity.FileAdded");
				// The broadcast tells any receiver registered for this action that a file was
				// added. The screen then closes inside the same UI-thread runnable.
				sendBroadcast(intent);
				clearBusyIndicator();
				finish();
			}
		});
	}

	@Override
	public void vaultFileOpen(final VaultItem item) {

	}

	@Override
	public void vaultError(final IXError error) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Every error first clears the busy and progress dialogs and re-enables the
				// editor, so the user can edit and retry.
				clearBusyIndicator();
				if (progressFragment != null) {
					progressFragment.dismiss();
					progressFragment = null;
				}

				etNoteContent.setEnabled(true);
				// The file-exists dialog's positive button replays btnSaveNoteData through
				// ActionMapper. Because id is still null for a new note, this reopens the name
				// dialog so another name can be chosen.
				if (error.getCode() == VaultStore.ERROR_FILE_EXISTS) {
					dialogErrorFileExists = VaultUIUtils.simpleConfirmCustomize(
							R.string.file_name_exists,
							R.string.file_name_exists_try_again,
							R.string.simple_confirm_continue_button,
							0,
							Constants.DIALOG_FILE_EXISTS);
					dialogErrorFileExists.show(
							getSupportFragmentManager(),
							"dialogErrorFileExists");
				} else if (error.getCode() == 10021) {
					// User has logged in as a different user at the service.
					accountChangedActionDialog = VaultUIUtils
							.simpleConfirmCustomize(
									0,
									error.getFriendlyMessage(),
									R.string.continue_button,
									R.string.contact_us,
									113);
					accountChangedActionDialog.show(
							getSupportFragmentManager(),
							"accountChangedActionDialog");
				} else {
					// Any other error code is shown only as a toast with its friendly message.
					Helper.toast(NoteActivity.this, error.getFriendlyMessage());
				}
			}
		});
	}

	@Override
	public void vaultAuthenticationRequired(final String transactionid) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				clearBusyIndicator();
				Log.d("Vault", "vaultAuthenticationRequired");
				authenticate(transactionid);
			}
		});
	}

	@Override
	public void vaultTransferProgress(final int state, final double fraction) {

		// For example, a fraction of 0.375 becomes 37.5 here and is shown as 37 after the int cast
		// below.
		final double percentage = fraction * 100;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				clearBusyIndicator();
				// The progress dialog is created once and reused by later progress callbacks.
				// vaultError sets it back to null so a new transfer builds a fresh one.
				if (progressFragment == null) {
					progressFragment = XDialogFragment
							.newInstanceWithProgress(
									R.string.transfer_in_progress,
									R.layout.file_progress,
									R.id.progress_bar, NoteActivity.this);

					progressFragment.show(getSupportFragmentManager(),
							"progressFragment");
				}

				int progressExplainNote = R.string.transfer_in_progress_detail;

				// State codes 0 to 3 choose the upload, download, encrypt or decrypt message. Any
				// other value keeps the generic detail text.
				switch (state) {
				case 0:
					progressExplainNote = R.string.upload_in_progress;
					break;
				case 1:
					progressExplainNote = R.string.download_in_progress;
					break;
				case 2:
					progressExplainNote = R.string.encrypt_in_progress;
					break;
				case 3:
					progressExplainNote = R.string.decrypt_in_progress;
					break;
				default:
					progressExplainNote = R.string.transfer_in_progress_detail;
				}

				progressFragment.setMessage(progressExplainNote);
				progressFragment.setProgressPercentage((int) percentage);
			}
		});

	}

	@Override
	public void vaultDeviceActivated(final String code, final String userid) {

	}

	@Override
	public void onAuthenticationCompleted(final boolean verified,
			final boolean sessionAuthentication,
			final boolean reInitializeIXService) {

	}

	@Override
	public void vaultAccountChanged(final VaultAccount account) {

	}

	@Override
	public void vaultDeviceRemoved(final String deviceid) {

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void escape() {
		// Escaping a dialog cancels the store's current operation and unlocks the editor.
		vaultStore.cancel();
		etNoteContent.setEnabled(true);
	}

	@Override
	public void vaultCancelled() {
		// The users has clicked the cancel button in the authentication dialog
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs before a configuration change. The current text and title are written into the same
		// bundle that onCreate gets back from getLastCustomNonConfigurationInstance, where they
		// become "savedNotes" and the title.
		isConfigurationChange = true;
		bundle.putString("savedNotes", etNoteContent.getText().toString());
		bundle.putString("Title", title);
		return bundle;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vaultStore = null;
	}

	@Override
	public void positiveVaultUIUtilDialog(final DialogInterface dialog,
			final int id, final int action) {
		// The checks run in order: session expired first, then the account-changed action (113),
		// which is ignored here. Any other positive click retries the save only if a file-exists
		// dialog has been created.
		if (infoDialog != null
				&& action == Constants.DIALOG_VAULT_SESSION_EXPIRED) {
			vaultStore.refresh(null, true);
			finish();
		} else if (accountChangedActionDialog != null
				&& action == 113) {
			// Handled in negativeVaultUIUtilDialog method
		} else if (dialogErrorFileExists != null) {
			new ActionMapper(R.id.btnSaveNoteData, this).execute();
		}
	}

	@Override
	public void negativeVaultUIUtilDialog(final DialogInterface dialog,
			final int id, final int action) {

		// The user has seen the error and chosen to contact support

		if (accountChangedActionDialog != null
				&& action == 113) {
			// The negative button of the account-changed dialog opens the contact page in a
			// browser.
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.contact_us_url)));
			startActivity(browserIntent);
		}
	}

	@Override
	public void vaultDelegateAdded() {

	}

	@Override
	public void vaultAddDelegateSuccess() {

	}

	public void clearBusyIndicator() {
		// The null check and the reset make repeated calls from several callbacks a no-op after
		// the first.
		if (busyIndicator != null) {
			busyIndicator.dismiss();
			busyIndicator = null;
		}

	}

	@Override
	public void vaultSelectUserAddDevice(String primaryUserId, String primaryUserAlias, String delegateUserId,
			String delegateUserAlias) {

	}

	@Override
	public void vaultUserAuditSummaries(VaultUserAuditSummaries vaultUserAuditSummary) {

	}

	@Override
	public void vaultSignInRequired(String primaryUserId, String primaryUserAlias, String delegateUserId,
			String delegateUserAlias) {

	}

	@Override
	public void vaultUpdateProfileAuthenticationRequired(String transactionId) {

	}

	@Override
	public void vaultRemoveSharedReference(String profileId) {

	}

	@Override
	public void vaultSignOut() {

	}
}
