package com.qualevik.identityx.api;

import com.qualevik.identityx.api.network.Request;
import com.qualevik.identityx.api.network.RequestFactory;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.network.RequestManager;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.platform.CertificateManager;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.platform.OTPKeysManager;
import com.qualevik.identityx.api.platform.speech.SpeechRecognizer;
import com.qualevik.identityx.api.util.Log;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the primary entry point to access core IdentityX services and is the primary point 
 * of integration between IdentityX functionality and your mobile application. 
 * 
 * <p>Before accessing other IdentityX services, it must be initialized with a reference 
 * to the IdentityX key manager URL.</p>
 * 
 */
public class IXService {
	/**
	 * Connection error.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_NETWORK = -1;
	/**
	 * Response error.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_SERVICE = 1;
	/**
	 * Response error.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_REQUEST = 2;
	/**
	 * Offline token error code.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_OTP = 3;
	/**
	 * Offline token error code.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_OTP_INSTALL = 4;
	/**
	 * Certificate error code.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_CERTIFICATE = 5;
	/**
	 * Certificate error code.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_CERTIFICATE_DOWNLOAD = 6;
	/**
	 * Certificate error code.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_CERTIFICATE_INSTALL = 7;
	/**
	 * Error code for restricted service.
	 * 
	 * @see IXError#getCode()
	 */
	public static final int IX_ERROR_NOT_SUPPORTED = 8;
	
	// IdentityX Service Versions
	/** 
	  * Returns the service version for the IdentityX V1.3 service. This is a returned value for  
	  * the getServiceVersion method.
	 * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_1_3 = "V1_3";
	/** 
	  * Returns the service version for the IdentityX V1.4 service. This is a returned value for  
	  * the getServiceVersion method.
	 * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_1_4 = "V1_4";
	/** 
	  * Returns the service version for the IdentityX V1.5 service. This is a returned value for  
	  * the getServiceVersion method.
	 * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_1_5 = "V1_5";
	/** 
	  * Returns the service version for the IdentityX V2 service. This is a returned value for  
	  * the getServiceVersion method.
	 * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_2_0 = "V2_0";
	/** 
	  * Returns the service version for the IdentityX V2 service. This is a returned value for  
	  * the getServiceVersion method.
	 * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_2_1 = "V2_1";
	/** 
	  * Returns the service version for the IdentityX V2.2 service. This is a returned value for  
	  * the getServiceVersion method.
	  * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_2_2 = "V2_2";
	/** 
	  * Returns the service version for the IdentityX V2.3 service. This is a returned value for  
	  * the getServiceVersion method.
	  * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_2_3 = "V2_3";
	/** 
	  * Returns the service version for the IdentityX V3.0 service. This is a returned value for  
	  * the getServiceVersion method.
	  * 
	  * @see #getServiceVersion()
	  */
	public static final String IX_VERSION_3_0 = "V3_0";
	/** 
	  * Setting key for the key manager URL. 
	  * 
	  * @see #writeSetting(String, String)
	  */
	public static final String IX_SETTING_KEYMANAGER = "identityx.keymanager";
	/** 
	  * Setting key for the device gateway URL. 
	  * 
	  * @see #writeSetting(String, String)
	  */
	public static final String IX_SETTING_DEVICEGATEWAY = "identityx.devicegateway";
	
	private static final String VERSION = "3.0.0.0";

	/**
	 * One shared generator serves all transaction identifiers.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * These flags are static and so are shared with every request thread; cancel() resets the
	 * three busy flags.
	 */
	private static IXService instance = null;
	private static boolean refreshingTransactions = false;
	private static boolean refreshingKeys = false;
	private static boolean initializing = false;
	private static boolean deviceLockedUniqueId = false;
	
	private String serviceVersion = IX_VERSION_3_0;
	private String user = "";
	private boolean bound = false;
	private boolean initialized = false;
	private boolean sponsorships = true;
	private IXTracker tracker = null;
	private IXPolicy enrollmentPolicy = null;
	private Vector transactions = new Vector();
	
	private RequestFactory factory;
	private CertificateManager certificateManager = new CertificateManager();

	private Object context = null;
	
	private boolean debug = false;
	private boolean delegate = false;
	private Hashtable urlTable = null;
	private IXCapabilities capabilities = new IXCapabilities();
	
	protected IXServiceListener listener;
	
	private static String customString1 = "";
	private boolean closeHttpConnectionAfterRequest = false;
	
	/**
	 * The constructor returns a new instance of IXService.<br>
	 * This method is accessible via the getInstance method.
	 *  
	 * @param context Platform context.
	 * @see #getInstance(Object)
	 */
	protected IXService(Object context) {
		this.context = context;
		// The context is set on Device before the stored URL table is read. If the read fails,
		// urlTable stays null and the completed-URL methods do nothing.
		Device.setContext(this.context);
		try {
			urlTable = Device.read();
		} catch (Exception e) {
			Log.error(e.getMessage());
		} catch (Error e) {
			Log.error(e.getMessage());
		}
	}
	
	/**
	 * Any failure here ends in IX_ERROR_CERTIFICATE_DOWNLOAD: no manager, no factory, no CSR, no
	 * request, or an exception.
	 */
	private void addCertificateRequest(String devicecode) {
		RequestManager requestManager = RequestManager.getInstance();
		if(requestManager != null && factory != null) {
			try {
				byte[] csr = certificateManager.createRequest();
				if(csr != null) {
					Request request = factory.newCertificateRequest(csr,devicecode);
					if(request != null) {
						if(listener != null)
							listener.progress("Installing certificate...");
						requestManager.addRequest(request, new CertificateRequestListener(devicecode));
						return;
					}
				}
			} catch(Exception e) {
				Log.exception(e,true);
			}
		}
		initializing = false;
		if(listener != null) {
			listener.initializeFailed(new IXError(IX_ERROR_CERTIFICATE_DOWNLOAD,"Unable to download certificate"));
		}
	}
	
	/**
	 * Returns the thread running the request, or null when there is no manager or factory. Every
	 * such failure is reported as initializeFailed with IX_ERROR_REQUEST, whatever the action.
	 */
	private Thread addRequest(int action,IXBiometrics info,RequestListener listener) {
		RequestManager requestManager = RequestManager.getInstance();
		if(requestManager != null && factory != null) {
			Request request = factory.newRequest(action,info);
			if(request != null) {
				return requestManager.addRequest(request,listener);
			}
		}
		if(this.listener != null) {
			this.listener.initializeFailed(new IXError(IX_ERROR_REQUEST,""));
		}
		return null;
	}
	
	private void checkDeviceStatusRequest(String devicecode) {
		// Enrollment is cleared before asking, so isEnrolled is false until the status response
		// arrives.
		bound = false;
		if(this.listener != null)
			listener.progress("Getting status...");
		IXBiometrics info = new IXBiometrics(getUser());
		if(devicecode != null)
			info.setAuthenticationCode(devicecode);
		addRequest(RequestFactory.GET_DEVICE_STATUS,info,new DeviceStatusRequestListener(devicecode));
	}

	private String getCertificateUsername() {
		
		// Certificates and unique IDs are tied to the named user only in delegate mode; null
		// selects the default entry.
		return isDelegateUser() ? getUser() : null;
	}
	
	/**
	 * Returns the custom user settings string previously set by a call to setCustomString1(String).
	 * 
	 * @return Custom string for user settings.
	 * @see #setCustomString1(String)
	 */
	public static String getCustomString1() {
		return customString1;
	}
	
	/**
	 * Returns a singleton instance of IXService.
	 * 
	 * @return IXService reference.
	 */
	public static IXService getInstance() {
		// The instance is created lazily on first use. The context given to the first call wins
		// and later contexts are ignored.
		if(instance == null) {
			instance = new IXService(null);
		}
		return instance;
	}
	
	/**
	 * Returns a singleton instance of IXService.
	 * 
	 * @param context Platform context.
	 * @return IXService reference.
	 */
	public static IXService getInstance(Object context) {
		
		// Same rule as getInstance(): a context passed after the instance exists has no effect.
		if(instance == null) {
			instance = new IXService(context);
		}
		return instance;
	}
	
	/**
	 * Returns the device unique identifier for the current user with a certificate or 
	 * for default user otherwise.
	 * 
	 * @return Device unique identifier.
	 * 
	 * @see Device#getUniqueID(String)
	 */
	public static String getUniqueID() {
		Log.debug("Unique ID Device Locked: " + deviceLockedUniqueId);	
		// Unless device-locked mode is on, this dereferences the singleton, so getInstance must
		// have been called first. Nothing shown turns device-locked mode off once set.
		return deviceLockedUniqueId ? Device.getDeviceLockedUniqueID() : Device.getUniqueID(instance.getCertificateUsername());
	}
	
	/**
	 * Returns the IdentityX client API version. 
	 * 
	 * @return API version.
	 */
	public static String getVersion() {
		
		return(VERSION);
	}
	
	private void initialize(final String username,final String keyManagerUrl,final String deviceGatewayUrl,final String devicecode,IXServiceListener listener,final boolean checkStatus) {

		// A call made while another initialization is running is dropped with no callback. The
		// flag is static and is cleared only by a successful status response, by cancel(), or by
		// the no-status branch below, or by a certificate failure.
		if(!initializing) {
			// The user is set before the worker thread starts, so getCertificateUsername inside
			// the thread already sees the new user when delegate mode is on.
			user = (username == null) ? "" : username;
			this.listener = listener;
			initialized = false;
			initializing = true;
			
			// A new factory replaces the old one on every initialize. Until the first initialize,
			// factory is null, so addRequest reports IX_ERROR_REQUEST and removeCertificate
			// dereferences null.
			factory = RequestFactory.newInstance(RequestFactory.PROTOCOL_SOAP);
			factory.setAuthenticationGateway(keyManagerUrl);		
			factory.setDeviceGateway(deviceGatewayUrl);
			
			new Thread(new Runnable() {
				public void run() {
					SpeechRecognizer.install(context,false);
					boolean installed = CertificateManager.isInstalled(context,getCertificateUsername(),deviceGatewayUrl);
					if(checkStatus) {
						// A certificate is requested only when a non-empty key manager URL is
						// given and none is installed for this user and gateway. Otherwise the
						// status request goes out directly, and a null gateway is only logged.
						if (keyManagerUrl != null && !"".equals(keyManagerUrl) && !installed) {
							addCertificateRequest(devicecode);
						} else {
							if (deviceGatewayUrl == null) {
								Log.error("Device Gateway is null");
							}
							checkDeviceStatusRequest(devicecode);
						}
					} else {
						// Without a status check, the service is marked initialized and enrolled
						// with no server call. A missing network is reported with code -1
						// (IX_ERROR_NETWORK), but initialized and bound stay true.
						initializing = false;
						initialized = true;
						bound = true;
						
						if(IXService.this.listener != null) {
							if(!Device.isNetworkAvailable()) {
								IXService.this.listener.initializeFailed(new IXError(IX_ERROR_NETWORK,"No network"));
							} else {
								IXService.this.listener.initializeComplete(getUser(),bound);
							}
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Adds a service provider by requesting the device status with the given authentication code.
	 * The resulting transaction is passed to the listener's transactionReceived callback.
	 *   
	 * @param devicecode Authentication code.
	 */
	public void addProvider(String devicecode) {
		
		IXBiometrics info = new IXBiometrics(getUser());
		info.setAuthenticationCode(devicecode);
		
		addRequest(RequestFactory.GET_DEVICE_STATUS,info,new DeviceStatusRequestListener(devicecode,true));
	}	
	
	/**
	 * Creates a transaction locally. 
	 * 
	 * @param transaction Transaction object.
	 */
	public void addTransaction(IXTransaction transaction) {
		
		transactions.addElement(transaction);
		// The listener receives the whole list, not just the added transaction.
		if(listener != null)
			listener.transactionListReceived(transactions);
	}
	
	/**
	 * Add the transaction completed URL for a specific transaction ID.
	 * 
	 * @param providerTransactionId The service provider transaction ID.
	 * @param completedUrl The URL to call on completion
	 */
	public void addTransactionCompletedUrl(String providerTransactionId, String completedUrl) {
		try {
			if (urlTable != null) {
				// Hashtable rejects a null key or value; the exception is caught and logged, and
				// nothing is stored. The whole table is persisted on each change.
				urlTable.put(providerTransactionId, completedUrl);
				Device.write(urlTable);
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
		} 
	}
	
	/**
	 * Cancel any pending RestClient API requests.
	 */
	public void cancel() {
		Log.info("Cancel All Requests");
		RequestManager requestManager = RequestManager.getInstance();
		if(requestManager != null) {
			requestManager.cancel();
		}
		initializing = false;
		refreshingTransactions = false;
		refreshingKeys = false;
		if (listener != null) {
			listener.cancel();
		}
	}
	
	/**
	 * Initiates a device status request for the current user. 
	 * 
	 * @param listener Listener receiving the request callbacks.
	 * @see IXService#initialize(String, String, IXServiceListener)
	 */
	public void checkDeviceStatus(RequestListener listener) {
		
		IXBiometrics info = new IXBiometrics(getUser());
		addRequest(RequestFactory.GET_DEVICE_STATUS,info,listener);
	}
	
	/**
	 * Generates a transaction object from the given policy. When the policy requires identity 
	 * verification, the service provider identifier and a random transaction identifier are set.
	 * 
	 * @param policy Policy object.
	 * @param spName Service provider name.
	 * @param transdesc Transaction description.
	 * @param statement Authentication statement.
	 * @return Transaction object.
	 */
	public IXTransaction createTransaction(IXPolicy policy, String spName, String transdesc, String statement) {
		policy.setServiceProviderName(spName);
		policy.setTransactionDescription(transdesc);
		
		if (policy.isVerifyIdentity()) {
			policy.setServiceProviderIdentifier(spName);
			// The ID is a decimal int and may be negative, e.g. "-1804289383". It is random, not
			// checked for uniqueness.
			policy.setServiceProviderTransactionIdentifier("" + random.nextInt());
		}
		
		if (policy.isUpdateProfile()) {
		}
		return new IXTransaction(new IXBiometrics(getUser()),policy,factory,context);
	}
	
	/**
	 * Requests a remote transaction. The matching transaction, or null if none matches, 
	 * is passed to the listener's transactionReceived callback.
	 * 
	 * @param spid  Service provider ID.
	 * @param policyid Policy ID. 
	 * @param tid Transaction ID.
	 * @param desc Transaction description.
	 */
	public void createTransaction(String spid, String policyid, String tid, String desc) {
		IXBiometrics info = new IXBiometrics(getUser());
		info.setTransactionID(tid);
		info.setProviderID(spid);
		info.setPolicyID(policyid);
		addRequest(RequestFactory.INIT_TRANSACTION,info,new CreateTransactionRequestListener(tid));
	}
	
	/**
	 * Sets whether sponsorships are requested when refreshing transactions. 
	 * 
	 * @param enable Whether to enable.
	 */
	public void enableSponsorShips(boolean enable) {
		
		sponsorships = enable;
	}
	
	/**
	 * Returns the IdentityX service capabilities. This is an IXCapabilities 
	 * object.
	 * 
	 * @return Capabilities framework service.
   * @see IXCapabilities
	 */
	public IXCapabilities getCapabilities() {
		
		return capabilities;
	}
	
	/**
	 * Returns the IdentityX client API service version.
	 * 
	 * @return Service version.
	 */
	public String getServiceVersion() {
		
		return(serviceVersion);
	}
	
	/**
	 * Generates a One-time Password for offline authentication.
	 * 
	 * @param tid Service provider transaction ID.
	 * @return One-time password, or null if no offline key exists.
	 */
	public IXTOTP getTOTP(String tid) {
		byte[] secret = OTPKeysManager.getKey(context);
		IXTOTP totp;
		if (secret == null) {
			Log.error("TOTP: No secret.");
			totp = null;
		} else {
			totp = new IXTOTP(tid,secret);
		}
		return(totp);		
	}
	
	/**
	 * Returns the referenced IXTracker instance.
	 * 
	 * @return Tracker object.
	 */
	public IXTracker getTracker() {
		
		return tracker;
	}
	
	/**
	 * Returns a specified transaction object for authentication and display to 
	 * the end user. 
	 * 
	 * @param tid Transaction ID.
	 * @param providerId Service provider ID.
	 * @return Transaction instance. 
	 * 
	 * @exception Exception for failed requests.
	 */
	public IXTransaction getTransaction(String tid,String providerId) throws Exception {
		IXTransaction transaction = null;
		TransactionByIdRequestHandler handler = new TransactionByIdRequestHandler();
		IXBiometrics info = new IXBiometrics(getUser());
		info.setTransactionID(tid);
		info.setProviderID(providerId);
		Thread thread = addRequest(RequestFactory.GET_TRANSACTION_BYID,info,handler);
		// Blocks the caller until the request thread ends; it must not be called on a thread that
		// request callbacks need.
		if(thread != null)
			thread.join();
		if(!RequestManager.isCancelled(thread)) {
			IXError error = handler.getError();
			if(error == null) {
				transaction = handler.getTransaction();
			}
			else {
				// The exception message is the error code as a decimal string, e.g. "-1" for a
				// network error.
				throw new Exception(String.valueOf(error.getCode()));
			}
		}
		// Null when the request was cancelled or the response had no transactions.
		return transaction;
	}
	
	/**
	 * Returns the user configured by the initialize method.
	 * 
	 * @return User.
	 * @see #initialize(String, String, IXServiceListener)
	 */
	public String getUser() {
		
		return(user);
	}
	
	/**
	 * Returns whether or not an offline TOTP secret key exists.
	 * 
	 * @return True if an offline key exists, false otherwise.
	 */
	public boolean hasOTPKeys() {
		
		return OTPKeysManager.getKey(context) != null;
	}
	
	/**
	 * Initializes with a device code. The identity.keymanager setting is overwritten by 
	 * the supplied keyManagerUrl, and the device gateway is read from the stored settings.
	 * 
	 * @param deviceCode Device code.
	 * @param keyManagerUrl Key manager URL.
	 * @param listener Listener object.
	 * 
	 * @see #setDeviceLockedUniqueId(String)
	 */
	public void initialize(String deviceCode, String keyManagerUrl, IXServiceListener listener) {

		// The key manager URL is persisted before initializing. The user name is null here, so it
		// becomes "".
		writeSetting(IX_SETTING_KEYMANAGER, keyManagerUrl);
		
		String deviceGateway = readSetting(IX_SETTING_DEVICEGATEWAY);
		initialize(null, keyManagerUrl, deviceGateway, deviceCode, listener, true);
	}
	
	/**
	 * Initializes the service for the named user and checks the device status.
	 *
	 * @param username Company user name.
	 * @param keyManagerUrl URL for the key manager service.
	 * @param deviceGatewayUrl Location for the device gateway service.
	 * @param listener Listener that implements IXServiceListener. 
	 */
	public void initialize(String username, String keyManagerUrl, String deviceGatewayUrl, IXServiceListener listener) {
		
		initialize(username,keyManagerUrl,deviceGatewayUrl,listener,true);
	}
	
	/**
	 * Initializes the client SDK and supports configuration by setting a check status flag.
	 * 
	 * @param username Username signed in to the client app. An empty user name is used if this is null.
	 * @param keyManagerUrl An URL reference to the key manager service.
	 * @param deviceGatewayUrl An URL reference to the device gateway service.
	 * @param listener Listener that implements IXServiceListener. 
	 * @param checkStatus True to request the device status, false to complete initialization as enrolled without it.
	 */
	public void initialize(String username, String keyManagerUrl, String deviceGatewayUrl, IXServiceListener listener, boolean checkStatus) {
		
		initialize(username,keyManagerUrl,deviceGatewayUrl,null,listener,checkStatus);
	}
	
	/**
	 * Initializes with a device gateway and device code. The subsequent call back is 
	 * to the {@link IXServiceListener#initializeComplete(String, boolean) initializeComplete} or {@link 
	 * IXServiceListener#initializeFailed(IXError) initializeFailed} callback methods if the enrollment 
	 * request fails.
	 * 
	 * @param username Company user name.
	 * @param keyManagerUrl URL for the key manager service.
	 * @param deviceGatewayUrl Location for the device gateway service.
	 * @param devicecode One-time provided code.
	 * @param listener Listener that implements IXServiceListener.
	 */
	public void initialize(String username, String keyManagerUrl, String deviceGatewayUrl, String devicecode, IXServiceListener listener) {
		
		initialize(username,keyManagerUrl,deviceGatewayUrl,devicecode,listener,true);
	}
	
	/**
	 * Initializes using the key manager and device gateway URLs from the stored settings.
	 * The subsequent call back is to the initializeComplete or initializeFailed callback methods 
	 * if the enrollment request fails.
	 * 
	 * @param username Company user name.
	 * @param checkStatus Whether to request the device status.
	 * @param listener Listener that implements IXServiceListener.
	 * @see #setDeviceLockedUniqueId(String)	
	 */
	public void initialize(String username, boolean checkStatus, IXServiceListener listener) {

		String keyManagerUrl = readSetting(IX_SETTING_KEYMANAGER);
		String deviceGateway = readSetting(IX_SETTING_DEVICEGATEWAY);
		initialize(username, keyManagerUrl, deviceGateway, null, listener, checkStatus);
	}
	
	/**
	 * Initializes using the device gateway URL from the stored settings.
	 * 
	 * @param username Company user name.
	 * @param keyManagerUrl URL for the key manager service.
	 * @param checkStatus Whether to request the device status.
	 * @param listener Listener that implements IXServiceListener.
	 */
	public void initialize(String username, String keyManagerUrl, boolean checkStatus, IXServiceListener listener) {
		
		String deviceGateway = readSetting(IXService.IX_SETTING_DEVICEGATEWAY);
		initialize(username,keyManagerUrl,deviceGateway,null,listener,checkStatus);
	}
	
	/**
	 * Flag for closing the HTTP connection after the request is finished.
	 * 
	 * @return Whether HTTP connections are closed after each request.
	 */
	public boolean isCloseHttpConnectionAfterRequest() {
		
		return closeHttpConnectionAfterRequest;
	}
	
	/**
	 * Returns the debug mode flag.
	 * 
	 * @return Whether in debug mode.
	 */
	public boolean isDebugMode() {
		
		return debug;
	}
	
	/**
	 * Flag for delegate user type.
	 * 
	 * @return Whether or not the user is a delegate user.
	 */
	public boolean isDelegateUser() {
		
		return delegate;
	}
	
	/**
	 * Flag for enrolled transaction.
	 * 
	 * @return Whether or not the user is enrolled.
	 */
	public boolean isEnrolled() {
		
		return bound;
	}
	
	/**
	 * Flag for initialized transaction.
	 * 
	 * @return Whether initialized.
	 */
	public boolean isInitialized() {
		
		return initialized;
	}
	
	/**
	 * Flag for enrollment device status for the current user.
	 * 
	 * @return Whether or not the user is in new device enrollment status.
	 */
	public boolean isNewDeviceEnrollment() {
		
		// The add-device flag on enrollmentPolicy is set only by the initialization status response.
		return !bound && enrollmentPolicy != null && enrollmentPolicy.isAddDevice();
	}
	
	/**
	 * Returns a setting for a given key.
	 * 
	 * @param key The name of the key to return.
	 * @return The value associated with the settings key.
	 */
	protected String readSetting(String key) {
		
		String value = null;
		try {
			// A stored value that is not a String throws ClassCastException, which is caught, so
			// null is returned.
			value = (String)Device.read(key);
		} catch (Exception e) {
			Log.error(e.getMessage());
		}
		return(value);
	}
	
	/**
	 * Refreshes the list of user specific devices.
	 * 
	 * @param listener Callback for devices in response to this device request.
	 */
	public void refreshDevices(IXDeviceListener listener) {
		
		IXBiometrics info = new IXBiometrics(getUser());
		addRequest(RequestFactory.GET_DEVICES,info,new DeviceListRequestListener(listener));
	}
	
	/**
	 * Refreshes offline keys, forcing the refresh. 
	 */
	public void refreshOfflineKeys() {
		
		refreshOfflineKeys(true);
	}
	
	/**
	 * Refreshes offline keys.
	 * 
	 * @param force Whether to refresh even if keys already exist. 
	 */
	public void refreshOfflineKeys(final boolean force) {

		if(!refreshingKeys) {
			refreshingKeys = true;
		
			new Thread(new Runnable() {
				public void run() {
					// With force false, nothing is requested when a key already exists. The busy
					// flag is set before the check, cleared here when no request is sent, and
					// otherwise by RefreshKeysRequestListener or cancel().
					if(force || !hasOTPKeys()) {
						IXBiometrics info = new IXBiometrics(getUser());
						addRequest(RequestFactory.GET_KEYS,info,new RefreshKeysRequestListener());
					} else {
						refreshingKeys = false;
					}
				}
			}).start();
		}
	}
	
	/**
	 * Refreshes the list of service providers for this user.
	 * 
	 * @param listener Callback for service providers in response to this provider request.
	 */
	public void refreshProviders(IXProviderListener listener) {
		
		IXBiometrics info = new IXBiometrics(getUser());
		addRequest(RequestFactory.GET_PROVIDERS,info,new ProviderListRequestListener(listener));
	}
	
	/**
	 * Refreshes the list of transactions.
	 * 	
	 * @return Whether a refresh was started.
	 */
	public boolean refreshTransactions() {
		
		boolean started = true;
		
		if(refreshingTransactions) {
			// The flag is set before the thread starts, so a second call in between is refused. It
			// is cleared when the worker ends or by cancel().
			started = false;
		} else {
			refreshingTransactions = true;
			new Thread(new Runnable() {
				public void run() {
					refreshTransactionsRequest();
					Log.debug("Transactions refresh done.");
					refreshingTransactions = false;
				}
			}).start();
		}
		return(started);
	}
	
	/**
	 * Removes the current user certificate and key-pair.
	 */
	public void removeCertificate() {
		
		// The unique ID entry is removed before the certificate. Both use the delegate user name,
		// or null for the default user.
		Device.removeUniqueID(instance.getCertificateUsername());
		CertificateManager.remove(context,getCertificateUsername(),factory.getDeviceGateway(),true);
	}
	
	/**
	 * Removes the certificate and key-pair for the given user.
	 * 
	 * @param userId User whose local device unique ID and certificate are removed.
	 */
	public void removeCertificate(String userId) {
		
		Device.removeUniqueID(userId);
		// The last argument is true when userId equals the current certificate user ignoring case
		// (e.g. "user1" and "USER1"), or when both are null.
		CertificateManager.remove(context,userId,factory.getDeviceGateway(),getCertificateUsername() == null ? (userId == null ? true : false) : getCertificateUsername().equalsIgnoreCase(userId));
	}
	
	/**
	 * Remove the transaction completed URL stored for a transaction id. 
	 * 
	 * @param providerTransactionId - The service provider transaction id. 
	 */
	public void removeTransactionCompletedUrl(String providerTransactionId) {
		try {
			if (urlTable != null) {
				urlTable.remove(providerTransactionId);
				Device.write(urlTable);
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
		}				
	}
	
	/**
	 * Requests a device enrollment code.
	 * 
	 * @param listener Callback for devices in response to this device request.
	 */
	public void requestDeviceCode(IXDeviceListener listener) {
		
		IXBiometrics info = new IXBiometrics(getUser());
		addRequest(RequestFactory.GET_DEVICE_CODE,info,new DeviceCodeRequestListener(listener));
	}
		
	/**
	 * Set to true to use the current user for certificate based UniqueID generation. 
	 * 
	 * @param flag Whether the user is a delegate user.
	 */
	public void setAsDelegateUser(boolean flag) {
		
		delegate = flag;
	}
	
	/**
	 * Set the flag for closing the HTTP connection after the request is finished.
	 * 
	 * @param flag If the flag is set to true the HTTP connections are not kept alive
	 */
	public void setCloseHttpConnectionAfterRequest(boolean flag) {
		
		closeHttpConnectionAfterRequest = flag;
	}
	
	/**
	 * Sets whether or not the service is in debug mode. 
	 * 
	 * @param debug Debug mode flag.
	 */
	public void setDebugMode(boolean debug) {
		
		this.debug = debug;
	}
	
	/**
	 * Sets the prefix for the device locked unique ID and makes getUniqueID return 
	 * the device locked unique ID.
	 * 
	 * @param appcode App code.
	 * @see #initialize(String, boolean, IXServiceListener) 
	 */
	public void setDeviceLockedUniqueId(String appcode) {
		
		Device.setUniqueIDPrefix(appcode);
		deviceLockedUniqueId = true;
	}
	
	/**
	 * Sets the listener.
	 * 
	 * @param listener Listener that implements IXServiceListener.
	 */
	public void setListener(IXServiceListener listener) {
		
		this.listener = listener;
	}
	
	/**
	 * The IdentityX client API service version.
	 * 
	 * @param version Service version.
	 */
	public void setServiceVersion(String version) {
		
		this.serviceVersion = version;
	}
	
	/**
	 * Sets the transaction tracker.
	 * 
	 * @param tracker Instance implementing IXTracker interface.
	 */
	public void setTracker(IXTracker tracker) {
		
		this.tracker = tracker;
	}
	
	/**
	 * User setter method. Requests the device status for the new user.
	 * 
	 * @param username Company user name.
	 */
	public void setUser(String username) {
		
		this.user = username;
		
		checkDeviceStatusRequest(null);
	}
	
	/**
	 * Blocks or activates a device.
	 * 
	 * @param device Device object.
	 * @param block Flag to block or unblock.
	 * @param listener Listener for device updates.
	 */
	public void updateDevice(IXDevice device, boolean block, IXDeviceListener listener) {
		
		IXBiometrics info = new IXBiometrics(getUser());
		IXDevice updateddevice = new IXDevice(device);
		// The block or activate change is applied to the new IXDevice built from device. That
		// object is what is sent and what deviceUpdated reports.
		if(block)
			updateddevice.block();
		else
			updateddevice.activate();
		info.setDevice(updateddevice);
		addRequest(RequestFactory.UPDATE_DEVICE,info,new DeviceUpdateRequestListener(updateddevice,listener));
	}
	
	/**
	 * Write setting individual service settings.
	 * 
	 * @param key The name of the key to write.
	 * @param value The value associated with the settings key.
	 */
	protected void writeSetting(String key, String value) {
		
		try {
			Device.write(key, value);
		} catch (Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	private class RefreshKeysRequestListener extends DefaultRequestListener {
		public void requestFailed(Response response) {
			// A transport failure goes through the default handler, so it is reported as
			// initializeFailed, not keyRefreshFailed.
			super.requestFailed(response);
			refreshingKeys = false;
		}
		public void requestSucceeded(Response response) {
			boolean success = false;
			IXResponse resp = new IXResponse(response);
			try {
				// Success needs install to return true. Both a false return and an exception end
				// in keyRefreshFailed with IX_ERROR_OTP_INSTALL.
				success = OTPKeysManager.install(context,resp.getOTPKeys());
				if(success && listener != null)
					listener.keyRefreshComplete();
			} catch(Exception e) {
				Log.exception(e,false);
			}
			if(!success && listener != null)
				listener.keyRefreshFailed(new IXError(IX_ERROR_OTP_INSTALL,"Unable to install keys"));
			refreshingKeys = false;
		}
	}
	
	private class CertificateRequestListener extends DefaultRequestListener {
		private String devicecode;
		public CertificateRequestListener(String devicecode) {
			this.devicecode = devicecode;
		}
		public void requestSucceeded(Response response) {
			boolean success = false;
			Exception ex = null;
			IXResponse resp = new IXResponse(response);
			String devicegateway = resp.getDeviceGateway();
			if(devicegateway != null) {
				// The gateway from the response is stored and applied before install, because
				// install is keyed by factory.getDeviceGateway(). A later isInstalled check with
				// the stored gateway then finds this certificate.
				writeSetting(IX_SETTING_DEVICEGATEWAY,devicegateway);
				factory.setDeviceGateway(devicegateway);
			}		
			try {
				success = certificateManager.install(context,getCertificateUsername(),factory.getDeviceGateway(),resp.getCertificate());
			} catch (Exception e) {
				ex = e;
				success = false;
			}
			if(success) {
				// Only a successful install moves on to the status request, with the same device
				// code.
				checkDeviceStatusRequest(devicecode);
			} else {
				IXError error = null;
				// A thrown exception maps to IX_ERROR_CERTIFICATE with its message. A false return
				// from install maps to IX_ERROR_CERTIFICATE_INSTALL.
				if(ex != null) {
					error = new IXError(IX_ERROR_CERTIFICATE,ex.getMessage());
				} else {
					error = new IXError(IX_ERROR_CERTIFICATE_INSTALL,"Unable to install certificate");
				}
				initializing = false;
				if(listener != null) {
					listener.initializeFailed(error);
				}
			}
		}
	}
	
	private class DeviceStatusRequestListener extends DefaultRequestListener {
		private String devicecode;
		private boolean addingProvider = false;
		public DeviceStatusRequestListener(String devicecode) {
			this.devicecode = devicecode;
		}
		public DeviceStatusRequestListener(String devicecode,boolean addingProvider) {
			this.devicecode = devicecode;
			this.addingProvider = addingProvider;
		}
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			initialized = true;
			bound = resp.isBound();
			Vector vec = resp.getTransactions();
			if(vec != null && vec.size() > 0) {
				IXDictionary enrollment = null;
				// With two or more transactions the second one is taken as the enrollment entry,
				// otherwise the only one; extra entries beyond the second are ignored.
				if(vec.size() > 1) {
					enrollment = (IXDictionary)vec.elementAt(1);
				} else {
					enrollment = (IXDictionary)vec.elementAt(0);
				}
				// The flag is put into the dictionary taken from the response, so IXPolicy sees
				// it. IsAddProvider marks the addProvider path and IsAddDevice the initialization
				// path; isNewDeviceEnrollment reads the latter through enrollmentPolicy.
				if(addingProvider)
					enrollment.put("IsAddProvider","true");
				else
					enrollment.put("IsAddDevice","true");
				enrollmentPolicy = new IXPolicy(enrollment);
			} else if(devicecode != null) {
				// With no transactions, a device code selects a sponsored enrollment policy built
				// from the raw response. With neither, a plain policy is built from it.
				enrollmentPolicy = new IXSponsoredEnrollmentPolicy(response,devicecode);
			} else {
				enrollmentPolicy = new IXPolicy(response);
			}
			String profile = resp.getProfile();
			// A profile returned by the server replaces the user name, and every later request is
			// built with it.
			if(profile != null)
				user = profile;
			if(listener != null) {
				if(addingProvider) {
					listener.transactionReceived(new IXTransaction(new IXBiometrics(getUser()),enrollmentPolicy,factory,context));
				} else {
					listener.initializeComplete(user,bound);
				}
			}
			// On success, initializing is cleared only here, after the listener callback. On
			// failure it is cleared by cancel() from DefaultRequestListener.requestFailed.
			initializing = false;
		}
	}
	
	/**
	 * Base for listeners whose failures count as initialization failures; progress text is
	 * forwarded to the service listener.
	 */
	private abstract class DefaultRequestListener implements RequestListener {
		public void requestCancelled() {
		}
		public void requestFailed(Response response) {
			IXError error = null;
			if(response == null) {
				error = new IXError(IX_ERROR_SERVICE,"");
			} else {
				error = new IXError(response.getCode(),response.getMessage());
			}
			Log.error(error.toString());
			// For network errors the full response is logged as well.
			if(response != null && error.getCode() == IX_ERROR_NETWORK)
				Log.error(response.toString());
			// Any failure in a DefaultRequestListener subclass cancels every pending request. It
			// also resets all three static busy flags and calls listener.cancel() before
			// initializeFailed, even for key refresh or create-transaction failures.
			cancel();
			if(listener != null)
				listener.initializeFailed(error);
		}
		public void requestSent() {
		}
		public void requestStatus(String status) {
			if(listener != null)
				listener.progress(status);
		}
	}
	
	/**
	 * Collects the outcome for the blocking getTransaction and sends no listener callbacks.
	 */
	private class TransactionByIdRequestHandler implements RequestListener {
		
		private IXError error = null;
		private IXTransaction transaction = null;
		
		public IXError getError() {
			return error;
		}
		public IXTransaction getTransaction() {
			return transaction;
		}
		public void requestCancelled() {
		}
		public void requestFailed(Response response) {
			if(response == null) {
				error = new IXError(IX_ERROR_SERVICE,"");
			} else {
				error = new IXError(response.getCode(),response.getMessage());
			}
		}
		public void requestSent() {
		}
		public void requestStatus(String status) {
		}
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			Vector vec = resp.getTransactions();
			if(vec != null && !vec.isEmpty()) {
				// Only the first returned transaction is used.
				IXDictionary dict = (IXDictionary)vec.firstElement();
				transaction = new IXTransaction(new IXBiometrics(getUser()),dict,factory,context);
			}
		}
	}
	
	private class CreateTransactionRequestListener extends DefaultRequestListener {
		private String id;
		public CreateTransactionRequestListener(String id) {
			this.id = id;
		}
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			Vector vec = resp.getTransactions();
			if(vec != null) {
				Enumeration e = vec.elements();
				while(e.hasMoreElements()) {
					IXDictionary dict = (IXDictionary)e.nextElement();
					IXTransaction transaction = new IXTransaction(new IXBiometrics(getUser()),dict,factory,context);
					String spid = transaction.getServiceProviderTransactionIdentifier();
					// The match on the requested ID ignores case, and only the first match is
					// delivered. When none matches, null is delivered.
					if(id.equalsIgnoreCase(spid)) {
						if(listener != null)
							listener.transactionReceived(transaction);
						return;
					}
				}
			}			
			if(listener != null)
				listener.transactionReceived(null);
		}
	}
	
	private class TransactionRequestListener extends DefaultRequestListener {
		private boolean notify = false;
		public TransactionRequestListener() {
			this(false);
		}
		public TransactionRequestListener(boolean notify) {
			this.notify = notify;
		}
		public void requestSucceeded(Response response) {
			// Locked because the notification and sponsorship requests each run on their own
			// thread and call this shared handler.
			synchronized(transactions) {
				IXResponse resp = new IXResponse(response);
				Vector vec = resp.getTransactions();
				if(vec != null) {
					Enumeration e = vec.elements();
					while(e.hasMoreElements()) {
						IXDictionary dict = (IXDictionary)e.nextElement();
						transactions.addElement(new IXTransaction(new IXBiometrics(getUser()),dict,factory,context));
					}
				}			
				if(notify && listener != null)
					listener.transactionListReceived(transactions);
			}
		}
	}
	
	private class DeviceCodeRequestListener extends DeviceListRequestListener {
		public DeviceCodeRequestListener(IXDeviceListener listener) {
			super(listener);
		}
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			if(listener != null) {
				String code = resp.getDeviceCode();
				// An empty or missing code produces no callback at all.
				if(code != null && !"".equals(code)) {
					byte[] qrcode = resp.getQRCode();
					listener.deviceCodeReceived(code,qrcode);
				}
			}
		}
	}
	
	/**
	 * Failures go to the device listener only; unlike DefaultRequestListener, nothing is
	 * cancelled.
	 */
	private class DeviceListRequestListener implements RequestListener {
		protected IXDeviceListener listener;
		public DeviceListRequestListener(IXDeviceListener listener) {
			this.listener = listener;
		}
		public void requestCancelled() {
		}
		public void requestFailed(Response response) {
			IXError error = null;
			if(response == null) {
				error = new IXError(IX_ERROR_SERVICE,"");
			} else {
				error = new IXError(response.getCode(),response.getMessage());
			}
			Log.error(error.toString());
			if(listener != null) {
				listener.deviceRequestFailed(error);
			}
		}
		public void requestSent() {
		}
		public void requestStatus(String status) {
		}
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			Vector devices = new Vector();
			Vector vec = resp.getDevices();
			if(vec != null) {
				Enumeration e = vec.elements();
				while(e.hasMoreElements()) {
					IXDictionary device = (IXDictionary)e.nextElement();
					devices.addElement(new IXDevice(new IXResponse(device)));
				}
			}
			if(listener != null) {
				listener.deviceListReceived(devices);
			}
		}
	}
	
	private class DeviceUpdateRequestListener extends DeviceListRequestListener {
		private IXDevice device;
		public DeviceUpdateRequestListener(IXDevice device,IXDeviceListener listener) {
			super(listener);
			this.device = device;
		}
		public void requestSucceeded(Response response) {
			// Reports the locally changed device object; nothing from the response is read.
			if(listener != null) {
				listener.deviceUpdated(device);
			}
		}
	}
	
	/**
	 * Same failure handling as the device list, sent to the provider listener.
	 */
	private class ProviderListRequestListener implements RequestListener {
		protected IXProviderListener listener;
		public ProviderListRequestListener(IXProviderListener listener) {
			this.listener = listener;
		}
		public void requestCancelled() {
		}
		public void requestFailed(Response response) {
			IXError error = null;
			if(response == null) {
				error = new IXError(IX_ERROR_SERVICE,"");
			} else {
				error = new IXError(response.getCode(),response.getMessage());
			}
			Log.error(error.toString());
			if(listener != null) {
				listener.providerRequestFailed(error);
			}
		}
		public void requestSent() {
		}
		public void requestStatus(String status) {
		}
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			Vector providers = new Vector();
			Vector vec = resp.getProviders();
			if(vec != null) {
				Enumeration e = vec.elements();
				while(e.hasMoreElements()) {
					IXDictionary provider = (IXDictionary)e.nextElement();
					providers.addElement(new IXProvider(new IXResponse(provider)));
				}
			}
			if(listener != null) {
				listener.providerListReceived(providers);
			}
		}
	}
	
	private void refreshTransactionsRequest() {
		boolean cancelled = false;
		// The list is emptied before the requests go out, so transactions added through
		// addTransaction are dropped by every refresh.
		transactions.removeAllElements();
		if (isEnrolled()) {
			TransactionRequestListener handler = new TransactionRequestListener();
			IXBiometrics info = new IXBiometrics(getUser());
			Thread transactionsThread = addRequest(RequestFactory.GET_TRANSACTIONS,info,handler);
			Thread sponsorshipsThread = null;
			if(sponsorships) {
				sponsorshipsThread = addRequest(RequestFactory.GET_SPONSORSHIPS,info,handler);
			}
			try {
				if(transactionsThread != null)
					transactionsThread.join();
				if(sponsorshipsThread != null)
					sponsorshipsThread.join();
			} catch(Exception e) {
				Log.error(e.getMessage());
			}
			// On cancellation the listener is not told, although the list may already hold entries
			// from a request that finished.
			if(RequestManager.isCancelled(transactionsThread) || RequestManager.isCancelled(sponsorshipsThread)) {
				cancelled = true;
			}
			Log.debug("Transactions " + (cancelled ? "cancelled" : "done"));
			
			// An empty result wipes every stored completed URL and persists the empty table. A
			// non-empty result keeps entries whose IDs did not come back.
			if (transactions.size() == 0) {
				try {
					if (urlTable != null) {
						urlTable.clear();
						Device.write(urlTable);
					}
				} catch (Exception e) {
					Log.error(e.getMessage());
				}
			} else if(urlTable != null) {
				// Stored completed URLs are re-attached by service provider transaction ID,
				// because the fresh IXTransaction objects do not carry them.
				for(int i = 0; i < transactions.size(); i++) {
					IXTransaction transaction = (IXTransaction) transactions.elementAt(i);
					String spTransID = transaction.getServiceProviderTransactionIdentifier();
					if (spTransID != null) {
						String completedUrl = (String) urlTable.get(spTransID);
						if (completedUrl != null) {
							transaction.setTransactionCompleteUrl(completedUrl);
						}
					}
				}
			}
		} else if(enrollmentPolicy != null) {
			transactions.addElement(new IXTransaction(new IXBiometrics(getUser()),enrollmentPolicy,factory,context));
		}
		if(listener != null && !cancelled)
			listener.transactionListReceived(transactions);
	}

	/**
	 * Sets the custom user settings string. A null value is stored as an empty string.
	 * 
	 * @param custom Custom string for user settings.
	 */
	public static void setCustomString1(String custom) {
		
		// Null is stored as "", so getCustomString1 never returns null.
		customString1 = custom == null ? "" : custom;
	}
}
