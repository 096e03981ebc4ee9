package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Base64;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Strings;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The response of verification and authentication of one or more user modalities such as voice and face.
 */
public class IXResponse {
	
	/**
	 * The processingResult value indicating an error has occurred during authentication.
	 */
	public static final int IX_ERROR = -1;
	
	/**
	 * The processingResult value indicating the user passed authentication.
	 */
	public static final int IX_OK = 0;
	
	/**
	 * The maximum processingResult value.
	 */
	public static final int IX_PROCESSING_RESULT_MAX_RETRIES =999;
	
	private IXDictionary dict;

	/**
	 * A null dictionary is replaced by an empty one, so the getters always have a dictionary to
	 * read.
	 */
	public IXResponse(IXDictionary dict) {
		this.dict = dict;
		if (dict == null) {
			this.dict = new IXDictionary();
		}
	}

	/**
	 * A MATCH result counts only when ProcessingResult is "0". The comparison with MATCH ignores
	 * case.
	 */
	private boolean isMatch() {
		boolean match = false;
		if (isValidProcessingResult()) {
			String matched = getCaptureStepResponseMetaData("MatchResult");
			if (matched != null) {
				match = matched.equalsIgnoreCase("MATCH");
			}
		}
		return match;
	}

	/**
	 * Returns the full response data.
	 */
	public IXDictionary getAll() {
		return this.dict;
	}

	/**
	 * Returns the trimmed value of the first item with the given name and a non-null value, or null.
	 */
	public String getCaptureStepResponseMetaData(String key) {
		// Scans the "items" list in order. An item with the wanted Name but a null Value is
		// skipped, so a later item with that Name can supply the value. Returns null when the list
		// is absent or nothing matches.
		String result = null;
		Vector items = this.dict.getList("items");
		if (items != null) {
			Enumeration e = items.elements();
			while (e.hasMoreElements()) {
				IXDictionary item = (IXDictionary) e.nextElement();
				if (key.equals(item.getString("Name"))) {
					result = item.getString("Value");
					if (result != null) {
						result = result.trim();
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The certificate data.
	 */
	public String getCertificate() {
		return this.dict.getString("certificateData");
	}

	/**
	 * The date when the capture device was activated.
	 */
	public Date getDeviceActivationDate() {
		// Parse failures are swallowed and give null.
		String date = this.dict.getString("ActivationDate");
		Date dateObj = null;
		try {
			dateObj = Device.parseDateString(date);
		} catch (Exception e) {}
		return dateObj;
	}

	/**
	 * The OTP device code.
	 */
	public String getDeviceCode() {
		return this.dict.getString("Token");
	}

	/**
	 * The capture device description.
	 */
	public String getDeviceDescription() {
		// Example: make "xyz" and model "M1" give "Xyz M1". Only the first character is
		// uppercased. The buffer always holds at least the space, so setCharAt(0) has a character
		// to replace.
		StringBuffer buff = new StringBuffer();
		buff.append(this.dict.getString("DeviceMake"));
		buff.append(" ");
		buff.append(this.dict.getString("DeviceModel"));
		buff.setCharAt(0, Character.toUpperCase(buff.charAt(0)));
		return buff.toString();
	}

	/**
	 * The device gateway URL.
	 */
	public String getDeviceGateway() {
		return this.dict.getString("deviceGatewayEndpoint");
	}

	/**
	 * The capture device identifier.
	 */
	public String getDeviceIdentifier() {
		return this.dict.getString("DeviceIdentifier");
	}

	/**
	 * The date when the capture device was last used.
	 */
	public Date getDeviceLastUsedDate() {
		String date = this.dict.getString("LastUsed");
		Date dateObj = null;
		try {
			dateObj = Device.parseDateString(date);
		} catch (Exception e) {}
		return dateObj;
	}

	/**
	 * The capture device version.
	 */
	public String getDeviceVersion() {
		return this.dict.getString("DeviceOSVersion");
	}

	/**
	 * The capture devices.
	 * @return Vector of the device items, or null if not present.
	 */
	public Vector getDevices() {
		// getDevices, getProviders and getTransactions all return the same "items" list. Which
		// meaning applies depends on the request that produced this response.
		return this.dict.getList("items");
	}

	/**
	 * The OTP code.
	 */
	public String getOTP() {
		return this.dict.getString("AuthenticationCode");
	}

	/**
	 * The OTP keys.
	 */
	public String getOTPKeys() {
		return this.dict.getString("SharedSecret");
	}

	/**
	 * For voice authentication, get the processingResult code value specifying the overall authentication result.
	 * Possible values:
	 * -1 = An error occurred
	 * 0 = The user was successfully authenticated
	 */
	public int getProcessingResult() {
		// Parses the same ProcessingResult entry that isValidProcessingResult compares with "0".
		return Strings.intValue(getCaptureStepResponseMetaData("ProcessingResult"));
	}

	/**
	 * The authentication profile.
	 */
	public String getProfile() {
		return this.dict.getString("ProfileIdentifier");
	}

	/**
	 * The provider avatar.
	 */
	public byte[] getProviderIcon() {
		return Base64.decode(this.dict.getString("ServiceProviderIcon"));
	}

	/**
	 * The provider identifier.
	 */
	public String getProviderIdentifier() {
		return this.dict.getString("ServiceProviderIdentifier");
	}

	/**
	 * The provider name
	 */
	public String getProviderName() {
		return this.dict.getString("ServiceProviderName");
	}

	/**
	 * The service providers.
	 * @return Vector of the provider items, or null if not present.
	 */
	public Vector getProviders() {
		return this.dict.getList("items");
	}

	/**
	 * The QR code.
	 */
	public byte[] getQRCode() {
		return Base64.decode(this.dict.getString("QRCode"));
	}

	/**
	 * The TOTP code.
	 */
	public String getTOTP() {
		return this.dict.getString("TOTP");
	}

	/**
	 * The TOTP time-to-live.
	 */
	public int getTOTPTimeToLive() {
		return this.dict.getIntegerFromString("TOTPTTL");
	}


	/**
	 * The outstanding transactions.
	 * @return Vector of the transaction items, or null if not present.
	 */
	public Vector getTransactions() {
		return this.dict.getList("items");
	}

	/**
	 * The transaction return type, for example OTP or VIRTUALCARD.
	 */
	public String getType() {
		return this.dict.getString("TransactionReturnType");
	}

	/**
	 * The virtual card CVV code.
	 */
	public String getVirtualCardCVV() {
		return this.dict.getString("CVV");
	}

	/**
	 * The virtual card expiration date.
	 */
	public String getVirtualCardExpiration() {
		return this.dict.getString("ExpirationDate");
	}

	/**
	 * The virtual card number.
	 */
	public String getVirtualCardNumber() {
		return this.dict.getString("CardNumber");
	}

	/**
	 * Whether the device is bound to IdentityX.
	 *
	 * @return Indicates whether the device is bound to IdentityX.
	 */
	public boolean isBound() {
		return this.dict.getBoolean("DeviceBound");
	}

	/**
	 * Whether the capture device is blocked.
	 */
	public boolean isDeviceBlocked() {
		return this.dict.getBoolean("IsDeviceBlocked");
	}

	/**
	 * Whether the duress PIN was captured.
	 */
	public boolean isDuressPINCaptured() {
		return this.dict.getBoolean("IsDuressPINCaptured", true);
	}

	/**
	 * Whether the face biometric was captured.
	 */
	public boolean isFaceCaptured() {
		// Capture flags treat an absent key as true, so a response without the key reads as
		// captured.
		return this.dict.getBoolean("IsFaceCaptured", true);
	}

	/**
	 * Whether the device GPS co-ordinates were captured.
	 */
	public boolean isGPSCoordinatesCaptured() {
		return this.dict.getBoolean("IsGPSCaptured", true);
	}

	/**
	 * Whether the response is an OTP.
	 */
	public boolean isOTP() {
		// Exact, case-sensitive match on TransactionReturnType.
		return "OTP".equals(this.dict.getString("TransactionReturnType"));
	}

	/**
	 * Whether the PIN was captured.
	 */
	public boolean isPINCaptured() {
		return this.dict.getBoolean("IsPINCaptured", true);
	}

	/**
	 * Whether the palm biometric was captured.
	 */
	public boolean isPalmCaptured() {
		return this.dict.getBoolean("IsPalmCaptured", true);
	}

	/**
	 * Whether an image was valid.
	 */
	public boolean isValidImage() {
		// Any one of the three flags is enough. Verified also counts toward isVerified.
		return this.dict.getBoolean("Passed") || this.dict.getBoolean("PalmQualityCheckPassed") || this.dict.getBoolean("Verified");
	}

	/**
	 * For voice authentication, check whether the request was processed without error.
	 *
	 * Note: the purpose of this method is NOT to match the voice print against the captured voice.
	 *
	 * @return An indication whether the processingResult is 0.
	 */
	public boolean isValidProcessingResult() {
		boolean ok = false;
		String result = getCaptureStepResponseMetaData("ProcessingResult");
		if (result != null) {
			// Compares the trimmed text, so only "0" passes; "-1" and any other value are false.
			ok = result.equalsIgnoreCase("0");
		}
		return ok;
	}

	/**
	 * Whether the sponsor code was valid.
	 */
	public boolean isValidSponsorCode() {
		return this.dict.getBoolean("Matched");
	}

	/**
	 * Whether the user ID was valid; true if no profile exists for it.
	 */
	public boolean isValidUserID() {
		// Inverted: the ID counts as valid when no profile exists for it.
		return !this.dict.getBoolean("ProfileExists");
	}

	/**
	 * For voice authentication, check whether the liveness of the captured voice is valid.
	 * @return An indication whether the captured voice is valid.
	 */
	public boolean isValidVoiceSample() {
		// An absent liveness key counts as passed.
		return this.dict.getBoolean("VoiceLivenessCheckPassed", true);
	}

	/**
	 * Determines whether the user was verified.
	 */
	public boolean isVerified() {
		// Any one of the three sources is enough. isMatch also requires ProcessingResult "0", and
		// Matched is the same key that isValidSponsorCode reads.
		return this.dict.getBoolean("Verified") || this.dict.getBoolean("Matched") || isMatch();
	}

	/**
	 * Whether the response is a virtual card.
	 */
	public boolean isVirtualCard() {
		return "VIRTUALCARD".equals(this.dict.getString("TransactionReturnType"));
	}

	/**
	 * Whether the voice biometric was captured.
	 */
	public boolean isVoiceCaptured() {
		return this.dict.getBoolean("IsVoiceCaptured", true);
	}

}
