/*
 * Holds one user's captured authentication data: identifiers, PIN and duress PIN, an
 * authentication code, a location, fixed slots for face images, one palm image and voice samples,
 * video frames, and a list of factor objects. Package-private setters fill it. Face images are
 * resized to 320x240 and rotated, the palm image is resized to 640x480, and voice samples are
 * compressed before they are stored. clear() drops captured data and secrets but keeps
 * identifiers, policy, device, fraud flag and location. A location counts as valid only once both
 * coordinates have moved off the sentinel.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.api.script.IXFactor;

import java.util.Enumeration;
import java.util.Vector;

public class IXBiometrics {
    /**
     * Slot counts fix the array sizes below, so face indexes run 0..2, palm only 0 and voice 0..2.
     */
    private static final int                MAX_FACE_IMAGES     = 3;
    private static final int                IMAGE_WIDTH_FACE    = 320;
    private static final int                IMAGE_HEIGHT_FACE   = 240;

    private static final int                MAX_PALM_IMAGES     = 1;
    private static final int                IMAGE_WIDTH         = 640;
    private static final int                IMAGE_HEIGHT        = 480;

    private static final int                MAX_VOICE_SAMPLES   = 3;

    private String                          userid              = "";
    private String                          pin                 = "";
    private String                          duresspin           = "";
    private String                          code                = "";

    private String                          customerid          = "";
    private String                          providerid          = "";
    private String                          transactionid       = "";
    private String                          policyid            = "";
    private boolean                         fraud               = false;
    private boolean                         voiceliveness       = false;

    private IXDevice                        device              = null;

    /**
     * The float sentinel is widened to double both when stored and when compared in
     * isValidLocation, so the equality test matches exactly.
     */
    public static final float LOCATION_UNDEFINED    = Float.MAX_VALUE;
    private double                          latitude            = LOCATION_UNDEFINED;
    private double                          longitude           = LOCATION_UNDEFINED;

    private byte[][]                        face                = new byte[MAX_FACE_IMAGES][];
    private byte[][]                        palm                = new byte[MAX_PALM_IMAGES][];
    private byte[][]                        voice               = new byte[MAX_VOICE_SAMPLES][];
    /**
     * Stays null until setVideo is called, and clear() sets it back to null.
     */
    private Vector                          video;

    private Vector factors = new Vector();

    IXBiometrics(String userid) {
        setUserID(userid);
    }

    /**
     * Copies only the user, customer, provider and transaction IDs; PINs, policy, device,
     * biometric slots, location and factors start at their defaults.
     */
    IXBiometrics(IXBiometrics biometrics) {
        this.userid = biometrics.userid;
        this.customerid = biometrics.customerid;
        this.providerid = biometrics.providerid;
        this.transactionid = biometrics.transactionid;
    }

    /**
     * Nulls each slot but keeps the array and its length, so the fixed indexes stay usable after a
     * clear.
     */
    private void clear(byte[][] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = null;
        }
    }

    void addFactor(IXFactor factor) {
        if (factor != null) {
            factors.addElement(factor);
        }
    }

    /**
     * Wipes biometric data, secrets and factors; IDs, policy, device, fraud, voice-liveness and
     * coordinates are left as they were.
     */
    public void clear() {
        clear(face);
        clear(palm);
        clear(voice);
        video = null;
        pin = "";
        duresspin = "";
        code = "";
        factors.removeAllElements();
    }

    public String getAuthenticationCode() {
        return code;
    }

    public String getCustomerID() {
        return customerid;
    }

    public IXDevice getDevice() {
        return device;
    }

    public String getDuressPIN() {
        return duresspin;
    }

    /**
     * An index outside 0..2 returns null, the same as an empty slot, so callers cannot tell the
     * two apart.
     */
    public byte[] getFaceData(int index) {
        byte[] data = null;

        if ((index >= 0) && (index < MAX_FACE_IMAGES)) {
            data = face[index];
        }

        return data;
    }

    /**
     * Returns the internal array itself, so writing into it changes this object's face slots.
     */
    public byte[][] getFaceData() {
        return face;
    }

    /**
     * Returns the live list, but removeFactorsWithoutData swaps in a new Vector, so a reference
     * taken earlier stops tracking this object after that call.
     */
    public Vector getFactors() {
        return factors;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPIN() {
        return pin;
    }

    public byte[] getPalmData(int index) {
        byte[] data = null;

        if ((index >= 0) && (index < MAX_PALM_IMAGES)) {
            data = palm[index];
        }

        return data;
    }

    public String getPolicyID() {
        return policyid;
    }

    public String getProviderID() {
        return providerid;
    }

    public String getTransactionID() {
        return transactionid;
    }

    public String getUserID() {
        return userid;
    }

    public Vector getVideo() {
        return video;
    }

    public byte[] getVoiceData(int index) {
        byte[] data = null;

        if ((index >= 0) && (index < MAX_VOICE_SAMPLES)) {
            data = voice[index];
        }

        return data;
    }

    public byte[][] getVoiceData() {
        return voice;
    }

    public boolean isFraud() {
        return fraud;
    }

    /**
     * Both coordinates must be set; calling only setLatitude still leaves the location invalid.
     */
    public boolean isValidLocation() {
        return ((latitude != LOCATION_UNDEFINED) && (longitude != LOCATION_UNDEFINED));
    }

    boolean isVoiceLiveness() {
        return voiceliveness;
    }

    public void removeAllFactors() {
        factors.removeAllElements();
    }

    /**
     * Rebuilds the list in the same order, keeping only factors whose result is not empty, then
     * replaces the field with the new list.
     */
    public void removeFactorsWithoutData() {
        Vector newFactors = new Vector();

        for (Enumeration e = factors.elements(); e.hasMoreElements();) {
            IXFactor factor = (IXFactor)e.nextElement();

            if (!factor.getResult().isEmpty()) {
                newFactors.addElement(factor);
            }
        }

        factors = newFactors;
    }

    void setAuthenticationCode(String code) {
        this.code = code;
    }

    void setCustomerID(String customerid) {
        this.customerid = customerid;
    }

    void setDevice(IXDevice device) {
        this.device = device;
    }

    void setDuressPIN(String pin) {
        this.duresspin = pin;
    }

    /**
     * Only the upper bound is checked, so index must be non-negative; null data leaves the slot as
     * it was.
     */
    void setFaceData(int index, byte[] data, int rotation) {
        if ((data != null) && (index < MAX_FACE_IMAGES)) {
            face[index] = Image.resizeAndRotate(data, IMAGE_WIDTH_FACE, IMAGE_HEIGHT_FACE, rotation);
        }
    }

    public void setFraud(boolean fraud) {
        this.fraud = fraud;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    void setPIN(String pin) {
        this.pin = pin;
    }

    /**
     * Only index 0 is accepted; the quality value goes to the resize along with the 640x480
     * target.
     */
    void setPalmData(int index, byte[] data, int quality) {
        if ((data != null) && (index < MAX_PALM_IMAGES)) {
            palm[index] = Image.resize(data, IMAGE_WIDTH, IMAGE_HEIGHT, quality);
        }
    }

    void setPolicyID(String policyid) {
        this.policyid = policyid;
    }

    void setProviderID(String providerid) {
        this.providerid = providerid;
    }

    void setTransactionID(String transactionid) {
        this.transactionid = transactionid;
    }

    void setUserID(String userid) {
        this.userid = userid;
    }

    void setVideo(Vector data) {
        video = data;
    }

    /**
     * Unlike the face and palm setters, data is passed to Audio.compress without a null test.
     */
    void setVoiceData(int index, byte[] data) {
        if (index < MAX_VOICE_SAMPLES) {
            voice[index] = Audio.compress(data);
        }
    }

    void setVoiceLiveness(boolean voiceliveness) {
        this.voiceliveness = voiceliveness;
    }
}
