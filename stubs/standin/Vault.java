/*
 * Stand-in for the cloud vault service and its file store (S3-style URLs): a small working
 * replacement. In memory it keeps the vaults by activation code, each with its users
 * (PRIMARY_USER, DELEGATE), their devices and audit trail, folders, files and notes (each file with
 * its own AES key), plus the sessions (with a time to live) and the device codes it issues. The
 * file store keeps the encrypted blobs the app PUTs to signed URLs and returns them on GET.
 * A call that needs the user verified first opens a transaction at the Gateway and answers its
 * TransactionId; the app's replay of the same call goes through once that transaction is verified.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Vault {

    /** One vault, found by the activation code it was created with. */
    public static final class Account {
        public final String id;
        /** Active, Blocked or Deleted. */
        public String state = "Active";
        /** None, Expiring, Grace or Expired (see setExpiration). */
        public String expiration = "None";
        public long expiry = StandIns.now() + 365 * DAY;
        public long lastAccessed = StandIns.now();
        /** The primary user first. */
        public final List<User> users = new ArrayList<>();
        /** Folders and files by id. */
        public final Map<String, Item> items = new LinkedHashMap<>();
        /** The alias of the delegate the primary user asked to add, until the delegate has enrolled. */
        public String invitedDelegate;

        Account(String id) {
            this.id = id;
        }

        public User user(String profileId) {
            for (User u : users) {
                if (u.profileId.equals(profileId)) {
                    return u;
                }
            }
            return null;
        }
    }

    public static final class User {
        public final String profileId;
        public final String alias;
        public final String role;
        public final long created = StandIns.now();
        public long lastLogin;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        /** What this user did, oldest first. */
        public final List<Audit> audit = new ArrayList<>();

        User(String profileId, String alias, String role) {
            this.profileId = profileId;
            this.alias = alias;
            this.role = role;
        }
    }

    public static final class Device {
        public final String id;
        public final long added = StandIns.now();
        public long lastAccessed = added;
        public boolean blocked;

        Device(String id) {
            this.id = id;
        }
    }

    /** A folder or a file (a note is a file of type NOTE). */
    public static final class Item {
        public final String id;
        public final boolean folder;
        /** The parent folder's id; "" for the root. */
        public String parent;
        public String name;
        public String type;
        public String trust;
        /** PENDING until the upload is confirmed, then VERIFIED. */
        public String state;
        public long size;
        /** Base64 MD5 of the plain file, as the app gave it. */
        public String hash;
        /** The file's AES key, base64. */
        public String key;
        public long created = StandIns.now();
        public String createdBy;
        public long updated;
        public String updatedBy;
        public long accessed;
        public String accessedBy;
        String blob;
        String upload;
        long uploadSize;
        String uploadHash;

        Item(String id, boolean folder, String parent, String name, String createdBy) {
            this.id = id;
            this.folder = folder;
            this.parent = parent;
            this.name = name;
            this.createdBy = createdBy;
        }
    }

    public static final class Audit {
        public final String api;
        public final String fileName;
        public final String originalFileName;
        public final String application;
        public final long time = StandIns.now();

        Audit(String api, String fileName, String originalFileName, String application) {
            this.api = api;
            this.fileName = fileName;
            this.originalFileName = originalFileName;
            this.application = application;
        }
    }

    private static final class Session {
        final String token;
        final Account account;
        final User user;
        final String device;
        final String application;
        long expires;
        boolean verified;

        Session(String token, Account account, User user, String device, String application) {
            this.token = token;
            this.account = account;
            this.user = user;
            this.device = device;
            this.application = application;
        }
    }

    static final long DAY = 24L * 3600 * 1000;
    private static final String PRIMARY = "PRIMARY_USER";
    private static final String DELEGATE = "DELEGATE";
    private static final String VERIFIED = "VERIFIED";
    /** The calls an audit entry names, numbered from 1 in this order (APIId). */
    private static final List<String> API = Arrays.asList("CreateVault", "CreateSession", "AddDeviceComplete", "UploadFile",
            "UpdateFile", "DownloadFile", "ShredFile", "AddFolder", "DeleteFolder", "RenameFile", "RenameFolder", "MoveFile",
            "MoveFolder", "RemoveDevice", "RequestAddDelegate", "DelegateEnrollmentComplete", "RemoveDelegate", "UpdateProfile");

    private final StandIns owner;
    private final Gateway gateway;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Device code -> {vault id, profile id}. */
    private final Map<String, String[]> deviceCodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** "profile|call|target" of calls whose verification succeeded and whose replay is due. */
    private final Set<String> grants = new HashSet<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, String> signatures = new HashMap<>();
    private long lastId = 1000;

    Vault(StandIns owner, Gateway gateway) {
        this.owner = owner;
        this.gateway = gateway;
    }

    // For tests

    /** The vault of this activation code (or device code), or null. */
    public Account account(String code) {
        synchronized (owner) {
            return accountOf(code);
        }
    }

    /** The encrypted bytes stored for this file, or null. */
    public byte[] blob(String fileId) {
        synchronized (owner) {
            for (Account acc : accounts.values()) {
                Item item = acc.items.get(fileId);
                if (item != null && item.blob != null) {
                    return blobs.get(item.blob).clone();
                }
            }
            return null;
        }
    }

    /** Sets a vault's ExpirationState (None, Expiring, Grace, Expired) with a matching expiry date. */
    public void setExpiration(String code, String expirationState) {
        synchronized (owner) {
            Account acc = accountOf(code);
            long now = StandIns.now();
            switch (expirationState) {
                case "Expired":
                    acc.expiry = now - (owner.gracePeriod() + 1) * DAY;
                    break;
                case "Grace":
                    acc.expiry = now - DAY;
                    break;
                case "Expiring":
                    acc.expiry = now + 7 * DAY;
                    break;
                default:
                    acc.expiry = now + 365 * DAY;
                    break;
            }
            acc.expiration = expirationState;
        }
    }

    /**
     * Creates the vault of an activation code (issuing the code) with its primary user and, when
     * delegateProfile is not null, a delegate, as if both had activated it on other devices.
     */
    public Account seed(String code, String ownerProfile, String ownerAlias, String delegateProfile, String delegateAlias) {
        synchronized (owner) {
            owner.issueCode(code);
            Account acc = new Account(code);
            acc.users.add(new User(ownerProfile, ownerAlias, PRIMARY));
            if (delegateProfile != null) {
                acc.users.add(new User(delegateProfile, delegateAlias, DELEGATE));
            }
            accounts.put(code, acc);
            return acc;
        }
    }

    /** Ends every session now: the next call with any token gets 10004. */
    public void expireSessions() {
        synchronized (owner) {
            sessions.clear();
        }
    }

    // For the config service and the gateway

    boolean knows(String code) {
        return accountOf(code) != null;
    }

    /** The profile a live device code was issued for, or null. */
    String codeProfile(String code) {
        String[] issued = deviceCodes.get(code);
        return issued == null ? null : issued[1];
    }

    /** A new device code for the vault this profile belongs to, or null when it has none. */
    String issueDeviceCode(String profile) {
        for (Account acc : accounts.values()) {
            User u = acc.user(profile);
            if (u != null) {
                return issue(acc, u);
            }
        }
        return null;
    }

    // The cloud vault

    Xml.Reply handle(Xml.Request r) {
        String a = r.action;
        String device = r.get("ApplicationUserIdentifier");
        String application = r.get("ApplicationIdentifier");
        switch (a) {
            case "GetVaultStatus":
                return status(r);
            case "CreateVault":
                return createVault(r, device, application);
            case "CreateSession":
                return createSession(r, device, application);
            case "RequestAddDevice":
                return requestAddDevice(r);
            case "AddDeviceComplete":
                return addDeviceComplete(r, device, application);
            case "CloseSession":
                sessions.remove(r.get("Token"));
                return Xml.ok(a);
            default:
                break;
        }
        Session s = session(r.get("Token"));
        if (s == null) {
            return Xml.error(a, 10004, "The session has expired");
        }
        Xml.Reply reply = call(r, s);
        if (reply.code == 0) {
            long now = StandIns.now();
            s.expires = now + owner.sessionTtl() * 1000L;
            s.account.lastAccessed = now;
            Device d = s.user.devices.get(s.device);
            if (d != null) {
                d.lastAccessed = now;
            }
        }
        return reply;
    }

    private Xml.Reply status(Xml.Request r) {
        Account acc = accountOf(r.get("VaultId"));
        if (acc == null) {
            return Xml.error(r.action, 10000, "There is no vault for this code");
        }
        Xml.Reply reply = Xml.ok(r.action).add("VaultId", acc.id).add("State", acc.state).add("ExpirationState", acc.expiration)
                .add("RenewalURL", renewal(acc));
        for (User u : acc.users) {
            reply.add("ProfileId", u.profileId).add("Alias", u.alias).add("Role", u.role);
        }
        return reply;
    }

    private Xml.Reply createVault(Xml.Request r, String device, String application) {
        String a = r.action;
        String code = r.get("VaultId");
        String profile = r.get("ProfileId");
        if (code == null || !owner.codes().contains(code)) {
            return Xml.error(a, 10001, "Unknown activation code");
        }
        if (accounts.containsKey(code)) {
            return Xml.error(a, 10002, "A vault exists for this code already");
        }
        if (profile == null || device == null) {
            return Xml.error(a, 1, "A user and a device are required");
        }
        Account acc = new Account(code);
        User u = new User(profile, r.get("Alias"), PRIMARY);
        acc.users.add(u);
        u.devices.put(device, new Device(device));
        accounts.put(code, acc);
        Session s = newSession(acc, u, device, application, true);
        audit(s, a, null, null);
        return Xml.ok(a).add("Token", s.token).add("SessionTTLSeconds", owner.sessionTtl());
    }

    private Xml.Reply createSession(Xml.Request r, String device, String application) {
        String a = r.action;
        Account acc = accountOf(r.get("VaultId"));
        Xml.Reply refused = refuse(a, acc);
        if (refused != null) {
            return refused;
        }
        User u = acc.user(r.get("ProfileId"));
        if (u == null) {
            return Xml.error(a, 10005, "This user is not a member of the vault");
        }
        Session s = newSession(acc, u, device, application, false);
        String transaction = gateway.open(u.profileId, "verify", "Sign in to your vault", () -> {
            s.verified = true;
            u.lastLogin = StandIns.now();
            audit(s, a, null, null);
        });
        return Xml.ok(a).add("Token", s.token).add("SessionTTLSeconds", owner.sessionTtl()).add("TransactionId", transaction);
    }

    private Xml.Reply requestAddDevice(Xml.Request r) {
        Account acc = accountOf(r.get("VaultId"));
        Xml.Reply refused = refuse(r.action, acc);
        if (refused != null) {
            return refused;
        }
        User u = acc.user(r.get("ProfileId"));
        if (u == null) {
            return Xml.error(r.action, 10005, "This user is not a member of the vault");
        }
        return Xml.ok(r.action).add("NewDeviceCode", issue(acc, u));
    }

    private Xml.Reply addDeviceComplete(Xml.Request r, String device, String application) {
        String a = r.action;
        String code = r.get("NewDeviceCode");
        String[] issued = code == null ? null : deviceCodes.get(code);
        Account acc = accountOf(r.get("VaultId"));
        if (issued == null || acc == null || !acc.id.equals(issued[0]) || device == null) {
            return Xml.error(a, 10003, "Unknown device code");
        }
        User u = acc.user(issued[1]);
        if (u == null) {
            return Xml.error(a, 10005, "This user is not a member of the vault");
        }
        deviceCodes.remove(code);
        u.devices.put(device, new Device(device));
        Session s = newSession(acc, u, device, application, true);
        audit(s, a, null, null);
        return Xml.ok(a).add("Token", s.token).add("SessionTTLSeconds", owner.sessionTtl());
    }

    /** The calls made within a session. */
    private Xml.Reply call(Xml.Request r, Session s) {
        String a = r.action;
        Account acc = s.account;
        User u = s.user;
        Xml.Reply first;
        Item f;
        String name;
        String target;
        switch (a) {
            case "GetVaultDetails":
                return details(a, acc);
            case "ListFiles":
                if ("true".equalsIgnoreCase(r.get("Recursive"))) {
                    return tree(Xml.ok(a), acc, null);
                }
                target = r.get("FolderId");
                if (target == null) {
                    return Xml.ok(a);
                }
                return isFolder(acc, target) ? tree(Xml.ok(a), acc, target) : Xml.error(a, 10009, "No such folder");
            case "UploadFile":
                target = root(r.get("FolderId"));
                name = r.get("FileName");
                long size = number(r.get("FileSize"));
                if (name == null || !isFolder(acc, target)) {
                    return Xml.error(a, 10009, "No such folder, or no file name");
                }
                if (clash(acc, target, name, false, null)) {
                    return Xml.error(a, 10013, "An item with this name exists");
                }
                if (used(acc) + size > owner.maxSize()) {
                    return Xml.error(a, 10006, "The vault is full");
                }
                f = new Item(Long.toString(++lastId), false, target, name, u.alias);
                f.type = r.get("FileType") != null ? r.get("FileType") : "OTHER";
                f.trust = r.get("TrustLevel") != null ? r.get("TrustLevel") : "Low";
                f.state = "PENDING";
                f.key = key(32);
                acc.items.put(f.id, f);
                return upload(Xml.ok(a), f, size, r.get("HashOfFile"));
            case "UpdateFile":
                f = file(acc, r.get("FileId"), true);
                if (f == null) {
                    return Xml.error(a, 10009, "No such file");
                }
                first = verifyFirst(s, a, f.id, f, "Change " + f.name);
                return first != null ? first : upload(Xml.ok(a), f, number(r.get("FileSize")), r.get("HashOfFile"));
            case "UploadFileComplete":
            case "UpdateFileComplete":
                f = file(acc, r.get("FileId"), false);
                byte[] blob = f == null || f.upload == null ? null : blobs.get(f.upload);
                if (blob == null || !String.valueOf(blob.length).equals(r.get("EncryptedFileSize"))
                        || !md5(blob).equals(r.get("HashOfEncryptedFile"))) {
                    return Xml.error(a, 10010, "The uploaded file does not match");
                }
                first = verifyFirst(s, a, f.id, f, "Keep " + f.name);
                if (first != null) {
                    return first;
                }
                drop(f.blob);
                f.blob = f.upload;
                f.upload = null;
                f.size = f.uploadSize;
                f.hash = f.uploadHash;
                if (VERIFIED.equals(f.state)) {
                    f.updated = StandIns.now();
                    f.updatedBy = u.alias;
                }
                f.state = VERIFIED;
                audit(s, a.replace("Complete", ""), f.name, f.name);
                return Xml.ok(a);
            case "DownloadFile":
                f = file(acc, r.get("FileId"), true);
                if (f == null) {
                    return Xml.error(a, 10009, "No such file");
                }
                first = verifyFirst(s, a, f.id, f, "Open " + f.name);
                if (first != null) {
                    return first;
                }
                f.accessed = StandIns.now();
                f.accessedBy = u.alias;
                audit(s, a, f.name, f.name);
                return Xml.ok(a).add("FileId", f.id).add("FileURI", blobUrl(f.blob)).add("Key", f.key).add("Algorithm", "AES-256")
                        .add("HashOfFile", f.hash);
            case "ShredFile":
            case "DeleteFolder":
                f = "ShredFile".equals(a) ? file(acc, r.get("FileId"), false) : folder(acc, r.get("FolderId"));
                if (f == null) {
                    return Xml.error(a, 10009, "No such file or folder");
                }
                first = verifyFirst(s, a, f.id, f, "Delete " + f.name);
                if (first != null) {
                    return first;
                }
                remove(acc, f);
                audit(s, a, f.name, f.name);
                return Xml.ok(a);
            case "AddFolder":
                target = root(r.get("ParentId"));
                name = r.get("FolderName");
                if (name == null || !isFolder(acc, target)) {
                    return Xml.error(a, 10009, "No such folder, or no folder name");
                }
                if (clash(acc, target, name, true, null)) {
                    return Xml.error(a, 10013, "An item with this name exists");
                }
                f = new Item(Long.toString(++lastId), true, target, name, u.alias);
                acc.items.put(f.id, f);
                audit(s, a, name, name);
                return Xml.ok(a).add("FolderId", f.id);
            case "RenameFile":
            case "RenameFolder":
                boolean isFile = "RenameFile".equals(a);
                f = isFile ? file(acc, r.get("FileId"), true) : folder(acc, r.get("FolderId"));
                name = r.get(isFile ? "NewFileName" : "NewFolderName");
                if (f == null || name == null) {
                    return Xml.error(a, 10009, "No such file or folder, or no new name");
                }
                if (clash(acc, f.parent, name, f.folder, f)) {
                    return Xml.error(a, 10013, "An item with this name exists");
                }
                first = verifyFirst(s, a, f.id + "|" + name, f, "Rename " + f.name);
                if (first != null) {
                    return first;
                }
                audit(s, a, name, f.name);
                f.name = name;
                return Xml.ok(a);
            case "MoveFile":
            case "MoveFolder":
                f = "MoveFile".equals(a) ? file(acc, r.get("FileId"), true) : folder(acc, r.get("FolderId"));
                target = root(r.get("MoveFile".equals(a) ? "NewFolderId" : "NewParentId"));
                if (f == null || !isFolder(acc, target)) {
                    return Xml.error(a, 10009, "No such file or folder");
                }
                for (String p = target; !p.isEmpty(); p = acc.items.get(p).parent) {
                    if (p.equals(f.id)) {
                        return Xml.error(a, 10012, "A folder can't move into itself");
                    }
                }
                if (clash(acc, target, f.name, f.folder, f)) {
                    return Xml.error(a, 10013, "An item with this name exists");
                }
                first = verifyFirst(s, a, f.id + "|" + target, f, "Move " + f.name);
                if (first != null) {
                    return first;
                }
                f.parent = target;
                audit(s, a, f.name, f.name);
                return Xml.ok(a);
            case "RequestAddDelegate":
                name = r.get("Alias");
                if (!PRIMARY.equals(u.role) || name == null) {
                    return Xml.error(a, 10014, "Only the vault's owner can add a delegate");
                }
                if (delegate(acc) != null) {
                    return Xml.error(a, 10015, "The vault has a delegate already");
                }
                first = verifyFirst(s, a, name, null, "Add a delegate");
                if (first != null) {
                    return first;
                }
                acc.invitedDelegate = name;
                audit(s, a, null, null);
                return Xml.ok(a);
            case "DelegateEnrollmentComplete":
                target = r.get("ProfileId");
                if (acc.invitedDelegate == null || target == null || acc.user(target) != null) {
                    return Xml.error(a, 10016, "No delegate was invited");
                }
                name = r.get("Alias") != null ? r.get("Alias") : acc.invitedDelegate;
                User added = new User(target, name.equalsIgnoreCase(acc.users.get(0).alias) ? name + " 2" : name, DELEGATE);
                for (String id : gateway.boundDevices(target)) {
                    added.devices.put(id, new Device(id));
                }
                acc.users.add(added);
                acc.invitedDelegate = null;
                audit(s, a, null, null);
                return Xml.ok(a);
            case "RemoveDelegate":
                User gone = delegate(acc);
                name = r.get("DelegateAlias");
                if (!PRIMARY.equals(u.role) || gone == null || !gone.alias.equalsIgnoreCase(name)) {
                    return Xml.error(a, 10017, "No such delegate");
                }
                first = verifyFirst(s, a, gone.profileId, null, "Remove the delegate");
                if (first != null) {
                    return first;
                }
                acc.users.remove(gone);
                for (String id : gone.devices.keySet()) {
                    gateway.unbind(gone.profileId, id);
                }
                sessions.values().removeIf(each -> each.user == gone);
                audit(s, a, null, null);
                return Xml.ok(a);
            case "GetAuditSummaries":
                User who = r.get("ProfileId") != null ? acc.user(r.get("ProfileId")) : u;
                if (who == null) {
                    return Xml.error(a, 10005, "This user is not a member of the vault");
                }
                first = verifyFirst(s, a, who.profileId, null, "See " + who.alias + "'s activity");
                if (first != null) {
                    return first;
                }
                Xml.Reply audits = Xml.ok(a).add("Alias", who.alias).add("CreatedDTM", Xml.date(who.created))
                        .add("LastLoginDTM", Xml.date(who.lastLogin));
                for (int i = who.audit.size() - 1; i >= 0; i--) {
                    Audit entry = who.audit.get(i);
                    audits.open("AuditSummary").add("VaultId", acc.id).add("APIId", API.indexOf(entry.api) + 1).add("APIName", entry.api)
                            .add("CreatingUser", who.alias).add("CreatingApplication", entry.application).add("FileName", entry.fileName)
                            .add("OriginalFileName", entry.originalFileName).add("CreatedDTM", Xml.date(entry.time)).close("AuditSummary");
                }
                return audits;
            case "UpdateProfile":
                audit(s, a, null, null);
                return Xml.ok(a).add("UpdateProfileTransactionId", gateway.open(u.profileId, "update", "Update your identity profile", null));
            case "RemoveDevice":
                target = r.get("DeviceId");
                User holder = null;
                for (User each : acc.users) {
                    if (target != null && each.devices.containsKey(target)) {
                        holder = each;
                    }
                }
                if (holder == null || (holder != u && !PRIMARY.equals(u.role))) {
                    return Xml.error(a, 10009, "No such device");
                }
                first = verifyFirst(s, a, target, null, "Remove a device");
                if (first != null) {
                    return first;
                }
                User from = holder;
                String removed = target;
                from.devices.get(removed).blocked = true;
                gateway.unbind(from.profileId, removed);
                sessions.values().removeIf(each -> each.user == from && removed.equals(each.device));
                audit(s, a, null, null);
                return Xml.ok(a);
            default:
                return Xml.error(a, 1, "Unknown call " + a);
        }
    }

    /**
     * When this call asks for verification (the setting standin.verify; for a file, only a High
     * one) and none is granted yet: opens a gateway transaction and answers its TransactionId.
     * Null when the call may go on.
     */
    private Xml.Reply verifyFirst(Session s, String a, String target, Item item, String description) {
        if (!owner.verifiedCalls().contains(a) || (item != null && !item.folder && !"High".equalsIgnoreCase(item.trust))) {
            return null;
        }
        String grant = s.user.profileId + "|" + a + "|" + target;
        if (grants.remove(grant)) {
            return null;
        }
        return Xml.ok(a).add("TransactionId", gateway.open(s.user.profileId, "verify", description, () -> grants.add(grant)));
    }

    private Xml.Reply details(String a, Account acc) {
        int files = 0;
        for (Item i : acc.items.values()) {
            files += !i.folder && VERIFIED.equals(i.state) ? 1 : 0;
        }
        Xml.Reply reply = Xml.ok(a).add("VaultId", acc.id).add("State", acc.state).add("ExpirationState", acc.expiration)
                .add("RenewalURL", renewal(acc)).add("AffiliateId", "standin").add("Size", used(acc)).add("MaxSize", owner.maxSize())
                .add("NumberOfFiles", files).add("LastAccessedDTM", Xml.date(acc.lastAccessed)).add("ExpiryDTM", Xml.date(acc.expiry))
                .add("GracePeriod", owner.gracePeriod());
        tree(reply, acc, null);
        for (User u : acc.users) {
            reply.open("VaultUsers").add("ProfileId", u.profileId).add("Alias", u.alias).add("Role", u.role).add("Status", "Active")
                    .close("VaultUsers");
            for (Device d : u.devices.values()) {
                String[] info = gateway.deviceInfo(d.id);
                reply.open("Device").add("DeviceId", d.id).add("Make", info[0]).add("Model", info[1]).add("OSVersion", info[2])
                        .add("AddedDTM", Xml.date(d.added)).add("LastAccessedDTM", Xml.date(d.lastAccessed)).add("Blocked", d.blocked)
                        .close("Device");
            }
        }
        return reply;
    }

    /** Folders, then files, of the whole vault or of one folder. */
    private static Xml.Reply tree(Xml.Reply reply, Account acc, String parent) {
        for (Item i : acc.items.values()) {
            if (i.folder && (parent == null || parent.equals(i.parent))) {
                reply.open("Folders").add("FolderId", i.id).add("ParentId", i.parent).add("FolderName", i.name)
                        .add("CreatedDTM", Xml.date(i.created)).add("CreatedBy", i.createdBy).close("Folders");
            }
        }
        for (Item i : acc.items.values()) {
            if (!i.folder && (parent == null || parent.equals(i.parent))) {
                reply.open("Files").add("FileId", i.id).add("FolderId", i.parent).add("FileName", i.name).add("FileType", i.type)
                        .add("FileSize", i.size).add("TrustLevel", i.trust).add("FileState", i.state)
                        .add("CreatedDTM", Xml.date(i.created)).add("CreatedBy", i.createdBy)
                        .add("LastUpdatedDTM", Xml.date(i.updated)).add("LastUpdatedBy", i.updatedBy)
                        .add("LastAccessedDTM", Xml.date(i.accessed)).add("LastAccessedBy", i.accessedBy).close("Files");
            }
        }
        return reply;
    }

    /** Opens an upload slot for the file's new content: FileId, FileURI (where to PUT), Key. */
    private Xml.Reply upload(Xml.Reply reply, Item f, long size, String hash) {
        drop(f.upload);
        f.upload = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        signatures.put(f.upload, key(18).replace('+', '-').replace('/', '_'));
        f.uploadSize = size;
        f.uploadHash = hash;
        return reply.add("FileId", f.id).add("FileURI", blobUrl(f.upload)).add("Key", f.key).add("Algorithm", "AES-256");
    }

    // The file store

    StandIns.Answer fileStore(String method, String blob, String query, byte[] body) {
        String signature = signatures.get(blob);
        if (signature == null || query == null || !query.equals("signature=" + signature)) {
            return new StandIns.Answer(403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
        }
        if ("PUT".equals(method)) {
            blobs.put(blob, body);
            return new StandIns.Answer(200, "text/plain", new byte[0]);
        }
        byte[] data = blobs.get(blob);
        return data == null ? new StandIns.Answer(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8))
                : new StandIns.Answer(200, "application/octet-stream", data);
    }

    private String blobUrl(String blob) {
        return owner.url("/files/" + blob + "?signature=" + signatures.get(blob));
    }

    private void drop(String blob) {
        if (blob != null) {
            blobs.remove(blob);
            signatures.remove(blob);
        }
    }

    // Helpers

    private Account accountOf(String code) {
        if (code == null) {
            return null;
        }
        String[] issued = deviceCodes.get(code);
        return accounts.get(issued != null ? issued[0] : code);
    }

    /** Why no session or device can be had for this vault, or null. */
    private static Xml.Reply refuse(String a, Account acc) {
        if (acc == null) {
            return Xml.error(a, 10000, "There is no vault for this code");
        }
        if (!"Active".equalsIgnoreCase(acc.state)) {
            return Xml.error(a, 741, "The vault is " + acc.state.toLowerCase());
        }
        if ("Expired".equalsIgnoreCase(acc.expiration)) {
            return Xml.error(a, 10020, "The vault has expired");
        }
        return null;
    }

    private Session newSession(Account acc, User u, String device, String application, boolean verified) {
        Session s = new Session(key(24).replace('+', '-').replace('/', '_'), acc, u, device, application);
        s.verified = verified;
        s.expires = StandIns.now() + owner.sessionTtl() * 1000L;
        if (verified) {
            u.lastLogin = StandIns.now();
        }
        sessions.put(s.token, s);
        return s;
    }

    /** The session of a live token: known, verified, within its TTL, its user and device still in the vault. */
    private Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s != null && s.expires < StandIns.now()) {
            sessions.remove(token);
            return null;
        }
        if (s == null || !s.verified || !s.account.users.contains(s.user)) {
            return null;
        }
        Device d = s.user.devices.get(s.device);
        return d != null && d.blocked ? null : s;
    }

    private String issue(Account acc, User u) {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1000000));
        } while (owner.codes().contains(code) || accounts.containsKey(code) || deviceCodes.containsKey(code));
        deviceCodes.put(code, new String[] {acc.id, u.profileId});
        return code;
    }

    private static void audit(Session s, String api, String fileName, String originalFileName) {
        String application = s.application == null ? null : s.application.split("/")[0];
        s.user.audit.add(new Audit(api, fileName, originalFileName, application));
    }

    private static User delegate(Account acc) {
        for (User u : acc.users) {
            if (DELEGATE.equals(u.role)) {
                return u;
            }
        }
        return null;
    }

    private String renewal(Account acc) {
        return owner.url("/renew?vaultId=" + acc.id);
    }

    private static String root(String folderId) {
        return folderId == null ? "" : folderId;
    }

    private static boolean isFolder(Account acc, String id) {
        Item item = acc.items.get(id);
        return id.isEmpty() || (item != null && item.folder);
    }

    private static Item folder(Account acc, String id) {
        Item item = id == null ? null : acc.items.get(id);
        return item != null && item.folder ? item : null;
    }

    private static Item file(Account acc, String id, boolean verifiedOnly) {
        Item item = id == null ? null : acc.items.get(id);
        return item != null && !item.folder && (!verifiedOnly || VERIFIED.equals(item.state)) ? item : null;
    }

    /** An item of the same kind with this name (ignoring case) in the folder, other than self. */
    private static boolean clash(Account acc, String parent, String name, boolean folder, Item self) {
        for (Item i : acc.items.values()) {
            if (i != self && i.folder == folder && i.parent.equals(parent) && i.name.equalsIgnoreCase(name)
                    && (folder || VERIFIED.equals(i.state))) {
                return true;
            }
        }
        return false;
    }

    private void remove(Account acc, Item item) {
        for (Item child : new ArrayList<>(acc.items.values())) {
            if (item.folder && child.parent.equals(item.id)) {
                remove(acc, child);
            }
        }
        acc.items.remove(item.id);
        drop(item.blob);
        drop(item.upload);
    }

    private static long used(Account acc) {
        long used = 0;
        for (Item i : acc.items.values()) {
            used += !i.folder && VERIFIED.equals(i.state) ? i.size : 0;
        }
        return used;
    }

    private static long number(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String key(int bytes) {
        byte[] key = new byte[bytes];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    private static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
