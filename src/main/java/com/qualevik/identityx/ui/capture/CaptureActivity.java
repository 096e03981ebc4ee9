/*
 * Runs a multi-step capture flow: it turns the session transaction's required actions into one
 * fragment per step, shows them one at a time in the main container, and hands the transaction to
 * a CommitProcessor at the end. Steps advance when a fragment calls next() through
 * CaptureController; after the last step, or when no steps are required, the processor submits.
 * mStackLevel indexes both the fragments array and the shown step and is kept equal to the
 * fragment back stack depth, so back presses and recreation rely on that pairing. A pause or
 * screen-off runs cleanup, which cancels pending service work for authentications and drops busy
 * dialogs.
 */
package com.qualevik.identityx.ui.capture;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.qualevik.Settings;
import com.qualevik.api.ui.robosherlock.activity.RoboSherlockFragmentActivity;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.model.IXServiceFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.identityx.ui.capture.fragments.CaptureActivationCodeFragment;
import com.qualevik.identityx.ui.capture.fragments.CaptureFaceFragment;
import com.qualevik.identityx.ui.capture.fragments.CaptureLocationFragment;
import com.qualevik.identityx.ui.capture.fragments.CaptureNickNameFragment;
import com.qualevik.identityx.ui.capture.fragments.CapturePalmFragment;
import com.qualevik.identityx.ui.capture.fragments.CapturePinFragment;
import com.qualevik.identityx.ui.capture.fragments.CaptureVoiceFragment;
import com.qualevik.identityx.ui.capture.fragments.ScriptFragment;
import com.qualevik.identityx.ui.capture.fragments.TestFragment;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.VaultXActivity;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import roboguice.inject.InjectView;

@SuppressLint("InlinedApi")
public class CaptureActivity extends RoboSherlockFragmentActivity implements CaptureController, VaultUIUtils.DialogClickListener  {

	/**
	 * Index of the shown step in fragments; -1 before any step is added, so the first
	 * addFragmentToStack makes it 0.
	 */
	int mStackLevel					=  -1;
	SessionState sessionState 		= SessionState.getInstance();
	/**
	 * Created only when a transaction exists; nextPage and the dialog callback use it without a
	 * null check, so they assume onCreate took that branch.
	 */
	private CommitProcessor commitProcessor;
	private boolean isConfigurationChanged =  false;
	/**
	 * One slot per required action, in the same order; it stays null when there are no required
	 * actions, which nextPage treats as submit at once.
	 */
	public Fragment[] fragments; 

	@InjectView(R.id.capturestep)	TextView captureStep;
	@InjectView(R.id.captureTitle)	TextView captureTitle;
	@InjectView(R.id.mainViewContainer)	RelativeLayout mainViewContainer;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.header_logo);
		actionBar.setHomeButtonEnabled(false);
		
		
		final FragmentManager fm = getSupportFragmentManager();
		// Without a transaction there is nothing to capture, so the back stack is popped to the
		// entry named "first", inclusive, and the user is sent home.
		if(sessionState.getTransaction()==null){
			if (fm.getBackStackEntryCount() > 0){fm.popBackStackImmediate("first", FragmentManager.POP_BACK_STACK_INCLUSIVE); }
			goHome();
		}else{
			commitProcessor =  new CommitProcessor(this,sessionState);
			 
			 // No required actions means no steps: fragments stays null and next() goes straight
			 // to submit.
			 if(sessionState.getRequiredActions().size() == 0){
				next(); 
			 }else{
				 getRequiredFragments();
				 // On first creation step 0 is added; after recreation the fragment manager has
				 // already restored the shown fragment, so only the index and step label are
				 // rebuilt.
				 if(savedInstanceState == null){
					 addFragmentToStack();
				 }else{
					 // Recreated: the restored steps stay, the shown one on top of the back stack.
					 mStackLevel = fm.getBackStackEntryCount();
					 // Step 0 is never on the back stack and each later step adds one entry; e.g.
					 // two entries means the shown step is index 2, the third.
					 fragments[mStackLevel] = fm.findFragmentById(R.id.mainFragmentContainer);
					 setStepInfo();
				 }
			 }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleanup is skipped when the base class reports the pause as started by the application.
		if (!isPausedByApplication())
			onCleanup();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isConfigurationChanged =true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// Pairs with registerReceiver in onCreate; clearing the processor's references makes any
		// late transaction callback return early.
		unregisterReceiver(screenOffReceiver);
		if(commitProcessor!=null){
			commitProcessor.clearReferences();
		}
	}

	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-off is recorded as a non-application pause and as backgrounded, which next()
			// checks before advancing, then the same cleanup as onPause runs.
			setPausedByApplication(false);
			setBackgrounded(true);
			onCleanup();			
		}
	};

	public void goHome(){
		Intent intent = new Intent(this, VaultXActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	protected void onCleanup(){
		// Only plain authentication transactions are cancelled on the service; enrollment and
		// profile-update transactions are left running.
		if(sessionState.getTransaction() != null && !sessionState.getTransaction().isEnrollment() && !sessionState.getTransaction().isUpdateProfile()){
			IXServiceFactory.getIXService(getApplicationContext(), new Settings(this)).cancel();
		}
		if(commitProcessor != null){
			commitProcessor.clearBusyIndicators();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void next() {
		// runOnUiThread lets a caller on any thread advance the flow; while backgrounded nothing
		// is added or submitted.
		if(!isBackgrounded())
			runOnUiThread(nextPage);
	}
    
	final Runnable nextPage  =  new Runnable() {
		public void run() {
			if(fragments == null){
				commitProcessor.submit();
			}else{
				// The last index means the flow is complete; e.g. with 3 steps, next() at level 2
				// submits, while at level 1 it adds step 2.
				if (mStackLevel== (fragments.length-1)){
					commitProcessor.submit();
				}else{
					addFragmentToStack();
				}
			}
		}
	};

	public void setTitle(String value){
		captureTitle.setText(value);
	}
	
	@Override
	public void onBackPressed() {
		// The level drops before super pops the back stack, keeping index and depth in step; a
		// ScriptFragment that handles the press itself returns early, so nothing is popped.
		if (mStackLevel >= 0){
			Fragment currentFragment = fragments[mStackLevel];
			if (currentFragment instanceof ScriptFragment) {
				if (((ScriptFragment) currentFragment).onBackPressed()) {
					return;
				} else {
					mStackLevel--;
				}
			}else{
				 mStackLevel--;
			}
			setStepInfo();
		}
		super.onBackPressed(); 
	}

	protected void setStepInfo(){
		// Step numbers are 1-based: level 1 with 3 fragments passes 2 and 3 to the step_prompt
		// format.
		captureStep.setText(getString(R.string.step_prompt, mStackLevel + 1, fragments.length));
	}

	private void getRequiredFragments(){
		// The Integer argument selects the private overload, which takes an action code rather
		// than a step index.
		fragments = new Fragment[sessionState.getRequiredActions().size()];
		int index = 0;
		for (Object actionInteger : sessionState.getRequiredActions()) {
			fragments[index++] = createFragment((Integer)actionInteger);
		}
	}

	public Fragment createFragment(int index){
		// Takes a step index and looks up its action code; an int argument, as from
		// addFragmentToStack, selects this overload.
		return createFragment((Integer)sessionState.getRequiredActions().elementAt(index));
	}

    /**
     * An unknown action code yields null. The step label and title are hidden for the activation
     * code step and shown for any other, so the latest call decides their visibility.
     */
    private Fragment createFragment(Integer action){
        Fragment captureFragment =  null;
        switch (action){

            case IXTransaction.IX_DATA_PALM: {
                captureFragment     =  new CapturePalmFragment();
                break;
            }
            case IXTransaction.IX_DATA_VOICE:{    	
                captureFragment     =  new CaptureVoiceFragment();
                break;
            }
            case IXTransaction.IX_DATA_FACE: {
                captureFragment     = new CaptureFaceFragment();
                break;
            }
            case IXTransaction.IX_DATA_PIN: {
                captureFragment     = new CapturePinFragment();
                break;
            }
            case VaultStore.VAULTX_DATA_ALIAS: {
                captureFragment     = new CaptureNickNameFragment();
                break;
            }
            case IXTransaction.IX_DATA_USERID: {
                captureFragment     = new CaptureActivationCodeFragment();
                break;
            }
            case IXTransaction.IX_DATA_SPONSOR_CODE: {
                captureFragment     = TestFragment.newInstance("Sponsor Code not supported");
                break;
            }
            
            case IXTransaction.IX_DATA_LOCATION: {
            	captureFragment     = new CaptureLocationFragment();
                break;
            }
            case IXTransaction.IX_DATA_SCRIPT:{
                captureFragment     = new ScriptFragment();
                break;
            }
            
        }
        
        if(captureFragment instanceof CaptureActivationCodeFragment){
        	captureStep.setVisibility(View.GONE);
        	captureTitle.setVisibility(View.GONE);
        }else{
        	captureStep.setVisibility(View.VISIBLE);
        	captureTitle.setVisibility(View.VISIBLE);
        }
        
		return captureFragment;
    }

	private void addFragmentToStack(){
		// Each call builds a fresh fragment for the new level and overwrites the one
		// getRequiredFragments put in that slot.
		mStackLevel++;
		Fragment newFragment = createFragment(mStackLevel);
		fragments[mStackLevel] = newFragment;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Step 0 is added without a back stack entry; later steps replace it and push one, so back
		// from step n returns to step n-1.
		if (mStackLevel==0){
			ft.add(R.id.mainFragmentContainer, newFragment, "first");
		} else {
			ft.replace(R.id.mainFragmentContainer, newFragment);
			ft.addToBackStack(null);
		}
	
		ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		ft.commit();

		setStepInfo();
	}



	@Override
	public void negativeVaultUIUtilDialog(DialogInterface dialog, int id,
			int action) {
		
	}

	@Override
	public void positiveVaultUIUtilDialog(DialogInterface dialog, int id,
			int action) {
		// Other actions go to positiveClick, which finishes the activity with the result saved on
		// failure.
		switch(action){
		// Action 108 is ignored. Any other action confirms through CommitProcessor.
		case Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION:
			break;
		default:
			commitProcessor.positiveClick();
		}
		
	}

	
}
