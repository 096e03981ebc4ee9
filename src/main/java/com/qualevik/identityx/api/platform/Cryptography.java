/*
 * Provides password-based and raw-key AES-CBC encryption of byte arrays and files. The string
 * variants derive a 256-bit key with PBKDF2-HMAC-SHA1 from the seed and a fresh 16-byte salt, then
 * call the raw-key helpers, which pick a fresh random IV per message and prefix it to the
 * ciphertext. So encrypt(seed, ...) output is salt, then IV, then ciphertext, and decrypt peels
 * the parts off in the same order. The file methods use the caller's key directly and write or
 * read the IV as the first 16 bytes of the encrypted file. test() runs one string through encrypt
 * and decrypt.
 */
package com.qualevik.identityx.api.platform;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {
    static IvParameterSpec iv = new IvParameterSpec(new SecureRandom().generateSeed(16));

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Both lengths are also the offsets decrypt uses to split its input, so changing either breaks
     * data written before.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    /**
     * PBKDF2 iteration count; it must stay the same for decrypt to rebuild the key that encrypt
     * used.
     */
    private static final int KEY_ITERATIONS = 10000;

    public static byte[] encrypt(String seed, byte[] cleartext) throws Exception {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        byte[] rawKey = getKey(seed.toCharArray(), salt);
        byte[] encrypted = encrypt(rawKey, cleartext);
        // Example: 5 bytes of cleartext pad to one 16-byte block, giving 16 IV bytes plus 16
        // cipher bytes, and with the 16-byte salt in front the result is 48 bytes.
        byte[] out = new byte[salt.length + encrypted.length];
        System.arraycopy(salt, 0, out, 0, salt.length);
        System.arraycopy(encrypted, 0, out, salt.length, encrypted.length);
        return out;
    }

    public static byte[] decrypt(String seed, byte[] encrypted) throws Exception {
        // Rejects input shorter than the salt; the IV length is checked again in the raw-key
        // decrypt.
        if (encrypted.length < SALT_LENGTH) {
            throw new IllegalArgumentException("Encrypted data too short");
        }
        byte[] salt = Arrays.copyOfRange(encrypted, 0, SALT_LENGTH);
        byte[] rawKey = getKey(seed.toCharArray(), salt);
        return decrypt(rawKey, Arrays.copyOfRange(encrypted, SALT_LENGTH, encrypted.length));
    }

    private static byte[] getKey(char[] seed, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 256 bits of derived key select AES-256 in the SecretKeySpec built from it.
        PBEKeySpec spec = new PBEKeySpec(seed, salt, KEY_ITERATIONS, 256);
        byte[] raw = factory.generateSecret(spec).getEncoded();
        // Clears the copy of the password held by the spec once the key is derived.
        spec.clearPassword();
        return raw;
    }

    private static IvParameterSpec newIv() {
        byte[] ivBytes = new byte[IV_LENGTH];
        RANDOM.nextBytes(ivBytes);
        return new IvParameterSpec(ivBytes);
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // A new random IV per call means the same key and cleartext give different output each
        // time; the IV is returned with the ciphertext because decryption needs it.
        IvParameterSpec ivSpec = newIv();
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(clear);
        byte[] ivBytes = ivSpec.getIV();
        byte[] out = new byte[ivBytes.length + encrypted.length];
        System.arraycopy(ivBytes, 0, out, 0, ivBytes.length);
        System.arraycopy(encrypted, 0, out, ivBytes.length, encrypted.length);
        return out;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {

        if (encrypted.length < IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted data too short");
        }
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(encrypted, 0, IV_LENGTH));
        // Decrypts only the bytes after the IV; a wrong key or corrupted data usually surfaces as
        // a padding exception from doFinal.
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    }

    /**
     * The key length must be 16, 24 or 32 bytes for AES; the output file gets the 16-byte IV
     * followed by the ciphertext.
     */
    public static void encryptFile(byte[] key, String infile, String outfile) throws Exception {

        int b;
        FileInputStream fis = new FileInputStream(new File(infile));
        File file = new File(outfile);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(file);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        IvParameterSpec ivSpec = newIv();
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        fos.write(ivSpec.getIV());
        CipherInputStream cis = new CipherInputStream(fis, cipher);

        try {
            // CipherInputStream encrypts as it is read, and its last reads return the padded final
            // block.
            while ((b = cis.read()) != -1) {
                fos.write(b);
                fos.flush();
            }
        } finally {
            cis.close();
            fos.close();
        }
    }

    public static void decryptFile(byte[] key, String infile, String outfile) throws Exception {

        int b;
        FileInputStream fis = new FileInputStream(new File(infile));
        File file = new File(outfile);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(file);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        byte[] ivBytes = new byte[IV_LENGTH];
        // readFully throws if the file is shorter than the IV; the rest of the stream is then the
        // ciphertext.
        new DataInputStream(fis).readFully(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
        CipherInputStream cis = new CipherInputStream(fis, cipher);

        try {
            while ((b = cis.read()) != -1) {
                fos.write(b);
                fos.flush();
            }
        } finally {
            cis.close();
            fos.close();
        }
    }

	/**
	 * Test the encryption and decryption
	 *
	 * @param clear The text to encrypt and decrypt
	 * @return The text after the round trip
	 * @throws Exception        if encryption or decryption failed
	 */
	public static String test(String clear) throws Exception {
		String seed = "this is a key";
		byte[] encryptedData = Cryptography.encrypt(seed, clear.getBytes());
		byte[] decryptedData = Cryptography.decrypt(seed, encryptedData);
		return new String(decryptedData);
	}

}
