package com.qualevik.identityx.api;

import com.qualevik.identityx.api.network.Request;
import com.qualevik.identityx.api.network.RequestAdapter;
import com.qualevik.identityx.api.network.RequestFactory;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.network.RequestManager;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.platform.OTPKeysManager;
import com.qualevik.identityx.api.platform.speech.SpeechRecognizer;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.StopWatch;
import com.qualevik.identityx.api.util.Strings;
import com.qualevik.identityx.api.util.Validation;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an IdentityX transaction. The IXTransaction class provides the actions required to perform
 * a transaction against the IdentityX server ({@link #submit(IXDictionary, IXTransactionListener) submit},
 * {@link #commit(IXTransactionListener) commit}, {@link #decline(boolean, IXTransactionListener) decline}).
 * <p>
 * IXTransaction also provides information about the requested transaction. The policy property defines the
 * required actions and server behaviour for the transaction.
 * 
 * @see IXPolicy
 */
public class IXTransaction {
	
	/**
	 * Voice samples of this many bytes or fewer are refused before any upload.
	 */
	private static final int MIN_SAMPLE_SIZE = 4500;
	
	/**
	 * JPEG-style quality levels passed with face and palm images.
	 */
	private static final int IMAGE_QUALITY_SUPREME = 100;
	private static final int IMAGE_QUALITY_HIGH = 95;
	private static final int IMAGE_QUALITY_MEDIUM = 90;
	private static final int IMAGE_QUALITY_LOW = 80;
	
	// Tracking action constants
	private static final String TRACKING_CATEGORY = "Transaction";
	/**
	 * Tracking types recorded when the stopwatch stops.
	 */
	private static final String TRACKING_TYPE_ENROLL = "Enroll";
	private static final String TRACKING_TYPE_APPROVE = "Approve";
	private static final String TRACKING_TYPE_DECLINE = "Decline";
	private static final String TRACKING_TYPE_FRAUD = "Fraud";
	private static final String TRACKING_TYPE_FAILED = "Failed";
	private static final String TRACKING_TYPE_CANCELLED = "Cancelled";
	
	/**
	 * Tracking names for each action in the required-actions summary.
	 */
	private static final String TRACKING_ACTION_SCRIPT = "Script";
	private static final String TRACKING_ACTION_ID = "UserID";
	private static final String TRACKING_ACTION_PIN = "Pin";
	private static final String TRACKING_ACTION_DURESS_PIN = "DuressPIN";
	private static final String TRACKING_ACTION_FACE = "Face";
	private static final String TRACKING_ACTION_PALM = "Palm";
	private static final String TRACKING_ACTION_VOICE = "Voice";
	
	/**
	 * Constant representing interaction type of PIN.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_PIN						= 0; 
	
	/**
	 * Constant representing interaction type of duress PIN.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_DURESS_PIN						= 1; 
	
	/**
	 * Constant representing interaction type of face data.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_FACE					= 2; 
	
	/**
	 * Constant representing interaction type of palm data.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_PALM					= 3; 
	
	/**
	 * Constant representing interaction type of spoken utterance.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_VOICE					= 4; 
	
	/**
	 * Constant representing interaction type of transaction approval.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_COMMIT					= 5; 
	
	/**
	 * Constant representing interaction type of transaction rejection.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_DECLINE					= 6; 
	
	/**
	 * Constant representing interaction type of sponsor code provision
	 * for out-of-bounds enrollment.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_SPONSOR_CODE		= 7; // Sponsor Code
	
	/**
	 * Constant representing interaction type of UserID provision when
	 * requested by server.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_USERID					= 8; // User ID
	
	/**
	 * Constant representing interaction type of location data.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_LOCATION				= 9; // Latitude/longitude
	
	/**
	 * Constant representing interaction type of face and liveness data.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_FACELIVENESS			= 10; // Face and liveness factors
	
	/**
	 * Constant representing a re-verification with the server to confirm 
	 * transaction completion.
	 * 
	 * @see IXTransaction#verify(IXTransactionListener)
	 */
	public static final int 		IX_DATA_VERIFY					= 11; // Re-Verification with the server
	
	/**
	 * Constant representing interaction type of video data.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_VIDEO					= 12; // Video data
	
	/**
	 * Constant representing a request to update user profile.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_UPDATE					= 13; // Profile update request
	
	/**
	 * Constant representing a script submission request.
	 * 
	 * @see IXTransaction#submit(IXDictionary, IXTransactionListener)
	 */
	public static final int 		IX_DATA_SCRIPT					= 14; // Script submission
	
	/**
	 * Constant representing a UserID conflict error.
	 */
	public static final int 		IX_ERROR_USER_EXIST 			= 101;	
	
	/**
	 * Constant representing a UserID input error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_USER_FORMAT 			= 102;
	
	/**
	 * Constant representing a PIN input error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_PIN 					= 103;
	
	/**
	 * Constant representing a PIN format error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_PIN_FORMAT 			= 104;
	
	/**
	 * Constant representing a voice input error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_VOICE 					= 105;
	
	/**
	 * Constant representing a palm input error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_PALM 					= 106;
	
	/**
	 * Constant representing a face input error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_FACE 					= 107;
	
	/**
	 * Constant representing a face or liveness input error. This error
	 * contains a detailed error message.
	 */
	public static final int 		IX_ERROR_FACE_LIVENESS 			= 108;
	
	/**
	 * Constant representing a location error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_LOCATION 				= 109;	
	
	/**
	 * Constant representing an image error. This error is generated
	 * when the server cannot verify a submitted face or palm image.
	 */
	public static final int 		IX_ERROR_IMAGE_VERIFY			= 110;	
	
	/**
	 * Constant representing a voice error. This error is generated
	 * when the user enters a invalid voice sample, or the server cannot
	 * verify the sample match.
	 */
	public static final int 		IX_ERROR_VOICE_VERIFY			= 111;		
	
	/**
	 * Constant representing a connection failure. This error is generated
	 * when no connection to the server can be established.
	 */
	public static final int 		IX_ERROR_CONNECT				= 114;
	
	/**
	 * Constant representing a request creation failure.
	 */
	public static final int 		IX_ERROR_REQUEST				= 115;
	
	/**
	 * Constant representing a problem committing the transaction.
	 */
	public static final int 		IX_ERROR_COMMIT					= 116;
	
	/**
	 * Constant representing a sponsor code input error. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_SPONSOR				= 117;
	
	/**
	 * Constant representing a verification failure. This error contains
	 * a detailed error message.
	 */
	public static final int 		IX_ERROR_VERIFY_IDTY			= 118;
	
	/**
	 * Constant representing a request cancellation failure.
	 */
	public static final int 		IX_ERROR_CANCEL					= 119;
	
	/**
	 * Constant representing a video input error. This error is generated
	 * when data associated with a video request cannot be resolved.
	 */
	public static final int 		IX_ERROR_VIDEO					= 120;
	
	/**
	 * The most recent action started on this transaction. Commit and the response listeners read
	 * it.
	 */
	private int 			action;
	private IXBiometrics 	biometrics;
	private IXPolicy		policy;
	private RequestFactory 	factory;
	/**
	 * Set in the constructor from the customer identifier and never changed.
	 */
	private boolean 		enrollment = false;
	/**
	 * Stays null until canVerifyTransaction() is called, and every tracking stop checks for that.
	 */
	private StopWatch 		stopWatch = null;
	private String			transactionCompleteUrl = null;
	private String			livenessInstructions = null;
	private Object			metadata = null;
	private Object			context;
	
	/**
	 * RequestListener that is notified when requests to the server succeed or fail. An instance of this 
	 * class is registered with the request manager when requests are submitted.
	 */
	private class TransactionRequestListener implements RequestListener 
	{
		private IXTransactionListener listener;
		/**
		 * Holds the outer transaction so callbacks can clear it and stop its stopwatch.
		 */
		private IXTransaction transaction = IXTransaction.this;
		/**
		 * The action is fixed when the request is queued. The response is read against it even if
		 * the transaction's action field changes before the response arrives.
		 */
		private int action;
		
		/**
		 * Constructs a TransactionRequestListener.
		 * 
		 * @param 	action 		the action associated with the request.
		 * @param 	listener 	the IXTransactionListener to notify when a response is received.
		 */
		public TransactionRequestListener(int action, IXTransactionListener listener) 
		{
			this.listener = listener;
			this.action = action;
		}

		/**
		 * {@inheritDoc}
		 */
		public void requestCancelled() 
		{
    		
    	}
		
		/**
		 * {@inheritDoc}
		 */
		public void requestFailed(Response response) 
    	{
    		IXError error;
    		
    		if (response == null) {
    			// A null response means no reply reached the client, which is reported as a
    			// connection error.
    			error = new IXError(IX_ERROR_CONNECT, "No data");
    		} else {
    			error = new IXError(response.getCode(), response.getMessage());
    		}
    		
    		Log.error(error.toString());
    		
    		// The listener is notified before clear(), so it can still read the transaction data
    		// in transactionFailed.
    		listener.transactionFailed(transaction, error);
    		
    		// Only a failed commit or sponsor code request discards the collected data. Other
    		// failures keep it so the factor can be submitted again.
    		if (action == IX_DATA_COMMIT || action == IX_DATA_SPONSOR_CODE) {
    			// If committing data failed, clear data
    			transaction.clear();
    		}
    		
    		// The stopwatch exists only after canVerifyTransaction(), so tracking is skipped when
    		// that was never called.
    		if (transaction.stopWatch != null) {
    			transaction.stopWatch.stop(TRACKING_CATEGORY, TRACKING_TYPE_FAILED, error.getMessage());
    		}
    	}
		
		/**
		 * {@inheritDoc}
		 */
		public void requestSent() 
    	{
    		listener.transactionSubmitted(transaction);
    	}

		/**
		 * {@inheritDoc}
		 */
		public void requestStatus(String status) 
		{
			
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void requestSucceeded(Response response) 
		{
            IXError error;
            IXResponse ixResponse = new IXResponse(response);
			
			switch (action) {
			case IX_DATA_COMMIT:
				Log.debug("transactionFailed -2");
				if (transaction.isEnrollment()) {
					// OTP key install errors are only logged, so an enrollment is still reported
					// as successful when installing the keys fails.
					try {
						// Add OTP keys
						if (OTPKeysManager.install(transaction.context, ixResponse.getOTPKeys())) {
							Log.debug("OTP keys added");
						}
					} catch (Exception e) {
						Log.exception(e, false);
					}
					
					// Transaction successful
					if (transaction.stopWatch != null) {
		    			transaction.stopWatch.stop(TRACKING_CATEGORY, TRACKING_TYPE_ENROLL, 
								transaction.getRequiredActionsString());
					}
				}
				else
				{
					Log.debug("transactionFailed -1");
					// A non-enrollment commit succeeds only when the server confirms trust.
					// Otherwise the data is cleared and the remaining success steps are skipped.
					if(!ixResponse.isVerified())
					{
						error = new IXError(IX_ERROR_COMMIT, "Failed to establish trust.");

						listener.transactionFailed(transaction, error);
			    		
			    		// If committing data failed, clear data
			    		transaction.clear();
			    		
			    		if (transaction.stopWatch != null) {
			    			transaction.stopWatch.stop(TRACKING_CATEGORY, TRACKING_TYPE_FAILED, 
			    					transaction.getRequiredActionsString());
			    		}
			    		return;
					}
					else
					{
						// Transaction successful
						if (transaction.stopWatch != null) {
			    			transaction.stopWatch.stop(TRACKING_CATEGORY, TRACKING_TYPE_APPROVE, 
			    					transaction.getRequiredActionsString());
						}
					}
				}
				break;
			case IX_DATA_VERIFY:
				// A failed re-verification clears the data but, unlike a failed commit, does not
				// stop the stopwatch.
				if (!ixResponse.isVerified()) {
					// Notify listener of error
					error = new IXError(IX_ERROR_COMMIT, "Unable to verify transaction.");
					listener.transactionFailed(transaction, error);
					
					// Clear the data
					transaction.clear();
					
					return;
				}
				break;
				
			case IX_DATA_DECLINE:
				if (transaction.stopWatch != null) {
	    			// The fraud flag set by decline() picks the tracking type, so Fraud and
	    			// Decline are recorded apart.
	    			transaction.stopWatch.stop(TRACKING_CATEGORY, transaction.biometrics.isFraud() ? 
	    					TRACKING_TYPE_FRAUD : TRACKING_TYPE_DECLINE, 
	    					transaction.getRequiredActionsString());
				}
				
				break;
				
			case IX_DATA_USERID:
				
				// Check to see if userID exists.
				if (ixResponse.isValidUserID() == false) {
					// An unavailable user ID does not clear the data, so another ID can be
					// submitted in the same transaction.
					error = new IXError(IX_ERROR_USER_EXIST, "User ID is in use. Please choose another user ID.");
					
					listener.transactionFailed(transaction, error);
					return;
				}
				
				break;
				
			case IX_DATA_SPONSOR_CODE:
				
				// Check to see if code is verified.
				if (ixResponse.isValidSponsorCode() == false) {
					// A rejected sponsor code clears the data, so the remaining factors must be
					// collected again.
					error = new IXError(IX_ERROR_SPONSOR, "Unable to match sponsor code. Please try again.");
					
					listener.transactionFailed(transaction, error);
					
					// Clear the data
		    		transaction.clear();
					return;
				}

				break;
				
			case IX_DATA_VOICE:
				// Check to see if voice data is verified.
				if (!ixResponse.isValidVoiceSample()) {
					error = new IXError(IX_ERROR_VOICE_VERIFY, "Unable to verify voice data. Please try again.");
					listener.transactionFailed(transaction, error);
					return;
				}
				break;
				
			case IX_DATA_PALM:
			case IX_DATA_FACE:
			case IX_DATA_FACELIVENESS:
				// Check to see if face or palm data is verified.
				if (!ixResponse.isValidImage()) {
					error = new IXError(IX_ERROR_IMAGE_VERIFY, "Unable to verify image. Please try again.");
					listener.transactionFailed(transaction, error);
					return;
				}
				break;
			}
			
			// Completed transaction successfully
			listener.transactionSucceeded(transaction, ixResponse);
			
			// Data is cleared only after transactionSucceeded, so the listener sees it. Update,
			// decline and per-factor successes keep it.
			if (action == IX_DATA_COMMIT || action == IX_DATA_SPONSOR_CODE || action == IX_DATA_VERIFY) {
				// Clear the data
	    		transaction.clear();
			}
		}
	}
	
	/**
	 * Constructs an IXTransaction with data specified in the dictionary.
	 * 
	 * @param 	biometrics 	the biometrics associated with the transaction.
	 * @param 	dictionary 	the dictionary representing the transaction data.
	 * @param 	factory 	the request factory used when creating requests.
	 * @param 	context 	the context.
	 * @see 	IXPolicy
	 * @see 	RequestFactory
	 */
	IXTransaction(IXBiometrics biometrics, IXDictionary dictionary, RequestFactory factory, Object context)
	{
		this(biometrics, new IXPolicy(dictionary), factory, context);
	}
	
	/**
	 * Constructs an IXTransaction with data specified in the policy.
	 * 
	 * @param 	biometrics 	the biometrics associated with the transaction.
	 * @param 	policy 		the policy representing the transaction data.
	 * @param 	factory 	the request factory used when creating requests.
	 * @param 	context 	the context.
	 * @see 	IXPolicy
	 * @see 	RequestFactory
	 */
	IXTransaction(IXBiometrics biometrics, IXPolicy policy, RequestFactory factory, Object context)
	{
		this.biometrics = biometrics;
		this.factory = factory;
		this.context = context;
		this.policy = policy;
		
		// These calls read the policy field, so it must be assigned before them.
		this.biometrics.setTransactionID(getServiceProviderTransactionIdentifier());
		this.biometrics.setProviderID(getServiceProviderIdentifier());
		this.biometrics.setCustomerID(getCustomerIdentifier());
		this.biometrics.setPolicyID(policy.getPolicyIdentifier());
		this.biometrics.setAuthenticationCode(policy.getSponsorCode());
		
		// Is this an enrolment?
		enrollment = (getCustomerIdentifier() == null);
		
		// Stored so getCommandList(int) can use it. getCommandList(int, String) replaces it.
		livenessInstructions = policy.getLivenessInstructions();
	}
	
	/**
	 * Indicates whether the transaction can be verified based on the current environment/state.
	 * This is a soft failure for an unverifiable transaction.
	 * @return boolean value indicating if the transaction can continue.
	 */
	public boolean canVerifyTransaction()
	{
		// Start the stopwatch if it hasn't been created yet.
		if (stopWatch == null)
		{
			// The stopwatch starts on the first call only, and every tracking stop later in the
			// transaction is measured from that point.
			stopWatch = new StopWatch();
			stopWatch.start();
		}
		return getPolicy().isCompatible();
	}
	
	/**
	 * Clears the data associated with the transaction.
	 */
	public void clear()
	{
		// Audio files are removed even when there are no biometrics to clear.
		if (biometrics != null) {
			biometrics.clear();
		}
		
		// Remove any audio files used by the speech recognizer
		SpeechRecognizer.removeAudioFiles();
	}
	
	/**
	 * Hook for collecting metrics; does nothing by default.
	 */
	public void collectMetrics() {
		// Override as desired.
	}
	
	/**
	 * Attempts to commit the transaction with the server.
	 * <p>
	 * The IXTransactionListener is notified when the transaction is committed.
	 * <p>
	 * Note: Any data associated with the transaction is cleared from memory once the action is completed.
	 * 
	 * @param 	listener the IXTransactionListener to notify when a response is received from the server.
	 * @return 	true if the transaction commit was submitted to the server.
	 */
	public boolean commit(IXTransactionListener listener)
	{
		// Verify-identity takes precedence over update-profile. A policy with both flags is
		// verified, not updated.
		if(isVerifyIdentity()) {
			return verify(listener);
		} else if(isUpdateProfile()) {
			return update(listener);
		} else {
			return commitHelper(listener);
		}	
	}
	
	/**
	 * Helper method that commits data for processing by the server.
	 * <p>
	 * The IXTransactionListener is notified when the transaction is committed.
	 * <p>
	 * Note: Any data associated with the transaction is cleared from memory once the action is completed.
	 * 
	 * @param 	listener 	the IXTransactionListener to notify when a response is received from the server.
	 * @return 	true if the transaction commit was submitted to the server.
	 */
	private boolean commitHelper(IXTransactionListener listener) 
	{
		boolean success = false;
		Request request;
		
		if (action == IX_DATA_SPONSOR_CODE) {
			request = factory.newRequest(RequestFactory.VERIFY_SPONSORSHIP, biometrics);
		} else {
			// Any action other than a sponsor code becomes a commit. A sponsor code submitted
			// through submitAction leaves action at IX_DATA_SPONSOR_CODE, so submitting any other
			// factor afterwards changes which request commit sends.
			this.action = IX_DATA_COMMIT;
			
			// Enrollment or transaction request
			request = factory.newRequest(isEnrollment() ? RequestFactory.ENROLL : RequestFactory.COMMIT, biometrics);
		}
		
		if (request != null && RequestManager.getInstance() != null) {
			// The listener is built after action is reassigned, so it handles the response as a
			// commit or as a sponsor code.
			RequestManager.getInstance().addRequest(request, new TransactionRequestListener(action, listener));
			success = true;
		} else {
			if (listener != null) {
				listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
			}
		}
		
		return success;
	}
	
	/**
	 * Provides a chunk request that can be used for uploading video data.
	 * 
	 * @param 	factor 		the transfer metadata factor.
	 * @param 	data		the DataInputStream representing the video data.
	 * @param	index		an index for the chunk sequence.
	 * @param	listener	a listener to receive progress updates.
	 * @return 	a new request that can be used for uploading data, or null if there is no request factory.
	 */
	public Request createChunkRequest(IXFactor factor, DataInputStream data, int index, RequestListener listener)
	{
		Request chunkRequest = null;
		
		// Without a request factory no chunk is built and null is returned.
		if (factory != null)
		{
			IXChunk chunk = new IXChunk(biometrics, data);
			chunk.addFactor(factor);
			// The chunk index is sent as a decimal string, for example index 3 becomes "3".
			chunk.addMetadata("data_block_identifier", String.valueOf(index));
			
			chunkRequest = factory.newRequest(RequestFactory.DATA_BLOCK, chunk);
		}
		
		return chunkRequest;
	}
	
	/**
	 * Attempts to decline the transaction.
	 * <p>
	 * The IXTransactionListener is notified when the transaction request is committed.
	 * 
	 * @param 	fraudInd 	a boolean indicating whether this decline is based on suspected fraud.
	 * @param 	listener 	the IXTransactionListener to notify when a response is received from the server.
	 * @return 	true if the decline request was submitted to the server.
	 */
	public boolean decline(boolean fraudInd, IXTransactionListener listener)
	{
		boolean success = false;
		this.action = IX_DATA_DECLINE;
		
		// The fraud flag is set before the request is built, so it is sent and later read for
		// tracking.
		biometrics.setFraud(fraudInd);
		
		Request request = factory.newRequest(RequestFactory.DECLINE, biometrics);
		
		if (request != null && RequestManager.getInstance() != null) {
			RequestManager.getInstance().addRequest(request, new TransactionRequestListener(IX_DATA_DECLINE, listener));
			success = true;
		} else {
			if (listener != null) {
				listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
			}
		}
		
		return success;
	}

	/**
	 * @return the last action executed in this transaction
	 */
	public int getAction() {
		return action;
	}
	
	/**
	 * @return the biometrics object associated with the transaction.
	 */
	public IXBiometrics getBiometrics() {
		return biometrics;
	}
	
	/**
	 * Counts the number of commands matching the specified command code within the command list.
	 * 
	 * @param 	list 		the list of commands.
	 * @param 	command 	the command code.
	 * @return 	the number of commands with the given command code.
	 */
	public static int getNumberOfCommands(Vector list, int command) {
		int count = 0;
		int size = list.size();
		
		for (int i = 0; i < size; i++) {
			// Every element must be an IXCommand, or the cast throws.
			count = (((IXCommand) list.elementAt(i)).getCommand() == command)
					? count + 1 : count;
		}
		
		return count;
	}
	
	/**
	 * Returns a list of commands based on the video command string provided by the server.
	 * 
	 * @param 	action 	the action used to filter the command list.
	 * @return 	a Vector of IXCommand objects associated with the transaction.
	 */
	public Vector getCommandList(int action) {
		return getCommandList(action, this.livenessInstructions);
	}
	
	/**
	 * Returns a list of commands based on the video command string provided by the server.
	 * 
	 * @param 	action 	the action used to filter the command list.
	 * @param 	livenessInstructions 	liveness instructions to override those contained in the policy
	 * @return 	a Vector of IXCommand objects associated with the transaction.
	 */
	public Vector getCommandList(int action, String livenessInstructions) {
		// For any action other than IX_DATA_VIDEO the list is empty, but the stored instructions
		// are still replaced.
		Vector list = new Vector();
		this.livenessInstructions = livenessInstructions;
		// Tokens are replaced before splitting, so replacement text containing ';' yields extra
		// commands.
		String cmd = replaceTokens(livenessInstructions);
		
		if (action == IX_DATA_VIDEO && cmd != null) {
			// Each ';'-separated part becomes one IXCommand, in order.
			String cmdSplit[] = Strings.split(cmd, ";");
			
			for (int i = 0; i < cmdSplit.length; i++) {
				list.addElement(new IXCommand(cmdSplit[i]));
			}
		}
		
		return list;
	}

	/**
	 * @return the creation time of this transaction
	 */
	public Date getCreationTime() 
	{
		Date creationTime = null;
		
		try {
			// Any exception from the policy yields null instead of propagating.
			creationTime = policy.getCreationTime();
		} catch (Exception e) { }
		
		return creationTime;
	}
	
	/**
	 * @return the customer identifier.
	 */
	public String getCustomerIdentifier()
	{
		return policy.getCustomerIdentifier();
	}

	/**
	 * @return the expiration time of this transaction
	 */
	public Date getExpirationTime() 
	{
		Date expirationTime = null;
		
		try {
			expirationTime = policy.getExpirationTime();
		} catch (Exception e) { }
		
		return expirationTime;
	}
	
	/**
	 * Returns the metadata object associated with the transaction if previously set using {@link #setMetadata(Object) setMetadata()}.
	 * <p>
	 * <b>Note:</b> Not used by IdentityX.
	 * 
	 * @see 	#setMetadata(Object)
	 * @return 	the metadata object associated with the transaction.
	 */
	public Object getMetadata() {
		return metadata;
	}
	
	/**
	 * @return the IXPolicy object associated with the transaction.
	 */
	public IXPolicy getPolicy()
	{
		return policy;
	}
	
	/**
	 * Returns a vector of interaction types representing 
	 * the factors that are required to complete the transaction successfully.
	 * <p>
	 * Using this information, an app can ascertain what factors and other information are needed 
	 * for the transaction to be committed, and thus provide a user interface for to enter any required information. 
	 * Once set, the data can be submitted to the server and transaction committed. 
	 * @return a list of factor types that should be submitted to the server to complete the transaction.
	 */
	public Vector getRequiredActions() {
		Vector list = new Vector();
		
		if (isEnrollment()) {
			
			String userId = biometrics.getUserID();
			// A null or empty user ID counts as not yet provided.
			if(userId == null || "".equals(userId))
			{
				list.addElement(new Integer(IX_DATA_USERID));
			}
			
			if (getPolicy().isPINRequired()) {
				list.addElement(new Integer(IX_DATA_PIN));
			}
			// Enrollment asks for a duress PIN when the policy allows one. Other transactions ask
			// for it only when the policy requires one.
			if (getPolicy().isDuressPINAllowed()) {
				list.addElement(new Integer(IX_DATA_DURESS_PIN));
			}
			if (getPolicy().isFaceRequired() || getPolicy().isFaceLivenessRequired()) {
				list.addElement(new Integer(IX_DATA_FACE));
			}
			if (getPolicy().isPalmRequired()) {
				list.addElement(new Integer(IX_DATA_PALM));
			}
			if (getPolicy().isVoiceRequired()) {
				list.addElement(new Integer(IX_DATA_VOICE));	
			}
		} 
		else {
			
			if (getPolicy().isPINRequired()) {
				list.addElement(new Integer(IX_DATA_PIN));
				
			}
			if (getPolicy().isDuressPINRequired()) {
				list.addElement(new Integer(IX_DATA_DURESS_PIN));
			}
			// The video path is taken only when the device supports video. Otherwise a standard
			// policy falls back to separate face, palm and voice actions.
			if (getPolicy().isVideoRequired() && isGenesisCompatible()) {
				list.addElement(new Integer(IX_DATA_VIDEO));
				
				if (getPolicy().isPalmRequired()) {
					list.addElement(new Integer(IX_DATA_PALM));
				}
			} else if (getPolicy().isStandard()) {
				if (getPolicy().isFaceRequired() || getPolicy().isFaceLivenessRequired()) {
					list.addElement(new Integer(IX_DATA_FACE));
				}
				 
				if (getPolicy().isPalmRequired()) {
					list.addElement(new Integer(IX_DATA_PALM));
				}
				
				if (getPolicy().isVoiceRequired()) {
					list.addElement(new Integer(IX_DATA_VOICE));
				}
			}
		}
		
		// Sponsor code and location are always added after the biometric factors.
		if (getPolicy().isSponsorshipRequest()) {
			// Must verify a sponsor code.
			list.addElement(new Integer(IX_DATA_SPONSOR_CODE));
		}
		
		if (getPolicy().isGPSCoordinatesRequired()) {
			// Get GPS coordinates.
			list.addElement(new Integer(IX_DATA_LOCATION));	
		}
		
		if (getPolicy().hasScript()) {
			// A script with collection is appended after all other actions.
			if (getScript().getInfo().hasCollection()) {
				list.addElement(new Integer(IX_DATA_SCRIPT));
				
			}
			else {
				// Insert script after UserID submission - if UserID needed for submission
				int index = list.contains(new Integer(IX_DATA_USERID)) ? 1 : 0;
				
				// The script normally goes first. When a user ID is still needed, the user ID is
				// always first in the list, so the script goes second. For example, the list
				// [UserID, Pin] becomes [UserID, Script, Pin].
				list.insertElementAt(new Integer(IX_DATA_SCRIPT), index);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the script contained in the policy.
	 * 
	 * @return the parsed script, or null if it cannot be created.
	 */
	public IXScript getScript() {
		IXScript script = null;
		
		try {
			// Any parse error is logged and gives null rather than an exception.
			String jsonScript = getPolicy().getScript();
			script = new IXScript(jsonScript);
		} catch (Exception e) {
			Log.exception(e, false);
		}		
		
		return script;
	}
	
	/**
	 * @return a byte array containing the service provider profile image.
	 */
	public byte[] getServiceProviderIcon()
	{
		return policy.getServiceProviderIcon();
	}

	/**
	 * @return the service provider identifier.
	 */
	public String getServiceProviderIdentifier() 
	{
		return policy.getServiceProviderIdentifier();
	}
	
	/**
	 * @return the service provider name.
	 */
	public String getServiceProviderName() 
	{
		String name = policy.getServiceProviderName();
		
		// Falls back to the policy identifier when the server gave no provider name.
		return name == null ? policy.getPolicyIdentifier() : name;
	}

	/**
	 * @return the service provider transaction identifier.
	 */
	public String getServiceProviderTransactionIdentifier() 
	{
		return policy.getServiceProviderTransactionIdentifier();
	}
	
	/**
	 * @return true if the device supports video.
	 */
	private boolean isGenesisCompatible() {
		return Device.isVideoSupported();
	}

	/**
	 * @return the optional transaction complete URL or null.
	 */
	public String getTransactionCompleteUrl() {
		return transactionCompleteUrl;
	}

	/**
	 * Returns the transaction description as set by the server.
	 * 
	 * @return the description of the transaction.
	 */
	public String getTransactionDescription() 
	{
		String description;
		
		// Sponsorship requests always show a fixed description. Otherwise the transaction
		// description is used, falling back to the policy description, which may still be null.
		if (policy.isSponsorshipRequest()) {
			description = "Sponsorship Request";
		} else {
			description = policy.getTransactionDescription();
			
			if (description == null) {
				description = policy.getPolicyDescription();
			}
		}
		
		return description;
	}
	
	/**
	 * @return the utterance list associated with the transaction.
	 */
	public String[] getUtteranceList() {
		String tdu = policy.getTextDependentUtterance();
		
		if (isEnrollment() || isUpdateProfile()) {
			// Enrollment and profile update repeat the text-dependent utterance three times, one
			// for each sample.
			return new String[] {tdu, tdu, tdu};
		} else {
			// Verification uses the text-dependent utterance, followed by the text-independent one
			// when voice liveness is required.
			return (policy.isVoiceLivenessRequired()) ? new String[] {tdu, policy.getTextIndependentUtterance()} : 
				new String[] {tdu};
		}
	}
	
	/**
	 * @return true if this is an add device request.
	 */
	public boolean isAddDevice()
	{
		return policy.isAddDevice();
	}
	
	/**
	 * @return true if this is an add provider request.
	 */
	public boolean isAddProvider()
	{
		return policy.isAddProvider();
	}

	/**
	 * @return true if this is an enrollment transaction.
	 */
	public boolean isEnrollment()
	{
		return enrollment;
	}

	/**
	 * @return true if this is an update profile request.
	 */
	public boolean isUpdateProfile() 
	{
		return policy.isUpdateProfile();
	}
	
	/**
	 * @return true if this is a verification request.
	 */
	public boolean isVerifyIdentity()
	{
		return policy.isVerifyIdentity();
	}	
	
	/**
	 * Helper method that replaces tokens specified in the video command string
	 * with values specified in the policy.
	 * 
	 * @param 	cmd 	the video command string.
	 * @return 	a new string with all tokens replaced with values.
	 */
	private String replaceTokens(String cmd) {
		String newCmd = cmd;
		
		if (cmd != null) {
			// $TIU is replaced before $TDU. A null command string is returned unchanged.
			newCmd = Strings.replace(cmd, "$TIU", policy.getTextIndependentUtterance());
			newCmd = Strings.replace(newCmd, "$TDU", policy.getTextDependentUtterance());
		}
		
		return newCmd;
	}
	
	/**
	 * @param metadata the metadata object to associate with the transaction.
	 * <p>
	 * <b>Note:</b> Not used by IdentityX.
	 */
	public void setMetadata(Object metadata) {
		this.metadata = metadata;
	}
	
	/**
	 * Sets the URL to be used upon successful completion of a transaction.
	 * 
	 * @param 	url 	the transaction complete URL.
	 */
	public void setTransactionCompleteUrl(String url) {
		this.transactionCompleteUrl = url;
	}
	
	/**
	 * Submits data to the server on a new thread.
	 * 
	 * @param dictionary the dictionary containing the data to submit to the server.
	 * @param listener the IXTransactionListener to notify when the action completes.
	 * <p>
	 * The {@link #getRequiredActions() getRequiredActions()} method returns a list of 
	 * actions (or factors). Data for each of these is submitted as a dictionary, where 
	 * the <i>key</i> is an action type (IX_DATA constant) and the <i>value</i> is an object
	 * that represents the factor (such as a PIN, userID, etc).
	 */
	public void submit(IXDictionary dictionary, IXTransactionListener listener) {
		
		// Each call starts its own thread, so callbacks arrive off the caller's thread. Two calls
		// can run at once and both write the action field and the biometrics.
		new Thread(new Runnable() {
			public void run() {
				submitAction(dictionary, listener);
			}
		}).start();
	}
	
	/**
	 * Adds a script factor to the transaction. A null factor removes
	 * factors that have no data.
	 * 
	 * @param 	factor 	the script factor to add to the transaction.
	 */
	public void submit(IXFactor factor)
	{
		// A script factor only changes local data; nothing is sent to the server here.
		this.action = IX_DATA_SCRIPT;
		
		if (factor != null)
		{
			biometrics.addFactor(factor);
		} else {
			// A null factor is how factors without data are removed before commit.
			biometrics.removeFactorsWithoutData();
		}
	}	
	
	/**
	 * Submits the factor to the server. On a successful response, any returned token is
	 * stored as the authentication code of the transaction. Nothing is sent if the
	 * factor or the listener is null.
	 * 
	 * @param 	factor 		The factor object to submit
	 * @param 	listener 	The listener to notify when a response is received.
	 */
	public void submitData(IXFactor factor, RequestListener listener) 
	{
		if (listener != null && factor != null)
		{
			// The factor goes into a separate IXBiometrics built from the transaction's, not into
			// the biometrics used by commit.
			IXBiometrics submitBiometrics = new IXBiometrics(biometrics);
			submitBiometrics.addFactor(factor);
			
			RequestManager manager = RequestManager.getInstance();
	
			// If the manager or the request is missing, nothing is sent and the listener is never
			// called.
			if (manager != null) {
				Request request = factory.newRequest(isEnrollment() ? RequestFactory.UAP_DATA_BLOCK : RequestFactory.UAP_TRANSACTION_DATA_BLOCK, submitBiometrics);
	
				if (request != null)
				{
					Log.debug("Submit Data: "+isEnrollment());
	
					manager.addRequest(request, new RequestAdapter(listener) {
						@Override
						public void requestSucceeded(Response response) {
							String token = response.getString("Token");
							
							if (token != null) {
								// The token is stored before the caller's listener runs, so the
								// listener already sees the new authentication code.
								biometrics.setAuthenticationCode(token);
							}
							
							super.requestSucceeded(response);
						}
					});
				}
			}
		}
	}

	/**
	 * Performs a user profile update request.
	 * 
	 * @param 	listener 	the IXTransactionListener to notify when the response is received.
	 * @return 	true if the profile update was sent to the server.
	 */
	public boolean update(IXTransactionListener listener) 
	{
		// Empty strings keep the identifiers and authentication code the transaction already has.
		return update(listener, "", "", "" );
	}
	
	/**
	 * Performs a user profile update request, setting any non-empty values given.
	 * 
	 * @param 	listener 		the IXTransactionListener to notify when the response is received.
	 * @param 	token 			the authentication code, or null or empty to keep the current one.
	 * @param 	providerId 		the provider identifier, or null or empty to keep the current one.
	 * @param 	transactionId 	the transaction identifier, or null or empty to keep the current one.
	 * @return 	true if the profile update was sent to the server.
	 */
	public boolean update(IXTransactionListener listener, String token, String providerId, String transactionId) 
	{
		action = IX_DATA_UPDATE;

		// A null or empty value keeps the existing value, so a field can't be cleared through this
		// method.
		if (token != null && !"".equals(token) )
		{
			biometrics.setAuthenticationCode(token);
		}
		if (providerId != null && !"".equals(providerId)  )
		{
			biometrics.setProviderID(providerId);
		}
		if (transactionId != null && !"".equals(transactionId)  )
		{
			biometrics.setTransactionID(transactionId);
		}
		Request request = factory.newRequest(RequestFactory.UPDATE, biometrics);
		
		boolean succeeded;
		// A missing request or manager is reported to the listener as a request error, and false
		// is returned.
		if (request != null && RequestManager.getInstance() != null) {
			RequestManager.getInstance().addRequest(request, new TransactionRequestListener(IX_DATA_UPDATE, listener));
			succeeded = true;
		}
		else
		{
			succeeded = false; 
			if (listener != null) {
				listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
			}
		}
		
		return succeeded;
	}
	
	/**
	 * Submits the transaction data to the server for verification.
	 * 
	 * @param 	listener 	the IXTransactionListener to notify when the transaction is complete.
	 * @return 	true if the request was sent to the server.
	 */
	public boolean verify(IXTransactionListener listener) 
	{
		boolean success;
		// The listener treats this response as a re-verification, which clears the data on success
		// or failure.
		this.action = IX_DATA_VERIFY;
		
		Request request = factory.newRequest(RequestFactory.VERIFY_IDENTITY, biometrics);
		
		if (request != null && RequestManager.getInstance() != null) {
			RequestManager.getInstance().addRequest(request, new TransactionRequestListener(IX_DATA_VERIFY, listener));
			success = true;
		} else {
			success = false;
			
			if (listener != null) {
				listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
			}
		}
		
		return success;
	}
	
	/**
	 * Helper method that formats the marker keys (frames) received from the video capture.
	 * 
	 * @param 	data 	the Vector object containing the marker keys.
	 * @return 	a Vector containing the first key and the keys selected by the command list.
	 */
	private Vector formatVideoData(Vector data) {
		Vector formattedMarkerKeys = new Vector();
		
		int total;
		
		if (data != null) {
			// Only lists of more than two marker keys are used; any shorter list yields an empty
			// result, which is still set on the biometrics.
			total = data.size(); 
			
			// Only process if marker keys exist
			if (total > 2) {
				// Add the first item
				formattedMarkerKeys.addElement(data.firstElement());
				
				// Find the first matching command
				Vector cmds = getCommandList(IX_DATA_VIDEO);
				// indexOfCommand gives the position of the command, and the marker key taken is
				// the one after it. For example, if a query is at positions 1 and 3 of the command
				// list, data[2] is added here and data[4] by the second search.
				int index = IXTransaction.indexOfCommand(cmds, 0, IXCommand.IX_CMD_QUERY) + 1;
				
				// Add the key following that command, when one was found
				if (index > 0 && index < total) {
					Log.debug("formatVideoData: " + index);
					
					formattedMarkerKeys.addElement(data.elementAt(index));
				}
				
				// Find the next matching command
				index = IXTransaction.indexOfCommand(cmds, ++index, IXCommand.IX_CMD_QUERY) + 1;
				
				// Add the key following that command, when one was found
				if (index > 0 && index < total) {
					// The second search starts one past the key just taken, so it can't find the
					// same command again.
					Log.debug("formatVideoData: " + index);
					
					formattedMarkerKeys.addElement(data.elementAt(index));
				}
			}
		}
		
		return formattedMarkerKeys;
	}
	
	/**
	 * Returns a text description of the action type.
	 * 
	 * @param 	action the id associated with the action.
	 * @return a text description of the action type.
	 */
	private String getActionDisplayName(int action) {
		String displayName;
		
		switch (action) {
		case IX_DATA_PIN:
			displayName = TRACKING_ACTION_PIN;
			break;
			
		case IX_DATA_VOICE:
			displayName = TRACKING_ACTION_VOICE;
			break;
			
		case IX_DATA_FACE:
		case IX_DATA_FACELIVENESS:
			displayName = TRACKING_ACTION_FACE;
			break;
			
		case IX_DATA_PALM:
			displayName = TRACKING_ACTION_PALM;
			break;
			
		case IX_DATA_USERID:
			displayName = TRACKING_ACTION_ID;
			break;
			
		case IX_DATA_DURESS_PIN:
			displayName = TRACKING_ACTION_DURESS_PIN;
			break;
		
		case IX_DATA_SCRIPT:
			displayName = TRACKING_ACTION_SCRIPT;
			break;
			
		case IX_DATA_COMMIT:
		case IX_DATA_VERIFY:
			// Commit and verify are tracked as Enroll or Approve depending on the transaction
			// type.
			displayName = isEnrollment() ? TRACKING_TYPE_ENROLL : TRACKING_TYPE_APPROVE;
			break;
			
		case IX_DATA_DECLINE:
			displayName = TRACKING_TYPE_DECLINE;
			break;
			
		// Actions without a display name are shown as their number.
		default:
			displayName = String.valueOf(action);		
		}
		
		return displayName;
	}
	
	/**
	 * Returns a text description of the required actions for this transaction.
	 * 
	 * @return the text description of the required actions.
	 */
	private String getRequiredActionsString() {
		Enumeration enumeration = getRequiredActions().elements();
		// The summary lists display names after "Actions:". For example, an enrollment needing a
		// user ID, a PIN and a face gives "Actions: UserID Pin Face".
		String actionsString = "Actions:";
		Integer action;
		String actionName;
		
		while (enumeration.hasMoreElements()) {
			action = (Integer) enumeration.nextElement();
			actionName = " " + getActionDisplayName(action.intValue());
			actionsString += actionName;
		}
		
		return actionsString;
	}
	
	/**
	 * Helper method that returns the index of a particular command.
	 * 
	 * @param 	commands 	the Vector of commands.
	 * @param 	offset 		offset used to search within a specific range.
	 * @param 	cmd 		the command code to search for in the Vector.
	 * @return 	the index of a specific command within the list of commands, or -1 if the command is not found.
	 */
	private static int indexOfCommand(Vector commands, int offset, int cmd) {
		int index = -1;
		
		// The search begins at offset, and an offset at or past the end returns -1.
		for (int i = offset; i < commands.size(); i++) {
			if (((IXCommand) commands.elementAt(i)).getCommand() == cmd) {
				index = i;
				break;
			}
		}
		
		return index;
	}	
	
	/**
	 * Submits data to the server based on the action provided.
	 * 
	 * @param dictionary the dictionary containing the data to submit to the server.
	 * @param listener the IXTransactionListener to notify when the action completes.
	 * <p>
	 * Only the first key of the dictionary is processed. The key is an action type
	 * (IX_DATA constant) and the value is the data for that factor.
	 */
	private void submitAction(IXDictionary dictionary, IXTransactionListener listener) {
                Enumeration enumeration;
                Vector location;
                IXError error;
                Request request;
		boolean isValid;
		String pin;
		String userId;
		RequestManager manager = RequestManager.getInstance();
		
		// With no request manager, nothing is submitted and the listener is not notified.
		if (manager != null) {
                    // Only the first key is processed. An empty dictionary does nothing and the
                    // listener is not called.
                    enumeration = dictionary.keys();
		
                    if (enumeration.hasMoreElements()) {
                        // The action field takes the submitted key, even when that factor then
                        // fails validation.
                        action = ((Integer) enumeration.nextElement()).intValue();
        
                        switch (action) {
                            case IX_DATA_PIN:
                            case IX_DATA_DURESS_PIN:
                                    isValid = false;
                                    // PIN and duress PIN share this path; only the setter differs.
                                    pin = dictionary.getString(action);
                                    
                                    // Test PIN
                                    if (Validation.isValidPIN(pin)) {
                                            isValid = true;
                                            
                                            if (action == IX_DATA_PIN) {
                                                    biometrics.setPIN(pin);
                                            } else 
                                            {
                                                    biometrics.setDuressPIN(pin);
                                            }
                                            
                                            // Notify listener of valid PIN
                                            if (listener != null) {
                                                    // Both PINs are compared after the new one is
                                                    // stored, so a PIN equal to the other one is kept
                                                    // but still reported as a failure.
                                                    if (biometrics.getPIN().equals(biometrics.getDuressPIN())) {
                                                            listener.transactionFailed(this, new IXError(IX_ERROR_PIN, "Duress and regular PIN cannot be the same."));
                                                    } else {
                                                            listener.transactionSucceeded(this, null);
                                                    }
                                            }
                                    }
                                    
                                    if (isValid == false) {
                                            if (listener != null) {
                                                    listener.transactionFailed(this, new IXError(IX_ERROR_PIN_FORMAT, 
                                                            "Please enter a valid PIN."));
                                            }
                                    }
                                    break;
            
                            case IX_DATA_FACE:
                            case IX_DATA_FACELIVENESS:
                                    byte faceData[][] = dictionary.getByteArrayList(action);
                                    
                                    if (faceData != null) {
                                            for (int i = 0; i < faceData.length; i++) {
                                                    biometrics.setFaceData(i, faceData[i], IMAGE_QUALITY_MEDIUM);
                                            }
                                    }
                
                                    // For a verify-identity policy the images are only stored for
                                    // the later commit. Otherwise they are uploaded now, with the
                                    // liveness request when more than one image was given and face
                                    // liveness is required.
                                    if (policy.isVerifyIdentity()) {
                                            // Notify listener of valid transaction factors
                                            if (listener != null) {
                                                    listener.transactionSucceeded(this, null);
                                            }
                                    } else {
                                            // Liveness image upload or plain image upload
                                            request = faceData != null && faceData.length > 1 && policy.isFaceLivenessRequired() ? 
                                                            factory.newRequest(RequestFactory.VERIFY_FACE_LIVENESS, biometrics) : 
                                                            factory.newRequest(RequestFactory.VERIFY_FACE_QUALITY, biometrics);

                                            if (request != null) {
                                                    manager.addRequest(request, new TransactionRequestListener(action, listener));
                                            } else {
                                                    if (listener != null) {
                                                    	listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
                                                    }
                                            }
                                    }
                                    break;
                                
                            case IX_DATA_PALM:
                                    byte palmData[][] = dictionary.getByteArrayList(action);
                                    
                                    if (palmData != null) {
                                            // Palm images use quality 95 during enrollment or on
                                            // Wi-Fi and quality 80 otherwise. Face images always
                                            // use 90.
                                            int qualityFactor = isEnrollment() || Device.isWifiAvailable() ? IMAGE_QUALITY_HIGH : 
                                                    IMAGE_QUALITY_LOW;
                                            
                                            for (int i = 0; i < palmData.length; i++) {
                                                    biometrics.setPalmData(i, palmData[i], qualityFactor);
                                            }
                                    }
                            
                                    if (policy.isVerifyIdentity()) {
                                            // Notify listener of valid transaction factors
                                            if (listener != null) {
                                                    listener.transactionSucceeded(this, null);
                                            }
                                    } else {
                                            request = factory.newRequest(RequestFactory.VERIFY_PALM_QUALITY, biometrics);
                                            
                                            if (request != null) {
                                                    manager.addRequest(request, new TransactionRequestListener(action, listener));
                                            } else {
                                                    if (listener != null) {
                                                    	listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
                                                    }
                                            }
                                    }
                                    
                                    break;
                            
                            case IX_DATA_VOICE:
                                    byte voiceData[][] = dictionary.getByteArrayList(action);
                                    
                                    // Check sample size - fail fast
                                    if (voiceData != null) {
                                    	Log.debug("Minimum sample size: " + MIN_SAMPLE_SIZE);
                                    	
                                    	for (int i = 0; i < voiceData.length; i++) {
                                    		// Check sample size
                                    		if (voiceData[i] == null || voiceData[i].length <= MIN_SAMPLE_SIZE) {
                                    			if (listener != null) {
                                    				listener.transactionFailed(this, new IXError(IX_ERROR_VOICE_VERIFY, "Unable to verify voice data. Please try again."));
                                    			}
                                    		
                                    			return;
                                    		}
                                    		
                                    		biometrics.setVoiceData(i, voiceData[i]);
                                    	}
                                    }
                                    
                                    // The liveness flag is set even when voiceData is null, so it
                                    // always follows the current policy.
                                    biometrics.setVoiceLiveness(policy.isVoiceLivenessRequired());
                                    
                                    // Without voice liveness the samples are not uploaded now.
                                    // They are only stored and sent with the commit.
                                    if (policy.isVoiceLivenessRequired()) {
                                            // Upload voice samples for verification
                                            request = factory.newRequest(RequestFactory.VERIFY_VOICE_LIVENESS, biometrics);
                                            
                                            if (request != null) {
                                                    manager.addRequest(request, new TransactionRequestListener(action, listener));
                                            } else {
                                                    if (listener != null) {
                                                    	listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
                                                    }
                                            }
                                    } else {
                                            if (listener != null) {
                                                    listener.transactionSucceeded(this, null);
                                            }
                                    }
                                    
                                    break;
                
                            case IX_DATA_SPONSOR_CODE:
                                    isValid = false;
                                    String sponsorCode = dictionary.getString(action);
                                    
                                    // Test sponsor code
                                    if (Validation.isValidSponsorCode(sponsorCode)) {
                                            // Valid sponsor codes are only stored as the
                                            // authentication code here. The server checks them
                                            // when the transaction is committed.
                                            biometrics.setAuthenticationCode(sponsorCode);
                                            isValid = true;
                                            
                                            // Notify listener of valid factor
                                            if (listener != null) {
                                                    listener.transactionSucceeded(this, null);
                                            }
                                    }
                                    
                                    // Notify listener of invalid factor
                                    if (isValid == false) {
                                            if (listener != null) {
                                                    error = new IXError(IX_ERROR_SPONSOR, "Invalid authentication code.");
                                                    listener.transactionFailed(this, error);
                                            }
                                    }
                                    
                                    break;
                                
                            case IX_DATA_VIDEO:
                                    Vector video = dictionary.getList(action);
                                    
                                    if (video != null) {
                                            biometrics.setVideo(formatVideoData(video));
                                            
                                            if (listener != null) {
                                            	listener.transactionSucceeded(this, null);
                                            }
                                    } else {
                                            if (listener != null) {
                                            	listener.transactionFailed(this, new IXError(IX_ERROR_VIDEO, "Unable to submit video"));
                                            }
                                    }
                                    
                                    break;
                                    
                            case IX_DATA_USERID:
                                    isValid = false;
                                    userId = dictionary.getString(action);
                                    
                                    // Test UserID
                                    if (Validation.isValidUserID(userId)) {
                                            // The user ID is stored before the server has checked
                                            // it, so it stays set even if the server later reports
                                            // it as in use.
                                            biometrics.setUserID(userId);
                                            isValid = true;
                                            
                                            request = factory.newRequest(RequestFactory.VERIFY_USERID, biometrics);
                                            
                                            if (request != null) {
                                                    manager.addRequest(request, new TransactionRequestListener(action, listener));
                                            } else {
                                                    if (listener != null) {
                                                        listener.transactionFailed(this, new IXError(IX_ERROR_REQUEST, "Unable to create request"));
                                                    }
                                            }
                                    }
                
                                    if (isValid == false) {
                                            // Notify listener of invalid UserID
                                            if (listener != null) {
                                                    listener.transactionFailed(this, new IXError(IX_ERROR_USER_FORMAT, 
                                                                    "The User ID cannot be empty and may only contain characters A through Z, 0 through 9, the @, -, _ symbols and periods."));
                                            }
                                    }
                
                                    break;
                                
                            case IX_DATA_LOCATION:
                                    location = dictionary.getList(action);
                                    
                                    // The first two elements must be Double latitude and longitude
                                    // in that order, and further elements are ignored.
                                    if (location.size() > 1) {
                                            // Extract coordinates
                                            Double latitude = (Double) location.elementAt(0);
                                            Double longitude = (Double) location.elementAt(1);
                                        
                                            // Set in data model
                                            biometrics.setLatitude(latitude);
                                            biometrics.setLongitude(longitude);
                            
                                            // Notify listener of valid factor
                                            if (listener != null){
                                               listener.transactionSucceeded(this, null);
                                            }
                                    } else {
                                            // Notify listener of invalid factor
                                            if (listener != null) {
                                                    listener.transactionFailed(this, new IXError(IX_ERROR_LOCATION, "Missing coordinates."));
                                            }
                                    }
                            
                                    break;
                        }
		}
                }
	}
}
