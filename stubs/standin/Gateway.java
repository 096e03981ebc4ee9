/*
 * Stand-in for the key manager and the device gateway (identity verification): a plain sign-in
 * service with just enough bookkeeping for the app's jobs to run. Per profile (user id) it keeps
 * the bound devices, the enrolled PIN and which other factors were given, the secret answers and
 * the offline key; besides, the pending transactions (the cloud vault opens them, see Vault),
 * update-profile tokens and sponsored device codes. The key manager issues certificates (Ca).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public final class Gateway {

    /** What the gateway keeps for one profile. */
    public static final class Profile {
        public final String id;
        public String pin;
        /** Factors given with the last enrollment or profile update besides the PIN: face, voice, palm, script, location. */
        public final Set<String> factors = new TreeSet<>();
        /** Secret-question answers by question id. */
        public final Map<String, String> answers = new HashMap<>();
        /** Devices bound to this profile, by device id. */
        public final Map<String, Binding> devices = new LinkedHashMap<>();
        /** The offline (TOTP) key handed out, base64. */
        public String offlineKey;

        Profile(String id) {
            this.id = id;
        }
    }

    public static final class Binding {
        public final long activated;
        public long lastUsed;
        public boolean blocked;

        Binding(long activated) {
            this.activated = activated;
            this.lastUsed = activated;
        }
    }

    private static final class Transaction {
        final String id;
        final String profile;
        final String kind;
        final String provider;
        final String description;
        final long created = StandIns.now();
        Runnable onVerified;
        boolean closed;
        String token;

        Transaction(String id, String profile, String kind, String provider, String description) {
            this.id = id;
            this.profile = profile;
            this.kind = kind;
            this.provider = provider;
            this.description = description;
        }
    }

    private static final String PROVIDER = "cloudvault";
    private static final String PROVIDER_NAME = "Cloud Vault";
    private static final String UTTERANCE = "My voice opens my personal vault";
    private static final String QUESTIONS = "[{\"id\":\"pet\",\"label\":\"Name of your first pet\"},"
            + "{\"id\":\"city\",\"label\":\"City where you were born\"},"
            + "{\"id\":\"school\",\"label\":\"Name of your first school\"},"
            + "{\"id\":\"street\",\"label\":\"Street you grew up on\"}]";
    private static final String SCRIPT = "{\"secret-questions\":{\"version\":\"1.0\",\"language\":\"en\",\"capture\":["
            + "{\"factor\":\"text\",\"_id\":\"question-1\",\"layout\":{\"type\":\"qa\",\"title\":\"Secret question\",\"items\":" + QUESTIONS + "}},"
            + "{\"factor\":\"text\",\"_id\":\"question-2\",\"layout\":{\"type\":\"qa\",\"title\":\"Secret question\",\"items\":" + QUESTIONS + "}}]}}";

    private final StandIns owner;
    private final Ca ca;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Map<String, String[]> deviceInfo = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    /** Sponsorship id -> {profile, device code}. */
    private final Map<String, String[]> sponsorships = new LinkedHashMap<>();

    Gateway(StandIns owner) throws GeneralSecurityException {
        this.owner = owner;
        this.ca = new Ca();
    }

    /** The profile kept for this user id, or null. */
    public Profile profile(String id) {
        synchronized (owner) {
            return profiles.get(id);
        }
    }

    // For the vault, which shares the transactions with the gateway.

    /** Opens a transaction the user verifies at the gateway; onVerified runs when the PIN matched. */
    String open(String profile, String kind, String description, Runnable onVerified) {
        Transaction t = new Transaction(Long.toString(random.nextLong() & Long.MAX_VALUE), profile, kind, PROVIDER, description);
        t.onVerified = onVerified;
        transactions.put(t.id, t);
        return t.id;
    }

    boolean bound(String profile, String device) {
        return bound(profiles.get(profile), device);
    }

    Set<String> boundDevices(String profile) {
        Set<String> bound = new TreeSet<>();
        Profile p = profiles.get(profile);
        if (p != null) {
            p.devices.forEach((id, b) -> {
                if (!b.blocked) {
                    bound.add(id);
                }
            });
        }
        return bound;
    }

    void unbind(String profile, String device) {
        Profile p = profiles.get(profile);
        if (p != null) {
            p.devices.remove(device);
        }
    }

    /** {make, model, OS version} last reported by this device, or nulls. */
    String[] deviceInfo(String device) {
        return deviceInfo.getOrDefault(device, new String[3]);
    }

    // Requests

    Xml.Reply keyManager(Xml.Request r) {
        try {
            byte[] certificate = ca.issue(Base64.getMimeDecoder().decode(r.get("csrData")));
            return Xml.ok(r.action).add("certificateData", Base64.getEncoder().encodeToString(certificate));
        } catch (Exception e) {
            return Xml.error(r.action, 5, "Certificate request refused: " + e);
        }
    }

    Xml.Reply handle(Xml.Request r) throws IOException {
        String a = r.action;
        String user = r.get("ProfileIdentifier");
        String device = r.get("DeviceIdentifier");
        Profile p = user == null ? null : profiles.get(user);
        if (device != null) {
            deviceInfo.put(device, new String[] {r.get("DeviceMake"), r.get("DeviceModel"), r.get("DeviceOSVersion")});
            if (bound(p, device)) {
                p.devices.get(device).lastUsed = StandIns.now();
            }
        }
        Transaction t = transactions.get(r.get("ServiceProviderTransactionID"));
        switch (a) {
            case "CheckDeviceStatus":
                if (bound(p, device)) {
                    return Xml.ok(a).add("DeviceBound", true).add("ProfileIdentifier", user);
                }
                String code = r.get("DeviceToken");
                String sponsored = code == null ? null : owner.vault().codeProfile(code);
                if (code != null && (sponsored == null || (user != null && !user.equals(sponsored)))) {
                    return Xml.error(a, 242, "Unknown device code");
                }
                return policy(Xml.ok(a).add("DeviceBound", false).add("ProfileIdentifier", user != null ? user : sponsored));
            case "EnrollProfile":
                return enroll(r, user, device);
            case "GetTransaction":
                Xml.Reply refused = refuse(a, t, user, p, device);
                return refused != null ? refused : transactionInfo(Xml.ok(a), "TransactionInfo", t);
            case "VerifyTransaction":
                return verify(r, t, user, p, device);
            case "VerifyIdentity":
                if (t != null) {
                    return verify(r, t, user, p, device);
                }
                return bound(p, device) ? Xml.ok(a).add("Verified", matches(p, r)) : Xml.error(a, 698, "This device is not bound to the user");
            case "UpdateProfileDetails":
                return update(r, t, user, device);
            case "DeclineTransaction":
                Xml.Reply declined = refuse(a, t, user, p, device);
                if (declined == null) {
                    t.closed = true;
                }
                return declined != null ? declined : Xml.ok(a);
            // Face quality passes for any data that begins with the JPEG marker bytes FF D8, and
            // the picture itself is never analyzed. A real quality check judges the image.
            case "CheckFaceQuality":
                return Xml.ok(a).add("Passed", jpeg(data(r, "Face")));
            // Face verification passes on the same JPEG marker test alone. The samples are never
            // compared with anything enrolled, since noteFactors keeps only the fact that a face
            // was given.
            case "VerifyFace":
                return Xml.ok(a).add("Passed", jpeg(data(r, "FaceSamples")));
            case "CheckPalmQuality":
                return Xml.ok(a).add("PalmQualityCheckPassed", jpeg(data(r, "Palm")));
            // Voice liveness passes whenever both recordings are present and non-empty, and their
            // sound is never examined.
            case "CheckVoiceLiveness":
                return Xml.ok(a).add("VoiceLivenessCheckPassed", data(r, "textDependentVoice") != null && data(r, "textIndependentVoice") != null);
            case "ProcessTransactionDataBlock":
            case "ProcessData":
                return Xml.ok(a);
            case "CheckProfileStatus":
                return Xml.ok(a).add("ProfileExists", p != null && p.pin != null);
            case "ValidateSponsorshipCode":
                String[] s = sponsorships.get(r.get("SponsorshipIdentifier"));
                String given = r.get("SponsorshipCode");
                boolean live = given != null && owner.vault().codeProfile(given) != null;
                return Xml.ok(a).add("Matched", live && (s == null || s[1].equals(given)));
            case "ListServiceProviders":
                return Xml.ok(a).open("ServiceProviderInfo").add("ServiceProviderIdentifier", PROVIDER)
                        .add("ServiceProviderName", PROVIDER_NAME).add("ServiceProviderIcon", picture(PROVIDER)).close("ServiceProviderInfo");
            default:
                break;
        }
        // The identity SDK's calls about the user's own devices and transactions.
        if (!bound(p, device)) {
            return Xml.error(a, 698, "This device is not bound to the user");
        }
        switch (a) {
            case "ListTransaction":
                Xml.Reply list = Xml.ok(a);
                for (Transaction each : transactions.values()) {
                    if (!each.closed && each.profile.equals(user)) {
                        transactionInfo(list, "TransactionInfo", each);
                    }
                }
                return list;
            case "ListSponsorship":
                Xml.Reply sponsored = Xml.ok(a);
                sponsorships.forEach((id, s) -> {
                    if (s[0].equals(user) && owner.vault().codeProfile(s[1]) != null) {
                        sponsored.open("SponsorshipTransactionInfo").add("SponsorshipTransactionID", id).add("ServiceProviderIID", PROVIDER)
                                .add("ServiceProviderName", PROVIDER_NAME).add("TransactionDescription", "Add a device")
                                .add("IsPINRequired", true).close("SponsorshipTransactionInfo");
                    }
                });
                return sponsored;
            case "InitTransaction":
                String id = r.get("ServiceProviderTransactionID");
                if (id == null) {
                    return Xml.error(a, 655, "A transaction id is required");
                }
                if (t != null && !t.closed && !t.profile.equals(user)) {
                    return Xml.error(a, 657, "The transaction is for another user");
                }
                if (t == null || t.closed) {
                    String provider = r.get("ServiceProviderIID");
                    t = new Transaction(id, user, "sdk", provider != null ? provider : PROVIDER, "Transaction " + id);
                    transactions.put(id, t);
                }
                return transactionInfo(Xml.ok(a), "TransactionInfo", t);
            case "ListDevices":
                Xml.Reply devices = Xml.ok(a);
                p.devices.forEach((each, b) -> {
                    String[] info = deviceInfo(each);
                    devices.open("DeviceInfo").add("DeviceIdentifier", each).add("DeviceMake", info[0]).add("DeviceModel", info[1])
                            .add("DeviceOSVersion", info[2]).add("ActivationDate", Xml.date(b.activated)).add("LastUsed", Xml.date(b.lastUsed))
                            .add("IsDeviceBlocked", b.blocked).close("DeviceInfo");
                });
                return devices;
            case "UpdateDeviceInfo":
                Binding target = p.devices.get(r.get("BlockedDeviceIdentifier"));
                if (target == null) {
                    return Xml.error(a, 699, "Unknown device");
                }
                target.blocked = "true".equalsIgnoreCase(r.get("BlockedIndicator"));
                return Xml.ok(a);
            case "SponsorDeviceForProfile":
                String newCode = owner.vault().issueDeviceCode(user);
                if (newCode == null) {
                    return Xml.error(a, 10005, "The user has no vault");
                }
                sponsorships.put("S" + (sponsorships.size() + 1), new String[] {user, newCode});
                // The QRCode field holds picture(newCode), a grid of squares with one row per byte
                // of the code. It is not a QR symbol, so a QR scanner cannot read it.
                return Xml.ok(a).add("Token", newCode).add("QRCode", picture(newCode));
            case "RefreshKeys":
                p.offlineKey = key();
                return Xml.ok(a).add("SharedSecret", p.offlineKey);
            default:
                return Xml.error(a, 1, "Unknown call " + a);
        }
    }

    private Xml.Reply enroll(Xml.Request r, String user, String device) {
        String a = r.action;
        String pin = r.get("Pin");
        if (user == null || device == null || pin == null) {
            return Xml.error(a, 1, "A user, a device and a PIN are required");
        }
        // The client writes a missing sponsorship token as the text "null".
        String code = r.get("EnrollData", "Value");
        if (code != null && !"null".equals(code) && !user.equals(owner.vault().codeProfile(code))) {
            return Xml.error(a, 242, "Unknown device code");
        }
        Profile p = profiles.computeIfAbsent(user, Profile::new);
        p.pin = pin;
        noteFactors(r, p);
        p.devices.put(device, new Binding(StandIns.now()));
        p.offlineKey = key();
        return Xml.ok(a).add("SharedSecret", p.offlineKey);
    }

    private Xml.Reply verify(Xml.Request r, Transaction t, String user, Profile p, String device) {
        String a = r.action;
        Xml.Reply refused = refuse(a, t, user, p, device);
        if (refused != null) {
            return refused;
        }
        if (!matches(p, r)) {
            return Xml.ok(a).add("Verified", false);
        }
        t.closed = true;
        if (t.onVerified != null) {
            t.onVerified.run();
        }
        Xml.Reply reply = Xml.ok(a).add("Verified", true);
        if ("update".equals(t.kind)) {
            t.token = key();
            policy(reply.add("TransactionReturnType", "OTP").add("AuthenticationCode", t.token));
        }
        return reply;
    }

    private Xml.Reply update(Xml.Request r, Transaction t, String user, String device) {
        String a = r.action;
        String pin = r.get("Pin");
        if (t == null || !"update".equals(t.kind) || t.token == null || !t.token.equals(r.get("Token"))) {
            return Xml.error(a, 656, "The update token is not valid");
        }
        if (!t.profile.equals(user)) {
            return Xml.error(a, 657, "The transaction is for another user");
        }
        Profile p = profiles.get(user);
        if (!bound(p, device)) {
            return Xml.error(a, 698, "This device is not bound to the user");
        }
        if (pin == null) {
            return Xml.error(a, 1, "A PIN is required");
        }
        p.pin = pin;
        noteFactors(r, p);
        t.token = null;
        return Xml.ok(a);
    }

    /** Why a transaction can't be used by this user on this device, or null when it can. */
    private static Xml.Reply refuse(String a, Transaction t, String user, Profile p, String device) {
        if (t == null || t.closed) {
            return Xml.error(a, 655, "Unknown transaction");
        }
        if (!t.profile.equals(user)) {
            return Xml.error(a, 657, "The transaction is for another user");
        }
        if (!bound(p, device)) {
            return Xml.error(a, 698, "This device is not bound to the user");
        }
        return null;
    }

    private static boolean bound(Profile p, String device) {
        Binding b = p == null || device == null ? null : p.devices.get(device);
        return b != null && !b.blocked;
    }

    /** The PIN matches, and so does every secret answer given for a question the user enrolled. */
    private static boolean matches(Profile p, Xml.Request r) {
        if (p == null || p.pin == null || !p.pin.equals(r.get("Pin"))) {
            return false;
        }
        for (Map.Entry<String, String> answer : answers(r).entrySet()) {
            String enrolled = p.answers.get(answer.getKey());
            if (enrolled != null && !enrolled.equalsIgnoreCase(answer.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static void noteFactors(Xml.Request r, Profile p) {
        p.factors.clear();
        p.answers.clear();
        if (data(r, "Face") != null || data(r, "FaceData") != null) {
            p.factors.add("face");
        }
        if (data(r, "Palm") != null || data(r, "PalmData") != null) {
            p.factors.add("palm");
        }
        if (wav(data(r, "Voice")) || wav(data(r, "VoiceData"))) {
            p.factors.add("voice");
        }
        if (r.get("Latitude") != null) {
            p.factors.add("location");
        }
        p.answers.putAll(answers(r));
        if (!p.answers.isEmpty()) {
            p.factors.add("script");
        }
    }

    /** Secret answers of the request's script results, by question id. */
    private static Map<String, String> answers(Xml.Request r) {
        Map<String, String> answers = new HashMap<>();
        for (String item : Xml.findAll(Xml.find(r.xml, "CaptureScriptResults"), "DataItem")) {
            String id = Xml.find(item, "Identifier");
            byte[] answer = r.data(Xml.find(item, "Data"));
            if (id != null && answer != null && !Set.of("image", "audio", "video").contains(id)) {
                answers.put(Xml.unescape(id), new String(answer, StandardCharsets.UTF_8).trim());
            }
        }
        return answers;
    }

    /** The first non-empty binary data held by an element of this name. */
    private static byte[] data(Xml.Request r, String name) {
        for (String element : r.all(name)) {
            byte[] data = r.data(element);
            if (data != null && data.length > 0) {
                return data;
            }
        }
        return null;
    }

    /** A WAV file as the client writes it: RIFF, WAVE, then the "fmt " chunk. */
    private static boolean wav(byte[] sound) {
        String head = sound == null || sound.length < 16 ? "" : new String(sound, 0, 16, StandardCharsets.ISO_8859_1);
        return head.startsWith("RIFF") && head.endsWith("WAVEfmt ");
    }

    private static boolean jpeg(byte[] image) {
        return image != null && image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
    }

    /** The enrollment/verification policy: PIN always, the other factors as the setting asks. */
    private Xml.Reply policy(Xml.Reply reply) {
        Set<String> factors = owner.factors();
        reply.add("IsPINRequired", true);
        if (factors.contains("face")) {
            reply.add("IsFaceRequired", true);
        }
        if (factors.contains("voice")) {
            reply.add("IsVoiceRequired", true).add("EnrollmentUtterance", UTTERANCE);
        }
        if (factors.contains("palm")) {
            reply.add("IsPalmRequired", true);
        }
        if (factors.contains("location")) {
            reply.add("IsGPSCoordinatesRequired", true);
        }
        if (factors.contains("script")) {
            reply.add("CaptureScript", SCRIPT);
        }
        return reply;
    }

    private Xml.Reply transactionInfo(Xml.Reply reply, String list, Transaction t) {
        reply.open(list).add("ServiceProviderTransactionID", t.id).add("ServiceProviderIID", t.provider)
                .add("ServiceProviderName", PROVIDER_NAME).add("ServiceProviderUserIID", t.profile)
                .add("TransactionDescription", t.description).add("TransactionCreationTimestamp", Xml.date(t.created));
        return policy(reply).close(list);
    }

    private String key() {
        byte[] key = new byte[20];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** A small PNG showing the bits of text, one row of squares per byte (base64). */
    private static String picture(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int scale = 4;
        BufferedImage image = new BufferedImage(10 * scale, (bytes.length + 2) * scale, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int row = y / scale - 1;
                int column = x / scale - 1;
                boolean dark = row >= 0 && row < bytes.length && column >= 0 && column < 8 && (bytes[row] >> (7 - column) & 1) == 1;
                image.setRGB(x, y, dark ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
