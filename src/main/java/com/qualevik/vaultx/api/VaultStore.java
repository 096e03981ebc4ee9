/*
 * Declares the vault operations an app drives: session setup and teardown, device and delegate
 * management, folder listings, file transfer, notes, audit summaries and account status.
 * Operations returning void carry no result in their signature. Lookups such as getFileList,
 * getParent, getDirStats and getAccount return values directly.
 */
package com.qualevik.vaultx.api;

import java.util.Vector;

public interface VaultStore {
	/**
	 * Numeric codes shared by implementations and callers for comparing reported errors. Their
	 * values fall in two separate ranges.
	 */
	public static final int ERROR_NOT_CREATED = 10000;
    public static final int ERROR_INVALID = 10001;
    public static final int ERROR_SESSION_EXPIRED = 10004;
    public static final int ERROR_FILE_EXISTS = 10013;
	public static final int ERROR_FILE_UPDATE = 837;
	public static final int ERROR_FILE_CREATE = 838;
	public static final int ERROR_FILE_RETRIEVE = 839;
	public static final int ERROR_SESSION_RETRIEVE = 833;
	public static final int ERROR_SESSION_CREATE = 832;
	public static final int VAULTX_DATA_ALIAS = 201;
	public static final int ERROR_ACCOUNT_EXPIRED = 10020;
	public static final int ERROR_ACCOUNT_GRACEPERIOD = 10021;

	VaultAccount getAccount();
	
	DirStats getDirStats(VaultItem folder);

	/**
	 * Registers the listener that implementations can use to report events. A later call may
	 * replace it.
	 */
	void setListener(VaultListener listener);

	void cancel();

	void initialize(VaultAccount account);

	void activate(VaultAccount account);

    void addDevice(VaultAccount account);

	void addDelegate(String delegateUserAlias);

	void addDelegateDone(String delegateUserAlias, String delegateUserId);

	void removeDelegate(String delegateUserAlias);

	void createNewSession(VaultAccount account);

	void closeSession();

	/**
	 * Listings return raw Vectors, so callers must cast each element. The overload without
	 * foldersOnly takes no filter argument.
	 */
	Vector getFileList(VaultItem folder, boolean foldersOnly);

	Vector getFileList(VaultItem folder);

	void upload(VaultItem item, String localPath);

	void download(VaultItem item);

	void open(VaultItem item);

	void addFolder(VaultItem parent, String newFolderName);

	VaultItem getParent(VaultItem item);

	void delete(VaultItem item);

	void rename(VaultItem item, String newName);

	void move(VaultItem original, VaultItem destination);

	void refresh(VaultItem root, boolean filesOnly);

	void addNote(VaultItem note, byte[] content);

	void updateNote(VaultItem item, byte[] content);

	void vaultAuditSummaries(VaultAccount account, String profileId);

	void getVaultDetails(boolean retrieveAllFiles);

	void getVaultStatus(String vaultId, boolean signOut);

	void updateProfile();

	void resetSessionTimeout();

	void removeDevice(String deviceKeyId);

	Vector getFileList(String query);

	/**
	 * Takes a transaction id and its success flag and returns a boolean outcome.
	 */
	boolean authenticated(String transaction, boolean success);


	void cloudVaultInstanceCleanUp();

    /**
     * Checks a transaction id against a request name and returns a boolean.
     */
    boolean checkTransactionWithRequest(String transaction, String requestName);

}
