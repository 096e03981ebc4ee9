/*
 * Collects what the client can do, namely authentication activity names, face liveness options and
 * face matcher names, plus three script-based verification flags. toString serialises these as
 * JSON. The low, medium and high presets each clear and refill the activity list; medium and high
 * also add blink liveness, and high adds the matcher. The presets never remove liveness or matcher
 * entries, so calling high and then low keeps them in the output.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Log;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.json.me.JSONWriter;

public class IXCapabilities {
    public static final String          ACTIVITY_PIN = "pin";
    public static final String ACTIVITY_RSA = "rsaSecurID";
    public static final String ACTIVITY_ACTIVE_DIRECTORY = "activeDirectory";
    public static final String          ACTIVITY_FACE = "face";
    public static final String ACTIVITY_FACE_PASSWORD = "face-password";
    public static final String ACTIVITY_VOICE = "voice";
    public static final String ACTIVITY_FACE_VOICE = "voice-face";

    public static final String FACE_LIVENESS_MAD = "MAD";
    public static final String FACE_LIVENESS_BLINK = "BLINK";

    public static final String FACE_MATCHER_COGNITEC = "cognitecV8.4";

    /**
     * The JSON lists these in insertion order.
     */
    private Vector activities = new Vector();
    private Vector liveness = new Vector();
    private Vector matchers = new Vector();

    private boolean scriptBasedFaceVerification = true;
    private boolean scriptBasedVoiceVerification = true;
    private boolean scriptBasedPinVerification = true;

    /**
     * Skips an option already present by equals, so repeated preset calls do not duplicate
     * liveness or matcher entries.
     */
    private void addOption(Vector v, String option) {
        if (!v.contains(option)) {
            v.addElement(option);
        }
    }

    private void removeOption(Vector v, String option) {
        // Vector.remove takes out the first equal element and does nothing if none is present.
        v.remove(option);
    }

    public void addActivity(String activity) {
        if (!activities.contains(activity)) {
            activities.addElement(activity);
        }
    }

    public void addFaceMatcher(String matcher) {
    }

    public void addLivenessOption(String option) {
        addOption(liveness, option);
    }

    public void addMatcher(String matcher) {
        addOption(matchers, matcher);
    }

    /**
     * Activities are appended directly after clearing, so the list holds exactly these four in
     * this order.
     */
    public void high() {
        activities.removeAllElements();
        activities.addElement(ACTIVITY_FACE_PASSWORD);
        activities.addElement(ACTIVITY_FACE_VOICE);
        activities.addElement(ACTIVITY_ACTIVE_DIRECTORY);
        activities.addElement(ACTIVITY_RSA);

        addLivenessOption(FACE_LIVENESS_BLINK);
        addMatcher(FACE_MATCHER_COGNITEC);
    }

    public boolean isScriptBasedFaceVerification() {
        return scriptBasedFaceVerification;
    }

    public boolean isScriptBasedPinVerification() {
        return scriptBasedPinVerification;
    }

    public boolean isScriptBasedVoiceVerification() {
        return scriptBasedVoiceVerification;
    }

    /**
     * Sets face scripting off; neither medium nor high turns it back on, so that needs
     * setScriptBasedFaceVerification(true).
     */
    public void low() {
        activities.removeAllElements();
        scriptBasedFaceVerification = false;
        activities.addElement(ACTIVITY_ACTIVE_DIRECTORY);
        activities.addElement(ACTIVITY_RSA);
    }

    public void medium() {
        activities.removeAllElements();
        activities.addElement(ACTIVITY_FACE_PASSWORD);
        activities.addElement(ACTIVITY_FACE_VOICE);
        activities.addElement(ACTIVITY_ACTIVE_DIRECTORY);
        activities.addElement(ACTIVITY_RSA);

        addLivenessOption(FACE_LIVENESS_BLINK);
    }

    public void removeActivity(String activity) {
        activities.remove(activity);
    }

    public void setScriptBasedFaceVerification(boolean useScript) {
        this.scriptBasedFaceVerification = useScript;
    }

    public void setScriptBasedPinVerification(boolean useScript) {
        this.scriptBasedPinVerification = useScript;
    }

    public void setScriptBasedVoiceVerification(boolean useScript) {
        this.scriptBasedVoiceVerification = useScript;
    }

    /**
     * Produces
     * {"activityList":[...],"hasFrontalCamera":b,"hasMicrophone":true,"hasGPS":true,"face":{"liveness":[...],"matchers":[...]}};
     * any exception while writing yields null.
     */
    public String toString() {
        String data = null;

        try {
            StringWriter w = new StringWriter();
            JSONWriter json = new JSONWriter(w);
            json.object();
            json.key("activityList");
            json.array();

            for (Enumeration e = activities.elements(); e.hasMoreElements();) {
                json.value(e.nextElement());
            }

            json.endArray();
            // Only the camera flag is read from the device; microphone and GPS are always reported
            // as true.
            json.key("hasFrontalCamera").value(Device.isVideoSupported());
            json.key("hasMicrophone").value(true);
            json.key("hasGPS").value(true);
            json.key("face");
            json.object();
            json.key("liveness");
            json.array();

            for (Enumeration e = liveness.elements(); e.hasMoreElements();) {
                json.value(e.nextElement());
            }

            json.endArray();
            json.key("matchers");
            json.array();

            for (Enumeration e = matchers.elements(); e.hasMoreElements();) {
                json.value(e.nextElement());
            }

            json.endArray();
            json.endObject();
            json.endObject();
            Log.debug("CAPS: " + w.toString());
            // Assigned only after the whole object is closed, so a failure part way leaves the
            // result null rather than partial JSON.
            data = w.toString();
        } catch (Exception e) {
        }

        return data;
    }
}
