package com.qualevik.identityx.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.ui.camera.view.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture. The boolean extra "camera.front" chooses the front camera. On success it
 * returns RESULT_OK with the JPEG file's path in "camera.output.file" and the degrees the picture
 * must be rotated in "camera.orientation"; otherwise RESULT_CANCELED.
 */
public class CameraActivity extends SherlockFragmentActivity {

	private FrameLayout frame;
	private Button takePictureButton;
	private CameraPreview preview;
	private boolean useFrontCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useFrontCamera = getIntent().getBooleanExtra("camera.front", false);
		setResult(RESULT_CANCELED);

		frame = new FrameLayout(this);
		takePictureButton = new Button(this);
		takePictureButton.setText("Take Picture");
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		setContentView(frame);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new preview each time: the camera must be open before its surface is created.
		preview = new CameraPreview(this);
		try {
			preview.open(useFrontCamera);
		} catch (RuntimeException e) {
			Log.error("CameraActivity: " + e.getMessage());
			preview = null;
			finish();
			return;
		}
		frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(takePictureButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		takePictureButton.setEnabled(true);
	}

	@Override
	protected void onPause() {
		if (preview != null) {
			preview.release();
		}
		frame.removeAllViews();
		preview = null;
		super.onPause();
	}

	private void takePicture() {
		takePictureButton.setEnabled(false);
		if (preview == null || !preview.takePicture(jpegCallback)) {
			finish();
		}
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// No JPEG came: nothing was taken.
			if (data == null || data.length == 0 || preview == null) {
				finish();
				return;
			}
			try {
				File file = new File(getCacheDir(), "camera.jpg");
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				Intent result = new Intent();
				result.putExtra("camera.output.file", file.getAbsolutePath());
				result.putExtra("camera.orientation", preview.getDegreesToRotate());
				setResult(Activity.RESULT_OK, result);
			} catch (IOException e) {
				Log.error("CameraActivity: " + e.getMessage());
			}
			finish();
		}
	};
}
