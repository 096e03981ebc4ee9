/*
 * Asks for a six-character PIN and submits it on the current transaction. For an enrollment or
 * profile update it shows a confirm box and requires both entries to match; for other transactions
 * the confirm box is hidden and a single entry is enough. onClick validates in a fixed order, and
 * each failure shows a dialog and leaves the step. The fragment registers itself as the
 * transaction service, so a failed transaction clears both boxes.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevik.api.Helper;
import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.interfaces.TransactionService;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import roboguice.inject.InjectView;

public class CapturePinFragment extends CaptureBaseFragment implements View.OnClickListener, TransactionService {

    @InjectView(R.id.submitPin) 
    Button submitPin;
    @InjectView(R.id.info) 
    TextView info;
    @InjectView(R.id.pin) 
    EditText pinTextBox;
    @InjectView(R.id.confirm) 
    EditText confirmTextBox;
    private VaultUIUtils infoDialog;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.capture_confirm_pin, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (sessionState.getTransaction() != null){
			// In verification mode the confirm field is hidden with GONE, and the mismatch check
			// in onClick is skipped for these transactions.
			if (!sessionState.getTransaction().isEnrollment() && !sessionState.getTransaction().isUpdateProfile()){
				info.setText(getString(R.string.pin_verification_prompt));
				confirmTextBox.setVisibility(View.GONE);
				submitPin.setText(R.string.continue_button);
				controller.setTitle(getString(R.string.pin_info_enter));
			} else {
				info.setText(getString(R.string.pin_info, getString(R.string.short_prod_name)));
				submitPin.setText(R.string.continue_button);
				controller.setTitle(getString(R.string.create_pin));
			}
			
			//Automatically show keyboard
			pinTextBox.requestFocus();
			// Requesting focus together with SOFT_INPUT_STATE_VISIBLE asks the window to show the
			// keyboard when this step opens.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
			//Register handler
			submitPin.setOnClickListener(this);
			// This registration is what routes transactionFailed back to this fragment so it can
			// clear the fields.
			setTransactionService(this);
		}
	}

	@Override
	public void onClick(View view) {
		if(view == submitPin) {
		    IXTransaction transaction = sessionState.getTransaction();

			boolean submitData = false;
			String pinText = pinTextBox.getText().toString().trim();
			IXDictionary params = null;
			//Inputs validation
			if (pinText.length() == 0) {
				infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.pin_required, R.string.pin_required_info, R.string.continue_button, 0, Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION);
		        infoDialog.show(getFragmentManager(), "infoDialog");
			} else if (pinText.length() != 6){	
				infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.pin_validation, R.string.pin_validation_info, R.string.continue_button, 0, Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION);
		        infoDialog.show(getFragmentManager(), "infoDialog");
			} else if ((sessionState.getTransaction().isEnrollment() || sessionState.getTransaction().isUpdateProfile()) 
					&& !pinText.equals(confirmTextBox != null ? confirmTextBox.getText().toString().trim() : pinText)) {
						confirmTextBox.setText("");
						pinTextBox.setText("");
						pinTextBox.requestFocus();
				infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.pin_mismatch, R.string.pin_mismatch_info, R.string.continue_button, 0, Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION);
		        infoDialog.show(getFragmentManager(), "infoDialog");
			} else if (Helper.checkIfValidInt(pinText)){
				//Submit data
				params = new IXDictionary();
				params.put(IXTransaction.IX_DATA_PIN, pinText);
				submitData = true;
			} else {
				pinTextBox.setText("");
				pinTextBox.requestFocus();
				if (sessionState.getTransaction().isEnrollment() || sessionState.getTransaction().isUpdateProfile()) {
					confirmTextBox.setText("");
				}
				infoDialog = VaultUIUtils.simpleConfirmCustomize(R.string.pin_validation, R.string.pin_validation_info, R.string.continue_button, 0, Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION);
		        infoDialog.show(getFragmentManager(), "info_dialog");				
			}
			
			// The keyboard is hidden only after a submit, so a failed validation leaves it open
			// for re-entry.
			if (submitData) {
				//Submit transaction
				transaction.submit(params, this);
	            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(pinTextBox.getWindowToken(), 0);
			}
		}
	}
	
	@Override
	public void transactionSucceeded() {
	}

	@Override
	public void transactionFailed() {
		// Clearing is posted to the UI thread because views must be changed there, whatever thread
		// delivers this callback.
		getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	confirmTextBox.setText("");
            	pinTextBox.setText("");
            }
        });
	}

}
