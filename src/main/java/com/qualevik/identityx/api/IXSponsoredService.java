package com.qualevik.identityx.api;

/**
 * A service for a sponsored service provider.
 * <p>
 * Note that the key manager for a sponsored service provider is set by the application.
 */
public class IXSponsoredService extends IXService{

	/** The key for the key manager URL in the service provider's settings. */
	protected static final String KEY_MANAGER = "identityx.keymanager";

	/**
	 * Creates an IdentityX service provider for a sponsored service.
	 * @param context The application context.
	 */
	public IXSponsoredService(Object context) {
		super(context);
	}

	/**
	 * Obtains the stored key manager URL.
	 * @return The URL.
	 */
	public String getKeyManager() {
		// Returns the value stored under KEY_MANAGER by setKeyManager.
		return readSetting(KEY_MANAGER);
	}

	/**
	 * Initializes the service provider facility with a device code and the stored key manager.
	 *
	 * @param deviceCode Device code.
	 */
	public void initialize(String deviceCode) {
		// Uses the stored key manager and the listener already held by the base service. Call
		// setKeyManager first when no URL is stored yet.
		initialize(deviceCode, getKeyManager(), super.listener);
	}

	/**
	 * Initializes the service provider facility with the current user and the stored key manager.
	 *
	 * @param checkStatus Whether to request the device status.
	 */
	public void initialize(boolean checkStatus) {
		// Passes getUser() as the user name, where the method above passes no user.
		initialize(getUser(), getKeyManager(), checkStatus, super.listener);
	}

	/**
	 * An optional operation for updating the key manager URL.
	 * @param url The key manager URL.
	 */
	public void setKeyManager(String url) {
		writeSetting(KEY_MANAGER, url);
	}

}
