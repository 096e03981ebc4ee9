package com.qualevik.identityx.api;

import static org.junit.Assert.fail;

import com.qualevik.Host;
import com.qualevik.vaultx.api.VaultAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test listener for the identity SDK and the vault store: records each callback by name with its
 * arguments (they arrive on the SDK's worker threads) for a test to wait on.
 */
final class Events extends VaultAdapter implements IXServiceListener, IXTransactionListener, IXDeviceListener, IXProviderListener {

	private static final List<String> FAILURES = Arrays.asList("initializeFailed", "keyRefreshFailed", "transactionFailed",
			"deviceRequestFailed", "providerRequestFailed", "vaultError");

	private final Map<String, Object[]> seen = new ConcurrentHashMap<String, Object[]>();

	/** Waits for the callback and returns (and forgets) its arguments; fails at once on any other failure. */
	Object[] await(final String name) {
		Host.await(() -> seen.containsKey(name) || (!FAILURES.contains(name) && failure() != null), 20000);
		Object[] args = seen.remove(name);
		if (args == null) {
			fail(name + " did not come; " + (failure() != null ? failure() : "nothing failed"));
		}
		return args;
	}

	/** The error of a failure callback that came and was not awaited, or null. */
	private String failure() {
		for (String name : FAILURES) {
			Object[] args = seen.get(name);
			if (args != null) {
				return name + " " + Arrays.toString(args);
			}
		}
		return null;
	}

	private void on(String name, Object... args) {
		seen.put(name, args);
	}

	// IXServiceListener

	public void cancel() {
	}

	public void initializeComplete(String user, boolean profileExists) {
		on("initializeComplete", user, profileExists);
	}

	public void initializeFailed(IXError error) {
		on("initializeFailed", error);
	}

	public void keyRefreshComplete() {
		on("keyRefreshComplete");
	}

	public void keyRefreshFailed(IXError error) {
		on("keyRefreshFailed", error);
	}

	public void progress(String info) {
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void transactionListReceived(Vector transactions) {
		// The service keeps and later empties this Vector: keep a copy.
		on("transactionListReceived", new Vector(transactions));
	}

	public void transactionReceived(IXTransaction request) {
		on("transactionReceived", request);
	}

	// IXTransactionListener

	public void transactionFailed(IXTransaction request, IXError error) {
		on("transactionFailed", error);
	}

	public void transactionSubmitted(IXTransaction request) {
	}

	public void transactionSucceeded(IXTransaction request, IXResponse result) {
		on("transactionSucceeded", request, result);
	}

	// IXDeviceListener

	public void deviceCodeReceived(String code, byte[] qr) {
		on("deviceCodeReceived", code, qr);
	}

	@SuppressWarnings("rawtypes")
	public void deviceListReceived(Vector devices) {
		on("deviceListReceived", devices);
	}

	public void deviceRequestFailed(IXError error) {
		on("deviceRequestFailed", error);
	}

	public void deviceUpdated(IXDevice device) {
		on("deviceUpdated", device);
	}

	// IXProviderListener

	@SuppressWarnings("rawtypes")
	public void providerListReceived(Vector providers) {
		on("providerListReceived", providers);
	}

	public void providerRequestFailed(IXError error) {
		on("providerRequestFailed", error);
	}

	// VaultListener

	@Override
	public void vaultSessionInitialized() {
		on("vaultSessionInitialized");
	}

	@Override
	public void vaultError(IXError err) {
		on("vaultError", err);
	}

	@Override
	public void vaultAuthenticationRequired(String transactionId) {
		on("vaultAuthenticationRequired", transactionId);
	}

	@Override
	public void vaultDeviceActivated(String code, String userId) {
		on("vaultDeviceActivated", code, userId);
	}

	@Override
	public void vaultAddDelegateSuccess() {
		on("vaultAddDelegateSuccess");
	}
}
