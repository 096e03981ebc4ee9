/*
 * Drives a remote vault web service: each operation builds a WebServiceRequest whose anonymous
 * onWriteBody writes the version, usually the session token and the operation's fields, and queues
 * it on the RequestManager singleton with a handler built on DefaultRequestHandler. A response
 * carrying a TransactionId means the server wants authentication, so the handler's RequestState is
 * parked in authentications and authenticated() replays that operation later. Session responses
 * set the token and a Timer that drops it, and other successes restart that timer. Transfers go
 * through VaultTransfer with a HeartBeat keep-alive thread, and results update the VaultCache and
 * VaultAccount and reach the VaultListener.
 */
package com.qualevik.vaultx.api;

import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.network.Request;
import com.qualevik.identityx.api.network.RequestManager;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.network.WebServiceRequest;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.Strings;
import com.qualevik.vaultx.api.businessobjects.VaultAuditSummary;
import com.qualevik.vaultx.api.businessobjects.VaultUserAuditSummaries;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A VaultStore that uses a CloudVault instance
 */
public class CloudVaultStore implements VaultStore
{

    /**
     * Element names read from each entry of an audit summary response in getVaultAuditSummary.
     */
    private static final String TAG_API_ID = "APIId";
    private static final String TAG_API_NAME = "APIName";
    private static final String TAG_CREATING_USER = "CreatingUser";
    private static final String TAG_CREATING_APPLICATION = "CreatingApplication";
    private static final String TAG_AUDIT_SUMMARY = "AuditSummary";
    private static final String TAG_ORIGINAL_FILE_NAME = "OriginalFileName";
    /**
     * Read from the UpdateProfile response and handed to the listener as the transaction the
     * profile update must be authenticated with.
     */
    private static final String TAG_UPDATE_PROFILE_TRANSACTION_ID = "UpdateProfileTransactionId";

    /**
     * Operation names double as the value stored under "request" in every RequestState, which is
     * how authenticated() decides which method to call again after a transaction is approved.
     */
    private static final String REQ_AUDIT_SUMMARY = "GetAuditSummaries";

    private static final String REQ_SESSION = "CreateSession";
    private static final String REQ_CREATE = "CreateVault";
    private static final String REQ_STATUS = "GetVaultStatus";
    private static final String REQ_SESSION_CLOSE = "CloseSession";
    private static final String REQ_DETAILS = "GetVaultDetails";
    private static final String REQ_FILE_UPLOAD = "UploadFile";
    private static final String REQ_FILE_UPLOAD_DONE = "UploadFileComplete";
    private static final String REQ_FILE_DOWNLOAD = "DownloadFile";
    private static final String REQ_FILE_DELETE = "ShredFile";
    private static final String REQ_FOLDER_ADD = "AddFolder";
    private static final String REQ_FOLDER_DELETE = "DeleteFolder";
    private static final String REQ_FILES_LIST = "ListFiles";
    private static final String REQ_DEVICE_ADD = "RequestAddDevice";
    private static final String REQ_DEVICE_ADD_DONE = "AddDeviceComplete";
    private static final String REQ_DEVICE_REMOVE = "RemoveDevice";
    private static final String REQ_FOLDER_RENAME = "RenameFolder";
    private static final String REQ_FOLDER_MOVE = "MoveFolder";
    private static final String REQ_FILE_MOVE = "MoveFile";
    private static final String REQ_FILE_RENAME = "RenameFile";
    private static final String REQ_FILE_UPDATE = "UpdateFile";
    private static final String REQ_FILE_UPDATE_DONE = "UpdateFileComplete";
    /**
     * Public, unlike the other operation names, so code outside the class can pass it to
     * checkTransactionWithRequest when matching a pending authentication.
     */
    public static final String REQ_DELEGATE_ADD = "RequestAddDelegate";
    private static final String REQ_REMOVE_DELEGATE = "RemoveDelegate";
    private static final String REQ_DELEGATE_ADD_DONE = "DelegateEnrollmentComplete";
    private static final String REQ_UPDATE_PROFILE = "UpdateProfile";

    /**
     * Element names written into request bodies and read back from responses; most are shared by
     * several operations.
     */
    private static final String TAG_VAULT_STATE = "State";
    private static final String TAG_VAULT_EXPIRATION_DATE = "ExpiryDTM";
    private static final String TAG_PROFILE_ID = "ProfileId";
    private static final String TAG_AFFILIATE_ID = "AffiliateId";
    private static final String TAG_VAULT_ID = "VaultId";
    private static final String TAG_VAULT_SIZE = "Size";
    private static final String TAG_VAULT_MAX_SIZE = "MaxSize";
    private static final String TAG_VAULT_NUMBER_OF_FILES = "NumberOfFiles";
    private static final String TAG_DATE_ACCESSED = "LastAccessedDTM";
    private static final String TAG_VAULT_EXPIRATION = "ExpirationState";
    private static final String TAG_ACTIVATION_CODE = "ActivationCode";
    private static final String TAG_DEVICE_CODE = "NewDeviceCode";
    private static final String TAG_SESSION_TOKEN = "Token";
    private static final String TAG_SESSION_TTL = "SessionTTLSeconds";
    private static final String TAG_EXPIRES = "ExpirationDTM";
    private static final String TAG_VAULT_CREATED = "CreatedDTM";
    /**
     * Same element name as TAG_VAULT_CREATED; this one is used for the creation time of files,
     * folders and audit entries.
     */
    private static final String TAG_DATE_CREATED = "CreatedDTM";
    private static final String TAG_DATE_UPDATED = "LastUpdatedDTM";
    private static final String TAG_RENEW_NAME = "PN";
    private static final String TAG_RENEW_URL = "RenewalURL";
    private static final String TAG_ACCESSED_BY = "LastAccessedBy";
    private static final String TAG_UPDATED_BY = "LastUpdatedBy";
    private static final String TAG_STATUS = "Status";
    private static final String TAG_TRUST_LEVEL = "TrustLevel";
    private static final String TAG_CREATED_BY = "CreatedBy";
    private static final String TAG_RECURSIVE = "Recursive";
    private static final String TAG_FILE_TYPE = "FileType";
    private static final String TAG_FILE_NAME = "FileName";
    private static final String TAG_FILE_NAME_NEW = "NewFileName";
    private static final String TAG_FILE_SIZE = "FileSize";
    private static final String TAG_FILE_SIZE_ENCRYPTED = "EncryptedFileSize";
    private static final String TAG_FILE_HASH = "HashOfFile";
    private static final String TAG_FILE_HASH_ENCRYPTED = "HashOfEncryptedFile";
    private static final String TAG_FILE_URI = "FileURI";
    private static final String TAG_DEVICE_NAME = "Name";
    private static final String TAG_DEVICE_MODEL = "Model";
    private static final String TAG_DEVICE_MAKE = "Make";
    private static final String TAG_DEVICE_OS = "OSVersion";
    private static final String TAG_DEVICE_ID = "DeviceId";
    private static final String TAG_FILE_ID = "FileId";
    private static final String TAG_FILE_STATE = "FileState";
    private static final String TAG_ENCRYPTION_KEY = "Key";
    private static final String TAG_ENCRYPTION_ALGORITHM = "Algorithm";
    private static final String TAG_DELEGATE_ALIAS = "DelegateAlias";
    private static final String TAG_IPADDRESS = "IPAddress";
    private static final String TAG_TIMEZONE = "Timezone";
    private static final String TAG_ROLE = "Role";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_LAST_LOGIN_DTM = "LastLoginDTM";
    private static final String TAG_FOLDER_NAME = "FolderName";
    private static final String TAG_FOLDER_NAME_NEW = "NewFolderName";
    private static final String TAG_FOLDER_ID = "FolderId";
    private static final String TAG_FOLDER_ID_NEW = "NewFolderId";
    private static final String TAG_PARENT_ID = "ParentId";
    private static final String TAG_PARENT_ID_NEW = "NewParentId";
    private static final String TAG_ALIAS = "Alias";
    private static final String TAG_VAULT_GRACE_PERIOD = "GracePeriod";
    private static final String TAG_DEVICE_BLOCKED = "Blocked";
    private static final String TAG_DEVICE_ALIAS = "DeviceAlias";
    private static final String TAG_DEVICE_ADDED = "AddedDTM";
    private static final String TAG_RETRIEVE_ALL_FILES = "RetrieveAllFiles";

    /**
     * Values of the State and ExpirationState elements; every comparison against them ignores
     * case.
     */
    private static final String STATE_ACTIVE = "Active";
    private static final String STATE_BLOCKED = "Blocked";
    private static final String STATE_EXPIRING = "Expiring";
    private static final String STATE_EXPIRED = "Expired";
    private static final String STATE_GRACE = "Grace";
    private static final String STATE_NONE = "None";
    private static final String STATE_DELETED = "Deleted";

    private static final String TAG_FILE_SORT_ORDER = "FileSortOrder";

    /**
     * Namespace declaration passed to every WebServiceRequest this class builds.
     */
    private static final String XML_NAMESPACE = "xmlns:clo=\"http://www.vendor.example/ws/cloudvault\"";

    /**
     * Static, so it outlives any one store: AddDeviceRequestHandler stores the code the server
     * issues, and the next initialize on any instance sends it with AddDeviceComplete and clears
     * it; cloudVaultInstanceCleanUp also clears it.
     */
    private static String devicecode = null;
    /**
     * Written as the first element of every request body.
     */
    private String VERSION = "1.5";
    private String server = null;
    private VaultListener listener = null;
    private VaultAccount account = null;
    private VaultCache cache = null;
    private VaultTransfer transfer = null;
    /**
     * Token of the current server session, or null when there is none; SessionRequestHandler sets
     * it, while closeSession, the session timer, a session-expired error and
     * cloudVaultInstanceCleanUp clear it. Request bodies read it when they are written.
     */
    private String session = null;
    /**
     * At most one pending expiry task; setSessionTimer cancels the previous timer before
     * scheduling a new one.
     */
    private Timer sessionTimer = null;
    /**
     * Session lifetime in milliseconds, 599000 ms being 599 seconds, used until a session response
     * supplies a positive TTL; HeartBeat also waits half of it between keep-alives.
     */
    private long sessionTimeout = 599000L;
    /**
     * Request state of an operation that failed because the session expired; if the replacement
     * session needs authentication it is queued under that transaction, and a successful session
     * authentication sets it back to null.
     */
    private RequestState sessionExpiredState = null;
    /**
     * Maps an authentication transaction id to the RequestState of the operation that asked for
     * it; entries are added by DefaultRequestHandler and SessionRequestHandler, removed one at a
     * time when approved, and all dropped when an authentication fails.
     */
    private Hashtable authentications = new Hashtable();
    /**
     * True while a session-creating response has asked for authentication; authenticated() clears
     * it on success and returns its value.
     */
    private boolean sessionAuthentication = false;
    /**
     * Gates refresh and getFileList; set only when a session response needs no authentication or
     * its authentication succeeds, and cleared on close, expiry, cleanup and re-initialisation.
     */
    private boolean sessionIsValid = false;
    /**
     * Written under lock by the transfer handlers and read by HeartBeat, which keeps sending
     * keep-alives while it is true.
     */
    private boolean transferInProgress = false;
    private Object lock = new Object();
    /**
     * Starts true so the first full refresh fetches vault details; any change to files or folders
     * sets it again, and only a successful GetVaultDetails clears it.
     */
    private boolean detailsOutOfSync = true;


    /**
     * VaultStore support the specified CloudVault server
     *
     * @param server The address of the CloudVault server
     */
    public CloudVaultStore(String server, VaultCache cache, VaultTransfer transfer) {
        // No request is sent here; setListener and then initialize, activate or createNewSession
        // must run before operations that need the account or a session.
        this.server = server;
        this.cache = cache;
        this.transfer = transfer;
    }

    /**
     * Set the listener for responses from the store.
     *
     * @param listener A listener for the store
     */
    public void setListener(VaultListener listener) {
        this.listener = listener;
    }

    /**
     * Initialize the store.
     *
     * @param account The vault account associated with this store.
     */
    public void initialize(VaultAccount account) {

        // The account is kept for every later request body and handler, so it must be set before
        // any of the three paths below queue work.
        this.account = account;

        // Reset so the next full refresh fetches details and a flag left by an earlier transfer
        // cannot keep a new HeartBeat looping.
        detailsOutOfSync = true;
        transferInProgress = false;

        // Chooses the start-up path: finish adding this device if a device code is waiting, renew
        // the session if a token exists, otherwise ask for the vault status, whose handler creates
        // the vault or a session as needed.
        if (devicecode != null) {

            // Already have an activation code

            addDeviceDone(account, devicecode);
            // Cleared once the completion request is queued, so a later initialize falls through
            // to the session or status path instead of sending the same code again.
            devicecode = null;

        } else if (session != null) {

            // Have a session
            // TODO validate sessions

            sessionIsValid = false;
            // The flag is dropped before the new session request so getFileList returns an empty
            // vector until the session response arrives.
            createSession(account);

        } else {

            // New session required

            getVaultStatus(account.getVaultId(), false);
        }

    }

    /**
     * Check if transaction matches provided request
     *
     * @param transaction An authentication transaction
     * @param requestName The name of the request to check
     * @return boolean Indicates if the transaction matches the request name
     */
    public boolean checkTransactionWithRequest(String transaction, String requestName) {
        // Returns false for a null transaction or one with no pending entry; otherwise compares
        // the stored operation name with requestName, ignoring case, so "uploadfile" matches
        // REQ_FILE_UPLOAD.
        if (transaction != null) {
            RequestState state = (RequestState) authentications.get(transaction);
            if (state != null) {
                String request = state.getString("request");
                if (request.equalsIgnoreCase(requestName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Indicate that the transaction has been authorized.
     *
     * @param transaction An authentication transaction
     * @param success      Indicates if the authentication in the transaction was successful or not.
     */
    public boolean authenticated(String transaction, boolean success) {

        // On success, first completes a pending session authentication, then replays the operation
        // parked under the transaction; on failure every pending operation is forgotten.
        if (success) {

            // A session authentication has no stored operation of its own; finishing it marks the
            // session valid and discards any expired-request state that was not consumed.
            if (sessionAuthentication) {
                sessionAuthentication = false;
                sessionExpiredState = null;
                sessionIsValid = true;
                if (listener != null)
                    listener.vaultSessionInitialized();
            }

            if (transaction != null) {

                // Removing rather than reading the entry means each approved transaction replays
                // its operation at most once.
                RequestState state = (RequestState) authentications.remove(transaction);
                if (state != null) {

                    String request = state.getString("request");
                    VaultItem item = state.getItem("item");

                    // Dispatches on the stored operation name and calls the same private method
                    // the original request came from, using the values its handler saved under
                    // "item", "string", "long" and "bool".
                    if (REQ_FILE_UPLOAD.equals(request)) {

                        uploadFile(item, state.getString("string"));

                    } else if (REQ_FILE_UPLOAD_DONE.equals(request)) {

                        uploadFileDone(item,
                                state.getLong("long"),
                                state.getString("string"));

                    } else if (REQ_FILE_UPDATE.equals(request)) {

                        updateFile(item, state.getString("string"));

                    } else if (REQ_FILE_UPDATE_DONE.equals(request)) {

                        updateFileDone(item,
                                state.getLong("long"),
                                state.getString("string"));

                    } else if (REQ_FILE_DOWNLOAD.equals(request)) {

                        downloadFile(item,
                                state.getString("string"),
                                state.getBoolean("bool"));

                    } else if (REQ_FILE_DELETE.equals(request)) {

                        deleteFile(item);

                    } else if (REQ_FOLDER_ADD.equals(request)) {

                        // Adding a folder is not repeated after authentication

                    } else if (REQ_FOLDER_DELETE.equals(request)) {

                        deleteFolder(item);

                    } else if (REQ_FILE_RENAME.equals(request)) {

                        // The stored item is the copy made by renameFile or renameFolder with the
                        // new name already set, so its own name is the name to rename to.
                        renameFile(item, item.getName());

                    } else if (REQ_FOLDER_RENAME.equals(request)) {

                        renameFolder(item, item.getName());

                    } else if (REQ_FILE_MOVE.equals(request)) {

                        // Get move too folder
                        VaultItem toFolder = new VaultItem(item);
                        // The stored item is the copy made by moveFile whose folder was set to the
                        // target id, so a copy with that id rebuilt as the target folder
                        // reproduces the original move.
                        toFolder.setId(item.getFolder());

                        moveFile(item, toFolder);

                    } else if (REQ_FOLDER_MOVE.equals(request)) {

                        // Get move too folder
                        VaultItem toFolder = new VaultItem(item);
                        // Same reconstruction as for files: moveFolder stored a copy whose folder
                        // is the new parent id.
                        toFolder.setId(item.getFolder());

                        moveFolder(item, toFolder);

                    } else if (REQ_DEVICE_REMOVE.equals(request)) {

                        String deviceId = state.getString("string");
                        removeDevice(deviceId);
                    } else if (REQ_DELEGATE_ADD.equals(request)) {

                        String alias = state.getString("string");
                        addDelegate(alias);
                    } else if (REQ_AUDIT_SUMMARY.equals(request)) {

                        String profileIdToBeAudited = state.getString("string");
                        // Replays with the store's current account rather than the one originally
                        // passed, together with the audited profile id saved under "string".
                        vaultAuditSummaries(account, profileIdToBeAudited);

                    } else if (REQ_UPDATE_PROFILE.equals(request)) {

                        // Replays with no arguments; the token written is whatever session is
                        // current when the new body is written.
                        updateProfile();
                    } else if (REQ_REMOVE_DELEGATE.equals(request)) {
                        String delegateAlias = state.getString("string");
                        removeDelegate(delegateAlias);
                    }

                }
            }
        } else {
            // A failed authentication discards every parked operation, not only the one for this
            // transaction; sessionAuthentication is left as it was.
            authentications.clear();
        }

        // After a successful session authentication this is false; it stays true after a failed
        // one or when a session authentication is still pending.
        return sessionAuthentication;
    }

    /**
     * Refresh the file list or the vault details, creating a session if none is valid
     *
     * @param root The folder to refresh
     * @param refreshFilesOnly Whether only the files and folders are refreshed
     */
    public void refresh(VaultItem root, boolean refreshFilesOnly) {
        // Without a valid session nothing is fetched; a new session is requested instead and the
        // caller has to refresh again once vaultSessionInitialized arrives.
        if (session != null && sessionIsValid) {
            if (refreshFilesOnly) {
                // Files-only refresh lists the tree recursively from root via ListFiles.
                getFoldersAndFiles(root);
            } else {
                // GetVaultDetails with all files rebuilds both the file list and the account
                // figures; when nothing changed since the last details response the listener just
                // receives the account again.
                if (detailsOutOfSync) {
                    // Vault details have changed
                    getVaultDetails(true);
                } else {
                    // Vault details have not changed so don't request
                    // account information again, simply notify
                    // the listener so it can set its UI appropriately.
                    if (listener != null)
                        listener.vaultAccountChanged(account);
                }
            }
        } else {
            createSession(account);
        }
    }


    // Calls backend to activate an account

    public void activate(final VaultAccount account) {

        // The local token is dropped without telling the server, so requests written from now on
        // carry no session until a new one is created.
        this.account = account;
        this.session = null;

        // Create a request to get the vault status

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_STATUS, false) {

            // Body written when the request is sent: version and the vault id of the account being
            // activated.
            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_VAULT_ID, account.getVaultId());
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new ActivateRequestHandler());
    }


    /**
     * Handles GetVaultStatus during activation; it does not override getRequestState, so if the
     * server asks for authentication nothing is parked and activation is not replayed.
     */
    private class ActivateRequestHandler extends DefaultRequestHandler {
        public ActivateRequestHandler() {
            super(REQ_STATUS);
        }

        public void requestSucceeded(Response response) {
            super.requestSucceeded(response);

            // Responses that demanded authentication carry no vault data, so they are ignored here
            // after the base class has notified the listener.
            if (!isAuthenticationRequired()) {

                //The profileId below is used to uniquely identify the user to whom the device belongs.

                String profileid = null;

                // A single profile, or none, is taken as this device's owner; with several
                // profiles the choice is left to the listener below and the account's profile is
                // not touched.
                if (response.getList(TAG_PROFILE_ID) == null || response.getList(TAG_PROFILE_ID).size() <= 1) {
                    profileid = response.getString(TAG_PROFILE_ID);
                    account.setProfileId(profileid);
                }

                String vaultid = response.getString(TAG_VAULT_ID);
                String state = response.getString(TAG_VAULT_STATE);
                String expiration = response.getString(TAG_VAULT_EXPIRATION);
                String renewalURL = response.getString(TAG_RENEW_URL);

                // Expiration is checked before State, so an expired or grace-period vault is
                // reported even when its State is Active; account.update receives 4 for expired
                // and 3 for grace, matching DetailsRequestHandler.
                if (STATE_EXPIRED.equalsIgnoreCase(expiration)) {

                    // The vault has expired

                    account.update(4, renewalURL);

                    // Reported as error 10020, the code StatusRequestHandler treats as an expired
                    // vault.
                    if (listener != null)
                        listener.vaultError(new IXError(10020, ""));

                } else if (STATE_GRACE.equalsIgnoreCase(expiration)) {

                    // The vault is in grace period

                    account.update(3, renewalURL);

                    // Reported as error 10021, the code DetailsRequestHandler treats as the grace
                    // period.
                    if (listener != null)
                        listener.vaultError(new IXError(10021, ""));

                } else {

                    // Set state

                    if (STATE_ACTIVE.equalsIgnoreCase(state)) {

                        // If vault is active then add a device to this managed API id

                        if (response.getList(TAG_PROFILE_ID) != null && response.getList(TAG_PROFILE_ID).size() > 1) {

                            // Several profiles share the vault, so let the user choose

                            if (listener != null)
                                listener.vaultSelectUserAddDevice(
                                        response.getList(TAG_PROFILE_ID).elementAt(response.getList(TAG_ROLE).indexOf("PRIMARY_USER")).toString(),
                                        response.getList(TAG_ALIAS).elementAt(response.getList(TAG_ROLE).indexOf("PRIMARY_USER")).toString(),
                                        response.getList(TAG_PROFILE_ID).elementAt(response.getList(TAG_ROLE).indexOf("DELEGATE")).toString(),
                                        response.getList(TAG_ALIAS).elementAt(response.getList(TAG_ROLE).indexOf("DELEGATE")).toString());

                        } else
                            addDevice(account);

                    } else if (STATE_BLOCKED.equalsIgnoreCase(state)) {

                        // Blocked and deleted vaults are both reported with ERROR_INVALID and no
                        // device is added.
                        if (listener != null)
                            listener.vaultError(new IXError(ERROR_INVALID, ""));

                    } else if (STATE_DELETED.equalsIgnoreCase(state)) {

                        // Same error as for a blocked vault.
                        if (listener != null)
                            listener.vaultError(new IXError(ERROR_INVALID, ""));

                    } else {

                        // vault exists but is in another state

                        if (listener != null)
                            listener.vaultDeviceActivated(null, profileid);
                    }
                }
            }
        }

        /**
         * ERROR_NOT_CREATED is not an error for activation: the listener is told the device was
         * activated with no code and no profile, so it can go on to create a vault.
         */
        public void requestFailed(Response response) {

            if (response.getCode() == ERROR_NOT_CREATED) {
                if (listener != null)
                    listener.vaultDeviceActivated(null, null);
            } else {
                // Any other failure goes to the adapter's default handling.
                super.requestFailed(response);
            }

        }

    }

    // Get the status of the vault

    public void getVaultStatus(final String vaultid, boolean signOut) {

        // Create a request to get the vault status

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_STATUS, false) {

            // Body holds only the version and vault id; no session token is needed to query
            // status.
            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_VAULT_ID, vaultid);
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new StatusRequestHandler(signOut));
    }

    /**
     * Handles GetVaultStatus from initialize or sign-out and decides whether to create a vault,
     * open a session, ask the user to sign in or finish signing out.
     */
    private class StatusRequestHandler extends DefaultRequestHandler {

        /**
         * When true a healthy vault ends in vaultSignOut instead of a new session.
         */
        private boolean signOut = false;

        public StatusRequestHandler(boolean _signOut) {
            super(REQ_STATUS);
            signOut = _signOut;
        }

        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            if (!isAuthenticationRequired()) {

                String vaultid = response.getString(TAG_VAULT_ID);
                String state = response.getString(TAG_VAULT_STATE);
                String expiration = response.getString(TAG_VAULT_EXPIRATION);
                String renewalURL = response.getString(TAG_RENEW_URL);

                // Checks run in order: expired, deleted, several profiles, otherwise normal; an
                // expired vault is reported as an account change with the value 4 and a renewal
                // URL, not as an error.
                if (STATE_EXPIRED.equalsIgnoreCase(expiration)) {

                    // The vault has expired

                    account.update(4, renewalURL);

                    if (listener != null)
                        listener.vaultAccountChanged(account);

                } else if (STATE_DELETED.equalsIgnoreCase(state)) {

                    // A deleted vault ends the flow with ERROR_INVALID and no session.
                    if (listener != null)
                        listener.vaultError(new IXError(ERROR_INVALID, ""));

                } else if (response.getList(TAG_PROFILE_ID) != null && response.getList(TAG_PROFILE_ID).size() > 1) {

                    // Several profiles share the vault, so the user must sign in

                    if (listener != null)
                        listener.vaultSignInRequired(
                                response.getList(TAG_PROFILE_ID).elementAt(response.getList(TAG_ROLE).indexOf("PRIMARY_USER")).toString(),
                                response.getList(TAG_ALIAS).elementAt(response.getList(TAG_ROLE).indexOf("PRIMARY_USER")).toString(),
                                response.getList(TAG_PROFILE_ID).elementAt(response.getList(TAG_ROLE).indexOf("DELEGATE")).toString(),
                                response.getList(TAG_ALIAS).elementAt(response.getList(TAG_ROLE).indexOf("DELEGATE")).toString());

                } else {

                    // With at most one profile the listener is told to drop any shared reference
                    // for that profile before the session is opened or sign-out completes.
                    if (response.getString(TAG_PROFILE_ID) != null && listener != null)
                        listener.vaultRemoveSharedReference(response.getString(TAG_PROFILE_ID).toString());

                    // Normal path: signOut false opens a session for the current account, signOut
                    // true only notifies the listener.
                    if (!signOut) {
                        createSession(account);
                    } else if (listener != null) {
                        listener.vaultSignOut();
                    }
                }
            }
        }

        public void requestFailed(Response response) {

            // No vault exists yet, so one is created; its response is handled like a session
            // response.
            if (response.getCode() == ERROR_NOT_CREATED) {

                // No vault yet, so create one
                createVault(account);

            } else if (response.getCode() == 10020) {

                // The vault expired, update the account
                account.update(4, response.getString(TAG_RENEW_URL));

                if (listener != null)
                    listener.vaultAccountChanged(account);

            } else {

                // Everything else goes to the adapter's default failure handling.
                super.requestFailed(response);
            }
        }
    }

    /**
     * Creates a vault without a device being added.
     *
     * @param account A vault account
     */
    public void createVault(final VaultAccount account) {

        // Create a request to create a vault without adding a device

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_CREATE, false) {

            // Also sends the alias, profile id, client IP address and a formatted time zone offset
            // along with the vault id.
            protected void onWriteBody(OutputStream out) throws IOException {

                // Get the current timezone
                Calendar cal = Calendar.getInstance();
                // Asks the default time zone for its offset in milliseconds for fields taken from
                // the current calendar, with zero milliseconds into the day; Strings.getTimeString
                // turns that offset into the text sent as Timezone.
                int offset = TimeZone.getDefault().getOffset(1, cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), 0);
                String tz = Strings.getTimeString(offset);

                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_VAULT_ID, account.getVaultId());
                writeTag(out, TAG_ALIAS, account.getAlias());
                writeTag(out, TAG_PROFILE_ID, account.getProfileId());
                writeTag(out, TAG_IPADDRESS, RequestManager.getIPAddress());
                writeTag(out, TAG_TIMEZONE, tz);
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new SessionRequestHandler(REQ_CREATE));
    }

    // Create a session to the backend

    private void createSession(VaultAccount account) {

        // Create a request to create a session

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_SESSION, false) {

            // Session creation identifies the user by profile id, vault id and alias; there is no
            // token yet.
            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_PROFILE_ID, account.getProfileId());
                writeTag(out, TAG_VAULT_ID, account.getVaultId());
                writeTag(out, TAG_ALIAS, account.getAlias());
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new SessionRequestHandler(REQ_SESSION));
    }

    /**
     * Closes the current session - Informs the server to close the associated session but no confirmation is received.
     */
    public void closeSession() {

        // Local state is torn down before the request is queued, so the store stops serving cached
        // items at once even if the server call never completes.
        sessionIsValid = false;
        // Cached items belong to the closed session and are dropped with it.
        cache.clear();
        clearSessionTimer();

        // Create a request to close the session

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_SESSION_CLOSE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                // The token is written first and only then cleared, so this body still carries the
                // session being closed while bodies written afterwards read null.
                writeTag(out, TAG_SESSION_TOKEN, session);
                session = null;
            }
        };

        // Add the request to the queue

        RequestManager.getInstance().addRequest(req, new VaultRequestAdapter() {
            // Both outcomes are ignored; no confirmation reaches the listener.
            public void requestSucceeded(Response response) {
            }

            public void requestFailed(IXError error) {
            }
        });
    }

    /**
     * Return the list of files in the vault
     *
     * @param root
     * @return Vector of files and/or folders
     */
    public Vector getFileList(VaultItem root, boolean foldersOnly) {

        // Served from the cache only while the session is valid; otherwise a new empty vector,
        // never null.
        if (sessionIsValid)
            return cache.getItems(root, foldersOnly);
        else
            return new Vector();
    }

    /**
     * Returns files and folders under root.
     */
    public Vector getFileList(VaultItem root) {
        return getFileList(root, false);
    }

    /**
     * Return the list of files in the vault with given name query (wildcards allowed)
     *
     * @param query
     * @return Vector of files and/or folders
     */
    public Vector getFileList(String query) {

        // Name search over the cache with the same session gate as the folder listing.
        if (sessionIsValid)
            return cache.getItems(query);
        else
            return new Vector();
    }

    /**
     * Return the statistics of the folder
     *
     * @param root
     * @return DirStats
     */
    public DirStats getDirStats(VaultItem root) {
        // Unlike getFileList this reads the cache without checking the session.
        return cache.getDirStats(root);
    }

    /**
     * Download the file
     *
     * @param file
     */
    public void download(VaultItem file) {
        // Folders are silently ignored; files are downloaded with no target path and open set to
        // false.
        if (!file.isFolder()) {
            downloadFile(file, null, false);
        }

    }

    /**
     * Upload the file from the given path
     *
     * @param item
     * @param path
     */
    public void upload(VaultItem item, String path) {
        // The name clash check against the target folder happens inside uploadFile.
        uploadFile(item, path);
    }

    /**
     * Update the file from the given path
     *
     * @param item
     * @param path
     */
    public void update(VaultItem item, String path) {
        updateFile(item, path);
    }

    /**
     * Delete the item
     *
     * @param item
     */
    public void delete(VaultItem item) {
        // Folders and files go to different operations because the server identifies them by
        // FolderId and FileId respectively.
        if (item.isFolder()) {
            deleteFolder(item);
        } else {
            deleteFile(item);
        }
    }

    /**
     * Move an item
     *
     * @param item
     * @param toFolder
     */
    public void move(VaultItem item, VaultItem toFolder) {

        // Check if file or folder with the same name exists in the move-to folder
        if (cache.checkIfNameExists(item.getName(), item.getType(), toFolder.getId())) {

            // File exists so send error to user
            if (listener != null) {
                // The move is refused locally when the target folder already holds an entry with
                // the same name and type; no request is sent.
                listener.vaultError(new IXError(ERROR_FILE_EXISTS, ""));
            }

        } else {

            // Only reached when no clash was found in the target folder.
            if (item.isFolder()) {
                moveFolder(item, toFolder);
            } else {
                moveFile(item, toFolder);
            }
        }
    }

    /**
     * Rename an item
     *
     * @param item
     * @param name The new name of the item
     */
    public void rename(VaultItem item, String name) {

        // The new name is checked against the item's current parent with the item's type; on a
        // clash nothing is sent.
        if (cache.checkIfNameExists(name, item.getType(), item.getParentId())) {


            if (listener != null)
                listener.vaultError(new IXError(ERROR_FILE_EXISTS, ""));

        } else {

            if (item.isFolder()) {
                renameFolder(item, name);
            } else {
                renameFile(item, name);
            }
        }
    }

    /**
     * Return the parent of the item
     *
     * @param child
     * @return Folder
     */
    public VaultItem getParent(VaultItem child) {
        return cache.getParent(child);
    }


    /**
     * Add a note
     *
     * @param note        The note to add
     * @param noteContent The content of the note (an xml representation as a String byte array)
     */
    public void addNote(VaultItem note, byte[] noteContent) {

        // The note body is written to a temporary file and then uploaded like any other file,
        // going through the same name check.
        try {

            String path = cache.createTempFileWithContent(noteContent);
            if (path != null) {
                uploadFile(note, path);
            } else {
                // A null temporary path is reported as error code 1 with an empty message; an
                // IOException below is reported with the same code and its message.
                if (listener != null)
                    listener.vaultError(new IXError(1, ""));
            }

        } catch (IOException e) {

            if (listener != null)
                listener.vaultError(new IXError(1, e.getMessage()));
        }
    }

    /**
     * Update a note
     *
     * @param note    The note to update (the name attribute may also be updated)
     * @param noteContent The content to use for the note (an xml representation as a String byte array)
     */
    public void updateNote(VaultItem note, byte[] noteContent) {

        // Same temporary-file approach as addNote, but through updateFile, so the note keeps its
        // file id and no name check is made.
        try {

            String path = cache.createTempFileWithContent(noteContent);
            if (path != null) {
                updateFile(note, path);
            } else {
                if (listener != null)
                    listener.vaultError(new IXError(1, ""));
            }

        } catch (IOException e) {

            if (listener != null)
                listener.vaultError(new IXError(1, e.getMessage()));

        }
    }


    /**
     * Open a file.
     * The cloudvault will first download the file to the local disk
     *
     * @param file
     */
    public void open(VaultItem file) {

        // Opening downloads into the cache's temporary directory with open set to true, so
        // DownloadRequestHandler reports vaultFileOpen instead of vaultFileDownloaded.
        try {

            String path = cache.getTempFileDirectory();

            if (path != null) {
                // Any exception from locating the directory or queueing the download is turned
                // into error code 1 below.
                downloadFile(file, path, true);
            } else {
                if (listener != null)
                    listener.vaultError(new IXError(1, ""));
            }

        } catch (Exception e) {

            // Notify error listener
            if (listener != null)
                listener.vaultError(new IXError(1, e.getMessage()));

        }
    }

    /**
     * Add a delegate to the vault
     */
    public void addDelegate(final String alias) {

        // Create a request to add a delegate

        final String request = REQ_DELEGATE_ADD;

        // Needs a valid session token; the alias names the delegate being invited.
        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, request, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_ALIAS, alias);
            }

        };

        // Add the request to the queue

        RequestManager.getInstance().addRequest(req, new DefaultRequestHandler(request) {

            // The alias is saved so authenticated() can call addDelegate with it again once the
            // transaction is approved.
            public RequestState getRequestState() {
                RequestState state = new RequestState(this.getRequest());
                state.put("string", alias);
                return state;
            }

            // vaultAddDelegateSuccess is sent only when no authentication was demanded; otherwise
            // the replay produces it later.
            public void requestSucceeded(Response response) {

                super.requestSucceeded(response);

                if (!this.isAuthenticationRequired()) {

                    if (listener != null) {
                        listener.vaultAddDelegateSuccess();
                    }
                }

            }
        });
    }

    /**
     * Acknowledge that delegate is enrolled
     */
    public void addDelegateDone(final String alias, final String profileid) {

        // Create a request to complete the delegate enrollment

        final String request = REQ_DELEGATE_ADD_DONE;

        // Completes delegate enrollment with the alias and the delegate's profile id.
        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, request, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_ALIAS, alias);
                writeTag(out, TAG_PROFILE_ID, profileid);
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new DefaultRequestHandler(request) {

            // This handler keeps the default null request state and authenticated() has no branch
            // for this operation, so if authentication is demanded the completion is not replayed.
            public void requestSucceeded(Response response) {

                super.requestSucceeded(response);

                if (!this.isAuthenticationRequired()) {

                    if (listener != null) {
                        listener.vaultDelegateAdded();
                    }
                }

            }
        });
    }

    /**
     * Removes a delegate; the alias goes in the DelegateAlias element rather than Alias.
     */
    public void removeDelegate(final String alias) {

        // Create a request to remove a delegate

        final String request = REQ_REMOVE_DELEGATE;

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, request, false) {

            protected void onWriteBody(OutputStream out) throws IOException {

                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_DELEGATE_ALIAS, alias);
            }

        };

        // Add the request to the queue

        RequestManager.getInstance().addRequest(req, new DefaultRequestHandler(request) {

            // Saved alias lets authenticated() repeat the removal after approval.
            public RequestState getRequestState() {
                RequestState state = new RequestState(this.getRequest());
                state.put("string", alias);
                return state;
            }

            public void requestSucceeded(Response response) {

                super.requestSucceeded(response);

                if (!this.isAuthenticationRequired()) {

                    if (listener != null) {
                        listener.vaultDelegateRemoved();
                    }
                }

            }
        });
    }

    /**
     * Audits profileIdToBeAudited within the account's vault; the response is read as a repeated
     * AuditSummary list.
     */
    public void vaultAuditSummaries(final VaultAccount account, final String profileIdToBeAudited) {

        // Create a request to get audit summaries

        final String request = REQ_AUDIT_SUMMARY;

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, request, false) {

            protected void onWriteBody(OutputStream out) throws IOException {

                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_PROFILE_ID, profileIdToBeAudited);
                writeTag(out, TAG_VAULT_ID, account.getVaultId());
            }

        };

        // This request is a repetitive list tag request.
        req.setXmlListElements(new String[]{TAG_AUDIT_SUMMARY});

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new DefaultRequestHandler(request) {

            // The audited profile id is saved; the replay uses the store's current account.
            public RequestState getRequestState() {
                RequestState state = new RequestState(this.getRequest());
                state.put("string", profileIdToBeAudited);
                return state;
            }

            public void requestSucceeded(Response response) {

                super.requestSucceeded(response);

                if (!this.isAuthenticationRequired()) {

                    if (listener != null) {
                        // getVaultAuditSummary turns the response into one summary object with a
                        // list of entries.
                        listener.vaultUserAuditSummaries(getVaultAuditSummary(response));
                    }
                }

            }
        });
    }

    /**
     * The request carries only the version and token; the server answers with a transaction the
     * user must authenticate.
     */
    public void updateProfile() {

        // Create a request to update the profile

        final String request = REQ_UPDATE_PROFILE;

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, request, false) {

            protected void onWriteBody(OutputStream out) throws IOException {

                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
            }

        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new DefaultRequestHandler(request) {

            // Stores the current token under "string"; the replay in authenticated() calls
            // updateProfile without reading it.
            public RequestState getRequestState() {
                RequestState state = new RequestState(this.getRequest());
                state.put("string", session);
                return state;
            }

            public void requestSucceeded(Response response) {

                super.requestSucceeded(response);

                if (!this.isAuthenticationRequired()) {

                    if (listener != null) {
                        // The UpdateProfileTransactionId from the response is passed on so the
                        // listener can start that authentication.
                        listener.vaultUpdateProfileAuthenticationRequired(response.getString(TAG_UPDATE_PROFILE_TRANSACTION_ID));
                    }
                }

            }
        });
    }


    // Request to add this device to the vault

    public void addDevice(final VaultAccount account) {

        // Saved on the store because AddDeviceRequestHandler reads the account field, not this
        // parameter.
        this.account = account;

        // Create a request to add a device

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_DEVICE_ADD, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_PROFILE_ID, account.getProfileId());
                writeTag(out, TAG_VAULT_ID, account.getVaultId());
                writeTag(out, TAG_ALIAS, account.getAlias());
            }

        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new AddDeviceRequestHandler());
    }


    /**
     * Handles RequestAddDevice; the returned device code is both reported to the listener and kept
     * in the static field for the next initialize.
     */
    private class AddDeviceRequestHandler extends DefaultRequestHandler {
        public AddDeviceRequestHandler() {
            super(REQ_DEVICE_ADD);
        }

        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            if (!isAuthenticationRequired()) {
                // Stored before the null check, so a response without a code also clears any code
                // that was waiting.
                devicecode = response.getString(TAG_DEVICE_CODE);

                if (devicecode != null) {

                    if (listener != null)
                        listener.vaultDeviceActivated(devicecode, account.getProfileId());

                } else {
                    // A success without a device code is reported through requestFailed with error
                    // code 1.
                    requestFailed(new IXError(1, ""));
                }
            }
        }
    }

    /**
     * Sends the pending device code with the vault id, device alias and client IP; no token is
     * written because the response itself opens the session.
     */
    private void addDeviceDone(VaultAccount account, String code) {

        // Create a request to complete adding the device

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_DEVICE_ADD_DONE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_VAULT_ID, account.getVaultId());
                writeTag(out, TAG_DEVICE_ALIAS, account.getAlias());
                writeTag(out, TAG_DEVICE_CODE, code);
                writeTag(out, TAG_IPADDRESS, RequestManager.getIPAddress());
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new SessionRequestHandler(REQ_DEVICE_ADD_DONE));
    }

    /**
     * The account field supplies the vault id, so a store must have been initialised first.
     */
    public void removeDevice(final String deviceid) {

        // Create a request to remove the device

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_DEVICE_REMOVE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_IPADDRESS, RequestManager.getIPAddress());
                // The device id is kept by the handler so the replay and the account update use
                // the same id.
                writeTag(out, TAG_VAULT_ID, account.getVaultId());
                writeTag(out, TAG_DEVICE_ID, deviceid);
            }

        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new RemoveDeviceRequestHandler(deviceid));
    }

    /**
     * Cancel the current download/upload
     */
    public void cancel() {
        // Only the active transfer is cancelled; its listener callback then clears
        // transferInProgress.
        transfer.cancel();
    }

    // Get the cloudvault details

    public void getVaultDetails(boolean retrieveAllFiles) {

        // Create a request to get the vault details

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_DETAILS, false) {

            // Version, token and whether every file should be listed; the response lists Files,
            // Folders, VaultUsers and Device as repeated elements.
            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                // Sent as the text "true" or "false".
                writeTag(out, TAG_RETRIEVE_ALL_FILES, String.valueOf(retrieveAllFiles));
            }
        };

        // This request is a repetitive list tag request.
        req.setXmlListElements(new String[]{"Files", "Folders", "VaultUsers", "Device"});

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new DetailsRequestHandler());
    }

    private class DetailsRequestHandler extends DefaultRequestHandler {
        public DetailsRequestHandler() {
            super(REQ_DETAILS);
        }

        /**
         * A successful details response rebuilds the account's users and the cached file list,
         * then recomputes the account's state and figures.
         */
        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            if (!isAuthenticationRequired()) {

                String vaultid = response.getString(TAG_VAULT_ID);
                String state = response.getString(TAG_VAULT_STATE);
                String expiration = response.getString(TAG_VAULT_EXPIRATION);
                String renewalURL = response.getString(TAG_RENEW_URL);
                String affiliateId = response.getString(TAG_AFFILIATE_ID);
                String size = response.getString(TAG_VAULT_SIZE);
                String maxSize = response.getString(TAG_VAULT_MAX_SIZE);
                String numberOfFiles = response.getString(TAG_VAULT_NUMBER_OF_FILES);
                String lastAccess = response.getString(TAG_DATE_ACCESSED);
                String expires = response.getString(TAG_VAULT_EXPIRATION_DATE);
                String graceperiod = response.getString(TAG_VAULT_GRACE_PERIOD);

                // Clear all vault users

                account.clearVaultUsers();

                // Update the file lists

                updateFileList(response);
                // Must follow updateFileList, which always sets the flag to true; reversing the
                // order would leave details marked stale and make every full refresh fetch them
                // again.
                detailsOutOfSync = false;

                // Derived state: 0 when State is Active, 1 otherwise; an ExpirationState of
                // Expiring, Grace or Expired then overrides it with 2, 3 or 4. For example State
                // Blocked with no expiration gives 1, while State Active with Grace gives 3.
                int vaultstate = 0;

                if (!STATE_ACTIVE.equalsIgnoreCase(state)) {
                    vaultstate = 1;
                }

                if (STATE_EXPIRING.equalsIgnoreCase(expiration)) {
                    vaultstate = 2;
                } else if (STATE_GRACE.equalsIgnoreCase(expiration)) {
                    vaultstate = 3;
                } else if (STATE_EXPIRED.equalsIgnoreCase(expiration)) {
                    vaultstate = 4;
                }

                // Update the vault account

                account.update(size, maxSize, numberOfFiles, lastAccess, vaultstate, expires, affiliateId, renewalURL, graceperiod);

                if (listener != null)
                    listener.vaultAccountChanged(account);

            }
        }

        /**
         * The failed response is still read for vault figures because error 10021, the grace
         * period, arrives as a failure that carries them.
         */
        public void requestFailed(Response response) {

            String renewalURL = response.getString(TAG_RENEW_URL);
            String affiliateId = response.getString(TAG_AFFILIATE_ID);
            String size = response.getString(TAG_VAULT_SIZE);
            String maxSize = response.getString(TAG_VAULT_MAX_SIZE);
            String numberOfFiles = response.getString(TAG_VAULT_NUMBER_OF_FILES);
            String lastAccess = response.getString(TAG_DATE_ACCESSED);
            String expires = response.getString(TAG_VAULT_EXPIRATION_DATE);
            String graceperiod = response.getString(TAG_VAULT_GRACE_PERIOD);

            // Grace period: the full account update is applied with state 3 and the listener
            // treats it as an account change, not an error.
            if (response.getCode() == 10021) {

                // The vault is in its grace period, update the account

                account.update(size, maxSize, numberOfFiles, lastAccess, 3, expires, affiliateId, renewalURL, graceperiod);

                if (listener != null)
                    listener.vaultAccountChanged(account);

            } else if (response.getCode() == 10020) {

                // The vault expired, update the account
                account.update(4, renewalURL);

                if (listener != null)
                    listener.vaultAccountChanged(account);

            } else {

                // Other codes go to the adapter's default failure handling.
                super.requestFailed(response);
            }
        }
    }

    // Create a request to download a file

    private void downloadFile(VaultItem file, final String path, final boolean open) {

        Request req;

        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_DOWNLOAD, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                // The server answers with the location, key and hash needed to fetch the encrypted
                // file; the transfer itself starts in the handler.
                writeTag(out, TAG_FILE_ID, file.getId());
            }

        };

        // Add the request to the queue

        file.setExternalPath(path);

        // path is null for plain downloads and the temporary directory for open().
        RequestManager.getInstance().addRequest(req, new DownloadRequestHandler(file, path, open));
    }

    /**
     * Handles DownloadFile and runs the actual transfer once the server has answered.
     */
    private class DownloadRequestHandler extends DefaultRequestHandler {
        private VaultItem item;
        private String path;
        private boolean open;

        public DownloadRequestHandler(VaultItem item, String path, boolean open) {
            super(REQ_FILE_DOWNLOAD);
            this.item = item;
            this.path = path;
            this.open = open;
        }

        /**
         * The path is saved only when present, so a replay of a plain download reads null back for
         * "string" just as the first call passed null.
         */
        public RequestState getRequestState() {
            RequestState state = new RequestState(this.getRequest());
            state.put("item", item);
            if (path != null)
                state.put("string", path);
            // Boxed because RequestState holds objects; getBoolean unboxes it on replay.
            state.put("bool", new Boolean(open));
            return state;
        }

        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            if (!isAuthenticationRequired()) {

                String fileId = response.getString(TAG_FILE_ID);
                String uri = response.getString(TAG_FILE_URI);
                String key = response.getString(TAG_ENCRYPTION_KEY);
                String algorithm = response.getString(TAG_ENCRYPTION_ALGORITHM);
                String hash = response.getString(TAG_FILE_HASH);

                // Set that a transfer is in progress
                synchronized (lock) {
                    // Set before the HeartBeat starts, since its loop ends as soon as it sees
                    // false.
                    transferInProgress = true;
                }

                // Start a heartbeat thread to keep the session alive
                new Thread(new HeartBeat()).start();

                // Transfer the file
                transfer.download(
                        item,
                        key,
                        uri,
                        path,
                        new VaultTransferListener() {

                            // Each of the three terminal callbacks clears the flag under lock so
                            // the heartbeat stops at its next check.
                            public void vaultTransferCompleted(VaultItem item, long size, String checksum) {

                                synchronized (lock) {
                                    transferInProgress = false;
                                }

                                if (listener != null) {
                                    // The open flag chosen at request time picks between the open
                                    // and the downloaded notification.
                                    if (open)
                                        listener.vaultFileOpen(item);
                                    else
                                        listener.vaultFileDownloaded(item);
                                }

                            }

                            public void vaultTransferProgress(int type, double percentage) {
                                if (listener != null)
                                    listener.vaultTransferProgress(type, percentage);
                            }

                            public void vaultTransferFailed(VaultItem item, IXError error) {

                                synchronized (lock) {
                                    transferInProgress = false;
                                }

                                if (listener != null)
                                    listener.vaultError(error);
                            }

                            public void vaultTransferCancelled(VaultItem item) {

                                synchronized (lock) {
                                    transferInProgress = false;
                                }

                                if (listener != null)
                                    listener.vaultCancelled();
                            }

                        }
                );

            }
        }
    }


    // Create a request to delete a file

    public void deleteFile(final VaultItem file) {

        Request req;

        // Handled with delete set, so a successful shred removes the item from the cache and
        // notifies its parent.
        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_DELETE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FILE_ID, file.getId());
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new UpdateItemRequestHandler(REQ_FILE_DELETE, file, true));
    }

    // File move request

    private void moveFile(final VaultItem file, final VaultItem folder) {

        Request req;

        // File move sends the file id and the target folder id.
        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_MOVE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FILE_ID, file.getId());
                writeTag(out, TAG_FOLDER_ID_NEW, folder.getId());
            }

        };

        // Add the request to the queue

        VaultItem item = new VaultItem(file);
        // The handler gets a copy with the new folder set, so the cache is updated to the moved
        // location on success and a replay can recover the target.
        item.setFolder(folder.getId());
        RequestManager.getInstance().addRequest(req, new UpdateItemRequestHandler(REQ_FILE_MOVE, item));
    }

    // File rename request

    private void renameFile(final VaultItem file, final String name) {

        Request req;

        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_RENAME, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FILE_ID, file.getId());
                // Names pass through transfer.encode before being sent; updateFileList decodes
                // them with transfer.decode.
                writeTag(out, TAG_FILE_NAME_NEW, transfer.encode(name));
            }

        };

        // Add the request to the queue
        VaultItem item = new VaultItem(file);
        // Copy carries the new name so the cache and any replay see it; the caller's item is left
        // unchanged.
        item.setName(name);
        RequestManager.getInstance().addRequest(req, new UpdateItemRequestHandler(REQ_FILE_RENAME, item));
    }


    // Create a request to upload a file

    private void uploadFile(VaultItem file, final String path) {

        // Check if file or folder with the same name exists in the target folder
        if (cache.checkIfNameExists(file.getName(), file.getType(), file.getParentId())) {

            // File exists so send error to user
            if (listener != null) {
                // A name clash in the target folder stops the upload before any request is sent;
                // this check also runs again when an upload is replayed after authentication.
                listener.vaultError(new IXError(ERROR_FILE_EXISTS, ""));
            }

        } else {

            Request req;

            req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_UPLOAD, false) {

                protected void onWriteBody(OutputStream out) throws IOException {

                    // The hash of the local file is computed when the body is written, from the
                    // path given by the caller.
                    String checksum = transfer.getHash(path);
                    writeTag(out, TAG_VERSION, VERSION);
                    writeTag(out, TAG_SESSION_TOKEN, session);
                    writeTag(out, TAG_FILE_NAME, transfer.encode(file.getName()));
                    writeTag(out, TAG_FILE_TYPE, file.getType());
                    // The item's folder is the target folder id sent with the upload.
                    writeTag(out, TAG_FOLDER_ID, file.getFolder());
                    writeTag(out, TAG_FILE_SIZE, String.valueOf(file.getSize()));
                    writeTag(out, TAG_TRUST_LEVEL, file.getTrust());
                    writeTag(out, TAG_FILE_HASH, checksum);

                }
            };

            // Add the request to the queue
            file.setExternalPath(path);
            // isUpdate false makes the handler finish with UploadFileComplete.
            RequestManager.getInstance().addRequest(req, new UploadRequestHandler(REQ_FILE_UPLOAD, file, path, false));
        }

    }

    // Create a request to confirm an file upload

    private void uploadFileDone(final VaultItem file, final long size, final String checksum) {

        // Confirms the upload with the encrypted size and checksum reported by the transfer.
        Request req;

        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_UPLOAD_DONE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FILE_ID, file.getId());
                writeTag(out, TAG_FILE_SIZE_ENCRYPTED, String.valueOf(size));
                writeTag(out, TAG_FILE_HASH_ENCRYPTED, checksum);
            }

        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new UploadDoneRequestHandler(REQ_FILE_UPLOAD_DONE, file, size, checksum));
    }

    // Create a request to update a file

    private void updateFile(VaultItem file, final String path) {

        Request req;

        // Update sends the existing file id instead of a name and folder, and makes no name check.
        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_UPDATE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                String checksum = transfer.getHash(path);
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FILE_ID, file.getId());
                writeTag(out, TAG_FILE_SIZE, String.valueOf(file.getSize()));
                writeTag(out, TAG_FILE_HASH, checksum);
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new UploadRequestHandler(REQ_FILE_UPDATE, file, path, true));
    }

    // Create a request to confirm an file update

    private void updateFileDone(final VaultItem file, final long size, final String checksum) {

        Request req;

        // Same confirmation as uploadFileDone but for the UpdateFile operation.
        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILE_UPDATE_DONE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FILE_ID, file.getId());
                writeTag(out, TAG_FILE_SIZE_ENCRYPTED, String.valueOf(size));
                writeTag(out, TAG_FILE_HASH_ENCRYPTED, checksum);
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new UploadDoneRequestHandler(REQ_FILE_UPDATE_DONE, file, size, checksum));
    }

    // Create a request to create a folder

    public void addFolder(VaultItem parent, final String name) {

        // Check if file or folder with the same name exists in the parent folder
        if (cache.checkIfNameExists(name, VaultItem.TYPE_FOLDER, parent.getId())) {

            // File exists so send error to user
            if (listener != null) {
                // A name clash with any folder in the parent stops the request locally.
                listener.vaultError(new IXError(ERROR_FILE_EXISTS, ""));
            }

        } else {

            Request req;

            req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FOLDER_ADD, false) {

                protected void onWriteBody(OutputStream out) throws IOException {
                    writeTag(out, TAG_VERSION, VERSION);
                    writeTag(out, TAG_SESSION_TOKEN, session);
                    // Folder names are encoded the same way as file names.
                    writeTag(out, TAG_FOLDER_NAME, transfer.encode(name));
                    writeTag(out, TAG_PARENT_ID, parent.getId());
                }
            };

            // Add the request to the queue
            VaultItem folder = VaultItem.createFolder(null, parent.getId(), name);
            // The folder is built with a null id; UpdateItemRequestHandler fills it from the
            // FolderId in the response before caching it. Folder creation is not replayed after
            // authentication.
            RequestManager.getInstance().addRequest(req, new UpdateItemRequestHandler(REQ_FOLDER_ADD, folder));
        }
    }

    // Folder delete request

    private void deleteFolder(VaultItem folder) {

        Request req;

        // Handled with delete set, so the cache drops the folder on success.
        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FOLDER_DELETE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FOLDER_ID, folder.getId());
            }
        };

        // Add the request to the queue
        RequestManager.getInstance().addRequest(req, new UpdateItemRequestHandler(REQ_FOLDER_DELETE, folder, true));
    }

    // Folder move request

    private void moveFolder(VaultItem folder, VaultItem parent) {

        Request req;

        // Sends the folder id and the new parent id.
        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FOLDER_MOVE, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FOLDER_ID, folder.getId());
                writeTag(out, TAG_PARENT_ID_NEW, parent.getId());
            }
        };

        // Add the request to the queue
        VaultItem item = new VaultItem(folder);
        // Copy with the new parent so the cache and a replay see the moved location.
        item.setFolder(parent.getId());
        RequestManager.getInstance().addRequest(req, new UpdateItemRequestHandler(REQ_FOLDER_MOVE, item));
    }

    // Folder rename request

    private void renameFolder(VaultItem folder, final String name) {

        Request req;

        // Sends the folder id and the encoded new name.
        req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FOLDER_RENAME, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FOLDER_ID, folder.getId());
                writeTag(out, TAG_FOLDER_NAME_NEW, transfer.encode(name));
            }
        };

        // Add the request to the queue
        VaultItem item = new VaultItem(folder);
        // Copy with the new name for the cache and any replay.
        item.setName(name);
        RequestManager.getInstance().addRequest(req, new UpdateItemRequestHandler(REQ_FOLDER_RENAME, item));
    }


    // Uploads and update requests

    private class UploadRequestHandler extends DefaultRequestHandler {
        /**
         * Handles UploadFile and UpdateFile: caches the item, runs the encrypted transfer, then
         * sends the matching completion request.
         */
        private VaultItem item;
        private String path;
        /**
         * Chooses UpdateFileComplete over UploadFileComplete when the transfer completes.
         */
        boolean isUpdate;

        public UploadRequestHandler(String request, VaultItem item, String path, boolean isUpdate) {
            super(request);
            this.item = item;
            this.path = path;
            this.isUpdate = isUpdate;
        }

        /**
         * Item and local path are saved so authenticated() can call uploadFile or updateFile
         * again.
         */
        public RequestState getRequestState() {
            RequestState state = new RequestState(this.getRequest());
            state.put("item", item);
            state.put("string", path);
            return state;
        }

        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            if (!isAuthenticationRequired()) {

                // For a new upload the server's FileId becomes the item's id, which the completion
                // and any shred requests use.
                item.setId(response.getString(TAG_FILE_ID));
                String uri = response.getString(TAG_FILE_URI);
                String key = response.getString(TAG_ENCRYPTION_KEY);
                String algorithm = response.getString(TAG_ENCRYPTION_ALGORITHM);

                // Add this updated file to the cache
                cache.update(item);

                // Set that a transfer is in progress
                synchronized (lock) {
                    // Set under lock before the heartbeat starts, as for downloads.
                    transferInProgress = true;
                }

                // Start a heartbeat thread to keep the session alive
                new Thread(new HeartBeat()).start();

                // Transfer the file
                transfer.upload(
                        item,
                        key,
                        uri,
                        path,
                        new VaultTransferListener() {

                            public void vaultTransferProgress(int type, double percentage) {
                                if (listener != null)
                                    listener.vaultTransferProgress(type, percentage);
                            }

                            // File failed to uploaded in the cloud,so remove it from the local cache
                            public void vaultTransferFailed(VaultItem item, IXError error) {

                                // On failure the item is removed from the cache and a ShredFile
                                // request is sent for it before the error is reported; all of this
                                // runs only when a listener is set.
                                synchronized (lock) {
                                    transferInProgress = false;
                                }

                                if (listener != null) {
                                    cache.delete(item);
                                    deleteFile(item);
                                    listener.vaultError(error);
                                }
                            }

                            // Upload was cancelled, so remove the file from the local cache
                            public void vaultTransferCancelled(VaultItem item) {

                                // Cancellation follows the same cleanup as failure, notifying the
                                // listener first.
                                synchronized (lock) {
                                    transferInProgress = false;
                                }

                                if (listener != null) {
                                    listener.vaultCancelled();
                                    cache.delete(item);
                                    deleteFile(item);
                                }
                            }

                            // The size and checksum reported by the transfer go straight into the
                            // completion request.
                            public void vaultTransferCompleted(VaultItem item, long size, String md5) {

                                synchronized (lock) {
                                    transferInProgress = false;
                                }

                                if (isUpdate)
                                    updateFileDone(item, size, md5);
                                else
                                    uploadFileDone(item, size, md5);
                            }

                        }
                );

            }
        }
    }

    // Upload complete and verify request

    private class UploadDoneRequestHandler extends DefaultRequestHandler {
        /**
         * Handles the upload and update completion requests and marks the item verified on
         * success.
         */
        private VaultItem item;
        private long size;
        private String checksum;

        public UploadDoneRequestHandler(String request, VaultItem item, long size, String checksum) {
            super(request);
            this.item = item;
            this.size = size;
            this.checksum = checksum;
        }

        /**
         * The size is boxed because RequestState holds objects; getLong unboxes it on replay.
         */
        public RequestState getRequestState() {
            RequestState state = new RequestState(this.getRequest());
            state.put("item", item);
            state.put("long", new Long(size));
            state.put("string", checksum);
            return state;
        }

        /**
         * Success sets STATE_VERIFIED, re-caches the item, asks the cache to delete its local copy
         * and marks the vault details stale before notifying the listener.
         */
        public void requestSucceeded(Response response) {
            super.requestSucceeded(response);
            if (!isAuthenticationRequired()) {
                item.setState(VaultItem.STATE_VERIFIED);
                cache.update(item);
                cache.deleteLocalFile(item);
                detailsOutOfSync = true;
                if (listener != null)
                    listener.vaultFileUploaded(item);
            }
        }
    }

    // User initiated folder/file update request

    private class UpdateItemRequestHandler extends DefaultRequestHandler {

        /**
         * Handles folder add, rename and move, file rename and move, and file and folder deletion.
         */
        private VaultItem item;
        /**
         * True for deletions: the item is removed from the cache and its parent is announced
         * instead of the item.
         */
        private boolean delete;

        public UpdateItemRequestHandler(String request, VaultItem item) {
            this(request, item, false);
        }

        public UpdateItemRequestHandler(String request, VaultItem item, boolean delete) {
            super(request);
            this.item = item;
            this.delete = delete;
        }

        /**
         * Saves the item and the delete flag; authenticated() reads only the item for these
         * operations.
         */
        public RequestState getRequestState() {
            RequestState state = new RequestState(this.getRequest());
            state.put("item", item);
            state.put("bool", new Boolean(delete));
            return state;
        }

        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            VaultItem parentItem = null;
            if (!isAuthenticationRequired()) {

                // Any successful change makes the cached vault details stale.
                detailsOutOfSync = true;

                if (delete) {

                    // The parent is looked up before the item is removed, while the cache can
                    // still resolve it.
                    parentItem = getParent(item);
                    cache.delete(item);

                } else {

                    // A FolderId in the response replaces the item's id, which gives a new folder
                    // its server id; responses without it leave the id alone.
                    String folderid = response.getString(TAG_FOLDER_ID);

                    if (folderid != null) {
                        item.setId(folderid);
                    }

                    // Update the cache
                    cache.update(item);
                }

                // Deletions announce the former parent, other changes the updated item.
                if (listener != null) {
                    if (delete)
                        listener.vaultChanged(parentItem);
                    else
                        listener.vaultChanged(item);
                }
            }
        }
    }

    // List refresh request

    private class ListRequestHandler extends DefaultRequestHandler {
        /**
         * Handles ListFiles from getFoldersAndFiles; the list goes through updateFileList.
         */
        public ListRequestHandler() {
            super(REQ_FILES_LIST);
        }

        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            if (!isAuthenticationRequired()) {

                updateFileList(response);
            }
        }
    }

    /**
     * Handles RemoveDevice and removes the device from the account on success.
     */
    private class RemoveDeviceRequestHandler extends DefaultRequestHandler {

        private String deviceid;

        public RemoveDeviceRequestHandler(String deviceid) {
            super(REQ_DEVICE_REMOVE);
            this.deviceid = deviceid;
        }

        /**
         * The device id is saved so authenticated() can call removeDevice with it again.
         */
        public RequestState getRequestState() {
            RequestState state = new RequestState(this.getRequest());
            state.put("string", deviceid);
            return state;
        }

        public void requestSucceeded(Response response) {

            super.requestSucceeded(response);

            if (!isAuthenticationRequired()) {

                if (listener != null) {
                    // The account is updated only when a listener is set.
                    account.removeDevice(deviceid);
                    listener.vaultDeviceRemoved(deviceid);
                }
            }
        }

    }

    /**
     * Parameters of an operation that may be replayed after authentication, keyed by the constants
     * below; the handlers write the same text as literals.
     */
    class RequestState extends Hashtable {
        public static final String KEY_ITEM = "item";
        public static final String KEY_STRING = "string";
        public static final String KEY_STRING_2 = "string.2";
        public static final String KEY_BOOL = "bool";
        public static final String KEY_LONG = "long";
        public static final String KEY_REQUEST = "request";

        /**
         * Every state records the operation name under KEY_REQUEST, which authenticated()
         * dispatches on.
         */
        public RequestState(String request) {
            put(KEY_REQUEST, request);
        }

        public String getString(String key) {
            return (String) get(key);
        }

        public VaultItem getItem(String key) {
            return (VaultItem) get(key);
        }

        /**
         * Expects the key to be present: unboxing a missing value throws NullPointerException.
         */
        public boolean getBoolean(String key) {
            Boolean bool = (Boolean) get(key);
            return bool.booleanValue();
        }

        /**
         * Same precondition as getBoolean.
         */
        public long getLong(String key) {
            Long l = (Long) get(key);
            return l.longValue();
        }
    }

    // Request/authentication handlers

    private class SessionRequestHandler extends DefaultRequestHandler {

        /**
         * Handles every response that yields a session: CreateSession, CreateVault and
         * AddDeviceComplete.
         */
        public SessionRequestHandler(String request) {
            super(request);
        }

        public void requestSucceeded(Response response) {

            // Runs first, so a response without a transaction restarts the timer with the old
            // timeout before the TTL below replaces it.
            super.requestSucceeded(response);

            // Get session data
            session = response.getString(TAG_SESSION_TOKEN);
            // The TTL arrives in seconds as text and is parsed with Strings.intValue.
            int ttl = Strings.intValue(response.getString(TAG_SESSION_TTL));

            // Update the session TTL
            if (ttl > 0) {
                // Converted to milliseconds, so a TTL of 900 gives 900000; a missing or
                // non-positive TTL keeps the previous timeout.
                sessionTimeout = ttl * 1000;

                // Set new timer
                setSessionTimer(sessionTimeout);
            }

            // Check if a session needs to be authenticated
            if (isAuthenticationRequired()) {

                // The session exists but must be authenticated; authenticated() will mark it
                // valid.
                sessionAuthentication = true;

                // Put the session expired state into the list of authentications pending
                // This state will be removed if the authentication is successful
                if (sessionExpiredState != null) {
                    // Queues the request that hit the expired session under the new session's
                    // transaction so it is replayed once the user authenticates.
                    authentications.put(getAuthenticationTransaction(), sessionExpiredState);
                }

            } else {

                // No authentication demanded, so the session can be used at once.
                sessionIsValid = true;

                // Assume that no authentication is required at this point
                if (listener != null) {
                    listener.vaultSessionInitialized();
                }
            }
        }

        // Handle errors

        public void requestFailed(IXError error) {

            // Failures are handled only when a listener is set, including the session renewal
            // below.
            if (listener != null) {

                // An expired session is dropped locally and a new one requested with the current
                // account.
                if (error.getCode() == ERROR_SESSION_EXPIRED) {

                    // A session timeout occurred

                    session = null;
                    createSession(account);

                } else if (error.getCode() == 10020) {

                    // The vault expired, update the account
                    account.update(4);

                    if (listener != null)
                        listener.vaultAccountChanged(account);

                } else {

                    // Forward any other errors
                    listener.vaultError(error);
                }
            }
        }
    }


    /**
     * Base handler for every request: detects a server demand for authentication, parks the
     * operation to replay it, restarts the session timer on plain successes and renews an expired
     * session.
     */
    private class DefaultRequestHandler extends VaultRequestAdapter {

        /**
         * Set once a response carries a TransactionId; subclasses check it before using the
         * response.
         */
        private boolean authenticate = false;
        private String transaction = null;
        private String request;

        public DefaultRequestHandler(String request) {
            this.request = request;
        }

        public String getRequest() {
            return request;
        }

        /**
         * Null means the operation is not replayed after authentication; handlers that support
         * replay override this.
         */
        public RequestState getRequestState() {
            return null;
        }

        public boolean isAuthenticationRequired() {
            return authenticate;
        }

        public String getAuthenticationTransaction() {
            return transaction;
        }

        /**
         * Cancellation, status and sent notifications are ignored by every handler here.
         */
        public void requestCancelled() {
        }

        public void requestStatus(String status) {
        }

        public void requestSent() {
        }

        public void requestSucceeded(Response response) {

            // A TransactionId in a successful response is the server's demand for authentication.
            transaction = response.getString("TransactionId");

            if (transaction != null) {

                // Required authentication on backend
                authenticate = true;

                // Failures while building the state are only logged, so the listener is still told
                // about the authentication.
                try {
                    RequestState state = getRequestState();
                    if (state != null)
                        authentications.put(transaction, state);
                } catch (Exception e) {
                    Log.error("Unable to get Request State: " + e.getMessage());
                }

                // The listener receives the transaction id and is expected to report the result
                // through authenticated().
                if (listener != null)
                    listener.vaultAuthenticationRequired(transaction);

            } else {

                // No authentication required on backend

                // Reset the session timeout

                resetSessionTimeout();
            }
        }

        public void requestFailed(IXError error) {

            if (listener != null) {

                // On an expired session the timer is stopped, the failed operation's state is kept
                // in sessionExpiredState, and a new session is requested; SessionRequestHandler
                // then files that state under the new session's authentication.
                if (error.getCode() == ERROR_SESSION_EXPIRED) {

                    // A session timeout occurred

                    if (sessionTimer != null)
                        sessionTimer.cancel();

                    try {
                        sessionExpiredState = getRequestState();
                    } catch (Exception e) {
                        Log.error("Unable to get Request State: " + e.getMessage());
                    }

                    createSession(account);

                } else {

                    // Forward any other errors
                    listener.vaultError(error);
                }
            }
        }
    }

    /**
     * Sends a keep-alive, then waits half the session timeout, until transferInProgress is false
     * at a check or the thread is interrupted; with the default 599000 ms it sends one every
     * 299500 ms.
     */
    private class HeartBeat implements Runnable {
        public void run() {
            while (true) {
                if (transferInProgress) {
                    keepAlive();
                    try {
                        synchronized (this) {
                            // Nothing calls notify on this object, so each wait lasts its full
                            // time and the loop notices the end of a transfer only at its next
                            // wake-up.
                            wait(sessionTimeout / 2);
                        }
                    } catch (java.lang.InterruptedException e) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Lists the tree below root recursively; the response is split into repeated Files and Folders
     * elements.
     */
    private void getFoldersAndFiles(VaultItem root) {

        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILES_LIST, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                // With a null root no FolderId is sent.
                if (root != null) {
                    writeTag(out, TAG_FOLDER_ID, root.getId());
                }
                // Sort order is sent empty.
                writeTag(out, TAG_FILE_SORT_ORDER, "");
                writeTag(out, TAG_RECURSIVE, "true");
            }

        };

        req.setXmlListElements(new String[]{"Files", "Folders"});
        RequestManager.getInstance().addRequest(req, new ListRequestHandler());
    }

    // Keepalive function

    private void keepAlive() {

        // A non-recursive listing whose only purpose is to reach the server within the session
        // window.
        WebServiceRequest req = new WebServiceRequest(server, XML_NAMESPACE, REQ_FILES_LIST, false) {

            protected void onWriteBody(OutputStream out) throws IOException {
                writeTag(out, TAG_VERSION, VERSION);
                writeTag(out, TAG_SESSION_TOKEN, session);
                writeTag(out, TAG_FILE_SORT_ORDER, "");
                writeTag(out, TAG_RECURSIVE, "false");
            }
        };

        // The plain base handler discards the listing but restarts the session timer on success.
        RequestManager.getInstance().addRequest(req, new DefaultRequestHandler(REQ_FILES_LIST));
    }

    /**
     * Resets the timer for the current cloudvault instance
     */
    public void resetSessionTimeout() {
        // Restarts the expiry countdown with the current timeout.
        setSessionTimer(sessionTimeout);
    }

    // Session timeout functions

    private void setSessionTimer(long timeout) {

        // Cancelling first keeps a single pending expiry; each call creates a new Timer.
        if (sessionTimer != null)
            sessionTimer.cancel();

        sessionTimer = new Timer();

        sessionTimer.schedule(
                new TimerTask() {

                    // Runs on the timer's thread when the period passes with no plain success: the
                    // session is marked invalid, the token dropped and the listener told.
                    public void run() {
                        sessionIsValid = false;
                        session = null;
                        if (listener != null)
                            listener.vaultSessionExpired();
                    }
                },
                timeout
                );
    }

    private void clearSessionTimer() {
        // Cancels the pending expiry but keeps the reference; cancelling it again later has no
        // effect.
        if (sessionTimer != null) {
            sessionTimer.cancel();
            Log.debug("Session Timer Cleared");
        }
    }

    // Vault update functions

    private void updateFileList(Response response) {
        // Classifies each dictionary in the response's "items" list by the first key it has:
        // FileName for a file, FolderName for a folder, Alias for a user, DeviceId for a device.
        VaultUser user = null;
        Vector files = new Vector();
        Vector items = response.getList("items");
        if (items != null) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                IXDictionary dict = (IXDictionary) e.nextElement();
                VaultItem item = null;
                if (dict.hasKey(TAG_FILE_NAME)) {
                    // This is a file
                    String id = dict.getString(TAG_FILE_ID);
                    String folder = dict.getString(TAG_FOLDER_ID);
                    // Names are decoded with transfer.decode, the counterpart of the encode used
                    // when sending them.
                    String name = transfer.decode(dict.getString(TAG_FILE_NAME));
                    String type = dict.getString(TAG_FILE_TYPE);
                    // Size arrives as text and is parsed with Strings.longValue.
                    long size = Strings.longValue(dict.getString(TAG_FILE_SIZE));
                    String trust = dict.getString(TAG_TRUST_LEVEL);
                    String state = dict.getString(TAG_FILE_STATE);

                    String created = dict.getString(TAG_DATE_CREATED);
                    String createdBy = dict.getString(TAG_CREATED_BY);
                    String updated = dict.getString(TAG_DATE_UPDATED);
                    String updatedBy = dict.getString(TAG_UPDATED_BY);
                    String accessed = dict.getString(TAG_DATE_ACCESSED);
                    String accessedBy = dict.getString(TAG_ACCESSED_BY);

                    item = VaultItem.createItem(id, folder, name, type, size, trust);
                    item.setState(state);
                    item.setCreatedBy(created, createdBy);
                    item.setLastUpdatedBy(updated, updatedBy);
                    item.setLastAccessedBy(accessed, accessedBy);
                } else if (dict.hasKey(TAG_FOLDER_NAME)) {
                    // This is a folder
                    String id = dict.getString(TAG_FOLDER_ID);
                    // Folders give their parent in ParentId, whereas files give their folder in
                    // FolderId.
                    String folder = dict.getString(TAG_PARENT_ID);
                    String name = transfer.decode(dict.getString(TAG_FOLDER_NAME));
                    String created = dict.getString(TAG_DATE_CREATED);
                    String createdBy = dict.getString(TAG_CREATED_BY);
                    item = VaultItem.createFolder(id, folder, name);
                    item.setCreatedBy(created, createdBy);
                } else if (dict.hasKey(TAG_ALIAS)) {
                    // This is a user
                    user = new VaultUser(dict.getString(TAG_PROFILE_ID), dict.getString(TAG_ALIAS), dict.getString(TAG_ROLE),
                            dict.getString(TAG_STATUS));
                } else if (dict.hasKey(TAG_DEVICE_ID)) {

                    // This is device
                    String id = dict.getString(TAG_DEVICE_ID);
                    String make = dict.getString(TAG_DEVICE_MAKE);
                    String model = dict.getString(TAG_DEVICE_MODEL);
                    String os = dict.getString(TAG_DEVICE_OS);

                    Date activatedDateTime = dict.getDate(TAG_DEVICE_ADDED);
                    Date lastAccessedDateTime = dict.getDate(TAG_DATE_ACCESSED);
                    boolean blocked = dict.getBoolean(TAG_DEVICE_BLOCKED);

                    VaultDevice device = new VaultDevice(id, make, model, os, activatedDateTime, lastAccessedDateTime, blocked);
                    // Devices attach to the user parsed most recently, so the response must list
                    // each user before that user's devices.
                    user.addDevice(device);
                }
                if (item != null)
                    files.addElement(item);
                // user keeps its value across iterations, so after the first user entry this call
                // runs on every later entry with the most recently seen user.
                if (user != null)
                    account.addUser(user);
            }
        }
        // The cache is updated even when the list is empty or absent.
        cache.update(files);
        // Set after every list update; DetailsRequestHandler clears it again after calling this
        // method.
        detailsOutOfSync = true;
        // Null tells the listener the whole tree may have changed.
        if (listener != null)
            listener.vaultChanged(null);
    }


    /**
     * Return the current account (may be null)
     */
    public VaultAccount getAccount() {
        // Null until initialize, activate, addDevice or createNewSession has stored an account.
        return account;
    }

    /**
     * Like initialize but always goes straight to a new session, skipping the pending device code
     * and the status check.
     */
    public void createNewSession(VaultAccount account) {
        // Initialise the store
        this.account = account;
        detailsOutOfSync = true;
        transferInProgress = false;
        createSession(account);
    }

    /**
     * Get the audit summaries of the vault user
     *
     * @param response
     * @return VaultUserAuditSummaries
     */
    private VaultUserAuditSummaries getVaultAuditSummary(Response response) {

        // The summary header comes from the top-level Alias, CreatedDTM and LastLoginDTM elements.
        VaultUserAuditSummaries vaultUserAuditSummaries = new VaultUserAuditSummaries(response.getString(TAG_ALIAS),
                response.getDate(TAG_DATE_CREATED), response.getDate(TAG_LAST_LOGIN_DTM));

        // Each dictionary in "items" becomes one VaultAuditSummary appended to the header's list;
        // with no items the header is returned with an empty list.
        Vector items = response.getList("items");

        if (items != null) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {

                IXDictionary dict = (IXDictionary) e.nextElement();

                String vaultId = dict.getString(TAG_VAULT_ID);
                String apiId = dict.getString(TAG_API_ID);
                String apiName = dict.getString(TAG_API_NAME);
                String creatingUser = dict.getString(TAG_CREATING_USER);
                String creatingApplication = dict.getString(TAG_CREATING_APPLICATION);
                String fileName = dict.getString(TAG_FILE_NAME);
                String originalFileName = dict.getString(TAG_ORIGINAL_FILE_NAME);
                Date createdDTM = dict.getDate(TAG_DATE_CREATED);

                vaultUserAuditSummaries.getVaultAuditSummary().add(new VaultAuditSummary(vaultId, apiId, apiName, creatingUser,
                        creatingApplication, fileName, originalFileName, createdDTM));

            }

            return vaultUserAuditSummaries;

        }

        return vaultUserAuditSummaries;
    }

    // Clean up the CloudVault instance resources backend session objects
    public void cloudVaultInstanceCleanUp() {

        // Local cleanup only: unlike closeSession no CloseSession request is sent, and the static
        // device code is dropped too.
        sessionIsValid = false;
        cache.clear();
        clearSessionTimer();
        session = null;

        // Clean local instance

        devicecode = null;

    }
}
