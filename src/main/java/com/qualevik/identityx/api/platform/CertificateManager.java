package com.qualevik.identityx.api.platform;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class CertificateManager {
    private static final String KEYSTORE_LEGACY = "daon.p12.keystore";
    private static final String ALIAS = "daon.p12";
    private static byte[] p12 = null;
    private static PrivateKey priv = null;
    private static KeyManager[] keymanagers = null;

    /**
     * Gets the Key Managers for the current certificate. Used for mutual SSL authentication
     * @return An array of KeyManagers
     * @throws Exception if there was a problem getting the KeyManagers
     */
    public static KeyManager[] getKeyManagers() throws Exception {
        if (keymanagers == null) {
            char[] password = Device.getDeviceLockedUniqueID().toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            if (p12 != null) {
                ks.load(new ByteArrayInputStream(p12), password);
            } else {
                ks.load(null);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            try {
                kmf.init(ks, password);
            } catch (Exception e) {
                Log.d("IdentityX", "CertificateManager getKeyManagers  Exp = " + e.getMessage());
            }
            keymanagers = kmf.getKeyManagers();
        }
        return keymanagers;
    }

    private static String getName(String server, String user) {
        String name = ALIAS;
        try {
            URL u = new URL(server);
            if (user != null) {
                name = u.getHost() + user;
            } else {
                name = u.getHost();
            }
        } catch (Exception e) {
        }
        return name;
    }

    private static KeyStore loadKeyStore(Context ctx, String filename, char[] password) {
        KeyStore keyStore;
        try {
            FileInputStream fis = ctx.openFileInput(filename);
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(fis, password);
            Log.d("IdentityX", "Certificate: Store: " + filename);
        } catch (Exception e) {
            keyStore = null; // It is reasonable that the file may not exist
            Log.d("IdentityX", "loadKeyStore: " + filename + ": " + e.getMessage());
        }
        return keyStore;
    }

    public static boolean loadCertificate(KeyStore ks, String alias, char[] password) {
        boolean loaded = false;
        if (ks != null) {
            try {
                Key key = ks.getKey(alias, password);
                if (key != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ks.store(bos, password);
                    p12 = bos.toByteArray();
                    keymanagers = null;
                    loaded = (p12 != null);
                }
            } catch (Exception e) {
                Log.d("IdentityX", "loadCertificate: " + e.getMessage());
            }
        }
        return loaded;
    }

    /**
     * Removes the current certificate
     *
     * @param context An instance of the current application context (Context)
     * @param userId  The user the certificate belongs to, or null
     * @param server  The URL of the IdentityX server used to get the certificate
     * @param removeCertLoadedInMemory Whether the certificate loaded in memory is cleared as well
     * @return true if the certificate was removed, otherwise false
     */
    public static boolean remove(Object context, String userId, String server, boolean removeCertLoadedInMemory) {
        boolean removed = false;
        if ((server != null) && (context != null)) {
            if (removeCertLoadedInMemory) {
                p12 = null;
                keymanagers = null;
            }
            Context ctx = (Context) context;
            String name = getName(server, userId);
            removed = ctx.deleteFile(name);
        }
        return removed;
    }


    /**
     * Test if a certificate is installed (required for mobile auth)
     *
     * @param context An instance of the current application context (Context)
     * @param userId  The user the certificate belongs to, or null
     * @param server  The URL of the IdentityX server used to install the certificate to the device
     * @return True if a certificate is available otherwise false
     */
    public static boolean isInstalled(Object context, String userId, String server) {
        KeyStore keyStore;
        boolean loaded = false;
        if ((server != null) && (context != null)) {
            Context ctx = (Context) context;
            String name = getName(server, userId);
            char[] password = Device.getDeviceLockedUniqueID().toCharArray();
            boolean legacy = false;
            // Try old version first - because we need to get the version without the userId
            keyStore = loadKeyStore(ctx, KEYSTORE_LEGACY, password);
            if (keyStore == null) {
                keyStore = loadKeyStore(ctx, name, password);
                if (keyStore == null) {
                    return loaded;
                }
            } else {
                // Old version was loaded
                Log.d("IdentityX", "Certificate: Read legacy keystore");
                legacy = true;
            }
            loaded = loadCertificate(keyStore, ALIAS, password);       // legacy alias
            if (!loaded) {
                loaded = loadCertificate(keyStore, name, password);  // new alias
            }
            if (legacy) {
                // Try to convert the legacy .p12.keystore file to the new naming format
                if (rename(ctx, KEYSTORE_LEGACY, name)) {
                    Log.d("IdentityX", "Certificate: Legacy keystore converted");
                }
            }
        }
        return loaded;
    }

    private static boolean rename(Context ctx, String oldname, String newname) {
        boolean renamed = false;
        try {
            File path = ctx.getFilesDir();
            File oldFile = new File(path, oldname);
            File newFile = new File(path, newname);
            renamed = oldFile.renameTo(newFile);
        } catch (Exception e) {
        }
        return renamed;
    }

    /**
     * Called when a certificate request is approved by the server.
     * If the X509 certificate is passed in, install the certificate.
     *
     * @param context An instance of the current application context (Context)
     * @param userId  The user the certificate belongs to, or null
     * @param server  The URL of the IdentityX server issuing the certificate
     * @param encodedCertificate Base64 encoded X509 Certificate
     * @return True if the certificate was created and installed onto the device, otherwise false
     * @throws Exception if there was a problem installing the certificate
     */
    public boolean install(Object context, String userId, String server, String encodedCertificate) throws Exception {
        boolean installed = false;
        if ((server != null) && (encodedCertificate != null) && (!"".equals(encodedCertificate))) {
            byte[] der = Base64.decode(encodedCertificate);
            if (der != null) {
                Context ctx = (Context) context;
                char[] password = Device.getDeviceLockedUniqueID().toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
                String alias = getName(server, userId);
                X509Certificate chainOfOne[] = new X509Certificate[1];
                chainOfOne[0] = certificate;
                ks.setKeyEntry(alias, priv, password, chainOfOne);
                ks.store(ctx.openFileOutput(alias, Context.MODE_PRIVATE), password);
                installed = isInstalled(context, userId, server);
            }
        }
        return installed;
    }

    /**
     * Creates a certificate signing request (CSR)
     *
     * @return The DER encoded CSR
     * @throws Exception if there was a problem creating the certificate signing request
     */
    public byte[] createRequest() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        keyGen.initialize(2048, random);
        KeyPair pair = keyGen.generateKeyPair();
        priv = pair.getPrivate();
        PublicKey pub = pair.getPublic();
        return generate(priv, pub, "SHA256withRSA", "IdentityX", "Daon", "Reston", "", "");
    }

    private static byte[] generate(PrivateKey priv, PublicKey pub, String signAlg, String commonName,
                                   String orgName, String localityName, String stateProvinceName,
                                   String countryName) {
        byte[] nullParams = new byte[]{0x05, 0x00};
        byte[] version = wrapInteger(new byte[]{0});
        byte[] subject = genOidString(new byte[]{0x55, 0x04, 0x03}, commonName);
        subject = addto(subject, genOidString(new byte[]{0x55, 0x04, 0x0a}, orgName));
        subject = addto(subject, genOidString(new byte[]{0x55, 0x04, 0x07}, localityName));
        subject = addto(subject, genOidString(new byte[]{0x55, 0x04, 0x08}, stateProvinceName));
        subject = wrapSequence(addto(subject, genOidString(new byte[]{0x55, 0x04, 0x06}, countryName)));
        byte[] subjectPublicKeyInfo = pub.getEncoded();
        // no attributes
        byte[] attributes = genAttributes();
        // the part that gets signed
        byte[] certificationRequestInfo = addto(version, subject);
        certificationRequestInfo =
                wrapSequence(
                        addto(
                                addto(
                                        certificationRequestInfo,
                                        subjectPublicKeyInfo),
                                attributes));
        byte[] signoid = new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};
        if ("SHA1withRSA" == signAlg) {
            signoid = new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x05};
        }

        byte[] algInfo = addOid(new byte[0], signoid);
        algInfo = wrapSequence(addto(algInfo, nullParams));
        try {
            Signature s = Signature.getInstance(signAlg);
            s.initSign(priv);
            s.update(certificationRequestInfo);
            byte[] signatureBytes = s.sign();
            signatureBytes = wrapBitString(signatureBytes, (byte) 0);
            // assemble the PKCS#10 request

            byte[] p10 = addto(certificationRequestInfo, algInfo);
            p10 = addto(p10, signatureBytes);
            return wrapSequence(p10);
        } catch (Exception e) {
        }
        return new byte[0];
    }

    static byte[] genAttributes() {
        // make attributes
        byte[] attrib = new byte[0];
        return wrapContextSpecific(attrib);
    }

    static byte[] genOidString(byte[] oid, String str) {
        byte[] der = new byte[0];
        der = addOid(der, oid);

        return wrapSet(wrapSequence(addString(der, str)));
    }

    static byte[] addto(byte[] a, byte[] b) {
        return join(a, b, 0, b.length);
    }

    static byte[] join(byte[] a, byte[] b, int boff, int blen) {
        byte ab[] = new byte[a.length + blen];
        System.arraycopy(a, 0, ab, 0, a.length);
        System.arraycopy(b, boff, ab, a.length, blen);
        return ab;
    }

    static byte[] addString(byte[] value, String str) {
        return addto(value, wrapField(0x13, str.getBytes()));
    }

    static byte[] addOid(byte[] value, byte[] oid) {
        return addto(value, wrapField(0x06, oid));
    }

    static byte[] wrapSequence(byte[] value) {
        return wrapField(0x30, value);
    }

    static byte[] wrapSet(byte[] value) {
        return wrapField(0x31, value);
    }

    static byte[] wrapContextSpecific(byte[] value) {
        // 0xa0: context-specific, constructed, tag 0
        return wrapField(0xa0, value);
    }

    static byte[] wrapInteger(byte[] value) {
        return wrapField(0x02, value);
    }

    static byte[] wrapBitString(byte[] bits, byte unusedBits) {
        byte un_plus_bits[] = new byte[1];
        un_plus_bits[0] = unusedBits;
        un_plus_bits = addto(un_plus_bits, bits);
        return wrapField(0x03, un_plus_bits);
    }

    static byte[] wrapField(int fieldTag, byte[] value) {
        int lenlen = 0;
        byte berlen[] = new byte[3]; // DER length: short form, or long form with up to two length bytes

        if (value.length < 128) {
            lenlen = 1;
            berlen[0] = (byte) value.length;
        } else if (value.length < 256) {
            lenlen = 2;
            berlen[0] = (byte) 0x81;
            berlen[1] = (byte) value.length;
        } else {
            lenlen = 3;
            berlen[0] = (byte) 0x82;
            berlen[1] = (byte) (value.length >> 8);
            berlen[2] = (byte) (value.length & 0xff);
        }
        byte tlv[] = new byte[lenlen + 1 + value.length];
        tlv[0] = (byte) fieldTag;
        System.arraycopy(berlen, 0, tlv, 1, lenlen);
        System.arraycopy(value, 0, tlv, lenlen + 1, value.length);
        return tlv;
    }
}
