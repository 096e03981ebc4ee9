/*
 * Start-up screen that initializes the identity service for either the primary user or a delegate
 * user and sends the user on according to the outcome. Every onPostResume shows a busy indicator
 * and calls service.initialize, passing the device code from the launch extras if there is one.
 * initializeComplete stores the user id and enrolled flag under the matching keys, then opens
 * MainFileNavActivity or requests transactions. The first transaction is used for enrollment
 * through the capture screen. initializeFailed shows an error dialog, and its positive action
 * decides whether the activity finishes. It relies on the inherited service, settings and
 * sessionState.
 */
package com.qualevik.vaultx.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.qualevik.Settings;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXServiceListener;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import java.util.Vector;

public class VaultXActivity extends AuthenticationActivity implements IXServiceListener,VaultUIUtils.DialogClickListener 
{
	private String devicecode = null;

	private VaultUIUtils infoDialog;
	private VaultStore vaultStore;

	private BusyIndicator busyIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
		setContentView(R.layout.main);

		Bundle extras = getIntent().getExtras();

		vaultStore = VaultStoreFactory.getVaultStore(this);

		if (extras != null) {
			// A non-null "device.code" extra switches initialize to the overload that takes a
			// device code.
			devicecode = (String) extras.get("device.code");
		}

		if(this.getSupportFragmentManager() != null) {
			infoDialog = (VaultUIUtils)this.getSupportFragmentManager().findFragmentByTag("infoDialog");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		// Running this at every resume means the service is initialized again each time the
		// activity returns to the foreground.
		clearDialogs();
		initialize();
	}

	@Override
	public void onUserInteraction() {
	}

	private void initialize() 
	{

		busyIndicator = new BusyIndicator().setBusy(true);

		// Any indicator left under the same tag is dismissed first, so only one loading dialog
		// stays on screen.
		BusyIndicator prev = (BusyIndicator) getSupportFragmentManager().findFragmentByTag("loadingDialog");
		if(prev != null) 
		{
			prev.dismiss();
		}

		busyIndicator.show(getSupportFragmentManager(), "loadingDialog");

		if (devicecode != null)
		{
			// The stored user id is read under "delegate.user.id" or "user.id", depending on
			// whether the service is in delegate mode.
			service.initialize(settings.getString(service.isDelegateUser() ? "delegate.user.id" : "user.id"),
					settings.getString("server.auth"), settings.getString("server"), devicecode, this);

		}
		else
		{
			// The last argument is true when the stored enrolled flag for the current user kind is
			// false.
			service.initialize(settings.getString(service.isDelegateUser() ? "delegate.user.id" : "user.id"),
			        settings.getString("server.auth"), settings.getString("server"), this,
					!(service.isDelegateUser() ?
							settings.getBoolean("delegate.user.enrolled") :
							settings.getBoolean("user.enrolled")));
		}
	}

	private void refresh()
	{
		// Transactions can only be fetched once the service is initialized, so otherwise the full
		// initialization runs instead.
		if (service.isInitialized())
		{
			refreshTransactions();
		} 
		else
		{			
			initialize();
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		// The service and vault store requests are cancelled only when isPausedByApplication
		// reports false.
		if (!isPausedByApplication()) 
		{			
			service.cancel();
			vaultStore.cancel();
		}
	}


	private void refreshTransactions() 
	{
		clearDialogs();

		// Replaces the indicator with one showing the transaction-loading message; clearDialogs
		// first dismisses the old one.
		busyIndicator = new BusyIndicator().setBusy(true, R.string.vault_load_transactions);
		busyIndicator.show(getSupportFragmentManager(), "loadingDialog");

		service.refreshTransactions();
	}

	private void enroll(IXTransaction transaction) 
	{
		// If the transaction cannot be verified, an info dialog with action DIALOG_GENERAL_INFO is
		// shown, and its positive button does nothing further.
		if (transaction.canVerifyTransaction()) 
		{
			startCaptureActivity(transaction);
		}
		else 
		{
			infoDialog = VaultUIUtils.simpleConfirmCustomize(com.example.testlib.R.string.app_name, R.string.device_unable_to_verify, R.string.continue_button,0,Constants.DIALOG_GENERAL_INFO);
			infoDialog.show(getSupportFragmentManager(), "info_dialog");
		}
	}

	@Override
	public void onAuthenticationCompleted(boolean verified, boolean sessionAuthentication, boolean reInitializeIXService) 
	{
		if (!verified)
		{
			// Server settings are cleared only when neither the service nor either stored flag
			// shows an enrolled user; the activity finishes in both cases.
			if (!service.isEnrolled() && !this.settings.getBoolean("user.enrolled") && !this.settings.getBoolean("delegate.user.enrolled"))
			{
				Settings settings = new Settings(this);
				settings.clearServerSettings();
			}
			
			finish();
		}
	}

	@Override
	public void initializeComplete(String user, boolean enrolled) 
	{
        clearDialogs();// Close every dialog once initialization has succeeded.
		Settings settings = new Settings(this);
		
		// A null or empty user leaves the stored id as it is, while the enrolled flag is written
		// every time.
		if ((user != null) && (!"".equals(user)))
		{
			settings.setString(sessionState.getService().isDelegateUser() ? "delegate.user.id" : "user.id", user);
		}
		settings.setBoolean((sessionState.getService().isDelegateUser() ? "delegate.user.enrolled" : "user.enrolled"), enrolled);

		if (enrolled) 
		{
			Intent intent = new Intent(getApplicationContext(), MainFileNavActivity.class);
			intent.putExtra("inValidateActionBarMenu", true);
			startActivity(intent);
			finish();
		} 
		else
		{
			refreshTransactions();
		}
	}

	@Override
	public void initializeFailed(IXError error)
	{
		clearDialogs();

		// Error code 242 shows the wrong-activation-code message with action
		// DIALOG_WRONG_ACTIVATION_CODE, whose positive button just closes it. Any other code shows
		// the error's friendly message with DIALOG_ERROR_INITIALIZATION_FAILED, which finishes the
		// activity.
		infoDialog = VaultUIUtils.simpleConfirm((error.getCode() == 242) ?
						getString(R.string.wrong_activation_code_msg) : 
							error.getFriendlyMessage(),
							R.string.continue_button,
							(error.getCode() == 242) ?
									Constants.DIALOG_WRONG_ACTIVATION_CODE : 
										Constants.DIALOG_ERROR_INITIALIZATION_FAILED);
		
		infoDialog.show(getSupportFragmentManager(), "info_dialog");

		// For code 698 the certificate and enrolled settings of the current user kind are removed:
		// a delegate passes the stored delegate id, the primary user passes null.
		if (error.getCode() == 698)
		{
			if (sessionState.getService().isDelegateUser())
			{			
				sessionState.getService().removeCertificate(settings.getString("delegate.user.id"));
				settings.clearDelegateUserEnrolledSettings();
			}
			else
			{
				sessionState.getService().removeCertificate(null);
				settings.clearPrimaryUserEnrolledSettings();
			}
		}
	}

	@Override
	public void keyRefreshComplete() 
	{
	}

	@Override
	public void keyRefreshFailed(IXError error) 
	{
	}

	@Override
	public void transactionReceived(IXTransaction transaction)
	{
		
	}

	@Override
	public void transactionListReceived(@SuppressWarnings("rawtypes") Vector transactions)
	{
		clearDialogs();

		// Users who are already enrolled receive no further handling here.
		if (!service.isEnrolled() && !transactions.isEmpty()) 
		{
			// An empty list is passed over, because firstElement throws NoSuchElementException on
			// an empty Vector.
			IXTransaction transaction = (IXTransaction) transactions.firstElement();

			enroll(transaction);
		}
	}

	@Override
	public void progress(String message) 
	{
	}

	@Override
	public void cancel() 
	{
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}



	/**
	 * Dismisses only the busy indicator, and only when it is attached; info dialogs are left on
	 * screen.
	 */
	private void clearDialogs()
	{
		if(busyIndicator != null && busyIndicator.isAdded())
		{
			busyIndicator.dismiss();
			busyIndicator = null;
		}
	}

	@Override
	public void 
	positiveVaultUIUtilDialog(DialogInterface dialog, int id, int action) 
	{
		switch(action)
		{
		case Constants.DIALOG_GENERAL_INFO:

			break;
		case Constants.DIALOG_WRONG_ACTIVATION_CODE:
			break;
		case Constants.DIALOG_ERROR_INITIALIZATION_FAILED:
			finish();
			break;
		}
	}
	@Override
	public void negativeVaultUIUtilDialog(DialogInterface dialog, int id,
			int action) {
		
	}
}
