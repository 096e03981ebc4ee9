/*
 * Stores and retrieves one OTP secret in a keystore file in the app's private storage. install
 * decodes a Base64 secret and saves it under a fixed alias, and getKey reads it back as raw bytes.
 * The entry password is Device.getDeviceLockedUniqueID, so Device's context and prefix must be the
 * same for both calls or the key cannot be recovered.
 */
package com.qualevik.identityx.api.platform;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

public class OTPKeysManager
{
	private final static String KEYSTORE = "daon.keystore";
	private final static String ALIAS_SECRET = "daon.otp";
	private final static String ALGORITHM = "DAON";
	
	/**
	 * Returns null when ctx is null, the file is missing or any step throws; the keystore file
	 * itself is loaded with no password.
	 */
	public static byte[] getKey(Object ctx)
	{
		byte[] result = null;
		if(ctx != null)
		{
			try
			{
		        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        Context context = (Context)ctx;
	    	    keyStore.load(context.openFileInput(KEYSTORE), null);
	    		SecretKeySpec key = (SecretKeySpec) keyStore.getKey(ALIAS_SECRET, Device.getDeviceLockedUniqueID().toCharArray());
		        result = key.getEncoded();
			}
			catch (Exception e)
			{
			    Log.d("IdentityX", "Exception: " + e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Rejects null or empty input and returns true only after the keystore has been written.
	 */
	public static boolean install(Object ctx, String keyBase64)
	{
		boolean result = false;

		if((keyBase64 != null) && !("".equals(keyBase64)))
		{
			if(ctx != null)
			{
				try
				{
					byte[] secret = Base64.decode(keyBase64);
					if(secret != null)
					{
						Context context = (Context)ctx;
						SecretKeySpec key = new SecretKeySpec(secret, ALGORITHM);
					    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					    // A null stream, meaning no file yet, makes load start an empty keystore,
					    // so the first install creates the file.
					    keyStore.load(getInputStream(context), null);
					    
					    KeyStore.SecretKeyEntry keyStoreEntry = new KeyStore.SecretKeyEntry(key);
			    		// An existing entry under the alias is replaced.
			    		keyStore.setEntry(ALIAS_SECRET, keyStoreEntry, new KeyStore.PasswordProtection(Device.getDeviceLockedUniqueID().toCharArray()));
					    keyStore.store(context.openFileOutput(KEYSTORE, Context.MODE_PRIVATE), null);
					    
					    result  = true;
					}
				}
				catch (Exception e)
				{
				    Log.d("IdentityX", "Exception: " + e.getMessage());
				}
			}
			
		}
		return result;
	}

	// Returns null when no keystore file exists yet
	private static FileInputStream getInputStream(Context context)
	{
		FileInputStream result = null;
		
		try
		{
			result = context.openFileInput(KEYSTORE);
		}
		catch (FileNotFoundException e)
		{
		}
		
		return result;
	}
	
	
}
