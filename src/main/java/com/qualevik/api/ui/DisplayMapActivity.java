package com.qualevik.api.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows the position given by the double extras "lat" and "lng". No map service is used: the
 * coordinates are shown as text.
 */
public class DisplayMapActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final double lat = getIntent().getDoubleExtra("lat", 0);
		final double lng = getIntent().getDoubleExtra("lng", 0);

		final TextView position = new TextView(this);
		position.setGravity(Gravity.CENTER);
		position.setText("Latitude: " + lat + "\nLongitude: " + lng);
		setContentView(position);
	}
}
