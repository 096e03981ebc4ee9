/*
 * Creates one VaultStoreImpl from the application context on the first call and caches it in a
 * static field. Later calls return that same store and ignore the context they are given.
 */
package com.qualevik.identityx.model;

import android.content.Context;

import com.qualevik.identityx.model.impl.VaultStoreImpl;
import com.qualevik.identityx.model.mock.VaultStoreMock;
import com.qualevik.vaultx.api.VaultStore;

public class VaultStoreFactory
{
    private static VaultStore realVaultStore = null;
    private static VaultStore vaultStore = new VaultStoreMock();

    public static VaultStore getVaultStore(Context context)
    {
        if(realVaultStore == null)
        {
            realVaultStore = new VaultStoreImpl(context.getApplicationContext());
            return realVaultStore;
        }

        return realVaultStore;
    }
}
