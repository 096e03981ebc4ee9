/*
 * Gives every VaultListener callback a no-op body, so events a subclass leaves alone, including
 * errors and authentication requests, are discarded without notice.
 */
package com.qualevik.vaultx.api;

import com.qualevik.identityx.api.IXError;
import com.qualevik.vaultx.api.businessobjects.VaultUserAuditSummaries;

/**
 * 
 * Empty implementation for {@linkplain VaultListener} which allows to override only specific methods.
 *
 */
public class VaultAdapter implements VaultListener {

	@Override
	public void vaultSessionInitialized() {
		
	}

	@Override
	public void vaultSessionExpired() {
		
	}

	/**
	 * The transaction id passed here is dropped. A subclass that must complete authentication has
	 * to override this to keep it.
	 */
	@Override
	public void vaultAuthenticationRequired(String transactionId) {
		

	}

	@Override
	public void vaultDeviceActivated(String code, String userId) {
		

	}

	@Override
	public void vaultDeviceRemoved(String deviceId) {
		

	}

	@Override
	public void vaultDelegateAdded() {
		
	}

	/**
	 * Change, download, upload and open events each pass the affected VaultItem, which is ignored
	 * here.
	 */
	@Override
	public void vaultChanged(VaultItem updatedFile) {
		

	}

	@Override
	public void vaultFileDownloaded(VaultItem downloadedFile) {
		

	}

	@Override
	public void vaultFileUploaded(VaultItem uploadedFile) {
		

	}

	@Override
	public void vaultFileOpen(VaultItem openedFile) {

	}
	
	@Override
	public void vaultTransferProgress(int type, double percentage) {
		

	}

	/**
	 * Errors reported to a listener built on this class are lost unless this method is overridden.
	 */
	@Override
	public void vaultError(IXError err) {
		
		
	}

	@Override
	public void vaultAccountChanged(VaultAccount vaultAccount) {
		

	}

	@Override
	public void vaultCancelled() {
		
	}

	@Override
	public void vaultAddDelegateSuccess() {
	}
	
	@Override
	public void vaultUserAuditSummaries(VaultUserAuditSummaries vaultUserAuditSummary) {
		
	}

	@Override
	public void vaultUpdateProfileAuthenticationRequired(String transactionId) {
		
	}

	@Override
	public void vaultDelegateRemoved() {
	}

	/**
	 * Sign-in and add-device selection both receive primary and delegate id and alias pairs, all
	 * ignored here.
	 */
	@Override
	public void vaultSignInRequired(String primaryUserId, String primaryUserAlias,
			String delegateUserId, String delegateUserAlias) {
		
	}

	@Override
	public void vaultRemoveSharedReference(String profileId) {
		
	}
	
	@Override
	public void vaultSignOut() {
		
	}

	@Override
	public void vaultSelectUserAddDevice(String primaryUserId, String primaryUserAlias,
										 String delegateUserId, String delegateUserAlias) {

	}
}
