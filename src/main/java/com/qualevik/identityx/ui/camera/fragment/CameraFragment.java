package com.qualevik.identityx.ui.camera.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.ui.camera.view.CameraPreview;

/**
 * Shows the front camera's preview and takes pictures. Its parent fragment must implement
 * CameraFragmentListener: it gets the decoded picture with the degrees to rotate it, or
 * onCameraError when the camera can't be opened. The camera is released while paused.
 */
public class CameraFragment extends Fragment {

	private FrameLayout frame;
	private CameraPreview preview;
	private boolean started = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		frame = new FrameLayout(getActivity());
		return frame;
	}

	@Override
	public void onResume() {
		super.onResume();
		startCameraPreview();
	}

	@Override
	public void onPause() {
		stopCameraPreview();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		stopCameraPreview();
		frame = null;
		super.onDestroyView();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Opens the camera and shows its preview. Does nothing when already started or before this
	 * fragment has a view.
	 */
	public void startCameraPreview() {
		if (started || frame == null) {
			return;
		}
		// A new preview each time: the camera must be open before its surface is created.
		preview = new CameraPreview(getActivity());
		try {
			preview.open(true);
		} catch (RuntimeException e) {
			Log.error("CameraFragment: " + e.getMessage());
			preview = null;
			getListener().onCameraError();
			return;
		}
		frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		started = true;
	}

	/**
	 * Releases the camera and removes its preview.
	 */
	public void stopCameraPreview() {
		if (preview != null) {
			preview.release();
			if (frame != null) {
				frame.removeView(preview);
			}
			preview = null;
		}
		started = false;
	}

	public void restartCameraPreview() {
		stopCameraPreview();
		startCameraPreview();
	}

	/**
	 * Takes a picture; the parent is told when the JPEG arrives. Without an open camera the
	 * parent gets onCameraError.
	 */
	public void takePicture() {
		if (preview == null || !preview.takePicture(jpegCallback)) {
			getListener().onCameraError();
		}
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (!isAdded()) {
				return;
			}
			final int rotation = preview != null ? preview.getDegreesToRotate() : 0;
			// Null when no JPEG came or it can't be decoded; the parent shows no photo then.
			Bitmap image = null;
			if (data != null && data.length > 0) {
				image = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			getListener().onPictureTaken(image, rotation);
		}
	};

	private CameraFragmentListener getListener() {
		return (CameraFragmentListener) getParentFragment();
	}
}
