package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Strings;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The class represents a request arriving by a QR code.
 * The code has the form action?key=value&amp;key=value, optionally preceded by a scheme.
 * Actions:
 * <li>Enroll
 * <li>Add merchant
 * <li>Add device
 * <li>Verify
 * <li>Sponsored enrollment
 */
public class IXQRCodeParser {
	private static final String ACTION_ENROLL = "enroll";
	private static final String ACTION_MERCHANT = "merchant";
	private static final String ACTION_ADD_DEVICE = "device";
	private static final String ACTION_VERIFY = "verify";
	private static final String ACTION_SPONSOR = "sponsor";

	private static final String CODE = "sc";
	private static final String DEVICE_GATEWAY_URL = "dg";
	private static final String KEY_MANAGER_URL = "km";
	private static final String POLICY_IDENTIFIER = "py";
	private static final String SERVICE_PROVIDER = "sp";
	private static final String TERMS_AND_CONDITIONS = "tc";
	private static final String TRANSACTION_DESCRIPTION = "in";
	private static final String TRANSACTION_ID = "tid";
	private static final String USER_ID = "id";
	private String action;
	private Hashtable map = new Hashtable();

	public IXQRCodeParser(String code) throws UnsupportedEncodingException {
		String str = code;
		// Drops everything up to and including the first "://", so the action is the text before
		// "?".
		int index = str.indexOf("://");
		if (index >= 0) {
			str = str.substring(index + 3);
		}
		String[] parts = Strings.split(str, "?");
		// Without a "?", nothing is parsed: the action stays null and the map stays empty.
		if (parts != null && parts.length > 1) {
			this.action = parts[0];
			String[] params = Strings.split(parts[1], "&");
			if (params != null) {
				for (String param : params) {
					String[] item = Strings.split(param, "=");
					// A parameter without "=" is skipped. A repeated key keeps its last value. Each
					// value is decoded after the split, so encoded separators stay in it.
					if (item != null && item.length > 1) {
						map.put(item[0].toLowerCase(), Device.decode(item[1]));
					}
				}
			}
		}
	}

	public String getAction() {
		return this.action;
	}

	public String getCode() {
		return (String) this.map.get(CODE);
	}

	public String getDeviceGatewayUrl() {
		return (String) this.map.get(DEVICE_GATEWAY_URL);
	}

	public String getKeyManagerUrl() {
		return (String) this.map.get(KEY_MANAGER_URL);
	}

	public String getPolicyIdentifier() {
		return (String) this.map.get(POLICY_IDENTIFIER);
	}

	public String getServiceProvider() {
		return (String) this.map.get(SERVICE_PROVIDER);
	}

	public String getTermsAndConditionUrl() {
		return (String) this.map.get(TERMS_AND_CONDITIONS);
	}

	public String getTransactionDescription() {
		return (String) this.map.get(TRANSACTION_DESCRIPTION);
	}

	public String getTransactionId() {
		return (String) this.map.get(TRANSACTION_ID);
	}

	public String getUserId() {
		return (String) this.map.get(USER_ID);
	}

	/**
	 * Action comparisons are case-sensitive, unlike parameter keys, which are lowercased. A code
	 * without an action matches none.
	 */
	public boolean isAddDevice() {
		return ACTION_ADD_DEVICE.equals(this.action);
	}

	public boolean isAddMerchant() {
		return ACTION_MERCHANT.equals(this.action);
	}

	public boolean isEnrollment() {
		return ACTION_ENROLL.equals(this.action);
	}

	public boolean isSponsoredEnrollment() {
		return ACTION_SPONSOR.equals(this.action);
	}

	public boolean isVerifyTransaction() {
		return ACTION_VERIFY.equals(this.action);
	}

}
