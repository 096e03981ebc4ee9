package com.qualevik.identityx.ui.camera.fragment;

import android.graphics.Bitmap;

/**
 * Told by CameraFragment (as its parent fragment) of a picture or of a camera that can't be
 * opened.
 */
public interface CameraFragmentListener {

	void onCameraError();

	void onPictureTaken(Bitmap image, int rotation);
}
