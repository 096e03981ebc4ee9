/*
 * Shows the contents of one vault folder in a list and drives browsing, search, move mode and
 * per-item actions against a VaultStore. SimplePathBar holds the folder stack, and its
 * directory-change callback feeds onDirectoryChanged, which reloads the shared list field through
 * reset. VaultItemAdapter renders that same list object. Context menus record the target in
 * vaultItem, and slow or destructive actions wait for a confirmation dialog whose positive click
 * runs an ActionMapper behind a busy indicator. The fragment is retained across configuration
 * changes, so data fields outlive the view, while onDestroyView saves the folder stack and drops
 * the view and activity references that onActivityCreated rebuilds.
 */
package com.qualevik.vaultx.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.qualevik.Settings;
import com.qualevik.api.ui.robosherlock.fragment.RoboSherlockListFragment;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.api.DirStats;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import roboguice.inject.InjectView;

/**
 * Lists vault elements, allows adding, deleting, renaming elements, shows element detail.
 *
 */
public class VaultXListFragment extends RoboSherlockListFragment implements View.OnClickListener, SearchView.OnQueryTextListener,
SearchView.OnCloseListener, MenuItem.OnActionExpandListener, OnUpdateFragmentListener {

	/**
	 * onDestroyView sets this to null and onActivityCreated recreates it, so each new view gets a
	 * new adapter over the current list.
	 */
	private VaultItemAdapter adapter = null;
	// Data
	ContextMenu addMenu;
	/**
	 * Folder stored by setPath, which onDirectoryChanged calls. Because the instance is retained,
	 * it survives rotation and decides which folder onActivityCreated loads.
	 */
	VaultItem mPath; // init to null
	/**
	 * Target of the most recent context-menu action. The confirmation dialogs do not carry the
	 * item, so vaultUIUtilPositiveClick reads it from here after the user answers.
	 */
	private VaultItem vaultItem;
	/**
	 * Each dialog field also acts as a gate: vaultUIUtilPositiveClick acts only when the matching
	 * field is non-null and the dialog type matches.
	 */
	VaultUIUtils deleteFileConfirmDialog;
	VaultUIUtils fileOpenConfirmDialog;
	VaultUIUtils fileDownloadConfirmDialog;

	SessionState sessionState = SessionState.getInstance();
	VaultStore vaultStore;

	int mNumber = 1;
	
	/**
	 * Most recently shown busy dialog, also handed to MainFileNavActivity.
	 * cleanUpVaultUIUtilDialogs dismisses it only while it is still added.
	 */
	private BusyIndicator busyIndicator;

	/**
	 * Callbacks the hosting activity must implement. onActivityCreated casts the activity to this
	 * type, so any other host fails there with a ClassCastException.
	 */
	public interface MoveHandler {

		public void startRename(VaultItem currentElement);

		public void directoryChanged(VaultItem vaultItemInScope);

		public MainFileNavActivity.LastActionRunner getLastActionRunner();

		public void cancelRename();

		public void completeRename();
	}

	// UI
	@InjectView(R.id.add_action) View addAction;
	MoveHandler moveHandler;
	/**
	 * Owns vaultItemStack, whose top is the current folder. Several methods below peek that stack
	 * directly, so they need the view-time path bar, which onDestroyView sets to null.
	 */
	private SimplePathBar mPathBar;

	@InjectView(R.id.move_header_txt)
	View moveHeader;

	@InjectView(R.id.btnConfirmMoveFile)
	View btnConfirmMoveFile;

	@InjectView(R.id.btnPanelMoveFile)
	View btnPanelMoveFile;

	@InjectView(R.id.btnCancelMoveFile)
	View btnCancelMoveFile;

	@InjectView(R.id.imgEmptyLocker)
	ImageView imgEmptyLocker;

	@InjectView(R.id.empty_view) View emptyView;
	@InjectView(R.id.empty_text) TextView tvEmpty;

	@InjectView(R.id.full_view) View fullView;

	@InjectView(R.id.mainFileList)
	FrameLayout mainFileListLayout;

	private FrameLayout helpOverlayLayout;

	/**
	 * Also changes the listing itself, because getElementList passes whether this is non-null to
	 * getFileList.
	 */
	private VaultItem moveCandidateVaultItem; // not null in move mode
	/**
	 * Static and shared with the static VaultItemAdapter. It is set in onActivityCreated, cleared
	 * in onDestroyView, and lazily recreated by getView when null.
	 */
	private static LayoutInflater inflater;

	// Menu Services:
	private android.view.MenuItem renameFolderItem;
	private android.view.MenuItem deleteFolderItem;


	private boolean inRootFolder = false;

	// Searching
	private MenuItem searchItem;
	com.qualevik.identityx.ui.SearchView searchView; // searcing
	
	private View view;
	
	private ViewFlipper mFlipper;
	@InjectView(R.id.search_results_header)
	View searchResultsHeader;
	@InjectView(R.id.simplepathbar_parent)
	View simplePathBar;
	/**
	 * Copy of the path bar stack taken in onDestroyView. onActivityCreated replays it with cd and
	 * then clears it.
	 */
	private List<VaultItem> listOfVaultItem = new ArrayList<VaultItem>();
	private Settings settings;
	/**
	 * Backing list shared by reference with VaultItemAdapter. reset refills it in place so the
	 * adapter sees the change, and row positions from clicks and context menus index into it.
	 */
	private ArrayList<VaultItem> list=new ArrayList<VaultItem>();
	private boolean isPortrait = false;

	/** The searched query passed to searchview also saves the state of search box */
	private String searchQuery;
	/** The indicator to notify if the search bar is opened, be responsible with the menu item*/
	private boolean isSearchMenuOpen = false;

	/**
	 * setRetainInstance keeps this object across configuration changes, which is what lets the
	 * path, move and search fields survive a rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keeps element list when screen turns
		setRetainInstance(true);
	}

	public static VaultXListFragment newInstance(String title) {
		VaultXListFragment vaultXListFragment = new VaultXListFragment();

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		vaultXListFragment.setArguments(bundle);

		return vaultXListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filelist, null);
	}

	/**
	 * Returns a new ArrayList copied from the store's listing. The boolean tells getFileList
	 * whether a move is in progress.
	 */
	public ArrayList<VaultItem> getElementList(VaultItem folder) {
		return new ArrayList<VaultItem>(vaultStore.getFileList(folder, moveCandidateVaultItem!=null));
	}

	/**
	 * Adjusts the remembered add menu after a folder change. Outside the folder named "/" it adds
	 * the rename and delete folder items; at the root it removes them by id. It does nothing until
	 * onCreateContextMenu has stored addMenu.
	 */
	public void directoryChanged(VaultItem vaultItemInScope) {

		if (addMenu != null) {
			if (!vaultItemInScope.getName().equals("/")) {
				inRootFolder = false;
				addMenu.add(0, R.id.rename_folder, 0, R.string.rename_folder).setIcon(R.drawable.ic_launcher_folder);
				addMenu.add(0, R.id.delete_folder, 0, R.string.delete_folder).setIcon(R.drawable.ic_launcher_folder);
			} else {
				inRootFolder = true;
				addMenu.removeItem(R.id.rename_folder);
				addMenu.removeItem(R.id.delete_folder);
			}
		}

	}

	/**
	 * Builds one of two menus depending on the view: the add menu for add_action, or an item menu
	 * for a list row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		VaultItem currentElement = null;
		boolean isModifyAccepted = false;

		if ( v.getId() == R.id.add_action ) {
			menu.setHeaderTitle(R.string.add_title);
			menu.add(0, R.id.add_new_note, 0, R.string.add_new_note).setIcon(R.drawable.ic_launcher_file);
			menu.add(0, R.id.add_new_photo, 0, R.string.add_new_photo).setIcon(R.drawable.ic_launcher_file);
			menu.add(0, R.id.add_new_document, 0, R.string.add_new_document).setIcon(R.drawable.ic_launcher_file);
			menu.add(0, R.id.add_new_folder, 0, R.string.add_new_folder).setIcon(R.drawable.ic_launcher_file);

			// The root is detected by the current folder's name being "/". Only subfolders get the
			// rename and delete folder entries.
			inRootFolder = mPathBar.getCurrentDirectory().getName().equals("/");
			if (!inRootFolder) {
				renameFolderItem = menu.add(0, R.id.rename_folder, 0, R.string.rename_folder).setIcon(R.drawable.ic_launcher_folder);
				deleteFolderItem = menu.add(0, R.id.delete_folder, 0, R.string.delete_folder).setIcon(R.drawable.ic_launcher_folder);
			}
			// Kept so directoryChanged can add or remove the folder entries later.
			addMenu = menu;
		} else { // file listing context menu

			// info.position indexes list, which matches the adapter rows because both share the
			// same list object.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			if ((info != null) && (info.targetView != null)) {
				int idx = info.position;
				currentElement = list.get(idx);
			}

			menu.setHeaderTitle(R.string.file_menu_title);
			if (currentElement != null) {
				menu.setHeaderTitle(currentElement.getName());

				if (currentElement.isFolder()) {
					menu.add(0, R.id.rename_folder, 0, R.string.rename_folder);
					menu.add(0, R.id.delete_folder, 0, R.string.delete_folder);
				} else {
					// Unverified files get only Delete. Open, download, rename and move require
					// isVerified.
					isModifyAccepted = (currentElement.isVerified());

					if (isModifyAccepted) {
						menu.add(0, R.id.file_open, 0, R.string.item_open);
						menu.add(0, R.id.file_download, 0, R.string.item_download);
						menu.add(0, R.id.file_rename, 0, R.string.item_rename);
						menu.add(0, R.id.file_move, 0, R.string.item_move);
					}
					menu.add(0, R.id.file_delete, 0, R.string.item_delete);
				}
			}
		}

	}

	/**
	 * Add-menu items come from a plain view with no adapter menu info, so they return to super
	 * early. For list items, the chosen row is stored in vaultItem before the action runs.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		int idx;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if(info == null) {
				return super.onContextItemSelected(item);
			}

			idx = info.position;
			vaultItem = list.get(idx);
		} catch (ClassCastException e) {
			return super.onContextItemSelected(item);
		}
		// Any item action first closes the search view and cancels a pending move. For file_move,
		// startMove then begins a new move with this item.
		searchView.close();
		endMove();
		switch (item.getItemId()) {
		// Each immediate open shows a busy indicator and registers it with MainFileNavActivity
		// before starting work. The confirmed route does the same later, in
		// vaultUIUtilPositiveClick.
		case R.id.file_open:
			if ("NOTE".equals(vaultItem.getType())) {
				// Notes are opened directly by the vault store
				busyIndicator = new BusyIndicator().setBusy(true, R.string.clickFileOpen);
				busyIndicator.show(getFragmentManager(), "loadingDialog");
				((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);
				vaultStore.open(vaultItem);
			} else if (("OTHER".equals(vaultItem.getType()) && FileUtils.isTextExtension(vaultItem.getExtension()))
						|| "PHOTO".equals(vaultItem.getType())) {
				// Text files and photos are opened without a confirmation
				busyIndicator = new BusyIndicator().setBusy(true, R.string.clickFileOpen);
				busyIndicator.show(getFragmentManager(), "loadingDialog");
				((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);
				new ActionMapper("open", vaultStore, vaultItem).execute();
			} else {
				// Warn the user that opening may take a while

				this.fileOpenConfirmDialog = VaultUIUtils
						.simpleConfirmCustomize(R.string.open_download_warning_title,
								R.string.open_download_warning_info,
								R.string.simple_confirm_continue_button,
								R.string.simple_confirm_dismiss_button, Constants.DIALOG_OPEN_FILE);

				this.fileOpenConfirmDialog.show(this.getFragmentManager(),
						"file_open_dialog");

			}
			return true;
		// Downloads always need confirmation. The download task itself starts from
		// vaultUIUtilPositiveClick when the DIALOG_DOWNLOAD_FILE type comes back.
		case R.id.file_download:

			// Warn the user that downloading may take a while

			this.fileDownloadConfirmDialog = VaultUIUtils
					.simpleConfirmCustomize(
							R.string.open_download_warning_title,
							R.string.open_download_warning_info,
							R.string.simple_confirm_continue_button,
							R.string.simple_confirm_dismiss_button, Constants.DIALOG_DOWNLOAD_FILE);

			this.fileDownloadConfirmDialog.show(this.getFragmentManager(),
					"file_download_dialog");

			return true;
		case R.id.file_move:
			startMove(vaultItem);
			return true;

		// Rename is delegated to the host activity through MoveHandler.
		case R.id.file_rename:

			moveHandler.startRename(vaultItem);
			return true;
		case R.id.file_delete:

			// The delete target stays in vaultItem until the user answers. DIALOG_DELETE_FILE
			// routes the answer back to vaultUIUtilPositiveClick.
			deleteFileConfirmDialog = VaultUIUtils.simpleConfirm(R.string.delete_file_confirm, Constants.DIALOG_DELETE_FILE); // standard confirm for delete operation.
			deleteFileConfirmDialog.show(getFragmentManager(),"delete_file_confirm");
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Records every clicked id with the activity's LastActionRunner before dispatching, including
	 * ids the switch ignores.
	 */
	@Override
	public void onClick(View view) {
		moveHandler.getLastActionRunner().pushAction(view.getId());

		switch (view.getId()) {
		case R.id.add_action:
			// add_action is registered for a context menu, so a short click opens the add menu
			// built in onCreateContextMenu.
			view.showContextMenu();
			break;
		case R.id.btnConfirmMoveFile:
			busyIndicator = new BusyIndicator().setBusy(true, R.string.clickConfirmMoveFile);
			busyIndicator.show(getFragmentManager(), "loadingDialog");
			((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);
			// move must run before endMove, because endMove sets moveCandidateVaultItem to null.
			// The destination is the folder on top of the path bar stack.
			vaultStore.move(moveCandidateVaultItem, getCurrentFolderVaultItem());
			endMove();
			break;
		case R.id.btnCancelMoveFile:
			endMove();
			break;
		default:
			break;
		}
	}
	/**
	 * Builds a fresh search action view each time the menu is created. When the retained fragment
	 * was searching, the view is reopened expanded with the saved query.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		searchView = new com.qualevik.identityx.ui.SearchView(((SherlockFragmentActivity)getActivity()).getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search_for_files_tip));

		searchView.setOnQueryTextListener(this);

		searchItem = menu.add(Menu.NONE, R.id.file_search, Menu.NONE, R.string.search);
		searchItem.setIcon(R.drawable.ic_search)
		.setActionView(searchView)
		.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchView.setIconifiedByDefault(true);
		searchView.setOnCloseListener(this);
		
		/** Tracks whether the search action view is expanded and clears the search when it collapses.*/
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				isSearchMenuOpen = true;
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				isSearchMenuOpen = false;
				
				// Collapsing clears the typed text before onClose leaves search mode and reloads
				// the current folder.
				SearchView.SearchAutoComplete searchViewEditText = ((SearchView.SearchAutoComplete)searchView.findViewById(R.id.abs__search_src_text));
				searchViewEditText.setText("");
				
				onClose();
				return true;
			}

		});
		
		AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
				.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.search_view_hint));
		searchText.setTextColor(getResources().getColor(R.color.search_view_edit_text));
		
		// inSearchMode and searchQuery outlive the view, so the search box reopens with the last
		// query after the menu is rebuilt.
		if (inSearchMode || isSearchMenuOpen) {
			searchItem.expandActionView();
			searchText.setText(searchQuery);
		}
	}

	private void setLoading(boolean isLoading) {
	}

	/**
	 * The root view is kept so onActivityCreated can find the path bar inside it. onDestroyView
	 * clears it.
	 */
	@Override
	public void onViewCreated(View view, Bundle saveInstanceState) {
		super.onViewCreated(view, saveInstanceState);
		this.view=view;
	}


	/**
	 * Entry point for folder changes from the path bar. It remembers the folder, reloads its
	 * listing into the shared list, then updates the add menu entries.
	 */
	public void onDirectoryChanged(VaultItem dir) {
		setPath(dir);
		reset(getElementList(dir));

		directoryChanged(dir);
	};

	/**
	 * Rebuilds all view-bound state for a new view, reusing the retained data fields.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any orientation other than landscape counts as portrait.
		final int currentOrientation = this.getResources().getConfiguration().orientation;
		final Configuration configuration = this.getResources().getConfiguration();
		if((currentOrientation == Configuration.ORIENTATION_LANDSCAPE)){
			isPortrait = false;
		}else {
			isPortrait = true;
		}
		// The store must be obtained before the list is loaded, since getElementList queries it.
		vaultStore = VaultStoreFactory.getVaultStore(getActivity());

		inflater = LayoutInflater.from(getActivity());
		settings = new Settings(getActivity());

		// Load the current folder, or the root folder when none is set
		
		list = mPath == null ? getElementList(VaultItem.createRootFolder()) : getElementList(mPath);

		if (adapter == null) {
			adapter = new VaultItemAdapter((MainFileNavActivity) getActivity(), android.R.layout.simple_list_item_1, list, vaultStore);
		}

		btnConfirmMoveFile.setOnClickListener(this);
		btnCancelMoveFile.setOnClickListener(this);

		setHasOptionsMenu(true);		

		mPathBar = (SimplePathBar) view.findViewById(R.id.simplepathbar);

		// With a remembered mPath, the saved stack is replayed onto a fresh root path bar, and the
		// listing and add menu are reloaded for mPath.
		if (mPath == null) {
			mPathBar.setInitialDirectory(VaultItem.createRootFolder());
		} else {
			mPathBar.setInitialDirectory(VaultItem.createRootFolder());
			for (VaultItem vault : listOfVaultItem) {
				mPathBar.cd(vault);
			}
			onDirectoryChanged(mPath);
			listOfVaultItem.clear();
		}
		
		// The listener is attached after the replay. From then on, path bar changes reload the
		// list through onDirectoryChanged.
		mPathBar.setOnDirectoryChangedListener(new SimplePathBar.OnDirectoryChangedListener() {
			public void directoryChanged(VaultItem vaultItemInScope) {
				VaultXListFragment.this.onDirectoryChanged(vaultItemInScope);
			}
		});

		// showEmptyFullState runs only after mPathBar is assigned because, for an empty list, it
		// reads the path bar stack through isRootLevel.
		int size = list.size();
		setListAdapter(adapter);
		showEmptyFullState(size);

		addAction.setClickable(true);
		addAction.setOnClickListener(this);

		// Long clicks are disabled on the list, so a row's context menu opens only through
		// onListItemClick, which calls showContextMenuForChild.
		registerForContextMenu(addAction);
		registerForContextMenu(getListView());
		getListView().setLongClickable(false);

		moveHandler = (MoveHandler) getActivity();

		// A move begun before the view was destroyed is resumed, which shows its panel again.
		if (moveCandidateVaultItem != null) {
			startMove(moveCandidateVaultItem);
		}

		// Likewise, a retained search is rerun with the saved query.
		if (inSearchMode) {
			setUpSearch(searchQuery);
		}
	}
	
	/**
	 * Places a dimmed help overlay over the file list, with arrows and hint texts positioned from
	 * screen x coordinates stored in Settings. A repeat call removes and empties the previous
	 * overlay and reuses it. isLockerState picks between two message variants. Each stored
	 * coordinate must parse as an integer, since Integer.valueOf throws NumberFormatException
	 * otherwise.
	 */
	public void showView(boolean isLockerState) {
		if (helpOverlayLayout != null) {
			mainFileListLayout.removeView(helpOverlayLayout);
			helpOverlayLayout.removeAllViews();
		} else {
			helpOverlayLayout = new FrameLayout(getActivity());
		}
		helpOverlayLayout.setVisibility(View.VISIBLE);
		Resources r = getResources();
		// For Delegate tab alert view
		final int px145 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
		// For Add menu alert view
		final int px150 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());

		// px10 is 10dp in pixels and serves as the unit for the offsets below; at density 2.0 it
		// is 20 pixels.
		final int px10 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		// Semi-transparent overlay covering the file list
		ViewGroup.LayoutParams rlparams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		helpOverlayLayout.setLayoutParams(rlparams);
		helpOverlayLayout.setBackgroundColor(getResources().getColor(
				com.example.testlib.R.color.black));
		// Alpha 170 of 255 leaves the black background about two thirds opaque.
		helpOverlayLayout.getBackground().setAlpha(170);
		// Any touch on the overlay dismisses it, marks the tutorial as not showing and records
		// that the help was shown. Returning true consumes the touch, so the list underneath never
		// sees it.
		helpOverlayLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				settings.setBoolean("tutorial.overlay.showing", false);
				if (!settings.getBoolean("enrollment.help.overlay.shown")) {
					settings.setBoolean("enrollment.help.overlay.shown", true);
				}
				helpOverlayLayout.removeAllViews();
				helpOverlayLayout.setVisibility(View.GONE);
				return true;
			}
		});
		mainFileListLayout.addView(helpOverlayLayout);

		// Arrow pointing at the add action
		ImageView ivBackLayoutImg = new ImageView(getActivity());
		ivBackLayoutImg.setImageDrawable(getResources().getDrawable(
				isPortrait ? R.drawable.arrow_up_big : R.drawable.arrow_up));

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		// The arrow's left margin is the stored add action x minus 70dp in portrait or 40dp in
		// landscape, and its top is 60dp or 40dp. Example at px10 = 20 with x = 600 in portrait:
		// left 600 - 140 = 460, top 120.
		layoutParams.setMargins(
				Integer.valueOf(settings
						.getString("add.action.content.x.co.ordinate"))
						- (isPortrait ? 7 : 4) * px10,
						(isPortrait ? 6 : 4) * px10, 0, 0);

		layoutParams.gravity = 0;
		ivBackLayoutImg.setLayoutParams(layoutParams);
		// Add menu button alert
		TextView backTextView = new TextView(getActivity());
		backTextView.setText(isLockerState? getString(R.string.adding_files_helper_msg) : getString(R.string.files_in_app_alert));
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
				px150, FrameLayout.LayoutParams.WRAP_CONTENT);
		backTextView.setTextColor(getResources().getColor(
				com.example.testlib.R.color.white));
		// The hint text sits 120dp left of the add action x and 160dp down in portrait or 90dp in
		// landscape. It is 150dp wide with a 20dp right margin. Same example: left 600 - 240 =
		// 360, top 320.
		textParams
		.setMargins(
				Integer.valueOf(settings
						.getString("add.action.content.x.co.ordinate"))
						- 12 * px10, (isPortrait?16:9) * px10, px10 * 2, 0);

		textParams.gravity = 0;
		backTextView.setLayoutParams(textParams);

		helpOverlayLayout.addView(ivBackLayoutImg);
		helpOverlayLayout.addView(backTextView);

		// The delegate tab hints are not shown to delegate users
		if (!sessionState.getService().isDelegateUser()) {
			// Arrow pointing at the delegate tab
			ImageView ivBackLayoutImageView = new ImageView(getActivity());
			ivBackLayoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
			FrameLayout.LayoutParams arrowImageViewParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);

			// The delegate arrow's left margin is the stored delegate tab x minus 40dp, at the top
			// edge.
			arrowImageViewParams
			.setMargins(
					Integer.valueOf(settings
							.getString("delegate.tab.content.x.co.ordinate"))
							- px10 * 4, 0, 0, 0);

			arrowImageViewParams.gravity = 0;
			ivBackLayoutImageView.setLayoutParams(arrowImageViewParams);
			// Delegate tab alert
			TextView tvBackLayoutText = new TextView(getActivity());
			tvBackLayoutText.setText(isLockerState? getString(R.string.delegate_helper_msg) : getString(R.string.delegates_in_app_alert));
			tvBackLayoutText.setTextColor(getResources().getColor(com.example.testlib.R.color.white));
			FrameLayout.LayoutParams textVParams = new FrameLayout.LayoutParams(
					px145, FrameLayout.LayoutParams.WRAP_CONTENT);

			textVParams.gravity = 0;
			// The text's left margin scales the stored x by 0.29 on portrait phones and by 0.6 in
			// every other case. For x = 500 that gives 145 and 300 pixels.
			double margValue = Integer.valueOf(settings.getString("delegate.tab.content.x.co.ordinate"));

			if (!isPortrait) {
				if(getResources().getBoolean(R.bool.isTablet)){
					margValue = margValue * 0.6;
				}else{
					margValue = margValue * 0.6;
				}
			} else {
				if(getResources().getBoolean(R.bool.isTablet)){
					margValue = margValue * 0.6;
				}else{
					margValue = margValue * 0.29;
				}
			}
			textVParams.setMargins((int) margValue, px10 * 5, 0, 0);
			tvBackLayoutText.setLayoutParams(textVParams);

			helpOverlayLayout.addView(ivBackLayoutImageView);
			helpOverlayLayout.addView(tvBackLayoutText);
		}

	}
	
	/**
	 * Chooses between the list and the empty view. Empty search results show the no-results text
	 * without the locker image. An empty root folder outside search and move shows the
	 * empty-locker message and image. An empty subfolder, or an empty root while moving, keeps the
	 * list view visible.
	 */
	private void showEmptyFullState(int size) {
		if (size > 0) {
			fullView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else if (size == 0 && inSearchMode) {
			fullView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			imgEmptyLocker.setVisibility(View.GONE);
			tvEmpty.setText(R.string.no_search_results);
		} else if (size == 0 && isRootLevel() && !inSearchMode && moveCandidateVaultItem == null) {
			fullView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			tvEmpty.setText(R.string.locker_empty_msg);
			imgEmptyLocker.setVisibility(View.VISIBLE);
		} else {
			fullView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	public final VaultItem getPath() {
		return mPath;
	}

	public final SimplePathBar getPathBar() {
		return mPathBar;
	}

	/**
	 * Only records the folder; it neither reloads the list nor moves the path bar.
	 */
	public final void setPath(VaultItem path) {
		mPath = path;
	}

	/**
	 * Reloads the listing after an add. A null item or a null parent id reloads with a null
	 * folder. Otherwise the listing ends with the contents of the item's parent, looked up through
	 * the store.
	 */
	public void notifyFileAdd(VaultItem itemInTransaction) {
		if (itemInTransaction == null) {
			reset(getElementList(null));
		} else {
			if (itemInTransaction.getParentId() == null) {
				reset(getElementList(null));
			} else {
				if (itemInTransaction.getParentId().equals("")) {
					reset(getElementList(null));
				}
				reset(getElementList(vaultStore.getParent(itemInTransaction)));
			}
		}
	}

	/*
	 * Notify the list display that the item has changed, so it can be refreshed and updated in its current folder
	 */
	public void notifyItemChanged(VaultItem item) {
		// A changed folder reloads the list only when it is the current folder or a direct child
		// of it. The path bar is then refreshed with that folder in either case.
		if (item != null) {
			if (item.isFolder()) {
				
				if (item.getId().equals(mPathBar.getCurrentDirectory().getId()))
					reset(getElementList(item));
				else if (item.getParentId() != null && item.getParentId().equals(mPathBar.getCurrentDirectory().getId()))
					reset(getElementList(vaultStore.getParent(item)));
				
				mPathBar.refresh(item);
			} else {
				// notifying file changed will need refreshing its parent
				reset(getElementList(vaultStore.getParent(item)));
			}
		} else if (item == null) {
			// refresh the path head itself back to root node
			if (mPathBar != null) {
				// The null checks let this branch run without a view, after onDestroyView has
				// cleared mPathBar and adapter.
				mPathBar.refresh(VaultItem.createRootFolder());
			}
			// also reset the list of elements back to root
			if (adapter != null) {
				reset(getElementList(VaultItem.createRootFolder()));
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		showContextMenu(l, v, position);
	}

	/**
	 * Files open their context menu. Folders are entered with cd while browsing; in search mode,
	 * the search is closed and the path bar jumps to the folder through the store.
	 */
	private void showContextMenu(ListView l, View v, int position) {

		VaultItem element = list.get(position);
		if (!element.isFolder()) {
			l.showContextMenuForChild(v);
		} else if (!inSearchMode && element.isFolder()) {
			mPathBar.cd(element);
		} else if (inSearchMode && element.isFolder()) {
			searchView.close();
			mPathBar.jump(element, vaultStore);
		}
	}

	/**
	 * Copies the given items into the shared list instead of replacing it, because the adapter
	 * holds a reference to this list object. It then notifies the adapter and re-evaluates the
	 * empty state, so adapter must be non-null.
	 */
	public void reset(ArrayList<VaultItem> list) {
		this.list.clear();
		for (VaultItem e : list) {
			this.list.add(e);
		}

		adapter.notifyDataSetChanged();
		showEmptyFullState(adapter.getCount());
	}

	/**
	 * The top of vaultItemStack is the current folder.
	 */
	public String getCurrentFolderId()
	{
		return mPathBar.vaultItemStack.peek().getId();
	}
	
	public VaultItem getCurrentFolderVaultItem() {
		return mPathBar.vaultItemStack.peek();
	}

	/**
	 * Reloads the current folder, and is skipped when there is no adapter.
	 */
	public void refresh() {
		if (adapter != null) {
			reset(getElementList(mPathBar.vaultItemStack.peek()));
		}
	}

	/**
	 * Shows an arbitrary result set, such as search hits, in place of the folder listing. The
	 * Vector's elements are used as VaultItem.
	 */
	public void refresh(Vector items) {
		if (adapter != null) {
			reset(new ArrayList<VaultItem>(items));
		}
	}

	/**
	 * A stack of one entry holds only the root: [root] is root level, while [root, docs] is not.
	 */
	public boolean isRootLevel() {
		return (mPathBar.vaultItemStack.size() == 1);
	}

	/**
	 * Returns false if there are no more levels to go up
	 */
	public boolean upDirectory() {
		// Pops the current folder and refreshes the path bar with the new top.
		if (isRootLevel()) {
			return false;
		}
		mPathBar.vaultItemStack.pop();
		mPathBar.refresh(mPathBar.vaultItemStack.peek());
		return true;
	}

	/**
	 * Setting the candidate first makes refresh list the folder with the move flag. The move
	 * panel, header and cancel button are shown after that.
	 */
	public void startMove(VaultItem vaultItem) {
		this.moveCandidateVaultItem = vaultItem;
		refresh();

		btnPanelMoveFile.setVisibility(View.VISIBLE);
		moveHeader.setVisibility(View.VISIBLE);
		btnCancelMoveFile.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the move controls, clears the candidate and reloads the current folder without the
	 * move flag. Every context action calls this, including when no move is in progress.
	 */
	public void endMove() {
		btnPanelMoveFile.setVisibility(View.GONE);
		moveHeader.setVisibility(View.GONE);
		btnPanelMoveFile.invalidate();
		getListView().invalidateViews();
		btnCancelMoveFile.setVisibility(View.GONE);
		btnCancelMoveFile.invalidate();

		moveCandidateVaultItem = null;

		refresh();
	}

	public boolean isMoveInProgress() {
		return (moveCandidateVaultItem != null);
	}

	/**
	 * Set by startSearchMode and cleared by endSearchMode. While true, folder taps jump instead of
	 * using cd, and empty lists show the no-results text.
	 */
	boolean inSearchMode = false;

	/**
	 * Swaps the path bar for the search results header and re-evaluates the empty state for the
	 * current adapter count.
	 */
	public void startSearchMode() {
		inSearchMode = true;
		searchResultsHeader.setVisibility(View.VISIBLE);
		simplePathBar.setVisibility(View.GONE);
		showEmptyFullState(adapter.getCount());
	}

	/**
	 * Clears the saved query as well, so nothing stale is restored into the search box later.
	 */
	public void endSearchMode() {
		/** Resets the search text */
		searchQuery = "";
		inSearchMode = false;
		searchResultsHeader.setVisibility(View.GONE);
		simplePathBar.setVisibility(View.VISIBLE);
		showEmptyFullState(adapter.getCount());
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		onClose();
		return true;
	}

	/**
	 * Runs a store-wide search with the trimmed query and switches to search mode; null or empty
	 * queries are ignored. Returning false leaves the search view's default handling in place.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		if (query != null && query.length() != 0) {

			/** Updates the query date when user search for them*/
			searchQuery = query.trim();
			refresh(vaultStore.getFileList(query.trim()));
			startSearchMode(); // update the view state to search mode
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (newText != null && newText.length() != 0) {
			/** Updates the search text when user search for them*/
			searchQuery = newText.trim();
			refresh(vaultStore.getFileList(newText.trim()));
			startSearchMode(); // update the view state to search mode
		}
		return false;

	}

	/**
	 *  Restores the search state after the view is recreated.
	 */
	private void setUpSearch(String queryText) {
		
		// A blank saved query lists with an empty search string and stores null rather than the
		// blank text.
		if (queryText == null || queryText.trim().length() == 0) {
			searchQuery = null;
            refresh(vaultStore.getFileList(""));
		} else {
			searchQuery = queryText.trim();
			refresh(vaultStore.getFileList(queryText.trim()));
		}

        startSearchMode();
	}

	/**
	 *  Leaves search mode and reloads the current folder.
	 */
	@Override
	public boolean onClose() {
		// Order matters: endSearchMode restores the path bar first, then refresh reloads the
		// folder on top of its stack. Returning false lets the search view still perform its own
		// close.
		endSearchMode();
		refresh();
		return false;
	}

	@Override
	public void onAuthenticationComplete(boolean verified, boolean sessionAuthentication, boolean reInitializeIXService) {

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDetach() {
		super.onDetach(); 

	}
	/**
	 * Saves a copy of the folder stack for onActivityCreated to replay, then drops every reference
	 * tied to the old view or activity. The retained instance keeps data fields such as mPath,
	 * list, the move candidate and the search state.
	 */
	public void onDestroyView() { 
		if (mPathBar.vaultItemStack != null && mPathBar.vaultItemStack.size() > 0)
			listOfVaultItem = new ArrayList<VaultItem>(mPathBar.vaultItemStack);

		renameFolderItem = null;
		deleteFolderItem = null;
		addMenu = null;
		searchItem = null;
		searchView = null;
		moveHandler = null;
		inflater = null;
		this.view = null;
		this.adapter = null;
		vaultStore = null;
		mPathBar = null;
		if(null != helpOverlayLayout)
			helpOverlayLayout.removeAllViews();
		helpOverlayLayout = null;
		settings = null;

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Confirmation and busy dialogs are dismissed only when the fragment itself is destroyed,
		// not on view teardown.
		super.onDestroy();
		cleanUpVaultUIUtilDialogs();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onRefresh() {

	}
	@Override
	public void onUpdate() {

		/** Close the search view if it is engaged so that the latest locker changes are shown. */
		if(inSearchMode){
			onClose();
		}
	}

/**
 * 	Get the positive click from confirmation dialog and perform certain operation accordingly
 */
@Override
public void vaultUIUtilPositiveClick(int type) {
	// Each dialog type is checked independently. The matching dialog field must be non-null and
	// the type must match; then an ActionMapper task with the verb delete, open or download runs
	// on vaultItem behind a busy indicator. The delete busy text depends on whether vaultItem is a
	// folder.
	if(deleteFileConfirmDialog != null && type==Constants.DIALOG_DELETE_FILE) {
		busyIndicator = new BusyIndicator().setBusy(true, 
				vaultItem.isFolder() ? R.string.clickDeleteFolder : R.string.clickDeleteFile);
		busyIndicator.show(getFragmentManager(), "loadingDialog");
		((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);
		
		new ActionMapper("delete", vaultStore, vaultItem).execute();

	}

	/*
	 *  Open the file after the user confirmed the open dialog.
	 */
	if(fileOpenConfirmDialog !=null && type==Constants.DIALOG_OPEN_FILE){
		busyIndicator = new BusyIndicator().setBusy(true, R.string.clickFileOpen);
		busyIndicator.show(getFragmentManager(), "loadingDialog");
		((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);
		
		new ActionMapper("open", vaultStore, vaultItem).execute();
	}

	/**
	 * Download the file after the user confirmed the download dialog.
	 */
	if(fileDownloadConfirmDialog !=null && type==Constants.DIALOG_DOWNLOAD_FILE){
		busyIndicator = new BusyIndicator().setBusy(true, R.string.clickFileDownload);
		busyIndicator.show(getFragmentManager(), "loadingDialog");
		((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);
		
		new ActionMapper("download", vaultStore, vaultItem).execute();
	}

	  
}
/**
 * 	Nothing to do when the user declines a confirmation dialog
 */
@Override
public void vaultUIUtilNegativeClick(int type) {

}
/**
 * 	Dismisses any open dialogs.
 */
private void cleanUpVaultUIUtilDialogs()
{
	if (this.deleteFileConfirmDialog != null) {
		this.deleteFileConfirmDialog.dismiss();
		this.deleteFileConfirmDialog = null;
	}

	if (this.fileOpenConfirmDialog != null) {
		this.fileOpenConfirmDialog.dismiss();
		this.fileOpenConfirmDialog = null;
	}

	if (this.fileDownloadConfirmDialog != null) {
		this.fileDownloadConfirmDialog.dismiss();
		this.fileDownloadConfirmDialog = null;
	}

	// The busy indicator is dismissed only while it is added; otherwise the field is left as it
	// is.
	if (this.busyIndicator != null && busyIndicator.isAdded()) {
		this.busyIndicator.dismiss();
		this.busyIndicator = null;
	}
}

/**
 * Renders VaultItems as rows with a title, description and type icon. The activity and store are
 * held through WeakReferences, so rows skip the description once either has been collected.
 */
public static class VaultItemAdapter extends ArrayAdapter<VaultItem> {
	
	private ArrayList<VaultItem> elements;
	
	private final WeakReference<MainFileNavActivity> mActivity;
	private final WeakReference<VaultStore> mVaultStore;
	
	private MainFileNavActivity getParentActivity() {
		return (mActivity != null)? mActivity.get() : null;
	}
	
	private VaultStore getVaultStore() {
		return (mVaultStore != null)? mVaultStore.get() : null;
	}
	
	public VaultItemAdapter(MainFileNavActivity mainFileNavActivity, int textViewResourceId, ArrayList<VaultItem> elements, VaultStore _vaultStore) {
		super(mainFileNavActivity.getBaseContext(), textViewResourceId, elements);
		this.elements = elements;
		mActivity = new WeakReference<MainFileNavActivity>(mainFileNavActivity);
		mVaultStore = new WeakReference<VaultStore>(_vaultStore);
	}

	/**
	 * Counts the list passed to the constructor, which is the fragment's shared list.
	 */
	@Override
	 public int getCount() { 
		return elements.size(); 
	}

	/**
	 * Uses the static inflater, recreating it from the activity if onDestroyView cleared it. The
	 * view holder stored as the row's tag avoids repeated findViewById calls on recycled rows.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null) {
			inflater  = LayoutInflater.from(getParentActivity());
		}

		VaultListViewHolder holder;

            if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_nav_item, parent, false);
			holder = new VaultListViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvElementTitle);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivElementIcon);
			holder.description = (TextView) convertView.findViewById(R.id.tvElementDescription);
			convertView.setTag(holder);
		} else {
			holder = (VaultListViewHolder)convertView.getTag();
		}
		
		final VaultItem vaultItem = elements.get(position);
		if (vaultItem != null) {
			if (holder.title != null) {
				holder.title.setText(vaultItem.getName());
			}
			
			if (getParentActivity() != null && getVaultStore() != null && holder.description != null) {

				// Unverified items keep the pending text. Verified folders show the last update,
				// item count and total size from getDirStats; verified files show the last update
				// and their own size.
				String desc = getParentActivity().getString(R.string.pending);

				if (vaultItem.isVerified()) {

					if (vaultItem.isFolder()) {
						DirStats ds = getVaultStore().getDirStats(vaultItem);
						desc = getParentActivity().getString(R.string.last_updated_on_foldersize, 
								DateTime.getLastUpdateTime(vaultItem), 
								ds.count,
								FileUtils.readableFileSize(getParentActivity(), ds.size));
					} else {
						desc = getParentActivity().getString(R.string.last_updated_on_filesize, 
								DateTime.getLastUpdateTime(vaultItem),
								FileUtils.readableFileSize(getParentActivity(), vaultItem.getSize()));
					}
				}

				holder.description.setText(desc);
			}

			// A trust value of High in any letter case selects the high-trust icon variant.
			final boolean isTrustedItem = "High".equalsIgnoreCase(vaultItem.getTrust());
			if(vaultItem.isFolder()) {
				holder.icon.setImageResource((isTrustedItem) ? R.drawable.ic_launcher_folder_high : R.drawable.ic_launcher_folder);
			} else {
				holder.icon.setImageResource(FileUtils.getDrawableFromExtension(vaultItem.getExtension(),
						isTrustedItem, vaultItem.getType()));
			}
		}
	
		
		return convertView;
	}
	
	/**
	 * True for type PHOTO in any letter case, or for an extension FileUtils treats as an image.
	 */
	private boolean isImage(final VaultItem item) {
		final String ext = item.getExtension();
		return "PHOTO".equalsIgnoreCase(item.getType()) || FileUtils.isImageExtension(ext);
	}
	
    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private static class VaultListViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }
}
}
