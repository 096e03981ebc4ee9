package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.util.Log;

/**
 * 
 *  Default implementation of a script handler.
 *  
 *
 */
public class IXDefaultScriptHandler {

  /**
   * Every factor captured through this object reports to this handler, which is set once in the
   * constructor.
   */
  private IXFactorHandler handler;

  public IXDefaultScriptHandler(IXFactorHandler handler) {
    this.handler = handler;
  }

  /**
   * 
   *  Checks if a specified factor capture type is supported. Returns true
   *  if the factor type is supported, that is image, audio, voice, audio-video, video,
   *  face-password, voice-face, number, text or location, otherwise false.
   *  
   *  @param factor is the IXFactor object
   *  
   *  @return true if the factor type is supported, otherwise false
   *  
   */
  public boolean isSupported(IXFactor factor) {
    // The constant is on the left of each equals call, so a null name gives false. The script name
    // "pin" also matches, because the IXFactor constructor renames it to "text".
    String factorName = factor.getName();
    return IXFactor.PHOTO.equals(factorName) ||
           IXFactor.AUDIO.equals(factorName) ||
           IXFactor.VOICE.equals(factorName) ||
           IXFactor.AUDIO_VIDEO.equals(factorName) ||
           IXFactor.VIDEO.equals(factorName) || 
           IXFactor.VIDEO_PWORD.equals(factorName) ||
           IXFactor.VIDEO_VOICE.equals(factorName) ||
           IXFactor.NUMBER.equals(factorName) ||
           IXFactor.TEXT.equals(factorName) ||
           IXFactor.LOCATION.equals(factorName);
  }

  /**
   * 
   *  Capture the specified IXFactor.
   *  
   *  @param script is the IXScript object being run
   *  
   *  @param factor is the IXFactor object containing the required details
   *  for capturing the factor data.
   *  
   */
  public void scriptCaptureFactor(IXScript script, IXFactor factor) {
    // A null factor is ignored. capture returns at once because the work runs on a new thread, so
    // the factor is not finished when this method returns.
    if(factor!=null) {
      factor.capture(handler);
    }
  }
  
  /**
   * 
   *  Called when script capture and processing is complete.
   *  
   *  @param script is the IXScript object that was run
   *  
   *  @param cancelled is a boolean flag, either true if the script was cancelled, otherwise false
   *  
   */
  public void scriptCompleted(IXScript script, boolean cancelled) {
    if (script != null) {
      // The cancelled flag only picks the wording of the log line.
      Log.info("Script: " + script.getName() + (cancelled ? " cancelled" : " completed"));
    }
    else {
      Log.info("Script: null completed.");
    }
  }

  /**
   * 
   *  Called when script capture and processing has started
   *  
   *  @param script is the IXScript object being run
   *  
   */
  public void scriptStarted(IXScript script) {
    Log.info("Script: " + script.getName() + ", version: " + script.getVersion() + ", factors: " + script.getNumberOfFactors());
  }

  /**
   * 
   *  Submit the specified IXFactor.
   *  
   *  @param transaction is the IXTransaction that contains the result
   *  
   *  @param factor is the IXFactor object that contains the result
   *  
   */
  public void scriptSubmitFactor(IXTransaction transaction, IXFactor factor) {
    // When the transaction is null, the factor is not submitted and no error is raised.
    if(transaction!=null) {
      transaction.submit(factor);
    }
  }

    
}
