/*
 * Holds shared int codes and string keys for dialogs, activity requests and results, file types
 * and user ids. All fields are compile-time constants, so the compiler copies their values into
 * classes that read them. A changed value therefore needs those classes rebuilt.
 */
package com.qualevik.identityx.ui;

public final class Constants 
{
	/**
	 * Dialog identifiers run from 101 to 123 without gaps or repeats. A new dialog needs a value
	 * not already used here.
	 */
	public static final int DIALOG_OPEN_FILE = 101;
	public static final int DIALOG_DOWNLOAD_FILE = 102;
	public static final int DIALOG_DELETE_FILE = 103;
	public static final int DIALOG_DELETE_FOLDER = 104;
	public static final int DIALOG_FILE_EXISTS = 105;
	public static final int DIALOG_FILE_EXISTS_NO_ACTION = 106;
	public static final int DIALOG_FILE_EXISTS_WITH_ACTION = 107;
	public static final int DIALOG_CAPTURE_FRAGMENT_INFO_ACTION = 108;
	public static final int DIALOG_GENERAL_INFO = 109;
	public static final int DIALOG_ACCOUNT_EXPIRED = 110;
	public static final int DIALOG_ACCOUNT_GRACE_PERIOD = 111;
	public static final int DIALOG_ERROR_ACCOUNT_GENERIC = 112;
	public static final int DIALOG_ERROR_ACCOUNT_GRACEPERIOD = 113;
	public static final int DIALOG_VAULT_SESSION_EXPIRED = 114;
	public static final int DIALOG_ERROR_INVALID = 115;
	public static final int DIALOG_ERROR_INITIALIZATION_FAILED = 116;
	public static final int DIALOG_USER_PERMANENTLY_LOCKED = 117;
	public static final int DIALOG_TRANSACTION_FAILED = 118;
	public static final int DIALOG_TRANSACTION_NULL = 119;	
	public static final int DIALOG_VAULT_ERROR = 120;
	public static final int DIALOG_CONFIRM_USER_HIGH_TX = 121;
	public static final int DIALOG_WRONG_ACTIVATION_CODE = 122;
	public static final int DIALOG_ERROR_CONTACT_US = 123;
	
	/**
	 * Request codes sit in the 300 range, apart from the dialog ids. The two result codes below
	 * use 303 and 304, so all four values differ.
	 */
	public static final int TERMS_AND_CONDITION_REQUEST = 301;
	public static final int WELCOME_SPLASH_ACTIVITY_REQUEST = 302;

	public static final int TERMS_AND_CONDITION_ACCEPTED_CODE = 303;
	public static final int WELCOME_SPLASH_ACTIVITY_COMPLETED_CODE = 304;

	/**
	 * These are key strings, not display text. Any two places that use the same key must agree on
	 * this exact text, so changing a value affects every reader and writer of that key.
	 */
	public static final String DIALOG_TITLE = "title";
	public static final String DIALOG_MESSAGE = "message";
	public static final String DIALOG_MESSAGE_STRING = "messageStr";
	public static final String DIALOG_CANCELABLE = "cancelable";
	public static final String DIALOG_LAYOUT = "layout";
	public static final String DIALOG_ACTION = "action";
	public static final String DIALOG_POSITIVE_BUTTON_TEXT = "positiveMessage";
	public static final String DIALOG_NEGATIVE_BUTTON_TEXT = "negativeMessage";
	public static final String TERMS_AND_CONDITION_ACCEPTED = "termsandconditionAccepted";
	public static final String WELCOME_SPLASH_ACTIVITY_COMPLETED = "welcomesplashcompleted";

	public static final String FILE_TYPE = "File";
	public static final String FOLDER_TYPE = "Folder";
	
	public static final String LOADING_DIALOG_FRAGMENT_ID = "loadingDialog";

	/**
	 * Fixed operation identifiers, some of them negative. They follow no order or range, so treat
	 * each as an opaque value.
	 */
	public static final int API_ID_UPLOAD_FILE = 1278135244;
	public static final int API_ID_DOWNLOAD_FILE = -653706502;
	public static final int API_ID_RENAME_FILE = 614505520;
	public static final int API_ID_SHRED_FILE = 168762530;
	public static final int API_ID_CREATE_SESSION = 1138013156;
	
	/**
	 * Because this is a compile-time false, any if (TEST_DATA) block in a reading class is
	 * compiled out. Switching it needs those classes rebuilt.
	 */
	public static final boolean TEST_DATA = false;
	
	/**
	 * Key names for the primary and delegate user id and alias values.
	 */
	public static final String PRIMARY_USER_ID = "primaryUserId";
	public static final String PRIMARY_ALIAS = "primaryAlias";
	public static final String DELEGATE_USER_ID = "delegateUserId";
	public static final String DELEGATE_ALIAS = "delegateAlias";
	
	private Constants() {
		// Private constructor to prevent instantiation
	}

}
