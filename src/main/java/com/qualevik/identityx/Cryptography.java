/*
 * Encrypts and decrypts whole files with AES in CBC mode, storing a 16-byte IV ahead of the
 * ciphertext, and computes Base64 MD5 digests of files and byte arrays. encrypt and decrypt both
 * open their streams, set up the cipher, and hand copying to writeCipherData. writeCipherData
 * checks the inherited cancel flag on every buffer and reports progress to the optional listener.
 * A UserCancelTransferException is rethrown to the caller. Other exceptions are logged and make
 * the method return an empty hash string.
 */
package com.qualevik.identityx;

import android.util.Base64;

import com.qualevik.identityx.api.util.Log;
import com.qualevik.vaultx.api.VaultTransferListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography extends CancelEnabled{

	/**
	 * The AES key is passed straight to SecretKeySpec, so its length must be one AES accepts (16,
	 * 24 or 32 bytes).
	 */
	private byte[] key = null;
	private static final int BUFFER_SIZE = 1024;
	private static final int IV_SIZE = 16;
	/**
	 * The listener may be null; writeCipherData then skips progress reporting.
	 */
	private VaultTransferListener listener = null;
	
	public Cryptography(byte[] key, VaultTransferListener listener) {
		this.key = key;
		this.listener=listener;
	}

	public static String md5(byte[] bytes) {
		String md5 = ""; 
		// Any exception is swallowed here and the empty string is returned.
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			md5 = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);			
		} catch (Exception e) {
		}
		return md5;
	}
	
	public static String getHexString(byte[] b) {
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i < b.length; i++) {
    	  // OR-ing with 0x100 forces three hex digits so substring(1) keeps two with a leading
    	  // zero: 0x0A becomes 0x10A, "10a", then "0a".
    	  buffer.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
      }
      return buffer.toString();
  }	
	
	public static String md5(File file) throws IOException{
		String hashString = "";
	    byte[] buffer = new byte[BUFFER_SIZE];
	    BufferedInputStream fis = null;
	    
	    try {
	    	fis = new BufferedInputStream(new FileInputStream(file));
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    int numRead = 0;
			
			do {
				   // A read of 0 bytes adds nothing, and the loop ends only at -1 (end of stream).
				   numRead = fis.read(buffer);
				   if (numRead > 0)
					   digest.update(buffer, 0, numRead);
			    } while (numRead != -1);
			
			hashString = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);			
		} catch (Exception e) {
			// On failure the error is logged and the empty hashString is returned.
			Log.error("MD5: "+e.getLocalizedMessage());	
		} finally {
			if (fis != null)
				fis.close();
		}
		
	    return hashString;
	}

	// Encrypt the input file into the output file, prefixed with the random IV
	// File names can have a relative or absolute path however directories
	// within the path must already exist because they are not created
	public String encrypt(String inFilename, String outFilename) throws Exception, UserCancelTransferException {		
		FileInputStream in = null;
		FileOutputStream out = null;
		String hashString = "";		
		
		try {
			// The output name is split with FileUtils.parsePath/parseName, which drop any prefix
			// up to ':'; decrypt uses its names as given.
			File outFile = new File(new File(FileUtils.parsePath(outFilename)),FileUtils.parseName(outFilename));

			if (!outFile.exists())
				outFile.createNewFile();

			File inFile = new File(new File(FileUtils.parsePath(inFilename)),FileUtils.parseName(inFilename));
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			
			// Create the cipher
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			SecureRandom generator = new SecureRandom();
			byte[] iv = generator.generateSeed(IV_SIZE);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			CipherInputStream cinput = new CipherInputStream(in, cipher);
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The digest wraps the output before the IV is written, so the returned hash covers
			// the IV plus the ciphertext, i.e. the whole output file.
			DigestOutputStream dout = new DigestOutputStream(out, md);
			dout.write(iv, 0, iv.length);
			
			 // Encrypt the data
			long inputSize = inFile.length();
			// The input file length is the progress denominator, and 2 is passed through unchanged
			// as the operation code for the listener.
			writeCipherData(cinput, dout, inputSize, 2);
			hashString = Base64.encodeToString(dout.getMessageDigest().digest(), Base64.NO_WRAP);
		} catch (UserCancelTransferException e) {
			throw e;
		} catch (Exception e) {
			Log.error("Encrypt: "+e.getLocalizedMessage());
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}

		return hashString;
	}
	
	/**
	 * Copies the cipher stream to the output stream, reporting progress
	 * to the listener and stopping when the user cancels the transfer.
	 * 
	 * @param cinput
	 * @param dout
	 * @param streamSize
	 * @param vaultOperation
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	private void writeCipherData(CipherInputStream cinput, OutputStream dout,
			long streamSize, int vaultOperation) throws IOException,
			NoSuchAlgorithmException, UserCancelTransferException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int numRead = 0;
		// This is a running int total, so it holds the number of plaintext or ciphertext bytes
		// written so far.
		int bytesWritten = 0;
		// The cancel check runs after each read and before that buffer is written, so a cancelled
		// transfer leaves a partly written output file.
		while ((numRead = cinput.read(buffer)) != -1) {
			//Check to see if the user cancelled
			if (isCancelTransferRequested()) {
				throw new UserCancelTransferException();
			}
			
			bytesWritten = bytesWritten + numRead;
			dout.write(buffer, 0, numRead);
			
			if (this.listener!=null) {
				//only report progress when the bytes written are a multiple of 100
				if (bytesWritten%100==0) {
					double fractionComplete = ((double)bytesWritten / (double)streamSize);
					//only report progress below 100%
					if (fractionComplete < 1) {
						// The fraction is capped below 1 by the check above, so the listener never
						// gets a 100% call from here.
						listener.vaultTransferProgress(vaultOperation, fractionComplete);
					}
				}
			}


		}
		
		dout.flush();		
	}

	
	// Decrypt the input file into the output file
	public String decrypt(String inFilename, String outFilename) throws IOException, UserCancelTransferException {		
		FileInputStream in = null;
		FileOutputStream out = null;
		String hashString = "";
		
		try {
			File outFile = new File(outFilename);
			if (!outFile.exists())
				outFile.createNewFile();
			File inFile = new File(inFilename);
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);

		    byte[] iv = new byte[IV_SIZE];
		    int numberRead = 0;
		    // The first 16 bytes must be the IV written by encrypt. Reading them here leaves the
		    // cipher stream positioned at the ciphertext.
		    numberRead = in.read(iv, 0, iv.length);
		    if (numberRead != iv.length)
		    	throw new Exception("No IV");

			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			// Decrypt the data
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		    CipherInputStream cinput = new CipherInputStream(in, cipher);				
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    DigestOutputStream dout = new DigestOutputStream(out, md);
		    long inputSize = inFile.length();
		    // inputSize includes the 16 IV bytes, and 3 is passed through unchanged as the
		    // operation code.
		    writeCipherData(cinput, dout, inputSize, 3);
			// The digest is taken over the decrypted bytes, so it differs from the hash encrypt
			// returned for the same file.
			hashString = Base64.encodeToString(md.digest(), Base64.NO_WRAP);			
		} catch (UserCancelTransferException e) {
			throw e;
		} catch (Exception e) {
			Log.error("Decrypt: "+e.getLocalizedMessage());
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}

		return hashString;
	}
	
	
	public static void testFileEncryption(String filepath) throws Exception {
		SecureRandom generator = new SecureRandom();
		// A fresh 32-byte key suits AES-256. The encrypt and decrypt hashes are then logged next
		// to independent file hashes for comparison.
		byte[] key = generator.generateSeed(32);

		Cryptography cryptography = new Cryptography(key, null);
		String filename = "/mnt/sdcard/Devices.txt";
		String encryptedHash = cryptography.encrypt(filename, filename + ".enc");
		String decryptedHash = cryptography.decrypt(filename + ".enc", filename + ".dec");
		
		Log.debug("MD5: "+encryptedHash+", "+Cryptography.md5(new File(filename+".enc")));
		Log.debug("MD5: "+decryptedHash+", "+Cryptography.md5(new File(filename+".dec")));
	}
}
