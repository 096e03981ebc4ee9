package com.qualevik.identityx.ui.capture.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.zenrivio.personallocker.R;

import roboguice.inject.InjectView;

/**
 * Capture step that takes the activation code and submits it as the user id (action 8). The
 * activity hides its step header for this step, so the fragment shows its own title.
 */
public class CaptureActivationCodeFragment extends CaptureBaseFragment implements View.OnClickListener {

	@InjectView(R.id.title)
	TextView title;

	@InjectView(R.id.info)
	TextView info;

	@InjectView(R.id.code)
	EditText codeTextBox;

	@InjectView(R.id.continueButton)
	Button continueButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.activation_code, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		title.setText(getString(R.string.welcome, getString(R.string.long_prod_name)));
		info.setText(getString(R.string.enter_activation_code_prompt, getString(R.string.long_prod_name)));

		if (sessionState.getTransaction() != null) {
			continueButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == continueButton) {
			submit();
		}
	}

	@Override
	public void submit() {
		final IXTransaction transaction = sessionState.getTransaction();

		if (transaction != null) {
			busyIndicator = new BusyIndicator().setBusy(true);
			busyIndicator.show(getFragmentManager(), "loadingDialog");

			// The transaction checks the code; success moves to the next step.
			final IXDictionary params = new IXDictionary();
			params.put(IXTransaction.IX_DATA_USERID, codeTextBox.getText().toString().trim());

			transaction.submit(params, this);
		}
	}
}
