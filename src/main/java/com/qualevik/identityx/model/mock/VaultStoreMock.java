/*
 * Serves a fixed, in-memory folder tree in place of a real vault store. getFileList(VaultItem)
 * builds canned entries for the root and two named folders, then appends whatever upload,
 * addFolder and addNote have pushed into masterList. Those three methods share masterList and also
 * call the listener, so setListener must run before any of them. Most other interface methods do
 * nothing or return null or false.
 */
package com.qualevik.identityx.model.mock;

import com.qualevik.vaultx.api.DirStats;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultListener;
import com.qualevik.vaultx.api.VaultStore;

import java.util.Vector;

public class VaultStoreMock implements VaultStore {
	
	/**
	 * Raw Vector of items added at runtime. It grows without limit, and its contents are appended
	 * to every folder listing, not only the one an item belongs to.
	 */
	Vector masterList = new Vector();
	VaultAccount account;
	VaultListener listener;
	
	public Vector getFileList(VaultItem parentFolder) {
		
		Vector elements = new Vector();
		// The root is recognised by an empty id, while the two subfolders are matched by name
		// below. Any other folder gets only the masterList entries.
		if(parentFolder.getId().equals("")) {
			elements.add(VaultItem.createFolder("Tax Documents Folder", "", "Tax Documents Folder"));
			elements.add(VaultItem.createItem("SDdf DSFD asdf", "", "SDdf DSFD asdf", "OTHER", 12, "Low"));
			elements.add(VaultItem.createItem("ASDF saDFASDFsd as sdf", "", "ASDF saDFASDFsd as sdf", "OTHER", 12, "Low"));
			elements.add(VaultItem.createItem("ASDFASDFA asdfasdf asdf asdf", "", "ASDFASDFA asdfasdf asdf asdf", "OTHER", 12, "Low"));
		}
		else if(parentFolder.getName().equals("Tax Documents Folder")) {
			elements.add(VaultItem.createItem("Tax 2012 1 ", "Tax Documents Folder", "Tax 2012", "OTHER", 12, "Low"));
			elements.add(VaultItem.createItem("Tax 2012 2", "Tax Documents Folder", "Tax 2012", "OTHER", 12, "Low"));
			elements.add(VaultItem.createFolder("Annual Accounts Folder", "Tax Documents Folder", "Annual Accounts Folder"));
		}
		else if(parentFolder.getName().equals("Annual Accounts Folder")) {
			elements.add(VaultItem.createItem("Account1", "Annual Accounts Folder", "Account 1", "OTHER", 12, "Low"));
			elements.add(VaultItem.createItem("Account1", "Annual Accounts Folder", "Account 2", "OTHER", 12, "Low"));
		}
		
		// Runtime additions come after the canned entries. After one upload, the root listing has
		// five elements: the canned folder, three canned items, then the upload.
		for(int i=0; i<masterList.size(); i++) {
			elements.add(masterList.get(i));
		}
		
		return elements;
	}

	/**
	 * Returns null rather than an empty Vector, so callers must check before iterating.
	 */
	public Vector getFileList(String query) {
		return null;
	}
	
	public void initialize(VaultAccount account) {
		this.account = account;
	}

	public void download(VaultItem item) {
		
	}

	public void activate(VaultAccount account) {
		
	}

	public VaultItem getParent(VaultItem item) {
		// Passes the parent id as both the first and third createFolder argument, the same pattern
		// the canned folders use, where those two arguments are equal.
		return VaultItem.createFolder(item.getParentId(), "", item.getParentId());
	}

	public VaultAccount getAccount() {
		return account;
	}

	public void open(VaultItem file) {
		
	}

	public void upload(VaultItem item, String localPath) {
		masterList.add(item);
		// listener is dereferenced without a check, so setListener has to come first. The item is
		// already in masterList when the callback runs.
		listener.vaultFileUploaded(item);		
	}

	public void delete(VaultItem item) {
		
	}

	public void move(VaultItem item, VaultItem toFolder) {
		
	}

	public void rename(VaultItem item, String newItemName) {
		
	}

	public void refresh(VaultItem root, boolean filesOnly) {
		
	}

	public void addFolder(VaultItem parent, String folderName) {
		masterList.add(parent);
		listener.vaultChanged(parent);

		
	}

	public void setListener(VaultListener listener) {
		this.listener = listener;
	}

	public void addNote(VaultItem note, byte[] encryptedContent) {
		masterList.add(note);
		listener.vaultChanged(note);

	}

	public void updateNote(VaultItem note, byte[] encryptedContent) {
		// Requires masterList to be non-empty. It drops the element at index 0 and appends note at
		// the end, so the size stays the same, and unlike addNote it sends no listener callback.
		masterList.removeElementAt(0);
		masterList.add(note);
	}

	public void addDevice(VaultAccount account) {
		
	}

	public void removeDevice(String deviceKeyId) {
		
	}

	public void closeSession() {
		
	}

	public void resetSessionTimeout() {
		
	}

	public void cancel() {
		
	}

	public DirStats getDirStats(VaultItem dir) {
		return null;
	}

	public Vector getFileList(VaultItem parent, boolean foldersOnly) {
		return null;
	}

	public void addDelegate(String delegateUserAlias) {
		
	}

	public void removeDelegate(String delegateUserAlias) {
		
	}

	@Override
	public boolean checkTransactionWithRequest(String transaction, String requestName) {
		return false;
	}

	@Override
	public boolean authenticated(String transactionId, boolean success) {
		return false;
	}

	@Override
	public void cloudVaultInstanceCleanUp() {
		
	}

	@Override
	public void getVaultDetails(boolean retrieveAllFiles) {
		
	}

	@Override
	public void addDelegateDone(String delegateUserAlias, String delegateUserId) {
	}

	@Override
	public void updateProfile() {
	}

	@Override
	public void createNewSession(VaultAccount account) {
	}

	@Override
	public void vaultAuditSummaries(VaultAccount account, String profileId) {
	}

	@Override
	public void getVaultStatus(String vaultId, boolean signOut) {
		
	}

}
