package com.qualevik.identityx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qualevik.identityx.api.platform.CertificateManager;
import com.qualevik.vaultx.api.VaultAccount;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The identity services through the app's SDK and vault store: a new install's certificate and
 * enrollment policy, and the vault's "verify the user first" handshake with the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityServicesTest {

	/** The owner adds a device: the vault hands out a device code, as on the activation screen. */
	@Test
	public void deviceCodeInstallsACertificateAndBringsTheEnrollmentPolicy() throws Exception {
		Install owner = Install.enrolled();
		Install device = Install.fresh(owner.code);
		device.store().activate(new VaultAccount(owner.code, "Owner", device.user));
		Object[] activated = device.events.await("vaultDeviceActivated");
		device.user = (String) activated[1];
		String gateway = device.settings.getString("server");
		assertFalse(CertificateManager.isInstalled(device.app, null, gateway));

		assertFalse(device.initialize((String) activated[0]));
		assertEquals(owner.user, device.user);
		assertTrue(CertificateManager.isInstalled(device.app, null, gateway));
		X509KeyManager keys = (X509KeyManager) CertificateManager.getKeyManagers()[0];
		X509Certificate certificate = keys.getCertificateChain(keys.getClientAliases("RSA", null)[0])[0];
		assertEquals(2048, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
		device.service.refreshTransactions();
		IXTransaction enrollment = (IXTransaction) ((Vector<?>) device.events.await("transactionListReceived")[0]).get(0);
		assertTrue(enrollment.isEnrollment());
		assertEquals(activated[0], enrollment.getPolicy().getSponsorCode());
		assertTrue(enrollment.getRequiredActions().contains(IXTransaction.IX_DATA_PIN));
	}

	@Test
	public void unknownDeviceCodeIsRefused() throws Exception {
		Install device = Install.fresh(Install.newCode());
		device.service.initialize(device.user, device.settings.getString("server.auth"), device.settings.getString("server"), "x",
				device.events);
		assertEquals(242, ((IXError) device.events.await("initializeFailed")[0]).getCode());
	}

	@Test
	public void vaultCallGoesThroughOnceTheEnrolledPinVerifiesIt() throws Exception {
		Install owner = Install.enrolled();
		String transaction = addDelegate(owner);
		verify(owner, transaction, Install.PIN);
		owner.events.await("transactionSucceeded");
		owner.store().authenticated(transaction, true);
		owner.events.await("vaultAddDelegateSuccess");
	}

	@Test
	public void vaultCallStaysBlockedWithAnotherPin() throws Exception {
		Install owner = Install.enrolled();
		String transaction = addDelegate(owner);
		verify(owner, transaction, "654321");
		assertEquals(IXTransaction.IX_ERROR_COMMIT, ((IXError) owner.events.await("transactionFailed")[0]).getCode());
		// Even when the call is sent again, the vault asks for a verification again.
		owner.store().authenticated(transaction, true);
		assertNotEquals(transaction, owner.events.await("vaultAuthenticationRequired")[0]);
	}

	/** Asks the vault to add a delegate, which it answers with a transaction to verify first. */
	private static String addDelegate(Install owner) {
		owner.store().addDelegate("Friend");
		return (String) owner.events.await("vaultAuthenticationRequired")[0];
	}

	/** Verifies the user for the vault's transaction with a PIN, as the capture screens do. */
	private static void verify(Install install, String transactionId, String pin) throws Exception {
		IXTransaction transaction = install.service.getTransaction(transactionId, "cloudvault");
		assertFalse(transaction.isEnrollment());
		install.submit(transaction, IXTransaction.IX_DATA_PIN, pin);
		transaction.commit(install.events);
	}
}
