/*
 * Submits the session's transaction and turns its outcome into the capture activity's result.
 * submit() shows a busy dialog and either commits or, for a profile update, runs update with a
 * token and id that an earlier OTP response saved in Settings. The listener callbacks dismiss that
 * dialog, then finish the activity with RESULT_OK or show a failure dialog whose confirmation
 * reaches positiveClick, which finishes with RESULT_CANCELED. The activity is held weakly, and the
 * callbacks return early once it is gone or clearReferences has run.
 */
package com.qualevik.identityx.ui.capture;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.qualevik.Settings;
import com.qualevik.api.Helper;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionListener;
import com.qualevik.identityx.api.IXUpdateProfilePolicy;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class CommitProcessor implements IXTransactionListener{

	/**
	 * Weak so a transaction finishing after the activity is destroyed does not keep it in memory;
	 * each use re-reads it through getActivity.
	 */
	private WeakReference<Activity> activity;

	private SessionState sessionState;
	protected String otp;
	private Settings  settings;
	private VaultUIUtils uiDialog;
	/**
	 * Filled by transactionFailed and returned by positiveClick; null if positiveClick runs before
	 * any failure.
	 */
	private Intent data;
	private BusyIndicator busyIndicator;
	
	public CommitProcessor(Activity activity, SessionState sessionState){
		this.activity = new WeakReference<Activity>(activity);
		this.sessionState = sessionState;
		settings = new Settings(activity);
		// Recovers dialogs shown by an earlier processor under the same tags, so a recreated
		// activity can still dismiss them.
		if(((FragmentActivity) getActivity()).getSupportFragmentManager() != null){
			uiDialog =  (VaultUIUtils) ((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("uiDialog");
			busyIndicator = (BusyIndicator) ((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("loadingDialog");
		}
	}

	public Activity getActivity(){
		return activity.get();
	}


	public void submit(){
		// The session is dropped with the activity, so it is read only while the activity is there.
		IXTransaction transaction = (getActivity() != null)? this.sessionState.getTransaction() : null;

		if(transaction != null && getActivity() != null){
			busyIndicator = new BusyIndicator().setBusy(
					true, 
					(transaction.isEnrollment())?
					R.string.enrolling_in_progress:R.string.vault_authenticating);
			busyIndicator.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "loadingDialog");
		  	
			if(transaction.isUpdateProfile()){
				// tmp.token and tmp.transaction.id are the values saved in transactionSucceeded
				// when an OTP response created this update transaction.
				transaction.update(this, settings.getString("tmp.token"), "cloudvault", settings.getString("tmp.transaction.id"));
			}else{
				transaction.commit(this); 
			}
		}
	}

	@Override
	public void transactionSucceeded(final IXTransaction transaction, IXResponse response) {
		if(getActivity() == null){
			return;
		}
		clearBusyIndicators();

		if(transaction.isEnrollment()){
			// Delegate users get no toast but receive the alias from the metadata, or an empty
			// nickName when the metadata lacks one.
			if(!sessionState.getService().isDelegateUser())
				Helper.toast(getActivity(), R.string.vault_enrollment_complete);
			
			Intent data = new Intent();
			data.putExtra("transaction", transaction.getServiceProviderTransactionIdentifier());
			if(sessionState.getService().isDelegateUser() && transaction.getMetadata() != null)
				data.putExtra("nickName", (((Hashtable<Integer, Object>)transaction.getMetadata()).get(VaultStore.VAULTX_DATA_ALIAS) != null)?(((Hashtable<Integer, Object>)transaction.getMetadata()).get(VaultStore.VAULTX_DATA_ALIAS).toString()):"");
			data.putExtra("transactionIsEnrollment", true);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else{

			if(!response.isVirtualCard()){
				if(response.isOTP()){
					otp = response.getOTP(); 
					Intent data = new Intent();
					data.putExtra("transaction", transaction.getServiceProviderTransactionIdentifier());
					IXUpdateProfilePolicy ixUpdateProfilePolicy =  new IXUpdateProfilePolicy(response);
					// A non-empty OTP starts a follow-up profile update: the session's transaction
					// is replaced, and the token and id are saved for submit() to pass to update.
					if(otp != null && !otp.isEmpty()){
						IXTransaction updateProfileTransaction = sessionState.getService().createTransaction(ixUpdateProfilePolicy, "cloudvault", "Update Profile", transaction.getServiceProviderTransactionIdentifier());
						data.putExtra("captureUpdateProfile", true);
						settings.setString("tmp.transaction.id", transaction.getServiceProviderTransactionIdentifier());
						settings.setString("tmp.token", otp);
						sessionState.setTransaction(updateProfileTransaction);
					}
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				}else{
					Intent data = new Intent();
					data.putExtra("transaction", transaction.getServiceProviderTransactionIdentifier());
					if(transaction.isUpdateProfile()){
						data.putExtra("transactionIsUpdateProfile", true);
					}
					
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();	
				}
			}
		}
	}

	@Override
	public void transactionFailed(IXTransaction transaction, IXError error) {
		if(getActivity() == null){
			return;
		}
		clearBusyIndicators();
		
		int messageId = 0;
		if(transaction.isEnrollment()){
			if(!sessionState.getService().isDelegateUser()){
				messageId = R.string.vault_enrollment_failed;
			}else{
				messageId = R.string.delegate_enrollment_failed;
			}
		}else{
			messageId = R.string.vault_authentication_failed;
		}
			
		// Codes below 600 get the local message chosen above; e.g. 450 shows the enrollment or
		// authentication failure text, while 601 shows the error's friendly message.
		String message = (error.getCode() < 600)?
				getActivity().getString(messageId): error.getFriendlyMessage();
		
		// Kept in the field because the activity finishes only later, when the dialog is confirmed
		// and positiveClick returns this data.
		data = new Intent();
		data.putExtra("transaction", transaction.getServiceProviderTransactionIdentifier());
		if(transaction.isEnrollment()){
			data.putExtra("transactionIsEnrollment", true);
		}

		uiDialog =  VaultUIUtils.simpleConfirmCustomize(
				0, 
				message,  
				R.string.continue_button, 
				0, 
				0);
		uiDialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "uiDialog");
	}

	 
	
	@Override
	public void transactionSubmitted(IXTransaction transaction) {
		
	}

	public void clearReferences(){
		// Called from the activity's onDestroy; afterwards getActivity is null, so submit and the
		// callbacks do nothing.
		activity.clear();
		sessionState =  null;
	}

	public void clearBusyIndicators(){
		// A dialog not yet added is kept, so a later call can still dismiss it.
		if(busyIndicator != null && busyIndicator.isAdded()){
			 busyIndicator.dismiss();
			busyIndicator =  null;
		}
	}
	
	public void positiveClick(){
		if(getActivity() != null){
			getActivity().setResult(Activity.RESULT_CANCELED, data);
			getActivity().finish();
		}
	}

	
}
