/*
 * Captures a palm image with the rear camera and submits it. The button launches the camera
 * through startCamera(false), and the base class hands the decoded bitmap to onPhotoReceived,
 * which displays it and submits it as palm data.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.platform.Image;
import com.zenrivio.personallocker.R;

import roboguice.inject.InjectView;

public class CapturePalmFragment extends CapturePhotoFragment {

	@InjectView(R.id.photo)
	ImageView imageView;
	@InjectView(R.id.takePhotoButton)
	Button takePhotoButton;

	private Bitmap photo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.capture_palm, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//Register handler
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCamera(false);
			}
		});
	}

	@Override
	public void onPhotoReceived(Bitmap bmp, int degreesToRotate) {
		if (bmp != null) {
			// The image is scaled with Image.resize to 640 by 480 before display and submission. A
			// null bitmap from a cancelled capture is ignored, so nothing is submitted.
			photo = Image.resize(bmp, 640, 480);
	
			if (photo != null) {
				imageView.setImageBitmap(photo);
				submit(IXTransaction.IX_DATA_PALM, photo);
			}
		}
	}
}
