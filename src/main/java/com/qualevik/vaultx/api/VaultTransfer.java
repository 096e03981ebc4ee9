/*
 * Declares upload and download of a vault item between a local path and a URL using a key, with
 * progress and results sent to a VaultTransferListener. It also declares hashing and string encode
 * and decode helpers.
 */
package com.qualevik.vaultx.api;

/**
 * Upload/Download manager of vault files. 
 */
public interface VaultTransfer {
	public static final int UPLOAD = 0;
	public static final int DOWNLOAD = 1;
	public static final int ENCRYPTION = 2;
	public static final int DECRYPTION = 3;
	
	/**
	 * Cancel current transfer
	 */
	 void cancel();

	void upload(VaultItem item, String key, String url, String localPath, VaultTransferListener listener);
	
	void download(VaultItem item, String key, String url, String localPath, VaultTransferListener listener);
		
	String getHash(String localpath);
	
	String encode(String value);

	String decode(String value);
		
}
