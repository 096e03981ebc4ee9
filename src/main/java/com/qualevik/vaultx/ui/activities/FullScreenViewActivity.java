/*
 * Shows one image file full screen in a zoomable image view. onCreate reads the "imagePath" extra,
 * decodes that file with Helper.decodeFile and puts the bitmap in the view, and titles the action
 * bar from "fileName" when it is present; the home button closes the screen.
 */
package com.qualevik.vaultx.ui.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.qualevik.api.Helper;
import com.qualevik.api.TouchImageView;
import com.qualevik.api.ui.robosherlock.activity.RoboSherlockFragmentActivity;
import com.zenrivio.personallocker.R;

import java.io.File;
import java.io.IOException;

public class FullScreenViewActivity extends RoboSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayUseLogoEnabled(true);
	    
		// The layout must be set before findViewById, or imgDisplay would be null.
		setContentView(R.layout.layout_fullscreen_image);
		Bundle extras = getIntent().getExtras();
		if(extras != null ){
			// Without an "imagePath" extra, the screen shows the layout with no image.
			if (extras.containsKey("imagePath")) {
				TouchImageView imgDisplay = (TouchImageView)this.findViewById(R.id.imgDisplay);
				try {
					if (extras.containsKey("fileName")) {
						getSupportActionBar().setTitle(extras.getString("fileName"));
				    }
					// If reading or decoding throws, the exception is caught and the view keeps no
					// image.
					imgDisplay.setImageBitmap(Helper.decodeFile(new File(extras.getString("imagePath"))));
				} catch (IOException e) {
					e.getMessage();
				} catch(Exception e) {
					e.getMessage();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		// Up/home finishes this activity, going back to whatever started it, and reports the item
		// as handled.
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
