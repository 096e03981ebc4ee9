/*
 * Shows the vault's non-blocked devices in a list and lets the user view a device's details,
 * remove a device, or open an account web page. refreshDevices shows a busy indicator and asks the
 * VaultStore for vault details. update(account) consumes an account by posting a
 * DeviceListRunnable, which calls deviceListReceived to refill the shared devices list that
 * ListAdapter reads. Removal runs from a list click to a details dialog, then a confirm dialog,
 * then removeDevice. deviceRemoved(id) posts a DeviceRemovedRunnable that clears certificates and
 * settings and may sign out, wipe the app, or drop the row. The blockDialogFragment field tracks
 * the dialog currently shown, and actionListener routes its button clicks by view id.
 */
package com.qualevik.vaultx.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.Settings;
import com.qualevik.api.Helper;
import com.qualevik.api.ui.robosherlock.fragment.RoboSherlockListFragment;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultDevice;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.api.VaultUser;
import com.qualevik.vaultx.api.businessobjects.VaultUserRole;
import com.qualevik.vaultx.ui.activities.SignInActivity;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The devices view. This view displays the devices that have been paired with this vault.  It also provides ability to remove devices
 */

public class DeviceListFragment extends RoboSherlockListFragment implements OnUpdateFragmentListener, XDialogFragment.ActionDialogListener
{
	/**
	 * Static, so the adapter can reach it. It is set in onActivityCreated, nulled in
	 * onDestroyView, and recreated on demand in getView from the adapter's activity.
	 */
	private static LayoutInflater mInflater = null;
	
	private Settings settings;
	
	/**
	 * The four substrings are matched by isMobile against the lowercased OS string of a device, so
	 * the match ignores case.
	 */
	private static final String ANDROID = "android";
	private static final String IOS = "ios";
	private static final String IPAD = "ipad";
	private static final String IPHONE = "iphone";
		
	@InjectView(R.id.title) TextView title;
	@InjectView(R.id.add_action) ImageButton addAction;
	
	VaultStore vaultStore;
	SessionState sessionState = SessionState.getInstance();
	
	/**
	 * Points at whichever dialog was shown last: add-device, details or remove-confirm.
	 * actionListener dismisses through this field, so it must be reassigned each time a new dialog
	 * is shown.
	 */
	XDialogFragment blockDialogFragment;
	
	/**
	 * Set by onListItemClick and kept so that the confirm button can still remove this device
	 * after the details dialog has closed.
	 */
	private VaultDevice candidateBlockDevice = null;
	
	private DeviceListRunnable deviceListRunnable;
	private DeviceRemovedRunnable deviceRemovedRunnable;
	
	/**
	 * The adapter holds this same list instance. Changes are made in place and followed by
	 * notifyDataSetChanged, never by replacing the list.
	 */
	private List<VaultDevice> devices = new ArrayList<VaultDevice>();
	
	private ListAdapter listAdapter;
	
	private DeviceListFragmentHandler deviceListFragmentHandler;

	private View view = null;
	
	private BusyIndicator busyIndicator;	
		
	/**
	 * Instantiates a new device list fragment.
	 * 
	 * @param title
	 *            the title
	 * @return the device list fragment
	 */

	public static DeviceListFragment newInstance(String title)
	{
		DeviceListFragment deviceListFragment = new DeviceListFragment();

		// Supply the title as an argument.
		Bundle args = new Bundle();
		args.putString("title", title);
		deviceListFragment.setArguments(args);

		return deviceListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained instance keeps fields such as devices across activity recreation. This is why
		// onActivityCreated checks for an existing adapter.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.devices, null);
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.view = view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// After recreation, a dialog restored under one of the three tags is reconnected to this
		// fragment as its listener. The tags are tried in order addDevice, removeDevice,
		// deviceDetails, and the first one found wins.
		if (getActivity().getSupportFragmentManager() != null)
		{
			blockDialogFragment = (XDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("addDevice");
			
			if (blockDialogFragment == null)
			{
				blockDialogFragment = (XDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("removeDevice");
			}
			
			if (blockDialogFragment == null)
			{
				blockDialogFragment = (XDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("deviceDetails");
			}
			
			if (blockDialogFragment != null)
			{
				blockDialogFragment.setListener(this);
			}
		}	
		
		// Settings is read and cleared by the removal runnable and by reset.
		settings = new Settings(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// A Handler built without a looper binds to the current thread's looper. This runs on the
		// UI thread, so posted runnables also run there.
		deviceListFragmentHandler = new DeviceListFragmentHandler((MainFileNavActivity)getActivity());

		// Create a new LayoutInflater to be used when creating the list adapter
		mInflater = LayoutInflater.from(getActivity());

		// Until this assignment, and again after onDestroyView nulls it, refreshDevices does
		// nothing.
		vaultStore = VaultStoreFactory.getVaultStore(getActivity());

		title.setText(R.string.my_device_fragment_title);	
		
		addAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The add-device dialog's continue button (btnContinue) is handled in
				// actionListener by opening the account web page.
				blockDialogFragment = XDialogFragment.newInstance(R.string.add_device_title, 
																  R.layout.dialog_fragment, 
																  R.id.btnCancel, 
																  R.id.btnContinue,
																  getString(R.string.add_device_info, getString(R.string.short_prod_name)),
																  getString(R.string.cancel_button),
																  getString(R.string.my_account_button),
																  DeviceListFragment.this);
				
				blockDialogFragment.show(getFragmentManager(), "addDevice");				
			}
		});
		
		registerForContextMenu(getListView());

		//
		// A retained instance may already have a list adapter with data.
		//

		if (listAdapter == null)
		{
			//
			// We have just been created. This is the first time we've looked at the data.
			//
			listAdapter = new ListAdapter((MainFileNavActivity)getActivity(), devices);

			setListAdapter(listAdapter);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.qualevik.vaultx.ui.OnUpdateFragmentListener#onUpdate()
	 */
	
	@Override
	public void onUpdate() 
	{
		// If fragment data hasn't loaded yet, trigger load now
		if (devices.size() == 0)
			refreshDevices();
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualevik.vaultx.ui.OnUpdateFragmentListener#onRefresh()
	 */
	
	@Override
	public void onRefresh() 
	{
		refreshDevices();
	}
	
	/**
	 * Refresh devices.
	 */

	public void refreshDevices()
	{		
		if (vaultStore != null)
		{
			// The indicator is also handed to the activity. This fragment dismisses it only
			// through clearDialogs.
			busyIndicator = new BusyIndicator().setBusy(true);
			busyIndicator.show(getFragmentManager(), "loadingDialog");					
			((MainFileNavActivity)getActivity()).setBusyIndicator(busyIndicator);
			
			vaultStore.getVaultDetails(false);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The remove button stays hidden unless a VaultUser maps to the device and the session may
		// remove it.
		boolean showRemoveDevicebtn = false;
		
		// The position indexes devices directly, because the adapter's items is the same list.
		candidateBlockDevice = devices.get(position);
		
		Date lastUsedDate = candidateBlockDevice.getLastUsedDate();
		String lastUsedTimeStamp = getString(R.string.last_used_info, 
											 DateTime.getFormattedDate(lastUsedDate),
											 DateTime.getFormattedTime(lastUsedDate));

		Date activatedDate = candidateBlockDevice.getActivationDate();
		String activatedTimeStamp = getString(R.string.activated_info, 
				 							  DateTime.getFormattedDate(activatedDate),
				 							  DateTime.getFormattedTime(activatedDate));
		
		// A null result means no user maps to this device id. The dialog then shows an empty alias
		// and no remove button.
		VaultUser vaultUser = vaultStore.getAccount().getVaultUser(candidateBlockDevice.getId());
		
		//
		// A signed-in delegate user may not remove a device of the primary user
		//
		
		if (vaultUser != null)
		{
			// This reduces to: allowed unless the session is a delegate user and the device
			// belongs to the PRIMARY_USER. For example, a primary session may remove a delegate's
			// device, but a delegate session may not remove the primary's device.
			if (((!sessionState.getService().isDelegateUser() || (sessionState.getService().isDelegateUser() && vaultUser.getRole() != VaultUserRole.PRIMARY_USER))))
			{
				showRemoveDevicebtn = true;
			}	
		}
		
		// The details dialog calls back into actionListener. Its btnRemoveDevice opens the confirm
		// dialog.
		blockDialogFragment = 	DeviceDialogFragment.newInstance(this, 
								getString(R.string.active_device_status),
								activatedTimeStamp,
								lastUsedTimeStamp,
								candidateBlockDevice.getMakeAndModel(),
								(vaultUser == null ? "" : vaultUser.getAlias()),
								showRemoveDevicebtn);

		blockDialogFragment.show(getFragmentManager(), "deviceDetails");		
	}

	/**
	 * Removes a device from the vault.
	 * 
	 * @param device
	 *            the device
	 */

	private void removeDevice(VaultDevice device)
	{
		busyIndicator = new BusyIndicator().setBusy(true);
		busyIndicator.show(getFragmentManager(), "loadingDialog");		
		((MainFileNavActivity)getActivity()).setBusyIndicator(busyIndicator);
		
		// deviceRemoved(deviceId) handles the removal result.
		vaultStore.removeDevice(device.getId());
	}

	/**
	 * Device removed.
	 * 
	 * @param deviceId
	 *            the id of the removed device
	 */

	public void deviceRemoved(String deviceId)
	{
		// Posted to the UI-thread handler. It runs only if the activity is still reachable through
		// the runnable's weak reference.
		deviceRemovedRunnable = new DeviceRemovedRunnable((MainFileNavActivity)getActivity(), deviceId) 
		{
			@Override
	        public void runWithParent (MainFileNavActivity parent, String deviceId) 
			{
				// Case where both the primary and the delegate user are enrolled on this device.
				// getUniqueID(null) gives the primary user's device id, and getUniqueID(delegate
				// id) gives the delegate's.
				if (settings.checkIfPreferenceExists("user.enrolled") && settings.getBoolean("user.enrolled") && 
					settings.checkIfPreferenceExists("delegate.user.enrolled") && settings.getBoolean("delegate.user.enrolled"))
				{
					// The session's own device is being removed. The current certificate and that
					// user's settings are cleared, and the app returns to sign-in.
					if (sessionState.getService().isDelegateUser() && Device.getUniqueID(settings.getString("delegate.user.id")).equalsIgnoreCase(deviceId))
					{
						//
						// Signed-in as the delegate user and the delegate user device is being removed
						//
						sessionState.getService().removeCertificate();
						settings.clearDelegateUserEnrolledSettings();
						
						goSignInActivity();
						
						return;						
					}
					else if (!sessionState.getService().isDelegateUser() && Device.getUniqueID(null).equalsIgnoreCase(deviceId))
					{
						//
						// Signed-in as the primary user and the primary user device is being removed
						//
						sessionState.getService().removeCertificate();
						settings.clearPrimaryUserEnrolledSettings();
						
						goSignInActivity();
						
						return;
					}
					else
					{
						//
						// Not signed-in as the same user as the device being removed. Therefore need to remove the certificate
						// of the other user enrolled on this device.
						//
										
						if (Device.getUniqueID(settings.getString("delegate.user.id")).equalsIgnoreCase(deviceId))
						{
							// The removed device belongs to the other enrolled user. Only that
							// user's certificate and settings are cleared, and the code falls
							// through to update the list.
							sessionState.getService().removeCertificate(settings.getString("delegate.user.id"));
							
							settings.clearDelegateUserEnrolledSettings();
						}
						else if (Device.getUniqueID(null).equalsIgnoreCase(deviceId))
						{
							sessionState.getService().removeCertificate(null);
				
							settings.clearPrimaryUserEnrolledSettings();	
						}
					}
				}
				else if ((settings.checkIfPreferenceExists("user.enrolled") && settings.getBoolean("user.enrolled") && 
					 	 (Device.getUniqueID(null).equalsIgnoreCase(deviceId))) ||
						 (settings.checkIfPreferenceExists("delegate.user.enrolled") && settings.getBoolean("delegate.user.enrolled") && 
						 (Device.getUniqueID(settings.getString("delegate.user.id")).equalsIgnoreCase(deviceId))))
				{
					sessionState.getService().removeCertificate();
					
					reset();
									
					return;										
				}
						
				// Only the first matching id is removed. The break stops iteration right after the
				// removal, which would otherwise throw ConcurrentModificationException.
				for (VaultDevice item : devices)
				{
					if (item.getId().equals(deviceId))
					{
						devices.remove(item);

						break;
					}
				}
	
				// The busy indicator from removeDevice is dismissed only after the list reflects
				// the removal.
				listAdapter.notifyDataSetChanged();
				
				clearDialogs();
			}
		};

		deviceListFragmentHandler.post(deviceRemovedRunnable);
	}
	
	@Override
	public void actionListener(View view) 
	{
		// Shared by all three dialogs. The clicked button's id decides the action, and
		// blockDialogFragment is the dialog that gets dismissed.
		if (view.getId() == R.id.btnBlockDevice)
		{
			//
			// Remove the selected device
			//
			
			if (candidateBlockDevice != null)
			{
				removeDevice(candidateBlockDevice);		
			}
			
			blockDialogFragment.dismiss();
		}
		else if (view.getId() == R.id.btnCancelBlockDevice)
		{
			blockDialogFragment.dismiss();
		}
		else if (view.getId() == R.id.btnRemoveDevice)
		{
			// The details dialog is dismissed first. The field is then repointed to the confirm
			// dialog, so that its Yes and No buttons dismiss the right one.
			blockDialogFragment.dismiss();	
			
			blockDialogFragment = 	XDialogFragment.newInstance(R.string.remove_device_prompt, 
					  											R.layout.block_device, 
					  											R.id.btnCancelBlockDevice, 
					  											R.id.btnBlockDevice,
					  											getString(R.string.remove_device_instructions, getString(R.string.short_prod_name)),
					  											getString(R.string.no_cancel_button),
					  											getString(R.string.yes_remove_button),
					  											DeviceListFragment.this);
	
			blockDialogFragment.show(getFragmentManager(), "removeDevice");							
		}
		else if (view.getId() == R.id.btnCancel)
		{
			blockDialogFragment.dismiss();		
		}
		else if (view.getId() == R.id.btnContinue)
		{
			blockDialogFragment.dismiss();
			
			// The URL comes from a string resource formatted with the account's affiliate id and
			// is opened with ACTION_VIEW.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.my_account_url, vaultStore.getAccount().getAffiliateId())));
			startActivity(i);	
		}
	}
	
	/**
	 * Resets this device. Clears the settings, the database and the file store and closes the activity.
	 */

	private void reset()
	{
		//
		// Clear the settings
		//
		settings.clear();

		// The toast is raised before deletion and finish, while the activity is still usable as a
		// context.
		Helper.toast(getActivity(), R.string.device_removed);
		//
		// Delete database
		//
		getActivity().deleteDatabase("vault.db");
		//
		// Clean-up file store
		//
		FileUtils.deleteDir(getActivity().getFilesDir());

		// The busy indicator is dismissed before finish, while getActivity is still non-null.
		clearDialogs();

		// finishes the activity
		getActivity().finish();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	
	@Override
	public void onDestroyView()
	{
		// Pending runnables are removed so they cannot touch this fragment's views after they are
		// gone. Because listAdapter is nulled, the next onActivityCreated builds a new adapter
		// over the retained devices list.
		mInflater = null;	
		deviceListFragmentHandler.removeCallbacks(deviceListRunnable);
		deviceListFragmentHandler.removeCallbacks(deviceRemovedRunnable);
		deviceListFragmentHandler = null;
		deviceListRunnable = null;
		deviceRemovedRunnable = null;

		vaultStore = null;
		title = null;
		addAction.setOnClickListener(null);
		addAction = null;
		blockDialogFragment = null;
		view = null;
		busyIndicator = null;
		listAdapter = null;
		
		super.onDestroyView();
	}
	
	/**
	 * Clear dialogs.
	 */

	private void clearDialogs()
	{
		// The dismiss happens only while the indicator is attached and an activity exists.
		// Otherwise the indicator is left as it is.
		if (busyIndicator != null && busyIndicator.isAdded() && getActivity() != null)
		{
			busyIndicator.dismiss();
			busyIndicator = null;
		}
	}	

	/**
	 * These interface callbacks are left empty. Dialog buttons for this fragment are handled in
	 * actionListener.
	 */
	@Override
	public void vaultUIUtilPositiveClick(int action)
	{
		
	}
	
	@Override
	public void vaultUIUtilNegativeClick(int action)
	{
		
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onAuthenticationComplete(boolean verified, boolean sessionAuthentication, boolean reInitializeIXService)
	{
		
    }
	/**
	 * Update display with new data
	 *
	 * @param account vault account with updated data
	 */
	
	public void update(VaultAccount account)
	{
		// A null account is ignored and nothing is posted.
		if (account != null)
		{
			deviceListRunnable = new DeviceListRunnable((MainFileNavActivity)getActivity(), account) 
			{
				@Override
		        public void runWithParent (MainFileNavActivity parent, VaultAccount vaultAccount) 
				{				
					// account is the same object that was passed to the constructor as
					// vaultAccount.
					deviceListReceived(account.getAllDevices());
				}
			};
			
			deviceListFragmentHandler.post(deviceListRunnable);
		}
	}
	
	/**
	 * Device list received.
	 * 
	 * @param devicesReceived
	 *            the list of devices
	 */

	public void deviceListReceived(List<VaultDevice> devicesReceived)
	{
		// The list is cleared in place so the adapter keeps reading the same instance.
		if (devices != null)
		{
			devices.clear();
		}
		
		//
		// Only keep devices that are not blocked.
		//
		
		for (VaultDevice item : devicesReceived)
		{	
			// Blocked devices are dropped. For example, receiving [A (blocked), B, C] leaves
			// devices as [B, C].
			if (!item.isBlocked())
			{
				devices.add(item);
			}
		}
		
		if (devices != null && devices.size() > 0)
		{
			// The sort uses VaultDevice's natural ordering.
			Collections.sort(devices);
		}

		// If no adapter exists yet, one is created over devices. Otherwise the existing adapter is
		// told to redraw.
		if (listAdapter == null)
		{		
			listAdapter = new ListAdapter((MainFileNavActivity)getActivity(), devices);

			setListAdapter(listAdapter);
		}
		else
		{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Kills current session and goes to the sign-in activity
	 */
	
	private void goSignInActivity()
	{
		// Order of steps: dismiss the busy indicator, close the session, start sign-in, then
		// finish this activity.
		clearDialogs();
		
		((MainFileNavActivity)getActivity()).closeSession(false);
		
		startActivity(new Intent(getActivity(), SignInActivity.class));
		getActivity().finish();		
	}
		
	/**
	 * The list adapter showing the devices.
	 */

	private static class ListAdapter extends BaseAdapter
	{
		private List<VaultDevice> items = null;
		
		/**
		 * When non-null, every row shows this text in its name field instead of device data.
		 */
		private String message = null;
		
		/**
		 * Weak, so the adapter does not keep a finished activity alive. getParentActivity can
		 * therefore return null.
		 */
		private final WeakReference<MainFileNavActivity> mActivity;
	
		/**
		 * Instantiates a new list adapter.
		 * 
		 * @param activity
		 *            the activity
		 * @param items
		 *            the items
		 */
	
		public ListAdapter(MainFileNavActivity activity, List<VaultDevice> items)
		{
	        mActivity = new WeakReference<MainFileNavActivity>(activity);
			this.items = items;
		}
		
		private MainFileNavActivity getParentActivity ()
		{
			return mActivity != null ? mActivity.get() : null;
		}
		
		public boolean isMobile(VaultDevice device) 
		{
	        // Case-insensitive substring test on the OS string. "Android 4.4" becomes "android
	        // 4.4", which matches, so the result is true. "Windows 7" returns false, and a null
	        // device or null OS also returns false.
	        boolean result = false;

	        if (device != null)
	        {
	        	String version = device.getOS();
	        	
				if (version != null)
				{
					version = version.toLowerCase();
					
					if ((version.indexOf(ANDROID) != -1) 
							|| (version.indexOf(IPHONE) != -1)
							|| (version.indexOf(IPAD) != -1) 
							|| (version.indexOf(IOS) != -1))
					{
						result = true;
					}
				}	        	
	        }
	        
	        return result;
	    }		
	
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// This recovers the inflater when the static field was nulled by onDestroyView.
			if (mInflater == null)
			{
				mInflater = LayoutInflater.from(getParentActivity());
			}
			
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the view supplied by ListView is null.
			if (convertView == null)
			{
				// The row is inflated against the list so it gets the list's layout params,
				// without being attached to it.
				convertView = mInflater.inflate(R.layout.devices_item, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.lastUsed = (TextView)convertView.findViewById(R.id.last_used);

				//
				// Bind the data efficiently with the holder.
				//

				convertView.setTag(holder);
			}
			else
			{
				// The recycled row carries its ViewHolder as its tag, set when the row was first
				// inflated.
				holder = (ViewHolder)convertView.getTag();
			}

			if (message != null)
			{
				holder.name.setText(message);
			}
			else if (getCount() == 0)
			{
				holder.name.setText(R.string.vault_load_devices);
			}
			else
			{
				VaultDevice device = (VaultDevice)getItem(position);
	
				if (device != null)
				{	
					String deviceid = device.getId();
					
					
					if (isMobile(device))
					{
						holder.icon.setImageResource(R.drawable.ic_device_mobile);	
					}
					else
					{
						holder.icon.setImageResource(R.drawable.ic_device_pc);
					}

					// The row for this device is bolded, matched case-insensitively against
					// IXService.getUniqueID(). The typeface is set in both branches because a
					// recycled row may still be bold.
					if (deviceid.equalsIgnoreCase(IXService.getUniqueID()))
					{
						holder.name.setTypeface(null, Typeface.BOLD);
					}
					else
					{
						holder.name.setTypeface(null, Typeface.NORMAL);								
					}
					
					holder.name.setText(device.getMakeAndModel());

					Date lastUsedDate = device.getLastUsedDate();
					
					String timestamp = null;
					
					// If the activity is gone, the timestamp stays null and setText(null) clears
					// the field.
					if (getParentActivity() != null)
					{
						timestamp = getParentActivity().getString(R.string.last_used_msg, 
									 								   DateTime.getFormattedDate(lastUsedDate),
									 								   DateTime.getFormattedTime(lastUsedDate));
					}
					
					holder.lastUsed.setText(timestamp);
				}
			}

			return convertView;
		}
	
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
	
		@Override
		public int getCount()
		{
			// A null list counts as empty.
			return items == null ? 0 : items.size();
		}
	
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
	
		@Override
		public Object getItem(int position)
		{
			return items != null ? items.get(position) : null;
		}
	
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
	
		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}
		
		/**
		 * The Class ViewHolder. Used by the list adapter.
		 */		
		
		private static class ViewHolder 
		{
			TextView name;
			ImageView icon;
			TextView lastUsed;
		}
	}

	/**
	 * Holds the activity weakly. Work arrives as runnables posted by update and deviceRemoved.
	 */
	private static class DeviceListFragmentHandler extends Handler
	{
		private final WeakReference<MainFileNavActivity> mActivity;

		/**
		 * Instantiates a new device list fragment handler.
		 * 
		 * @param activity
		 *            the activity
		 */

		public DeviceListFragmentHandler(MainFileNavActivity activity)
		{
			mActivity = new WeakReference<MainFileNavActivity>(activity);
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */

		@Override
		public void handleMessage(Message msg)
		{
			MainFileNavActivity activity = mActivity.get();
		}
	}

	/**
	 * Base class for list updates. Subclasses override runWithParent, and run calls it only while
	 * the activity is still reachable.
	 */
	public static class DeviceListRunnable implements Runnable
	{
		private final WeakReference<MainFileNavActivity> parentReference;
		private final VaultAccount vaultAccount;

		public DeviceListRunnable (MainFileNavActivity _parent, VaultAccount _vaultAccount)
		{
			parentReference = new WeakReference<MainFileNavActivity>(_parent);
			vaultAccount = _vaultAccount;
		}
		
		@Override
		public void run()
		{
			if (parentReference != null)
			{
				// If the activity has been collected, the posted work is skipped silently.
				MainFileNavActivity parent = parentReference.get();

				if (parent != null)
				{
					runWithParent (parent, vaultAccount);
				}
			}
		}

		/**
		 * Does nothing unless a subclass overrides it.
		 */
		public void runWithParent (MainFileNavActivity parent, VaultAccount vaultAccount)
		{
		}
	}
	
	/**
	 * Same weak-reference pattern as DeviceListRunnable, carrying the removed device id.
	 */
	public static class DeviceRemovedRunnable implements Runnable
	{
		private final WeakReference<MainFileNavActivity> parentReference;
		private final String deviceId;

		public DeviceRemovedRunnable (MainFileNavActivity _parent, String _deviceId)
		{
			parentReference = new WeakReference<MainFileNavActivity>(_parent);
			deviceId = _deviceId;
		}
		
		@Override
		public void run()
		{
			if (parentReference != null)
			{
				MainFileNavActivity parent = parentReference.get();

				if (parent != null)
				{
					runWithParent (parent, deviceId);
				}
			}
		}

		/**
		 * Does nothing unless a subclass overrides it, as deviceRemoved does.
		 */
		public void runWithParent (MainFileNavActivity parent, String deviceId)
		{
		}
	}
}
