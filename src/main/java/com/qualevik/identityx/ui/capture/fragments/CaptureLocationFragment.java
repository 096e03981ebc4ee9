/*
 * Obtains the device location and submits it as the location data of the session transaction. The
 * lookup starts when the view is created. The Locator calls run when it finishes, and run records
 * the coordinates, enables the map button, stops the locator and submits. Success and failure then
 * go through the base class listener methods.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualevik.api.Helper;
import com.qualevik.api.Locator;
import com.qualevik.api.ui.DisplayMapActivity;
import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionListener;
import com.zenrivio.personallocker.R;

import java.util.Vector;

import roboguice.inject.InjectView;

public class CaptureLocationFragment extends CaptureBaseFragment implements Runnable, IXTransactionListener {

	private Locator locator;
	
	@InjectView(R.id.locationInfo)
	TextView locationInfo;
	
	@InjectView(R.id.showLocation)
	Button showLocation;
	
	private double lat;
	private double lng;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	  super.onCreateView(inflater, container, savedInstanceState);
	  
	  return inflater.inflate(R.layout.capture_location, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
  	super.onViewCreated(view, savedInstanceState);
  	
  	locator = Locator.getLocator(getActivity(),0);
  	
		// Locate at startup without waiting; run() is called back when done
		if (!locator.locate(this)) {
			// On a false return from locate only a toast is shown, and no submit happens here.
			Helper.toast(getActivity(), "Unable to determine location. Please enable my location source in system settings.");
		}
		
		showLocation.setOnClickListener(new View.OnClickListener() {
			
			  @Override
        public void onClick(View v) {
				  final Intent intent = new Intent(getActivity(), DisplayMapActivity.class);
				  // Until run has stored a location, lat and lng hold 0.0, their default field
				  // values.
				  intent.putExtra("lat", lat);
				  intent.putExtra("lng", lng);
				  startActivity(intent);
        }
			  
		  });
		
	}
	
	@Override
  public void submit() {
		
		final IXTransaction transaction = sessionState.getTransaction();
		
		if(transaction != null){

			// Get the location
			final Location location = locator.getLocation();

			// Set the parameters - populate the coords
			final Vector<Double> coords = new Vector<Double>();
			
			// Coordinates go in as latitude and then longitude. The placeholder pair is
			// Float.MAX_VALUE widened to double, about 3.4028235E38 each.
			if (location != null) {
				coords.addElement(new Double(location.getLatitude()));
				coords.addElement(new Double(location.getLongitude()));
			}
			else {
				// Default to not available values
				coords.addElement(new Double(Float.MAX_VALUE));
				coords.addElement(new Double(Float.MAX_VALUE));
			}
			
			final IXDictionary params =  new IXDictionary();
			// The transaction listener is this fragment, so a success moves on through
			// controller.next in the base class.
			params.put(IXTransaction.IX_DATA_LOCATION, coords);	

			// Submit the transaction
			transaction.submit(params, this);
		}
	}

	@Override
	public void run() {
		
		// Reads the location from the locator instead of receiving it as an argument, and submits
		// without any user action.
		final Location location = locator.getLocation();		
		
		// Update display
		lat = location.getLatitude();
		lng = location.getLongitude();
		
		locationInfo.setText("Location Established");
		showLocation.setEnabled(true);
		// Stops the locator once a location has been read, then submits. submit reads the
		// locator's location again.
		locator.stop();
		submit();
	}
	
}
