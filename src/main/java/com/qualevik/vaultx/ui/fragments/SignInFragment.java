/*
 * Runs sign-in for one of two roles, the owner or a friend of the owner (a delegate). Picking a
 * role in the spinner sets the delegate flag in settings and on the session service, and builds
 * the VaultAccount. It then either switches the screen to add-device mode with the PIN hidden, or
 * starts service initialization. initializeComplete saves the user id and enrolled flag, then
 * opens a vault session. When the vault store reports that authentication is required, a
 * transaction is fetched on a worker thread; the PIN is submitted to it, then committed, and a
 * successful commit opens the file navigation screen. Every busy step shares one indicator under
 * the tag "loadingDialog", which clearDialogs dismisses.
 */
package com.qualevik.vaultx.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.qualevik.Settings;
import com.qualevik.api.Helper;
import com.qualevik.api.ui.robosherlock.fragment.RoboSherlockFragment;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXServiceListener;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionListener;
import com.qualevik.identityx.model.IXServiceFactory;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultListener;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.api.businessobjects.VaultUserAuditSummaries;
import com.qualevik.vaultx.ui.MainFileNavActivity;
import com.qualevik.vaultx.ui.VaultXActivity;
import com.qualevik.vaultx.ui.activities.SignInActivity;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import java.util.Vector;

import roboguice.inject.InjectView;

/**
 * Receives vault store events, button clicks, transaction results and service initialization
 * results; most of the callbacks are left empty.
 */
public class SignInFragment extends RoboSherlockFragment implements VaultListener,
																	View.OnClickListener,
																	IXTransactionListener,
																	IXServiceListener{
	@InjectView(R.id.btnSignIn) Button btnSignIn;
	@InjectView(R.id.selectRole) Spinner selectRole;
	@InjectView(R.id.edtPin) EditText edtPin;
	
	/**
	 * Replaced at each new busy step, always shown with the tag "loadingDialog", so onAttach can
	 * find it again by that tag.
	 */
	private BusyIndicator busyIndicator;
	private IXService service;
	/**
	 * Written by the worker thread in vaultAuthenticationRequired; onClick will not submit a PIN
	 * while it is null.
	 */
	private IXTransaction transaction;
	private VaultStore vaultStore;
	SessionState sessionState;
	private Settings settings;
	/**
	 * Rebuilt on every spinner selection; addDevice, createNewSession and reCreateSession all use
	 * whatever account was built last.
	 */
	private VaultAccount account;
	VaultUIUtils infoDialog;

	/**
	 * The session state's service handles setAsDelegateUser, isDelegateUser and removeCertificate;
	 * the service field created in onCreate is a separate reference.
	 */
	public SignInFragment() {
		// Required empty public constructor
		sessionState = SessionState.getInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity re-creation, so transaction, account and the other
		// fields survive.
		setRetainInstance(true);
		settings = new Settings(getActivity());
		service = IXServiceFactory.getIXService(getActivity(), settings);
        vaultStore = VaultStoreFactory.getVaultStore(getActivity());
        // Routes every vault store callback to this fragment.
        vaultStore.setListener(this);
        
        // Values from the launching intent overwrite the stored ids and aliases. A missing key
        // stores null, except delegateAlias, which defaults to "" and is HTML-encoded before it is
        // stored.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
			settings.setString("user.id", extras.getString("primaryUserId"));			
			settings.setString("user.alias", extras.getString("primaryAlias"));			
			settings.setString("delegate.user.id", extras.getString("delegateUserId"));			
			settings.setString("delegate.user.alias", TextUtils.htmlEncode(extras.getString("delegateAlias", "")));			
        }
	}
	
	@Override
	public void onResume() {
		// Dismisses a busy dialog that onAttach recovered by tag, so it is not left showing after
		// the screen resumes.
		if((busyIndicator != null) && (busyIndicator.isAdded()))
			busyIndicator.dismiss();
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity)  {
		super.onAttach(activity);
		if(getActivity().getSupportFragmentManager() != null)
			busyIndicator = (BusyIndicator) getActivity().getSupportFragmentManager().findFragmentByTag("loadingDialog");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
        return inflater.inflate(R.layout.sign_in, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		btnSignIn.setOnClickListener(this);
				
		
		//Setup roles
		String[] roles = {getString(R.string.the_owner), getString(R.string.friend_of_the_owner)};
		// Position 0 is the owner and position 1 the friend; the selection listener below relies
		// on this order.
		ArrayAdapter<CharSequence> rolesAdapter = new ArrayAdapter<CharSequence>(getActivity(), 
                android.R.layout.simple_spinner_item, roles); 
		rolesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectRole.setAdapter(rolesAdapter);
		
		// Android also reports the initial selection, so this runs once with position 0 when the
		// screen first appears.
		selectRole.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
			
				//Clear any error dialogs
				clearDialogs();
				
				// Clears the PIN so a PIN typed for one role is not submitted for the other.
				edtPin.setText("");
				
				//Set as delegate user
				if(position == 1){
					settings.setBoolean("is.delegate.user", true);
					sessionState.getService().setAsDelegateUser(true);
				}else{
					settings.setBoolean("is.delegate.user", false);
					sessionState.getService().setAsDelegateUser(false);
				}
				
				//Set up account
	            account = new VaultAccount(settings.getString("user.code"), settings.getString(position == 0 ? "user.alias" : "delegate.user.alias"),
	    				settings.getString(position == 0 ? "user.id" : "delegate.user.id"));
				
	            //If user or delegate user are not enrolled
		    	if((position == 0 && !settings.getBoolean("user.enrolled")) ||
						(position == 1 && !settings.getBoolean("delegate.user.enrolled"))){
		    		// Add-device mode. onClick uses the PIN field's visibility to choose between
		    		// enrolling and signing in.
		    		edtPin.setVisibility(View.GONE);
		    		btnSignIn.setText(getString(R.string.add_device));
				}else{
					// The role is enrolled, so this shows a busy dialog and starts initialization;
					// the dialog is cleared in initializeComplete or initializeFailed.
					busyIndicator = new BusyIndicator().setBusy(true);
					busyIndicator.show(getFragmentManager(), "loadingDialog");
					edtPin.setVisibility(View.VISIBLE);
					btnSignIn.setText(getString(R.string.sign_in_button));
					initialize();
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	public void initialize(){
		// Chooses the delegate or primary id according to the service field's isDelegateUser. The
		// last argument is true when that role is not enrolled.
		service.initialize(settings.getString(service.isDelegateUser() ? "delegate.user.id" : "user.id"),
				settings.getString("server.auth"), settings.getString("server"), SignInFragment.this, (service.isDelegateUser() ? !settings.getBoolean("delegate.user.enrolled") : !settings.getBoolean("user.enrolled")));
	}
	
	@Override
	public void onClick(View v) {
		// PIN visible means sign in; PIN hidden means add device.
		if (v == btnSignIn && edtPin.getVisibility() == View.VISIBLE) {
			// Checks run in order: empty, then a trimmed length other than 6, then
			// Helper.checkIfValidInt. For example, " 12345 " trims to 5 characters and gets the
			// pin_validation dialog.
			if (edtPin.getText().toString().trim().length() == 0) {
            	
	        	infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.pin_required, R.string.pin_required_info, R.string.continue_button, 0, Constants.DIALOG_GENERAL_INFO);
	        	infoDialog.show(getFragmentManager(), "info_dialog");
            	
            } else if (edtPin.getText().toString().trim().length() != 6) {
            	
            	infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.pin_validation, R.string.pin_validation_info, R.string.continue_button, 0, Constants.DIALOG_GENERAL_INFO);
	        	infoDialog.show(getFragmentManager(), "info_dialog");
            	
            }else if(!Helper.checkIfValidInt(edtPin.getText().toString())){
            	// Only this branch clears the PIN and moves focus back to the field.
            	edtPin.setText("");
            	edtPin.requestFocus();
            	
            	infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.pin_validation, R.string.pin_validation_info, R.string.continue_button, 0, Constants.DIALOG_GENERAL_INFO);
	        	infoDialog.show(getFragmentManager(), "info_dialog");
            }else if(edtPin.getText().toString().trim().length() > 0 && transaction != null){
            	// Submits the PIN under IX_DATA_PIN; the result arrives in transactionSucceeded or
            	// transactionFailed.
            	busyIndicator = new BusyIndicator().setBusy(true, R.string.vault_authenticating); 
            	busyIndicator.show(getFragmentManager(), "loadingDialog");
            	
            	IXDictionary ixDict = new IXDictionary();
        		ixDict.put(IXTransaction.IX_DATA_PIN, edtPin.getText().toString());
            	
        		transaction.submit(ixDict, SignInFragment.this);
            }else if(transaction == null){
            	// No transaction has been fetched yet, so there is nothing to submit the PIN to.
            	infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.vault_error), R.string.continue_button, Constants.DIALOG_TRANSACTION_NULL);
	        	infoDialog.show(getFragmentManager(), "info_dialog");
            }
		}else if(v == btnSignIn && edtPin.getVisibility() == View.GONE){
            //Enroll
			busyIndicator = new BusyIndicator().setBusy(true); 
        	busyIndicator.show(getFragmentManager(), "loadingDialog");
            // Enrolls using the account built at the last spinner selection.
            vaultStore.addDevice(account);
		}
	}
	
	@Override
	public void vaultAccountChanged(VaultAccount account) {		
	}

	@Override
	public void vaultAddDelegateSuccess() {
		
	}

	@Override
	public void vaultAuthenticationRequired(final String transactionid) {
		// Removes any earlier busy dialog before showing a new one for the fetch.
		clearDialogs();
		
		busyIndicator = new BusyIndicator().setBusy(true); 
		busyIndicator.show(getFragmentManager(), "loadingDialog");
		
		// getTransaction runs on a new thread, and the transaction field is set from that thread.
		new Thread (new Runnable() {
			public void run() {
				
				try {
					transaction = sessionState.getService().getTransaction(transactionid, "cloudvault");
				} catch(Exception e) {
					// An exception whose message is "698" removes the role's certificate (the
					// delegate id, or null for the primary user) and clears that role's enrolled
					// settings. It then shows the friendly message for 698 and restarts
					// SignInActivity.
					if((e != null) && ("698".equals(e.getMessage())) && (sessionState.getService() != null)){
						if(sessionState.getService().isDelegateUser()){
							sessionState.getService().removeCertificate(settings.getString("delegate.user.id"));
							settings.clearDelegateUserEnrolledSettings();
						}else{
							sessionState.getService().removeCertificate(null);
							settings.clearPrimaryUserEnrolledSettings();
						}
						
						Helper.toast(getActivity(), new IXError(698).getFriendlyMessage());
						getActivity().startActivity(new Intent(getActivity(), SignInActivity.class));
						getActivity().finish();
						
					}else if(e != null && e.getLocalizedMessage() != null){
						Helper.toast(getActivity(), e.getLocalizedMessage());
					}
					
					// Without a session service the activity finishes.
					if(sessionState.getService() == null)
						getActivity().finish();
					
				} finally {
					// Runs on success as well, dismissing the indicator shown above once the fetch
					// ends.
					clearDialogs();
				}	
			}
		}).start();
	}

	@Override
	public void vaultCancelled() {
		
	}

	@Override
	public void vaultChanged(VaultItem item) {
		
	}

	@Override
	public void vaultDelegateAdded() {
		
	}

	@Override
	public void vaultDeviceActivated(final String code,final  String userid) {
		
		clearDialogs();
		
		// A non-null userid is stored under the key for the current role.
		if(userid != null){
			if(sessionState.getService().isDelegateUser())
				settings.setString("delegate.user.id", userid);
			else
				settings.setString("user.id", userid);
		}
		
		// The device code is passed as the "device.code" extra only when present; finishing
		// removes this screen from the back stack.
		Intent intent = new Intent(getActivity(), VaultXActivity.class);
		if(code != null) intent.putExtra("device.code", code);
		startActivity(intent);
		getActivity().finish();
	}
	
	@Override
	public void vaultDeviceRemoved(String deviceId) {
		
	}

	@Override
	public void vaultError(final IXError error) {
		// All of this work is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	
	        	edtPin.setText("");
	        	clearDialogs();
	        	
	        	// Codes 741 and 10005 give a contact-us dialog with the error's own message. Code
	        	// 746 shows the friendly message of 741 under the permanently-locked dialog id.
	        	// Every other code gets the generic vault error.
	        	if(error.getCode() == 741 || error.getCode() == 10005){
	  	  			infoDialog = VaultUIUtils.simpleConfirmCustomize(0, error.getFriendlyMessage(), R.string.contact_us, R.string.close_button, Constants.DIALOG_ERROR_CONTACT_US);
		        	infoDialog.show(getFragmentManager(), "infoDialog");
	  	      
	  				return;
    			}else if(error.getCode() == 746){
	    			infoDialog = VaultUIUtils.simpleConfirm(new IXError(741).getFriendlyMessage(), R.string.continue_button, Constants.DIALOG_USER_PERMANENTLY_LOCKED);
		        	infoDialog.show(getFragmentManager(), "info_dialog");
	    		}else{
	    			infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.vault_error), R.string.continue_button, Constants.DIALOG_VAULT_ERROR);
		        	infoDialog.show(getFragmentManager(), "info_dialog");
	    		}
	        }
	    });
	}

	@Override
	public void vaultFileDownloaded(VaultItem item) {
		
	}

	@Override
	public void vaultFileOpen(VaultItem item) {
		
	}

	@Override
	public void vaultFileUploaded(VaultItem item) {
		
	}

	@Override
	public void vaultSessionExpired() {
		// Only the busy dialog is cleared; the expired-session dialog is handled by the host
		// through its dialog id.
		clearDialogs();
		
		infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.session_expired), R.string.continue_button, Constants.DIALOG_VAULT_SESSION_EXPIRED);
        infoDialog.show(getFragmentManager(), "info_dialog");
	}

	@Override
	public void vaultSessionInitialized() {
		// Nothing beyond clearing the busy indicator happens on session start.
		clearDialogs();
			
	}

	@Override
	public void vaultTransferProgress(int type, double percentage) {
		
	}

	@Override
	public void vaultSelectUserAddDevice(String primaryUserId, String primaryUserAlias, String delegateUserId,
			String delegateUserAlias) {
	}

	@Override
	public void vaultUserAuditSummaries(VaultUserAuditSummaries summaries) {
	}

	@Override
	public void vaultSignInRequired(String primaryUserId, String primaryUserAlias, String delegateUserId,
			String delegateUserAlias) {
	}

	@Override
	public void vaultUpdateProfileAuthenticationRequired(String transactionId) {
	}

	@Override
	public void vaultDelegateRemoved() {
	}

	@Override
	public void vaultSignOut() {
	}

	@Override
	public void transactionFailed(IXTransaction transaction, IXError error) {
		// The busy indicator is cleared on the calling thread and the PIN is cleared on the UI
		// thread. The failure dialog is shown directly.
		clearDialogs();
		
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	edtPin.setText("");
	        }
	    });
        
        infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.vault_authentication_failed), R.string.ok_button, Constants.DIALOG_TRANSACTION_FAILED);
        infoDialog.show(getFragmentManager(), "info_dialog");

	}

	@Override
	public void transactionReceived(IXTransaction received) {
		
	}

	@Override
	public void transactionSubmitted(IXTransaction transaction) {
		
	}

	@Override
	public void transactionSucceeded(final IXTransaction _transaction, final IXResponse response) {
        // Two-step flow: success of the PIN action commits the transaction, and success of the
        // commit tells the store that sign-in is authenticated. The store is given the service
        // provider transaction id; the app then opens MainFileNavActivity with "signInComplete"
        // set to true.
        if (_transaction.getAction() == IXTransaction.IX_DATA_COMMIT) {
        	clearDialogs();
			vaultStore.authenticated(_transaction.getServiceProviderTransactionIdentifier(), true);
        	           			
        	Helper.toast(getActivity(), R.string.vault_authentication_complete);
				            				
            Intent intent = new Intent(getActivity(), MainFileNavActivity.class);
		    intent.putExtra("signInComplete", true);
		    startActivity(intent);
		    getActivity().finish();
		   
	    }else if (_transaction.getAction() == IXTransaction.IX_DATA_PIN) {
	    	// Commits through the transaction field fetched earlier, not through the callback
	    	// argument.
	    	transaction.commit(this);
        }
	}

	@Override
	public void cancel() {
	}

	@Override
	public void initializeComplete(String user, boolean enrolled) {
		clearDialogs();
		
		// A null or empty user leaves the stored id unchanged; the enrolled flag below is always
		// written.
		if(user != null && !"".equals(user)) {
		    if (sessionState.getService().isDelegateUser()) {
		    	settings.setString("delegate.user.id", user);			    	
		    } else {
				settings.setString("user.id", user);			    	
		    }
		}
		
		//Set enrolled
		if (sessionState.getService().isDelegateUser()) {
			settings.setBoolean("delegate.user.enrolled", enrolled);			    	
	    } else {
			settings.setBoolean("user.enrolled", enrolled);			    	
	    }
		
		// Ends the initialization step by opening a vault session for the account from the last
		// spinner selection.
		busyIndicator = new BusyIndicator().setBusy(true, R.string.vault_connecting); 
    	busyIndicator.show(getFragmentManager(), "loadingDialog");
    	
        vaultStore.createNewSession(account);
	}

	@Override
	public void initializeFailed(IXError error) {
		clearDialogs();
				
        // Shows the error's friendly message under the initialization-failed dialog id.
        infoDialog = VaultUIUtils.simpleConfirm(error.getFriendlyMessage(), R.string.continue_button, Constants.DIALOG_ERROR_INITIALIZATION_FAILED);
        infoDialog.show(getFragmentManager(), "info_dialog");
	}

	@Override
	public void keyRefreshComplete() {
		
	}

	@Override
	public void keyRefreshFailed(IXError error) {
		
	}

	@Override
	public void progress(String message) {
		
	}

	@Override
	public void transactionListReceived(Vector transactions) {
		
	}

	@Override
	public void vaultRemoveSharedReference(String profileId) {
		
	}
	
	private void clearDialogs(){
		if(busyIndicator != null){
			// dismissAllowingStateLoss does not throw after the activity has saved its state.
			// Nulling the field makes a second call do nothing.
			busyIndicator.dismissAllowingStateLoss();
			busyIndicator = null;
		}
	}
	
	//Create session
	public void reCreateSession(){
		// Repeats the session step at the end of initializeComplete without touching settings; the
		// account must already have been built by a spinner selection.
		busyIndicator = new BusyIndicator().setBusy(true, R.string.vault_connecting); 
    	busyIndicator.show(getFragmentManager(), "loadingDialog");
		vaultStore.createNewSession(account);
	}
}
