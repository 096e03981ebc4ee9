package com.qualevik.vaultx.api;

import com.qualevik.identityx.api.IXError;
import com.qualevik.vaultx.api.businessobjects.VaultUserAuditSummaries;

/**
 * 
 * Listener for receiving events related to vault components management.
 *
 */
public interface VaultListener {

	/**
	 * Indicates a new vault session was initialized successfully.
	 */
	void vaultSessionInitialized();
	
	/**
	 * Method invoked when the vault session expires.
	 * 
	 * A new session will need to be created in order to interact with the vault.
	 */
	void vaultSessionExpired();

	/**
	 * This method gets called when an unexpected error has occurred.
	 * 
	 * @param err Error information.
	 */
	void vaultError(IXError err);

	/**
	 * This method gets called when authentication is required.
	 * 
	 * @param transactionId The transaction Id to be used.
	 */
	void vaultAuthenticationRequired(String transactionId);
	
	/**
	 * This method gets called when a device has finished activating.
	 * 
	 * @param code The activation code used by the device.
	 * @param userId The user Id.
	 */
	void vaultDeviceActivated(String code, String userId);

	/**
	 * This method gets called when a device was removed successfully.
	 * 
	 * @param deviceId The Id of the device to remove.
	 */
	void vaultDeviceRemoved(String deviceId);

	/**
	 * This method gets called when a delegate account was added successfully.
	 */
	void vaultDelegateAdded();

	
	/**
	 * This method gets called when a delegate account was removed successfully.
	 */
	void vaultDelegateRemoved();
	
	/**
	 * This method gets called when a vault event has occurred. A vault event is
	 * triggered when an item has been modified. An item can either be a folder
	 * or file.
	 * <p>
	 * 
	 * @param updatedFile The item that was changed.
	 */
	void vaultChanged(VaultItem updatedFile);
	
	/**
	 * This method gets called when a vault file has been successfully downloaded.
	 * 
	 * @param downloadedFile The item that was downloaded.
	 */
	void vaultFileDownloaded(VaultItem downloadedFile);

	/**
	 * This method gets called when a vault file has been successfully uploaded.
	 * 
	 * @param uploadedFile The item that was uploaded.
	 */
	void vaultFileUploaded(VaultItem uploadedFile);

	/**
	 * This method gets called when a vault file has been successfully opened.
	 *
	 * @param openedFile The item that was opened.
	 */
	void vaultFileOpen(VaultItem openedFile);


	/**
	 * This method gets called periodically to update the current progress of a transfer operation.
	 * 
	 * @param type The type of transfer operation.
	 * @param percentage The percentage of the transfer operation completed.
	 */
	void vaultTransferProgress(int type, double percentage);
	
	/**
	 * This method gets called when information about the vault account has been
	 * updated.
	 * <p>
	 * 
	 * @param vaultAccount The updated vault account information.
	 */
	void vaultAccountChanged(VaultAccount vaultAccount);
	
	/**
	 * This method gets called when a current vault session management action has
	 * been cancelled.
	 */
	void vaultCancelled();

	/**
	 * This method gets called when an alias has been successfully added as an add delegate operation.
	 */
	void vaultAddDelegateSuccess();
	
	/**
	 * This method gets called with the list of audit summaries.
	 */
	void vaultUserAuditSummaries(VaultUserAuditSummaries vaultUserAuditSummary);

	/**
	 * This method gets called when an update vault account profile operation requires authentication.
	 *
	 * @param transactionId The transaction Id.
	 */
	void vaultUpdateProfileAuthenticationRequired(String transactionId);

    /**
     * This method is called when signing in is required.
     *
     * @param primaryUserId The primary Id.
     * @param primaryUserAlias The primary alias.
     * @param delegateUserId The delegated Id.
     * @param delegateUserAlias The delegated alias.

     */
    void vaultSignInRequired(String primaryUserId, String primaryUserAlias, String delegateUserId, String delegateUserAlias);

	/**
	 * This method gets called when the shared reference has been removed.

	 * @param profileId The profile Id for the shared reference.
	 */
	void vaultRemoveSharedReference(String profileId);

	/**
	 * This method gets called when an event occurs which requires the user to sign-out from the vault.
	 */
	void vaultSignOut();

	/**
	 * This method gets called where an alias is selected to add a device to.
	 *
	 * @param primaryUserId The primary Id.
	 * @param primaryUserAlias The primary alias.
	 * @param delegateUserId The delegated Id.
	 * @param delegateUserAlias The delegated alias.
	 */
	void vaultSelectUserAddDevice(String primaryUserId, String primaryUserAlias, String delegateUserId, String delegateUserAlias);
	
}
