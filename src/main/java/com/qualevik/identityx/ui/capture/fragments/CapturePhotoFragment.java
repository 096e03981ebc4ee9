/*
 * Base class for capture steps that take a picture. startCamera launches CameraActivity for a
 * result, and onActivityResult decodes the saved file and passes it to the subclass's
 * onPhotoReceived. Subclasses then call submit to send the image through the current transaction,
 * passing this fragment along with the data.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.api.Helper;
import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.ui.camera.CameraActivity;
import com.qualevik.identityx.ui.camera.view.CameraPreview;
import com.zenrivio.personallocker.R;

public abstract class CapturePhotoFragment extends CaptureBaseFragment {

	private static final int REQUEST_CODE_CAMERA = 1;

	protected CameraPreview preview;
	protected Bitmap photo;
	/**
	 * Three slots are sent together under one key, but submit fills only slot 0. The other two
	 * stay null unless a subclass sets them.
	 */
	protected byte[][] images = new byte[3][];
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		return inflater.inflate(R.layout.capture_face, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * This receives null with rotation 0 when the capture was cancelled or the result carried no
	 * extras, so implementations must handle a null bitmap.
	 */
	public abstract void onPhotoReceived(Bitmap bmp, int degreesToRotate);	

	protected void submit(int action, Bitmap bmp) {
		IXTransaction tx = sessionState.getTransaction();

		// Without a transaction the bitmap is dropped silently.
		if (tx != null) {
			// Image.toByteArray is called with 80, and the bytes overwrite slot 0, so a repeated
			// submit replaces the previous image.
			images[0] = Image.toByteArray(bmp, 80);
			
			IXDictionary params = new IXDictionary();
			params.put(action, images);
			tx.submit(params, this);
		}
	}

	protected void startCamera(boolean useFrontCamera) {
		Intent intent = new Intent(getActivity(), CameraActivity.class);
		intent.putExtra("camera.front", useFrontCamera);
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				//Check exists in case calling activity returned data
				if (extras != null) {
					// Orientation defaults to 0 when CameraActivity did not set it.
					int orientation = extras.getInt("camera.orientation", 0);
					String filename = extras.getString("camera.output.file");
					Bitmap bitmap = BitmapFactory.decodeFile(filename);
					//Process data
					onPhotoReceived(bitmap, orientation);
					// Returning here skips the null callback below. Any other outcome for this
					// request code, including a cancelled capture, falls through to
					// onPhotoReceived(null, 0).
					return;
				}
			} else {
				Helper.toast(getActivity(), "Picture was not taken");
			}
			//Process data
			onPhotoReceived(null, 0);
		} 
	}

}
