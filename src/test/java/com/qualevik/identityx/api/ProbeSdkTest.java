package com.qualevik.identityx.api;

import java.security.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeSdkTest {
	@Test
	public void probe() throws Exception {
		for (Provider p : Security.getProviders()) System.out.println("P " + p.getName() + " " + p.getClass().getClassLoader());
		try { KeyStore ks = KeyStore.getInstance("BKS"); ks.load(null, null); System.out.println("BKS ok " + ks.getProvider()); } catch (Exception e) { System.out.println("BKS " + e); }
		KeyStore ks = KeyStore.getInstance("PKCS12"); ks.load(null, null);
		try { ks.setEntry("a", new KeyStore.SecretKeyEntry(new javax.crypto.spec.SecretKeySpec(new byte[20], "DAON")), new KeyStore.PasswordProtection("x".toCharArray())); System.out.println("p12 ok"); } catch (Exception e) { System.out.println("p12 " + e); }
	}
}
