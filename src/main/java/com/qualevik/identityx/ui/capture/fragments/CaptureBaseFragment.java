/*
 * Shared base for capture screens that submit data through the current session transaction and
 * react to its outcome. The hosting activity must be a CaptureController; onAttach checks this,
 * and the controller is then used to move to the next screen or go home. As the transaction
 * listener, the base first clears the busy dialog. On success it calls the persist hook and
 * advances; on failure it posts the reset hook to the UI thread and shows the error's friendly
 * message. A subclass may register a TransactionService, which is told of each outcome after this
 * handling.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionListener;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorLayoutItem;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.identityx.ui.capture.CaptureController;
import com.qualevik.vaultx.interfaces.FactorController;
import com.qualevik.vaultx.interfaces.ScriptController;
import com.qualevik.vaultx.interfaces.TransactionService;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public abstract class CaptureBaseFragment extends RoboFragment implements IXTransactionListener,FactorController {

	// default logging tag
	protected static final String TAG = "Script";
	
	SessionState sessionState = SessionState.getInstance();
	protected CaptureController controller;
	protected IXScriptRunner script;
	protected IXFactor factor;
	protected IXFactorLayout factorLayout;
	protected List<IXFactorLayoutItem> layoutItems = new ArrayList<IXFactorLayoutItem>();
	private VaultUIUtils infoDialog;
	protected BusyIndicator busyIndicator;
	protected ScriptController scriptControllerListener;
	/**
	 * Null until a subclass calls setTransactionService, and while it is null both outcome
	 * callbacks skip the final notification.
	 */
	private TransactionService transactionService = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  // A fresh indicator is made on each creation. clearBusyIndicator nulls the field after
	  // dismissing, so a subclass that shows a busy dialog assigns a new one at that point.
	  busyIndicator = new BusyIndicator();
	}

	@Override
  public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// The cast throws ClassCastException when the activity does not implement
	    	// CaptureController, and the exception is rethrown with the activity's toString in the
	    	// message.
	    	controller = (CaptureController) activity;
	    } catch (final ClassCastException e) {
	      throw new ClassCastException(activity.toString() + " must implement OnEnrolDataChanged");
	    }
	    
  }

	@Override
  public void transactionSubmitted(IXTransaction transaction) {
	  // NOP	  
  }

	@Override
  public void transactionSucceeded(IXTransaction transaction, IXResponse response) {
	  
	  // Remove the busy message
		clearBusyIndicator();

		// persist runs before controller.next, so whatever a subclass saves there is done before
		// the next screen is requested.
		persist();
		
		// Go to the next screen
		controller.next();
		
		// Notify the transaction service
		if(transactionService != null){
			transactionService.transactionSucceeded();
		}
  }

	@Override
  public void transactionFailed(IXTransaction transaction, IXError error) {
		
		// Remove the busy message
		clearBusyIndicator();
		
		// Posted with runOnUiThread so that a subclass's reset can change views whatever thread
		// delivers this callback.
		getActivity().runOnUiThread(new Runnable(){
			
			@Override
      public void run() {
		    reset();
	    }});
		
		// Show the error to the user
		infoDialog = VaultUIUtils.simpleConfirm(
  			error.getFriendlyMessage(),
  			R.string.continue_button,
  			Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION
      );
		
		infoDialog.show(getFragmentManager(), "info_dialog");
		
		// Notify the transaction service
		if(transactionService != null){
			transactionService.transactionFailed();
		}
  }
	
	/**
	 * Empty hooks. A subclass overrides reset to restore its screen after a failure and persist to
	 * keep its data after a success.
	 */
	protected void reset(){
		
	}
	
  protected void persist() {
		
	}
  
  
  
  public void goHome() {		
		controller.goHome();
	}

	public void submit() {
		
	}

	@Override
	public void onFactorChange(IXFactor factor) {
		
	}

	@Override
	public void onLayoutChange(IXFactorLayout layout) {
		
	}
	
	/**
	 * Returning false leaves back handling to the caller. A subclass can override this to run
	 * cleanup first.
	 */
	public boolean onBackPressed(){
		return false;
	}

	@Override
  public void initializeScript(IXScriptRunner script) {
	  this.script = script;	  
  }
	
	protected void setTransactionService(TransactionService service){
		transactionService = service;
	}

	protected void  clearBusyIndicator() {
		// Only an indicator already added to a fragment manager is dismissed. Nulling it turns
		// repeat calls into no-ops, while an indicator that was never added stays in the field.
		if(busyIndicator != null && busyIndicator.isAdded()){
			busyIndicator.dismiss();
			busyIndicator = null;
		}
	}
	
	
}
