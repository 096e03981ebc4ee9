/*
 * Camera capture screen for a face photo that is submitted with the session transaction. The
 * screen alternates between two states: preview, with the child CameraFragment showing and the
 * take-photo button visible, and review, with the camera hidden and the captured bitmap shown with
 * retake and use buttons. Pressing take-photo starts a three-second beeping countdown driven by a
 * static Handler, which then asks the camera for a picture; onPictureTaken resizes it and switches
 * to review. Using the photo submits it. This fragment registers itself as the TransactionService,
 * and on failure it shows an error dialog and returns to preview.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.identityx.ui.camera.fragment.CameraFragment;
import com.qualevik.identityx.ui.camera.fragment.CameraFragmentListener;
import com.qualevik.vaultx.interfaces.TransactionService;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import roboguice.inject.InjectView;

public class CaptureFaceFragment extends CaptureBaseFragment implements CameraFragmentListener, TransactionService, VaultUIUtils.DialogClickListener{

	@InjectView(R.id.camera_fragment_container)
	FrameLayout cameraFragmentContainer;
	
	@InjectView(R.id.camera_fragment)
	View fragmentContainer;
	
	@InjectView(R.id.photo)
	ImageView imageView;
	
	@InjectView(R.id.retakePhotoButton)
	Button retakePhotoButton;
	
	@InjectView(R.id.useThisPhotoButton)
	Button useThisPhotoButton;
	
	@InjectView(R.id.takePhotoButton)
	Button takePhotoButton;
	
	@InjectView(R.id.faceCapturePrompt)
	TextView faceCapturePrompt;
	
	@InjectView(R.id.camera_preparing)
	TextView cameraPreparing;
	
	@InjectView(R.id.countDownFrame)
	View countDownFrame;
	
	@InjectView(R.id.countDownColourWheel)
	ImageView colourWheel;
	
	@InjectView(R.id.countDownText)
	TextView countDownText;
	
	CameraFragment cameraFragment;
	Animation rotation;
	
	boolean previewState = true; 
	
	/**
	 * The resized capture. Null means no photo is held, and onPause, onResume and
	 * onConfigurationChanged use this to decide whether the take-photo button shows.
	 */
	private Bitmap photo = null;
	/**
	 * Three slots are allocated but submit fills only the first, and the whole array is sent as
	 * the face data.
	 */
	private byte[][] images = new byte[3][];
	public static final int MSG_START_TIMER = 0;
	public static final int MSG_STOP_TIMER = 1;
	public static final int MSG_UPDATE_TIMER = 2;
	/**
	 * Set when the view is rebuilt around an existing photo, so the next return to preview skips
	 * one restartCameraPreview call.
	 */
	private boolean fragmentFromStack = false;
	/**
	 * The clock starts at construction, so a use-this-photo click within 500 ms of the fragment
	 * being created is also ignored.
	 */
	private long lastSubmitClickTime = System.currentTimeMillis();


	private VaultUIUtils infoDialog;

	/**
	 * Static and shared by every instance. Each message carries the target fragment in obj, while
	 * the countdown state lives in this handler, not in a fragment.
	 */
	private static Handler timerHandler = new Handler() {
    int secondsLeft=3;
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

		public void handleMessage(Message msg) {

			// This is null for MSG_STOP_TIMER messages, and that branch never uses it.
			final CaptureFaceFragment parent = (CaptureFaceFragment) msg.obj;

      final Message update = new Message();
      update.what = MSG_UPDATE_TIMER;
      update.obj = parent;

      super.handleMessage(msg);
      switch(msg.what) {
          case MSG_START_TIMER:
              parent.initializeCountDown();
              // The first update is sent at once, so the first number and beep appear with no
              // delay.
              timerHandler.sendMessage(update);
              break;
          case MSG_STOP_TIMER:
              secondsLeft = 3;//reinit
              // Removing the queued updates stops a running countdown partway. Resetting
              // secondsLeft makes the next start count from 3 again.
              timerHandler.removeMessages(MSG_UPDATE_TIMER);
              break;
          case MSG_UPDATE_TIMER:
              // Worked example: from secondsLeft=3 the updates show 3, 2, 1 one second apart, each
              // with a beep. The next update finds secondsLeft=0 and takes the picture about three
              // seconds after the first beep. secondsLeft goes back to 3 for the next run.
              if (secondsLeft == 0) {

                  timerHandler.removeMessages(MSG_UPDATE_TIMER);
                  parent.countDownTakePicture();
                  secondsLeft = 3;
              } else {
                  //play beep 
                  toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP); 
                  // Shows the current value and then decrements it. The next update is queued one
                  // second later.
                  parent.countDownUpdate(secondsLeft--);
                  update.what = MSG_UPDATE_TIMER;
                  timerHandler.sendMessageDelayed(update, 1000);
              }
              break;
          }
      }
  };
	
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Registers this fragment as the base class's TransactionService, so base success handling
	  // calls the empty transactionSucceeded here.
	  super.setTransactionService(this);
	}

	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    
    return inflater.inflate(R.layout.capture_face, container, false);
  }
	
	@Override
	  public void onPause() {
	    if (cameraFragment != null) {
	      // A countdown in progress hides the take-photo button. The countdown is cancelled below,
	      // so the button is shown again while the camera runs with nothing captured.
	      if ((cameraFragment.isStarted()) && (photo==null)){
	        takePhotoButton.setVisibility(View.VISIBLE);
	      }
	      cameraFragment.stopCameraPreview();
	    }
	    cleanCountDownOnBackground();
	    super.onPause();
	  }

	  @Override
	  public void onResume() {
	    if (cameraFragment != null) {
	      cameraFragment.startCameraPreview();
	    }
	    
	    // A busy dialog still showing on return is dismissed, but the field keeps its reference.
	    if (busyIndicator != null && busyIndicator.isAdded()) {
  			busyIndicator.dismiss();
  		}
	    
	    super.onResume();
	    // In review state the take-photo button stays hidden. This check runs after
	    // super.onResume.
	    if(photo!=null){
	      takePhotoButton.setVisibility(View.GONE);
	    }
	    getActivity().getWindow().setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	  }
	  
	  /**
	   * The stop message is queued, and when it is handled the delayed updates still pending are
	   * removed. The overlay is hidden at once.
	   */
	  private void cleanCountDownOnBackground(){
	    Message msg = new Message();
      msg.what = MSG_STOP_TIMER;
      timerHandler.sendMessage(msg);
      countDownFrame.setVisibility(View.GONE);
	  }
	  
	  public boolean onBackPressed(){
	    cleanCountDownOnBackground();
	    return super.onBackPressed();
	  }
	  
	public void showPreviewState() {

		// Preview mode
		setupCameraFragmentContainer();
		updatePrompt();

		
		// Clearing photo here is what the lifecycle checks read as being back in preview.
		photo = null;
		takePhotoButton.setVisibility(View.VISIBLE);
		retakePhotoButton.setVisibility(View.GONE);
		useThisPhotoButton.setVisibility(View.GONE);
		useThisPhotoButton.setEnabled(true);

		// The CameraFragment is added to the child fragment manager only once. Later calls show
		// the hidden instance again.
		if(cameraFragment == null){
			cameraFragment = new CameraFragment();
			final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.camera_fragment, cameraFragment);
      fragmentTransaction.commit();
		} else {
		  
			final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.show(cameraFragment);
			fragmentTransaction.commit();
			// Example: after a rebuild with a stored photo, the first retake shows the camera
			// without restarting its preview and clears the flag. The next retake restarts the
			// preview.
			if(fragmentFromStack){
			  fragmentFromStack = false;
			} else {
			  cameraFragment.restartCameraPreview();
			  
			}
		}
		
		imageView.setVisibility(View.INVISIBLE);
		
		previewState = true;
		
	}

	public void showReviewState() {

		// Review mode
		takePhotoButton.setVisibility(View.GONE);
		retakePhotoButton.setVisibility(View.VISIBLE);
		useThisPhotoButton.setVisibility(View.VISIBLE);

		final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.hide(cameraFragment);
		fragmentTransaction.commit();
		
		imageView.setVisibility(View.VISIBLE);
		
		previewState = false;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		setupCameraFragmentContainer();
		
		// Without a session transaction no button listeners are set and the camera is not started.
		// updatePrompt reads the transaction, so it also runs only inside this check.
		if(sessionState.getTransaction() != null){
			
		  takePhotoButton.setOnClickListener(new View.OnClickListener() {

			  @Override
        public void onClick(View v) {
			    takePhotoButton.setVisibility(View.GONE);
		      final Message msg = new Message();
		      msg.what = MSG_START_TIMER;
		      msg.obj = CaptureFaceFragment.this;
		      timerHandler.sendMessage(msg);
        }
				
			});
			
			retakePhotoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
        public void onClick(View v) {
					showPreviewState();
        }
			});
			
			useThisPhotoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
        public void onClick(View v) {
				  // Clicks less than 500 ms after the last accepted one are dropped. For example,
				  // a second tap 300 ms after a submit is ignored.
				  if (System.currentTimeMillis()-lastSubmitClickTime >= 500){
				    lastSubmitClickTime = System.currentTimeMillis();
				    submit();
				  }
        }
			});
			
			updatePrompt();
			
			if(photo == null){
				// countDownUpdate plays this animation. For 200 ms the camera area stays hidden
				// and take-photo stays disabled while the preview starts.
				rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
				fragmentContainer.setVisibility(View.INVISIBLE);
				takePhotoButton.setEnabled(false);
				cameraPreparing.setVisibility(View.VISIBLE);
				showPreviewState();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						cameraPreparing.setVisibility(View.INVISIBLE);
						takePhotoButton.setEnabled(true);
						fragmentContainer.setVisibility(View.VISIBLE);
          }
				}, 200);
				
			} else {
				
				// A photo kept from before the view was rebuilt is shown again in review state.
				showCapturedImage(photo);
				showReviewState();
				  fragmentFromStack = true;
			}
			
		}
		
	}
	
	private void updatePrompt(){
		// Enrollment and profile update share one prompt and title. Any other transaction type
		// gets the verification texts.
		if(sessionState.getTransaction().isEnrollment() || sessionState.getTransaction().isUpdateProfile()){
			faceCapturePrompt.setText(getString(R.string.face_camera_enrollment_prompt, getString(R.string.short_prod_name)));
			controller.setTitle(getString(R.string.face_camera_enrollment_title));
		} else {
			faceCapturePrompt.setText(getString(R.string.face_camera_verification_prompt));
			controller.setTitle(getString(R.string.face_check_verification_title));
		}
	}
	
	  
	  public void initializeCountDown(){
	    countDownFrame.setVisibility(View.VISIBLE);
	  }
	  
	  
	  public void countDownTakePicture(){
	    countDownFrame.setVisibility(View.INVISIBLE);
	    // The timer handler calls this when the countdown reaches zero. The bitmap arrives later
	    // through onPictureTaken.
	    cameraFragment.takePicture();
	  }
	  
	  public void countDownUpdate(int secondsLeft){
      colourWheel.startAnimation(rotation);
      // Each call restarts the wheel's rotation and shows the number, which is 3, 2 and then 1.
      countDownText.setText(""+secondsLeft);
    }
	
	@Override
	public void onCameraError() {
		
	}
	
	private void showCapturedImage(Bitmap photo) {

		try {

			int height = 0;
			int width = 0;
		    
		    // The frame is sized by the photo's height: 640 gives a 210 by 250 dp frame and 480
		    // gives 280 by 240 dp. Any other height leaves both values at 0. The dp values are
		    // scaled by screen density, so 250 dp at density 2.0 becomes 500 px.
		    if (photo.getHeight()==640) {
		      height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()); 
		      width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());
		    } else if (photo.getHeight() == 480) {
		      height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
		      width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
		    }
		    
		    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		    lp.gravity = Gravity.CENTER;
		    cameraFragmentContainer.setLayoutParams(lp);

			imageView.setImageBitmap(photo);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			faceCapturePrompt.setText("");

			cameraFragment.stopCameraPreview();

		} catch (final Exception e) {
			Log.error(e.getMessage());
		}
		
	}

	private void setupCameraFragmentContainer(){
		
		int height;
		int width;
	    // Landscape gets the 280 by 240 dp frame and portrait gets 210 by 250 dp. These are the
	    // same sizes that showCapturedImage picks from the photo's height.
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	      height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
	      width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
	    } else {
	      height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()); 
	      width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());
	    }
	    
	    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
	    lp.gravity = Gravity.CENTER;
	    cameraFragmentContainer.setLayoutParams(lp);
		
	}
	
	@Override
	public void onPictureTaken(Bitmap image, int rotation) {
		
		// Review state is shown before the null checks, so it is entered whether or not a bitmap
		// arrives.
		showReviewState();
		
		// Save the image
		if(image != null){
			// The bitmap goes to Image.resizeAndRotate with 640, 480 and the camera's rotation. A
			// null result leaves photo null, and nothing is displayed.
			photo = Image.resizeAndRotate(image, 640, 480, rotation);
			
			// Display it
			if(photo != null){
				showCapturedImage(photo);
			}
		}
	}
	
	@Override
  public void submit() {
		// Sends the held photo under the face data key. The overload lets a caller choose another
		// key.
		submit(IXTransaction.IX_DATA_FACE, photo);
	}

	
	protected void submit(int action, Bitmap photo) {
		
		final IXTransaction transaction = sessionState.getTransaction();
		
		if(transaction != null){
			
			// Show loading dialog
			busyIndicator = new BusyIndicator().setBusy(true, R.string.verifying_image_loading);
  		// Storing the dialog in the field lets the base clearBusyIndicator dismiss it when the
  		// transaction reports back.
  		busyIndicator.show(getFragmentManager(), "loadingDialog");
  		
			// Set the included assets
			images[0] = Image.toByteArray(photo , 80);
		
			// Set the parameters
			final IXDictionary params = new IXDictionary();				
			// The listener is this fragment, so outcomes come back through the base
			// transactionSucceeded and the transactionFailed override below.
			params.put(action, images);
			
			transaction.submit(params, this);
		}
	}

	@Override
  public void transactionSucceeded() {
		// Don't do anything here
  }

	@Override
  public void transactionFailed(IXTransaction transaction, IXError error) {

		// Remove the busy message
		clearBusyIndicator();
		
		// Show the error to the user
		
		String message;
		// Error code 1 gets its own message. Every other code gets the generic image error, not
		// the error's friendly message that the base class shows.
		if(error.getCode() == 1) {
			message = getString(R.string.ERROR_1);
		} else {
			message = getString(R.string.verifying_image_error);
		}

		infoDialog = VaultUIUtils.simpleConfirm(
  			message,
  			R.string.continue_button,
  			Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION
      );
		
		infoDialog.show(getFragmentManager(), "info_dialog");
		
		// Returns to preview on the UI thread, which clears the photo so the user can take
		// another.
		transactionFailed();
	}
	
	@Override
  public void transactionFailed() {
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
      public void run() {
				showPreviewState();
      }
		});
		
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearBusyIndicator();
		
		// Dialogs still showing are dismissed here so they do not stay up after the fragment is
		// destroyed.
		if (infoDialog != null && infoDialog.isAdded()) {
			infoDialog.dismiss();
			infoDialog = null;
		}
	}

	// Click listener for the user when the dialog box is showing and it is a
	// positive choice
	// For example, Yes
	// User clicked Yes
	@Override
	public void positiveVaultUIUtilDialog(DialogInterface dialog, int id, int action) {
		// A positive click dismisses the error dialog. The screen has already gone back to preview
		// when the failure was handled.
		if (infoDialog != null) {
			infoDialog.dismiss();
			infoDialog = null;
		}
	}

	// Click listener for the user when the dialog box is showing and it is a
	// negative choice
	// For example, No
	// User clicked No
	@Override
	public void negativeVaultUIUtilDialog(DialogInterface dialog, int id, int action) {
		// NOP
	}
	
	/**
	 * Resizes the frame for the new orientation, then runs the same steps as onPause followed by
	 * onResume. A held photo is redisplayed at the size that matches its height.
	 */
	@Override
		public void onConfigurationChanged(Configuration newConfig) {
			  super.onConfigurationChanged(newConfig);
			  setupCameraFragmentContainer();
			  if (cameraFragment != null) {
			      if ((cameraFragment.isStarted()) && (photo==null)){
			        takePhotoButton.setVisibility(View.VISIBLE);
			      }
			      cameraFragment.stopCameraPreview();
			    }
			    cleanCountDownOnBackground();
			    if (cameraFragment != null) {
			      cameraFragment.startCameraPreview();
			    }
			    
			    if (busyIndicator != null && busyIndicator.isAdded()) {
		  			busyIndicator.dismiss();
		  		}
			    
			    if(photo!=null){
			      takePhotoButton.setVisibility(View.GONE);
			      showCapturedImage(photo);
			    }
			    getActivity().getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}

}
