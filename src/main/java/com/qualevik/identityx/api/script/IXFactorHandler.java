package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.IXError;

/**
 * 
 * Implemented to respond to the different phases of recording for
 * a factor.
 * 
 * @see IXFactor#capture(IXFactorHandler)
 */
public interface IXFactorHandler {

    /**
     * 
     * Called to prepare the UI before recording begins. A listener can use this
     * to ensure that any UI controls are set and initialized before the capture
     * process starts.
     * 
     * @param factor
     *            is the IXFactor object
     * @param properties
     *            is the properties object showing the factor configuration
     *            setup
     * @param matchData 
     *            the remote match data result. This would either be null, if local image 
     *            verification is not required, or it would be the match data template
     *            to use as part of the local image verification process.
     */
    void capturePrepare(IXFactor factor, IXFactorProperties properties, byte[] matchData);

    /**
     * 
     * Called when a new layout has been sent to the UI.
     * 
     * @param factor
     *            is the IXFactor object
     * @param layout
     *            is the layout as defined by the script
     * @param layoutIndex
     *            is the index number of this layout, starting from 0
     * @param numLayouts
     *            is the total number of layouts configured for this factor
     */
    void captureLayoutChanged(IXFactor factor, IXFactorLayout layout,
            int layoutIndex, int numLayouts);

    /**
     * 
     * Called when the factor capture failed, that is an error has occurred
     * during capture.
     * 
     * An IXError object is passed in, containing the error details such as
     * error code and description.
     * 
     * @param factor
     *            is the IXFactor object
     * @param error
     *            is the IXError object containing the error code and message
     */
    void captureFailed(IXFactor factor, IXError error);

    /**
     * 
     * Called when the factor capture is finished.
     * 
     * @param factor
     *            is the IXFactor object
     * @param canceled
     *            is a boolean flag which is TRUE if the factor capture was
     *            stopped, otherwise FALSE
     */
    void captureFinished(IXFactor factor, boolean canceled);

    /**
     * 
     * Called whenever local speech recognition has detected a word and supplies
     * the details for the spoken text.
     * 
     * @param factor
     *            is the IXFactor object
     * @param layout
     *            is the IXFactorLayout that contains speech capture
     * @param speech
     *            is the Speech object containing results for a spoken word
     */
    void captureSpeechDetected(IXFactor factor, IXFactorLayout layout, IXFactor.Speech speech);
    
    /**
     * Defines a {@link #captureSpeechDetected(IXFactor, IXFactorLayout, IXFactor.Speech) <code>captureSpeechDetected</code>}
     * version that handles the level of detected speech.
     * 
     * @param threshold is the level that counts as speech
     * @param level is the level of the latest audio, 0 on the first notification
     */
    void captureSpeechDetected(IXFactor factor, int threshold, int level);
    
    /**
     * Called when the recognizer is done and its result has been stored.
     * 
     * @param factor 
     *            is the IXFactor object
     */
    void captureSpeechResultAvailable(IXFactor factor);

    /**
     * Called when a minimum number of milliseconds of speech silence is
     * detected. By default 2 seconds is used as the silence limit and can be
     * configured with {@link IXFactor#setSpeechSilenceThreshold(long)
     * <code>setSpeechSilenceThreshold(long)</code>}.
     */
    void captureSpeechSilenceDetected(IXFactor factor);
}
