/*
 * Collects a nickname for the delegate on the current transaction, stores it both as transaction
 * metadata and as a saved setting, then asks the controller to move to the next step. An info
 * dialog is shown once the activity is created. The continue button is wired only when a
 * transaction exists, so without one tapping it does nothing.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.qualevik.Settings;
import com.qualevik.api.Helper;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import java.util.Hashtable;

import roboguice.inject.InjectView;

public class CaptureNickNameFragment extends CaptureBaseFragment implements View.OnClickListener {
	
	@InjectView(R.id.btnContinue) 
    Button btnContinue;
	@InjectView(R.id.edtNickName) 
    EditText edtNickName;
	private VaultUIUtils infoDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.capture_nick_name, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Without a transaction the title is left unchanged and no click listener is registered,
		// because onClick writes into the transaction's metadata.
		if (sessionState.getTransaction() != null){
            controller.setTitle(getString(R.string.create_nickname));
            btnContinue.setOnClickListener(this);
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	    // This runs each time onActivityCreated runs, so the dialog is shown again whenever the
	    // fragment's activity is created anew.
	    infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.give_device_to_friend), R.string.continue_button, Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION);		
        infoDialog.show(getFragmentManager(), "infoDialog");	
	}

	@Override
	public void onClick(View view) {
		if(view == btnContinue) {
			// A blank or whitespace-only nickname reuses the infoDialog field for a "required"
			// message and stops here, so only non-blank input reaches the name check.
			if (edtNickName.getText().toString().trim().length() == 0) {
				infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.delegate_nickname_required), R.string.continue_button, Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION);		
		        infoDialog.show(getFragmentManager(), "infoDialog");	
			} else if (FileUtils.isValidFileName(edtNickName.getText().toString(), 50)) {
				Hashtable metadata = new Hashtable();
				// Stored trimmed and HTML-encoded, so "Tom & Ann" becomes "Tom &amp; Ann".
				metadata.put(VaultStore.VAULTX_DATA_ALIAS, TextUtils.htmlEncode((edtNickName.getText().toString().trim().length() > 0 ? edtNickName.getText().toString().trim() : getString(R.string.default_delegate_alias))));
	        	sessionState.getTransaction().setMetadata(metadata);

	        	// Setup settings
	    		Settings settings = new Settings(getActivity());
	    		// The setting receives the same HTML-encoded value as the metadata, not the raw
	    		// text.
	    		settings.setString("delegate.user.alias", metadata.get(VaultStore.VAULTX_DATA_ALIAS).toString());
	        	
	        	// next() is called only after both the metadata and the setting are written.
	        	controller.next();
			} else {
				Helper.toast(getActivity(), R.string.nickname_invalid);
			}
		}
	}
	
}
