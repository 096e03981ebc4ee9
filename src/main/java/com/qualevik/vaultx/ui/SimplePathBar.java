package com.qualevik.vaultx.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultStore;
import com.zenrivio.personallocker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Custom view to manage a path bar component
 * 
 */

public class SimplePathBar extends ViewFlipper {

	private String TAG = getClass().getName();
	
	public interface OnDirectoryChangedListener {
		void directoryChanged(VaultItem newCurrentDir);
	}

	public enum Mode {
		STANDARD_INPUT, MANUAL_INPUT;
	}

	/**
	 * Holds the path, with root at the bottom and the current directory on top. The path buttons
	 * are rebuilt from it.
	 */
	Stack<VaultItem> vaultItemStack = new Stack<VaultItem>();

	private VaultItem mCurrentDirectory = null;

	private Mode mCurrentMode = Mode.STANDARD_INPUT;

	private VaultItem mInitialDirectory = null;

	private SimplePathButtonLayout mPathButtons = null;

	private HorizontalScrollView mPathButtonsContainer = null;

	private ImageButton mGoButton = null;

	/**
	 * The default is a no-op listener, so cd and refresh never need a null check.
	 */
	private OnDirectoryChangedListener mDirectoryChangedListener = new OnDirectoryChangedListener() {

		@Override
		public void directoryChanged(VaultItem newCurrentDir) {
		}
	};

	public SimplePathBar(Context context) {
		super(context);
		init();
	}

	public SimplePathBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		// set current and initial directories to root folder
		mCurrentDirectory = VaultItem.createRootFolder();
		mInitialDirectory = VaultItem.createRootFolder();
		// create the standard input mode layout (relative layout)
		final RelativeLayout standardModeLayout = new RelativeLayout(
				this.getContext());
		final FrameLayout.LayoutParams relativeLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		standardModeLayout.setLayoutParams(relativeLayoutParams);
		this.addView(standardModeLayout);

		// Create the root button
		// on click, reset the path bar to root

		final ImageButton cdToRootButton = new ImageButton(this.getContext());
		final RelativeLayout.LayoutParams cdToRootParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		cdToRootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cdToRootButton.setLayoutParams(cdToRootParams);
		// A fixed id is needed so the RIGHT_OF rule for the buttons container can refer to this
		// button.
		cdToRootButton.setId(11);
		cdToRootButton.setImageResource(R.drawable.ic_navbar_home);
		cdToRootButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		cdToRootButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg) {
				cd(VaultItem.createRootFolder());
			}
		});
		cdToRootButton.setVisibility(View.GONE);
		standardModeLayout.addView(cdToRootButton);

		// Create the path buttons container in standard mode.
		mPathButtonsContainer = new HorizontalScrollView(this.getContext());
		final RelativeLayout.LayoutParams buttonsContainerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		buttonsContainerParams.addRule(RelativeLayout.RIGHT_OF,
				cdToRootButton.getId());
		// The root button starts GONE. This flag makes the container align to the parent's left
		// edge instead.
		buttonsContainerParams.alignWithParent = true;
		mPathButtonsContainer.setLayoutParams(buttonsContainerParams);
		// disable scroll bar
		mPathButtonsContainer.setHorizontalScrollBarEnabled(false);
		// set horizontal fading edge (the horizontal sliding window edge
		// indicator bar)
		mPathButtonsContainer.setHorizontalFadingEdgeEnabled(true);
		standardModeLayout.addView(mPathButtonsContainer);

		// Create the path buttons layout and place within container
		mPathButtons = new SimplePathButtonLayout(this.getContext());
		final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mPathButtons.setLayoutParams(buttonLayoutParams);
		mPathButtons.setNavigationBar(this);
		mPathButtonsContainer.addView(mPathButtons);
	}

	/**
	 * Setting the initial directory also navigates to it.
	 */
	public void setInitialDirectory(VaultItem directory) {
		this.mInitialDirectory = directory;
		cd(directory);
	}

	public VaultItem getInitialDirectory() {
		return this.mInitialDirectory;
	}

	public VaultItem getCurrentDirectory() {
		return this.mCurrentDirectory;
	}

	/**
	 * Changes the current directory and updates the path bar accordingly.
	 * 
	 * @param item Directory to move to.
	 * @return If the current directory was changed.
	 */
	public boolean cd(VaultItem item) {
		boolean res;
		// If the item is root and the stack holds only the root, nothing changes and false is
		// returned. The listener is still notified.
		if (item.getId().equals("") && vaultItemStack.size() == 1 && vaultItemStack.peek().getId().equals("")) {
			res = false;

		} else {
			// search returns a 1-based distance from the top, judged by equals, or -1 if absent.
			// For example, with [root, A, B], search(A) is 2, so one pop leaves A on top. A result
			// of 1 means the item is already on top, so the stack is left unchanged.
			int position = vaultItemStack.search(item);

			//Item exists in current stack
			if (position > 1) {
				//Pop out items that are above the required item, if any
				for (int i = 0; i < position - 1; i++) {

					vaultItemStack.pop();
				}

				
			} else if (position == -1) {
				//We add the item at the end of the stack
				vaultItemStack.add(item);
			}
			
			mCurrentDirectory = item;
			mPathButtons.refresh(vaultItemStack);
			
			//Move scroll to end of path bar layout
			mPathButtonsContainer.post(new Runnable() {
				@Override
				public void run() {
					mPathButtonsContainer
							.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			});
			res = true;
		}

		// Fires for every call, including the no-change case.
		mDirectoryChangedListener.directoryChanged(item);

		return res;
	}

	/**
	 * Replaces the current directory with new info and refreshes the path
	 * display.
	 * 
	 * @param folderItem Directory to refresh to.
	 */
	public void refresh(VaultItem folderItem) {
		

		// If root, clear stack and start from root 
		if (folderItem.getId().equals("")) {
			// On an empty stack, search returns -1, so cd pushes root as the only entry.
			vaultItemStack.clear();
			cd(folderItem);
			return;
		}
		// Items that are not folders are ignored.
		if (folderItem.isFolder()) {
			//Refresh if item at the top of the stack is the same as the one that
			//needs to be refreshed
			
			if (vaultItemStack.peek().getId().equals(folderItem.getId())) {
				// Swaps the top entry for the fresh object with the same id, so the depth stays
				// the same and the button shows the new info.
				vaultItemStack.pop();
				vaultItemStack.add(folderItem);
				mPathButtons.refresh(vaultItemStack);
				mDirectoryChangedListener.directoryChanged(folderItem);

			} else {
				// Matching is by id rather than equals. cd then receives the stacked instance,
				// which its search will find.
				VaultItem item = findById(vaultItemStack, folderItem);

				// Make sure item has been found
				if (item != null) {
					cd(item);
				}
			}
		}
	}

	public void jump(VaultItem folderItem, VaultStore vaultStore) {

		// Rebuilds the whole path by walking getParent until it returns null, then adding root.
		// For example, C under B under A gives [C, B, A, root], reversed to [root, A, B, C]. Each
		// cd pushes one level and notifies the listener once per level.
		List<VaultItem> items = new ArrayList<VaultItem>();
		vaultItemStack.clear();
		
		VaultItem parentItem = folderItem;
		
		while (parentItem != null) {

			items.add(parentItem);

			parentItem = vaultStore.getParent(parentItem);
			

		}

		items.add(VaultItem.createRootFolder());

		Collections.reverse(items);
		for (VaultItem item : items) {

			cd(item);
		}

	}
	
	/**
	 * Returns the first stacked entry from the bottom whose id matches, or null if none does.
	 */
	private VaultItem findById(Stack<VaultItem> stack, VaultItem folderItem) {
		VaultItem item = null;
		for (VaultItem stackedItem : vaultItemStack) {
			if (stackedItem.getId().equals(folderItem.getId())) {
				item = stackedItem;
				break;
			}
		}
		return item;
	}

	/**
	 * Sets a directory-changed listener to be notified in case of 'cd'.
	 * 
	 * @param listener
	 *            Listener to be registered (null installs a no-op listener)
	 */
	public void setOnDirectoryChangedListener(OnDirectoryChangedListener listener) {
		if (listener != null) {
			this.mDirectoryChangedListener = listener;
		} else {
			this.mDirectoryChangedListener = new OnDirectoryChangedListener() {
				@Override
				public void directoryChanged(VaultItem newCurrentDir) {
				}
			};
		}
	}

	public Mode getMode() {
		return mCurrentMode;
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		if (mGoButton != null) {
			mGoButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		}
		super.setEnabled(isEnabled);
	}

	public SimplePathButtonLayout getPathButtonLayout() {
		return this.mPathButtons;
	}
}
