/*
 * Dialog fragment that shows one device's details, with an optional remove button. newInstance
 * packs the display strings and the button flag into the arguments Bundle and sets the listener on
 * the new instance. onCreateDialog inflates the device_details layout, fills its text views from
 * those arguments, and wraps it in a cancelable AlertDialog titled with the my_devices string.
 */
package com.qualevik.vaultx.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.qualevik.identityx.ui.ClickAbleContextThemeWrapper;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

public class DeviceDialogFragment extends XDialogFragment {

	public static DeviceDialogFragment newInstance(ActionDialogListener listener,
			String deviceStatus,String activatedDate, String lastUsedDate, String deviceTitle, String usedBy, boolean showRemoveDevicebtn) {
		
		DeviceDialogFragment frag = new DeviceDialogFragment();
		frag.setListener(listener);
		
		// The framework keeps arguments when it recreates the fragment; the listener, set only on
		// this instance, is not kept that way.
		Bundle args = new Bundle();
		args.putString("deviceStatus", deviceStatus);
		args.putString("activatedDate", activatedDate);
		args.putString("lastUsedDate", lastUsedDate);
		args.putString("deviceTitle", deviceTitle);
		args.putString("usedBy", usedBy);
		args.putBoolean("showRemoveDevicebtn", showRemoveDevicebtn);
		frag.setArguments(args);

		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View dialoglayout = View.inflate(new ClickAbleContextThemeWrapper( getActivity(), android.R.style.Theme_DeviceDefault_Dialog), R.layout.device_details, null);

		// Clicks on the remove button reach this fragment's click handler only when a listener was
		// given. Visibility is set separately below, so the button can be shown without a handler.
		if(getListener()!=null) {
			dialoglayout.findViewById(R.id.btnRemoveDevice).setOnClickListener(this);
		}
		
		String activatedDate = getArguments().getString("activatedDate");
		String lastUsedDate = getArguments().getString("lastUsedDate");
		String deviceTitle = getArguments().getString("deviceTitle");
		String usedBy = getArguments().getString("usedBy");
		
		((TextView)dialoglayout.findViewById(R.id.activated)).setText(activatedDate);
		((TextView)dialoglayout.findViewById(R.id.lastUsed)).setText(lastUsedDate);
		((TextView)dialoglayout.findViewById(R.id.deviceTitle)).setText(deviceTitle);
		((TextView)dialoglayout.findViewById(R.id.usedBy)).setText(usedBy);
		
		if(getArguments().getBoolean("showRemoveDevicebtn"))
			dialoglayout.findViewById(R.id.btnRemoveDevice).setVisibility(View.VISIBLE);
		else
			dialoglayout.findViewById(R.id.btnRemoveDevice).setVisibility(View.GONE);
		
		// The builder gets a plain ContextThemeWrapper with the same theme, while the content view
		// was inflated through the clickable wrapper.
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw)
            .setCancelable(true).setView(dialoglayout);
    	
        builder.setTitle(R.string.my_devices);
        
        return builder.create();
	}

	
}
