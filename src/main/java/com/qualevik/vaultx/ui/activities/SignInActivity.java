/*
 * Hosts the sign-in fragment and receives the button clicks from the VaultUIUtils dialogs, routing
 * each dialog's action code back to that fragment. Several error codes recreate the session, the
 * contact-us code opens a browser at a URL from resources, and an initialization failure retries
 * initialization. Pressing back closes the vault session before the screen goes away.
 */
package com.qualevik.vaultx.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.qualevik.api.ui.robosherlock.activity.RoboSherlockFragmentActivity;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.qualevik.vaultx.ui.fragments.SignInFragment;
import com.zenrivio.personallocker.R;

public class SignInActivity extends RoboSherlockFragmentActivity implements VaultUIUtils.DialogClickListener {
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setIcon(R.drawable.header_logo); 
        // Sign-in offers no up navigation, so the icon is only a logo.
        actionBar.setHomeButtonEnabled(false); 

        setContentView(R.layout.sign_in_activity);
    }
	
	@Override
	public void positiveVaultUIUtilDialog(DialogInterface dialog, int id, int action) {
		// The fragment is found by its layout id, so it exists only after setContentView has run
		// in onCreate; if it is missing, the click does nothing.
		SignInFragment signInFragment = (SignInFragment) getSupportFragmentManager().findFragmentById(R.id.signInFragment);
        if (signInFragment != null) {
        	// Action codes not listed in these branches are ignored.
        	if (action == Constants.DIALOG_USER_PERMANENTLY_LOCKED || 
        			action == Constants.DIALOG_TRANSACTION_FAILED || 
        			action == Constants.DIALOG_TRANSACTION_NULL || 
        			action == Constants.DIALOG_VAULT_ERROR || 
        			action == Constants.DIALOG_VAULT_SESSION_EXPIRED) {
        		signInFragment.reCreateSession();
        	} else if (action == Constants.DIALOG_ERROR_CONTACT_US) {
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_us_url)));
    	        startActivity(browserIntent);
        	} else if (action == Constants.DIALOG_ERROR_INITIALIZATION_FAILED) {
        		signInFragment.initialize();
        	}
        }
    }
	
	/**
	 * Negative-button clicks do nothing for every action code.
	 */
	@Override
	public void negativeVaultUIUtilDialog(DialogInterface dialog, int id, int action) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Leaving sign-in by back ends the vault session first, so the session does not stay open
		// after the screen closes.
		VaultStoreFactory.getVaultStore(this).closeSession();
		super.onBackPressed();
		this.finish();
	}
}
