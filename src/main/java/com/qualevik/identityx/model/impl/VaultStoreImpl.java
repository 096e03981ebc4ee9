/*
 * Builds the cloud vault store from the configured server address, the database cache and the S3
 * transfer.
 */
package com.qualevik.identityx.model.impl;

import android.content.Context;

import com.qualevik.Settings;
import com.qualevik.vaultx.api.CloudVaultStore;

public class VaultStoreImpl extends CloudVaultStore
{
	public VaultStoreImpl(Context context)
	{
		super(Settings.getString(context, "server.vault"), new VaultStoreCache(context), new S3());
	}
}
