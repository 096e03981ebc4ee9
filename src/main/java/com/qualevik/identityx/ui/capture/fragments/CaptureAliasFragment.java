/*
 * Sets up a welcome screen whose title and prompt come from string resources. Each press of the
 * continue button stores the current text of the entry field in the app settings under user.alias.
 * The views are injected fields, so they can only be used from onViewCreated onward.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevik.Settings;
import com.qualevik.identityx.SessionState;
import com.zenrivio.personallocker.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class CaptureAliasFragment extends RoboFragment {
	
	SessionState sessionState = SessionState.getInstance();
	
	@InjectView(R.id.title)
	TextView title;
	
	@InjectView(R.id.info)
	TextView info;
	
	@InjectView(R.id.alias)
	EditText aliasTextBox;
	
	@InjectView(R.id.continueButton)
	Button continueButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	  super.onCreateView(inflater, container, savedInstanceState);
	  
	  return inflater.inflate(R.layout.capture_alias, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
	  super.onViewCreated(view, savedInstanceState);
	  
	  // Both texts are format strings that take the long product name as their argument, and the
	  // name is looked up once for each text.
	  title.setText(getString(R.string.welcome, getString(R.string.long_prod_name)));
	  info.setText(getString(R.string.enter_activation_code_prompt, getString(R.string.long_prod_name)));
	  
	  continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
      public void onClick(View v) {
				// The text is read when the button is clicked, not when the view is built, so the
				// latest edit is saved. An empty field stores an empty string, and pressing again
				// overwrites the earlier value.
				final String alias = aliasTextBox.getText().toString();

				// Save the alias
				Settings settings = new Settings(getActivity());
				settings.setString("user.alias", alias);
			}
	  	
	  });
	  
	}

	
}
