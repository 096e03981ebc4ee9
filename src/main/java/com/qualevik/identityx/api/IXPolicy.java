package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Base64;
import com.qualevik.identityx.api.platform.Device;

import java.util.Date;

/**
 * The transaction policy.
 * <p>
 * A transaction policy defines the set of authentication modalities that should be captured to complete the IdentityX transaction.
 * <p>
 * Parameters can be changed to enforce additional user authentication for specific transactions. For example a policy may be updated to require a PIN for a specific transaction.
 * <p>
 * Transaction policies allow transaction specific text to be modified for confirmation to the user.
 *  @see IXTransaction
 */
public class IXPolicy {
	/**
	 * Default face liveness instructions, used only when the policy has no
	 * FaceLivenessInstructions entry.
	 */
	private static final String INSTRUCTIONS = "Say:There are no instructions available.:3:0;Display:Thank You!:1";
	/**
	 * Default text-dependent utterance, used only when neither EnrollmentUtterance nor
	 * textDependentUtterances is present.
	 */
	private static final String TD_UTTERANCE = "My identity is secure because my voice is my passport. Verify me.";

	/**
	 * Holds all policy state. Getters read keys from it and the require and set methods write to
	 * it, so the key names must match on both sides.
	 */
	protected IXDictionary dictionary;

	public IXPolicy() {
		this.dictionary = new IXDictionary();
	}

	/**
	 * Keeps the given dictionary itself, so later writes through this policy also change the
	 * caller's dictionary. Must not be null, because every accessor dereferences it.
	 */
	IXPolicy(IXDictionary policyDict) {
		this.dictionary = policyDict;
	}

	/**
	 * Parse failures reach the caller here, whereas the date getters in IXResponse return null
	 * instead.
	 */
	Date getCreationTime() throws Exception {
		return Device.parseDateString(this.dictionary.getString("TransactionCreationTimestamp"));
	}

	/**
	 * Prefers ServiceProviderUserIID and falls back to ServiceProviderUserIdentifier. Returns null
	 * when neither is present. The update and verify policies put "NA" in the preferred key.
	 */
	String getCustomerIdentifier() {
		String id = this.dictionary.getString("ServiceProviderUserIID");
		if (id == null) {
			id = this.dictionary.getString("ServiceProviderUserIdentifier");
		}
		return id;
	}

	IXDictionary getDictionary() {
		return this.dictionary;
	}

	Date getExpirationTime() throws Exception {
		return Device.parseDateString(this.dictionary.getString("ExpirationTimestamp"));
	}

	/**
	 * @return The signing language.
	 */
	public String getLanguage() {
		return this.dictionary.getString("Language");
	}

	/**
	 * Never returns null; the built-in INSTRUCTIONS string fills in for a missing entry.
	 */
	String getLivenessInstructions() {
		String instructions = this.dictionary.getString("FaceLivenessInstructions");
		if (instructions == null) {
			instructions = INSTRUCTIONS;
		}
		return instructions;
	}

	/**
	 * Obtains the policy description.
	 *
	 * @return The policy description.
	 */
	public String getPolicyDescription() {
		return this.dictionary.getString("PolicyDescription");
	}

	/**
	 * Obtains the policy identifier.
	 *
	 * @return The policy identifier.
	 */
	public String getPolicyIdentifier() {
		return this.dictionary.getString("PolicyIdentifier");
	}

	/**
	 * Obtains a transaction policy script to be used as instruction for voice biometric transactions.
	 *
	 * @return The script.
	 */
	public String getScript() {
		return this.dictionary.getString("CaptureScript");
	}

	/**
	 * Decodes the Base64 icon text carried in the policy.
	 */
	byte[] getServiceProviderIcon() {
		return Base64.decode(this.dictionary.getString("ServiceProviderIcon"));
	}

	/**
	 * Prefers ServiceProviderIID. setServiceProviderIdentifier writes only the fallback key, so an
	 * existing IID still wins after that setter is called.
	 */
	String getServiceProviderIdentifier() {
		String id = this.dictionary.getString("ServiceProviderIID");
		if (id == null) {
			id = this.dictionary.getString("ServiceProviderIdentifier");
		}
		return id;
	}

	String getServiceProviderName() {
		return this.dictionary.getString("ServiceProviderName");
	}

	/**
	 * The first non-null of ServiceProviderTransactionID, SponsorshipTransactionID and
	 * TransactionId is used, else null. The setter writes the first key, so it overrides the other
	 * two.
	 */
	String getServiceProviderTransactionIdentifier() {
		String id = this.dictionary.getString("ServiceProviderTransactionID");
		if (id == null) {
			id = this.dictionary.getString("SponsorshipTransactionID");
			if (id == null) {
				id = this.dictionary.getString("TransactionId");
			}
		}
		return id;
	}

	/**
	 * Obtains the sponsor code.
	 *
	 * @return The sponsor code.
	 */
	public String getSponsorCode() {
		return this.dictionary.getString("SponsorCode");
	}

	/**
	 * Order is EnrollmentUtterance, then textDependentUtterances, then TD_UTTERANCE, so the result
	 * is never null.
	 */
	String getTextDependentUtterance() {
		String utterance = this.dictionary.getString("EnrollmentUtterance");
		if (utterance == null) {
			utterance = this.dictionary.getString("textDependentUtterances");
			if (utterance == null) {
				utterance = TD_UTTERANCE;
			}
		}
		return utterance;
	}

	String getTextIndependentUtterance() {
		return this.dictionary.getString("Utterance");
	}

	String getTransactionDescription() {
		return this.dictionary.getString("TransactionDescription");
	}

	/**
	 * Flags whether the policy includes a script.
	 *
	 * @return The status; true indicates a script is present.
	 */
	public boolean hasScript() {
		// Tests for the CaptureScript key, the same key that getScript reads and setScript writes.
		return this.dictionary.hasKey("CaptureScript");
	}

	/**
	 * Flags whether the policy is defined for a transaction that will add a new biometric or other device to the user's account.
	 *
	 * @return The status; true indicates the policy can add a device.
	 */
	public boolean isAddDevice() {
		return this.dictionary.getBoolean("IsAddDevice");
	}

	/**
	 * Flags whether the policy will assign a new or additional authorization provider to the user's account.
	 *
	 * @return The status; true indicates the policy will assign a provider.
	 */
	public boolean isAddProvider() {
		return this.dictionary.getBoolean("IsAddProvider");
	}

	/**
	 * Flags whether the policy is compatible with this device.
	 *
	 * @return The status; true indicates the device is compatible with this policy.
	 */
	public boolean isCompatible() {
		// Treats an absent DeviceCompatible key as true. Most other flags here use the
		// single-argument getBoolean.
		return this.dictionary.getBoolean("DeviceCompatible", true);
	}

	/**
	 * Flags whether the policy allows a duress PIN.
	 *
	 * @return The status; true indicates a duress PIN is allowed by the policy.
	 */
	public boolean isDuressPINAllowed() {
		return this.dictionary.getBoolean("IsDuressPINAllowed");
	}

	/**
	 * Flags whether the policy requires a duress PIN.
	 *
	 * @return The status; true indicates a duress PIN is required.
	 */
	public boolean isDuressPINRequired() {
		return this.dictionary.getBoolean("IsDuressPINRequired");
	}

	/**
	 * Flags whether the policy requires a face liveness check.
	 *
	 * @return The status; true indicates face liveness is required.
	 */
	public boolean isFaceLivenessRequired() {
		return this.dictionary.getBoolean("IsFaceLivenessRequired");
	}

	/**
	 * Flags whether the policy requires a facial biometric.
	 *
	 * @return The status; true indicates a face is required.
	 */
	public boolean isFaceRequired() {
		return this.dictionary.getBoolean("IsFaceRequired");
	}

	/**
	 * Flags whether the policy requires the device's location coordinates.
	 *
	 * @return The status; true indicates the coordinates are required.
	 */
	public boolean isGPSCoordinatesRequired() {
		return this.dictionary.getBoolean("IsGPSCoordinatesRequired");
	}

	/**
	 * Flags whether the policy is local.
	 *
	 * @return The status; true indicates the policy is local.
	 */
	public boolean isLocal() {
		return this.dictionary.getBoolean("IsLocal");
	}

	/**
	 * Flags whether the policy requires a PIN.
	 *
	 * @return The status; true indicates a PIN is required.
	 */
	public boolean isPINRequired() {
		return this.dictionary.getBoolean("IsPINRequired");
	}

	/**
	 * Flags whether the policy requires a palm biometric.
	 *
	 * @return The status; true indicates a palm is required.
	 */
	public boolean isPalmRequired() {
		return this.dictionary.getBoolean("IsPalmRequired");
	}

	/**
	 * Flags whether the policy is for a sponsored enrollment transaction.
	 *
	 * @return The status; true indicates the policy is for a sponsored enrollment transaction.
	 */
	public boolean isSponsoredEnrollment() {
		return this.dictionary.getBoolean("IsSponsoredEnrollment");
	}

	/**
	 * Flags whether this transaction request is from a sponsored service provider.
	 *
	 * @return The status; true indicates a sponsorship transaction identifier is present.
	 */
	public boolean isSponsorshipRequest() {
		// True whenever SponsorshipTransactionID is present, whatever its value. That key is also
		// the second choice in getServiceProviderTransactionIdentifier.
		boolean status = false;
		String tid = this.dictionary.getString("SponsorshipTransactionID");
		if (tid != null) {
			status = true;
		}
		return status;
	}

	/**
	 * Flags whether the policy uses the standard IdentityX user interface.
	 *
	 * @return The status; true indicates the standard IdentityX user interface is used.
	 */
	public boolean isStandard() {
		// Absent key means true. The key starts with a lowercase letter and must be spelled
		// exactly as shown.
		return this.dictionary.getBoolean("isIdentityXStandard", true);
	}

	/**
	 * Flags whether the policy is for a transaction that will update the user's profile.
	 *
	 * @return The status; true indicates the policy will update the user's profile.
	 */
	public boolean isUpdateProfile() {
		return this.dictionary.getBoolean("IsUpdateProfile");
	}

	/**
	 * Flags whether the policy is for a transaction that will verify the user's identity.
	 *
	 * @return The status; true indicates the policy will verify the user's identity.
	 */
	public boolean isVerifyIdentity() {
		return this.dictionary.getBoolean("IsVerifyIdentity");
	}

	/**
	 * Flags whether the policy requires a video.
	 *
	 * @return The status; true indicates video is required.
	 */
	public boolean isVideoRequired() {
		// The key isVideo is shared with requireVideo; both must change together.
		return this.dictionary.getBoolean("isVideo");
	}

	/**
	 * Flags whether the policy requires a voice liveness check.
	 *
	 * @return The status; true indicates voice liveness is required.
	 */
	public boolean isVoiceLivenessRequired() {
		return this.dictionary.getBoolean("IsVoiceLivenessRequired");
	}

	/**
	 * Flags whether the policy requires a voice biometric.
	 *
	 * @return The status; true indicates a voice is required.
	 */
	public boolean isVoiceRequired() {
		return this.dictionary.getBoolean("IsVoiceRequired");
	}

	/**
	 * Requires a duress PIN.
	 */
	public void requireDuressPIN() {
		// Flags are written as the string "true" under the keys the matching getters read.
		// No method in this class removes or clears a requirement.
		this.dictionary.put("IsDuressPINRequired", "true");
	}

	/**
	 * Requires a face.
	 */
	public void requireFace() {
		this.dictionary.put("IsFaceRequired", "true");
	}

	/**
	 * Requires the device location.
	 */
	public void requireLocation() {
		this.dictionary.put("IsGPSCoordinatesRequired", "true");
	}

	/**
	 * Requires a PIN.
	 */
	public void requirePIN() {
		this.dictionary.put("IsPINRequired", "true");
	}

	/**
	 * Requires a palm.
	 */
	public void requirePalm() {
		this.dictionary.put("IsPalmRequired", "true");
	}

	/**
	 * Requires a video.
	 */
	public void requireVideo() {
		this.dictionary.put("isVideo", "true");
	}

	/**
	 * Requires a voice.
	 */
	public void requireVoice() {
		this.dictionary.put("IsVoiceRequired", "true");
	}

	/**
	 * Sets the transaction policy script to be used as instruction for voice biometric transactions.
	 *
	 * @param script Script that will form a prompt to instruct the user when capturing a voice sample.
	 */
	public void setScript(String script) {
		this.dictionary.put("CaptureScript", script);
	}

	/**
	 * Writes only the fallback key ServiceProviderIdentifier; see getServiceProviderIdentifier.
	 */
	void setServiceProviderIdentifier(String serviceProvider) {
		this.dictionary.put("ServiceProviderIdentifier", serviceProvider);
	}

	void setServiceProviderName(String name) {
		this.dictionary.put("ServiceProviderName", name);
	}

	void setServiceProviderTransactionIdentifier(String tid) {
		this.dictionary.put("ServiceProviderTransactionID", tid);
	}

	void setTransactionDescription(String description) {
		this.dictionary.put("TransactionDescription", description);
	}

}
