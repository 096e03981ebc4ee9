/*
 * Runs calls on the identity SDK that the app does not make and checks what comes back through the
 * Events listener. Each test builds one or more installs, most of them already enrolled, and
 * issues a call on the install's service or on a transaction. It then blocks in Events.await for
 * the named callback, which fails at once if a failure callback arrived instead. Helpers wrap the
 * round trips for device lists, pending transactions and created transactions, and compute RFC
 * 4226 HOTP values independently to check the SDK's time-based codes.
 */
package com.qualevik.identityx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandIns;

/**
 * The identity SDK's public calls the app itself doesn't make, each through IXService or
 * IXTransaction against the gateway stand-in, back through its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentitySdkTest {

	@Test
	public void refreshDevicesListsTheUsersDevices() throws Exception {
		Install owner = Install.enrolled();
		IXDevice device = devices(owner).get(0);
		assertEquals(IXService.getUniqueID(), device.getIdentifier());
		assertFalse(device.isBlocked());
		assertNotNull(device.getActivationDate());
	}

	@Test
	public void deviceCodeInitializesAnotherInstall() throws Exception {
		Install owner = Install.enrolled();
		owner.service.requestDeviceCode(owner.events);
		Object[] code = owner.events.await("deviceCodeReceived");
		byte[] qr = (byte[]) code[1];
		assertNotNull(BitmapFactory.decodeByteArray(qr, 0, qr.length));
		Install other = Install.fresh((String) code[0]);
		// Clearing user first means the final assertion can only pass if initializing with the
		// owner's device code binds this install to the owner's user.
		other.user = null;
		assertFalse(other.initialize((String) code[0]));
		assertEquals(owner.user, other.user);
	}

	@Test
	public void updateDeviceBlocksAndUnblocksAnotherDevice() throws Exception {
		Install owner = Install.enrolled();
		String first = IXService.getUniqueID();
		Install other = secondDevice(owner);
		IXDevice device = devices(other).get(0);
		assertEquals(first, device.getIdentifier());
		// The device is blocked and then unblocked, and each state is checked twice: on the device
		// the callback returns, and in a freshly fetched list.
		other.service.updateDevice(device, true, other.events);
		assertTrue(((IXDevice) other.events.await("deviceUpdated")[0]).isBlocked());
		assertTrue(devices(other).get(0).isBlocked());
		other.service.updateDevice(device, false, other.events);
		assertFalse(((IXDevice) other.events.await("deviceUpdated")[0]).isBlocked());
		assertFalse(devices(other).get(0).isBlocked());
	}

	/** TOTP reads Robolectric's clock here, which the test sets. */
	@Test
	@Config(instrumentedPackages = "com.qualevik.identityx.api.platform.TOTP")
	public void offlineKeysGiveTimeBasedCodes() throws Exception {
		Install.standInsOnFreePort();
		assertFalse(Install.fresh(Install.newCode()).service.hasOTPKeys());
		Install owner = Install.enrolled();
		assertTrue(owner.service.hasOTPKeys());
		owner.service.refreshOfflineKeys();
		owner.events.await("keyRefreshComplete");
		byte[] secret = Base64.getDecoder().decode(StandIns.start().gateway().profile(owner.user).offlineKey);
		byte[] key = concat(MessageDigest.getInstance("SHA-256").digest("T1".getBytes(StandardCharsets.UTF_8)), secret);
		// The reference HOTP gives RFC 4226's own value (appendix D, count 0).
		assertEquals("755224", hotp("12345678901234567890".getBytes(StandardCharsets.US_ASCII), 0));

		// At 1,000,000,005 seconds the 30-second step is 33,333,333 (33,333,333 × 30 =
		// 999,999,990), and 15 seconds of that step are used, so 15 remain, which is the TTL
		// asserted below.
		SystemClock.setCurrentTimeMillis(1_000_000_005_000L);
		IXTOTP totp = owner.service.getTOTP("T1");
		String code = totp.getOTP();
		assertEquals(hotp(key, 1_000_000_005L / 30), code);
		assertEquals(15, totp.getTTL());
		// Advancing exactly one step moves the counter to 33,333,334, so the code must change.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		assertEquals(hotp(key, 1_000_000_005L / 30 + 1), totp.getOTP());
		assertNotEquals(code, totp.getOTP());
	}

	@Test
	public void refreshProvidersListsTheServiceProvider() throws Exception {
		Install owner = Install.enrolled();
		owner.service.refreshProviders(owner.events);
		IXProvider provider = (IXProvider) ((Vector<?>) owner.events.await("providerListReceived")[0]).get(0);
		assertEquals("cloudvault", provider.getIdentifier());
		assertNotNull(provider.getName());
		assertNotNull(BitmapFactory.decodeByteArray(provider.getIcon(), 0, provider.getIcon().length));
	}

	@Test
	public void createdTransactionArrivesAndCanBeDeclined() throws Exception {
		Install owner = Install.enrolled();
		String id = UUID.randomUUID().toString();
		IXTransaction transaction = create(owner, id);
		assertFalse(transaction.isEnrollment());
		assertTrue(transaction.getPolicy().isPINRequired());
		// Declining is reported through transactionSucceeded; the refreshed pending list must then
		// no longer hold the id.
		transaction.decline(false, owner.events);
		owner.events.await("transactionSucceeded");
		assertNull(find(pending(owner), id));
	}

	@Test
	public void sponsorshipCodeIsValidated() throws Exception {
		Install owner = Install.enrolled();
		owner.service.requestDeviceCode(owner.events);
		String code = (String) owner.events.await("deviceCodeReceived")[0];
		IXTransaction sponsorship = sponsorship(pending(owner));
		// Prefixing "9" gives a code that differs from the one just issued, so the commit must
		// fail with IX_ERROR_SPONSOR. The same sponsorship object is then retried with the real
		// code.
		owner.submit(sponsorship, IXTransaction.IX_DATA_SPONSOR_CODE, "9" + code);
		sponsorship.commit(owner.events);
		assertEquals(IXTransaction.IX_ERROR_SPONSOR, ((IXError) owner.events.await("transactionFailed")[0]).getCode());
		owner.submit(sponsorship, IXTransaction.IX_DATA_SPONSOR_CODE, code);
		sponsorship.commit(owner.events);
		owner.events.await("transactionSucceeded");
	}

	@Test
	public void profileStatusRefusesAUserIdInUse() throws Exception {
		Install owner = Install.enrolled();
		Install other = Install.fresh(Install.newCode());
		other.user = null;
		other.initialize(null);
		IXTransaction enrollment = (IXTransaction) pending(other).get(0);
		assertTrue(enrollment.getRequiredActions().contains(IXTransaction.IX_DATA_USERID));
		IXDictionary data = new IXDictionary();
		data.put(IXTransaction.IX_DATA_USERID, owner.user);
		// Submitting the owner's user id is refused as already in use. The enrollment is then
		// completed with a fresh random id through Install.submit.
		enrollment.submit(data, other.events);
		assertEquals(IXTransaction.IX_ERROR_USER_EXIST, ((IXError) other.events.await("transactionFailed")[0]).getCode());
		other.submit(enrollment, IXTransaction.IX_DATA_USERID, UUID.randomUUID().toString());
	}

	@Test
	public void pendingTransactionsKeepTheirCompletedUrlsAcrossARestart() throws Exception {
		Install owner = Install.enrolled();
		// Requesting a device code leaves a sponsorship pending, so the restarted install should
		// see two entries: that sponsorship and the created transaction.
		owner.service.requestDeviceCode(owner.events);
		owner.events.await("deviceCodeReceived");
		String id = UUID.randomUUID().toString();
		create(owner, id);
		owner.service.addTransactionCompletedUrl(id, "http://shop.example/done");
		Install restarted = owner.restart();
		assertTrue(restarted.initialize(null));
		Vector<?> pending = pending(restarted);
		assertEquals(2, pending.size());
		assertEquals("http://shop.example/done", find(pending, id).getTransactionCompleteUrl());
		assertNotNull(sponsorship(pending));
	}

	// Helpers

	/** The user's devices, as refreshDevices delivers them. */
	@SuppressWarnings("unchecked")
	private static Vector<IXDevice> devices(Install install) {
		// Events.await removes the arguments it returns, so each call waits for a new
		// deviceListReceived rather than reusing an earlier list.
		install.service.refreshDevices(install.events);
		return (Vector<IXDevice>) install.events.await("deviceListReceived")[0];
	}

	/** Another install of the same user, enrolled with a device code the first one asked for. */
	private static Install secondDevice(Install owner) throws Exception {
		owner.service.requestDeviceCode(owner.events);
		String code = (String) owner.events.await("deviceCodeReceived")[0];
		Install other = Install.fresh(code);
		other.user = null;
		other.initialize(code);
		other.enroll(Install.PIN);
		return other;
	}

	private static IXTransaction create(Install install, String id) {
		install.service.createTransaction("cloudvault", "policy", id, "Pay the shop");
		IXTransaction transaction = (IXTransaction) install.events.await("transactionReceived")[0];
		assertEquals(id, transaction.getServiceProviderTransactionIdentifier());
		return transaction;
	}

	/** The user's pending transactions and sponsorships, as refreshTransactions delivers them. */
	private static Vector<?> pending(Install install) {
		// refreshTransactions reports its result twice: it returns true, and the list later
		// arrives through transactionListReceived, which Events stores as a copy.
		assertTrue(install.service.refreshTransactions());
		return (Vector<?>) install.events.await("transactionListReceived")[0];
	}

	/**
	 * Returns null when no entry carries the id; tests assert either on that null or on a field of
	 * the entry found.
	 */
	private static IXTransaction find(Vector<?> transactions, String id) {
		for (Object each : transactions) {
			if (id.equals(((IXTransaction) each).getServiceProviderTransactionIdentifier())) {
				return (IXTransaction) each;
			}
		}
		return null;
	}

	/**
	 * Picks the first entry whose policy marks it as a sponsorship request, or null if there is
	 * none.
	 */
	private static IXTransaction sponsorship(Vector<?> transactions) {
		for (Object each : transactions) {
			if (((IXTransaction) each).getPolicy().isSponsorshipRequest()) {
				return (IXTransaction) each;
			}
		}
		return null;
	}

	/** RFC 4226 HOTP (HMAC-SHA-1, dynamic truncation, 6 digits). */
	private static String hotp(byte[] key, long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		// ByteBuffer writes the counter as 8 big-endian bytes, which is the moving factor HOTP
		// expects.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		// The low nibble of the last byte of the 20-byte SHA-1 hash picks an offset from 0 to 15,
		// so offset + 3 stays within the hash.
		int offset = hash[19] & 0xf;
		// Masking the top bit with 0x7f keeps the 31-bit value non-negative, so the remainder
		// below is never negative.
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
				| (hash[offset + 3] & 0xff);
		// The %06d pattern zero-pads short values: a remainder of 1234 becomes "001234".
		return String.format("%06d", binary % 1000000);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// Lays a first and then b into one array; the offline-key test uses this to build the name
		// digest followed by the secret.
		byte[] both = new byte[a.length + b.length];
		System.arraycopy(a, 0, both, 0, a.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
