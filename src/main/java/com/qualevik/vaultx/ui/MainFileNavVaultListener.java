/*
 * Turns vault events into screen actions on the main file navigation activity. It dismisses the
 * busy indicator and the transfer progress dialog, shows confirmation and error dialogs, updates
 * the list, delegate and about fragments, and starts viewer, sign-in or browser activities.
 * Several callbacks wrap their work in small Runnable subclasses that hold the activity weakly and
 * are posted to a Handler, so the work runs on that handler's Looper thread and only while the
 * activity is still reachable; the other callbacks act directly on the calling thread. Dialogs are
 * shown under fixed fragment tags and with integer type codes, and the same codes come back
 * through positiveVaultUIUtilDialog and negativeVaultUIUtilDialog to pick the follow-up action.
 * The constructor picks up dialogs a previous activity instance left behind, and clearReferences
 * must be the last call made on a listener.
 */
package com.qualevik.vaultx.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.qualevik.api.Helper;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultAdapter;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.api.businessobjects.VaultUserAuditSummaries;
import com.qualevik.vaultx.ui.activities.FullScreenViewActivity;
import com.qualevik.vaultx.ui.activities.SignInActivity;
import com.qualevik.vaultx.ui.activities.TextViewActivity;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

import java.lang.ref.WeakReference;

/**
 * Receives the VaultAdapter callbacks for one activity instance and also acts as the escape
 * listener of the progress dialog it creates, so leaving that dialog cancels the running vault
 * operation.
 */
public class MainFileNavVaultListener extends VaultAdapter implements XDialogFragment.EscapeListener {
	
	/**
	 * Held weakly so a pending vault callback does not keep a finished activity in memory;
	 * getActivity() returns null once the activity has been collected, which is why most callbacks
	 * check it first.
	 */
	private WeakReference<MainFileNavActivity> activity;
	
	private VaultStore vaultStore;
	
	/**
	 * Each of these fields keeps only the most recently posted runnable of its kind; earlier ones
	 * stay queued in the handler until they run or clearReferences removes them.
	 */
	private VaultItemRunnable vaultItemRunnable;
	private VaultAccountChangedRunnable vaultAccountChangedRunnable;
	private VaultDeviceActivatedRunnable vaultDeviceActivatedRunnable;
	private VaultErrorRunnable vaultErrorRunnable;
	private VaultTransferProgressRunnable vaultTransferProgressRunnable;

	
	/**
	 * Created with the no-argument Handler constructor, so posted runnables run on the Looper of
	 * the thread that built this listener.
	 */
	private MainFileVaultListenerHandler mMainFileVaultListenerHandler;
	
	/**
	 * A non-null value here is one of the conditions positiveVaultUIUtilDialog checks before
	 * acting on a dialog type code, so each show call below also stores its dialog in the matching
	 * field.
	 */
	private VaultUIUtils confirmUserDialog;
	private VaultUIUtils accountChangedActionDialog;
	private VaultUIUtils fileExistsActionDialog;
	private VaultUIUtils fileExistsNonActionDialog;
	private VaultUIUtils infoDialog;
	private BusyIndicator busyIndicator;

	/**
	 * Decides in vaultTransferProgress whether the existing progress dialog is reused or a new one
	 * is shown, and in dismissProgressDialog whether there is anything to dismiss.
	 */
	boolean transferInProgress = false;
	
	/**
	 * Kept after vaultAuthenticationRequired so the confirm-user dialog can authenticate this
	 * transaction later, when its positive button is pressed.
	 */
	private String pendingTransactionId;
	
	XDialogFragment progressFragment = null;
	
	/**
	 * Reattaches to dialog fragments that survived re-creation of the activity by looking them up
	 * under the same tags the show calls use; renaming a tag in one place without the other leaves
	 * the new listener unaware of that dialog.
	 */
	public MainFileNavVaultListener(MainFileNavActivity activity, VaultStore vaultStore)   {
		this.activity = new WeakReference<>(activity);
		this.vaultStore = vaultStore;
		mMainFileVaultListenerHandler = new MainFileVaultListenerHandler(activity);
		if (activity.getSupportFragmentManager() != null) {
			fileExistsActionDialog = (VaultUIUtils)activity.getSupportFragmentManager().findFragmentByTag("fileExistsActionDialog");
			fileExistsNonActionDialog = (VaultUIUtils)activity.getSupportFragmentManager().findFragmentByTag("fileExistsNonActionDialog");
			progressFragment = (XDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("progressDialog");
			accountChangedActionDialog  = (VaultUIUtils)activity.getSupportFragmentManager().findFragmentByTag("accountChangedActionDialog");
			busyIndicator  = (BusyIndicator)activity.getSupportFragmentManager().findFragmentByTag("loadingDialog");
			infoDialog = (VaultUIUtils)activity.getSupportFragmentManager().findFragmentByTag("infoDialog");
			confirmUserDialog = (VaultUIUtils)activity.getSupportFragmentManager().findFragmentByTag("confirmUserDialog");
			// A surviving progress dialog means a transfer was running, so the flag is set and the
			// next progress update reuses that dialog instead of stacking a second one on top of
			// it.
			if (progressFragment != null) transferInProgress = true;
		}
		
		Log.debug("Vault : TransferInProgress = " + transferInProgress);
	}
	
	// Access the parent activity
	public MainFileNavActivity getActivity() {
		return activity.get();
	}
	
	/**
	 * Acts only when the flag and the fragment are both set. The fragment reference is kept after
	 * dismissal, unlike in vaultCancelled, and the cleared flag is what makes the next progress
	 * update build a fresh dialog. Any exception from dismissing is logged and not rethrown.
	 */
	private void dismissProgressDialog() {
		try {
			if(transferInProgress && progressFragment != null) {
				// Removing the queued progress updates first stops one from seeing
				// transferInProgress false and showing a new progress dialog right after this one
				// is dismissed.
				mMainFileVaultListenerHandler.removeCallbacksAndMessages(VaultTransferProgressRunnable.class);
				transferInProgress = false;
				progressFragment.dismiss();
			}
		} catch(Exception e) {
			Log.error("Vault " + e.getLocalizedMessage());
		}		
	}
	

	/**
	 * Runs directly on the calling thread rather than through the handler. It nulls the fragment
	 * as well as the flag, so dismissProgressDialog does nothing afterwards and the next progress
	 * update creates a new dialog.
	 */
	@Override
	public void vaultCancelled() {
		super.vaultCancelled();
		
		if(progressFragment != null) {
			transferInProgress=false;
			progressFragment.dismiss();
			progressFragment = null;
		}
	}
	
	/**
	 * Drops the busy indicator and asks the store for a refresh. The flag is cleared without
	 * dismissing any progress dialog that is still showing.
	 */
	@Override
	public void vaultSessionInitialized() {
		Log.debug("Vault vaultSessionInitialized");
		
		if(getActivity() != null)	clearBusyIndicator();
		
		vaultStore.refresh(null, false);
		transferInProgress = false;
	}
	

	/**
	 * Work is posted so the fragments are updated and dialogs shown on the handler thread; nothing
	 * is posted when the activity is already gone.
	 */
	@Override
	public void vaultAccountChanged(final VaultAccount account) {
		Log.debug("vaultAccountChanged");
		
		if(getActivity() != null) {
			vaultAccountChangedRunnable = new VaultAccountChangedRunnable(getActivity(),account) {
				@Override
				public void runWithParent(MainFileNavActivity parent, VaultAccount vaultAccount) {
					
					if(getActivity() != null)	clearBusyIndicator();
					
					if(getActivity() != null && getActivity().getDeviceListFragment() != null)
						getActivity().getDeviceListFragment().update(account);
					if(getActivity() != null && getActivity().getAboutFragment() != null)
						getActivity().getAboutFragment().update(account);
	
					// The expired check wins over the grace-period check. A grace-period dialog
					// appears only when the account is not also expiring. Type codes 110 and 111
					// are answered in positiveVaultUIUtilDialog by opening the renewal URL and the
					// account page.
					if (account.isExpired()) {
						if(getActivity() != null) {
							accountChangedActionDialog = VaultUIUtils.simpleConfirmCustomize(R.string.account_renew_title,R.string.account_expired, R.string.account_renew, 0, 110);
							accountChangedActionDialog.show(getActivity().getSupportFragmentManager(), "accountChangedActionDialog");
						}
					} else if (!account.isExpiring() && account.isGracePeriod()) {
						if(getActivity() != null) {
							accountChangedActionDialog = VaultUIUtils.simpleConfirmCustomize(R.string.account_renew,getActivity().getString(R.string.account_grace_period,DateTime.getDays(account.getExpirationTime(), account.getGracePeriod())),R.string.my_account_button, R.string.dismiss_button, 111);
							accountChangedActionDialog.show(getActivity().getSupportFragmentManager(), "accountChangedActionDialog");
						}
					}
				}
			};
			mMainFileVaultListenerHandler.post(vaultAccountChangedRunnable);
		}
	}


	/**
	 * Not posted: the busy indicator is cleared and the device list updated on the thread that
	 * delivered the callback.
	 */
	@Override
	public void vaultDeviceRemoved(String deviceid) {
		clearBusyIndicator();
		if(getActivity() != null && getActivity().getDeviceListFragment() != null)
			getActivity().getDeviceListFragment().deviceRemoved(deviceid);
	}
	
	/**
	 * Both Error and Exception are caught, so a failure while showing the dialog on a torn-down
	 * activity is logged rather than thrown back to the vault. Pressing continue leads to a busy
	 * indicator and a forced refresh in positiveVaultUIUtilDialog.
	 */
	@Override
	public void vaultSessionExpired() {
		Log.debug("Vault vaultSessionExpired");
		try {
			if(getActivity() != null) {
				infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.session_expired_title,R.string.session_expired, R.string.continue_button, 0, Constants.DIALOG_VAULT_SESSION_EXPIRED);
				infoDialog.show(getActivity().getSupportFragmentManager(), "infoDialog");
			}
		} catch (Error er) {
			Log.error("vaultSessionExpired: activity destroyed " + er.getMessage());
		} catch (Exception e) {
			Log.error("vaultSessionExpired: activity destroyed "+e.getMessage());
		}
	}
	

	/**
	 * Inside the runnable getActivity() is used without a null check, because the runnable only
	 * runs after its own weak reference resolved. The order is: busy indicator first, then the
	 * list row, then the progress dialog.
	 */
	@Override
	public void vaultFileDownloaded(final VaultItem file) {
		Log.debug("Vault - vaultFileDownloaded");
		
		if (getActivity() != null) {
			vaultItemRunnable = new VaultItemRunnable(getActivity(),file) {
				@Override
				public void runWithParent(MainFileNavActivity parent, VaultItem vaultItem) {
					clearBusyIndicator();
					if(getActivity().getListFragment() != null)	getActivity().getListFragment().notifyItemChanged(file); 
					dismissProgressDialog();
				}
			};
			mMainFileVaultListenerHandler.post(vaultItemRunnable);
		}
	}
	
	/**
	 * Same sequence as a download, except that the list fragment is told a file was added rather
	 * than that an item changed.
	 */
	@Override
	public void vaultFileUploaded(final VaultItem file) {
		Log.debug("VaultvaultFileUploaded");
		
		if (getActivity() != null) {
			vaultItemRunnable = new VaultItemRunnable(getActivity(),file) {
				@Override
				public void runWithParent(MainFileNavActivity parent, VaultItem vaultItem) {
					clearBusyIndicator();
					if(getActivity().getListFragment() != null) getActivity().getListFragment().notifyFileAdd(file);
					dismissProgressDialog();
				}
			};
			mMainFileVaultListenerHandler.post(vaultItemRunnable);
		}
	}
	

	/**
	 * The posted runnable first closes the busy indicator and the progress dialog, then undoes an
	 * unfinished delegate enrollment, and only then picks one error dialog by code.
	 */
	@Override
	public void vaultError(final IXError error) {
		if(getActivity() != null) {
			vaultErrorRunnable = new VaultErrorRunnable(getActivity(),error) {
				@Override
				public void runWithParent(MainFileNavActivity parent, IXError error) {
					final int tryAgainMessage = R.string.file_name_exists_try_again;
					final int existsMessage = R.string.file_name_exists;

					clearBusyIndicator();
					dismissProgressDialog();
					
					// a delegate enrollment that did not complete:
					// remove the delegate session
					if(getActivity().sessionState != null && getActivity().sessionState.getService() != null &&getActivity().sessionState.getService().isDelegateUser() && 
							getActivity().sessionState.getTransaction()!=null && getActivity().sessionState.getTransaction().isEnrollment() &&
							getActivity().settings.getBoolean("user.enrolled")&& !getActivity().settings.getBoolean("delegate.user.enrolled")) {
						
						Log.debug("Vault Error - removing delegate session");
						
						getActivity().settings.setBoolean("is.delegate.user", false);
						getActivity().sessionState.getService().setAsDelegateUser(false);
						getActivity().settings.clearDelegateUserEnrolledSettings();
						
						if(getActivity().getDelegateFragment() != null)
							getActivity().getDelegateFragment().reInitializeIXService();
					}
					
					try {
						if (error != null) {
							// The file-exists error has two outcomes. After a move, only an OK
							// dialog is shown, and its positive press ends the move. Otherwise a
							// continue dialog is shown, and its positive press reruns the last
							// action through ActionMapper.
							if (error.getCode() == VaultStore.ERROR_FILE_EXISTS) {
								if (getActivity().getLastActionRunner().isMoveLastAction()) {
									fileExistsNonActionDialog = VaultUIUtils.simpleConfirmCustomize(R.string.file_name_exists, R.string.file_name_exists_try_again, R.string.ok_button, 0, Constants.DIALOG_FILE_EXISTS_NO_ACTION);
									fileExistsNonActionDialog.show(getActivity().getSupportFragmentManager(), "fileExistsNonActionDialog");
								} else {
									// The action type selects folder or file wording. A null
									// action type throws here, and the catch below swallows it, so
									// no dialog is shown.
									boolean isFolder = getActivity().getLastActionRunner().getActionType().equals("FOLDER");
	
									fileExistsActionDialog = VaultUIUtils.simpleConfirmCustomize(isFolder ? R.string.folder_name_exists : existsMessage, isFolder ? R.string.folder_name_exists_retry : tryAgainMessage, R.string.simple_confirm_continue_button, 0, Constants.DIALOG_FILE_EXISTS_WITH_ACTION);
									fileExistsActionDialog.show(getActivity().getSupportFragmentManager(), "fileExistsActionDialog");
								}
							} else if (error.getCode() == 10021) {
								accountChangedActionDialog  = VaultUIUtils.simpleConfirmCustomize(0,error.getFriendlyMessage(), R.string.continue_button, R.string.contact_us, 113);
								accountChangedActionDialog.show(getActivity().getSupportFragmentManager(), "accountChangedActionDialog");
							} else if (error.getCode() == 741 || error.getCode() == 10005) {
								accountChangedActionDialog  = VaultUIUtils.simpleConfirmCustomize(0, error.getFriendlyMessage(), R.string.contact_us,R.string.close_button, Constants.DIALOG_ERROR_CONTACT_US);
								accountChangedActionDialog.show(getActivity().getSupportFragmentManager(), "accountChangedActionDialog");
							} else {
								accountChangedActionDialog  = VaultUIUtils.simpleConfirmCustomize(0, error.getFriendlyMessage(), R.string.continue_button, 0,112);
								accountChangedActionDialog.show(getActivity().getSupportFragmentManager(), "accountChangedActionDialog");
							}
						} else {
							// A null error still produces a generic error dialog, so the user
							// always sees why the busy indicator disappeared.
							infoDialog = VaultUIUtils.simpleConfirm(getActivity().getString(R.string.vault_error), R.string.continue_button, Constants.DIALOG_GENERAL_INFO);
							infoDialog.show(getActivity().getSupportFragmentManager(), "infoDialog");
	
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}

			};
			mMainFileVaultListenerHandler.post(vaultErrorRunnable);		
		}
	}
	

	/**
	 * The busy indicator is cleared at once on the calling thread; only the list notification
	 * waits for the handler.
	 */
	@Override
	public void vaultChanged(final VaultItem item) {
		if(getActivity() != null) {
			clearBusyIndicator();
			Log.debug("Vault vaultChanged");
			
			vaultItemRunnable = new VaultItemRunnable(getActivity(),item) {
				@Override
				public void runWithParent(MainFileNavActivity parent, VaultItem vaultItem) {
					if(getActivity().getListFragment() != null) getActivity().getListFragment().notifyItemChanged(item); 
				}
			};
			mMainFileVaultListenerHandler.post(vaultItemRunnable);
		}
	}
	

	/**
	 * Transactions recorded with the RequestAddDelegate request first ask the user to confirm, and
	 * authentication waits for the positive press. Any other transaction goes straight to
	 * authentication.
	 */
	@Override
	public void vaultAuthenticationRequired(String transactionId) {
		if(getActivity() != null) {
			pendingTransactionId = transactionId;
			Log.debug("Vault vaultAuthenticationRequired");
		
			clearBusyIndicator();
			
			if (vaultStore.checkTransactionWithRequest(pendingTransactionId,"RequestAddDelegate")) {
				confirmUserDialog = VaultUIUtils.simpleConfirm(getActivity().getString(R.string.confirm_user), R.string.continue_button,Constants.DIALOG_CONFIRM_USER_HIGH_TX);
				confirmUserDialog.show(getActivity().getSupportFragmentManager(), "confirmUserDialog");
			} else {
				getActivity().authenticate(pendingTransactionId);
			}
		}
	}

	/**
	 * The percentage is computed once and captured by the runnable. For example, a fraction of
	 * 0.437 becomes 43.7, and the int cast below truncates it to 43.
	 */
	@Override
	public void vaultTransferProgress(final int state, final double fraction) {
		final double percentage = fraction * 100;
		
		if (getActivity() != null) {	
			clearBusyIndicator();
			
			vaultTransferProgressRunnable = new VaultTransferProgressRunnable(getActivity(),state,fraction) {
				@Override
				public void runWithParent(MainFileNavActivity parent, int state, double fraction) {

					final int progressExplainNote;
					// State 0 means upload, 1 download, 2 encrypt and 3 decrypt; any other value
					// falls back to a general transfer note.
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
					
					// Either condition forces a new dialog. After dismissProgressDialog the
					// fragment is still set but the flag is false, so a later update shows a fresh
					// dialog instead of writing to the dismissed one.
					if (!transferInProgress || progressFragment == null) {
						progressFragment = XDialogFragment.newInstanceWithProgress(R.string.transfer_in_progress, R.layout.file_progress, R.id.progress_bar,MainFileNavVaultListener.this);
						progressFragment.show(getActivity().getSupportFragmentManager(), "progressDialog");
					}
					progressFragment.setMessage(progressExplainNote);
					
					transferInProgress = true;
					progressFragment.setProgressPercentage((int) percentage);
				}
			};
			// Posting with the class object as token, at the current uptime, lets
			// dismissProgressDialog remove every still-queued progress update in one call. A stale
			// update would otherwise reopen the dialog after a transfer finished.
			mMainFileVaultListenerHandler.postAtTime(vaultTransferProgressRunnable, VaultTransferProgressRunnable.class, SystemClock.uptimeMillis());
		}		
	}

	/**
	 * Called by the progress dialog: the vault operation is cancelled before the dialog is closed,
	 * so no further progress arrives for a dialog that is already gone.
	 */
	@Override
	public void escape() {
		vaultStore.cancel();
		dismissProgressDialog();
	}

	/**
	 * Runs directly rather than through the handler. Plain text files of type OTHER open in the
	 * text viewer and PHOTO items in the full-screen viewer. Everything else goes to launchOpen.
	 */
	@Override
	public void vaultFileOpen(final VaultItem item) {
		Log.debug("Vault - vaultFileOpen");
		
		if(getActivity() != null) {
			dismissProgressDialog();
			clearBusyIndicator();
	
			// The on-device file path joins the item's external folder and its device-compatible
			// name; a folder "/x" and name "a.txt" give "/x/a.txt".
			final String path = item.getExternalPath() + "/" + item.getDeviceCompatibleName();
	
			if ("OTHER".equals(item.getType()) && FileUtils.isTextExtension(item.getExtension())) {
				Intent intent = new Intent(getActivity(), TextViewActivity.class);
				intent.putExtra("textFilePath", path);
				intent.putExtra("fileName", item.getName());
				getActivity().startActivity(intent);
			} else if ("PHOTO".equals(item.getType())) {
				Intent intent = new Intent(getActivity(), FullScreenViewActivity.class);
				intent.putExtra("imagePath", path);
				intent.putExtra("fileName", item.getName());
				getActivity().startActivity(intent);
			} else {
				launchOpen(item);
			}
		}
	}
	
	/**
	 * Notes open in the note editor, which receives folder and file name separately together with
	 * id, parent id and trust. Any other type is handed to the activity's generic file opener with
	 * the joined path. Unlike vaultFileOpen, this method needs the item type to be non-null.
	 */
	public void launchOpen(VaultItem item) {
	
		if(getActivity() != null) {
			String path = item.getExternalPath() + "/" + item.getDeviceCompatibleName();
			if(item.getType().equals("NOTE"))
			{
	
				Intent intent = new Intent(getActivity().getApplicationContext(), NoteActivity.class);
				intent.putExtra("Folder", item.getExternalPath());
				intent.putExtra("File", item.getDeviceCompatibleName());
				intent.putExtra("Title", item.getName());
				intent.putExtra("Id", item.getId());
				intent.putExtra("ParentId", item.getParentId());
				intent.putExtra("Trust", item.getTrust());
				getActivity().startActivity(intent);
			}
			else
				getActivity().launchFileOpen(path);
		}
	}
	
	/**
	 * Handled directly on the calling thread: a completion toast is shown and the delegate
	 * fragment, if present, is told enrollment finished.
	 */
	@Override
	public void vaultDelegateAdded() {
		super.vaultDelegateAdded();
		clearBusyIndicator();
		
		Log.debug("vaultDelegateAdded");
		Helper.toast(getActivity(), R.string.delegate_enrollment_complete);
		
		if(getActivity() != null && getActivity().getDelegateFragment() != null)
			getActivity().getDelegateFragment().addDelegateComplete();
	}
	
	/**
	 * The presence of the about fragment is checked only when the runnable is posted; the runnable
	 * itself calls it without checking again.
	 */
	@Override
	public void vaultDeviceActivated(String code, final String userid) {
		super.vaultDeviceActivated(code, userid);
		clearBusyIndicator();
		
		if(getActivity() != null && getActivity().getAboutFragment() != null) {
			vaultDeviceActivatedRunnable = new VaultDeviceActivatedRunnable(getActivity(),code,userid) {
				@Override
				public void runWithParent(MainFileNavActivity parent, String code, String userid) {
					getActivity().getAboutFragment().showActivationCode(code);
				}
			};
			mMainFileVaultListenerHandler.post(vaultDeviceActivatedRunnable);
		}
	}
	
	@Override
	public void vaultAddDelegateSuccess() {
		super.vaultAddDelegateSuccess();
		clearBusyIndicator();
		
		if(getActivity() != null && getActivity().getDelegateFragment() != null)
			getActivity().getDelegateFragment().addDelegateSuccess();
	}
	
	/**
	 * The busy indicator is cleared only when a delegate fragment exists to show the summary.
	 */
	@Override
	public void vaultUserAuditSummaries(VaultUserAuditSummaries vaultUserAuditSummary) {
		super.vaultUserAuditSummaries(vaultUserAuditSummary);

		if(getActivity() != null && getActivity().getDelegateFragment() != null) {
			clearBusyIndicator();
			getActivity().getDelegateFragment().showAuditSummary(vaultUserAuditSummary);
		}
	}
	

	/**
	 * The current session is closed before sign-in starts. Null ids and aliases become empty
	 * strings, so every extra is always present. The activity finishes, so the sign-in screen
	 * replaces it.
	 */
	@Override
	public void vaultSignInRequired(String primaryUserId, String primaryAlias,
			String delegateUserId, String delegateAlias) {
		super.vaultSignInRequired(primaryUserId, primaryAlias, delegateUserId, delegateAlias);
		Log.debug("Vault SignInRequired");

		if (getActivity() != null) {
			getActivity().closeSession(false);
			final Intent intent = new Intent(getActivity(), SignInActivity.class);
			intent.putExtra("primaryUserId", (primaryUserId == null ? "" : primaryUserId));
			intent.putExtra("delegateUserId", (delegateUserId == null ? "" : delegateUserId));
			intent.putExtra("primaryAlias", (primaryAlias == null ? "" : primaryAlias));
			intent.putExtra("delegateAlias", (delegateAlias == null ? "" : delegateAlias));
			getActivity().startActivity(intent);
			getActivity().finish();
		}
	}
	
	/**
	 * The session is closed and the activity replaced by the vault start activity, leaving nothing
	 * of the signed-out session on the back stack from this screen.
	 */
	@Override
	public void vaultSignOut() {
		super.vaultSignOut();
		Log.debug("Vault SignOut");
		
		if (getActivity() != null) {
			getActivity().closeSession(false);
			getActivity().startActivity(
					new Intent(getActivity(), VaultXActivity.class));
			getActivity().finish();
		}
	}
	
	@Override
	public void vaultUpdateProfileAuthenticationRequired(String transactionId) {
		super.vaultUpdateProfileAuthenticationRequired(transactionId);
		clearBusyIndicator();
		
		if (getActivity() != null) {
			getActivity().authenticate(transactionId);
		}
	}	
	
	@Override
	public void vaultDelegateRemoved() {
		super.vaultDelegateRemoved();
		
		clearBusyIndicator();
		if(getActivity() != null && getActivity().getDelegateFragment() != null)
			getActivity().getDelegateFragment().delegateRemoved();
	}
	
	/**
	 * A profile id that matches the stored user id, ignoring case, clears the delegate settings;
	 * any other non-null id clears the primary settings. A null id changes nothing.
	 */
	@Override
	public void vaultRemoveSharedReference(String profileId) {
		super.vaultRemoveSharedReference(profileId);
		
		if (getActivity() != null && profileId != null) {
			if (profileId.equalsIgnoreCase(getActivity().settings.getString("user.id")))
				getActivity().settings.clearDelegateSettingsOnDelete();
			else
				getActivity().settings.clearPrimarySettingsOnDelete();
		}
	}
	
	public void clearReferences() {
		
		// All pending runnables, not only the last of each kind, are removed before the fields are
		// nulled, so no queued callback runs against a torn-down listener. After this call
		// getActivity() dereferences a null field, so no vault callback may reach this listener
		// again.
		mMainFileVaultListenerHandler.removeCallbacksAndMessages(null);

		// Nulling these fields lets the listener drop the anonymous runnables, which themselves
		// hold this listener.
		vaultDeviceActivatedRunnable = null;
    	vaultAccountChangedRunnable = null;
    	vaultItemRunnable = null;
    	vaultErrorRunnable = null;
    	vaultTransferProgressRunnable = null;
    	mMainFileVaultListenerHandler = null;
    	activity = null;
		vaultStore = null;
	}
		
	/**
	 * Dispatches on the dialog type code passed when the dialog was shown. Each branch also
	 * requires that the field for that dialog is set, and the first branch that matches is the
	 * only one that runs.
	 */
	public void positiveVaultUIUtilDialog(int type) {
			if (fileExistsActionDialog != null && type == Constants.DIALOG_FILE_EXISTS_WITH_ACTION && getActivity() != null) {			
				new ActionMapper(0,getActivity().getLastActionRunner()).execute();
			} else if (fileExistsNonActionDialog != null && type == Constants.DIALOG_FILE_EXISTS_NO_ACTION) {
				if(getActivity().getListFragment() != null)	getActivity().getListFragment().endMove();		
			} else if (accountChangedActionDialog != null && type == 110) {
				//handle expired account
				final String url = vaultStore.getAccount().getRenewalUrl();
				if (url != null) {
					//create the intent that will open the default web browser and also set the
					//url into the intent
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getActivity().startActivity(browserIntent);
				} else {
					// The info dialog uses type 109, which no branch here handles, so its positive
					// press does nothing further.
					infoDialog = VaultUIUtils.simpleConfirm(getActivity().getString(R.string.ERROR_1), R.string.continue_button,109);
					infoDialog.show(getActivity().getSupportFragmentManager(), "infoDialog");
				}
			} else if (accountChangedActionDialog != null && type == 111) {
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW,	Uri.parse(
						getActivity().getString(R.string.my_account_url, vaultStore.getAccount().getAffiliateId()))); 
				getActivity().startActivity(browserIntent);
			} else if(accountChangedActionDialog != null && type == 113)	{
				// no positive action for the already-shared error
			} else if(accountChangedActionDialog != null && type == 112) {
				// The old indicator is dismissed before a new one is registered with the activity,
				// so the next callback that calls clearBusyIndicator, for example
				// vaultSessionInitialized, dismisses this one. Only then is the forced refresh
				// started.
				clearBusyIndicator();
				busyIndicator = new BusyIndicator().setBusy(true);
				busyIndicator.show(getActivity().getSupportFragmentManager(), "loadingDialog");
				getActivity().setBusyIndicator(busyIndicator);
				vaultStore.refresh(null, true);
			} else if(infoDialog != null && type == Constants.DIALOG_VAULT_SESSION_EXPIRED) {
				clearBusyIndicator();
				busyIndicator = new BusyIndicator().setBusy(true);
				busyIndicator.show(getActivity().getSupportFragmentManager(), "loadingDialog");
				getActivity().setBusyIndicator(busyIndicator);
				vaultStore.refresh(null, true);
			} else if(confirmUserDialog != null && type == Constants.DIALOG_CONFIRM_USER_HIGH_TX) {
				if(getActivity() != null && pendingTransactionId != null) getActivity().authenticate(pendingTransactionId);
			} else if(accountChangedActionDialog != null && type == Constants.DIALOG_ERROR_CONTACT_US) {
			
				if(getActivity() != null) {
					//create the intent that will open the default web browser and also set the
					//url into the intent
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getActivity().getString(R.string.contact_us_url)));
					getActivity().startActivity(browserIntent);
				}
			}
	}
	
	/**
	 * Only the type 113 dialog has a negative action: it opens the renewal URL, or shows the type
	 * 109 info dialog when the account has no URL.
	 */
	public void negativeVaultUIUtilDialog(int type) {
		if(accountChangedActionDialog != null && type == 113) {
			final String url = vaultStore.getAccount().getRenewalUrl();

			if (url != null) {
				//create the intent that will open the default web browser and also set the
				//url into the intent
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(browserIntent);
			} else {
				infoDialog = VaultUIUtils.simpleConfirm(getActivity().getString(R.string.ERROR_1), R.string.continue_button,109);
				infoDialog.show(getActivity().getSupportFragmentManager(), "infoDialog");
		
			}
		}
	}

	/**
	 * Dismisses the activity's busy indicator and clears the activity's reference, so repeated
	 * calls from several callbacks are harmless no-ops. Any exception from dismissing is only
	 * logged.
	 */
	public void clearBusyIndicator() {
		try {
			if(getActivity() != null && getActivity().getBusyIndicator() != null) {
				getActivity().getBusyIndicator().dismiss();
				getActivity().setBusyIndicator(null);
			}
		} catch (Exception e) {
			Log.error("MainFileNavVault ClearBusyIndication "+e.getMessage());
		}
	}
	
	/**
	 * Static, with its own weak reference, so queued work does not keep the activity alive through
	 * the handler. Posted runnables are run by the handler itself and never reach handleMessage.
	 */
	private static class MainFileVaultListenerHandler extends Handler {
		
		private final WeakReference<MainFileNavActivity> mActivity;
		
		public MainFileVaultListenerHandler (MainFileNavActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			if(mActivity.get() != null) {
			}
		}
	}
	
	/**
	 * Each runnable class below follows the same pattern: run resolves the weak reference and
	 * calls runWithParent only if the activity is still alive, and the anonymous subclasses above
	 * override that empty method. Being static, the base class holds no listener reference, but
	 * the anonymous subclasses created in the listener do.
	 */
	public static class VaultItemRunnable implements Runnable {
		private final WeakReference<MainFileNavActivity> parentReference;
		private final VaultItem vaultItem;
		
		public VaultItemRunnable(MainFileNavActivity parent, VaultItem vaultItem) {
			parentReference = new WeakReference<>(parent);
			this.vaultItem = vaultItem;
		}
		
	    public void run() {
	    	
	    	if(parentReference != null) {
	    		MainFileNavActivity parent = parentReference.get();
	    		if(parent != null)	runWithParent(parent, vaultItem);
	    	}
	    }
	    
	    public void runWithParent(MainFileNavActivity parent, VaultItem vaultItem) {
	    }
	}
	
	/**
	 * Carries the changed account to the posted work; the subclass in vaultAccountChanged reads
	 * the captured account instead of this argument, and both are the same object.
	 */
	public static class VaultAccountChangedRunnable implements Runnable {
		private final WeakReference<MainFileNavActivity> parentReference;
		private final VaultAccount vaultAccount;
		
		public VaultAccountChangedRunnable(MainFileNavActivity parent, VaultAccount vaultAccount) {
			parentReference = new WeakReference<>(parent);
			this.vaultAccount = vaultAccount;
		}
		
	    public void run() {
	    	
	    	if(parentReference != null) {
	    		MainFileNavActivity parent = parentReference.get();
	    		if(parent != null)	runWithParent(parent, vaultAccount);
	    	}
	    }
	    
	    public void runWithParent(MainFileNavActivity parent, VaultAccount vaultAccount) {
	    }
	}

	/**
	 * Carries the activation code and user id; only the code is used by the posted work.
	 */
	public static class VaultDeviceActivatedRunnable implements Runnable {
		private final WeakReference<MainFileNavActivity> parentReference;
		private final String code;
		private final String userId;
		
		public VaultDeviceActivatedRunnable(MainFileNavActivity parent, String code, String userId) {
			parentReference = new WeakReference<>(parent);
			this.code = code;
			this.userId = userId;
		}
		
	    public void run() {
	    	if(parentReference != null) {
	    		MainFileNavActivity parent = parentReference.get();
	    		if(parent != null)	runWithParent(parent, code, userId);
	    	}
	    }
	    
	    public void runWithParent(MainFileNavActivity parent, String code, String userId) {
	    }
	}
	
	/**
	 * Carries the error, which may be null; the null case is handled in vaultError's runnable.
	 */
	public static class VaultErrorRunnable implements Runnable {
		private final WeakReference<MainFileNavActivity> parentReference;
		private final IXError error;
		
		public VaultErrorRunnable(MainFileNavActivity parent, IXError error) {
			parentReference = new WeakReference<>(parent);
			this.error = error;
		}
		
	    public void run() {
	    	if(parentReference != null) {
	    		MainFileNavActivity parent = parentReference.get();
	    		if(parent != null)	runWithParent(parent, error);
	    	}
	    }
	    
	    public void runWithParent(MainFileNavActivity parent, IXError error) {
	    }
	}
	
	/**
	 * Its class object also serves as the message token in vaultTransferProgress and
	 * dismissProgressDialog, so renaming or replacing the class must keep both places in step.
	 */
	public static class VaultTransferProgressRunnable implements Runnable {
		private final WeakReference<MainFileNavActivity> parentReference;
		private final int state;
		private final double fraction;
		
		public VaultTransferProgressRunnable(MainFileNavActivity parent, int state, double fraction) {
			parentReference = new WeakReference<>(parent);
			this.state = state;
			this.fraction = fraction;
		}
		
	    public void run() {
	    	if(parentReference != null) {
	    		MainFileNavActivity parent = parentReference.get();
	    		if(parent != null)	runWithParent(parent, state, fraction);	
	    	}
	    }
	    
	    public void runWithParent(MainFileNavActivity parent, int state, double fraction) {
	    }
	}
	
}
