/*
 * Part of the stand-in server (see StandIns): the key manager's certificate authority. It reads a
 * DER PKCS#10 request, checks its signature and issues a DER X.509 v3 certificate for the
 * request's public key and subject, signed (SHA256withRSA) with this run's own RSA key. JDK only:
 * a small DER reader and writer stand in for sun.security.x509, which Java 17 does not export.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Ca {

    private static final long DAY = 24L * 3600 * 1000;
    private static final Map<String, String> SIGNATURES = Map.of(
            "1.2.840.113549.1.1.4", "MD5withRSA",
            "1.2.840.113549.1.1.5", "SHA1withRSA",
            "1.2.840.113549.1.1.14", "SHA224withRSA",
            "1.2.840.113549.1.1.11", "SHA256withRSA",
            "1.2.840.113549.1.1.12", "SHA384withRSA",
            "1.2.840.113549.1.1.13", "SHA512withRSA");

    private final KeyPair key;
    private final SecureRandom random = new SecureRandom();

    /**
     * The signing key is made anew each time a Ca is built, so certificates from different runs
     * have different issuer keys. A standing certificate authority keeps one key across runs.
     */
    Ca() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    /** Issues a certificate for a DER PKCS#10 request; throws when it is malformed or its signature fails. */
    byte[] issue(byte[] csr) throws GeneralSecurityException {
        List<Der> request = Der.at(csr, 0).children();
        List<Der> info = request.get(0).children();
        byte[] subject = info.get(1).encoded();
        byte[] publicKeyInfo = info.get(2).encoded();
        String algorithm = SIGNATURES.get(oidName(request.get(1).children().get(0).content()));
        if (algorithm == null) {
            throw new GeneralSecurityException("Unsupported signature algorithm");
        }
        PublicKey requester = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyInfo));
        Signature check = Signature.getInstance(algorithm);
        check.initVerify(requester);
        check.update(request.get(0).encoded());
        byte[] bits = request.get(2).content();
        if (!check.verify(Arrays.copyOfRange(bits, 1, bits.length))) {
            throw new SignatureException("The request's signature does not verify");
        }

        long now = StandIns.now();
        byte[] algorithmId = tlv(0x30, tlv(0x06, oid("1.2.840.113549.1.1.11")), tlv(0x05));
        byte[] issuer = tlv(0x30, tlv(0x31, tlv(0x30, tlv(0x06, oid("2.5.4.3")),
                tlv(0x0c, "Stand-in CA".getBytes(StandardCharsets.UTF_8)))));
        byte[] tbs = tlv(0x30,
                tlv(0xa0, tlv(0x02, new byte[] {2})),
                tlv(0x02, new BigInteger(63, random).add(BigInteger.ONE).toByteArray()),
                algorithmId,
                issuer,
                tlv(0x30, time(now - DAY), time(now + 3650 * DAY)),
                subject,
                publicKeyInfo);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        return tlv(0x30, tbs, algorithmId, tlv(0x03, bitString));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            int shift = 63 - Long.numberOfLeadingZeros(arc | 1);
            for (int s = shift / 7 * 7; s > 0; s -= 7) {
                out.write((int) (0x80 | (arc >> s) & 0x7f));
            }
            out.write((int) (arc & 0x7f));
        }
        return out.toByteArray();
    }

    static String oidName(byte[] oid) {
        int first = oid[0] & 0xff;
        int top = Math.min(2, first / 40);
        StringBuilder name = new StringBuilder().append(top).append('.').append(first - 40 * top);
        long arc = 0;
        for (int i = 1; i < oid.length; i++) {
            arc = arc << 7 | (oid[i] & 0x7f);
            if ((oid[i] & 0x80) == 0) {
                name.append('.').append(arc);
                arc = 0;
            }
        }
        return name.toString();
    }

    /** One DER element: tag, length and the contents given, joined. */
    static byte[] tlv(int tag, byte[]... contents) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] c : contents) {
            value.writeBytes(c);
        }
        int length = value.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }

    /** A DER element read in place from a byte array. */
    private static final class Der {
        private final byte[] bytes;
        private final int start;
        private final int header;
        private final int length;

        private Der(byte[] bytes, int start, int header, int length) {
            this.bytes = bytes;
            this.start = start;
            this.header = header;
            this.length = length;
        }

        static Der at(byte[] bytes, int offset) {
            int length = bytes[offset + 1] & 0xff;
            int header = 2;
            if (length >= 0x80) {
                int count = length & 0x7f;
                if (count == 0 || count > 3) {
                    throw new IllegalArgumentException("Unsupported DER length");
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = length << 8 | (bytes[offset + 2 + i] & 0xff);
                }
                header += count;
            }
            if (offset + header + length > bytes.length) {
                throw new IllegalArgumentException("Truncated DER");
            }
            return new Der(bytes, offset, header, length);
        }

        byte[] encoded() {
            return Arrays.copyOfRange(bytes, start, start + header + length);
        }

        byte[] content() {
            return Arrays.copyOfRange(bytes, start + header, start + header + length);
        }

        List<Der> children() {
            List<Der> children = new ArrayList<>();
            for (int p = start + header; p < start + header + length; ) {
                Der child = at(bytes, p);
                children.add(child);
                p += child.header + child.length;
            }
            return children;
        }
    }
}
