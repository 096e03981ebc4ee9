package com.qualevik.identityx.api.script;

import org.json.me.JSONObject;

/**
 * Liveness settings for a factor.
 */
public class IXFactorLivenessSettings extends IXFactorSettings {

    /**
     * A Blink liveness method
     */
    public static final String METHOD_BLINK = "BLINK";
    
    /**
     * A MAD liveness method
     */
    public static final String METHOD_MAD = "MAD";

    IXFactorLivenessSettings(JSONObject obj) {
        super(obj);
    }
    
    /**
     * Returns the spoken phrase that is required as the user is speaking
     * during the Liveness capture.
     * 
     * @return the challenge phrase
     */
    public String getChallengePhrase(){
        // Read from the "challengeAudio" key of the settings JSON.
        return getString("challengeAudio");
    }
    
    /**
     * @return whether the Liveness method required for the capture is BLINK.
     */
    public boolean isBlink(){
        // Case-insensitive, so "blink" matches as well as "BLINK".
        return METHOD_BLINK.equalsIgnoreCase(getMethod());
    }
    
    /**
     * @return whether the Liveness method required for the capture is MAD.
     */
    public boolean isMAD(){
        // Case-insensitive, so "mad" matches as well as "MAD".
        return METHOD_MAD.equalsIgnoreCase(getMethod());
    }
    
}
