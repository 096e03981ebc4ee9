/*
 * Runs first-time device setup. The user types an activation code, and the server configuration
 * for that code is fetched over HTTP on a background thread. The returned service URLs are saved
 * to Settings, then the vault store is asked to activate the device. Vault callbacks either
 * complete activation and open VaultXActivity, or report a primary and a delegate user, in which
 * case a selection dialog's save button adds the device under the chosen profile. onResume skips
 * this screen once a server is configured and a user is enrolled or activation has just finished;
 * otherwise it sends the user through the welcome splash and then the terms screen.
 */
package com.qualevik.vaultx.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.qualevik.Settings;
import com.qualevik.api.ui.robosherlock.activity.RoboSherlockFragmentActivity;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.model.IXServiceFactory;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultAdapter;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.activities.WelcomeSplashActivity;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.me.JSONObject;

import roboguice.inject.InjectView;

/**
 * Serves as the listener for XDialogFragment buttons and for VaultUIUtils confirm dialogs; the
 * action numbers given to those dialogs (112, 115) pick the branch in positiveVaultUIUtilDialog.
 */
public class ActivationActivity  extends RoboSherlockFragmentActivity implements XDialogFragment.ActionDialogListener, VaultUIUtils.DialogClickListener {
	
	@InjectView(R.id.code)
	EditText codeTextBox;
	
	@InjectView(R.id.continueButton)
	Button continueButton;
	
	@InjectView(R.id.title)
	TextView title;
	
	@InjectView(R.id.info)
	TextView info;

	/**
	 * Holds whichever XDialogFragment was created last (reminder, empty-code message or help), and
	 * actionListener dismisses through this reference.
	 */
	private XDialogFragment dialogFragment;
	
	private Settings settings;
	private IXService service;
	/**
	 * Created in onCreate only when a vault URL is already stored, and created again in
	 * checkActivationCode, so it can be null before activation starts.
	 */
	VaultStore store;
	SessionState sessionState = SessionState.getInstance();
	private BusyIndicator busyIndicator;	
	private XDialogFragment userSelectionDialogFragment;

	private VaultUIUtils vaultActivationError;
	private VaultUIUtils infoDialog;
	
	/*
	 * Set once activation has completed, so that onResume moves on to the main screen.
	 */
	private boolean isConfigurationDone = false;

	boolean isConfigurationChanged = false;

	/**
	 * Built in checkActivationCode and reused by the user selection save button, which sets its
	 * profile id before adding the device.
	 */
	VaultAccount account = null;

	/**
	 * Candidate users reported by vaultSelectUserAddDevice, kept until the selection dialog is
	 * saved or cancelled and then reset to null.
	 */
	private String primaryUserAlias;
	private String primaryUserId;
	private String delegateUserId;
	private String delegateUserAlias;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settings = new Settings(this);
		service = IXServiceFactory.getIXService(this, settings);
		
		// An empty vault URL means no activation has stored one yet, so no store is created and
		// the cleanup below is skipped.
		if (!settings.getString("server.vault").equals("")) {
			store = VaultStoreFactory.getVaultStore(this);
		}

		if (store!=null) {
			store.cloudVaultInstanceCleanUp();
		}
		
		// Align the delegate flag with whichever single user type is enrolled
		if ((!settings.getBoolean("delegate.user.enrolled") && settings.getBoolean("user.enrolled"))) {
			settings.setBoolean("is.delegate.user",false); 
			sessionState.getService().setAsDelegateUser(false);	
		}
		else if ((settings.getBoolean("delegate.user.enrolled") && !settings.getBoolean("user.enrolled"))){
			settings.setBoolean("is.delegate.user",true); 
			sessionState.getService().setAsDelegateUser(true);
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.header_logo);
		actionBar.setHomeButtonEnabled(false);
		
		setContentView(R.layout.activation_code);
		
		// These lookups restore dialog references after the activity is recreated. The reminder is
		// looked up under activationCodeMyAccount, then under the generic dialog tag, and is only
		// created below when neither exists.
		if (getSupportFragmentManager()!=null) {
			vaultActivationError = (VaultUIUtils) getSupportFragmentManager().findFragmentByTag("vaultActivationError");
			infoDialog = (VaultUIUtils) getSupportFragmentManager().findFragmentByTag("infoDialog");
			busyIndicator = (BusyIndicator) getSupportFragmentManager().findFragmentByTag("loadingDialog");
			dialogFragment = (XDialogFragment)getSupportFragmentManager().findFragmentByTag("activationCodeMyAccount");
			userSelectionDialogFragment = (XDialogFragment) getSupportFragmentManager().findFragmentByTag("userSelectionDialogFragment");
			if (dialogFragment == null) {
				dialogFragment = (XDialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
			}
		}
		
		if (dialogFragment == null) {

			// The reminder has its own listener rather than the activity's actionListener, and its
			// only handled button, Continue, just dismisses it.
			dialogFragment = XDialogFragment.newInstance(R.string.activation_code_my_account_reminder_title, 
															R.layout.dialog_fragment, 
															-1, 
															R.id.btnContinue, 
															getString(R.string.activation_code_my_account_reminder_prompt),
															getString(R.string.dont_ask_me_again_button), getString(R.string.continue_button),
															new XDialogFragment.ActionDialogListener() {
																
																@Override
																public void actionListener(View view) {
																	if (view.getId() == R.id.btnContinue) {
																		dialogFragment.dismiss();
																	}
																}
															});
			
			dialogFragment.show(getSupportFragmentManager(), "activationCodeMyAccount");
		}
		
		title.setText (getString(R.string.welcome, getString(R.string.long_prod_name)));
		info.setText(getString(R.string.enter_activation_code_prompt, getString(R.string.long_prod_name)));
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeTextBox.getText().toString();
				// A blank or whitespace-only entry shows the wrong-code dialog, whose Continue
				// button is handled by actionListener and opens the contact page.
				if (code.trim().isEmpty()) {
					dialogFragment = XDialogFragment.newInstance(R.string.wrong_activation_code_msg, 
							R.layout.dialog_fragment, 
							R.id.btnCancel, 
							R.id.btnContinue, 
							getString(R.string.generic_contact_us), 
							getString(R.string.continue_button),
							getString(R.string.contact_us),
							ActivationActivity.this);
				
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				} else if (code != null && !"".equals(code) ) {
					// The untrimmed text is what gets URL-encoded for the lookup and later stored
					// as user.code.
					settings.clearPrimarySettingsOnDelete();
					settings.clearDelegateSettingsOnDelete();
					getServiceConfiguration(code);
				}
			}
		});
	}
	
	@Override
    public void onResume() {            
        super.onResume();
        
        // Moves on only when a server URL is stored and either activation just completed or a
        // primary or delegate user is enrolled. Otherwise the splash comes first, and the terms
        // screen is shown only once welcome.splash is set; with both set, the code entry stays
        // visible.
        if (isConfigured() && (isConfigurationDone || settings.getBoolean("user.enrolled") || settings.getBoolean("delegate.user.enrolled"))) {
        	Intent intent = new Intent(getApplicationContext(), VaultXActivity.class);
            startActivity(intent);
            finish();
        }
        else {
        	if (!settings.getBoolean("welcome.splash")) {
        		startActivityForResult(new Intent(this, WelcomeSplashActivity.class), 302);
        	}
        	else if (!settings.getBoolean("termsandcondition")) {
        		startActivityForResult(new Intent(this, TermsAndConditionActivity.class), 301);
        	}
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 301 is the terms screen and 302 the splash. Each must return RESULT_OK with its
		// marker extra (303 or 304) or this activity finishes, and any other request or result,
		// such as a cancelled child, also finishes it.
		if (requestCode == 301 && resultCode == RESULT_OK)  {     	     
			if (data.getIntExtra("termsandconditionAccepted", 0) != 303) {
				finish(); 	 
			}
		} else if (requestCode == 302 && resultCode == RESULT_OK) {
			if (data.getIntExtra("welcomesplashcompleted", 0) != 304) {
				finish(); 
			}
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activation_code, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		
		switch(item.getItemId()) {
			// Help reuses the shared dialogFragment field, so actionListener dismisses it and its
			// Continue button opens the contact page.
			case R.id.help:
				dialogFragment = XDialogFragment.newInstance(R.string.forgot_pin_help_title, 
						R.layout.dialog_fragment, 
						R.id.btnCancel, 
						R.id.btnContinue, 
						getString(R.string.forgot_pin_help_prompt, getString(R.string.long_prod_name)), 
						getString(R.string.continue_button),
						getString(R.string.contact_us),
						this);
				dialogFragment.show(getSupportFragmentManager(), "dialog");
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
			}
		return retVal;
	}
	
	/**
	 * Counts a non-empty server value, the device gateway URL written by saveSettings, as
	 * configured.
	 */
	private boolean isConfigured() {
		return !"".equals(settings.getString("server"));
	}
	
	/**
	 * Stores the three service URLs and the code, plus a default alias for whichever user type the
	 * service currently marks. A user id for that type is generated as a random UUID only when
	 * none is stored, so an existing id is kept. It writes through a local Settings instance, not
	 * the field.
	 */
	private void saveSettings(String auth, String data, String vault, String code) {
		Settings settings = new Settings(this);
		settings.setString("server.auth", auth);
		settings.setString("server", data);
		settings.setString("server.vault", vault);
		settings.setString("user.code", code);
		settings.setString(service.isDelegateUser()?"delegate.user.alias":"user.alias", service.isDelegateUser()?getString(R.string.default_delegate_alias):getString(R.string.default_primary_owner_alias));
		String userid = service.isDelegateUser()?settings.getString("delegate.user.id"):settings.getString("user.id");
		if ("".equals(userid)) {
			userid = UUID.randomUUID().toString(); 			
			if (service.isDelegateUser()) {
				settings.setString("delegate.user.id", userid);
			}
			else {
				settings.setString("user.id", userid);				
			}	
		}
	}
	
	/**
	 * Clears server settings first, so isConfigured is false again after any failure. Codes 10020
	 * and 10021 get a dialog with action 112 that leads to renewal, 10001 one with action 115 that
	 * opens the contact page, and any other code a plain info dialog.
	 */
	private void activationFailed(IXError error) {
		Settings settings = new Settings(this);
		settings.clearServerSettings();		
		if (error.getCode()==10020 || error.getCode()==10021) {
			vaultActivationError = VaultUIUtils.simpleConfirmCustomize(R.string.account_renew_title, error.getFriendlyMessage(), R.string.account_renew, R.string.simple_confirm_continue_button,112);
			vaultActivationError.show(getSupportFragmentManager(), "vaultActivationError");
		}
		else if (error.getCode()==10001) {
			vaultActivationError = VaultUIUtils.simpleConfirmCustomize(0, error.getFriendlyMessage(), R.string.contact_us, R.string.simple_confirm_continue_button,115);
			vaultActivationError.show(getSupportFragmentManager(), "vaultActivationError");			
		}
		else {
			infoDialog = VaultUIUtils.simpleConfirm(error.getFriendlyMessage(), R.string.continue_button, 109);
			infoDialog.show(getSupportFragmentManager(), "infoDialog");
		}
	}
	
	/**
	 * Called from the lookup thread after saveSettings. The store is created again here, replacing
	 * any store made in onCreate, and the listener is set before activate so callbacks have a
	 * handler.
	 */
	private void checkActivationCode() {
		final Settings settings = new Settings(this);
		
		busyIndicator = new BusyIndicator().setBusy(true, R.string.activation_checking_code);
		busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
		
		store =VaultStoreFactory.getVaultStore(this);	
		store.setListener(new VaultAdapter() {
			@Override
			public void vaultError(IXError error) {
				clearBusyIndicator();
				activationFailed(error);
			}

			@Override
			public void vaultDeviceActivated(String code, String userid) {
				clearBusyIndicator();
				// Store the user id returned by the vault
				if (userid!=null) {
					if (sessionState.getService().isDelegateUser()) {
						settings.setString("delegate.user.id", userid);
					}
					else {
						settings.setString("user.id", userid);				
					}
				}
				
				Intent intent = new Intent(getApplicationContext(), VaultXActivity.class);
				if (code!=null) {
					intent.putExtra("device.code", code);
				}

                isConfigurationDone = true;
				startActivity(intent); 
				ActivationActivity.this.finish();
			}

			@Override
			public void vaultSelectUserAddDevice(String primaryUID,	String primaryAlias, String delegateUID, String delegateAlias) {
				clearBusyIndicator();
				isConfigurationDone = false;
				ActivationActivity.this.primaryUserId = primaryUID;
				ActivationActivity.this.primaryUserAlias = primaryAlias;

				ActivationActivity.this.delegateUserId = delegateUID;
				ActivationActivity.this.delegateUserAlias = delegateAlias;

				runOnUiThread(new Runnable() {
					public void run() {
						userSelectionDialogFragment = XDialogFragment.newInstanceWithMessage(R.string.user_selection_title, R.string.user_selection_prompt, R.layout.dialog_user_selection);						
						userSelectionDialogFragment.show(getSupportFragmentManager(), "userSelectionDialogFragment");
					}
				});
			}		
		});
		
		// Built from values saveSettings just wrote: user.code plus the alias and id of the
		// current user type, so a delegate uses delegate.user.alias and delegate.user.id.
		account = new VaultAccount(settings.getString("user.code"), 
				settings.getString(service.isDelegateUser()?"delegate.user.alias":"user.alias"),
				settings.getString(service.isDelegateUser()?"delegate.user.id":"user.id"));	
		store.activate(account);
	}

	/**
	 * Builds a GET URL of the form home URL?vaultId=code&ipAddress=address, where the code is
	 * URL-encoded: for example, "AB 12" becomes vaultId=AB+12. The request and JSON parsing run on
	 * a new thread.
	 */
	private void getServiceConfiguration(final String code) {
		
		busyIndicator = new BusyIndicator().setBusy(true);
		busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
		
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(Settings.readHomeUrl(this));
			sb.append("?vaultId=");
			sb.append(URLEncoder.encode(code, "UTF-8"));
			sb.append("&ipAddress=");
			sb.append(com.qualevik.api.Http.getIPAddress());
		} 
		catch (Exception e) {
			Log.error(e.getMessage());
		}

		final String url = sb.toString();

		new Thread(new Runnable() {
			public void run() {
				// Start as 1 and the generic ERROR_1 text and are replaced by the server's
				// responseStatus values once parsed. Every path that does not reach
				// checkActivationCode ends in activationFailed with whatever they hold.
				int returncode = 1;
				String message = getString(R.string.ERROR_1);
				try {
					byte[] bytes = com.qualevik.api.Http.get(url);
					
					clearBusyIndicator();
					
					if (bytes!=null) {
						String body = new String(bytes);
						JSONObject config = new JSONObject(body);
						if (config!=null) {
							JSONObject responseStatus = config.optJSONObject("responseStatus");
							if (responseStatus!=null) {
								returncode = responseStatus.getInt("returnCode");
								message = responseStatus.getString("message");

								JSONObject responseData = config.optJSONObject("responseData");
								// Continuing depends only on responseData being present; without
								// it, the server's returnCode and message are reported. Each URL
								// string must parse as java.net.URL, or the exception leads to
								// activationFailed.
								if (responseData!=null) {
									URL vault = new URL(responseData.getString("cloudVaultURL"));								
									URL auth = new URL(responseData.getString("identityXKeyManagerURL"));
									URL data = new URL(responseData.getString("identityXDeviceGatewayURL"));
									// saveSettings must run first, because checkActivationCode
									// reads user.code, alias and id from Settings to build the
									// account.
									saveSettings(auth.toString(), data.toString(), vault.toString(), code);
									checkActivationCode();
									return;
								}
							}
						}
					}
				} catch (Exception e) {
					Log.error(e.getMessage());
				}
				activationFailed(new IXError(returncode, message));
			}
		}).start();
	}

	@Override
	public void actionListener(View view) {
		
		if (view.getId() == R.id.btnCancel) {
			// Simple close
			dialogFragment.dismiss();
		}
		else if (view.getId() == R.id.btnContinue) {
			// Open web browser to contact us page	
			dialogFragment.dismiss();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_us_url)));
			startActivity(browserIntent);
		}
		else if (view.getId() == R.id.btnSaveUserSelection) {				
			isConfigurationDone = true;
			RadioButton  theOwnerRadioButton = (RadioButton) userSelectionDialogFragment.getDialog().findViewById(R.id.rbtn_the_owner);
			account.setProfileId( theOwnerRadioButton.isChecked() ? primaryUserId : delegateUserId);
			if (theOwnerRadioButton.isChecked()) {
				settings.setBoolean("is.delegate.user",false);
				sessionState.getService().setAsDelegateUser(false);
			}
			else {
				settings.setBoolean("is.delegate.user",true);
				sessionState.getService().setAsDelegateUser(true);
			}

			settings.setString("user.id", primaryUserId);
			settings.setString("user.alias", primaryUserAlias);
			settings.setString("delegate.user.id", delegateUserId);
			settings.setString("delegate.user.alias", delegateUserAlias);
			store.addDevice(account);

			userSelectionDialogFragment.dismiss();	
			// Cleared after save as after cancel, so ids from this selection do not carry into a
			// later one.
			primaryUserId = null;
			primaryUserAlias = null;
			delegateUserId = null;
			delegateUserAlias = null;
		}
		else if (view.getId() == R.id.btnCancelUserSelection) {
			isConfigurationDone = false;
			userSelectionDialogFragment.dismiss();
			primaryUserId = null;
			primaryUserAlias = null;
			delegateUserId = null;
			delegateUserAlias = null;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isConfigurationChanged = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Dismisses only when the indicator is attached to the activity; otherwise the reference is
	 * left as it is.
	 */
	public void clearBusyIndicator() {
		if (busyIndicator != null && busyIndicator.isAdded()) {
			busyIndicator.dismiss();
			busyIndicator = null;
		}
	}

	/**
	 * Acts only when the activation error dialog exists. Action 112 opens the renewal URL of the
	 * store's account, showing the generic error dialog when the store, account or URL is missing,
	 * and 115 opens the contact page; other actions, such as 109 from info dialogs, do nothing.
	 */
	@Override
	public void positiveVaultUIUtilDialog(DialogInterface dialog, int id, int action) {
		if (vaultActivationError != null && action == 112) {
			// Open the account renewal page
			String url = store != null && store.getAccount() != null ? store.getAccount().getRenewalUrl() : null;
			if (url!=null) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
			else {
				// Display an error message
				infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.ERROR_1), R.string.continue_button, 109);
				infoDialog.show(getSupportFragmentManager(), "infoDialog");				
			}
		}
		else  if (vaultActivationError != null && action == 115) {
			// Open web browser to contact us page
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_us_url)));
			startActivity(browserIntent);
		}
		
	}

	@Override
	public void negativeVaultUIUtilDialog(DialogInterface dialog, int id, int action) {}
}
