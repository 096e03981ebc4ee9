/*
 * Base activity for screens that run a server-driven authentication and handle its result.
 * onCreate binds the shared SessionState singleton, the Settings and the IXService, and sends
 * every subclass except VaultXActivity back home when the service is not initialized. authenticate
 * shows a busy dialog and fetches the transaction on a worker thread. It hands the transaction to
 * startCaptureActivity, which stores it in SessionState and opens CaptureActivity for a result.
 * onActivityResult records the outcome in the VaultStore, may revert a failed delegate enrollment
 * to the primary user, and reports through the onAuthenticationCompleted hook that subclasses
 * override.
 */
package com.qualevik.vaultx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.qualevik.Settings;
import com.qualevik.api.Helper;
import com.qualevik.api.ui.robosherlock.activity.RoboSherlockFragmentActivity;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.model.IXServiceFactory;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.capture.CaptureActivity;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.zenrivio.personallocker.R;

public class AuthenticationActivity extends RoboSherlockFragmentActivity{	
	
	/**
	 * Links the CaptureActivity launch in startCaptureActivity to its case in onActivityResult;
	 * results with any other request code go to the default branch and are ignored.
	 */
	private static final int REQUEST_AUTHENTICATE = 6385;
	
	private BusyIndicator busyIndicator;
	private boolean isConfigurationChanged = false;	
	protected SessionState sessionState;
	protected IXService service;
	protected Settings settings;
	/**
	 * Defaults to true and is only overwritten through closeSession, as MainFileNavActivity does
	 * with false before it finishes in onCreate.
	 */
	protected boolean isCloseSession = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		

		sessionState = SessionState.getInstance();
		
		settings = new Settings(this);
		service = IXServiceFactory.getIXService(this, settings);
		
		// Without an initialized service, every screen except VaultXActivity is sent home with
		// goHome(true) and then finished; VaultXActivity itself stays open.
		if (!service.isInitialized()) {

			if (this.getClass() != VaultXActivity.class) {
				goHome(true);
				
				if (this.getClass() == MainFileNavActivity.class) {
				closeSession(false);
				}
				
				finish();
			}
		}
	}
	
	public void onUserInteraction(){
	}
	
	/**
	 * Called at the end of each authentication result. The first flag is resultCode == RESULT_OK
	 * and the second is what VaultStore.authenticated returned. The third is true only when a
	 * failed delegate enrollment was reverted to the primary user.
	 */
	public void onAuthenticationCompleted(boolean transactionSuccessful, boolean sessionAuthenticated, boolean initializeService) {
	}

	//Goes back to the initial screen
	public void goHome(boolean clearTop){
		
		Intent intent = new Intent(this, VaultXActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // CLEAR_TOP alone finishes and recreates an existing VaultXActivity; adding SINGLE_TOP
        // when clearTop is false reuses that instance, which gets onNewIntent instead.
        if (!clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
            
        startActivity(intent);
	}
	
	//Starts the authentication (capture) activity
	public void startCaptureActivity(IXTransaction transaction) {
		if (transaction != null) {
			// The transaction is kept only in SessionState, not in the intent; onActivityResult
			// reads it back from there to test isEnrollment and isUpdateProfile.
			sessionState.setTransaction(transaction);

			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, REQUEST_AUTHENTICATE);
		} else {
			clearDialogs();
			Helper.toast(this, R.string.vault_authentication_failed);
		}
	}
	
	public void authenticate(final String transactionid) {
		
		busyIndicator = new BusyIndicator().setBusy(true, R.string.vault_authenticating);
		busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
		
// The lookup runs off the main thread, and the finally block dismisses the busy dialog whatever
// the outcome.
new Thread(new Runnable() {
		public void run() {
			try {
				IXTransaction transaction = sessionState.getService().getTransaction(transactionid, "cloudvault");
				startCaptureActivity(transaction);
            } catch (Exception e) {
            	//Remove certificate and clean up the current user's settings
            	if (e != null && "698".equals(e.getMessage())
            			&& sessionState != null && sessionState.getService() != null) {
        			// When the message is 698 and a service exists, the active user's certificate
        			// is removed: the delegate's by its stored id, the primary's with null. That
        			// user's enrolled settings are cleared before the activity finishes.
        			if (sessionState.getService().isDelegateUser()) {
        				sessionState.getService().removeCertificate(settings.getString("delegate.user.id"));
        				settings.clearDelegateUserEnrolledSettings();
        			} else {
        				sessionState.getService().removeCertificate(null);
        				settings.clearPrimaryUserEnrolledSettings();
        			}

        			Helper.toast(AuthenticationActivity.this, new IXError(698).getFriendlyMessage());
            		finish();
            	//Switch between delegate and primary user
            	} else if (e != null && "657".equals(e.getMessage())) {
        			if (sessionState != null && sessionState.getService() != null) {
        				// When the message is 657, the active user flips between delegate and
        				// primary in both Settings and the service. The app then restarts at
        				// VaultXActivity, with closeSession(false) recorded first.
        				if (sessionState.getService().isDelegateUser()) {
    	    				settings.setBoolean("is.delegate.user", false);
        					sessionState.getService().setAsDelegateUser(false);
        				} else {
        					settings.setBoolean("is.delegate.user", true);
        					sessionState.getService().setAsDelegateUser(true);
        				}
        			}
    				
    				Helper.toast(AuthenticationActivity.this, new IXError(657).getFriendlyMessage());
        			closeSession(false);
    				startActivity(new Intent(AuthenticationActivity.this, VaultXActivity.class));
        			finish();
            	} else if (e != null && e.getLocalizedMessage() != null) { 	
            		// Any other exception that has a message gets a generic error toast; one
            		// without a message shows nothing.
            		Helper.toast(AuthenticationActivity.this, R.string.vault_error);
            	}
            	
            	// Runs after whichever branch above ran: a missing service sends the user home,
            	// reusing VaultXActivity through goHome(false).
            	if (sessionState != null && sessionState.getService() == null) {
            		//Return to the initial screen
            		goHome(false);
            		finish();
            	}
            } finally {
            	clearDialogs();
            }
            
        }}).start();
	}
		
	//Sets whether to close the session or not
	public void closeSession(boolean close) {
		isCloseSession = close;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		
		switch (requestCode) {
		case REQUEST_AUTHENTICATE: {// authenticate activity result
			String transactionId = null;
			String nickName = null;
			boolean isTransactionEnrollment = false;
			boolean isUpdateProfileTransaction = false;
			boolean updateProfile = false;
			boolean initializeIXService = false;

			clearDialogs();

			if (result != null) { // if intent contains data
				Bundle extras = result.getExtras();
				if (extras != null) {
					transactionId = (String) extras.get("transaction");
					nickName = (extras.getString("nickName") != null) ? extras.getString("nickName") : null;
					isTransactionEnrollment = extras.getBoolean("transactionIsEnrollment");
					isUpdateProfileTransaction = extras.getBoolean("transactionIsUpdateProfile");
					updateProfile = extras.getBoolean("captureUpdateProfile");
				}
			}

			// Both branches below overwrite this, so the hook always gets
			// VaultStore.authenticated's answer for transactionId, which stays null when no extras
			// came back.
			boolean sessionLastAuthenticationState = true;
			VaultStore vaultStore = VaultStoreFactory.getVaultStore(AuthenticationActivity.this);
			if (resultCode == RESULT_OK) {
				
				// A nickname from a delegate user records the delegate and shows no toast.
				// Otherwise an update-profile transaction shows the re-enroll message and a plain
				// success shows the completion message. A captureUpdateProfile result without that
				// transaction flag shows none.
				if (nickName != null && sessionState.getService().isDelegateUser()) {
					
					//Save the delegate user name
					settings.setString("tmp.delegate.user.alias", nickName); 
					//Add the delegate to the vault store
					vaultStore.addDelegateDone(nickName, settings.getString("tmp.delegate.user.id"));
				} 
				//Inform the user that authentication is complete
				else if (isUpdateProfileTransaction) {
					Helper.toast(AuthenticationActivity.this, R.string.re_enroll_success);	
				} else if (!updateProfile) {
					Helper.toast(AuthenticationActivity.this, R.string.vault_authentication_complete);
				}

				sessionLastAuthenticationState = vaultStore.authenticated(
						transactionId, true);
			} else {
				sessionLastAuthenticationState = vaultStore.authenticated(
						transactionId, false);
				Helper.toast(AuthenticationActivity.this, R.string.vault_authentication_failed);
			}

			// A failed delegate enrollment while the primary user is enrolled
			// reverts to the primary user
			if (resultCode != RESULT_OK
					&& (isTransactionEnrollment || (sessionState != null && sessionState.getTransaction() != null && sessionState.getTransaction().isEnrollment()))
					&& settings.getBoolean("user.enrolled")
					&& sessionState.getService().isDelegateUser()
					&& !settings.getBoolean("delegate.user.enrolled")) {
				//Set the delegate user to be the primary user
				settings.setBoolean("is.delegate.user", false);
				sessionState.getService().setAsDelegateUser(false);

				settings.clearDelegateUserEnrolledSettings();
				// This is the only path that passes true as initializeService to
				// onAuthenticationCompleted.
				initializeIXService = true;
			} 
			
			onAuthenticationCompleted(resultCode == RESULT_OK, sessionLastAuthenticationState, initializeIXService);
			
			//Open the capture activity again after updating the profile name
			if (updateProfile && sessionState!=null && sessionState.getTransaction()!=null && sessionState.getTransaction().isUpdateProfile()) {
				// Reopens capture with the same update-profile transaction held in SessionState.
				startCaptureActivity(sessionState.getTransaction());
			}
			
			break; // REQUEST_AUTHENTICATE
		}
		default:
			break;
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this only when the activity is recreated for a configuration change,
		// so the flag marks that case; the retained object comes from the superclass.
		isConfigurationChanged = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private void clearDialogs() {
		try {
			
			// isAdded skips a dialog that is not attached, and nulling the reference makes a
			// repeat call do nothing. Exceptions from dismiss are logged rather than thrown.
			if (busyIndicator!=null && busyIndicator.isAdded()) {
				busyIndicator.dismiss();
				busyIndicator = null;
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	public void launchMailClient(String activationCode) {
		// Html.fromHtml turns the HTML body into styled text for EXTRA_TEXT, with the activation
		// code after a bold label and two line breaks. The chooser offers every app that handles
		// ACTION_SEND for text/html.
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("text/html");

		//Add the subject
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_activation_code_email_subject, getString(R.string.long_prod_name)));
		
		//Add the message
		email.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(getString(R.string.send_activation_code_email_body)
				+ "<br/><br/><b>" + getString(R.string.activation_code)
				+ "</b><br/>" + activationCode));	
		
		startActivity(Intent.createChooser(email, getString(R.string.send_activation_code_btn)));
	}
}
