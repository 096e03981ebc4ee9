/*
 * Displays the text content of a file. onCreate takes the path from the "textFilePath" extra,
 * reads it with Helper.readFileAsString and puts it in a TextView, titling the action bar from
 * "fileName" when present. It sets its own text layout after the parent's onCreate, and the home
 * button closes the screen.
 */
package com.qualevik.vaultx.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.qualevik.api.Helper;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.vaultx.ui.WebViewActivity;
import com.zenrivio.personallocker.R;

import java.io.IOException;

public class TextViewActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_text_view);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayUseLogoEnabled(true);	
		TextView textView = (TextView) this.findViewById(R.id.wvTextDetails);
		Bundle extras = getIntent().getExtras();
		if(extras != null ){
			if (extras.containsKey("textFilePath")) {
				// The builder starts empty, so a failed read shows empty text; errors are only
				// logged.
				StringBuilder sb = new StringBuilder();
				try {
					if (extras.containsKey("fileName")) {
						getSupportActionBar().setTitle(extras.getString("fileName"));
				    }
					sb.append(Helper.readFileAsString(extras.getString("textFilePath")));
				} catch (IOException e) {
					Log.error(e.getMessage());
				} catch(Exception e) {
					Log.error(e.getMessage());
				}
				// This runs even after a caught exception, which clears the view to whatever was
				// read, possibly nothing.
				textView.setText(sb.toString());
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		// Up/home finishes the activity and reports the item as handled.
		case android.R.id.home:
			finish();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}	
}
