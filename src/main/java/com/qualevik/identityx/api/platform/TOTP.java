package com.qualevik.identityx.api.platform;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates time-based one-time codes: HMAC-SHA1 over a counter derived from the clock, truncated
 * to a decimal string. A code is valid for one periodX window.
 */
public class TOTP {
	// These are used to calculate the check-sum digit.
	private final static int[] doubleDigits = 
    		{ 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

    /**
     * Indexed by codeDigits, so codeDigits must be 0..8. A larger value throws
     * ArrayIndexOutOfBoundsException in generateHotp.
     */
    private	final static int[] DIGITS_POWER = 
    		{ 1,10,100,1000,10000,100000,1000000,10000000,100000000 };
    
    private class HotpRet {
    	String otp;
    	int secondsLeftUntilInvalid;
    }
    
    private class MovingFactorRet {
    	long movingFactor;
    	int secondsLeftUntilInvalid;
    }
    
  private boolean addChecksum;
  private int truncationOffset;
  private int codeDigits;
  private long secondsT0;
  private long periodX;
  
  public TOTP() {
	  // Defaults are 6 digits and no check digit. A truncation offset of -1 selects the offset
	  // from the last hash byte.
	  setHotpParams(6, false, -1);
	  // The counter counts 30-second steps from T0 = 0, the Unix epoch.
	  setTotpParams(0, 30);
  }

  private HotpRet res = null;
  /**
   * With a non-null pin the key is SHA-256(pin) followed by the secret. Any exception is swallowed
   * and res keeps its previous value.
   */
  public void generate(String pin, byte[] secret) {
	try {
		res = generateTOTP( (pin!=null) ? secretFromPinAndSecret(pin, secret) : secret );
	} catch (Exception e) {
	}
  }
  
  /**
   * Null until a generate call has succeeded.
   */
  public String getOTP() {
	  return (res!=null) ? res.otp : null;
  }
  
  public int getTTL() {
	  return (res!=null) ? res.secondsLeftUntilInvalid : 0;
  }
  
  private void setHotpParams(int nbDigits, boolean withChecksum, int truncOff) {
	  codeDigits = nbDigits;
	  addChecksum = withChecksum;
	  truncationOffset = truncOff;
  }
  
  private void setTotpParams(long t0, long x) {
	  secondsT0 = t0;
	  periodX = x;
  }
  
  private TOTP.HotpRet generateTOTP(byte[] key) throws Exception {
	TOTP.MovingFactorRet mfRet = calcTOTPmovingFactor();
	TOTP.HotpRet retv = new TOTP.HotpRet();
    retv.otp = generateHotp(key, mfRet.movingFactor);
    retv.secondsLeftUntilInvalid = mfRet.secondsLeftUntilInvalid;
    return retv;
  }

  /**
   * Luhn-style check digit. Starting from the rightmost digit, every other digit is replaced by
   * the digit sum of its double. Example: num 12, digits 2: 2 doubles to 4, 1 stays, total 5,
   * result 10 - 5 = 5. A total that is a multiple of 10 yields 0.
   */
  private static int calcChecksum(long num, int digits) {
    boolean doubleDigit = true;
    int total = 0;
    while (0 < digits--) {
      int digit = (int) (num % 10);
      num /= 10;
      if (doubleDigit) {
        digit = doubleDigits[digit];
      }
      total += digit;
      doubleDigit = !doubleDigit;
    }
    int result = total % 10;
    if (result > 0) {
      result = 10 - result;
    }
    return result;
  }

  public static byte[] hmac_sha1(byte[] keyBytes, byte[] text) throws Exception {
		SecretKeySpec sk = new SecretKeySpec(keyBytes, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(sk);
		return mac.doFinal(text);
  }
  
  public String generateHotp(byte[] secret, long movingFactor) throws Exception {
	    // We will use a length that is only as big as the modulus, plus one
	    // in case we need to add a check digit
	    int digits = addChecksum ? (codeDigits + 1) : codeDigits;

	    // Converts the counter to an 8-byte big-endian byte string
	    byte[] text = new byte[8];
	    // Counter 1 becomes bytes 00 00 00 00 00 00 00 01, most significant byte first.
	    for (int i = text.length - 1; i >= 0; i--) {
	      text[i] = (byte) (movingFactor & 0xff);
	      movingFactor >>= 8;
	    }

	    // Calls cryptographic hash
	    byte[] hash = hmac_sha1(secret, text);

	    // Extract the 4 bits number of the 4 LSB bits (1111 = 0xf) 
	    // of the hashed code to obtain the offset. This value is 
	    // between 0 and 15.
	    int offset = hash[hash.length - 1] & 0xf;

	    // A fixed offset is used only if four bytes remain after it. SHA-1 gives 20 bytes, so only
	    // 0..15 is accepted and any other value keeps the dynamic offset.
	    if ((0 <= truncationOffset) && 
	                (truncationOffset < (hash.length - 4))) {
	      offset = truncationOffset;
	    }

	    // extracts four bytes from this offset, subject to max length
	    // of the hash value
	    // eliminates the most significant bit (MSB) to avoid any
	    // problem between different signed binary number
	    // representations.
	    // This is carried out by masking the first byte with 0x7f
	    // (31 bits set to one).
	    int binary =
	        ((hash[offset] & 0x7f) << 24) |
	        ((hash[offset + 1] & 0xff) << 16) |
	        ((hash[offset + 2] & 0xff) << 8) |
	        (hash[offset + 3] & 0xff);
	    
	    // Divide-Mod here convert a binary x-bit value to a y-digit string
	    // (decimal value under base 10) 
	    int otp = binary % DIGITS_POWER[codeDigits];
	    // The check digit is computed over the already truncated code, with leading zeros counted
	    // as digits. With 8 digits the largest value is 999999990, which still fits in an int.
	    if (addChecksum) {
	      otp = (otp * 10) + calcChecksum(otp, codeDigits);
	    }
	    
	    // Example: otp 4321 with 6 digits becomes "004321".
	    return leadingZeroString(otp, digits);
  }

  /**
   * Pads on the left with zeros. A string already longer than digits is returned unchanged.
   */
  private String leadingZeroString(int otp, int digits) {
	    String otpString = Integer.toString(otp);
	    if (otpString.length() != digits) {
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < digits - otpString.length(); i++) {
	          sb.append('0');
	        }
	        sb.append(otpString);
	        otpString = sb.toString();
	      }
	    return otpString;
	  }
  
  public long secondsFrom1970ToNow() {
	  return System.currentTimeMillis() / 1000;
  }
  
  private MovingFactorRet calcTOTPmovingFactor() {
	  return calcTOTPmovingFactor(secondsFrom1970ToNow());
  }
  
  /**
   * Example: 95 s after T0 with a 30 s period gives counter 3 and 30 - (95 - 90) = 25 seconds
   * left. After T0 the result is always 1..periodX. Before T0 the division truncates toward zero,
   * so -5 s gives counter 0 and 35 seconds left.
   */
  private MovingFactorRet calcTOTPmovingFactor(long secondsSince1970) {
	  MovingFactorRet mfRet = new MovingFactorRet();
	  long secondsSinceT0 = secondsSince1970 - secondsT0;
	  mfRet.movingFactor = secondsSinceT0/periodX;
	  long secsInMf = mfRet.movingFactor * periodX;
	  mfRet.secondsLeftUntilInvalid = (int)(periodX-(secondsSinceT0-secsInMf));
	  return mfRet;
  }
  
  public HotpRet generateTOTPfromSeconds(byte[] key, long secondsSince1970) throws Exception {
	MovingFactorRet mfRet = calcTOTPmovingFactor(secondsSince1970);
	HotpRet retv = new HotpRet();
    retv.otp = generateHotp(key, mfRet.movingFactor);
    retv.secondsLeftUntilInvalid = mfRet.secondsLeftUntilInvalid;
    return retv;
  }
 
  /**
   * Returns the 32-byte SHA-256 digest of the UTF-8 pin followed by oldSecret. Any failure, such
   * as a null argument, returns an empty array.
   */
  public static byte[] secretFromPinAndSecret(String pin, byte[] oldSecret) {
	  byte[] newsecret = new byte[0];
	  try {
		  MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		  sha256.update(pin.getBytes("UTF-8"));
		  byte[] hash = sha256.digest();
		  newsecret = new byte[hash.length+oldSecret.length];
		  System.arraycopy(hash,0,newsecret,0,hash.length);
		  System.arraycopy(oldSecret,0,newsecret,hash.length,oldSecret.length);
	  } catch (Exception e) {
	  }
	  return newsecret;
  }
}
