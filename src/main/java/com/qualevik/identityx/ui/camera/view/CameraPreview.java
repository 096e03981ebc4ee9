package com.qualevik.identityx.ui.camera.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Owns at most one open Camera. open() must run before the surface is created, or surfaceCreated
 * configures nothing. release() frees the camera for other apps.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera = null;
	private SurfaceHolder holder;
	private int orientation = 0;
	/**
	 * When true, getCameraResolution prefers sizes under 480x480, and surfaceCreated leaves the
	 * picture size at the camera default.
	 */
	private boolean codeUsedForVideoChunking = false; // selects smaller preview sizes for video chunking
	
	public CameraPreview(Context context) {
		super(context);
		
		holder = getHolder();
	    holder.addCallback(this);
	    
	    // deprecated setting, but required on Android versions prior to 3.0
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	// Checking camera availability
	public static boolean isFrontFacingCameraSupported() {
        // Camera.getNumberOfCameras and CameraInfo exist only from API 9, so older devices always
        // report no front camera.
        if (Build.VERSION.SDK_INT >= 9) {
            // Find the total number of cameras available
            int numberOfCameras = Camera.getNumberOfCameras();

            // Search for the front facing camera
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Stops at the first front-facing camera. With zero cameras it returns false.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                // Check for a front facing camera
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
             } 
        }
        return false;
	}

	// Open the camera
	public void open(boolean useFrontCamera) {
		if (Build.VERSION.SDK_INT >= 9) { // Gingerbread or later
			// Camera 0 is opened when no camera has the requested facing.
			int cameraId = 0;
			int numCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int targetFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
			
			if (useFrontCamera)
				targetFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	
			// If several cameras share the target facing, the last one wins.
			for (int i = 0; i < numCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == targetFacing) {
					cameraId = i;
				}
			}
			
			// camera orientation: the one of the camera opened
			Camera.getCameraInfo(cameraId, cameraInfo);
			orientation = cameraInfo.orientation;
			
			// Camera orientation
			if (targetFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				// Back camera example: a sensor orientation of 90 gives 270. A sensor value of 0
				// becomes 360, not 0.
				orientation = 360 - orientation;
			}
			
			// Device-specific orientation correction
			if ("PG86100".equals(Device.getModel())) {
				// For this model the flip is applied a second time. A back camera then ends at its
				// raw sensor value, and a front camera is flipped.
				orientation = 360 - orientation;
			}
			Log.debug("Camera Model: " + Device.getModel());
			Log.debug("Camera Orientation: " + orientation);
			camera = Camera.open(cameraId);
		}
		else {
			// Before API 9 the default camera is opened with a fixed 90-degree rotation.
			orientation = 90;
			camera = Camera.open();
		}
	}

	// Release camera for use by another application
	public void release() {		
		if (camera != null) {
			// Detach the frame callback before stopping the preview and releasing the camera.
			camera.setPreviewCallback(null);
	
			if (hasAutoFocus()) {
				camera.cancelAutoFocus();
			}
	
			camera.stopPreview();
			camera.release();
			// Nulling the field makes a second release() do nothing. It also turns takePicture and
			// the surface callbacks into no-ops.
			camera = null;
		}
	}
	
	// Check focus capability 
	private boolean hasAutoFocus()	{
		// True only when the current mode is exactly FOCUS_MODE_AUTO, which surfaceCreated sets
		// when supported. Requires an open camera.
		return (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO));
	}
	
	// Camera orientation
	public int getDegreesToRotate() {
		// Degrees computed in open(). Stays 0 until open() runs.
		return orientation;
	}
	
	// Initiate picture taking sequence
	public boolean takePicture(final Camera.PictureCallback jpeg) {
		boolean status = false;
		
		if (camera == null)	{
			// Returns false only when no camera is open. Otherwise it returns true once capture
			// has started, before the JPEG arrives.
			return status;
		}
	
		// If the camera has auto-focus capabilities take the picture after
		// focus lock is acquired.  Otherwise take the picture immediately.
		if (hasAutoFocus() == false) {
			camera.takePicture(null, null, jpeg);
			status = true;
		}
		else {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					// The picture is taken whether or not focus succeeded.
					camera.takePicture(null, null, jpeg);
				}
			});
			
			status = true;
		}
	
		return status;
	}
	
	// The Surface View is tied to the default display object
	public void surfaceCreated(SurfaceHolder holder) {
		// When the surface is ready we can configure the camera for preview
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			
			// first find the default resolution
			Camera.Size size = getCameraResolution(camera);
			// The picture size follows the preview size unless video chunking is on.
			parameters.setPreviewSize(size.width, size.height);
			
			// pict size, if we are not using chunking
			if (!codeUsedForVideoChunking) {
				parameters.setPictureSize(size.width, size.height);
			}
			
			// JPEG pictures
			parameters.setPictureFormat(ImageFormat.JPEG);
	
			// enable auto-focus if available
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			
			// Apply the camera params
			camera.setParameters(parameters);
			
			// Attach the preview surface
			try {
		        camera.setPreviewDisplay(holder);
		     } catch (IOException exception) {
		         // Without a preview display the camera is released, so the later startPreview in
		         // surfaceChanged does nothing.
		         release();
		     }
		}
	}

	// Surface is tied to an underlying display
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A surface is destroyed when rotating the camera view so:
		// - stop any active camera features (e.g. auto-focus)
		// - stop the preview 
		if (camera != null) {
			// Auto-focus is cancelled here whatever the focus mode.
			camera.cancelAutoFocus();
			camera.stopPreview();
		}
	}

	// Change the parameters of the camera (surface may be resized, orientation changed, etc...)
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Restart the camera
		if (camera != null) {
			// The preview starts here, after surfaceCreated has attached the display. It also
			// restarts after surfaceDestroyed stopped it.
			camera.startPreview();
		}		
	}

	// Determine the preview size to use
	public Camera.Size getCameraResolution(Camera camera) {
		
		// Fixed preview size for Nexus 7
		if (Device.getModel().equalsIgnoreCase("Nexus 7")) {
			// For this model the supported-size list is never consulted.
			return camera.new Size(352, 288);
		}
		
		// Default sizing
		Camera.Size size = camera.new Size(640, 480);
		boolean idealMatchFound = false;
		int loop;
				
		// Find the default resolution
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		
		// A null or empty list keeps the 640x480 default.
		if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
			// Determine the sort order for the list, which may be ascending or descending.			
						boolean ascending = false;
						// Sort order is judged from the first and last entries only. Both width
						// and height must grow for the list to count as ascending; otherwise it is
						// scanned as descending.
						if (supportedPreviewSizes.get(0).width < supportedPreviewSizes.get(supportedPreviewSizes.size() - 1).width &&
								supportedPreviewSizes.get(0).height < supportedPreviewSizes.get(supportedPreviewSizes.size() - 1).height) {
							ascending = true;
						}
						
						if (codeUsedForVideoChunking) {
							// prefer a small size
							if (ascending) {
								// Scanning from the large end and returning the first hit gives
								// the largest size with both sides under 480. Example: 352x288 is
								// picked over 176x144.
								for (loop = supportedPreviewSizes.size() - 1; loop >= 0; loop--) {
									if (supportedPreviewSizes.get(loop).width < 480 && supportedPreviewSizes.get(loop).height < 480) {
										return camera.new Size(supportedPreviewSizes.get(loop).width, supportedPreviewSizes.get(loop).height);
									}
								}
							}
							else {
								for (loop = 0; loop < supportedPreviewSizes.size(); loop++) {
									if (supportedPreviewSizes.get(loop).width < 480 && supportedPreviewSizes.get(loop).height < 480) {
										return camera.new Size(supportedPreviewSizes.get(loop).width, supportedPreviewSizes.get(loop).height);
									}
								}
							}
							
							// no small size found, fall back to the largest size below 640x480
							if (!idealMatchFound) {
								//choose preview size
								if (ascending) {
									// Reached only when no size fits under 480x480. Takes the
									// largest size with width under 640 and height under 480, so
									// 640x480 itself is excluded.
									for (loop = supportedPreviewSizes.size() - 1; loop >= 0; loop--) {
										if (supportedPreviewSizes.get(loop).width < 640 && supportedPreviewSizes.get(loop).height < 480) {
											return camera.new Size(supportedPreviewSizes.get(loop).width, supportedPreviewSizes.get(loop).height);
										}
									}
								}
								else {
									for (loop = 0; loop < supportedPreviewSizes.size(); loop++) {
										if (supportedPreviewSizes.get(loop).width < 640 && supportedPreviewSizes.get(loop).height < 480) {
											return camera.new Size(supportedPreviewSizes.get(loop).width, supportedPreviewSizes.get(loop).height);
										}
									}
								}
							}
						}
						else {
							// prefer an exact 640x480 match
							for (loop = 0; loop < supportedPreviewSizes.size(); loop++) {
								// An exact 640x480 is taken whatever the sort order.
								if (supportedPreviewSizes.get(loop).width == 640 && supportedPreviewSizes.get(loop).height == 480) {
									return camera.new Size(640, 480);
								}
							}
							
							// Otherwise the largest size strictly below 640 wide and 480 high is
							// used. If none qualifies, the smallest size is taken below.
							if (!idealMatchFound) {
								if (ascending) {
									for (loop = supportedPreviewSizes.size() - 1; loop >= 0; loop--) {
										if (supportedPreviewSizes.get(loop).width < 640 && supportedPreviewSizes.get(loop).height < 480) {
											return camera.new Size(supportedPreviewSizes.get(loop).width, supportedPreviewSizes.get(loop).height);
										}
									}
								}
								else {
									for (loop = 0; loop < supportedPreviewSizes.size(); loop++) {
										if (supportedPreviewSizes.get(loop).width < 640 && supportedPreviewSizes.get(loop).height < 480) {
											return camera.new Size(supportedPreviewSizes.get(loop).width, supportedPreviewSizes.get(loop).height);
										}
									}
								}
							}
						}
						
						// No size qualifies: the camera's smallest, by the list's order, as it
						// lacks 640x480.
						size = supportedPreviewSizes.get(ascending ? 0 : supportedPreviewSizes.size() - 1);
			
					}
					
		return size;
	}
}
