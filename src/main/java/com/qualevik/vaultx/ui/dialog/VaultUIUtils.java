package com.qualevik.vaultx.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.qualevik.identityx.api.util.Log;
import com.zenrivio.personallocker.R;

/**
 * Confirmation dialog fragment. The hosting activity must implement DialogClickListener. Button
 * clicks reach it together with the "action" code given to the factory, so one listener can tell
 * dialogs apart.
 */
public class VaultUIUtils extends SherlockDialogFragment
{

	/**
	 * builder and dialog are static, so only the most recently created dialog is tracked across
	 * all instances. Each factory clears it first, dismissing any dialog still open from an
	 * earlier instance.
	 */
	private static AlertDialog.Builder builder;
    public interface DialogClickListener
    {
        public void positiveVaultUIUtilDialog(DialogInterface dialog, int id, int action);

        public void negativeVaultUIUtilDialog(DialogInterface dialog, int id, int action);

    }

    private DialogClickListener dialogClickCallback;
    private static AlertDialog dialog;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the listener fails here, when attached, with a
            // descriptive message.
            dialogClickCallback = (DialogClickListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement VaultUIUtils.DialogClickListener");
        }
    }

    
    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching clears the shared static dialog, whichever instance created it.
        clearDialogs();
        dialogClickCallback = null;
    }	
    
	public static void clearDialogs() {
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = null;
		builder = null;
	}
	
    /**
     * Factory method used to create a simpleConfirm alert dialog Fragment instance
     * with the supplied message and text
     * 
     * @param message - The supplied message
     * @param positiveButtonText- text to be used for the pos btn
     * @return VaultUiUtils - the VaultUIUtils for this dialog
     */
    public static VaultUIUtils simpleConfirm(String message, int positiveButtonText, int action) {
    	// Only a positive button is shown. The title and negative keys are absent and read as 0.
    	clearDialogs();
    	VaultUIUtils frag = new VaultUIUtils();
    	Bundle args = new Bundle();
    	args.putString("messageStr", message);
    	args.putInt("positiveMessage", positiveButtonText);
    	args.putInt("action", action);
    	frag.setArguments(args);
    	return frag;
    }  
    
    /**
     * Factory method used to create a simpleConfirm alert dialog Fragment instance
     * @return VaultUiUtils - the VaultUIUtils for this dialog
     */
    public static VaultUIUtils simpleConfirm(int title, int action) {
    	// A title-only dialog with the standard yes and no buttons.
    	clearDialogs();
    	VaultUIUtils frag = new VaultUIUtils();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("positiveMessage", R.string.simple_confirm_yes_button);
		args.putInt("negativeMessage", R.string.simple_confirm_no_button);
		args.putInt("action", action);
		frag.setArguments(args);
		return frag;
    }   
    
	 /**
     * Factory method used to create a simpleConfirm alert dialog Fragment instance
     * with the supplied message, text and resource id's
     *  
     * @param message - The supplied messageStr
     * @param positiveButtonText- text to be used for the pos btn
     * @param negativeButtonText- text to be used for the neg btn
     * @return VaultUiUtils - the VaultUIUtils for this dialog
     */
    public static VaultUIUtils simpleConfirmCustomize(int title, String message, int positiveButtonText,
    		int negativeButtonText, int action) {
    	
    	clearDialogs();
    	VaultUIUtils frag = new VaultUIUtils();
    	Bundle args = new Bundle();
    	args.putInt("title", title);
    	args.putString("messageStr", message);
    	args.putInt("positiveMessage", positiveButtonText);
    	args.putInt("negativeMessage", negativeButtonText);
    	args.putInt("action", action);
    	frag.setArguments(args);
    	return frag;
    }
    
    /**
     * Factory method used to create a simpleConfirm alert dialog Fragment instance
     * with the supplied message, text and resource id's
     * @param title with resource id
     * @param message - The supplied message as resource id
     * @param positiveButtonText- text to be used for the pos btn
     * @param negativeButtonText- text to be used for the neg btn
     * @return VaultUiUtils - the VaultUIUtils for this dialog
     */
    public static VaultUIUtils simpleConfirmCustomize(int title, int message, int positiveButtonText,
    		int negativeButtonText, int action) {
    	clearDialogs();
    	VaultUIUtils frag = new VaultUIUtils();
    	Bundle args = new Bundle();
    	args.putInt("title", title);
    	args.putInt("message", message);
    	args.putInt("positiveMessage", positiveButtonText);
    	args.putInt("negativeMessage", negativeButtonText);
    	args.putInt("action", action);
    	frag.setArguments(args);
    	return frag;
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Use the Builder class for convenient dialog construction
    	int title = getArguments().getInt("title");
    	int message = getArguments().getInt("message");
    	String messageStr = getArguments().getString("messageStr");
    	int positiveButtonText = getArguments().getInt("positiveMessage");
    	int negativeButtonText = getArguments().getInt("negativeMessage");

    	builder = new AlertDialog.Builder(getActivity());
    	if (title != 0) {
    		builder.setTitle(title);
    	}
    	if (message != 0) {
    		builder.setMessage(message);
    	} else {
    		if (messageStr != null) {
    			builder.setMessage(messageStr);
    		}
    	}
    	if (positiveButtonText != 0) {
    		builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				// The action is read from the arguments at click time, so it survives the
    				// fragment being recreated.
    				dialogClickCallback.positiveVaultUIUtilDialog(dialog, id, getArguments().getInt("action"));
    			}
    		});
    	}
    	if (negativeButtonText != 0) {
    		builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialogClickCallback.negativeVaultUIUtilDialog(dialog, id, getArguments().getInt("action"));
    			}
    		});
    	}

    	// Create the AlertDialog object and return it
    	dialog = builder.create();
    	// Touching outside does not dismiss the dialog. A back press can still cancel it without
    	// calling either listener method.
    	dialog.setCanceledOnTouchOutside(false);
    	return dialog;
    }
    
	@Override
	public void show(FragmentManager fragmentmanager, String tag) {
		try {
			// Shown with state loss allowed so a dialog can appear after the activity saved its
			// state. Failures are only logged.
			FragmentTransaction ft = fragmentmanager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		} catch(IllegalStateException e) {
			Log.error(e.getMessage());
		} catch(Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	@Override
	public void dismiss() {
		try {
			super.dismissAllowingStateLoss();
		} catch(IllegalStateException e) {
			Log.error(e.getMessage());
		} catch(Exception e) {
			Log.error(e.getMessage());
		}
	}
	
} // end of VaultUIUtils
