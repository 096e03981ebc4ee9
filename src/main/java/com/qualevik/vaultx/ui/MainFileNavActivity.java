/*
 * Runs the main tabbed vault screen: an action bar of files, devices, an optional delegate tab and
 * a more tab, kept in step with a ViewPager, plus the dialogs that create, rename, delete and
 * upload vault items. onCreate builds the account from settings, then either starts or refreshes
 * the vault store, or takes back the state that onRetainCustomNonConfigurationInstance handed over
 * before a configuration change. It then wires the store listener, the file-added receiver and the
 * tabs. Menu items and dialog buttons go through runAction and actionListener into vaultStore
 * calls, each preceded by a busy indicator under the "loadingDialog" tag. Picked files and photos
 * come back through onActivityResult, which records an upload candidate and sets a flag that
 * onResume turns into the next dialog; LastActionRunner keeps the last action id and typed text so
 * that action can be replayed.
 */
package com.qualevik.vaultx.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.actionbarsherlock.internal.app.ActionBarWrapper;
import com.actionbarsherlock.view.Menu;
import com.qualevik.api.Helper;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.api.platform.Files;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.identityx.ui.SimplePhoto;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.qualevik.vaultx.ui.fragments.DelegateFragment;
import com.qualevik.vaultx.ui.state.MainFileNavActivityStateManager;
import com.zenrivio.personallocker.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;

import roboguice.inject.InjectView;

public class MainFileNavActivity extends AuthenticationActivity  
implements ActionBar.TabListener, XDialogFragment.ActionDialogListener, ActionBar.OnNavigationListener, VaultXListFragment.MoveHandler, VaultUIUtils.DialogClickListener {
	
	/**
	 * Request code matched in onActivityResult for the file chooser; it differs from
	 * REQUEST_PHOTO_TAKEN (6386) so the two results can be told apart.
	 */
	private static final int REQUEST_FILE_CHOSEN = 6384;

	/**
	 * Fragments are looked up by pager position: 0 is the files list, 1 devices, 2 delegate (or
	 * more for delegate users) and 3 more.
	 */
	VaultXSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;
	ListView listView;
	boolean isContainerView = false;
	
	@InjectView(R.id.mainView) LinearLayout mainView;
	
	/**
	 * Built in onCreate from the stored user code plus the alias and id keys chosen there.
	 */
	VaultAccount account;
	VaultStore vaultStore;
	/**
	 * Item picked in startRename; completeRename and LastActionRunner.execute act on it, and it is
	 * carried across a configuration change through the state manager.
	 */
	private VaultItem renameCandidateVaultItem;
	XDialogFragment renameFileFragment;
	XDialogFragment renameFolderFragment;
	XDialogFragment securityLevelFragment;
	/**
	 * Static, so it is shared by every instance of this activity;
	 * onRetainCustomNonConfigurationInstance fills it and the next onCreate reads it back.
	 */
	private static MainFileNavActivityStateManager activityStateManager;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.file_nav);
		Bundle data = getIntent().getExtras();
		
		vaultStore = VaultStoreFactory.getVaultStore(this);
		
        // The delegate alias and id keys are used only when the service reports a delegate user
        // and no restart during enrollment. At this point activityRestartDuringEnrollment still
        // holds its initial false, because it is read back from the state manager further down, so
        // here the choice rests on isDelegateUser alone.
        account = new VaultAccount(settings.getString("user.code"), 
        		settings.getString((sessionState.getService().isDelegateUser() && !activityRestartDuringEnrollment) == true ? "delegate.user.alias" : "user.alias"),
        		settings.getString((sessionState.getService().isDelegateUser() && !activityRestartDuringEnrollment) == true ? "delegate.user.id" :"user.id"));	
	    // Null on a fresh start; after a configuration change it is the manager returned by
	    // onRetainCustomNonConfigurationInstance.
	    activityStateManager = (MainFileNavActivityStateManager) getLastCustomNonConfigurationInstance();
		// A new runner for each activity instance; on a restore its fields are copied from the
		// manager below.
		lastAction = new LastActionRunner();
	    
        if(activityStateManager == null) {
        	
        	activityStateManager = new MainFileNavActivityStateManager();
        	
    		vaultStore = VaultStoreFactory.getVaultStore(this);
    		// Nothing is started until the service is initialized. Right after sign-in, with an
    		// account already on the store, a plain refresh is enough and no busy dialog is shown;
    		// otherwise the store is initialized with the account behind a connecting indicator.
    		if (service.isInitialized()) {
    			if (data != null && data.getBoolean("signInComplete", false) && vaultStore.getAccount() != null) {
    				vaultStore.refresh(null, false);
    			} else {
    				busyIndicator = new BusyIndicator().setBusy(true, R.string.vault_connecting);
    				busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
    				vaultStore.initialize(account);
    			}	
    		}
    		
        } else {
        	// Restore path: the retained store replaces the one fetched above, so pending uploads
        	// and renames continue against the same store object.
        	lastAction.editText = activityStateManager.getLastActionRunnerEditText();
        	lastAction.id = activityStateManager.getLastActionRunnerId();
        	lastAction.text = activityStateManager.getLastActionRunnerText();
        	vaultStore = activityStateManager.getVaultStore();
        	renameCandidateVaultItem = activityStateManager.getRenameVaultItem();
        	candidateItemForUpload = activityStateManager.getCandidateItemForUpload();
        	candidateItemSourcePath = activityStateManager.getCandidateItemSourcePath();
        	activityRestartDuringEnrollment = activityStateManager.isActivityRestartDuringEnrollment();
        }
        
        // A fresh listener bound to this instance, so store callbacks reach the live activity
        // rather than one destroyed by a rotation; onResume sets it again.
        mainFileNavVaultListener = new MainFileNavVaultListener(this, vaultStore);
        vaultStore.setListener(mainFileNavVaultListener); 
        
        photoTaker = new SimplePhoto(this);
        // Registered here and unregistered in onDestroy; each FileAdded broadcast makes the files
        // list refresh.
        registerReceiver(fileAddedBroadCastReceiver, new IntentFilter("com.qualevik.vaultx.ui.MainFileNavActivity.FileAdded"));         
       
		// Must run before the tab views are used, because updateTabUIOnSelection and
		// onWindowFocusChanged read the tab fields it fills.
		setupNavigation();
		
		if(data != null) {
			// The flag is static, so a value from one intent holds for later instances until
			// another intent with extras replaces it.
			inValidateActionBarMenu = data.getBoolean("inValidateActionBarMenu", false);
		}
		
		// Two seconds later the runnable rebuilds the options menu if the flag is set; onDestroy
		// removes it if it has not run yet.
		inValidateActionBarHandler.postDelayed(inValidateActionBarRunnable, 2000);
		
		// Cache directories are cleared only on a fresh start, not when the activity is rebuilt
		// after a configuration change.
		if(getLastCustomNonConfigurationInstance() == null) {
			Files.clearCacheDirectories(this);
		}
	
		if(getSupportFragmentManager() != null) {

			// Dialogs that were on screen before a rotation are recreated by the FragmentManager;
			// re-fetching them by tag keeps these fields non-null when their buttons reach
			// actionListener.
			deleteFolderDialog = (VaultUIUtils) getSupportFragmentManager().findFragmentByTag("delete_folder_confirm");
			createFolderFragment = (XDialogFragment) getSupportFragmentManager().findFragmentByTag("createFolderFragment");
			renameFolderFragment = (XDialogFragment) getSupportFragmentManager().findFragmentByTag("renameFolderFragment");
			securityLevelFragment = (XDialogFragment) getSupportFragmentManager().findFragmentByTag("securityLevelFragment");
			photoNameFragment = (XDialogFragment) getSupportFragmentManager().findFragmentByTag("photoNameFragment");
			renameFileFragment = (XDialogFragment) getSupportFragmentManager().findFragmentByTag("renameFileFragment");
			
			if(getSupportFragmentManager().findFragmentByTag("loadingDialog") != null) {
				busyIndicator = (BusyIndicator) getSupportFragmentManager().findFragmentByTag("loadingDialog");
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen width in pixels, used in onWindowFocusChanged to turn the stored right-edge
		// distance into an x coordinate.
		displayMetricWidth = metrics.widthPixels;
		
	}
	
	@Override
	protected void onDestroy() {
		// The whole teardown sits in one try, so the first exception is logged and the remaining
		// steps are skipped.
		try {
			super.onDestroy();
			
			// Written before settings is set to null two lines down; after that settings can no
			// longer be used here.
			settings.setString("add.action.content.x.co.ordinate", "");
			lastAction = null;
			sessionState = null;
			settings = null;
			
			// Stops the delayed menu rebuild from running after the activity is gone.
			inValidateActionBarHandler.removeCallbacks(inValidateActionBarRunnable);
			unregisterReceiver(fileAddedBroadCastReceiver);

			photoTaker = null;

			mAppSectionsPagerAdapter = null;
			mViewPager.setOnPageChangeListener(null);
			mViewPager.setOnClickListener(null);
			mViewPager.removeAllViews();
			mViewPager = null;
			
			isActionViewIntentStarted = false;
			
			// isConfigurationChanged is set only in onRetainCustomNonConfigurationInstance, so
			// cache clearing and session closing happen only when the activity really finishes.
			if (!isConfigurationChanged) {
				Files.clearCacheDirectories(this.getApplicationContext());
				if(isCloseSession) {
					vaultStore.closeSession();	
				}
			}
			
			mainFileNavVaultListener.clearReferences();
			mainFileNavVaultListener = null;
			
			// On a rotation the listener stays set on the retained store until the next instance's
			// onCreate installs its own.
			if(isCloseSession) {
				vaultStore.setListener(null);
			}

		} catch (Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	public VaultAccount getAccount() {
		return account;
	}
	
	/**
	 * Wraps the store's list in a new ArrayList, so adding or removing entries in the result does
	 * not change the collection the store returned.
	 */
	public ArrayList<VaultItem> getElementList(VaultItem root) {
		return new ArrayList<VaultItem>(vaultStore.getFileList(root));
	}
	
	/**
	 * Builds tabs and pager. The adapter is reused if present, and its registered fragments are
	 * restored from the state manager so pager positions map to the fragments the FragmentManager
	 * recreated.
	 */
	public void setupNavigation() {
		if(mAppSectionsPagerAdapter == null) {
			mAppSectionsPagerAdapter = new VaultXSectionsPagerAdapter(getSupportFragmentManager());	
		}
		
		if (activityStateManager != null && activityStateManager.getRegisteredFragments() != null) {
			mAppSectionsPagerAdapter.registeredFragments  = activityStateManager.getRegisteredFragments();
		}
		
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setHomeButtonEnabled(false);
	    actionBar.setIcon(R.drawable.header_logo);
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    mViewPager.setAdapter(mAppSectionsPagerAdapter);
	    // Keeps the tab bar in step with swipes, hides the soft keyboard and asks the newly shown
	    // fragment to update, when one is registered at that position.
	    mViewPager.setOnPageChangeListener(
	            new ViewPager.SimpleOnPageChangeListener() {
	                @Override
	                public void onPageSelected(int position) {
	                	supportInvalidateOptionsMenu();
	                    actionBar.setSelectedNavigationItem(position);
	                    
	                    InputMethodManager inputManager = (InputMethodManager)
	                               getSystemService(Context.INPUT_METHOD_SERVICE); 
	                    if(MainFileNavActivity.this.getCurrentFocus() != null){
	                    	inputManager.hideSoftInputFromWindow(MainFileNavActivity.this.getCurrentFocus().getWindowToken(), 
	                    		InputMethodManager.HIDE_NOT_ALWAYS);
	                    }
	                    
	                    OnUpdateFragmentListener fragment = (OnUpdateFragmentListener) mAppSectionsPagerAdapter.getRegisteredFragment(position);
	                    
	                    if (fragment != null) {
	                        fragment.onUpdate();
	                    }
	                }
	            }
	    );
	    
	    // Delegate users get three pages and others four, so a limit of 2 or 3 keeps every page
	    // alive: with four pages and the user on page 0, pages 1 to 3 all stay in memory.
	    if(this.sessionState.getService().isDelegateUser() && !activityRestartDuringEnrollment) {
	    	mViewPager.setOffscreenPageLimit(2);	
	    } else {
	    	mViewPager.setOffscreenPageLimit(3);
	    }
	    
	    // Tab order sets the positions used everywhere else: files 0, devices 1, then delegate 2
	    // and more 3, or more 2 when the delegate tab is left out.
	    createTab(R.layout.action_tab_files, R.id.action_tab_files_title, getResources().getString(R.string.my_file_tab_title));
	    createTab(R.layout.action_tab_devices, R.id.action_tab_devices_title, getResources().getString(R.string.my_device_tab_title));
	    if(!sessionState.getService().isDelegateUser() || activityRestartDuringEnrollment) {
	    	createTab(R.layout.action_tab_delegate, R.id.action_tab_delegate_title, getResources().getString(R.string.delegate_tab_title));
	    }
	    createTab(R.layout.action_tab_more, R.id.action_tab_more_title, getResources().getString(R.string.more_tab_title));
	    
	    // Tab views are reached through each tab's custom view; the delegate fields stay null for
	    // delegate users, which updateTabUIOnSelection checks for.
	    tabFilesIcon = (ImageView) getSupportActionBar().getTabAt(0).getCustomView().findViewById(R.id.action_tab_files_icon);
	    tabFilesTitle = (TextView) getSupportActionBar().getTabAt(0).getCustomView().findViewById(R.id.action_tab_files_title);
	    
	    tabDevicesIcon = (ImageView) getSupportActionBar().getTabAt(1).getCustomView().findViewById(R.id.action_tab_devices_icon);
	    tabDevicesTitle = (TextView) getSupportActionBar().getTabAt(1).getCustomView().findViewById(R.id.action_tab_devices_title);
	    
	    if(sessionState.getService().isDelegateUser() && !activityRestartDuringEnrollment) {
	    	tabMoreIcon = (ImageView) getSupportActionBar().getTabAt(2).getCustomView().findViewById(R.id.action_tab_more_icon);
		    tabMoreTitle = (TextView) getSupportActionBar().getTabAt(2).getCustomView().findViewById(R.id.action_tab_more_title);
	    }
	    else {	    	    
		    tabDelegateIcon = (ImageView) getSupportActionBar().getTabAt(2).getCustomView().findViewById(R.id.action_tab_delegate_icon);
		    tabDelegateTitle = (TextView) getSupportActionBar().getTabAt(2).getCustomView().findViewById(R.id.action_tab_delegate_title);
		    
		    tabMoreIcon = (ImageView) getSupportActionBar().getTabAt(3).getCustomView().findViewById(R.id.action_tab_more_icon);
		    tabMoreTitle = (TextView) getSupportActionBar().getTabAt(3).getCustomView().findViewById(R.id.action_tab_more_title);
	    }
	    
	    // Until this flag is set, onTabSelected skips updateTabUIOnSelection, because the tab view
	    // fields are fetched only after all tabs are added.
	    if(!initialTabSetUp) {
	    	updateTabUIOnSelection(0);
	    	initialTabSetUp = true;
	    }	    
	}
	
	/**
	 * Adds one tab with a custom layout and sets its title. The title view is found through the
	 * activity only after addTab has attached the layout.
	 */
	public void createTab(int layoutId, int titleViewId, String title) {
		ActionBar.Tab tab = null;
		
		// Tablets in portrait and phones in landscape keep the tabs out of the action bar
		if( (getResources().getBoolean(R.bool.isTablet) == true && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ||
	    		(getResources().getBoolean(R.bool.isTablet) == false && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)){
			
			// Embedded tabs are turned off on the action bar implementation; a wrapper's inner
			// implementation is reached through its private mActionBar field. Reflection failures
			// are only logged and the tab is still created.
			final ActionBar ab = getSupportActionBar();
			if (ab instanceof ActionBarImpl) {
				disableEmbeddedTabs(ab);
			} else if (ab instanceof ActionBarWrapper) {
				try {
					Field f = ab.getClass().getDeclaredField("mActionBar");
					f.setAccessible(true);
					Object actionBarImpl = f.get(ab);
					disableEmbeddedTabs(actionBarImpl);
	
				} catch (IllegalAccessException e) {
					Log.error(e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.error(e.getMessage());
				} catch (NoSuchFieldException e) {
					Log.error(e.getMessage());
				}
			}
			tab = ab.newTab();

		} else {
			tab = getSupportActionBar().newTab();
		}
		tab.setTabListener(this);
		tab.setCustomView(layoutId);
		getSupportActionBar().addTab(tab);
				
		((TextView) findViewById(titleViewId)).setText(title);
	}
	
    /**
     * Calls the private setHasEmbeddedTabs(false) by reflection on the given object; any failure
     * is logged and the tabs keep their current placement.
     */
    private void disableEmbeddedTabs(Object ab) {
        try
        {
            Method setHasEmbeddedTabsMethod = ab.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(ab, false);
        }
        catch (Exception e)
        {
            Log.error("Error disabling actionbar embedded");
        }
    }
	
	/**
	 * Back first moves up one folder. At the root, the first press shows a warning and arms a
	 * five-second window. A second press inside it closes the session and leaves: a press at 0 s
	 * warns, one at 3 s exits, one at 6 s warns again.
	 */
	@Override
	public void onBackPressed() {
		
		if(!getListFragment().isRootLevel()) {
			getListFragment().upDirectory();
		} else {
			if(toastExitWarningSent) {
				vaultStore.closeSession();
				super.onBackPressed();
			} else {
				Toast.makeText(getApplicationContext(), R.string.exit_on_back_warning, Toast.LENGTH_LONG).show();
				toastExitWarningSent = true;
				Handler myHandler = new Handler();   
				myHandler.postDelayed(new Runnable() { 
				    @Override
				    public void run() {
				    	toastExitWarningSent = false;
				    }
				}, 5000);
				
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The action runs first, then the framework result is returned unchanged.
		runAction(item.getItemId());
	
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Records the id in lastAction before acting, so the runner can replay this action later.
	 */
	private void runAction(int actionId) {
		
		lastAction.pushAction(actionId);
		switch(actionId) {
		case R.id.add_new_document:
			showChooser();
			break;
		case R.id.add_new_photo:
			photoTaker.start(REQUEST_PHOTO_TAKEN);
			break;
		case R.id.add_new_note:
			Intent i = new Intent(getApplicationContext(),NoteActivity.class);
			i.putExtra("ParentId", getListFragment().getCurrentFolderVaultItem().getId());
			startActivity(i);
			break;
		case R.id.add_new_folder:
			// editText is non-null only while LastActionRunner.execute replays an action, and the
			// folder dialog is then prefilled with that text.
			if(lastAction.editText == null) {
				createFolderFragment = XDialogFragment.newInstanceWithMessage(
					R.string.folder_name_title, R.string.folder_name_instructions, R.layout.dialog_folder_name);
			} else {
				createFolderFragment = XDialogFragment.newInstanceWithMessage(
						R.string.folder_name_title, R.string.folder_name_instructions, R.layout.dialog_folder_name, R.id.etFolderName, lastAction.editText);
			}
			createFolderFragment.show(getSupportFragmentManager(), "createFolderFragment");
			break;
		case R.id.rename_folder:
			renameFolderFragment = XDialogFragment.newInstanceWithMessage(
					R.string.rename_your_new_folder, R.string.folder_rename_instructions, R.layout.dialog_rename_folder_name,
					R.id.etRenameFolderName, getListFragment().getCurrentFolderVaultItem().getName());
			renameFolderFragment.show(getSupportFragmentManager(), "renameFolderFragment");
			break;
		case R.id.delete_folder:
			// The user's answer comes back in positiveVaultUIUtilDialog or
			// negativeVaultUIUtilDialog with Constants.DIALOG_DELETE_FOLDER as the action.
			deleteFolderDialog = VaultUIUtils.simpleConfirm(R.string.delete_folder_confirm, Constants.DIALOG_DELETE_FOLDER);
			deleteFolderDialog.show(getSupportFragmentManager(), "delete_folder_confirm");
			break;
		}
	}

	XDialogFragment photoNameFragment;
	/**
	 * Adds a single refresh item whose id depends on the type of fragment on the current page; the
	 * delegate refresh appears only when the delegate.user.id setting is not the empty string. It
	 * always returns true, so the menu is shown even with no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		  if (mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem()) instanceof DeviceListFragment) {
			  	menu.add(0, R.id.device_list_refresh, 0, R.string.refresh_button).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  
		  	} else if(mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem()) instanceof VaultXListFragment) {
		  		menu.add(0, R.id.file_refresh, 0, R.string.refresh_button).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		  	} else if(mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem()) instanceof DelegateFragment && !"".equals(settings.getString("delegate.user.id"))) {
		  		menu.add(0, R.id.audit_summary_refresh, 0, R.string.refresh_button).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		  	}
		  return true;
	}
	
    /**
     * Files refresh shows a busy dialog and reloads from a new root folder. Device and audit
     * refresh hand off to the current fragment's onRefresh. Every case still falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) { 
    	
		  switch (item.getItemId()) {    
	      
		  case R.id.file_refresh:
	    	  busyIndicator = new BusyIndicator().setBusy(true);
	    	  busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
	    	  vaultStore.refresh(VaultItem.createRootFolder(), true);
	    	  break;
	    	  
		  case R.id.device_list_refresh:
		  
		  OnUpdateFragmentListener fragment = (OnUpdateFragmentListener) mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
	    	  fragment.onRefresh();
	    	  break; 
	    	  
		  case R.id.audit_summary_refresh:
			  
			  OnUpdateFragmentListener auditsummaryFragment = (OnUpdateFragmentListener) mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
			  auditsummaryFragment.onRefresh();
		      break; 
		  }
		  
		  return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Wraps the get-content intent in a chooser; if no activity can handle it the exception is
	 * caught and nothing is shown.
	 */
	private void showChooser() {
		
		Intent target = createGetContentIntent();
	    Intent intent = Intent.createChooser(target, getString(R.string.choose_file_for_upload));
	    try {
	        startActivityForResult(intent, REQUEST_FILE_CHOSEN);
	    } catch (ActivityNotFoundException e) {
	    }
	}
	
	/**
	 * Any MIME type with CATEGORY_OPENABLE, so every returned URI can be opened as a stream.
	 */
	public static Intent createGetContentIntent() {
	    // Implicitly allow the user to select a particular kind of data
	    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    // The MIME data type filter
	    intent.setType("*/*");
	    // Only return URIs that can be opened with ContentResolver
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    return intent;
	}
	
	/**
	 * ACTION_PICK whose data is a file URI of the external storage root.
	 */
	public static Intent createGetDirectoryIntent_normal() {
	    // Implicitly allow the user to select a particular kind of data
	    final Intent intent = new Intent(Intent.ACTION_PICK);
	    intent.setData(Uri.parse("file://"+Environment.getExternalStorageDirectory()));
	    return intent;
	}

	/**
	 * Shows the add-selection layout in a plain cancelable AlertDialog.
	 */
	public void showAlertBox() {
		LayoutInflater li = getLayoutInflater();
		View dialoglayout = li.inflate(R.layout.add_selection, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_selection_title).setCancelable(true);
		builder.setView(dialoglayout);
		builder.show();
	}

	XDialogFragment createFolderFragment;
	private final static int REQUEST_PHOTO_TAKEN = 6386;
	
	/**
	 * Dispatches dialog button clicks by view id. Each case uses the dialog field set when that
	 * dialog was shown, or re-found by tag in onCreate.
	 */
	@Override
	public void actionListener(View v) {
		
		Intent i;
		switch(v.getId()){
		
		case R.id.addNewNote:
			i = new Intent(getApplicationContext(),NoteActivity.class);
			i.putExtra("ParentId", getListFragment().getCurrentFolderVaultItem().getId());
			startActivity(i);
			break;

		case R.id.btnCancelFolderName:
			createFolderFragment.dismiss();
			break;

		case R.id.btnSaveFolderName:
			// Names are checked with FileUtils.isValidFileName(name, -1). On success the typed
			// name is kept in lastAction.text for replay, the dialog closes and the folder is
			// added under the current folder; on failure the dialog stays open and a toast
			// explains.
			EditText folderNameEditText = (EditText)createFolderFragment.getDialog().findViewById(R.id.etFolderName);
			if(FileUtils.isValidFileName(folderNameEditText.getText().toString(), -1)) {
				VaultItem parentItem = getListFragment().getCurrentFolderVaultItem();
				lastAction.text = folderNameEditText.getText().toString();
				createFolderFragment.dismiss();
				busyIndicator = new BusyIndicator().setBusy(true, R.string.clickSaveFolderName);
		    	busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
		    	vaultStore.addFolder(parentItem, folderNameEditText.getText().toString());
	    	} else {
	    		Helper.toast(this, R.string.file_name_invalid);
	    	}
			break;

		case R.id.btnCancelPhotoName:
			photoNameFragment.dismiss();
			break;

		case R.id.btnSavePhotoName:
			// Stored so getActionType reports "PHOTO" and execute can reopen the photo-name
			// dialog.
			lastAction.pushAction(v.getId());
			EditText photoNameEditText = (EditText)photoNameFragment.getDialog().findViewById(R.id.etPhotoName);
			if(FileUtils.isValidFileName(photoNameEditText.getText().toString(), -1)) {
				// The extension is always appended: "beach" becomes "beach.jpg". The
				// security-level dialog follows straight away.
				candidateItemForUpload.setName(photoNameEditText.getText().toString() + ".jpg");
				photoNameFragment.dismiss();
				securityLevelFragment = XDialogFragment.newInstanceWithMessage(
					R.string.choose_security_level_prompt, R.string.photo_security_dialog_info, R.layout.dialog_set_security_level_simple);
				securityLevelFragment.show(getSupportFragmentManager(), "securityLevelFragment");
	    	} else {
	    		Helper.toast(this, R.string.file_name_invalid);
	    	}
			break;

		case R.id.btnCancelRenameFileName:
			cancelRename();
			break;

		case R.id.btnSaveRenameFileName:
			lastAction.pushAction(v.getId());
			completeRename();
			break;

		case R.id.btnCancelRenameFolderName:
			renameFolderFragment.dismiss();
			break;

		case R.id.btnSaveRenameFolderName:
			EditText renameFolderEditText = (EditText)renameFolderFragment.getDialog().findViewById(R.id.etRenameFolderName);
			if(FileUtils.isValidFileName(renameFolderEditText.getText().toString(), -1)) {
				// The current folder itself is renamed, although the local variable is named
				// parentItem.
				VaultItem parentItem = getListFragment().getCurrentFolderVaultItem();
				renameFolderFragment.dismiss();
				busyIndicator = new BusyIndicator().setBusy(true, R.string.clickSaveRenameFolderName);
		    	busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
		    	vaultStore.rename(parentItem, renameFolderEditText.getText().toString());
	    	} else {
	    		Helper.toast(this, R.string.file_name_invalid);
	    	}
			break;

		case R.id.btnCancelSecurityLevel:
			securityLevelFragment.dismiss();
			break;

		case R.id.btnSaveSecurityLevel:
			RadioButton highSecurity = (RadioButton) securityLevelFragment.getDialog().findViewById(R.id.high_security_level);
	  		// Trust is "High" when the high radio button is checked and "Low" otherwise. The
	  		// candidate and its source path were set in onActivityResult or restored after a
	  		// rotation.
	  		candidateItemForUpload.setTrust(highSecurity.isChecked() ? "High" : "Low" );
	  		candidateItemForUpload.setState("PENDING_UPLOAD_VERIFICATION");
	  		
			securityLevelFragment.dismiss();
	  		busyIndicator = new BusyIndicator().setBusy(true);
	        busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
	       
	        vaultStore.upload(candidateItemForUpload, candidateItemSourcePath);
			break;
		}
	}
	
	SimplePhoto photoTaker;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
		
		case REQUEST_FILE_CHOSEN:
			// If the file selection was successful
	        if (resultCode == RESULT_OK) {
	            if (data != null) {
	                // Get the URI of the selected file 
	                final Uri uri = data.getData();
	                // DocumentsContract exists only from KitKat on, so document URIs are resolved
	                // only there.
	                boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	            	String absoluteFilePath = null;
	                try {
	                	String scheme = null;
	                	long fileSize = 0l;
	                	
	                    String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};

	                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);// Here we query the MediaStore to retrieve the image src path and size.

	            		// type stays "OTHER" unless the MIME type guessed further down is an
	            		// image.
	            		scheme = uri.getScheme();
	            		String type = "OTHER";
	                	// Document URIs are resolved by provider authority: external storage,
	                	// downloads or media.
	                	if (isKitKat && DocumentsContract.isDocumentUri(this, uri)) {
	                		if (isExternalStorageDocument(uri)) {
	                			final String docId = DocumentsContract.getDocumentId(uri);
	                        	// A document id such as "primary:Download/a.pdf" splits into
	                        	// "primary" and "Download/a.pdf". The path becomes the external
	                        	// storage directory + "/Download/a.pdf". A removable volume's id
	                        	// such as "1A2B-3C4D:a.pdf" gives "/storage/1A2B-3C4D/a.pdf".
	                        	final String[] split = docId.split(":");
	                        	final String volumeId = split[0];

	                        	if ("primary".equalsIgnoreCase(volumeId)) {
	                        		absoluteFilePath = Environment.getExternalStorageDirectory() + "/" + split[1];
	                        	} else {
	                        		absoluteFilePath = "/storage/" + volumeId + "/" + split[1];
	                        	}

	                        	// File.length returns 0 for a file that does not exist, so a wrong
	                        	// path gives a zero size instead of an exception.
	                        	File chosenFile = getFile(Uri.parse(absoluteFilePath));
	                        	fileSize = chosenFile.length();
	                		} else if (isDownloadsDocument(uri)) {
	                			// The document id is parsed as a long and appended to the public
	                			// downloads URI. A non-numeric id, or a null result from
	                			// getDataColumn, throws, and the outer catch logs it without
	                			// recording a candidate.
	                			final String id = DocumentsContract.getDocumentId(uri);
	                        	final Uri contentUri = ContentUris.withAppendedId(
	                        			Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
	                        	String[] downloadColumns = getDataColumn(this, contentUri, null, null);
	                        	absoluteFilePath = downloadColumns[0];
	                        	fileSize = Long.valueOf(downloadColumns[1]);
	                		} else if (isMediaDocument(uri)) {
	                			// An id such as "image:42" splits into "image", which picks the
	                			// images table, and "42", which becomes the _id selection
	                			// argument. Any other media type leaves contentUri null.
	                			final String docId = DocumentsContract.getDocumentId(uri);
	                        	final String[] split = docId.split(":");
	                        	final String mediaType = split[0];

	                        	Uri contentUri = null;
	                        	if ("image".equals(mediaType)) {
	                        	   contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	                        	} else if ("video".equals(mediaType)) {
	                        	   contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	                        	} else if ("audio".equals(mediaType)) {
	                        	   contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	                        	}

	                        	final String selection = "_id=?";
	                        	final String[] selectionArgs = new String[] {
	                        	      split[1]
	                        	};

	                        	String[] mediaColumns = getDataColumn(this, contentUri, selection, selectionArgs);
	                        	absoluteFilePath = mediaColumns[0];
	                        	fileSize = Long.valueOf(mediaColumns[1]);
	                		}
	         			} else if (scheme.equals("file")) {
	         				File chosenFile = getFile(uri);
	         				absoluteFilePath = chosenFile.getAbsolutePath();
	                    	fileSize = chosenFile.length();
	                   } else if (cursor != null) {
	                	   // Takes the first row. The text up to the first ':' is dropped; a path
	                	   // with no colon, such as "/sdcard/a.txt", gives indexOf -1 and
	                	   // substring(0) keeps it whole.
	                	   cursor.moveToFirst();

		                   int indexPath = cursor.getColumnIndex(filePathColumn[0]);
		                   absoluteFilePath = cursor.getString(indexPath);
		                   absoluteFilePath = absoluteFilePath.substring(absoluteFilePath.indexOf(':')+1);
		                   int indexSize = cursor.getColumnIndex(filePathColumn[1]);
		                   String sizeString = cursor.getString(indexSize);
		                   fileSize = Long.valueOf(sizeString);
	                    } else {
	                    	// Last resort: the URI's own path is used as a file path.
	                    	File chosenFile = getFile(uri);
	         				absoluteFilePath = chosenFile.getAbsolutePath();
	                    	fileSize = chosenFile.length();
	                    }

	                	if(cursor != null) {
	                	  cursor.close();		
	                	}

	                	VaultItem parentItem = getListFragment().getCurrentFolderVaultItem();
                        String newFileName = VaultItem.parseName(absoluteFilePath);
	                    
                        try {
                        	// The MIME type is guessed from the path; a result such as "image/png"
                        	// splits to "image" and marks the item as a photo. Any failure here is
                        	// logged without stopping the upload setup.
                        	FileNameMap fileNameMap = URLConnection.getFileNameMap();
                        	String mimeType = fileNameMap.getContentTypeFor(absoluteFilePath);
                        	if(mimeType != null && !mimeType.isEmpty() && mimeType.split("/")[0].equalsIgnoreCase("image")) {
                        	    type = "PHOTO";        	
                        	}           
                	    } catch (Exception e) {
                	    	Log.error("Upload exception - " + e.getMessage());
                	    }
                        
                        // Trust starts as "High"; the security-level dialog sets the final value
                        // before upload. The flag defers that dialog to onResume, which runs after
                        // this method returns.
                        candidateItemForUpload = VaultItem.createItem("", parentItem.getId(), newFileName, type, fileSize, "High");
                        candidateItemSourcePath = absoluteFilePath;
                        showSecurityLevelFollowingFilePick = true;    
	                } catch (Exception e) {
	        			Log.error("File select error" + e.getMessage());
	        		}
	            }
	        }
	        break;
			
		case REQUEST_PHOTO_TAKEN:
	        if (resultCode == RESULT_OK) {
	           
	            try {
	            	// A null image file is turned into an exception so the catch logs it and no
	            	// candidate is recorded.
	            	File file = photoTaker.getImageFile();
	               	if (file == null) throw new Exception();
	                
	                candidateItemForUpload = VaultItem.createItem("", getListFragment().getCurrentFolderVaultItem().getId(), VaultItem.parseName(file.getAbsolutePath()), "PHOTO",
	                		file.length(), "High");        
					candidateItemSourcePath = file.getAbsolutePath();
					showPictureNameFollowingFilePick = true;
				
	            } catch(Exception e) {
	    			Log.error("File select error" + e.getMessage());
	    		}
	        }
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the "_data" path and "_size" value of the first matching row as two strings, or null
	 * when the query gives no cursor or no rows. The cursor is closed on every path, and a missing
	 * column makes getColumnIndexOrThrow throw to the caller.
	 */
	public static String[] getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

		Cursor cursor = null;
		final String column = "_data";
		final String sizeColumn = "_size";
		final String[] projection = {
				column, sizeColumn
		};
		final String[] data = new String[2];
		
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				data[0] = cursor.getString(column_index);
				data[1] = cursor.getString(cursor.getColumnIndexOrThrow(sizeColumn));
				return data;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Each of these three tests compares the URI authority with one system documents provider.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * The files list always sits at position 0; the result is null if that fragment is not
	 * registered yet.
	 */
	VaultXListFragment getListFragment() {
		return ((VaultXListFragment)mAppSectionsPagerAdapter.getRegisteredFragment(0));
	}
	
	/**
	 * The more page is at position 2 for delegate users and 3 otherwise, following the tab order
	 * built in setupNavigation.
	 */
	AboutFragment getAboutFragment() {
		
		if(this.sessionState.getService().isDelegateUser() && !activityRestartDuringEnrollment) {
			return ((AboutFragment)mAppSectionsPagerAdapter.getRegisteredFragment(2));	
		} else {
			return ((AboutFragment)mAppSectionsPagerAdapter.getRegisteredFragment(3));
		}
		
	}
	
	DeviceListFragment getDeviceListFragment() {
		return ((DeviceListFragment)mAppSectionsPagerAdapter.getRegisteredFragment(1));
	}
	
	/**
	 * Position 2 holds the delegate page only when setupNavigation created the delegate tab.
	 */
	DelegateFragment getDelegateFragment() {
		return ((DelegateFragment)mAppSectionsPagerAdapter.getRegisteredFragment(2));
	}
	
	/**
	 * Returns null when the URI or its path is null; otherwise a File for the path, whether or not
	 * it exists.
	 */
	public static File getFile(Uri uri) {
        if (uri != null) {
            String filepath = uri.getPath();
            if (filepath != null) {
                return new File(filepath);
            }
        }
        return null;
    }
	
	/**
	 * For the given position one tab gets its selected icon and colour and all others the
	 * unselected ones. The delegate views are null-checked because they exist only when that tab
	 * was created.
	 */
	private void updateTabUIOnSelection(int tabPosition) {
		
		if(tabPosition == 0) {
			
			tabFilesIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_file_tab_selected));
	    	tabFilesTitle.setTextColor(getResources().getColor(R.color.tab_selected_text));
	    	
	    	tabDevicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.device_tab_unselected));
	    	tabDevicesTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	tabMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_tab_unselected));
	    	tabMoreTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	if(tabDelegateIcon != null) {
	    		tabDelegateIcon.setImageDrawable(getResources().getDrawable(R.drawable.delegate_tab_unselected));	
	    	}
	    	
	    	if(tabDelegateTitle != null) {
	    		tabDelegateTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	}
		
		} else if(tabPosition == 1) {
			
			tabFilesIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_file_tab_unselected));
	    	tabFilesTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	tabDevicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.device_tab_selected));
	    	tabDevicesTitle.setTextColor(getResources().getColor(R.color.tab_selected_text));
	    	
	    	tabMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_tab_unselected));
	    	tabMoreTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	if(tabDelegateIcon != null) {
	    		tabDelegateIcon.setImageDrawable(getResources().getDrawable(R.drawable.delegate_tab_unselected));	
	    	}
	    	
	    	if(tabDelegateTitle != null) {
	    		tabDelegateTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	}
		
		} else if(tabPosition == 2) {
			
			tabFilesIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_file_tab_unselected));
	    	tabFilesTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	tabDevicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.device_tab_unselected));
	    	tabDevicesTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	tabMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_tab_unselected));
	    	tabMoreTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	if(tabDelegateIcon != null) {
	    		tabDelegateIcon.setImageDrawable(getResources().getDrawable(R.drawable.delegate_tab_selected));	
	    	}
	       			
	    	if(tabDelegateTitle != null) {
	    		tabDelegateTitle.setTextColor(getResources().getColor(R.color.tab_selected_text));
	    	}
			
		} else if (tabPosition == 3) {
			
			tabFilesIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_file_tab_unselected));
	    	tabFilesTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	tabDevicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.device_tab_unselected));
	    	tabDevicesTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	
	    	tabMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_tab_selected));
	    	tabMoreTitle.setTextColor(getResources().getColor(R.color.tab_selected_text));
	    	
	    	if(tabDelegateIcon != null) {
	    		tabDelegateIcon.setImageDrawable(getResources().getDrawable(R.drawable.delegate_tab_unselected));	
	    	}
	    	
	    	if(tabDelegateTitle != null) {
	    		tabDelegateTitle.setTextColor(getResources().getColor(R.color.tab_un_selected_text));
	    	}
		}
    }
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The pager moves only when its page differs, so a selection that came from the pager does
		// not set the page again.
		if(mViewPager.getCurrentItem() != itemPosition) {
	    	mViewPager.setCurrentItem(itemPosition);	
	    }
		return true;
	}

	
	private ImageView tabFilesIcon;
	private TextView tabFilesTitle;
	private ImageView tabDevicesIcon;
	private TextView tabDevicesTitle;
	private ImageView tabDelegateIcon;
	private TextView tabDelegateTitle;
	private ImageView tabMoreIcon;
	private TextView tabMoreTitle;
	
	/**
	 * Set in onActivityResult and consumed in onResume, which then shows the security-level or
	 * photo-name dialog.
	 */
	private boolean showSecurityLevelFollowingFilePick = false;
	private boolean showPictureNameFollowingFilePick = false;
	private MainFileNavVaultListener mainFileNavVaultListener;
	private int displayMetricWidth;
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	private boolean initialTabSetUp = false;
	private boolean isActionViewIntentStarted = false;
	/**
	 * Set only in onRetainCustomNonConfigurationInstance and read in onDestroy to skip cache
	 * clearing and session closing on a rotation.
	 */
	private boolean isConfigurationChanged = false;
	/**
	 * Read back from the state manager; when true, delegate users get the full non-delegate tab
	 * layout.
	 */
	private boolean activityRestartDuringEnrollment = false;
	
	/**
	 * Tab to pager direction. The page listener selects the tab and this selects the page; the
	 * current-item check stops the two calls from bouncing back and forth.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		if(initialTabSetUp) {
			updateTabUIOnSelection(tab.getPosition());	
		}
		
		if(mViewPager != null && mViewPager.getCurrentItem() != tab.getPosition()) {
			supportInvalidateOptionsMenu();
			mViewPager.setCurrentItem(tab.getPosition());	
		}
	}
	
	@Override
	public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Static, so it outlives the activity and is read by the delayed runnable.
	 */
	private static boolean inValidateActionBarMenu = false;
	
	private final InValidateActionBarHandler inValidateActionBarHandler = new InValidateActionBarHandler(this);
	
	/**
	 * In this class the handler only posts and removes the menu runnable; the weak reference keeps
	 * it from holding the activity strongly.
	 */
	private static class InValidateActionBarHandler extends Handler {
		private final WeakReference<MainFileNavActivity> mActivity; 

		public InValidateActionBarHandler(MainFileNavActivity activity) { 
			mActivity = new WeakReference<MainFileNavActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainFileNavActivity activity = mActivity.get();
		}
	};
	
	/**
	 * Posted two seconds after onCreate; when the static flag is set it rebuilds the options menu,
	 * so onCreateOptionsMenu runs again against the fragments registered by then.
	 */
	private final SafeRunnable inValidateActionBarRunnable = new SafeRunnable(this) {
		
		@Override
		public void runWithParent(MainFileNavActivity parent) {
			if(inValidateActionBarMenu) {
				supportInvalidateOptionsMenu();	
			}
		}
	};
	
	/**
	 * True during the five seconds after the exit warning toast; a back press at the root in that
	 * window exits.
	 */
	boolean toastExitWarningSent = false;
	
	/**
	 * Keeps the item for completeRename and shows the rename dialog prefilled with its current
	 * name, tagged so onCreate can find it after a rotation.
	 */
	@Override
	public void startRename(VaultItem vaultItem) {
		renameCandidateVaultItem = vaultItem;
		renameFileFragment = XDialogFragment.newInstanceWithMessage(
			R.string.rename_your_new_file, R.string.file_rename_instructions, R.layout.dialog_rename_file_name,
			R.id.etRenameFileName, vaultItem.getName());
		renameFileFragment.show(getSupportFragmentManager(), "renameFileFragment");
	}

	/**
	 * Same validate, dismiss, busy-indicator order as the folder dialogs; the rename applies to
	 * renameCandidateVaultItem, not to the current folder.
	 */
	@Override
	public void completeRename() {
		EditText renameFileEditText = (EditText) renameFileFragment.getDialog().findViewById(R.id.etRenameFileName);
		if(FileUtils.isValidFileName(renameFileEditText.getText().toString(), -1)) {
			
			renameFileFragment.dismiss();
			busyIndicator = new BusyIndicator().setBusy(true, R.string.clickRenameFileName);
	    	busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
			vaultStore.rename(renameCandidateVaultItem, renameFileEditText.getText().toString());
		} else {
			Helper.toast(this, R.string.file_name_invalid);
		}
	}

	@Override
	public void cancelRename() {
		// Also dismisses any busy indicator still on screen.
		renameFileFragment.dismiss();
		clearBusyIndicator();
	}
	
	private final ToastRunnable toastRunnable = new ToastRunnable(this) {
		@Override
		public void runWithParent(MainFileNavActivity parent) {
			Toast.makeText(parent.getApplicationContext(), R.string.no_application_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	public void launchFileOpen(String path) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(path);
			String type = "";
			
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
	        type = mime.getMimeTypeFromExtension(ext);

	        if(type == null) {
	        	type = "*/*";
	        }
	        
	        intent.setDataAndType(Uri.fromFile(new File(path)), type);
			isActionViewIntentStarted = true;
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			runOnUiThread(toastRunnable);
		} catch (Exception e) {}
	}
	
	/**
	 * Base runnable holding the activity through a weak reference; run calls runWithParent only
	 * while the activity still exists, and subclasses override runWithParent.
	 */
	private static class ToastRunnable implements Runnable {

		private final WeakReference<MainFileNavActivity> mActivity; 

		public ToastRunnable(MainFileNavActivity activity) {
			mActivity = new WeakReference<MainFileNavActivity>(activity);
		}
		
		@Override
		public void run() {
			MainFileNavActivity parent = mActivity.get();
			if(parent != null) {
				runWithParent(parent);	
			}
		}
		
		public void runWithParent(MainFileNavActivity parent) {
		}
	};
	
	@Override
	public void onResume() {
		// Runs after onActivityResult, which is why the follow-up dialogs are shown from here.
		super.onResume();
		
		if(isActionViewIntentStarted) {
			Files.clearCacheDirectories(this);	
			isActionViewIntentStarted = false;
		}
		
		// Set again on every resume, so store callbacks reach this instance even if another screen
		// installed its own listener meanwhile.
		vaultStore.setListener(mainFileNavVaultListener);
		
		// The security-level dialog takes precedence; if both flags are set the photo-name dialog
		// waits for a later resume.
		if(showSecurityLevelFollowingFilePick) {
			securityLevelFragment = XDialogFragment.newInstanceWithMessage(
				R.string.choose_security_level_prompt, R.string.file_security_dialog_info, R.layout.dialog_set_security_level_simple);
			securityLevelFragment.show(getSupportFragmentManager(), "securityLevelFragment");
	        showSecurityLevelFollowingFilePick = false;
	    
		}else if(showPictureNameFollowingFilePick) {
			savePhotoName();
		}
	}
	
	/**
	 * Runs on both gaining and losing focus. It records tab and button x positions in settings,
	 * then may show the tutorial overlay on the files page.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Non-delegate users always have the delegate tab, so tabDelegateTitle is set whenever
		// this branch runs.
		if(!sessionState.getService().isDelegateUser()) {
			int delegateTabCoordinates[] = new int[2];
			tabDelegateTitle.getLocationInWindow(delegateTabCoordinates);
		   	settings.setString("delegate.tab.content.x.co.ordinate", String.valueOf(delegateTabCoordinates[0]));	
		}
		
		int addActionCoordinates[] = new int[2];
		getListFragment().addAction.getLocationInWindow(addActionCoordinates);
		// The first time, the measured x is stored and the distance from the right edge is saved.
		// Later x is rebuilt from that distance: width 1080 with the button at 960 saves 120, and
		// a later width of 1920 gives 1800.
		settings.setString("add.action.content.x.co.ordinate", settings.getString("distance.add.action.x.coordinate.right").equals("") ? String.valueOf(addActionCoordinates[0]) : String.valueOf(displayMetricWidth - Integer.valueOf(settings.getString("distance.add.action.x.coordinate.right"))));
		
		if(settings.getString("distance.add.action.x.coordinate.right").equals("")) {
			settings.setString("distance.add.action.x.coordinate.right", String.valueOf(displayMetricWidth - addActionCoordinates[0]));	
		}
		
		if(hasFocus) {
			
			// The overlay is shown when the enrollment help has not been shown yet or a tutorial
			// overlay is already showing, and only on page 0.
			if((!settings.getBoolean("enrollment.help.overlay.shown")) || settings.getBoolean("tutorial.overlay.showing")) {
				if(getListFragment() != null ) {
					if(mViewPager.getCurrentItem() == 0) {
						getListFragment().showView(!(settings.getBoolean("enrollment.help.overlay.shown")));	
					}
				}
			}
		}
	}

	
	/**
	 * Shows the photo-name dialog and clears the flag so onResume does not show it again.
	 */
	public void savePhotoName() {
		photoNameFragment = XDialogFragment.newInstanceWithMessage(
				R.string.name_your_photo_title, R.string.photo_name_instructions, R.layout.dialog_photo_name);
		photoNameFragment.show(getSupportFragmentManager(), "photoNameFragment");
		showPictureNameFollowingFilePick = false;
		
	}
	
	/**
	 * Local path of the file to upload; it travels with candidateItemForUpload through the dialogs
	 * and across rotations.
	 */
	private String candidateItemSourcePath;

	private VaultItem candidateItemForUpload;

	@Override
	public void directoryChanged(VaultItem item) {
		
	}
	
	private BusyIndicator busyIndicator;
	
	/**
	 * An unverified session authentication finishes the activity, but the menu refresh and
	 * busy-indicator clearing below still run. Only a reinitialized service is passed on to the
	 * current page's fragment.
	 */
	@Override
	public void onAuthenticationCompleted(boolean verified, boolean sessionAuthentication, boolean reInitializeIXService) {
		
		if(!verified && sessionAuthentication) {
			finish();
		}
		
		supportInvalidateOptionsMenu();
		
	    clearBusyIndicator();
	    
	    if(reInitializeIXService) {
	    	((OnUpdateFragmentListener) mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem())).onAuthenticationComplete(verified, sessionAuthentication, reInitializeIXService);
	    }
	}
	
	private LastActionRunner lastAction;
	
	@Override
	public LastActionRunner getLastActionRunner() {
		return lastAction;
	}
	
	public void showTutorialOverlay() {
		
		try {
			if((getListFragment() != null) && (mViewPager != null)) {
				mViewPager.setCurrentItem(0);
				getListFragment().showView(!(settings.getBoolean("enrollment.help.overlay.shown")));
			}
		} catch (Exception e) {
			Log.error("showTutorialOverlay - " + e.getMessage());
		}		
	}
	
	/**
	 * Stores the last action id, the name the user typed (text) and, during a replay only, the
	 * text to prefill (editText). The id starts at 0, which getActionType reports as "UNKNOWN".
	 */
	public class LastActionRunner implements ActionMapper.ActionRunner {						
		
		private int id = 0;
		
		protected String text;
		protected String editText;
		
		public String getActionType() {
			String actionType;
			switch(id) {
			case R.id.btnSavePhotoName:
				actionType = "PHOTO";
				break;
			case R.id.add_new_document:
				actionType = "OTHER";
				break;
			case R.id.add_new_folder:
			case R.id.rename_folder:
				actionType = "FOLDER";
				break;
			default:
				actionType = "UNKNOWN";
				break;
			}
			return actionType;
		}
		
		/**
		 * The stored id decides what is replayed; the actionId argument is not read. After a
		 * folder save with text "Taxes", a replay reopens the create-folder dialog prefilled with
		 * "Taxes".
		 */
		@Override
		public void execute(int actionId) {
			switch(id) {
			case R.id.btnSavePhotoName:
				editText = text;savePhotoName();editText = null;
				break;
			case R.id.btnSaveRenameFileName:
				editText = text;startRename(renameCandidateVaultItem);
				break;
			case R.id.add_new_document:
			case R.id.add_new_folder:
			case R.id.rename_folder:	
				editText = text;	
				runAction(id);
				editText = null;
				break;
			}
		}
		
		public void pushAction(int id) {
			this.id = id;
		}
		
		/**
		 * True only when the stored id is R.id.btnConfirmMoveFile.
		 */
		public boolean isMoveLastAction() {
			return(id == R.id.btnConfirmMoveFile);
		}
	}
	
	VaultUIUtils deleteFolderDialog;
	
	/**
	 * Marks the restart as a configuration change for onDestroy, copies the live state into the
	 * static manager and returns it for the next onCreate. The rename item and upload candidate
	 * are written only when non-null, so older values in the manager remain; the source path is
	 * always written.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		super.onRetainCustomNonConfigurationInstance();
		
		isConfigurationChanged = true;
		
		activityStateManager.setVaultStore(vaultStore);
		activityStateManager.setLastActionRunnerEditText(lastAction.editText);
		activityStateManager.setLastActionRunnerText(lastAction.text);
		activityStateManager.setLastActionRunnerId(lastAction.id);
		
		if(renameCandidateVaultItem != null) {
        	activityStateManager.setRenameVaultItem(renameCandidateVaultItem);	
        }
		
		if(candidateItemForUpload != null) {
			activityStateManager.setCandidateItemForUpload(candidateItemForUpload);
		}
        activityStateManager.setCandidateItemSourcePath(candidateItemSourcePath);

		activityStateManager.setRegisteredFragments(mAppSectionsPagerAdapter.registeredFragments);
		
		if(sessionState != null && sessionState.getTransaction() != null) {
			// Set only when a transaction exists; onCreate reads it back into
			// activityRestartDuringEnrollment.
			activityStateManager.setActivityRestartDuringEnrollment(sessionState.getTransaction().isEnrollment());	
		}
		
		return activityStateManager;
	}
	
	/**
	 * Delete-folder confirmations delete the current item, with busy text chosen by whether it is
	 * a folder. The listed action codes go to the vault listener. Everything else except the two
	 * info actions goes to the fragment on the current page.
	 */
	@Override
	public void positiveVaultUIUtilDialog(DialogInterface dialog, int id, int action) {
	    if(deleteFolderDialog != null && action == Constants.DIALOG_DELETE_FOLDER) {
	    	
	    	busyIndicator = new BusyIndicator().setBusy(true, getListFragment().getCurrentFolderVaultItem().isFolder() ? R.string.clickDeleteFolder : R.string.clickDeleteFile);
	    	busyIndicator.show(getSupportFragmentManager(), "loadingDialog");
	    	new ActionMapper("delete", vaultStore, getListFragment().getCurrentFolderVaultItem()).execute();
	    } else if(action == 106 || action == 107 || action == 110 || action == 111 || action == 112 || action == 113 || action == 114 || action == 121 || action == 123) {
	    	mainFileNavVaultListener.positiveVaultUIUtilDialog(action);
	    } else if (action != Constants.DIALOG_GENERAL_INFO && action != Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION) {
	    	((OnUpdateFragmentListener) mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem())).vaultUIUtilPositiveClick(action);
	    }
	}

	@Override
	public void negativeVaultUIUtilDialog(DialogInterface dialog, int id, int action) {
	    // A negative delete-folder answer does nothing. Code 121 is absent from this list, so its
	    // negative answer goes to the current fragment, as do the info actions.
	    if(deleteFolderDialog == null || action != Constants.DIALOG_DELETE_FOLDER) {
	    	if(action == 106 || action == 107 || action == 110 || action == 111 || action == 112 || action == 113 || action == 114 || action == 123) {
	    		mainFileNavVaultListener.negativeVaultUIUtilDialog(action);
	    	} else {
	    		((OnUpdateFragmentListener) mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem())).vaultUIUtilNegativeClick(action);
	    	}
	    }
	}
	
	public void clearBusyIndicator(){
		// Dismisses only an indicator that is added; one not yet added keeps its reference.
		if(busyIndicator != null && busyIndicator.isAdded()) {	
			busyIndicator.dismiss();
			busyIndicator = null;
		}
	}
	
	public BusyIndicator getBusyIndicator() {
		return busyIndicator;
	}
	
	public void setBusyIndicator(BusyIndicator busyIndicator){
		this.busyIndicator = busyIndicator;
	}
	
	/**
	 * On each FileAdded broadcast the files list reloads, if it is registered.
	 */
	private final FileAddedBroadCastReceiver fileAddedBroadCastReceiver = new FileAddedBroadCastReceiver(this) {
		@Override
		public void parentBroadCastReceive(MainFileNavActivity activity) {
			if(getListFragment() != null) {
				getListFragment().refresh();	
			}
		}
	};
	
	/**
	 * The weak reference lets the activity be collected even while the receiver is registered;
	 * subclasses override parentBroadCastReceive.
	 */
	private static class FileAddedBroadCastReceiver extends BroadcastReceiver {
		private final WeakReference<MainFileNavActivity> mActivity; 

		public FileAddedBroadCastReceiver(MainFileNavActivity activity) {
			mActivity = new WeakReference<MainFileNavActivity>(activity);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MainFileNavActivity activity = mActivity.get();
			if(activity != null) {
				parentBroadCastReceive(activity);	
			}
		}
		public void parentBroadCastReceive(MainFileNavActivity activity) {
		}
	}
	
	/**
	 * Same weak-reference pattern as ToastRunnable, used for the delayed menu runnable posted on
	 * the handler.
	 */
	private static class SafeRunnable implements Runnable {

		private final WeakReference<MainFileNavActivity> parentReference;

		public SafeRunnable(MainFileNavActivity parent) {
			parentReference = new WeakReference<MainFileNavActivity>(parent);
		}

		@Override
		public void run() {
			if (parentReference != null) {
				MainFileNavActivity parent = parentReference.get();
				if (parent != null) {
					runWithParent(parent);
				}
			}
		}

		public void runWithParent(MainFileNavActivity parent) {
		}
	}
}
